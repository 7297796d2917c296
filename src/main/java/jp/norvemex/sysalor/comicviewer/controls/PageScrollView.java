/*
 * Lets a page inside the viewer's pager be pinch-zoomed, dragged within computed limits and
 * double-tapped, and otherwise act as a vertical ScrollView. The pager passes events to
 * onMainTouchEvent, which stores the pager in a static field. Two-finger events go to the scale
 * detector, with this view made the target. One-finger events go to the gesture detector and then
 * to customTouchevent. The scale listener multiplies scaleCurr, keeps it between 1.0 and 2.0,
 * scales the target and re-lays it out inside bounds from the four Zahyou helpers. Methods that
 * read target depend on an earlier two-finger event having set it.
 */
package jp.norvemex.sysalor.comicviewer.controls;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Scroller;

import jp.norvemex.sysalor.MainApplication;
import jp.norvemex.sysalor.bookshelf.R;
import jp.norvemex.sysalor.comicviewer.ViewerMainActivity;
import jp.norvemex.sysalor.comicviewer.model.ViewPagerEx;

/**
 * Behaviour is chosen by ViewPagerEx.viewerMode_shuueisha. Mode 0 zooms and pans in both
 * orientations. Modes 1 and 2 zoom and pan only in portrait; in landscape they track vertical
 * finger movement and report the event unhandled.
 */
@SuppressLint("NewApi")
public class PageScrollView extends ScrollView implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener{


	/** ページャー */
	private static ViewPagerEx mViewPagerEx;

	/** 拡大縮小中かを判断*/
	private boolean isScale;
	/** 移動中かを判断*/
	private boolean ismove;
	/** 現在の拡大率 */
	public float scaleCurr = 1.0f; //MAX : 2.0, MIN : 1.0
	/** 前回の拡大率 */
	protected static float scalePrev = 1.0f;
	/** 前回の指の間隔 */
	protected static float spanPrev = 0.0f;
	/** ScaleGesture検知クラス*/
	protected ScaleGestureDetector sgd;
	/**
	 * These are the lower and upper limits for scaleCurr. The portrait branch of onScale uses a
	 * literal 2.0, which equals MAX_IMAGE_SCALE.
	 */
	private final float DEFAULT_IMAGE_SCALE = 1.0f;
	private final float MAX_IMAGE_SCALE = 2.0f;

	/**　アニメーション用ハンドラー	*/
	private final Handler handler = new Handler();
	/**　スクローラー	*/
	private Scroller mScroller;

	public int pageWidth;

	/**
	 * overScrollBy passes this as maxOverScrollY, so content can be pulled up to 200 px past
	 * either vertical end whatever value the framework supplies.
	 */
	private short mOverscrollDistance = 200;

	/** 拡大縮小・移動の対象ビュー */
	private PageScrollView target = null;

	/**
	 * These hold the raw screen coordinates of the previous event while dragging. Raw values keep
	 * the delta independent of where the target has already been moved.
	 */
	private int oldx;
	private int oldy;
	/**
	 * The portrait branch of customTouchevent caches these drag limits and hands them to
	 * setScroller on ACTION_UP. When no page view has a size, the previous values stay in place.
	 */
	private int minY, maxY, minX, maxX;
	/**
	 * distanceY is the vertical step between two moves and is positive when the finger moves up.
	 * bottomsize is the child page view's height minus this view's height, used as the bottom
	 * scroll limit.
	 */
	private int distanceY,bottomsize;
	/**
	 * The default mode sets these on reaching the top or bottom edge, and ACTION_UP clears them.
	 * While one is set, it decides which moves reach the normal ScrollView handling.
	 */
	public boolean mteventflg_top;
	public boolean mteventflg_bottom;
	/**
	 * PrevMoveY keeps the Y of ACTION_DOWN for the whole gesture, while mPrevMoveY is replaced on
	 * every move so distanceY can be derived.
	 */
	private int PrevMoveY,mPrevMoveY;
	private boolean isScrolled=false;

	public boolean ebnablescroll = true;


	/**
	 * Only the vertical overscroll limit is replaced, with mOverscrollDistance. The horizontal
	 * limit and all other arguments pass through unchanged.
	 */
	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX,
			int scrollY, int scrollRangeX, int scrollRangeY,
			int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
		return super.overScrollBy(deltaX, deltaY, scrollX, scrollY,
				scrollRangeX, scrollRangeY, maxOverScrollX, mOverscrollDistance,
				isTouchEvent);
	}

	/**
	 * Starts a fling bounded by the given limits, then drives it from a Handler loop. Each pass
	 * updates the scroller and invalidates until the fling finishes. The actual scrolling happens
	 * in computeScroll, which the invalidate triggers.
	 */
	private void setScroller(final int startX, final int startY, final int velocityX, final int velocityY, int minX, final int maxX, final int minY, final int maxY){
		mScroller.fling(startX, startY, velocityX, velocityY, minX,maxX,minY,maxY);
	    // -- アニメーション
	    handler.post(new Runnable() {
	        @Override
	        public void run() {
	        // computeScrollOffset works from elapsed time, so calling it here and again in
	        // computeScroll yields the same current position.
	        mScroller.computeScrollOffset();
	        invalidate();
	        // The runnable re-posts itself every 2 ms until the scroller reports finished.
	        if(!mScroller.isFinished()) handler.postDelayed(this, 2); // 繰り返しの間隔
	        }
	    });
	}


	/**
	 * While mScroller still has motion left, this scrolls to its position and requests another
	 * frame. Once it is finished, ScrollView's own computeScroll runs, so the built-in fling keeps
	 * working.
	 */
	@Override
	public void computeScroll() {
	    if (!mScroller.computeScrollOffset()) {
	        super.computeScroll();
	        return;
	    }
	    scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
	    postInvalidate();
	}

	public boolean isScrolled() {
		return isScrolled;
	}

	public void setScrolled(boolean isScrolled) {
		this.isScrolled = isScrolled;
	}

	/**
	 * Reporting an opaque black background lets the framework draw the fading edges in black.
	 */
	@Override
	public int getSolidColor() {
		return Color.BLACK;
	}


	public PageScrollView(Context context) {
		super(context);
		this.sgd = new ScaleGestureDetector(context, new MySimpleOnScaleGestureListener());
		mScroller = new Scroller(context);
		init();
	}




	public PageScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}


	public PageScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}



	/**
	 * Every constructor ends here, so each instance gets its own gesture detector, scroller and
	 * scale detector.
	 */
	private void init() {
		mGestureDetector = new GestureDetector(this);
		mScroller = new Scroller(getContext());
		this.sgd = new ScaleGestureDetector(getContext(), new MySimpleOnScaleGestureListener());
	}


	/**
	 * This detector is built with this view as listener. Because the view also implements
	 * OnDoubleTapListener, the detector delivers double taps to onDoubleTap.
	 */
	public GestureDetector mGestureDetector;

	//アクションアップ処理　スケール処理実行
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void procActionUp() {

		// Returns the target to scale 1. Before Honeycomb it runs a 150 ms ScaleAnimation from
		// scalePrev down to 1 around the centre. On later versions it resets scaleX and scaleY and
		// moves the target back inside the bounds.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){

			final ScaleAnimation anim = new ScaleAnimation(scalePrev, 1.0f, scalePrev, 1.0f,//縮小終了のスケール値
					target.getWidth() / 2,
					target.getHeight() / 2);

			anim.setDuration(150);

			target.startAnimation(anim);
		}else{
			int left = target.getLeft();
			int top = target.getTop();

			target.setScaleX(1.0f);
			target.setScaleY(1.0f);

			// In this clamp getXmaxZahyou serves as the lower limit and getXminZahyou as the upper
			// one. The bounds are still computed with the zoomed scaleCurr, because it is reset
			// only after the layout.
			if(ViewerMainActivity.mPortrait){
				if(left < getXmaxZahyou()){
					left = getXmaxZahyou();
				}else if(left > getXminZahyou()){
					left = getXminZahyou();
				}
			}else{
				// In landscape, when issizecheck finds both scaled pages narrower than the screen,
				// the target is aligned with the pager's scrollX instead of clamped.
				if(issizecheck()){
					left = mViewPagerEx.getScrollX();
				}else if(left < getXmaxZahyou()){
					left = getXmaxZahyou();
				}else if(left > getXminZahyou()){
					left = getXminZahyou();
				}
			}

			// Example: with a screen height of 1920, a visible page height of 1600 and scaleCurr
			// 1.5, the bounds are -240 and 240. top is then kept within 240 px either way.
			if(top < getYmaxZahyou()){
				top = getYmaxZahyou();
			}else if(top > getYminZahyou()){
				top = getYminZahyou();
			}

			// In portrait the clamped values are overwritten. With getOmf_layoutsize_yoko() at 500
			// and current item 2, left is (1000 + 64) * 2 = 2128 and top is 0. The parent must be
			// a ViewPagerEx for the cast to succeed.
			if(ViewerMainActivity.mPortrait){
				left = (MainApplication.getOmf_layoutsize_yoko() *2 + 64) * ((ViewPagerEx)target.getParent()).getCurrentItem();
				top =0;
			}

			// Only the position changes; width and height stay those of the current layout.
			target.layout(left, top, target.getWidth() + left, target.getHeight() + top);
		}
		scaleCurr = 1.0f;

	}

	/**
	 * Gives the smallest allowed top: half the screen height minus half the scaled page height. In
	 * centre layout the height comes from whichever side layout is visible, times that view's
	 * scaleX and scaleCurr; if neither side is visible it is 0. Otherwise it is pageView2's
	 * laid-out height times scaleCurr.
	 */
	private int getYmaxZahyou(){
		int hantei;
		if(ViewerMainActivity.awesomePager.isCenterLayout()){
			float tmpviewsize = 0.0f;
			if(((RelativeLayout)target.findViewById(R.id.LayoutRight)).getVisibility() == View.VISIBLE){
				tmpviewsize = (((CustomImageView)target.findViewById(R.id.pageView2)).getPageHeight() * ((CustomImageView)target.findViewById(R.id.pageView2)).getScaleX()) * scaleCurr;
			}else if(((RelativeLayout)target.findViewById(R.id.LayoutLeft)).getVisibility() == View.VISIBLE){
				tmpviewsize = (((CustomImageView)target.findViewById(R.id.pageView1)).getPageHeight() * ((CustomImageView)target.findViewById(R.id.pageView1)).getScaleX()) * scaleCurr;
			}

			// Example: a screen height of 1920, page height 1600, scaleX 1 and scaleCurr 1.5 give
			// 960 - 1200 = -240. The value turns positive once the scaled page is shorter than the
			// screen.
			hantei = (int)(ViewerMainActivity.mDisplayMetrics.heightPixels / 2 - tmpviewsize / 2);
		}else{
			hantei = (int)(ViewerMainActivity.mDisplayMetrics.heightPixels / 2 - (target).findViewById(R.id.pageView2).getHeight() * scaleCurr/2 );

		}

		return hantei;
	}

	/**
	 * Uses the same height as getYmaxZahyou and returns its negation, so the two Y bounds are
	 * symmetric around 0.
	 */
	private int getYminZahyou(){
		int hantei;
		if(ViewerMainActivity.awesomePager.isCenterLayout()){
			float tmpviewsize = 0.0f;
			if(((RelativeLayout)target.findViewById(R.id.LayoutRight)).getVisibility() == View.VISIBLE){
				tmpviewsize = (((CustomImageView)target.findViewById(R.id.pageView2)).getPageHeight() * ((CustomImageView)target.findViewById(R.id.pageView2)).getScaleX()) * scaleCurr;
			}else if(((RelativeLayout)target.findViewById(R.id.LayoutLeft)).getVisibility() == View.VISIBLE){
				tmpviewsize = (((CustomImageView)target.findViewById(R.id.pageView1)).getPageHeight() * ((CustomImageView)target.findViewById(R.id.pageView1)).getScaleX()) * scaleCurr;
			}
			hantei = (int)-(ViewerMainActivity.mDisplayMetrics.heightPixels / 2 - tmpviewsize / 2);
		}else{
			hantei = (int)-(ViewerMainActivity.mDisplayMetrics.heightPixels / 2 - (target).findViewById(R.id.pageView2).getHeight() * scaleCurr/2 );
		}
		return hantei;
	}

	/**
	 * Gives the smallest allowed left in pager coordinates, offset by the pager's scrollX. Centre
	 * layout centres the visible page's scaled width. When pageView2 has no width, a width derived
	 * from the content viewport, scaled to the screen height, is used instead. Portrait uses the
	 * full derived width and landscape half of it.
	 */
	private int getXmaxZahyou(){
		int hantei;
		if(ViewerMainActivity.mPortrait){
			if(ViewerMainActivity.awesomePager.isCenterLayout()){
				float tmpviewsize = 0.0f;
				if(((RelativeLayout)target.findViewById(R.id.LayoutRight)).getVisibility() == View.VISIBLE){
					tmpviewsize = (((CustomImageView)target.findViewById(R.id.pageView2)).getPageWidth() * ((CustomImageView)target.findViewById(R.id.pageView2)).getScaleX()) * scaleCurr;
				}else if(((RelativeLayout)target.findViewById(R.id.LayoutLeft)).getVisibility() == View.VISIBLE){
					tmpviewsize = (((CustomImageView)target.findViewById(R.id.pageView1)).getPageWidth() * ((CustomImageView)target.findViewById(R.id.pageView1)).getScaleX()) * scaleCurr;
				}
				hantei = (int)(mViewPagerEx.getScrollX() + ( ViewerMainActivity.mDisplayMetrics.widthPixels/2 - tmpviewsize / 2)) ;
			}else if(((CustomImageView)target.findViewById(R.id.pageView2)).getPageWidth() == 0){
				hantei = (int)(mViewPagerEx.getScrollX() + ( ViewerMainActivity.mDisplayMetrics.widthPixels/2 - (MainApplication.mYPubManager.mYPubContentInfo.getmOMFviewportWidth() * MainApplication.mYPubManager.mYPubContentInfo.getmOMFviewportHeight()/ViewerMainActivity.mDisplayMetrics.heightPixels) * scaleCurr ) );
			}
			else{
				hantei = (int)(mViewPagerEx.getScrollX() - (target.getWidth()/2
						+ ((CustomImageView)target.findViewById(R.id.pageView2)).getPageWidth()
						* ((CustomImageView)target.findViewById(R.id.pageView2)).getScaleX()
						* scaleCurr) +ViewerMainActivity.mDisplayMetrics.widthPixels);
			}

		}else{
			if(ViewerMainActivity.awesomePager.isCenterLayout()){
				float tmpviewsize = 0.0f;
				if(((RelativeLayout)target.findViewById(R.id.LayoutRight)).getVisibility() == View.VISIBLE){
					tmpviewsize = (((CustomImageView)target.findViewById(R.id.pageView2)).getPageWidth() * ((CustomImageView)target.findViewById(R.id.pageView2)).getScaleX()) * scaleCurr;
				}else if(((RelativeLayout)target.findViewById(R.id.LayoutLeft)).getVisibility() == View.VISIBLE){
					tmpviewsize = (((CustomImageView)target.findViewById(R.id.pageView1)).getPageWidth() * ((CustomImageView)target.findViewById(R.id.pageView1)).getScaleX()) * scaleCurr;
				}
				hantei = (int)(mViewPagerEx.getScrollX() + ( ViewerMainActivity.mDisplayMetrics.widthPixels/2 - tmpviewsize / 2)) ;
			}else if(((CustomImageView)target.findViewById(R.id.pageView2)).getPageWidth() == 0){
				hantei = (int)(mViewPagerEx.getScrollX() + ( ViewerMainActivity.mDisplayMetrics.widthPixels/2 - (MainApplication.mYPubManager.mYPubContentInfo.getmOMFviewportWidth()/2 * MainApplication.mYPubManager.mYPubContentInfo.getmOMFviewportHeight()/ViewerMainActivity.mDisplayMetrics.heightPixels) * scaleCurr ) );
			}

			else{
				// Example in landscape: a screen width of 1920, pageView2 width 800, scaleX 1,
				// scaleCurr 1.5 and scrollX 3840 give 960 - 1200 + 3840 = 3600.
				hantei = (int)(ViewerMainActivity.mDisplayMetrics.widthPixels/2  - (((CustomImageView)target.findViewById(R.id.pageView2)).getPageWidth() * ((CustomImageView)target.findViewById(R.id.pageView2)).getScaleX()) * scaleCurr + mViewPagerEx.getScrollX());
			}
		}
		return hantei;
	}

	/**
	 * Gives the largest allowed left and mirrors getXmaxZahyou, but it checks pageView1, treating
	 * a width of 0 or less as absent. Where a page width is known, the bound comes from
	 * pageView1's scaled width.
	 */
	private int getXminZahyou(){
		int hantei;
		if(ViewerMainActivity.mPortrait){
			if(ViewerMainActivity.awesomePager.isCenterLayout()){
				float tmpviewsize = 0.0f;
				if(((RelativeLayout)target.findViewById(R.id.LayoutRight)).getVisibility() == View.VISIBLE){
					tmpviewsize = (((CustomImageView)target.findViewById(R.id.pageView2)).getPageWidth() * ((CustomImageView)target.findViewById(R.id.pageView2)).getScaleX()) * scaleCurr;
				}else if(((RelativeLayout)target.findViewById(R.id.LayoutLeft)).getVisibility() == View.VISIBLE){
					tmpviewsize = (((CustomImageView)target.findViewById(R.id.pageView1)).getPageWidth() * ((CustomImageView)target.findViewById(R.id.pageView1)).getScaleX()) * scaleCurr;
				}
				hantei = (int)(mViewPagerEx.getScrollX() + tmpviewsize / 2 - ViewerMainActivity.mDisplayMetrics.widthPixels/2 ) ;
			}else if(((CustomImageView)target.findViewById(R.id.pageView1)).getPageWidth() <= 0){
				hantei = (int)(mViewPagerEx.getScrollX() + ( ViewerMainActivity.mDisplayMetrics.widthPixels/2 + (MainApplication.mYPubManager.mYPubContentInfo.getmOMFviewportWidth()/2 * MainApplication.mYPubManager.mYPubContentInfo.getmOMFviewportHeight()/ViewerMainActivity.mDisplayMetrics.heightPixels)* scaleCurr ) );
			}
			else{
				hantei = (int)(mViewPagerEx.getScrollX() - (target.getWidth()/2
						-((CustomImageView)target.findViewById(R.id.pageView1)).getPageWidth()
						* ((CustomImageView)target.findViewById(R.id.pageView1)).getScaleX()
						* scaleCurr)
						);
			}

		}else{
			if(ViewerMainActivity.awesomePager.isCenterLayout()){
				float tmpviewsize = 0.0f;
				if(((RelativeLayout)target.findViewById(R.id.LayoutRight)).getVisibility() == View.VISIBLE){
					tmpviewsize = (((CustomImageView)target.findViewById(R.id.pageView2)).getPageWidth() * ((CustomImageView)target.findViewById(R.id.pageView2)).getScaleX()) * scaleCurr;
				}else if(((RelativeLayout)target.findViewById(R.id.LayoutLeft)).getVisibility() == View.VISIBLE){
					tmpviewsize = (((CustomImageView)target.findViewById(R.id.pageView1)).getPageWidth() * ((CustomImageView)target.findViewById(R.id.pageView1)).getScaleX()) * scaleCurr;
				}
				hantei = (int)(mViewPagerEx.getScrollX() + tmpviewsize / 2 - ViewerMainActivity.mDisplayMetrics.widthPixels/2 ) ;
			}else if(((CustomImageView)target.findViewById(R.id.pageView1)).getPageWidth() <= 0){
				hantei = (int)(mViewPagerEx.getScrollX() + ( ViewerMainActivity.mDisplayMetrics.widthPixels/2 + (MainApplication.mYPubManager.mYPubContentInfo.getmOMFviewportWidth()/2 * MainApplication.mYPubManager.mYPubContentInfo.getmOMFviewportHeight()/ViewerMainActivity.mDisplayMetrics.heightPixels)* scaleCurr ) );
			}

			else{
				// With the numbers from the getXmaxZahyou example and pageView1 also 800 wide:
				// 3840 - (960 - 1200) = 4080. left may then range from 3600 to 4080, which is the
				// 480 px by which 2400 px of pages exceed the screen.
				hantei = (int)(mViewPagerEx.getScrollX() - (ViewerMainActivity.mDisplayMetrics.widthPixels/2 - ((CustomImageView)target.findViewById(R.id.pageView1)).getPageWidth() * ((CustomImageView)target.findViewById(R.id.pageView1)).getScaleX() * scaleCurr));
			}
		}
		return hantei;
	}

	/**
	 * スケールの処理
	 * @param ev
	 * @param v メイン画面
	 * @return
	 */
	@TargetApi(Build.VERSION_CODES.FROYO)
	public boolean onMainTouchEvent(MotionEvent ev, ViewPagerEx v) {
		// This is the entry point the pager calls for every event, and it replaces the shared
		// static pager each time. Every event with two or more pointers is reported as handled.
		// One-pointer events are handled only if the gesture detector or customTouchevent says so.
		mViewPagerEx = v;

		if(ev.getPointerCount() >= 2){
			switch (ViewPagerEx.viewerMode_shuueisha) {
			case 0:

				break;
			// In landscape, modes 1 and 2 swallow multi-touch events, so pinching does nothing
			// there.
			case 1:
			case 2:
				if(ViewerMainActivity.mPortrait){

				}else{
					return true;
				}
				break;

			default:
				break;
			}
			// target is assigned only here, so dragging, double-tap reset and the bounds helpers
			// all rely on an earlier two-finger event.
			target = this;
			sgd.onTouchEvent(ev);
		}else{
			// The listener callbacks mostly return false. customTouchevent therefore sees every
			// single-pointer event unless the detector reports it consumed, as when onDoubleTap
			// returns true.
			if (!mGestureDetector.onTouchEvent(ev)){
				return customTouchevent(ev);
			}else{
				return true;
			}
		}

		return true;
	}

	/**
	 *
	 * @return
	 */
	public int getSchrollviewsize(){
		// Calls super, so this returns the view's own measured height even if a subclass overrides
		// getHeight.
		return super.getHeight();
	}

	/**
	 * Returns true when the pages, at their scaleX and scaleCurr, fit strictly inside the screen
	 * width. If one page has no width, a viewport-derived width stands in for it.
	 */
	private boolean issizecheck(){
		//拡大後のページ幅が画面幅に収まるかを判定
		boolean hantei = true;

		// && binds tighter than ||, so this branch runs for centre layout or when both pages have
		// nonzero width. Example: two 800 px pages at scaleCurr 1.1 total 1760, below 1920, so the
		// result is true. At 1.3 they total 2080 and the result is false.
		if(ViewerMainActivity.awesomePager.isCenterLayout() ||
				((CustomImageView)target.findViewById(R.id.pageView1)).getPageWidth() != 0 &&
				((CustomImageView)target.findViewById(R.id.pageView2)).getPageWidth() != 0){
			if(ViewerMainActivity.mDisplayMetrics.widthPixels >
			((CustomImageView)target.findViewById(R.id.pageView1)).getPageWidth() * ((CustomImageView)target.findViewById(R.id.pageView1)).getScaleX() * scaleCurr
			+ ((CustomImageView)target.findViewById(R.id.pageView2)).getPageWidth() * ((CustomImageView)target.findViewById(R.id.pageView2)).getScaleX() * scaleCurr
			){
				hantei = true;
			}else{
				hantei = false;
			}

		}else if(((CustomImageView)target.findViewById(R.id.pageView1)).getPageWidth() <= 0 &&
				((CustomImageView)target.findViewById(R.id.pageView2)).getPageWidth() != 0){
			if(ViewerMainActivity.mDisplayMetrics.widthPixels >
			((CustomImageView)target.findViewById(R.id.pageView2)).getPageWidth() * ((CustomImageView)target.findViewById(R.id.pageView2)).getScaleX() * scaleCurr
			+ (MainApplication.mYPubManager.mYPubContentInfo.getmOMFviewportWidth()/2 * MainApplication.mYPubManager.mYPubContentInfo.getmOMFviewportHeight()/ViewerMainActivity.mDisplayMetrics.heightPixels)* scaleCurr

			){
				hantei = true;
			}else{
				hantei = false;
			}

		}else if(((CustomImageView)target.findViewById(R.id.pageView2)).getPageWidth() <= 0 &&
				((CustomImageView)target.findViewById(R.id.pageView1)).getPageWidth() != 0){
			if(ViewerMainActivity.mDisplayMetrics.widthPixels >
			((CustomImageView)target.findViewById(R.id.pageView1)).getPageWidth() * ((CustomImageView)target.findViewById(R.id.pageView1)).getScaleX() * scaleCurr
			+ (MainApplication.mYPubManager.mYPubContentInfo.getmOMFviewportWidth()/2 * MainApplication.mYPubManager.mYPubContentInfo.getmOMFviewportHeight()/ViewerMainActivity.mDisplayMetrics.heightPixels)* scaleCurr

			){
				hantei = true;
			}else{
				hantei = false;
			}

		}


		// If no branch matches, for instance when both widths are 0 outside centre layout, the
		// result stays true.
		return hantei;
	}

	/**
	 * ダブルタッチ時のスケールの有効判定処理
	 * 移動判定処理
	 * @param ev　タッチイベント
	 * @return
	 */
	public boolean customTouchevent(MotionEvent ev) {
		// Pans the zoomed page with one finger in the zooming modes, and in landscape modes
		// handles vertical scrolling. The return value tells the pager whether this view consumed
		// the event. Raw coordinates are used so the delta does not shift as the target itself
		// moves.
		int x = (int) ev.getRawX();
		int y = (int) ev.getRawY();

		switch (ViewPagerEx.viewerMode_shuueisha) {
		case 0://ヨコ開き

			// Dragging needs ismove, which is set only after a pinch ends, a double-tap reset or a
			// pre-Honeycomb scale animation. It is also blocked while a pinch is running.
			if(isScale){

			}else if(ismove){

				switch (ev.getAction()) {

				case MotionEvent.ACTION_DOWN:

					break;
				case MotionEvent.ACTION_MOVE:
					if(ev.getPointerCount() <= 1){
						if(isScale){

						}else{
							int left = target.getLeft() + (x - oldx);
							int top = target.getTop() + (y - oldy);

							// This compares the first page's width plus the second page's right
							// edge, both scaled, against the screen width. The target moves only
							// when that total is wider than the screen.
							float tmpwidth =
									target.findViewById(R.id.pageView1).getWidth() * scaleCurr +
									target.findViewById(R.id.pageView2).getRight() * scaleCurr;

							if(tmpwidth > ViewerMainActivity.mDisplayMetrics.widthPixels){
								// If the scaled page contents still fit the screen, the target
								// snaps to the pager's scrollX. Otherwise left is kept between
								// getXmaxZahyou and getXminZahyou.
								if(ViewerMainActivity.mDisplayMetrics.widthPixels >
								((CustomImageView)target.findViewById(R.id.pageView1)).getPageWidth() * ((CustomImageView)target.findViewById(R.id.pageView1)).getScaleX() * scaleCurr
								+ ((CustomImageView)target.findViewById(R.id.pageView2)).getPageWidth() * ((CustomImageView)target.findViewById(R.id.pageView2)).getScaleX() * scaleCurr
								){
									left = mViewPagerEx.getScrollX();
									Log.d("","pinn "+left);
								}else if(left < getXmaxZahyou()){
									left = getXmaxZahyou();
									Log.d("","pinn2 "+left);
								}else if(left > getXminZahyou()){
									left = getXminZahyou();
									Log.d("","pinn 3"+left);
								}

								if(top <= getYmaxZahyou()){
									top = getYmaxZahyou();
								}else if(top >= getYminZahyou()){
									top = getYminZahyou();
								}

								target.layout(left, top, target.getWidth() + left, target.getHeight() + top);
							}
						}
					}

					break;
				case MotionEvent.ACTION_UP:


					break;

				default:
					break;
				}

				// The previous position is recorded on every event, including ACTION_DOWN, so the
				// first move measures from the touch-down point.
				oldx = x;
				oldy = y;
			}

			// Mode 0 always consumes the event, so the second switch below never handles mode 0.
			return true;

		case 1:
		case 2:
			// Portrait modes 1 and 2 drag like mode 0 but cache their limits for the fling that
			// starts on ACTION_UP.
			if(ViewerMainActivity.mPortrait){
					
					if(isScale){
	
					}else if(ismove){
	
						switch (ev.getAction()) {
	
						case MotionEvent.ACTION_DOWN:
	
							break;
						case MotionEvent.ACTION_MOVE:
							if(ev.getPointerCount() <= 1){
								if(isScale){
	
								}else{
									int left = target.getLeft() + (x - oldx);
									int top = target.getTop() + (y - oldy);
	
									// Example in centre layout: scrollX 0, target width 1080, page
									// width 600, scaleX 1 and scaleCurr 2 give maxX 60 and minX
									// -60. The 1200 px page can then move 60 px either way.
									if(ViewerMainActivity.awesomePager.isCenterLayout()){
										if(target.findViewById(R.id.pageView2).getWidth() != 0){
	
											maxX = (int)(mViewPagerEx.getScrollX() - ((target.getWidth()/2 -((CustomImageView)target.findViewById(R.id.pageView2)).getPageWidth() * ((CustomImageView)target.findViewById(R.id.pageView2)).getScaleX() * scaleCurr/2)));
											minX = (int)(mViewPagerEx.getScrollX() - (target.getWidth()/2 +((CustomImageView)target.findViewById(R.id.pageView2)).getPageWidth() * ((CustomImageView)target.findViewById(R.id.pageView2)).getScaleX() * scaleCurr/2) +ViewerMainActivity.mDisplayMetrics.widthPixels);
										}else if(target.findViewById(R.id.pageView1).getWidth() != 0){
	
											maxX = (int)(mViewPagerEx.getScrollX() - ( target.getWidth()/2 - ((CustomImageView)target.findViewById(R.id.pageView1)).getPageWidth() * ((CustomImageView)target.findViewById(R.id.pageView1)).getScaleX() * scaleCurr /2 )) ;
											minX = (int)(mViewPagerEx.getScrollX() - ( target.getWidth()/2 + ((CustomImageView)target.findViewById(R.id.pageView1)).getPageWidth() * ((CustomImageView)target.findViewById(R.id.pageView1)).getScaleX() * scaleCurr /2 )  +ViewerMainActivity.mDisplayMetrics.widthPixels) ;
										}
	
										if (left < minX) {
											left = minX;
										} else if (left > maxX) {
											left = maxX;
										}
									}else{
										// Outside centre layout the helper results swap roles:
										// maxX holds the lower limit and minX the upper one.
										maxX = getXmaxZahyou();
										minX = getXminZahyou();
	
										if (left < maxX) {
											left = maxX;
										} else if (left > minX) {
											left = minX;
										}
									}
	
									// The Y limits come from pageView2's laid-out height, or
									// pageView1's if pageView2 has none, using the same formula as
									// getYmaxZahyou.
									if (target.findViewById(R.id.pageView2).getHeight() != 0) {
										maxY = (int) (ViewerMainActivity.mDisplayMetrics.heightPixels / 2 - (target).findViewById(R.id.pageView2).getHeight() * scaleCurr / 2);
										minY = (int) -(ViewerMainActivity.mDisplayMetrics.heightPixels / 2 - (target).findViewById(R.id.pageView2).getHeight() * scaleCurr / 2);
									} else if (target.findViewById(R.id.pageView1).getHeight() != 0) {
										maxY = (int) (ViewerMainActivity.mDisplayMetrics.heightPixels / 2 - target.findViewById(R.id.pageView1).getHeight() * scaleCurr / 2);
										minY = (int) -(ViewerMainActivity.mDisplayMetrics.heightPixels / 2 - target.findViewById(R.id.pageView1).getHeight() * scaleCurr / 2);
									}
	
									if (top < maxY) {
										top = maxY;
									} else if (top > minY) {
										top = minY;
									}
	
									target.layout(left, top, target.getWidth() + left, target.getHeight() + top);
	
	
	
								}
							}
	
							break;
						case MotionEvent.ACTION_UP:
							// The fling starts from the raw finger position with a fixed velocity
							// of 2000 on both axes, inside the cached limits. It returns early, so
							// oldx and oldy are not updated.
							setScroller(x,y, 2000, 2000, minX, maxX, minY, maxY);
							return true;
						default:
							break;
						}
	
						oldx = x;
						oldy = y;
					}

				return true;
			}else{
				// Landscape modes 1 and 2 only track vertical movement here. ACTION_UP clears the
				// edge flags, and the decision is left to the second switch.
				switch (ev.getAction()) {

				case MotionEvent.ACTION_DOWN:
					mPrevMoveY = (int)ev.getY(0);
					PrevMoveY = (int)ev.getY(0);
					break;
				case MotionEvent.ACTION_UP:
					mteventflg_top = false;
					mteventflg_bottom = false;
					break;
				case MotionEvent.ACTION_MOVE:
					// Example: a finger moving from y 500 to 480 gives distanceY 20, meaning an
					// upward move.
					distanceY = mPrevMoveY - (int)ev.getY(0);
					mPrevMoveY = (int)ev.getY(0);
					break;
				}
			}
			break;
		default:
			break;
		}

		switch (ViewPagerEx.viewerMode_shuueisha) {
		case 0://ヨコ開き
			return false;
		case 1:
			// For OMF content in portrait, the event is left unhandled without computing
			// bottomsize.
			if(MainApplication.mYPubManager.mYPubContentInfo.isOmfContents() && ViewerMainActivity.mPortrait){
				return false;
			}
			// Example: a page view 3000 px tall in a 1920 px view gives bottomsize 1080.
			bottomsize = this.getChildAt(0).findViewById(R.id.pageView1).getHeight() - super.getHeight() ;
			return false;
		case 2:

			if(MainApplication.mYPubManager.mYPubContentInfo.isOmfContents() && ViewerMainActivity.mPortrait){
				return false;
			}
			bottomsize = this.getChildAt(0).findViewById(R.id.pageView2).getHeight() - super.getHeight() ;

			return false;
		default:
			// This branch runs only for a mode value other than 0, 1 or 2, using the bottomsize
			// last computed by modes 1 or 2. Within 3 px of the top with the finger moving down,
			// or of the bottom with it moving up, it signals ViewPagerEx.enabletoucheventforscroll
			// (1 or 2) and declines the event.
			if(getScrollY() <= 3 && distanceY < 0){
				ViewPagerEx.enabletoucheventforscroll = 1;
				mteventflg_top = true;
				mteventflg_bottom = false;
				return false;
			}else if(getScrollY() >= (bottomsize- 3) && distanceY > 0){
				ViewPagerEx.enabletoucheventforscroll = 2;
				mteventflg_top = false;
				mteventflg_bottom = true;
				return false;
			}else if( mteventflg_top ){
				// After hitting the top, the ScrollView scrolls only while the finger is at or
				// above its touch-down Y. Moves below that point are declined.
				if(PrevMoveY >= (int)ev.getY(0)){
					return super.onTouchEvent(ev);
				}else{
					return false;
				}
			}else if( mteventflg_bottom){

				// After hitting the bottom, moves above the touch-down Y are declined and all
				// others scroll normally.
				if(PrevMoveY > (int)ev.getY(0)){

					return false;
				}else{
					return super.onTouchEvent(ev);
				}
			}
			return super.onTouchEvent(ev);

		}

	}

	/**
	 * These plain gesture callbacks all report not-handled, which leaves single-pointer events to
	 * customTouchevent.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}



	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * In modes 1 and 2, a double tap on a zoomed page resets the zoom and enables dragging. On an
	 * unzoomed page, the matching page view is asked to setPagemodechange with this view's id and
	 * Integer tag.
	 */
	@Override
	public boolean onDoubleTap(MotionEvent e) {

		switch (ViewPagerEx.viewerMode_shuueisha) {
		case 0:

			break;
		case 1:


			if(scaleCurr != 1.0f){
				procActionUp();
				ismove = true;
				isScale = false;
			}else{
				((CustomImageView)(this.getChildAt(0)).findViewById(R.id.pageView1)).setPagemodechange(this.getId(),(Integer)this.getTag());
			}
			break;
		case 2:
			if(scaleCurr != 1.0f){
				procActionUp();
				ismove = true;
				isScale = false;
			}else{
				((CustomImageView)(this.getChildAt(0)).findViewById(R.id.pageView2)).setPagemodechange(this.getId(),(Integer)this.getTag());
			}
			break;

		default:
			break;
		}
		// Returning true makes the gesture detector report the double tap consumed, so
		// customTouchevent skips it.
		return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {

		return false;
	}




	/**
	 * This inner listener uses the outer view's target, scaleCurr and flags. It also receives the
	 * end of the pre-Honeycomb ScaleAnimation.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected class MySimpleOnScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener implements Animation.AnimationListener {


		@Override
		public boolean onScale(ScaleGestureDetector detector) {

			float spanCurr = detector.getCurrentSpan();


			// A span change under 20 px against spanPrev is ignored. This class updates spanPrev
			// only on the pre-Honeycomb path, so on later versions the comparison is against its
			// starting 0.
			float a = Math.abs(spanCurr - spanPrev);
			if (a < 20) {
				//指の間隔の変化が小さい場合は処理しない
				return false;
			}

			// Before Honeycomb, a running scale animation is cancelled before the next one is
			// built.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){ //apiレベルが11より下
				if (target.getAnimation() != null){
					target.getAnimation().cancel();
				}
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { //apiレベルが11以上の場合
				// getScaleFactor is multiplied in and the result clamped to 1.0 to 2.0 in both
				// orientations. Example: 1.8 times 1.2 gives 2.16, which becomes 2.0.
				scaleCurr  *= detector.getScaleFactor();

				if(!ViewerMainActivity.mPortrait){
					if (scaleCurr  > MAX_IMAGE_SCALE) {
						scaleCurr  = MAX_IMAGE_SCALE;

					} else if (scaleCurr  < DEFAULT_IMAGE_SCALE) {
						scaleCurr  = DEFAULT_IMAGE_SCALE;
					}
				}else{
					if (scaleCurr  > 2.0f) {
						scaleCurr  = 2.0f;

					} else if (scaleCurr  < DEFAULT_IMAGE_SCALE) {
						scaleCurr  = DEFAULT_IMAGE_SCALE;

					}
				}



				// setScaleX and setScaleY scale around the view's pivot, which defaults to its
				// centre.
				target.setScaleX(scaleCurr );
				target.setScaleY(scaleCurr );


			} else {
				scaleCurr  *= detector.getScaleFactor();

				if (scaleCurr  > MAX_IMAGE_SCALE) {
					scaleCurr  = MAX_IMAGE_SCALE;
				} else if (scaleCurr  < DEFAULT_IMAGE_SCALE) {
					scaleCurr  = DEFAULT_IMAGE_SCALE;
				}

				// The animation runs from scalePrev to scaleCurr around the centre. Fill-after
				// keeps the final scale after it ends, and onAnimationEnd sets ismove again.
				final ScaleAnimation anim = new ScaleAnimation(scalePrev, scaleCurr , scalePrev, scaleCurr ,//スケールの開始値,終了値
						target.getWidth() / 2,
						target.getHeight() / 2);

				anim.setAnimationListener(this);
				anim.setDuration(150);
				anim.setFillEnabled(true);	// アニメーション前の状態に戻らないようにする
				anim.setFillAfter(true);

				// Dragging is blocked while the animation runs.
				ismove = false;
				target.startAnimation(anim);

				spanPrev = spanCurr;	//現在の指の間隔を保存
				scalePrev = scaleCurr ;	//現在の拡大率を保存

			}


			// After scaling, the position is clamped exactly as in procActionUp, and portrait
			// again overrides it with the page-index offset.
			int left = target.getLeft();
			int top = target.getTop();
			if(ViewerMainActivity.mPortrait){
				if(left < getXmaxZahyou()){
					left = getXmaxZahyou();
				}else if(left > getXminZahyou()){
					left = getXminZahyou();
				}
			}else{
				if(issizecheck()){
					left = mViewPagerEx.getScrollX();
					Log.d("","pinn 4"+left);
				}else if(left < getXmaxZahyou()){
					left = getXmaxZahyou();
					Log.d("","pinn 5"+left);
				}else if(left > getXminZahyou()){
					left = getXminZahyou();
					Log.d("","pinn 6"+left);
				}
			}



			if(top < getYmaxZahyou()){
				top = getYmaxZahyou();
			}else if(top > getYminZahyou()){
				top = getYminZahyou();
			}

			if(ViewerMainActivity.mPortrait){
				left = (MainApplication.getOmf_layoutsize_yoko() *2 + 64) * ((ViewPagerEx)target.getParent()).getCurrentItem();
				top =0;
			}

			target.layout(left, top, target.getWidth() + left, target.getHeight() + top);

			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){ //apiレベルが11より下
				if (target.getAnimation() != null){
					target.getAnimation().cancel();
				}
			}

			// SimpleOnScaleGestureListener.onScale returns false. The detector therefore keeps
			// getScaleFactor relative to the span at which it last accepted an event.
			return super.onScale(detector);
		}

		/**
		 * Setting isScale stops customTouchevent from dragging while the pinch lasts.
		 */
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {

			isScale = true;
			Log.v("ScaleGesture","onScaleBegin");
			return super.onScaleBegin(detector);
		}

		/**
		 * Ending a pinch enables one-finger dragging.
		 */
		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			Log.v("ScaleGesture","onScaleEnd");


			ismove = true;
			isScale = false;

			if(ViewerMainActivity.mPortrait){
				// In portrait, a pinch that ends at exactly 1.0 starts a 1800 px horizontal scroll
				// from the scroller's current position, and computeScroll applies it.
				if(scaleCurr == 1.0f){
					int curX = mScroller.getCurrX(); // 現在の X スクロール位置を取得                
					int curY = mScroller.getCurrY(); // 現在の Y スクロール位置を取得        
					mScroller.startScroll(curX, curY, 1800, 0);
					invalidate();

				}
			}

			super.onScaleEnd(detector);

		}

		/**
		 * This re-enables dragging once the pre-Honeycomb scale animation completes.
		 */
		@Override
		public void onAnimationEnd(Animation animation) {
			ismove = true;
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

	}
}
