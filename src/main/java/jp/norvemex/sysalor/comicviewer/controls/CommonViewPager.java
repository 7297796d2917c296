/*
 * Declares what a paging view for the comic viewer must offer. It takes a PagerAdapter and tracks
 * a current item, set either directly or through setCurrentItemInternal with smooth-scroll and
 * always flags. It switches between one-page and two-page views, with separate OMF variants of
 * each switch. It links to the ViewerMainActivity and a CustomImageView, and gives access to each
 * page's PageScrollView. It also maps page numbers between single and spread layouts.
 */
package jp.norvemex.sysalor.comicviewer.controls;

import android.support.v4.view.PagerAdapter;
import android.view.MotionEvent;

import jp.norvemex.sysalor.comicviewer.ViewerMainActivity;

public interface CommonViewPager {
	public void setAdapter(final PagerAdapter adapter);
	public int getCurrentItem();
	public int getCenterLayoutSize();
	public void setCurrentItem(final int index);
	public void OnePage2TwoPageView(final int base,final int reverse);
	public void TwoPage2OnePageView(final int base,final int reverse);
	public void OnePage2TwoPageViewOMF(final int base,final int reverse);
	public void TwoPage2OnePageViewOMF(final int base,final int reverse);
	public void setViewerMainActivity(final ViewerMainActivity mvm);
	public void setScrollView(int pagenum);
	public void setObjectForPosition(Object v,int pagenum);
	public boolean dispatchTouchEvent(MotionEvent e);
	public void setPageMargin(int i);
	public void setPageChangeEvent(int i);
	public CustomImageView getCustomImageView();
	public void setCustomImageView(CustomImageView mCustomImageView2);
	public void setCurrentItemInternal(int position, boolean smoothScroll,
			boolean always);
	public int getChildCount();
	public void doScroll();
	public Object getAdapter();
	public void dataSetChanged(int itemnum);
	public PageScrollView getPageScrollView(int pagenum);
	public void setOrientation(int vertical);
	public void setVerticalFadingEdgeEnabled(boolean b);
	public boolean isCenterLayout();
	public void removeAllViews();
	public void setVisibility(int visibility);
	/**
	 * Both page-number conversions take the CustomImageView holding the page data as an argument;
	 * the two-page form adds one more boolean flag.
	 */
	public int changePagenumsingle(int pagenum,boolean isJumptoSpreadMode,CustomImageView mPagedata);
	public int changePagenumdowble(int pagenum,boolean isJumptoSpreadMode,CustomImageView mPagedata,boolean isboal);
	public void deleteCustomImageView();
}
