/*
 * Loads one or two page views off the UI thread, then scales, aligns and shows them once loading
 * is done. onPreExecute records the display size and the orientation. doInBackground parses the
 * page position and asks ViewerMainActivity to load CommonViewer views; which views and arguments
 * it uses depend on orientation, content type and ViewPagerEx.viewerMode_shuueisha. onPostExecute
 * hands the loaded views to a single-page or two-page layout routine. For OMF content, setShadow
 * inserts shadow overlays into the shared RelativeLayout. The position, view-size and orientation
 * fields carry state from one phase to the next, and an AsyncTask instance runs only once.
 */
package jp.norvemex.sysalor.comicviewer.util;

import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import jp.norvemex.sysalor.bookshelf.R;
import jp.norvemex.sysalor.comicviewer.ViewerMainActivity;
import jp.norvemex.sysalor.comicviewer.controls.CommonViewer;
import jp.norvemex.sysalor.comicviewer.model.OmfsetShadow;
import jp.norvemex.sysalor.comicviewer.model.ViewPagerEx;

/**
 * Reads content info, page geometry and the viewer mode from static members of ViewerMainActivity
 * and ViewPagerEx, so results depend on their values at the moment each phase runs.
 */
public class MonochromeTask extends AsyncTask<Object, Integer, ArrayList<CommonViewer>> {
	private ViewerMainActivity mViewerMainActivity;
	/**
	 * Container in which pageView1, pageView2, LayoutLeft, LayoutRight and the progress bar are
	 * looked up by ID; shadow views are also inserted into it.
	 */
	private RelativeLayout mLayouts;
	private CommonViewer mCommonViewer;
	/**
	 * Page or spread index parsed in doInBackground and read later by isCenterLayout and
	 * onPostExecute.
	 */
	private int position;
	/**
	 * Display size in pixels, captured in onPreExecute; on API 11 and 12, viewHeight is lowered by
	 * 48 when pages are shown.
	 */
	private int viewWidth;
	private int viewHeight;
	/**
	 * Orientation as it was in onPreExecute; onPostExecute compares it with the current value to
	 * discard results after a rotation.
	 */
	private boolean isportrait;
	/**
	 * Views loaded by doInBackground, kept in load order and returned as the task result.
	 */
	private ArrayList<CommonViewer> commonViewers = new ArrayList<CommonViewer>();

	public MonochromeTask(ViewerMainActivity mViewerMainActivity, RelativeLayout layouts) {
		this.mViewerMainActivity = mViewerMainActivity;
		this.mLayouts = layouts;
	}

	@Override
	protected void onPreExecute() {

		// Display.getSize exists only from API 13, so older versions read getWidth and getHeight
		// instead.
		if (Integer.valueOf(Build.VERSION.SDK_INT) < 13) {
			Display display = mViewerMainActivity.getWindowManager().getDefaultDisplay();
			viewWidth = display.getWidth();
			viewHeight = display.getHeight();
		} else {
			Display display = mViewerMainActivity.getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			viewWidth = size.x;
			viewHeight = size.y;
		}
		isportrait = ViewerMainActivity.mPortrait;
	}

	/**
	 * The right slot maps to pageView2 when the progression direction is exactly "ltr", and to
	 * pageView1 otherwise; getLayoutIDLeft returns the other ID.
	 */
	private int getLayoutIDRight() {
		return (ViewerMainActivity.mYPubManager.getPageProgressionDirection().equals("ltr")) ? R.id.pageView2
				: R.id.pageView1;
	}

	private int getLayoutIDLeft() {
		return (ViewerMainActivity.mYPubManager.getPageProgressionDirection().equals("ltr")) ? R.id.pageView1
				: R.id.pageView2;
	}

	@Override
	protected ArrayList<CommonViewer> doInBackground(Object... params) {
		// Holds the activity's monitor for the whole load, so it cannot overlap with any other
		// block synchronized on the same activity.
		synchronized (mViewerMainActivity) {
			// params[0] must be a String holding an integer; any other type throws
			// ClassCastException, and non-numeric text throws NumberFormatException.
			position = Integer.parseInt((String) (params[0]));

			Log.d("", "sendBroadcast doInBackground");
			if (ViewerMainActivity.mPortrait) {

				if (ViewerMainActivity.mYPubManager.mYPubContentInfo.isOmfContents()) {
					// Portrait OMF mode 0 loads a single page into pageView1, while modes 1 and 2
					// load the two halves of a spread.
					switch (ViewPagerEx.viewerMode_shuueisha) {
					case 0:
						mCommonViewer = mViewerMainActivity
								.loadOnePage(
										position,
										(CommonViewer) mLayouts.findViewById(R.id.pageView1),
										(ProgressBar) mLayouts
												.findViewById(R.id.loadingprogress_barViewSingle));
						commonViewers.add(mCommonViewer);
						break;
					case 1:
					case 2:
						// Here position counts spreads, so position*2 is passed; pageView1 always
						// gets the call with 1 and pageView2 the call with 0, whatever the
						// progression direction.
						commonViewers.add(mViewerMainActivity
								.loadOnePageOfTwo(
										1,
										(CommonViewer) mLayouts.findViewById(R.id.pageView1),
										position * 2,
										true,
										(ProgressBar) mLayouts
												.findViewById(R.id.loadingprogress_barViewSingle)));
						// When the start page spread is "1" (case-insensitive), position 0 loads
						// only the first view, so the opening spread holds one page and the result
						// list has one element.
						if ((position <= 0)
								&& (ViewerMainActivity.mYPubManager.getStartPageSpread().equalsIgnoreCase("1")))
							break;
						commonViewers.add(mViewerMainActivity
								.loadOnePageOfTwo(
										0,
										(CommonViewer) mLayouts.findViewById(R.id.pageView2),
										position * 2,
										true,
										(ProgressBar) mLayouts
												.findViewById(R.id.loadingprogress_barViewSingle)));
						break;
					default:
						break;
					}
				} else {
					// Non-OMF content in portrait always loads a single page, whatever the mode.
					mCommonViewer = mViewerMainActivity
							.loadOnePage(
									position,
									(CommonViewer) mLayouts.findViewById(R.id.pageView1),
									(ProgressBar) mLayouts
											.findViewById(R.id.loadingprogress_barViewSingle));
					commonViewers.add(mCommonViewer);
				}

			} else {
				switch (ViewPagerEx.viewerMode_shuueisha) {
				case 0:
					// Landscape mode 0 loads both halves into the right and left slots, chosen by
					// progression direction, with the same position*2 numbering.
					commonViewers.add(mViewerMainActivity
							.loadOnePageOfTwo(
									1,
									(CommonViewer) mLayouts.findViewById(getLayoutIDRight()),
									position * 2,
									true,
									(ProgressBar) mLayouts
											.findViewById(R.id.loadingprogress_barViewSingle)));
					if ((position <= 0)
							&& (ViewerMainActivity.mYPubManager.getStartPageSpread().equalsIgnoreCase("1")))
						break;
					commonViewers.add(mViewerMainActivity
							.loadOnePageOfTwo(
									0,
									(CommonViewer) mLayouts.findViewById(getLayoutIDLeft()),
									position * 2,
									true,
									(ProgressBar) mLayouts
											.findViewById(R.id.loadingprogress_barViewSingle)));
					break;

				case 1:
					// Landscape modes 1 and 2 load one view with the unscaled position and false:
					// mode 1 fills the right slot with index 1, mode 2 the left slot with index 0.
					if (ViewerMainActivity.mYPubManager.getStartPageSpread().equalsIgnoreCase("1")) {
						commonViewers.add(mViewerMainActivity
								.loadOnePageOfTwo(
										1,
										(CommonViewer) mLayouts.findViewById(getLayoutIDRight()),
										position,
										false,
										(ProgressBar) mLayouts
												.findViewById(R.id.loadingprogress_barViewSingle)));
					} else {
						commonViewers.add(mViewerMainActivity
								.loadOnePageOfTwo(
										1,
										(CommonViewer) mLayouts.findViewById(getLayoutIDRight()),
										position,
										false,
										(ProgressBar) mLayouts
												.findViewById(R.id.loadingprogress_barViewSingle)));
					}
					break;
				case 2:
					if (ViewerMainActivity.mYPubManager.getStartPageSpread().equalsIgnoreCase("1")) {
						commonViewers.add(mViewerMainActivity
								.loadOnePageOfTwo(
										0,
										(CommonViewer) mLayouts.findViewById(getLayoutIDLeft()),
										position,
										false,
										(ProgressBar) mLayouts
												.findViewById(R.id.loadingprogress_barViewSingle)));
					} else {
						commonViewers.add(mViewerMainActivity
								.loadOnePageOfTwo(
										0,
										(CommonViewer) mLayouts.findViewById(getLayoutIDLeft()),
										position,
										false,
										(ProgressBar) mLayouts
												.findViewById(R.id.loadingprogress_barViewSingle)));
					}
					break;
				default:
					break;
				}
			}
		}
		// An unknown viewer mode returns an empty list.
		return commonViewers;
	}

	/**
	 * Only result.get(0) is used. With unknown page size (both dimensions 0) it is shown at 100%;
	 * otherwise the scale is rounded to a percent for setInitialScale.
	 */
	private void showpagesingle(ArrayList<CommonViewer> result) {
		float scale = 1.0f;
		float ws, hs;
		result.get(0).setPageshow();
		// viewHeight is a field, so this reduction also applies to every later use in this task.
		if ((android.os.Build.VERSION.SDK_INT == 11) || (android.os.Build.VERSION.SDK_INT == 12)) {
			viewHeight = viewHeight - 48;
		}
		if ((ViewerMainActivity.mYPubManager.mPageWidth == 0) && (ViewerMainActivity.mYPubManager.mPageHeight == 0)) {
			result.get(0).setInitialScale(100);
			result.get(0).setSize(viewWidth, viewHeight);
			result.get(0).setInitialSize(0, 0, viewWidth, viewHeight);
		} else {

			// Landscape fits the page width; portrait takes the smaller of the width and height
			// ratios so the whole page fits.
			if (!ViewerMainActivity.mPortrait) {
				ws = ((float) viewWidth / ViewerMainActivity.mYPubManager.mPageWidth);
				scale = ws;
			} else {
				ws = ((float) viewWidth / ViewerMainActivity.mYPubManager.mPageWidth);
				hs = ((float) viewHeight / ViewerMainActivity.mYPubManager.mPageHeight);
				// Example: a 1080x1920 view and a 1000x1500 page give ws 1.08 and hs 1.28, so the
				// scale is 1.08 and the initial scale is 108.
				if (ws < hs)
					scale = ws;
				else
					scale = hs;
			}
			result.get(0).setInitialScale((int) (Math.round(scale * 100)));

			result.get(0).setSize(viewWidth, viewHeight);
			result.get(0).setInitialSize(0, 0, viewWidth, viewHeight);
		}

		// A shadow is added only when the page, scaled to the display height, would be wider than
		// the display; e.g. display 1080x1920 and page 1200x1600 give 1200*1.2 = 1440 > 1080.
		if (ViewerMainActivity.mDisplayMetrics.widthPixels < ViewerMainActivity.mYPubManager.mPageWidth
				* ((float) ViewerMainActivity.mDisplayMetrics.heightPixels / ViewerMainActivity.mYPubManager.mPageHeight))
			setShadow(result.get(0), scale, false, true);

		result.get(0).showPage();
	}

	/**
	 * Lays out each loaded view as half of a spread or as a fitted page, then shows it. An
	 * exception while aligning a view returns at once, leaving that view and any later ones
	 * unshown.
	 */
	private void showpagedouble(ArrayList<CommonViewer> result) {
		float scale;
		float ws, hs;
		int tmpsize = 0;
		boolean ishadowflg = false;

		for (int i = 0; i < result.size(); i++) {
			result.get(i).setPageshow();
		}
		if ((android.os.Build.VERSION.SDK_INT == 11) || (android.os.Build.VERSION.SDK_INT == 12)) {
			viewHeight = viewHeight - 48;
		}

		// ページ幅の合計で影を表示するか判定
		for (int i = 0; i < result.size(); i++) {
			tmpsize += result.get(i).getPageWidth();
		}
		// Shadows that honour isshow appear only when at least one loaded page reports a positive
		// width.
		if (tmpsize > 0)
			ishadowflg = true;

		for (int i = 0; i < result.size(); i++) {
			result.get(i).setPageshow();

			scale = 1.0f;
			if ((ViewerMainActivity.mYPubManager.mPageWidth == 0) && (ViewerMainActivity.mYPubManager.mPageHeight == 0)) {
				result.get(i).setInitialScale(100);

				result.get(i).setSize(viewWidth / 2, viewHeight);
				result.get(i).setInitialSize(0, 0, viewWidth / 2, viewHeight);
			} else {
				// Half the view width is truncated by integer division before the float division,
				// e.g. 1081 gives 540.
				ws = ((float) (viewWidth / 2) / (float) ViewerMainActivity.mYPubManager.mPageWidth);
				hs = ((float) viewHeight / (float) ViewerMainActivity.mYPubManager.mPageHeight);
				// Mode 0 fits the page inside half the screen; modes 1 and 2 fit the height in
				// portrait and the width in landscape.
				switch (ViewPagerEx.viewerMode_shuueisha) {
				case 0:
					if (ws < hs)
						scale = ws;
					else
						scale = hs;
					break;
				case 1:
				case 2:
					if (ViewerMainActivity.mPortrait)
						scale = hs;
					else
						scale = ws;
					break;
				default:
					break;
				}
				result.get(i).setInitialScale((int) (Math.round(scale * 100)));

				// Mode 0 sizes the view to the full view area, modes 1 and 2 to MATCH_PARENT, and
				// any other mode leaves the size unchanged.
				switch (ViewPagerEx.viewerMode_shuueisha) {
				case 0:
					result.get(i).setSize(viewWidth, viewHeight);
					break;
				case 1:
					result.get(i).setSize(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
					break;
				case 2:
					result.get(i).setSize(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
					break;
				default:
					break;
				}

				result.get(i).setInitialSize(0, 0, viewWidth, viewHeight);
			}

			if (!ViewerMainActivity.mPortrait) {
				switch (ViewPagerEx.viewerMode_shuueisha) {
				case 0:
					try {
						// isCenterLayout may hide LayoutLeft or LayoutRight as a side effect, and
						// its answer depends only on position, so it gives the same result for
						// every view in the loop.
						if (isCenterLayout()) { // 単一ページ
							result.get(i).setCenter();
							setShadow(result.get(i), scale, true, ishadowflg);
						} else if (result.get(i).getPos() == 0) { // 左
							// A page shorter than the view once scaled is centred instead of
							// pinned to its side.
							if (result.get(i).getPageHeight() * scale < viewHeight)
								result.get(i).setCenter();
							else
								result.get(i).setLeft();
							setShadow(result.get(i), scale, false, ishadowflg);
						} else { // 右
							if (result.get(i).getPageHeight() * scale < viewHeight)
								result.get(i).setCenter();
							else
								result.get(i).setRight();
							setShadow(result.get(i), scale, false, ishadowflg);
						}
					} catch (Exception e) {
						e.printStackTrace();
						return;
					}
					break;
				case 1:
					// The shadow scale here fits the page width to the full view width, not the
					// scale computed above; mode 1 always shows this shadow, mode 2 only when
					// ishadowflg is set.
					result.get(i).setFit();
					setShadow(result.get(i), (float) viewWidth / ViewerMainActivity.mYPubManager.mPageWidth,
							false, true);
					break;
				case 2:
					result.get(i).setFit();
					setShadow(result.get(i), (float) viewWidth / ViewerMainActivity.mYPubManager.mPageWidth,
							false, ishadowflg);
					break;
				default:
					break;
				}
			} else {
				switch (ViewPagerEx.viewerMode_shuueisha) {
				case 1:
				case 2:
					try {
						// In portrait, centring also needs OMF content; otherwise getPos 0 goes
						// left and anything else goes right.
						if (ViewerMainActivity.mYPubManager.mYPubContentInfo.isOmfContents() && isCenterLayout()) { // 単一ページ
							result.get(i).setCenter();
							setShadow(result.get(i), scale, true, ishadowflg);
						} else if (result.get(i).getPos() == 0) {
							result.get(i).setLeft();
							setShadow(result.get(i), scale, false, ishadowflg);
						} else {
							result.get(i).setRight();
							setShadow(result.get(i), scale, false, ishadowflg);
						}
					} catch (Exception e) {
						e.printStackTrace();
						return;
					}
					break;
				default:
					break;
				}
			}
			result.get(i).showPage();
		}
	}

	/**
	 * Returns null for non-OMF content or when no branch matches. The first constructor argument
	 * picks a variant from 0 to 4; shadows inserted at child index 2 honour isshow, while those
	 * inserted at index 0 are added whatever isshow says.
	 */
	private OmfsetShadow setShadow(CommonViewer mCommonViewer, float scale, boolean iscenter, boolean isshow) {
		OmfsetShadow mOmfsetShadow = null;
		if (!ViewerMainActivity.mYPubManager.mYPubContentInfo.isOmfContents())
			return mOmfsetShadow;
		switch (ViewPagerEx.viewerMode_shuueisha) {
		case 0:
			if (!ViewerMainActivity.mPortrait) {
				// Landscape mode 0 places the shadow edge at the layout centre plus (pageView2) or
				// minus (pageView1) the scaled page width; centred pages get no shadow.
				if (!iscenter) {
					if (mCommonViewer.getId() == R.id.pageView2) {
						mOmfsetShadow =
								new OmfsetShadow(mViewerMainActivity, 0,
										mLayouts.getWidth() * 0.5F + mCommonViewer.getPageWidth() * scale, viewWidth,
										viewHeight);
						if (isshow)
							mLayouts.addView(mOmfsetShadow, 2);
					} else if (mCommonViewer.getId() == R.id.pageView1) {
						mOmfsetShadow =
								new OmfsetShadow(mViewerMainActivity, 1,
										mLayouts.getWidth() * 0.5F - mCommonViewer.getPageWidth() * scale, viewWidth,
										viewHeight);
						if (isshow)
							mLayouts.addView(mOmfsetShadow, 2);
					}
				}
			} else { // 縦
				Log.d("", "singlezahyou" + mCommonViewer.getTop() + ":" + mCommonViewer.getBottom() + ":" + viewHeight
						* 0.5F + mCommonViewer.getPageHeight() * 0.5F);
				// Portrait mode 0 spans x from 64 to 64 plus the scaled width and is centred
				// vertically; e.g. viewHeight 1920, page height 1500 and scale 1.08 give bounds
				// 1770 and 150.
				if (mCommonViewer.getPageWidth() != 0) {
					mOmfsetShadow =
							new OmfsetShadow(mViewerMainActivity, 4, 64.0F,
									64.0F + mCommonViewer.getPageWidth() * scale, viewHeight * 0.5F
											+ mCommonViewer.getPageHeight() * scale * 0.5F, viewHeight * 0.5F
											- mCommonViewer.getPageHeight() * scale * 0.5F, viewWidth, viewHeight);
					mLayouts.addView(mOmfsetShadow, 0);
				}
			}
			break;
		case 1:
			if (ViewerMainActivity.mPortrait) {
				// A centred page gets a band gettmph wide around the layout's horizontal centre.
				if (iscenter) {
					mOmfsetShadow =
							new OmfsetShadow(mViewerMainActivity, 3,
									mLayouts.getWidth() * 0.5F - gettmph() * 0.5F, mLayouts.getWidth() * 0.5F
											+ gettmph() * 0.5F, viewWidth, viewHeight);
					if (isshow)
						mLayouts.addView(mOmfsetShadow, 2);
				} else {
					// A page with height 0 uses the OMF viewport height instead; the offset is
					// pageWidth*heightPixels/tmph in int arithmetic, e.g. 800*1920/1200 = 1280.
					int tmph = mCommonViewer.getPageHeight();
					if (tmph == 0)
						tmph = ViewerMainActivity.mYPubManager.mYPubContentInfo.getmOMFviewportHeight();

					if (mCommonViewer.getId() == R.id.pageView2) {
						mOmfsetShadow =
								new OmfsetShadow(mViewerMainActivity, 0,
										mLayouts.getWidth() * 0.5F + mCommonViewer.getPageWidth()
												* ViewerMainActivity.mDisplayMetrics.heightPixels / tmph, viewWidth,
										viewHeight);
						if (isshow)
							mLayouts.addView(mOmfsetShadow, 2);
					} else if (mCommonViewer.getId() == R.id.pageView1) {
						mOmfsetShadow =
								new OmfsetShadow(mViewerMainActivity, 1,
										mLayouts.getWidth() * 0.5F - mCommonViewer.getPageWidth()
												* ViewerMainActivity.mDisplayMetrics.heightPixels / tmph, viewWidth,
										viewHeight);
						if (isshow)
							mLayouts.addView(mOmfsetShadow, 2);
					}
				}
			} else { // 横
				{
					// Landscape passes the scaled page height and the layout's height.
					mOmfsetShadow =
							new OmfsetShadow(mViewerMainActivity, 2,
									mCommonViewer.getPageHeight() * scale, mLayouts.getHeight(), viewWidth, viewHeight);
					mLayouts.addView(mOmfsetShadow, 0);
				}
			}
			break;
		// Mode 2 places shadows exactly as mode 1 does.
		case 2:
			if (ViewerMainActivity.mPortrait) {
				if (iscenter) {
					mOmfsetShadow =
							new OmfsetShadow(mViewerMainActivity, 3,
									mLayouts.getWidth() * 0.5F - gettmph() * 0.5F, mLayouts.getWidth() * 0.5F
											+ gettmph() * 0.5F, viewWidth, viewHeight);
					if (isshow)
						mLayouts.addView(mOmfsetShadow, 2);
				} else {
					int tmph = mCommonViewer.getPageHeight();
					if (tmph == 0)
						tmph = ViewerMainActivity.mYPubManager.mYPubContentInfo.getmOMFviewportHeight();

					if (mCommonViewer.getId() == R.id.pageView2) {
						mOmfsetShadow =
								new OmfsetShadow(mViewerMainActivity, 0,
										mLayouts.getWidth() * 0.5F + mCommonViewer.getPageWidth()
												* ViewerMainActivity.mDisplayMetrics.heightPixels / tmph, viewWidth,
										viewHeight);
						if (isshow)
							mLayouts.addView(mOmfsetShadow, 2);
					} else if (mCommonViewer.getId() == R.id.pageView1) {
						mOmfsetShadow =
								new OmfsetShadow(mViewerMainActivity, 1,
										mLayouts.getWidth() * 0.5F - mCommonViewer.getPageWidth()
												* ViewerMainActivity.mDisplayMetrics.heightPixels / tmph, viewWidth,
										viewHeight);
						if (isshow)
							mLayouts.addView(mOmfsetShadow, 2);
					}
				}
			} else {
				{
					mOmfsetShadow =
							new OmfsetShadow(mViewerMainActivity, 2,
									mCommonViewer.getPageHeight() * scale, mLayouts.getHeight(), viewWidth, viewHeight);
					mLayouts.addView(mOmfsetShadow, 0);
				}
			}
			break;
		default:
			break;

		}
		return mOmfsetShadow;
	}

	/**
	 * Returns the width of the visible side's page scaled to the display height, in int
	 * arithmetic. LayoutRight is checked first with pageView2, then LayoutLeft with pageView1, and
	 * the result is 0 if neither is visible. A page width of 0 falls back to the OMF viewport
	 * size; e.g. width 800, height 1200 and heightPixels 1920 give 1280.
	 */
	private int gettmph() {
		int tmph = 0;
		if (((RelativeLayout) mLayouts.findViewById(R.id.LayoutRight)).getVisibility() == View.VISIBLE) {
			tmph = ((CommonViewer) mLayouts.findViewById(R.id.pageView2)).getPageWidth();
			if (tmph == 0) {
				tmph =
						ViewerMainActivity.mYPubManager.mYPubContentInfo.getmOMFviewportWidth()
								* ViewerMainActivity.mDisplayMetrics.heightPixels
								/ ViewerMainActivity.mYPubManager.mYPubContentInfo.getmOMFviewportHeight();
			} else
				tmph =
						tmph * ViewerMainActivity.mDisplayMetrics.heightPixels
								/ ((CommonViewer) mLayouts.findViewById(R.id.pageView2)).getPageHeight();
		} else if (((RelativeLayout) mLayouts.findViewById(R.id.LayoutLeft)).getVisibility() == View.VISIBLE) {
			tmph = ((CommonViewer) mLayouts.findViewById(R.id.pageView1)).getPageWidth();
			if (tmph == 0) {
				tmph =
						ViewerMainActivity.mYPubManager.mYPubContentInfo.getmOMFviewportWidth()
								* ViewerMainActivity.mDisplayMetrics.heightPixels
								/ ViewerMainActivity.mYPubManager.mYPubContentInfo.getmOMFviewportHeight();
			} else
				tmph =
						tmph * ViewerMainActivity.mDisplayMetrics.heightPixels
								/ ((CommonViewer) mLayouts.findViewById(R.id.pageView1)).getPageHeight();
		}
		return tmph;
	}

	/*
	 * 見開き指定に応じて片側のレイアウトを非表示にし、片側だけ表示されているかを返す
	 */
	private boolean isCenterLayout() {
		String metaid = null;
		String metaid2 = null;
		int metaidspred = -1;
		int metaidspred2 = -1;
		// Each spread value stays -1 when no item exists at page position*2+1 or position*2.
		metaid = ViewerMainActivity.mYPubManager.mYPubContentInfo.getPageItem(position * 2 + 1);
		if (metaid != null) {
			metaidspred = ViewerMainActivity.mYPubManager.mYPubContentInfo.getPageSpread(metaid);
			Log.d("metaidspred ", " metaid=" + metaid + " metaidspred =" + metaidspred);
		}
		metaid2 = ViewerMainActivity.mYPubManager.mYPubContentInfo.getPageItem(position * 2);
		if (metaid2 != null) {
			metaidspred2 = ViewerMainActivity.mYPubManager.mYPubContentInfo.getPageSpread(metaid2);
			Log.d("metaidspred ", " metaid2=" + metaid2 + " metaidspred2 =" + metaidspred2);
		}

		// A side is hidden only when both pages exist and the other page's spread is 2: spread 2
		// on page 2p+1 hides LayoutRight, and on page 2p hides LayoutLeft. Nothing here makes a
		// layout visible again.
		if (metaidspred2 != -1) {
			if (metaidspred == 2) {
				RelativeLayout r = (RelativeLayout) mLayouts.findViewById(R.id.LayoutRight);
				if (r != null) {
					r.setVisibility(View.GONE);
				}
			}
		}

		if (metaidspred != -1) {
			if (metaidspred2 == 2) {
				RelativeLayout r = (RelativeLayout) mLayouts.findViewById(R.id.LayoutLeft);
				if (r != null) {
					r.setVisibility(View.GONE);
				}
			}
		}

		// True only when both layouts are found and at least one is not visible, whether it was
		// hidden here or earlier.
		return ((((RelativeLayout) mLayouts.findViewById(R.id.LayoutRight)) != null) && (((RelativeLayout) mLayouts
				.findViewById(R.id.LayoutLeft)) != null)) ? ((((RelativeLayout) mLayouts
				.findViewById(R.id.LayoutRight)).getVisibility() != View.VISIBLE) || (((RelativeLayout) mLayouts
				.findViewById(R.id.LayoutLeft)).getVisibility() != View.VISIBLE)) : false;
	}

	@Override
	protected void onPostExecute(ArrayList<CommonViewer> result) {
		// Discards the result when the orientation has changed since onPreExecute or the position
		// is at or past the page count, leaving the loaded views unshown.
		if ((isportrait != ViewerMainActivity.mPortrait)
				|| (position >= ViewerMainActivity.mYPubManager.mYPubContentInfo.getPageCount()))
			return;

		// Portrait OMF mode 0 and all non-OMF portrait content use the single layout; landscape
		// always uses the two-page layout, even when only one view was loaded.
		if (ViewerMainActivity.mPortrait) {
			if (ViewerMainActivity.mYPubManager.mYPubContentInfo.isOmfContents()) {
				switch (ViewPagerEx.viewerMode_shuueisha) {
				case 0:
					showpagesingle(result);
					break;
				case 1:
				case 2:
					showpagedouble(result);
					break;
				default:
					break;
				}
			} else {
				showpagesingle(result);
			}
		} else {
			showpagedouble(result);
		}
	}
};
