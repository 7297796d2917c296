// 代替実装（スタンドイン）: アプリ用に手を入れた JakeWharton/Android-DirectionalViewPager
// （android.support.v4.view.DirectionalViewPager）の代わり。配布されていないので、
// support-v4 19.1.0 の ViewPager の上に ViewPagerEx とその呼び出し側が使うメンバだけを載せる。
// 縦方向のページめくりは、タッチ座標の縦横を入れ替え、ページを PageTransformer で縦に並べ直して行う。
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import jp.norvemex.sysalor.bookshelf.R;
import jp.norvemex.sysalor.comicviewer.ViewerMainActivity;
import jp.norvemex.sysalor.comicviewer.controls.CustomImageView;

/**
 * 横・縦どちらにもめくれるビューページャー
 */
public class DirectionalViewPager extends ViewPager {
	/** true にすると次の測定でページを測り直す（測り直すと false に戻る） */
	public static boolean doResize;
	/** ビューアー画面 */
	protected ViewerMainActivity viewerMainActivity;
	/** 見開きのページ順を入れ替えているか（ViewPagerEx が設定する。この代替実装では参照しない） */
	protected boolean isReverse;
	/** めくる向き（LinearLayout.HORIZONTAL / VERTICAL） */
	private int mOrientation = LinearLayout.HORIZONTAL;

	/** 縦めくり用: 横に並んだページを縦に並べ直す */
	private static final PageTransformer VERTICAL_TRANSFORMER = new PageTransformer() {
		@Override
		public void transformPage(View page, float position) {
			// Unlike the library's own vertical mode, which scrolls its content along the y axis,
			// this ViewPager still scrolls sideways. Each page is only drawn shifted back by its
			// width and down by its height, so getScrollX keeps changing while getScrollY stays 0.
			page.setTranslationX(page.getWidth() * -position);
			page.setTranslationY(page.getHeight() * position);
		}
	};

	public DirectionalViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * めくる向きを設定する。
	 * 呼び出し側がページの LayoutParams を差し替えていることがあるので、ここで ViewPager のものに戻す。
	 * @param orientation LinearLayout.HORIZONTAL または LinearLayout.VERTICAL
	 */
	public void setOrientation(int orientation) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (!(child.getLayoutParams() instanceof LayoutParams)) {
				LayoutParams lp = new LayoutParams();
				ItemInfo ii = infoForChild(child);
				if (ii != null) {
					lp.widthFactor = ii.widthFactor;
					lp.position = ii.position;
				}
				child.setLayoutParams(lp);
			}
			child.setTranslationX(0);
			child.setTranslationY(0);
		}
		mOrientation = orientation;
		setPageTransformer(false, orientation == LinearLayout.VERTICAL ? VERTICAL_TRANSFORMER : null);
		requestLayout();
	}

	/**
	 * ページをすべて作り直し、指定のページを表示する
	 * @param page 表示するページ（ページャーの位置）
	 */
	public void dataSetChanged(int page) {
		PagerAdapter adapter = getAdapter();
		if (adapter != null) {
			setAdapter(adapter);
		}
		setCurrentItem(page, false);
	}

	/**
	 * 表示中のページが見開きの片側だけを表示しているかを返す
	 */
	public boolean isCenterLayout() {
		View[] sides = getSpreadSides();
		return sides != null && (sides[0].getVisibility() != VISIBLE || sides[1].getVisibility() != VISIBLE);
	}

	/**
	 * 片側だけを表示しているとき、表示している側の幅を返す（そうでなければ 0）
	 */
	public int getCenterLayoutSize() {
		if (isCenterLayout()) {
			for (View side : getSpreadSides()) {
				if (side.getVisibility() == VISIBLE) {
					return side.getWidth();
				}
			}
		}
		return 0;
	}

	/**
	 * 見開きの片側表示中のタップをページャー側で処理する。
	 * ページャー側で処理するタップはないので常に false を返し、Activity 側の処理に任せる。
	 */
	public boolean tapEventProcess(CustomImageView view, MotionEvent e) {
		return false;
	}

	/**
	 * 表示中のページの左右のレイアウト（LayoutLeft, LayoutRight）。どちらかがなければ null
	 */
	private View[] getSpreadSides() {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			ItemInfo ii = infoForChild(child);
			if (ii != null && ii.position == getCurrentItem()) {
				View left = child.findViewById(R.id.LayoutLeft);
				View right = child.findViewById(R.id.LayoutRight);
				return (left != null && right != null) ? new View[] { left, right } : null;
			}
		}
		return null;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (doResize) {
			doResize = false;
			for (int i = 0; i < getChildCount(); i++) {
				getChildAt(i).forceLayout();
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mOrientation != LinearLayout.VERTICAL) {
			return super.onInterceptTouchEvent(ev);
		}
		boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
		swapXY(ev);
		return intercepted;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mOrientation != LinearLayout.VERTICAL) {
			return super.onTouchEvent(ev);
		}
		boolean handled = super.onTouchEvent(swapXY(ev));
		swapXY(ev);
		return handled;
	}

	/**
	 * 縦めくり用: タッチ座標の縦横を入れ替える（2 回で元に戻る）
	 */
	private MotionEvent swapXY(MotionEvent ev) {
		float width = getWidth();
		float height = getHeight();
		ev.setLocation(ev.getY() / height * width, ev.getX() / width * height);
		return ev;
	}
}
