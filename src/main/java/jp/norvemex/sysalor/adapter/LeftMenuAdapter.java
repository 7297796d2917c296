/*
 * Supplies the rows of the left-side menu: each row shows a title from a string array plus a
 * background drawable that marks whether it is the selected entry. The constructor builds the
 * entry list once. It holds three entries when MainApplication.mServiceEndFlg is set and eight
 * otherwise. Entries are addressed by menu ID, which getItemId returns and which also indexes the
 * title array.
 */
package jp.norvemex.sysalor.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import jp.norvemex.sysalor.MainApplication;
import jp.norvemex.sysalor.bookshelf.R;

public class LeftMenuAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private ArrayList<LeftMenuItem> mMenu;
	/**
	 * Menu ID of the entry drawn as selected; getView compares it with each entry's ID, not with
	 * row positions.
	 */
	private int mSelectId;
	private String[] mTitles;

	public LeftMenuAdapter(Context context, LayoutInflater inflater, Resources res, int id) {
		mInflater = inflater;
		mSelectId = id;
		// Indexed by menu ID rather than position, so the array must hold a title for every ID up
		// to 7.
		mTitles = res.getStringArray(R.array.left_menu);//画像の代わりの文字(メニューIDの順)

		mMenu = new ArrayList<LeftMenuItem>();
		// With the flag set, only IDs 3, 7 and 5 are offered, in that order. Every entry here and
		// below is built with underline false, so separators stay hidden.
		if(MainApplication.mServiceEndFlg){
			mMenu.add(new LeftMenuItem(3,
							R.drawable.style_btn_downloaded,
							R.drawable.btn_l4_on,
							false)
			);
			
			mMenu.add(new LeftMenuItem(7,
							R.drawable.style_btn_download_del,
							R.drawable.btn_l7_on,
							false)
			);
			mMenu.add(new LeftMenuItem(5,
							R.drawable.style_btn_preferences,
							R.drawable.btn_l6_on,
							false)
			);
		}else{
			// Display order differs from ID order: 0, 6, 3, 1, 2, 4, 7, 5.
			mMenu.add(new LeftMenuItem(0,
							R.drawable.style_btn_bookshelf,
							R.drawable.btn_l1_on,
							false)
			);
			mMenu.add(new LeftMenuItem(6,
							R.drawable.style_btn_search,
							R.drawable.btn_l12_on,
							false)
			);
	
			mMenu.add(new LeftMenuItem(3,
							R.drawable.style_btn_downloaded,
							R.drawable.btn_l4_on,
							false)
			);
			mMenu.add(new LeftMenuItem(1,
							R.drawable.style_btn_recommend,
							R.drawable.btn_l2_on,
							false)
			);
			mMenu.add(new LeftMenuItem(2,
							R.drawable.style_btn_recent,
							R.drawable.btn_l3_on,
							false)
			);
			mMenu.add(new LeftMenuItem(4,
							R.drawable.style_btn_group,
							R.drawable.btn_l5_on,
							false)
			);
			
			mMenu.add(new LeftMenuItem(7,
					R.drawable.style_btn_download_del,
					R.drawable.btn_l7_on,
					false)
				);
			
			mMenu.add(new LeftMenuItem(5,
							R.drawable.style_btn_preferences,
							R.drawable.btn_l6_on,
							false)
			);
		}

	}

	@Override
	public int getCount() {
		return mMenu.size();
	}

	@Override
	public Object getItem(int position) {
		return mMenu.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Returns the menu ID, not the position; for example, in the full list position 1 yields
		// ID 6.
		return mMenu.get(position).getMenuId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		MenuHolder holder;
		if(convertView == null) {
			// The root of the inflated row must be a LinearLayout, because it is cast to one
			// below.
			convertView = mInflater.inflate(R.layout.menu_row, null);
			holder = new MenuHolder();

			holder.menuImage = (ImageView) convertView.findViewById(R.id.menuImage);
			holder.menuImage.setVisibility(View.GONE);//画像は消す
			holder.separator = (View) convertView.findViewById(R.id.Separator);
			holder.title = (TextView) convertView.findViewById(R.id.menuTitle);
			LinearLayout l = (LinearLayout) convertView;
			holder.layout = l;
			convertView.setTag(holder);
		}
		else {
			// Reused rows carry their holder in the tag, so findViewById runs only when a row is
			// first inflated.
			holder = (MenuHolder) convertView.getTag();
		}
		LeftMenuItem item = (LeftMenuItem) getItem(position);
		holder.title.setText(mTitles[item.getMenuId()]);
		//画像だけで表現できるように対応
		if (mSelectId == item.getMenuId()) {
			//選択中
			holder.layout.setBackgroundResource(item.getOffImageId()); 
		}else{
			holder.layout.setBackgroundResource(item.getOnImageId()); 
		}

		if(mMenu.get(position).getIsUnderLine()){
			holder.separator.setVisibility(View.VISIBLE);
		}
		else {
			// Visibility is set in both branches because a recycled row may still carry the
			// previous row's state.
			holder.separator.setVisibility(View.GONE);
		}

		return convertView;
	}

	/**
	 * Caches a row's child views so they are not looked up on every bind.
	 */
	private static class MenuHolder {
		ImageView menuImage;
		LinearLayout layout;
		View separator;
		TextView title;
	}

	/**
	 * One menu entry: its menu ID, its two background drawables and its separator flag, fixed at
	 * construction.
	 */
	public class LeftMenuItem {
		private int mMenuId;
		private int	mOnImageId;
		private int	mOffImageId;
		private boolean mIsUnderLine;

		public LeftMenuItem(int menuId, int onId, int offId, boolean underline) {
			mMenuId = menuId;
			mOnImageId = onId;
			mOffImageId = offId;
			mIsUnderLine = underline;
		}

		public int getMenuId() {
			return mMenuId;
		}
		public boolean getIsUnderLine() {
			return mIsUnderLine;
		}
		public int getOnImageId(){
			return mOnImageId;
		}
		public int getOffImageId(){
			return mOffImageId;
		}
	}
}
