/*
 * Provides a popup that dismisses itself on a touch outside it and that subclasses shape through
 * onCreate, run from the constructor, and onShow, run before each drop-down. preShow requires
 * setContentView first, then fixes the background, full width, wrapped height and touch settings
 * before showDropDown anchors the popup.
 */
package jp.norvemex.sysalor.comicviewer;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

public class CustomPopupWindow extends PopupWindow {
	private Drawable background = null;
	private View			root;// View.inflateで取得した小窓のview
	protected final View	anchor;// ボタンviewを指定
	protected final WindowManager windowManager ;
	private View parent = null;

	public CustomPopupWindow(View anchor) {
		super(anchor.getContext());
		this.anchor = anchor;
		setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					dismiss();
					return true;
				}
				return false;
			}
		});

		windowManager = (WindowManager) anchor.getContext()
				.getSystemService(Context.WINDOW_SERVICE);
		// This runs inside the constructor, before any subclass field initializers, so overrides
		// must not rely on their own fields.
		onCreate();
	}

	// サブクラスで必要に応じて実装
	protected void onCreate() {
	}

	// 表示前にサブクラスで必要に応じて実装
	protected void onShow() {
	}

	protected void preShow() {
		if (root == null) {
			throw new IllegalStateException("setContentView was not called with a view to display.");
		}
		onShow();

		if (background == null) {
			// With no background supplied, an empty BitmapDrawable is used so the window always
			// has one.
			setBackgroundDrawable(new BitmapDrawable());
		} else {
			setBackgroundDrawable(background);
		}

		setWidth(ViewGroup.LayoutParams.FILL_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setTouchable(true);
		setFocusable(true);
		// Being outside-touchable is what lets the interceptor receive ACTION_OUTSIDE and dismiss.
		setOutsideTouchable(true);
	}

	@Override
	public void setTouchInterceptor(View.OnTouchListener l) {
		super.setTouchInterceptor(l);
	}

	@Override
	public void setContentView(View root) {
		this.root = root;
		super.setContentView(root);
	}

	public void setParent(View view){
		parent = view;
	}

	@Override
	public void showAtLocation(View parent, int gravity , int x ,int y) {
		// The first parent seen, whether from setParent or from the first call, is kept, and later
		// parent arguments are ignored.
		if(this.parent == null)
			this.parent = parent;
		super.showAtLocation(this.parent, gravity, x, y);
	}
	
	public void showDropDown() {
		showDropDown(0, 0);
	}

	public void showDropDown(int xOffset, int yOffset) {
		preShow();
		showAsDropDown(anchor, xOffset, yOffset);
	}
}
