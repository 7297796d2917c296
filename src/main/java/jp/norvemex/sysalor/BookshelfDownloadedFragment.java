/*
 * Shows the downloaded-items bookshelf screen. It wires the shared header, mode, edit and sort
 * controls to this fragment, loads items from the inherited mSqlManager in one of four orders, and
 * refreshes whichever adapter (grid or list) is active. Sort state is mSortType plus one direction
 * per key, each 1 or 2. Tapping the active key flips its direction, and tapping another key resets
 * that key to its default. Loading waits until storage is writable; on API 23+ it first asks for
 * storage permissions, and a grant runs the same initView, showBaseView, updateView sequence.
 */
package jp.norvemex.sysalor;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import jp.norvemex.sysalor.bookshelf.R;
import jp.norvemex.sysalor.util.Utility;

/**
 * ダウンロード済みフラグメント
 */
public class BookshelfDownloadedFragment extends BookshelfBaseFragment implements View.OnClickListener
{

	public static final String TAG = "BookshelfDownloadedFragment";

	/**
	 * Active sort key, matched by updateView: 1 selects the title query, 2 author, 3 buy, 5
	 * downloaded date. Key 4 is never set here, and its sort_add button is hidden; 5 is the
	 * starting key.
	 */
	private int mSortType = 5;
	/**
	 * Each key keeps its own direction, 1 or 2. These starting values are the same defaults the
	 * click handlers restore when a key becomes active from another key.
	 */
	private int mSortDirBuy = 2;
	private int mSortDirTitle = 1;
	private int mSortDirAuthor = 1;
	private int mSortDirDownloaded = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.bookshelf_basic, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		((TextView) getActivity().findViewById(R.id.categoryTitle)).setText(getActivity().getString(R.string.m_downloaded));
		getActivity().findViewById(R.id.topLeftButton).setOnClickListener(this);
		super.setLeftMenu(3);
		getActivity().findViewById(R.id.searchButton).setOnClickListener(this);
		getActivity().findViewById(R.id.modeList).setOnClickListener(this);
		getActivity().findViewById(R.id.modeGrid).setOnClickListener(this);
		getActivity().findViewById(R.id.edit).setOnClickListener(this);
		getActivity().findViewById(R.id.update).setOnClickListener(this);

		if(MainApplication.mServiceEndFlg){
			getActivity().findViewById(R.id.update).setVisibility(View.GONE);
			getActivity().findViewById(R.id.topRightButton).setVisibility(View.INVISIBLE);
		}

		// The update button is disabled here even though it gets a listener, so its onClick case
		// only runs if something else enables it.
		getActivity().findViewById(R.id.update).setEnabled(false);

		/* ソートエリア */
		getActivity().findViewById(R.id.sortTitle).setVisibility(View.VISIBLE);
		getActivity().findViewById(R.id.sort_buy).setOnClickListener(this);
		getActivity().findViewById(R.id.sort_title).setOnClickListener(this);
		getActivity().findViewById(R.id.sort_author).setOnClickListener(this);
		getActivity().findViewById(R.id.sort_add).setVisibility(View.GONE);
		getActivity().findViewById(R.id.sort_download).setOnClickListener(this);
		getActivity().findViewById(R.id.sort_group_name).setVisibility(View.GONE);
		getActivity().findViewById(R.id.sort_group_create).setVisibility(View.GONE);

		// Marks the starting sort button before any data is loaded.
		setSortButtonCheck(mSortType);

		// Until storage is writable, nothing is loaded. The flag is set before the request, so
		// later onActivityCreated calls do not prompt again while it stays set. Request code 0 is
		// the one matched in onRequestPermissionsResult. Below API 23, unwritable storage leaves
		// the screen unloaded.
		if(!Utility.CommonMethod.isSdCanWrite(getActivity())){
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !MainApplication.mPermissionFlg) {
				MainApplication.mPermissionFlg = true;
				requestPermissions(new String[]{
						Manifest.permission.READ_EXTERNAL_STORAGE,
						Manifest.permission.WRITE_EXTERNAL_STORAGE,
				}, 0);
			}
		}else {
			// Adapters must be attached before updateView notifies them.
			initView();

			showBaseView();
			updateView();
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Sends a screen view named "/Downloaded" on every start, not only on first creation.
		final Tracker easyTracker = EasyTracker.getInstance(getActivity());
		easyTracker.set(Fields.SCREEN_NAME, "/Downloaded");
		easyTracker.send(MapBuilder.createAppView().build());
	}

	@Override
	public void onDestroyView() {
		// Runs before super so the activity's layout is still reachable for cleanup.
		Utility.CommonMethod.cleanupView(getActivity().findViewById(R.id.mainLayout));
		super.onDestroyView();
	}

	@Override
	public void initView() {

		super.setAdapterToGrid();
		super.setGridOnClick();

		super.setAdapterToList();
		super.setListOnClick();

	}

	@Override
	public void onClick(View v) {

		// Shared controls are handled by the base class first; this switch only adds the
		// screen-specific cases.
		super.onClick(v);

		switch (v.getId()) {
			case R.id.edit:
				mIsOpenArrangement = false;
				FragmentManager fm = getFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				Bundle args = new Bundle();

				args.putBoolean("isGrid", mIsGrid);
				args.putParcelableArrayList("item", mItems);
				args.putInt("sortType", mSortType);

				// This fallback is never used, because mSortType is only ever assigned 1, 2, 3 or
				// 5 in this class.
				int sortDir = 2;
				switch (mSortType) {
					case 1:
						sortDir = mSortDirTitle;
						break;
					case 2:
						sortDir = mSortDirAuthor;
						break;
					case 3:
						sortDir = mSortDirBuy;
						break;
					case 5:
						sortDir = mSortDirDownloaded;
						break;
				}

				args.putInt("sortDir", sortDir);

				BookshelfDownloadedEditFragment bookshelfDownloadedEditFragment = new BookshelfDownloadedEditFragment();
				bookshelfDownloadedEditFragment.setArguments(args);
				ft.replace(android.R.id.content, bookshelfDownloadedEditFragment,
						"BookshelfDownloadedEditFragment");
				// Added to the back stack so that Back returns to this screen.
				ft.addToBackStack(null);
				ft.commit();
				break;
			case R.id.sort_buy:
				// Example: buy is active with direction 2, so a tap gives 1 and the next tap gives
				// 2. Arriving from another key always starts at 2.
				if (mSortType == 3) {
					mSortDirBuy = (mSortDirBuy != 1) ? 1 : 2;
				} else {
					mSortDirBuy = 2;
				}

				mSortType = 3;

				// The data is reloaded before the button check is moved to the new key.
				updateView();
				setSortButtonCheck(mSortType);
				break;
			case R.id.sort_title:
				if (mSortType == 1) {
					mSortDirTitle = (mSortDirTitle != 1) ? 1 : 2;
				} else {
					mSortDirTitle = 1;
				}

				mSortType = 1;

				updateView();
				setSortButtonCheck(mSortType);
				break;
			case R.id.sort_author:
				if (mSortType == 2) {
					// Written the other way round from the other keys, but it toggles the same way
					// between 1 and 2.
					mSortDirAuthor = (mSortDirAuthor == 1) ? 2 : 1;
				} else {
					mSortDirAuthor = 1;
				}

				mSortType = 2;

				updateView();
				setSortButtonCheck(mSortType);
				break;
			case R.id.sort_download:
				if (mSortType == 5) {
					mSortDirDownloaded = (mSortDirDownloaded != 1) ? 1 : 2;
				} else {
					mSortDirDownloaded = 2;
				}

				mSortType = 5;

				updateView();
				setSortButtonCheck(mSortType);
				break;
			case R.id.update:
				updateView();
				break;
		}

	}

	/**
	 * Re-queries mItems with the active key and its direction, notifies only the adapter for the
	 * current mode, then calls ableMainLayout. If mSortType matched no case, mItems would keep its
	 * previous contents.
	 */
	private void updateView() {
		// ソート種別に応じてアイテムを取得
		switch (mSortType) {
			case 1:
				mItems = mSqlManager.getDownloadedItemsSortTitle(mSortDirTitle);
				break;
			case 2:
				mItems = mSqlManager.getDownloadedItemsSortAuthor(mSortDirAuthor);
				break;
			case 3:
				mItems = mSqlManager.getDownloadedItemsSortBuy(mSortDirBuy);
				break;
			case 5:
				mItems = mSqlManager.getDownloadedItemsSortDLDate(mSortDirDownloaded);
				break;

		}

		if (mIsGrid) {
			mBaseGridAdapter.notifyDataSetChanged();
		} else {
			mBaseListAdapter.notifyDataSetChanged();
		}

		ableMainLayout();
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// If storage is still not writable, the app-wide flag is cleared so a later
		// onActivityCreated may ask again. Otherwise handling is left to the base class.
		if(!Utility.CommonMethod.isSdCanWrite(getActivity())){
			MainApplication.mPermissionFlg = false;
		}else{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		switch (requestCode){
			case 0 :
				// Only the first result is checked, which is READ_EXTERNAL_STORAGE. On a grant the
				// screen loads exactly as in onActivityCreated and the flag is cleared. On a
				// denial the flag stays set, so no new request is made, and an error dialog is
				// shown.
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
					initView();
					showBaseView();
					updateView();
					MainApplication.mPermissionFlg = false;
				}else{
					MainApplication.mPermissionFlg = true;
					sdAccessErrorDialog(getString(R.string.ErrorMsg_2004));
				}
				break;
		}
	}
}
