/*
 * Extends a directional view pager for a comic viewer. It routes touches either to the pager's own
 * swiping or to the zoomable image and scroll view of the current page, and it switches between
 * one-page and two-page layouts. Static fields shared by every instance hold the display mode and
 * the current page's scroll view and image. dispatchTouchEvent finds these again on each event by
 * matching each image's Integer tag with getCurrentItem. The layout switches hide or show a half
 * layout and set the mode and orientation. They then recount pages through the activity from
 * setViewerMainActivity, which must be set first, convert the current position, and reload the
 * pager there.
 */
package jp.norvemex.sysalor.comicviewer.model;

import android.content.Context;
import android.support.v4.view.DirectionalViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import jp.norvemex.sysalor.bookshelf.R;
import jp.norvemex.sysalor.comicviewer.ViewerMainActivity;
import jp.norvemex.sysalor.comicviewer.controls.CustomImageView;
import jp.norvemex.sysalor.comicviewer.controls.PageScrollView;
import jp.norvemex.sysalor.comicviewer.util.Utility;

public class ViewPagerEx extends DirectionalViewPager {
	/**
	 * An image counts as zoomed only when its X scale exceeds its minimum scale times 1.05. For
	 * example, a minimum of 1.0 gives a cutoff of 1.05, so slight scale drift still lets swipes
	 * turn pages.
	 */
	public static final float TOLOERANCE_LEVEL = 1.05f;
	/**
	 * Display mode shared by all instances. It is 0, 1 or 2, set by the four layout-switch
	 * methods. It picks which image id the landscape touch lookup uses and how touches are routed.
	 */
	public static byte viewerMode_shuueisha = 0;
	public static byte enabletoucheventforscroll = 0;
	/**
	 * Current page's scroll view. It is replaced by the touch lookup, getPageScrollView and
	 * TwoPage2OnePageView*, and it is read by doScroll and the touch routing.
	 */
	public static PageScrollView pageScrollView;
	/**
	 * Static, so setCustomImageView changes the image seen by every pager instance, not just this
	 * one.
	 */
	private static CustomImageView imageView;
	/**
	 * Set when the nested search below finds a match, so the outer loop stops too.
	 */
	private static boolean ViewerMainActivityflg;

	public ViewPagerEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Static scratch result of the two page-number conversions; each call overwrites it before
	 * returning it.
	 */
	private static int tmp = 0;

	public void setViewerMainActivity(ViewerMainActivity v) {
		this.viewerMainActivity = v;
	}

	public void setCustomImageView(CustomImageView i) {
		this.imageView = i;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getPointerCount() < 0) {
			return false;
		}

		try {
			if (ViewerMainActivity.mPortrait) {
				// If no image has been set yet, the lookup is skipped; the scale check below then
				// throws, and the catch returns false, so the event is not consumed.
				if (imageView != null) {
					Log.d("tate", "imageView.getTag() =" + imageView.getTag() + ": this.getCurrentItem()=" + this.getCurrentItem());
					ViewerMainActivityflg = false;
					// The first child image with id pageView1 whose Integer tag equals the current
					// item becomes the current image, and its scroll view becomes the current one.
					for (int j = 0; j < this.getChildCount(); j++) {
						PageScrollView tmp = (PageScrollView) this.getChildAt(j);
						for (int i = 0; i < tmp.getChildCount(); i++) {
							CustomImageView c = (CustomImageView) tmp.getChildAt(i).findViewById(R.id.pageView1);
							if ((Integer) c.getTag() == this.getCurrentItem()) {
								this.pageScrollView = tmp;
								this.setCustomImageView(c);
								ViewerMainActivityflg = true;
								break;
							}
						}
						if (ViewerMainActivityflg) {
							break;
						}
					}
				}


				// For content where isOmfContents is false, a zoomed image gets the raw event to
				// pan or pinch, and an unzoomed one lets the pager swipe. Both branches return
				// true, so the event is always consumed.
				if (!ViewerMainActivity.mYPubManager.mYPubContentInfo.isOmfContents()) {
					if (imageView.getScaleX() > imageView.getmMinScale() * TOLOERANCE_LEVEL) {
						imageView.onCustumTouchEvent(ev);
					} else {
						super.dispatchTouchEvent(ev);
					}
					return true;
				} else {
					switch (viewerMode_shuueisha) {
					case 0:
						if (imageView.getScaleX() > imageView.getmMinScale() * TOLOERANCE_LEVEL) {
							imageView.onCustumTouchEvent(ev);
						} else {
							super.dispatchTouchEvent(ev);
						}
						return true;
					case 1:
					case 2:
						// In modes 1 and 2, a single finger at scale 1.0 goes straight to the
						// pager. Multi-touch or a scaled page is offered to the scroll view first,
						// and the pager gets the event only when onMainTouchEvent returns false.
						if (ev.getPointerCount() < 2 && pageScrollView.scaleCurr == 1.0f) {
							super.dispatchTouchEvent(ev);
						} else {
							if (!pageScrollView.onMainTouchEvent(ev, this)) {
								super.dispatchTouchEvent(ev);
							}
						}
						return true;
					}
				}

			} else {
				if (imageView != null) {
					ViewerMainActivityflg = false;
					for (int j = 0; j < this.getChildCount(); j++) {
						PageScrollView tmp = (PageScrollView) this.getChildAt(j);
						for (int i = 0; i < tmp.getChildCount(); i++) {
							CustomImageView c = null;
							// In landscape, mode 2 tracks the pageView2 image and modes 0 and 1
							// track pageView1. Any other mode leaves c null, so the tag read
							// throws and the event ends unhandled.
							switch (viewerMode_shuueisha) {
							case 0:
							case 1:
								c = (CustomImageView) tmp.getChildAt(i).findViewById(R.id.pageView1);
								break;
							case 2:
								c = (CustomImageView) tmp.getChildAt(i).findViewById(R.id.pageView2);
								break;
							}
							if ((Integer) c.getTag() == this.getCurrentItem()) {
								this.pageScrollView = tmp;
								ViewerMainActivityflg = true;
								this.setCustomImageView(c);
								break;
							}
						}
						if (ViewerMainActivityflg) {
							break;
						}
					}
				}

				// In landscape, mode 0 follows the single-finger rule above, while modes 1 and 2
				// always offer the event to the scroll view first.
				switch (viewerMode_shuueisha) {
				case 0:
					if (ev.getPointerCount() < 2 && pageScrollView.scaleCurr == 1.0f) {
						super.dispatchTouchEvent(ev);
					} else {
						if (!pageScrollView.onMainTouchEvent(ev, this)) {
							super.dispatchTouchEvent(ev);
						}
					}
					return true;
				case 1:
				case 2:
					if (!pageScrollView.onMainTouchEvent(ev, this)) {
						super.dispatchTouchEvent(ev);
					}
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached after a caught exception or when the mode is outside 0 to 2, so the event is
		// reported as not handled.
		return false;
	}


	/**
	 * Posting delays the scroll until the queued layout work has run; the static current scroll
	 * view is read only when the runnable executes.
	 */
	public void doScroll() {
		this.post(new Runnable() {
			public void run() {
				// Scroll to the bottom
				pageScrollView.fullScroll(ScrollView.FOCUS_DOWN);
			}
		});
	}

	/**
	 * Matches on the scroll view's own tag, not its image's. The inner loop only requires that the
	 * view has at least one child. A match also becomes the static current scroll view; no match
	 * returns null.
	 */
	public PageScrollView getPageScrollView(int page) {
		for (int j = 0; j < this.getChildCount(); j++) {
			PageScrollView tmp = (PageScrollView) this.getChildAt(j);
			for (int i = 0; i < tmp.getChildCount(); i++) {

				if ((Integer) tmp.getTag() == page) {
					this.pageScrollView = tmp;
					return tmp;
				}

			}
		}
		return null;
	}

	/**
	 * Same search as the portrait touch lookup, pageView1 only, but it changes no static state.
	 */
	public CustomImageView getCustomImageView() {
		for (int j = 0; j < this.getChildCount(); j++) {
			PageScrollView tmp = (PageScrollView) this.getChildAt(j);
			for (int i = 0; i < tmp.getChildCount(); i++) {
				CustomImageView c = (CustomImageView) tmp.getChildAt(i).findViewById(R.id.pageView1);
				if ((Integer) c.getTag() == this.getCurrentItem()) {
					return c;
				}
			}
		}
		return null;
	}

	public void setPageChangeEvent(int tmppage) {
		super.dataSetChanged(tmppage);
	}

	/**
	 * Finds the image with tag page under the given view id. It shows the opposite half
	 * (LayoutRight for pageView1, LayoutLeft otherwise), makes the image fill its parent and sets
	 * mode 0.
	 */
	public void OnePage2TwoPageView(int viewnum, int page) {
		boolean isFit = false;
		CustomImageView c = null;
		PageScrollView tmp;
		for (int j = 0; j < this.getChildCount(); j++) {
			tmp = (PageScrollView) this.getChildAt(j);
			for (int i = 0; i < tmp.getChildCount(); i++) {
				 if (viewnum == R.id.pageView1) {
					 c = (CustomImageView) tmp.getChildAt(i).findViewById(R.id.pageView1);
				 } else {
					 c = (CustomImageView) tmp.getChildAt(i).findViewById(R.id.pageView2);
				 }
				if ((Integer) c.getTag() == page) {
					if (viewnum == R.id.pageView1) {
						tmp.getChildAt(i).findViewById(R.id.LayoutRight).setVisibility(View.VISIBLE);
					} else {
						tmp.getChildAt(i).findViewById(R.id.LayoutLeft).setVisibility(View.VISIBLE);
					}
					c.setSize(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
					isFit = true;
					viewerMode_shuueisha = 0;
					break;
				}
			}
			// Only after a match: recount pages for the two-page layout, resize the seek bar,
			// convert the single-page position to a spread index and reload there.
			if (isFit) {
				super.setOrientation(LinearLayout.HORIZONTAL);
				// 2Page表示に切り替えるのと、２ページ表示の最大ページのセットしなおし
				int singleposition = ViewerMainActivity.awesomePager.getCurrentItem();
				viewerMainActivity.setNUM_AWESOME_VIEWS();
				viewerMainActivity.mMenuPopup.setPageSeekBarMax(ViewerMainActivity.getNUM_AWESOME_VIEWS());
				boolean isr = false;
				// isr is true for even page numbers, e.g. 4 gives true and 5 gives false.
				// changePagenumdowble uses it only for right-to-left portrait.
				if (page % 2 == 0) {
					isr = true;
				}
				int tmppage = changePagenumdowble(singleposition, false, c, isr);
				super.dataSetChanged(tmppage);
				viewerMainActivity.mMenuPopup.setCurrentPage(viewerMainActivity.position2Page(tmppage, true));
				System.gc();
				return;
			}
		}
	}

	/**
	 * Like OnePage2TwoPageView, but no half layout changes visibility, the mode becomes 2, and
	 * doResize is raised before the orientation changes.
	 */
	public void OnePage2TwoPageViewOMF(int viewnum, int page) {
		boolean isFit = false;
		CustomImageView c = null;
		for (int j = 0; j < this.getChildCount(); j++) {
			PageScrollView tmp = (PageScrollView) this.getChildAt(j);
			for (int i = 0; i < tmp.getChildCount(); i++) {
				 if (viewnum == R.id.pageView1) {
					 c = (CustomImageView) tmp.getChildAt(i).findViewById(R.id.pageView1);
				 } else {
					 c = (CustomImageView) tmp.getChildAt(i).findViewById(R.id.pageView2);
				 }
				if ((Integer) c.getTag() == page) {
					c.setSize(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
					isFit = true;
					viewerMode_shuueisha = 2;
					break;
				}
			}
			if (isFit) {
				DirectionalViewPager.doResize = true;
				super.setOrientation(LinearLayout.HORIZONTAL);
				// 2Page表示に切り替えるのと、２ページ表示の最大ページのセットしなおし
				int singleposition = ViewerMainActivity.awesomePager.getCurrentItem();
				viewerMainActivity.setNUM_AWESOME_VIEWS();
				viewerMainActivity.mMenuPopup.setPageSeekBarMax(ViewerMainActivity.getNUM_AWESOME_VIEWS());
				boolean isr = false;
				if (page % 2 == 0) {
					isr = true;
				}
				int tmppage = changePagenumdowble(singleposition, true, c, isr);
				super.dataSetChanged(tmppage);
				viewerMainActivity.mMenuPopup.setCurrentPage(viewerMainActivity.position2Page(tmppage, true));
				System.gc();
				return;
			}
		}
	}

	@Override
	public void dataSetChanged(int changepagenum) {
		super.dataSetChanged(changepagenum);
	}

	/**
	 * Position 0 has no previous page, so nothing is scrolled. The runnable looks the scroll view
	 * up again when it runs, then scrolls it to the bottom.
	 */
	public void setScrollView(final int pos) {
		if (pos - 1 >= 0) {
			PageScrollView sc = this.getPageScrollView(pos - 1);
			sc.post(new Runnable() {
				public void run() {
					// Scroll to the bottom
					ViewPagerEx.this.getPageScrollView(pos - 1).fullScroll(
							ScrollView.FOCUS_DOWN);
				}
			});
		}
	}

	/**
	 * Hides LayoutRight and sets mode 1 for pageView1, or hides LayoutLeft and sets mode 2
	 * otherwise. It then makes the matched image and its full-size scroll view current and
	 * switches to vertical orientation.
	 */
	public void TwoPage2OnePageView(int viewnum, int page) {
		boolean isFit = false;
		CustomImageView c = null;
		PageScrollView tmp;
		for (int j = 0; j < this.getChildCount(); j++) {
			 tmp = (PageScrollView) this.getChildAt(j);
			 for (int i = 0; i < tmp.getChildCount(); i++) {
				if (viewnum == R.id.pageView1) {
					 c = (CustomImageView) tmp.getChildAt(i).findViewById(R.id.pageView1);
				} else {
					 c = (CustomImageView) tmp.getChildAt(i).findViewById(R.id.pageView2);
				}

				if ((Integer) c.getTag() == page) {
					if (viewnum == R.id.pageView1) {
						tmp.getChildAt(i).findViewById(R.id.LayoutRight).setVisibility(View.GONE);
						viewerMode_shuueisha = 1;
					} else {
						tmp.getChildAt(i).findViewById(R.id.LayoutLeft).setVisibility(View.GONE);
						viewerMode_shuueisha = 2;
					}
					c.setSize(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
					this.setCustomImageView(c);
					this.pageScrollView = tmp;
					tmp.setLayoutParams(new LinearLayout.LayoutParams(
							LayoutParams.MATCH_PARENT,
							LayoutParams.MATCH_PARENT));
					isFit = true;
					break;
				}
			}
			if (isFit) {
				super.setOrientation(LinearLayout.VERTICAL);
				viewerMainActivity.setNUM_AWESOME_VIEWS();
				viewerMainActivity.mMenuPopup.setPageSeekBarMax(ViewerMainActivity.getNUM_AWESOME_VIEWS());
				// The image's tag equals page here, so the spread index comes from the page that
				// was matched.
				int tmppage = changePagenumsingle((Integer) c.getTag(), true, c);
				super.dataSetChanged(tmppage);
				viewerMainActivity.mMenuPopup.setCurrentPage(viewerMainActivity.position2Page(tmppage, true));
				System.gc();
				return;
			}
		}
	}

	/**
	 * Variant with no half layout hidden: it sets mode 0, raises doResize and keeps horizontal
	 * orientation before recounting and reloading.
	 */
	public void TwoPage2OnePageViewOMF(int viewnum, int page) {
		boolean isFit = false;
		CustomImageView c = null;
		PageScrollView tmp;
		for (int j = 0; j < this.getChildCount(); j++) {
			 tmp = (PageScrollView) this.getChildAt(j);
			 for (int i = 0; i < tmp.getChildCount(); i++) {
				if (viewnum == R.id.pageView1) {
					 c = (CustomImageView) tmp.getChildAt(i).findViewById(R.id.pageView1);
				} else {
					 c = (CustomImageView) tmp.getChildAt(i).findViewById(R.id.pageView2);
				}

				if ((Integer) c.getTag() == page) {
					c.setSize(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
					this.setCustomImageView(c);
					this.pageScrollView = tmp;
					tmp.setLayoutParams(new LinearLayout.LayoutParams(
							LayoutParams.MATCH_PARENT,
							LayoutParams.MATCH_PARENT));
					viewerMode_shuueisha = 0;
					isFit = true;
					break;
				}
			}
			if (isFit) {
				DirectionalViewPager.doResize = true;
				super.setOrientation(LinearLayout.HORIZONTAL);
				viewerMainActivity.setNUM_AWESOME_VIEWS();
				viewerMainActivity.mMenuPopup.setPageSeekBarMax(ViewerMainActivity.getNUM_AWESOME_VIEWS());
				int tmppage = changePagenumsingle((Integer) c.getTag(), true, c);
				super.dataSetChanged(tmppage);
				viewerMainActivity.mMenuPopup.setCurrentPage(viewerMainActivity.position2Page(tmppage, true));
				System.gc();
				return;
			}
		}
	}

	/**
	 * Left-to-right maps spread index to single page as page*2, or page*2+1 in mode 2; e.g. 3
	 * gives 6 or 7. Right-to-left ignores page and uses the current pager item. Portrait takes
	 * item*2, +1 for pageView2, minus the dummy count. Landscape counts from the end:
	 * pageCount-1-item*2, one less for pageView2, plus the dummy count. For example, count 20,
	 * item 3, dummy count 0 gives 13 for pageView1 and 12 for pageView2.
	 */
	public int changePagenumsingle(int page, boolean isMax, CustomImageView c) {
		if (viewerMainActivity.getmYPubManager().getPageProgressionDirection()
				.equalsIgnoreCase("ltr")) {
			if (viewerMode_shuueisha != 2) {
				tmp = page * 2;
			}
			else {
				tmp = page * 2 + 1;
			}
		} else {
			if (ViewerMainActivity.mPortrait) {
				int dummycount;
				int position = ViewerMainActivity.awesomePager.getCurrentItem();
				if ((c.getId()) == R.id.pageView1) {
					tmp = position * 2;
				}
				else {
					tmp = position * 2 + 1;
				}
				dummycount = viewerMainActivity.getmYPubManager().mYPubContentInfo.checkdummyPageItem(
						viewerMainActivity.getmYPubManager().mYPubContentInfo.getdummyPageItemIndex(Integer.toString(tmp)));
				tmp = tmp - dummycount;
			} else {
				int dummycount;
				int position = ViewerMainActivity.awesomePager.getCurrentItem();
				dummycount = viewerMainActivity.getmYPubManager().mYPubContentInfo.checkdummyPageItem(
						viewerMainActivity.getmYPubManager().mYPubContentInfo.getdummyPageItemIndex(
								viewerMainActivity.getmYPubManager().mYPubContentInfo.getPageItemOrigin(
										viewerMainActivity.getmYPubManager().mYPubContentInfo.getPageCount() - 1 - position)));
				if ((c.getId()) == R.id.pageView1) {
					tmp = viewerMainActivity.getmYPubManager().mYPubContentInfo.getPageCount() - 1 - position * 2 + dummycount;
				} else {
					tmp = viewerMainActivity.getmYPubManager().mYPubContentInfo.getPageCount() - 1- (position * 2 + 1) + dummycount;
				}
			}

		}
		Log.d(this.getClass().getName(), "position(double) -> position(single) ("
				+ page + "->" + tmp + ")");
		return tmp;
	}

	/**
	 * Left-to-right returns position unchanged. Right-to-left portrait uses the current item plus
	 * its dummy count. It sets isReverse to isreverce when the dummy count is odd and to its
	 * inverse when even, then rounds down to even and halves; e.g. 7 gives 6, then 3.
	 * Right-to-left landscape takes originCount minus the page's origin index, rounds an even
	 * result down to odd and halves; e.g. 10-2=8 gives 7, then 3.
	 */
	public int changePagenumdowble(int position, boolean isMax,
			CustomImageView c, boolean isreverce) {
		int dummycount = 0;
		if (viewerMainActivity.getmYPubManager().getPageProgressionDirection()
				.equalsIgnoreCase("ltr")) {
			tmp = position;
		}
		else {
			if (ViewerMainActivity.mPortrait) {
				position = ViewerMainActivity.awesomePager.getCurrentItem();
				dummycount = viewerMainActivity.getmYPubManager().mYPubContentInfo.checkdummyPageItem(
						viewerMainActivity.getmYPubManager().mYPubContentInfo.getPageExCount() - 1 - position);
				tmp = position + dummycount;

				if (dummycount % 2 != 0) {
					if (!isreverce) {
						isReverse = false;
					} else {
						isReverse = true;
					}
				} else {
					if (!isreverce) {
						isReverse = true;
					} else {
						isReverse = false;
					}
				}

				if (tmp % 2 != 0) {
					tmp = tmp - 1;
				}
				tmp = tmp / 2;
			} else {
				String pagenum = viewerMainActivity.getmYPubManager().mYPubContentInfo
						.getPageItemEx(ViewerMainActivity.awesomePager.getCurrentItem());
				tmp = viewerMainActivity.getmYPubManager().mYPubContentInfo.getPageOriginCount() -
						viewerMainActivity.getmYPubManager().mYPubContentInfo.getPageItemIndexOrigin(pagenum);
				if (tmp % 2 == 0) {
					tmp = tmp - 1;
				}
				tmp = tmp / 2;
			}
		}
		Log.d(this.getClass().getName(),
				"position(single) -> position(double) ("
				+ position + "->" + tmp + ")");
		Log.d(this.getClass().getName(),
				"position(single) -> position ("
		+ (viewerMainActivity.getmYPubManager().mYPubContentInfo.getPageOriginCount() )
		+ "-" + viewerMainActivity.getmYPubManager().mYPubContentInfo.getPagenumEx(position).pagenum_nomal_double
		+ ")" + dummycount);
		return tmp;
	}

	/**
	 * Cleans each page's pageView1, then pageView2 where the page has one, before cleaning the
	 * scroll view that contains them.
	 */
	public void deleteCustomImageView() {
		for (int j = 0; j < this.getChildCount(); j++) {
			PageScrollView tmp = (PageScrollView) this.getChildAt(j);
			for (int i = 0; i < tmp.getChildCount(); i++) {
				CustomImageView c = (CustomImageView) tmp.getChildAt(i)
						.findViewById(R.id.pageView1);
				Utility.cleanupView(c);
				CustomImageView c2 = (CustomImageView) tmp.getChildAt(i)
						.findViewById(R.id.pageView2);
				if (c2 != null) {
					Utility.cleanupView(c2);
				}
			}
			Utility.cleanupView(tmp);
		}
	}

	@Override
	public boolean isCenterLayout() {
		return super.isCenterLayout();
	}

	@Override
	public int getCenterLayoutSize() {
		return super.getCenterLayoutSize();
	}

	/**
	 * Returns nothing. It redraws every pageView1 image whose tag equals page.
	 */
	public void getPageScrollView2(int page) {
		for (int j = 0; j < this.getChildCount(); j++) {
			PageScrollView tmp = (PageScrollView) this.getChildAt(j);
			for (int i = 0; i < tmp.getChildCount(); i++) {
				CustomImageView c = (CustomImageView) tmp.getChildAt(i)
						.findViewById(R.id.pageView1);
				if ((Integer) c.getTag() == page) {
					c.invalidate();
				}
			}
		}

	}

}
