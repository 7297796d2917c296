/*
 * Builds and runs the viewer's overlay menu. It is a popup whose root frame holds an inflated
 * header and footer layout with page labels, a page seek bar, a loading indicator, an auto-speed
 * label, and settings and table-of-contents buttons. The host activity is attached through
 * setViewerActivity and is read by many methods for page-progression direction, spread start and
 * page count, so it must be set before show, the page setters or any button click. The page
 * setters turn page numbers into label text, or in two-page spreads into number pairs joined by a
 * separator string, while subpage, reset by setCurrentPage, is the baseline for the relative count
 * shown beside the large page number. show toggles the popup, places it above or below the anchor
 * and animates the header and footer, and the root frame closes the menu on a touch between header
 * and footer or on a back or menu key release.
 */
package jp.norvemex.sysalor.comicviewer;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.norvemex.sysalor.MainApplication;
import jp.norvemex.sysalor.bookshelf.R;
import jp.norvemex.sysalor.comicviewer.controls.PageSeekBar;
import jp.norvemex.sysalor.comicviewer.model.RMCpubContentsInfo;
import jp.norvemex.sysalor.comicviewer.model.ViewPagerEx;
import jp.norvemex.sysalor.comicviewer.util.Utility;

/**
 * Acts as the listener of the footer's grow animation; only the end callback does work, showing
 * the seek bar tooltip once the footer has finished growing in.
 */
public class ViewerMenu extends CustomPopupWindow implements Animation.AnimationListener {
    private final int DISSMIS_TIME = 1500;

    /**
     * Page number recorded by the last setCurrentPage. The page setters show the new page minus
     * this value in pagesender_sub, e.g. a baseline of 5 and a page of 8 show 3.
     */
    private int subpage;

    protected static final byte ANIM_GROW_FROM_LEFT = 1;
    protected static final byte ANIM_GROW_FROM_RIGHT = 2;
    protected static final byte ANIM_GROW_FROM_CENTER = 3;
    protected static final byte ANIM_REFLECT = 4;
    protected static final byte ANIM_AUTO = 5;

    private LinearLayout pagesenderLayout = null;

    protected boolean mPortrait;

    public void setSubpage(int subpage) {
        this.subpage = subpage;
    }

    /**
     * Shows the page-sender block only when it is GONE; a block that is INVISIBLE is left as it
     * is.
     */
    public void setOnPagesenderLayout() {
        if (pagesenderLayout.getVisibility() == View.GONE) {
            pagesenderLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the block with GONE from either VISIBLE or INVISIBLE, so it takes no layout space; the
     * check skips the call when it is already GONE.
     */
    public void setOffPagesenderLayout() {
        if (pagesenderLayout.getVisibility() != View.GONE) {
            pagesenderLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Host activity, null until setViewerActivity is called; the button handlers, show, the
     * direction checks and the root frame's touch and key handlers all dereference it.
     */
    protected ViewerMainActivity mViewerActivity;

    public ViewerMenu(View anchor) {
        super(anchor);

        // The inflater and root frame are built from the anchor's context.
        mContext = anchor.getContext();
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mRoot = new ViewerMenuView(mContext);

        // Inflated without a parent and then added to mRoot; later lookups go through either the
        // inflated menu or mRoot, which reaches the same children.
        mViewMenu = mInflater.inflate(R.layout.viewer_menu, null, false);
        mRoot.addView(mViewMenu);

        pageLeft = (TextView) mViewMenu.findViewById(R.id.Viewer_Menu_pageleft);
        pageRight = (TextView) mViewMenu.findViewById(R.id.Viewer_Menu_pageright);
        pagesender = (TextView) mViewMenu.findViewById(R.id.Viewer_Menu_Sender_page);
        // Gives the large page number a black shadow of radius 2 with no offset.
        pagesender.setShadowLayer(2f, 0, 0, Color.BLACK);

        pagesender_sub = (TextView) mViewMenu.findViewById(R.id.Viewer_Menu_Sender_page_margin);

        mPageDirectionText = (TextView) mViewMenu.findViewById(R.id.Viewer_Menu_pageDirection);
        mPageSeekBar = (PageSeekBar) mViewMenu.findViewById(R.id.Viewer_Menu_PageSeekBar);
        mPageSeekBar.setParent(this);

        pagesenderLayout = (LinearLayout) mRoot.findViewById(R.id.Viewer_Menu_SenderLyout);
        mLoadingLayout = (LinearLayout) mRoot.findViewById(R.id.Viewer_Menu_Loading);
        mAutoSpeedText = (TextView) mRoot.findViewById(R.id.Viewer_Menu_AutoSpeed);

        download_progress = (TextView) mRoot.findViewById(R.id.Viewer_Menu_DownloadedProgres);

        b1 = (ImageButton) mRoot.findViewById(R.id.bottom_menubutton1);

        b_toc = (ImageButton) mRoot.findViewById(R.id.bottom_menubutton_toc);

    
        // Settings button: in auto-speed mode the auto-speed label and the activity's progress bar
        // are hidden first, then the activity starts its settings screen.
        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MainApplication.isAutospeed()) {
                	mAutoSpeedText.setVisibility(View.GONE);
                	mViewerActivity.mProgressBar.setVisibility(View.GONE);
                }
                mViewerActivity.startSetting();
            }

        });

        // TOC button: the same auto-speed hiding, then the activity's menu popup is dismissed
        // before the static drawer opens the TOC drawer view.
        b_toc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MainApplication.isAutospeed()) {
                	mAutoSpeedText.setVisibility(View.GONE);
                	mViewerActivity.mProgressBar.setVisibility(View.GONE);
                }
                mViewerActivity.mMenuPopup.dismiss();

                ViewerMainActivity.mDrawer.openDrawer(mViewerActivity.findViewById(R.id.Tocdrawer));

            }

        });
        
        // The root frame, with its own touch and key dispatch, becomes the popup content.
        setContentView(mRoot);
    }

    public View getViewMenu() {
        return mViewMenu;
    }

    private class BindData {
        int iconId; // アイコンID
    }

    /**
     * Caches the ImageView of a row so a recycled row skips findViewById.
     */
    private class ViewHolder {
        ImageView imageView;
    }

    /**
     * Shows one icon per BindData item, with rows inflated from the layout id given to the
     * constructor; super receives 0 as the resource because getView inflates the rows itself.
     */
    public class MyAdapter extends ArrayAdapter<BindData> {
        private LayoutInflater inflater;
        private int layoutId;

        public MyAdapter(Context context, int layoutId, BindData[] objects) {
            super(context, 0, objects);

            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.layoutId = layoutId;
        }

        public View getView(int position, View convertiew, ViewGroup parent) {
            ViewHolder vh;
            // A null convertView means there is no row to recycle: one is inflated without
            // attaching it to the parent and its holder is stored as the tag. Otherwise the holder
            // is read back from the tag.
            if (convertiew == null) {
                convertiew = this.inflater.inflate(this.layoutId, parent, false);
                vh = new ViewHolder();
                vh.imageView = (ImageView) convertiew.findViewById(R.id.imageview);
                convertiew.setTag(vh);
            } else {
                vh = (ViewHolder) convertiew.getTag();
            }

            BindData item = (BindData) getItem(position);
            // Each row shows the drawable resource id held by its item.
            vh.imageView.setImageResource(item.iconId);
            return convertiew;
        }
    }

    private final Context mContext;
    private final LayoutInflater mInflater;
    private final ViewerMenuView mRoot;
    private final View mViewMenu;

    public TextView pageLeft;
    public TextView pageRight;
    public TextView pagesender;

    public TextView pagesender_sub;

    private final TextView mPageDirectionText;
    private final PageSeekBar mPageSeekBar;
    private final LinearLayout mLoadingLayout;
    private final TextView mAutoSpeedText;

    public TextView download_progress;

    private final ImageButton b1;
    private final ImageButton b_toc;

    public PageSeekBar getmPageSeekBar() {
        return mPageSeekBar;
    }

    public ViewerMainActivity getmViewerActivity() {
        return mViewerActivity;
    }

    public ViewerMenuView getRootView() {
        return mRoot;
    }

    /**
     * Must be called before show, any page setter or any button click, since all of them read the
     * activity.
     */
    public void setViewerActivity(ViewerMainActivity activity) {
        mViewerActivity = activity;
    }

    /**
     * Sets the large page number in the page-sender block.
     */
    private void seteffectText(String str) {
        pagesender.setText(str);

    }

    /**
     * "ltr" in any letter case picks the left-to-right string; any other direction value picks the
     * right-to-left one.
     */
    public void setPagedirection() {
        String pagedirection;

        if (mViewerActivity.getmYPubManager().getPageProgressionDirection().equalsIgnoreCase("ltr")) {
            pagedirection = mViewerActivity.getResources().getString(R.string.viewer_PagedirectionLtoR);
        } else {
            pagedirection = mViewerActivity.getResources().getString(R.string.viewer_PagedirectionRtoL);
        }
        mPageDirectionText.setText(pagedirection);

    }

    /**
     * Looks up the back button on each call and casts it, so the layout must declare it as an
     * ImageButton.
     */
    public void setHeaderBackClickListener(View.OnClickListener listener) {
        View btn = mRoot.findViewById(R.id.Viewer_Menu_Back);
        ((ImageButton) btn).setOnClickListener(listener);
    }

    public void setFooterAutoPagerClickListener(View.OnClickListener listener) {
    }

    /**
     * The title and author views are looked up on each call rather than cached.
     */
    public void setTitle(String title) {
        TextView tv = (TextView) mRoot.findViewById(R.id.Viewer_Menu_Title);
        tv.setText(title);
    }

    public void setAuthor(String author) {
        TextView tv = (TextView) mRoot.findViewById(R.id.Viewer_Menu_Author);
        tv.setText(author);
    }

    public void setPageSeekBarMax(int maxpage) {
        mPageSeekBar.setMaxPage(maxpage);
    }

    /**
     * show resets this reversal from the content's page direction every time the menu opens.
     */
    public void setPageDirection(boolean dir) {
        mPageSeekBar.setReverse(dir);
    }

    /**
     * Sets the right page label, the large page number and the offset from subpage. Example: after
     * setCurrentPage(5), setPageRight(8) shows 8, 8 and 3.
     */
    public void setPageRight(int pageRight) {
        switch (3) {

        case 0:

        case 3:

            this.pageRight.setText(Integer.toString(pageRight));

            seteffectText(Integer.toString(pageRight));
            pagesender_sub.setText(Integer.toString(pageRight - subpage));

            break;

        case 1:
            if (mPortrait) {
                this.pageRight.setText(Integer.toString(pageRight));
                seteffectText(Integer.toString(pageRight));
                pagesender_sub.setText(Integer.toString(pageRight - subpage));

            } else {
                // In landscape, viewer mode 0 builds a two-page label, while modes 1 and 2 use the
                // single-page form.
                switch (ViewPagerEx.viewerMode_shuueisha) {
                case 0: // 2ページ
                    setTwoPageMaxtext(pageRight);
                    break;
                case 1: // 左綴じ
                case 2: // 右綴じ
                    this.pageRight.setText(Integer.toString(pageRight));
                    seteffectText(Integer.toString(pageRight));
                    pagesender_sub.setText(Integer.toString(pageRight - subpage));

                    break;
                }
            }
            break;

        default:

            break;

        }

    }

    /**
     * Builds the right-hand label for two-page spreads. Pairs are written as the higher number,
     * then the separator string, then the lower number.
     */
    private void setTwoPageMaxtext(int maxpage) {
        String twovalue = null;

        // Left-to-right uses only the page count and whether spreads start at "1". E.g. with start
        // "1", a count of 9 gives 9, separator, 8, and a count of 10 gives 10 alone. Without start
        // "1" the parity flips: an odd count stands alone and an even count is shown as a pair.
        if (mViewerActivity.getmYPubManager().getPageProgressionDirection().equalsIgnoreCase("ltr")) {

            if (mViewerActivity.getmYPubManager().getStartPageSpread().equalsIgnoreCase("1")) {
                if (mViewerActivity.getmYPubManager().mYPubContentInfo.getPageCount() % 2 != 0) {
                    twovalue = Integer.toString(mViewerActivity.getmYPubManager().mYPubContentInfo.getPageCount())
                            + mViewerActivity.getString(R.string.viewer_PageTwo_One)
                            + Integer.toString(mViewerActivity.getmYPubManager().mYPubContentInfo.getPageCount() - 1);

                } else {
                                    twovalue = Integer.toString(mViewerActivity.getmYPubManager().mYPubContentInfo.getPageCount());


                }

            } else {
                if (mViewerActivity.getmYPubManager().mYPubContentInfo.getPageCount() % 2 != 0) {
                    twovalue = Integer.toString(mViewerActivity.getmYPubManager().mYPubContentInfo.getPageCount());

                } else {
                    twovalue = Integer.toString(mViewerActivity.getmYPubManager().mYPubContentInfo.getPageCount())
                            + mViewerActivity.getString(R.string.viewer_PageTwo_One)
                            + Integer.toString(mViewerActivity.getmYPubManager().mYPubContentInfo.getPageCount() - 1);

                }
            }

        } else {

            // Right-to-left with spreads starting at "1": page 1 stands alone. Otherwise two =
            // 2*maxpage-2, e.g. maxpage 3 gives 4, shown as 5, separator, 4, unless two reaches
            // the page count and the count is even, in which case 4 is shown alone.
            if (mViewerActivity.getmYPubManager().getStartPageSpread().equalsIgnoreCase("1")) {
                switch (maxpage) {
                case 1: // 1ページ目
                    twovalue = Integer.toString(maxpage);

                    break;
                default: // 1ページ目以外
                    int two = maxpage + (maxpage - 2);

                    if (two >= mViewerActivity.getmYPubManager().mYPubContentInfo.getPageCount()) {
                        if (mViewerActivity.getmYPubManager().mYPubContentInfo.getPageCount() % 2 != 0) {
                            twovalue = Integer.toString(two + 1) + mViewerActivity.getString(R.string.viewer_PageTwo_One)
                                    + Integer.toString(two);
                        } else {
                            twovalue = Integer.toString(two);

                        }
                    } else {
                        twovalue = Integer.toString(two + 1) + mViewerActivity.getString(R.string.viewer_PageTwo_One)
                                + Integer.toString(two);

                    }
                    break;
                }

            } else {
                // Without start "1", max = 2*maxpage-1, e.g. maxpage 3 gives 5 and the pair 6,
                // separator, 5 while 6 is below the page count. Past that, an odd count shows 5
                // alone and an even count keeps the pair.
                int max = maxpage + 1 + (maxpage - 2);

                if (maxpage * 2 < mViewerActivity.getmYPubManager().mYPubContentInfo.getPageCount()) {
                    twovalue = Integer.toString(max + 1) + mViewerActivity.getString(R.string.viewer_PageTwo_One)
                            + Integer.toString(max);
                } else {
                    if (mViewerActivity.getmYPubManager().mYPubContentInfo.getPageCount() % 2 != 0) {
                        twovalue = Integer.toString(max);

                    } else {
                        twovalue = Integer.toString(max + 1) + mViewerActivity.getString(R.string.viewer_PageTwo_One)
                                + Integer.toString(max);
                    }

                }

            }
            // Only the right-to-left path also copies the text to the large page number; both
            // paths then set the right label.
            seteffectText(twovalue);

        }
        this.pageRight.setText(twovalue);
    }

    public void setPageLeft(int pageLeft) {
        switch (3) {
        case 0:

        case 3:

            // Left-to-right content: the left label, the large number and the subpage offset all
            // follow pageLeft. Right-to-left content changes only the left label and leaves the
            // large number to setPageRight.
            if (mViewerActivity.getmYPubManager().getPageProgressionDirection().equalsIgnoreCase("ltr")) {
                this.pageLeft.setText(Integer.toString(pageLeft));

                seteffectText(Integer.toString(pageLeft));
                pagesender_sub.setText(Integer.toString(pageLeft - subpage));

            } else {
                this.pageLeft.setText(Integer.toString(pageLeft));
            }

            break;
        case 1:

            if (mPortrait) {
                if (mViewerActivity.getmYPubManager().getPageProgressionDirection().equalsIgnoreCase("ltr")) {
                    this.pageLeft.setText(Integer.toString(pageLeft));

                    seteffectText(Integer.toString(pageLeft));
                    pagesender_sub.setText(Integer.toString(pageLeft - subpage));

                } else {
                    this.pageLeft.setText(Integer.toString(pageLeft));
                }

            } else {
                switch (ViewPagerEx.viewerMode_shuueisha) {
                case 0: // 2ページ
                    setTwopagecurrenttext(pageLeft);

                    break;
                case 1: // 左綴じ
                case 2: // 右綴じ
                    if (mViewerActivity.getmYPubManager().getPageProgressionDirection().equalsIgnoreCase("ltr")) {
                        // In this mode, left-to-right labels and the large number add the seek
                        // bar's start page, while the offset uses pageLeft without it.
                        this.pageLeft.setText(Integer.toString(mPageSeekBar.mStartPage + pageLeft));

                        seteffectText(Integer.toString(mPageSeekBar.mStartPage + pageLeft));
                        pagesender_sub.setText(Integer.toString(pageLeft - subpage));

                    } else {
                        this.pageLeft.setText(Integer.toString(pageLeft));
                    }
                    break;
                default:
                    break;
                }
            }

            break;
        default:

            break;

        }

    }

    private void setTwopagecurrenttext(int pageLeft) {
        // 2ページのとき現在のページもかえる
        if (mViewerActivity.getmYPubManager().getPageProgressionDirection().equalsIgnoreCase("ltr")) {
            // Left-to-right: pageLeft is raised by one before it is mapped to spread numbers.
            pageLeft++;
            if (mViewerActivity.getmYPubManager().getStartPageSpread().equalsIgnoreCase("1")) {
                switch (pageLeft) {
                case 1: // 1ページ目
                    this.pageLeft.setText(Integer.toString(pageLeft));

                    break;
                default: // 1ページ目以外
                    // With spreads starting at "1", two = 2p-2, e.g. a raised p of 3 gives 4 and
                    // the pair 4, separator, 5 while 4 is below the page count. At or beyond the
                    // count, an odd count keeps the pair and an even count shows 4 alone.
                    int two = pageLeft + (pageLeft - 2);

                    if (two < mViewerActivity.getmYPubManager().mYPubContentInfo.getPageCount()) {
                        this.pageLeft.setText(Integer.toString(two) + mViewerActivity.getString(R.string.viewer_PageTwo_One)
                                + Integer.toString(two + 1));
                    } else {
                        if (mViewerActivity.getmYPubManager().mYPubContentInfo.getPageCount() % 2 != 0) {
                            this.pageLeft.setText(Integer.toString(two) + mViewerActivity.getString(R.string.viewer_PageTwo_One)
                                    + Integer.toString(two + 1));

                        } else {

                            this.pageLeft.setText(Integer.toString(two));
                        }
                    }

                    break;
                }
            } else {
                // Otherwise two = 2p-1, e.g. p 3 gives 5 and the pair 5, separator, 6. When p*2
                // reaches the page count and the count is odd, the raised index is shown alone.
                int two = pageLeft + 1 + (pageLeft - 2);

                if ((pageLeft * 2 >= mViewerActivity.getmYPubManager().mYPubContentInfo.getPageCount())
                        && (mViewerActivity.getmYPubManager().mYPubContentInfo.getPageCount() % 2 != 0)) {
                    this.pageLeft.setText(Integer.toString(pageLeft));
                } else {
                    this.pageLeft.setText(Integer.toString(two) + mViewerActivity.getString(R.string.viewer_PageTwo_One)
                            + Integer.toString(two + 1));
                }
            }
        } else {

            // Right-to-left ignores pageLeft and builds the label from the page count alone, in
            // descending order, following the same parity rules as the left-to-right branch of
            // setTwoPageMaxtext.
            if (mViewerActivity.getmYPubManager().getStartPageSpread().equalsIgnoreCase("1")) {

                if (mViewerActivity.getmYPubManager().mYPubContentInfo.getPageCount() % 2 != 0) {
                    this.pageLeft.setText(Integer.toString(mViewerActivity.getmYPubManager().mYPubContentInfo.getPageCount())
                            + mViewerActivity.getString(R.string.viewer_PageTwo_One)
                            + Integer.toString(mViewerActivity.getmYPubManager().mYPubContentInfo.getPageCount() - 1));
                } else {
                    this.pageLeft.setText(Integer.toString(mViewerActivity.getmYPubManager().mYPubContentInfo.getPageCount()));

                }

            } else {
                if (mViewerActivity.getmYPubManager().mYPubContentInfo.getPageCount() % 2 != 0) {
                    this.pageLeft.setText(Integer.toString(mViewerActivity.getmYPubManager().mYPubContentInfo.getPageCount()));
                } else {
                    this.pageLeft.setText(Integer.toString(mViewerActivity.getmYPubManager().mYPubContentInfo.getPageCount())
                            + mViewerActivity.getString(R.string.viewer_PageTwo_One)
                            + Integer.toString(mViewerActivity.getmYPubManager().mYPubContentInfo.getPageCount() - 1));

                }
            }
        }
    }

    /**
     * Moves the seek bar and rebuilds the auto-speed label from the title string, the activity's
     * speed value and the seconds suffix. This page then becomes the new subpage baseline.
     */
    public void setCurrentPage(int currentpage) {
        mPageSeekBar.setCurrentPage(currentpage);

        mAutoSpeedText
                .setText(mViewerActivity.getString(R.string.viewer_AutoSpeed_Option_title) + mViewerActivity.getAutospeed()
                        + mViewerActivity.getString(R.string.viewer_AutoSpeed_Option_sec));

        subpage = currentpage;
    }

    public int getCurrentPage() {
        Log.d("RMCBookViewerforAndroid", "seekbar.getCurrentPage() : " + mPageSeekBar.getCurrentPage());

        return mPageSeekBar.getCurrentPage();
    }

    public void hideTooltip() {
        mPageSeekBar.hideTooltip();
    }

    public void setLoadingText(final int value) {
        // offの時は-1をおくる 100のときはすべて再生済みであることを忘れないように！
        if (-1 <= value && 100 >= value) {
            if (value == -1) {
                mLoadingLayout.setVisibility(View.GONE);
            } else if (value == 100) {
                mLoadingLayout.setVisibility(View.GONE);
            } else {
                mLoadingLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    public void show() {

        // Toggles: a call while the menu is showing dismisses it instead of reopening it.
        if (isShowing()) {
            dismiss();
        } else {
        	// The large page number is hidden each time the menu opens. Seek bar reversal follows
        	// the content direction and is reversed for any value other than "ltr".
        	pagesender.setVisibility(View.GONE);	
            if (mViewerActivity.getmYPubManager().getPageProgressionDirection().equalsIgnoreCase("ltr")) {
                mPageSeekBar.setReverse(false);
            } else {
                mPageSeekBar.setReverse(true);

            }

            preShow();
            setBackgroundDrawable(null);

            int xPos = 0;
            int yPos = 0;

            int[] location = new int[2];
            anchor.getLocationOnScreen(location);
            // Anchor bounds in screen coordinates, used only for vertical placement; xPos stays 0.
            Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1] + anchor.getHeight());

            mRoot.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            mRoot.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int rootHeight = mRoot.getMeasuredHeight();

            // ディスプレイ情報を取得
            int screenHeight = windowManager.getDefaultDisplay().getHeight();

            // 表示位置の座標を計算
            int dyTop = anchorRect.top;
            int dyBottom = screenHeight - anchorRect.bottom;

            // Opens on the side of the anchor with more room, and below it on a tie. E.g. an
            // anchor spanning 100 to 1800 on a 1920 screen leaves 100 above and 120 below, so y =
            // 1800.
            boolean onTop = (dyTop > dyBottom) ? true : false;
            if (onTop) {
                yPos = anchorRect.top - rootHeight;
            } else {
                yPos = anchorRect.bottom;
            }

            // Pads the top of the header by the status bar height, so its content starts below
            // that height.
            mRoot.findViewById(R.id.Viewer_Menu_Header).setPadding(0, (int) Utility.getStatusBarHeight(mViewerActivity), 0, 0);

            // ヘッダー＆フッター表示アニメーション
            mRoot.findViewById(R.id.Viewer_Menu_Header).startAnimation(
                    AnimationUtils.loadAnimation(mContext, R.anim.viewer_grow_from_top));
            // Only the footer animation reports to this listener, so the tooltip appears after the
            // footer has grown in.
            Animation anime = AnimationUtils.loadAnimation(mContext, R.anim.viewer_grow_from_bottom);
            anime.setAnimationListener(this);
            mRoot.findViewById(R.id.Viewer_Menu_Footer).startAnimation(anime);

            // 開く
            showAtLocation(anchor, Gravity.DISPLAY_CLIP_VERTICAL | Gravity.TOP | Gravity.LEFT, xPos, yPos);

            // The TOC button is shown only when the static index list has at least one entry; this
            // check runs after the popup is placed.
            if (RMCpubContentsInfo.getIndexListSize() >= 1) {
                b_toc.setVisibility(View.VISIBLE);
            } else {
                b_toc.setVisibility(View.GONE);
            }
        }

    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    // シークバーのトップに丸いでっかいのを表示
    @Override
    public void onAnimationEnd(Animation animation) {
        mPageSeekBar.showTooltip();
    }

    /**
     * Unlike show, this only closes the menu and never opens it.
     */
    public void closepopuupwindow() {
        if (isShowing()) {
            dismiss();
        }
    }

    /**
     * メニューのルートビュー。ヘッダーとフッターの間のタッチ、戻る・メニューキーでメニューを閉じる
     */
    private class ViewerMenuView extends FrameLayout {

        public ViewerMenuView(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {

            boolean ret;
            // メニューが開いている場合はクリックをCapture
            float currentTouchY = ev.getY();

            int[] posfooter = new int[2];
            findViewById(R.id.Viewer_Menu_Footer).getLocationInWindow(posfooter);

            // A touch whose y lies strictly below the header's height and above the footer's top
            // in the window is consumed: the status bar is hidden and the menu is dismissed.
            // Touches on the header or footer reach their children.
            if (currentTouchY > findViewById(R.id.Viewer_Menu_Header).getHeight() && currentTouchY < posfooter[1]) {
                // ControlButtonをクリックした場合以外はステータスバー非表示
                mViewerActivity.showStatusbar(false);
                dismiss();
                ret = true;
            } else {
                ret = super.dispatchTouchEvent(ev);
            }

            return ret;
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            boolean ret;
            // Back and Menu are tracked from their first down event and act on release. A tracked,
            // uncanceled up hides the status bar and dismisses the menu, while repeated downs and
            // untracked ups go to the default dispatch.
            if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) || (event.getKeyCode() == KeyEvent.KEYCODE_MENU)) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (event.getRepeatCount() == 0)) {
                    Log.d("RMCBookViewerforAndroid", "dispatchKeyEvent(KeyEvent event)" + event + ":" + this);
                    if (getKeyDispatcherState() != null) {
                        getKeyDispatcherState().startTracking(event, this);
                    }

                    ret = true;
                } else if ((event.getAction() == KeyEvent.ACTION_UP) && (getKeyDispatcherState() != null)
                        && (getKeyDispatcherState().isTracking(event)) && !event.isCanceled()) {
                    mViewerActivity.showStatusbar(false);
                    dismiss();

                    ret = true;
                } else {
                    ret = super.dispatchKeyEvent(event);
                }
            } else {
                ret = super.dispatchKeyEvent(event);
            }

            return ret;
        }
    }
}
