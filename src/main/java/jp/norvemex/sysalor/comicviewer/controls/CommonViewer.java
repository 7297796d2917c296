/*
 * Declares what a single page viewer must offer. It loads page data from a YPubManager by page
 * index, and that load may throw. It handles zooming in and out, scrolling and fling scrolling,
 * and initial size, padding and scale. It fits and centres the page, takes touch events through
 * two entry points, and keeps an integer position.
 */
package jp.norvemex.sysalor.comicviewer.controls;

import android.view.MotionEvent;

import jp.norvemex.sysalor.comicviewer.model.YPubManager;

public interface CommonViewer {
	public void showPage();
	public boolean zoomOut();
	public boolean zoomIn();
	public int getLeft();
	public int getTop();
	public int getRight();
	public int getBottom();
	public void scrollBy(int i, int j);
	public void flingScroll(int vx, int vy);
	public Object getTag();
	public int getId();
	public int getInitialHeight();
	public int getInitialWidth();
	public void setSize(int width, int height);
	public void setVisibility(int gone);
	public void setPageshow();
	public int getPageHeight();
	public int getPageWidth();
	public int getInitialPaddingTop();
	public int getInitialPaddingLeft();
	public void setLeft();
	public void setRight();

	/**
	 * Implementations may throw any Exception while loading, so callers must handle a failed page
	 * load.
	 */
	public void loadPageData(YPubManager resource, int page) throws Exception;

	public void setFit();

	public void destroyImage();
	public void setInitialSize(int width,int height,int x,int y);
	public void setCenter();
	public float getScale();
	public int getInitialScale() ;
	public void setInitialScale(int initialScale);
	public boolean onTouchEvent(MotionEvent event);
	public boolean onCustumTouchEvent(MotionEvent event);
	public void setPos(int pos);
	public int getPos();
}
