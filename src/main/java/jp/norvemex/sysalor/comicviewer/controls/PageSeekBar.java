/*
 * Seek bar that maps its progress to page numbers, offset by mStartPage and optionally mirrored
 * for reversed reading direction. As the thumb moves it keeps the ViewerMenu's left and right page
 * labels in step. When a drag ends on a different page it asks the viewer activity to jump, then
 * disables itself until setThmbenable starts the Waiter, whose completion re-enables the bar.
 * setParent must run before any touch or visibility callback, because those callbacks use
 * mViewerMenu without a null check.
 */
package jp.norvemex.sysalor.comicviewer.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.SeekBar;

import jp.norvemex.sysalor.bookshelf.R;
import jp.norvemex.sysalor.comicviewer.ViewerMenu;
import jp.norvemex.sysalor.comicviewer.util.Waiter;

public class PageSeekBar extends SeekBar implements SeekBar.OnSeekBarChangeListener {
	/**
	 * Page captured when a drag starts, so a drag that ends on the same page triggers no jump.
	 */
	private int beforeCurrent;
	protected ViewerMenu mViewerMenu;
	/**
	 * Page number shown at progress 0 when not reversed; all page/progress conversions subtract or
	 * add it.
	 */
	public int mStartPage = 1;
	protected boolean mShowToolTip = true;
	private boolean mReverse = false;
	/**
	 * Delays re-enabling after a jump; its completion listener is attached in initSeekBar.
	 */
	private final Waiter waiter=new Waiter(500);

	public PageSeekBar(Context context) {
		super(context);
		initSeekBar();
	}

	public PageSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initSeekBar();
	}

	public PageSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initSeekBar();
	}

	/** SeekBarをReverseするかを設定します. */
	public void setReverse(boolean setting) {
		if (mReverse != setting) {
			if (setting) {
				setProgressDrawable(getResources().getDrawable(
						R.drawable.viewer_menu_page_seekbar_reverse));
				setProgressDrawable(getResources().getDrawable(
						R.drawable.viewer_menu_page_seekbar_reverse));
			} else {
				setProgressDrawable(getResources().getDrawable(
						R.drawable.viewer_menu_page_seekbar));
				setProgressDrawable(getResources().getDrawable(
						R.drawable.viewer_menu_page_seekbar));
			}
			mReverse = setting;
			// Re-runs the size-change handling with unchanged dimensions, so the newly set
			// progress drawable gets its bounds without waiting for a real resize.
			onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
		}
	}

	/** SeekBarのReverseを取得します. */
	public boolean isReverse() {
		return mReverse;
	}

	public void setShowToolTip(boolean showToolTip) {
		mShowToolTip = showToolTip;
	}

	/**
	 * TipOfTooltipの表示
	 */
	public boolean isShowToolTip() {
		return mShowToolTip;
	}
	public void	setStartPage(int startpage){
		mStartPage=startpage;
	}
	public int getStartPage(){
		return mStartPage;
	}
	
	
	/**
	 * Progress runs 0..MaxPage-mStartPage, e.g. start 1 and max 20 give setMax(19); set the start
	 * page first, since the current mStartPage is used here.
	 */
	public void setMaxPage(int MaxPage){
		
		setMax(MaxPage-mStartPage);
	}
	public int getMaxPage(){
		return	getMax()+mStartPage;
	}
	/**
	 * When reversed, progress is mirrored: max progress 19, start 1, page 5 gives progress
	 * 19-(5-1)=15, and getCurrentPage maps 15 back to 19-15+1=5.
	 */
	public void setCurrentPage(int currentpage){
		if(isReverse()){
			int normalPage = getMax()-(currentpage-mStartPage);
			setProgress(normalPage);
		}
		else{
			setProgress(currentpage-mStartPage);
		}
	}

	public int getCurrentPage(){
		if(isReverse()){
			return getMax()-getProgress()+mStartPage;
			
		}
		else{
			return getProgress()+mStartPage;
		}
	}

	protected void initSeekBar() {
		// The bar listens to its own changes, so the tracking and progress callbacks below all run
		// on this instance.
		setOnSeekBarChangeListener(this);
		setThumbOffset(0);
		waiter.setOnWaitCompletedListener(new Waiter.OnWaitCompletedListener() {
			@Override
			public void onWaitCompleted() {
				enableSeekBar();
			}
		});
	}

	/**
	 * Runs when the Waiter completes; it hides the page sender layout and accepts input again.
	 */
	public void enableSeekBar() {
				mViewerMenu.setOffPagesenderLayout();
				setEnabled(true);
	}
	public void onStartTrackingTouch(SeekBar seekBar) {
		mViewerMenu.pagesender.setVisibility(VISIBLE);
		beforeCurrent=getCurrentPage();
		mViewerMenu.setOnPagesenderLayout();
	}


	/**
	 * In reversed mode the labels swap sides: the left shows the maximum page and the right shows
	 * the current page.
	 */
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		// メニューが表示された時に、方向と場所とあわせる
		if (mShowToolTip && visibility == VISIBLE) {
			if (!mReverse) {
				mViewerMenu.setPageLeft(getCurrentPage());
				mViewerMenu.setPageRight(getMaxPage());
			} else {
				mViewerMenu.setPageLeft(getMaxPage());
				mViewerMenu.setPageRight(getCurrentPage());
			}
			mViewerMenu.setPagedirection();
		}		
	}
	/**
	 * ProgressChanged.
	 */
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Only the current-page label moves; the label on the opposite side keeps the value set
		// when the window became visible.
		if (mShowToolTip) {
			// プログレス動いたら場所も動かす
			mViewerMenu.setOnPagesenderLayout();
			if (!mReverse) {
				mViewerMenu.setPageLeft(getCurrentPage());
			} else {
				mViewerMenu.setPageRight(getCurrentPage());
			}
		}
	}



	public void onStopTrackingTouch(SeekBar seekBar) {
		if (mShowToolTip) {
			// The jump is requested only when the page differs from the one captured at drag
			// start.
			if(getCurrentPage() != beforeCurrent){
			// The activity is told first, then the sub page is set, then the bar is disabled until
			// setThmbenable runs.
			mViewerMenu.getmViewerActivity().setPagefromSeekBar();
			mViewerMenu.setSubpage(getCurrentPage());
			setThmbNotenable();
			}
		}
		
		Log.d("RMCBookViewerforAndroid",getCurrentPage()+"--"+mViewerMenu.getCurrentPage());
	}
	
	/**
	 * ToolTipの親を設定します.
	 */
	public void setParent(ViewerMenu view) {
		mViewerMenu = view;
	}

	/**
	 * ToolTipを表示します.
	 */
	public void showTooltip() {
		if (mShowToolTip) {
			if (!mReverse) {
				mViewerMenu.setPageLeft(getCurrentPage());
			} else {
				mViewerMenu.setPageRight(getCurrentPage());
			}
		}
	}

	/**
	 * Does not re-enable at once; it starts the Waiter, and enableSeekBar runs when the wait
	 * completes.
	 */
	public  void setThmbenable(){
		if (mShowToolTip) {
			waiter.start();
		}
	}
	
	/**
	 * Disables the bar only when tooltips are shown, matching the condition under which jumps are
	 * made.
	 */
	public  void setThmbNotenable(){
		if (mShowToolTip) {
		setEnabled(false);
		}
	}

	public void hideTooltip() {
		if (mShowToolTip) {
		}
	}

	


}
