/*
 * Shows the favourite bookshelf groups as a grid or list, and after a group is tapped opens a
 * sliding drawer listing the books inside that group. The methods share state through fields:
 * isOpen selects the active level, mGroupIdx picks the group, mGroupItems and mLastGroupItems feed
 * the two inner group adapters, and mItems feeds the base class's book adapters. onActivityCreated
 * wires the buttons and drawer listeners, then calls initView, updateView, showBaseView and
 * showGroupView in that order. The order matters because the group adapters must exist before the
 * first refresh notifies them. onClick dispatches the edit, create, rename, sort and view-mode
 * buttons. changeDispSort swaps which sort buttons are visible and listening for the active level.
 */
package jp.norvemex.sysalor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.io.File;
import java.util.ArrayList;

import jp.norvemex.sysalor.adapter.BookshelfBaseAdapter;
import jp.norvemex.sysalor.bookshelf.R;
import jp.norvemex.sysalor.model.BookManageItem;
import jp.norvemex.sysalor.model.GroupManageItem;
import jp.norvemex.sysalor.util.ImageManager;
import jp.norvemex.sysalor.util.StringUtil;
import jp.norvemex.sysalor.util.Utility;

/**
 * 棚画面グループ一覧表示
 */
public class BookshelfGroupListFragment extends BookshelfBaseFragment implements View.OnClickListener {

	/**
	 * True while the drawer shows one group's books and false while the group list is active. It
	 * decides which refresh updateView runs, which buttons changeDispSort enables, and which edit
	 * screen the edit button opens.
	 */
	private boolean isOpen = false;
	/** 表示中のグループーのインデックス */
	private int mGroupIdx;
	/** グループ一覧リスト(お気に入りグループをセットしておく) */
	private ArrayList<GroupManageItem> mGroupItems = new ArrayList<GroupManageItem>();
	/** 棚グループ内アイテムの最後の追加アイテムのリスト */
	private ArrayList<BookManageItem> mLastGroupItems = new ArrayList<BookManageItem>();

	/** 棚グループアイテムのグリッドビュー */
	protected GridView mGroupGridView = null;
	/** 棚グループアイテムのリストビュー */
	protected ListView mGroupListView = null;

	/**
	 * Both group adapters are created once in initView and then reused, because the setters
	 * construct them only when null.
	 */
	private GroupGridAdapter mGroupGridAdapter;
	private GroupListAdapter mGroupListAdapter;

	/** 全体ソート：タイトル用 昇順:1 降順:2 */
	private int mSortDirTitle = 1;

	/** 全体ソート：グループ作成日(登録日時） 昇順:1 降順:2 */
	private int mSortDirGroupMade = 2;
	/** 全体ソート：タイトル：6 グループ作成日：7 */
	private int mSortType = 7;

	/** 個別ソート：購入日 */
	private int mEachSortDirBuy = 2;
	/** 個別ソート：タイトル */
	private int mEachSortDirTitle = 1;
	/** 個別ソート：作家 */
	private int mEachSortDirAuthor = 1;
	/** 個別ソート：追加日[降順] */
	private int mEachSortDirAdd = 2;
	/** 個別ソート種別：タイトル：1 作家：2 購入日：3 追加日：4 */
	private int mEachSortType = 1;

	/**
	 * Close button in the drawer header. The drawer's open listener makes it VISIBLE, the close
	 * listener makes it INVISIBLE, and a click on it calls closeDrawer.
	 */
	private ImageView mRecentMore;
	/**
	 * Drawer holding the per-group book list. Its open and close listeners keep the screen title
	 * and close button in step with the level being shown.
	 */
	private SlidingDrawer mDrawer;
	/** 画面タイトル */
	private TextView mTitle;

	public static final String TAG = "BookshelfGroupListFragment";

	/**
	 * mGroupIdx starts at 0. The item-click handlers overwrite it with the tapped position before
	 * the drawer is opened.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mGroupIdx = 0;
	}

	/**
	 * The layout is inflated without attaching it. The views inside it are later looked up through
	 * the activity in onActivityCreated, not through this returned view.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.bookshelf_group, container, false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mTitle = (TextView) getActivity().findViewById(R.id.categoryTitle);
		mTitle.setText(this.getActivity().getString(R.string.m_favorite));

		getActivity().findViewById(R.id.topLeftButton).setOnClickListener(this);
		super.setLeftMenu(4);

		mGroupGridView = (GridView) getActivity().findViewById(R.id.groupGridView);
		mGroupListView = (ListView) getActivity().findViewById(R.id.groupListView);

		getActivity().findViewById(R.id.searchButton).setOnClickListener(this);
		getActivity().findViewById(R.id.modeList).setOnClickListener(this);
		getActivity().findViewById(R.id.modeGrid).setOnClickListener(this);
		getActivity().findViewById(R.id.edit).setOnClickListener(this);
		// The update button is not used on this screen, so it is removed from the layout.
		getActivity().findViewById(R.id.update).setVisibility(View.GONE);
		// isOpen is still false here, so the group-level buttons (create group, sort by name, sort
		// by creation date) are the ones enabled at first.
		changeDispSort(isOpen);

		//スライドドロワー・クローズボタン
		mRecentMore = (ImageView) getActivity().findViewById(R.id.recentMore);
		mRecentMore.setImageResource(R.drawable.close);
		mRecentMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeDrawer();
			}
		});

		//スライドドロワー
		mDrawer = (SlidingDrawer) getActivity().findViewById(R.id.drawer);
		// Each time a drag of the drawer begins, the calling thread pauses for 700 ms. The
		// end-of-scroll callback does nothing.
		mDrawer.setOnDrawerScrollListener(new SlidingDrawer.OnDrawerScrollListener() {

			@Override
			public void onScrollStarted() {
				try {
					Thread.sleep(700);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onScrollEnded() {
			}
		});

		mDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
			@Override
			public void onDrawerOpened() {
				// The title becomes the open group's name. mGroupIdx must already index
				// mGroupItems; the item-click handlers set it from the tapped position before
				// calling animateOpen.
				mTitle.setText(mGroupItems.get(mGroupIdx).getGroupName());
				mRecentMore.setVisibility(View.VISIBLE);
			}
		});
		mDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
			@Override
			public void onDrawerClosed() {
				mTitle.setText(getActivity().getString(R.string.m_favorite));
				mRecentMore.setVisibility(View.INVISIBLE);
				// Closing restores the favourites title, hides the close button and re-queries the
				// group list, so a rename made while the drawer was open shows up in the group
				// grid or list.
				updateViewForGroup();
			}
		});

		// Reset before the first updateView so that the group level, not a single group's books,
		// is loaded.
		isOpen = false;

		// initView must run before updateView, because it creates the group adapters that
		// updateViewForGroup notifies.
		initView();

		updateView();

		showBaseView();

		showGroupView();
	}

	@Override
	public void onStart() {
		super.onStart();

		// Sends an app-view hit for the group screen to Google Analytics each time the fragment
		// starts.
		Tracker tracker = EasyTracker.getInstance(getActivity());
		tracker.set("&cd", "/Group");
		tracker.send(MapBuilder.createAppView().build());
	}

	@Override
	public void onDestroyView() {

		// ビューに貼られたすべてのDrawableのコールバックをnullにする
		Utility.CommonMethod.cleanupView(getActivity().findViewById(R.id.mainLayout));

		super.onDestroyView();
	}

	/**
	 * 画面構築。各ViewをFragment内のメンバーに持つ
	 */
	@Override
	public void initView() {
		// Base setup runs first, including the click handlers for the base book grid and list.
		// After that the group adapters and the tap-to-open handlers are attached to the group
		// views.
		super.initView();
		super.setGridOnClick();
		super.setListOnClick();

		setGroupAdapterToGrid();
		setGroupAdapterToList();
		setSlidingDrawerOpenForGrid();
		setSlidingDrawerOpenForList();

	}

	/**
	 * View更新:スライドドロワーが開いていたらグループ内の一覧を、開いていなかったらグループ一覧を表示
	 */
	private void updateView() {
		if (isOpen) {
			updateViewForEachGroup();
		} else {
			updateViewForGroup();
		}
	}

	/**
	 * View更新:グループ全体の表示
	 */
	private void updateViewForGroup() {

		if (mSortType == 6) {
			//ソート　タイトル:6
			mGroupItems = mSqlManager.getGroupItemsSortTitle(mSortDirTitle);
		} else {
			//ソート　作成日:7
			mGroupItems = mSqlManager.getGroupItemsSortDate(mSortDirGroupMade);
		}
		// mLastGroupItems is rebuilt from scratch to follow the freshly loaded mGroupItems. One
		// book record is fetched per group to serve as its cover, and a group for which the query
		// returns null adds no entry.
		mLastGroupItems = new ArrayList<BookManageItem>();

		for (int i = 0; i < mGroupItems.size(); i++) {

			BookManageItem bookItem = mSqlManager.getOneBookInfoForDispGroup(mGroupItems.get(i).getGroupId());

			if (bookItem != null) {
				mLastGroupItems.add(bookItem);
			}
		}

		// Only the adapter of the current mode is notified here. showGroupView notifies the
		// adapter of the other mode when the user switches to it.
		if (mIsGrid) {
			mGroupGridAdapter.notifyDataSetChanged();
		} else {
			mGroupListAdapter.notifyDataSetChanged();
		}

	}

	/**
	 * View更新:グループ内すべての書籍の表示
	 */
	private void updateViewForEachGroup() {

		// Any mEachSortType other than 2, 3 or 4 falls through to title order, so both 1 and
		// unexpected values sort by title.
		if (mEachSortType == 3) {
			//ソート　購入日:3
			mItems = mSqlManager.getEachGroupItemsSortBuy(mGroupItems.get(mGroupIdx).getGroupId(), mEachSortDirBuy);
		} else if (mEachSortType == 2) {
			//ソート　作者:2
			mItems = mSqlManager.getEachGroupItemsSortAuthor(mGroupItems.get(mGroupIdx).getGroupId(), mEachSortDirAuthor);
		} else if (mEachSortType == 4) {
			//ソート　追加日:4
			mItems = mSqlManager.getEachGroupItemsSortAdd(mGroupItems.get(mGroupIdx).getGroupId(), mEachSortDirAdd);
		} else {
			//ソート　タイトル:1
			mItems = mSqlManager.getEachGroupItemsSortTitle(mGroupItems.get(mGroupIdx).getGroupId(), mEachSortDirTitle);
		}
		// After the fetch, each book's add date within the open group is loaded with one query per
		// book and stored on the item, whichever sort order was used.
		for (int i = 0; i < mItems.size(); i++) {
			mItems.get(i).setAddDate(mSqlManager.getAddDate(mGroupItems.get(mGroupIdx).getGroupId(), mItems.get(i).getBookId()));
		}

		updateDownloadWaiting();

		// Refreshes the base class's book grid or list, which reads mItems.
		if (mIsGrid) {
			mBaseGridAdapter.notifyDataSetChanged();
		} else {
			mBaseListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * グループ一覧画面表示のための各種View設定
	 */
	public void showGroupView() {

		// Only one of grid and list is visible at a time. The mode button offered switches to the
		// other mode: grid mode shows modeList, and list mode shows modeGrid.
		if (mIsGrid) {
			mGroupListView.setVisibility(View.GONE);
			mGroupGridView.setVisibility(View.VISIBLE);

			getActivity().findViewById(R.id.modeList).setVisibility(View.VISIBLE);
			getActivity().findViewById(R.id.modeGrid).setVisibility(View.GONE);

			// Notified here because updateViewForGroup only notifies the adapter of the mode that
			// was active when it ran.
			mGroupGridAdapter.notifyDataSetChanged();

		} else {
			mGroupGridView.setVisibility(View.GONE);
			mGroupListView.setVisibility(View.VISIBLE);

			getActivity().findViewById(R.id.modeGrid).setVisibility(View.VISIBLE);
			getActivity().findViewById(R.id.modeList).setVisibility(View.GONE);

			mGroupListAdapter.notifyDataSetChanged();
		}

	}

	@Override
	public void onClick(View v) {
		// The base handler runs first. Ids not handled below reach the default case and do nothing
		// more here.
		super.onClick(v);
		FragmentTransaction transaction = null;

		switch (v.getId()) {
		// Replaces this screen with an edit screen and adds a back-stack entry, so Back returns
		// here. If a group is open, isOpen is cleared and the edit screen receives that group's
		// books, its id and the per-book sort. Otherwise it receives the whole group list and the
		// overall sort.
		case R.id.edit:
			//何番目かのグループ内編集をする場合
			mIsOpenArrangement = false;
			transaction = getActivity().getSupportFragmentManager().beginTransaction();
			Bundle editBundle = new Bundle();
			editBundle.putBoolean("isGrid", mIsGrid);
			editBundle.putString("userName", mUserId);
			//<何番目かのグループ内編集
			if (isOpen) {
				isOpen = false;
				editBundle.putParcelableArrayList("item", mItems);
				editBundle.putString("groupId", mGroupItems.get(mGroupIdx).getGroupId());
				//ソート種別も渡す
				editBundle.putInt("sortType", mEachSortType);

				//それぞれのタイプでソートの向きを変える
				int sortDir = 2;
				// The direction starts at 2 and is replaced by the stored direction of the active
				// sort type. For example, mEachSortType 2 with mEachSortDirAuthor 1 sends sortType
				// 2 and sortDir 1.
				switch (mEachSortType) {
				case 1:
					sortDir = mEachSortDirTitle;
					break;
				case 2:
					sortDir = mEachSortDirAuthor;
					break;
				case 3:
					sortDir = mEachSortDirBuy;
					break;
				case 4:
					sortDir = mEachSortDirAdd;
					break;

				default:
					break;
				}
				editBundle.putInt("sortDir", sortDir);
				BookshelfEachGroupEditFragment bookshelfEachGroupEditFragment = new BookshelfEachGroupEditFragment();
				bookshelfEachGroupEditFragment.setArguments(editBundle);
				transaction.replace(android.R.id.content, bookshelfEachGroupEditFragment, "BookshelfEachGroupEditFragment");
				//<何番目かのグループ内編集
			} else {//何もないところタップ・グループ一覧
				//グループ一覧編集
				editBundle.putParcelableArrayList("groupManageItemArray", mGroupItems);
				//ソート種別も渡す
				editBundle.putInt("sortType", mSortType);

				//それぞれのタイプでソートの向きを変える
				int sortDir = 2;
				// Same lookup for the overall sort: 6 takes mSortDirTitle, 7 takes
				// mSortDirGroupMade, and any other type keeps 2.
				switch (mSortType) {
				case 6:
					sortDir = mSortDirTitle;
					break;
				case 7:
					sortDir = mSortDirGroupMade;
					break;
				default:
					break;
				}
				editBundle.putInt("sortDir", sortDir);
				BookshelfGroupListEditFragment bookshelfGroupListEditFragment = new BookshelfGroupListEditFragment();
				bookshelfGroupListEditFragment.setArguments(editBundle);
				transaction.replace(android.R.id.content, bookshelfGroupListEditFragment, "BookshelfGroupListEditFragment");
			}
			transaction.addToBackStack(null);
			transaction.commit();
			break;

		case R.id.makeGroup:

			// Prompts for a new group name, with input limited to 20 characters by the length
			// filter.
			final EditText editView = new EditText(mContext);
			editView.setInputType(InputType.TYPE_CLASS_TEXT);
			editView.setFilters(new InputFilter[] { new InputFilter.LengthFilter(20) });

			new AlertDialog.Builder(mContext).setTitle(getString(R.string.make_group)).setView(editView)
					// OKボタン.
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							// The input is trimmed first. An empty result, or a name for which
							// isExistSameNameGroup returns true, shows an error dialog and creates
							// nothing.
							String groupTitle = StringUtil.trim(editView.getText().toString());
							if (groupTitle.length() == 0) {
								Utility.GetErrorDialog(mContext, mContext.getString(R.string.ErrorMsgNoEnterGroupName));
							} else {
								if (mSqlManager.isExistSameNameGroup(groupTitle)) {
									Utility.GetErrorDialog(mContext, mContext.getString(R.string.ErrorMsgSameGroupName));
								} else {

									// A failed insert shows the generic error dialog. The group
									// list is re-queried in either case.
									if (!mSqlManager.insertNewGroup(groupTitle, mShopId)) {
										Utility.GetErrorDialog(mContext, getString(R.string.ErrorMsg_2001));
									}
									updateViewForGroup();
								}
							}
						}
					})
					// キャンセルボタン.
					.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
			// show() returns without waiting for the dialog, so the disable overlays are hidden
			// while the dialog is still up.
			ableMainLayout();

			break;
		case R.id.changeGroup:

			final EditText changeGroupEditView = new EditText(mContext);
			changeGroupEditView.setInputType(InputType.TYPE_CLASS_TEXT);
			changeGroupEditView.setFilters(new InputFilter[] { new InputFilter.LengthFilter(20) });
			// The rename field is prefilled with the current name of the group at mGroupIdx.
			changeGroupEditView.setText(mGroupItems.get(mGroupIdx).getGroupName());

			new AlertDialog.Builder(mContext).setTitle(getString(R.string.change_group)).setView(changeGroupEditView)
					// OKボタン.
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							String newGroupName = StringUtil.trim(changeGroupEditView.getText().toString());
							// Only an empty trimmed name is rejected before changeGroupName is
							// called.
							if (newGroupName.length() == 0) {
								Utility.GetErrorDialog(mContext, mContext.getString(R.string.ErrorMsgNoEnterGroupName));
							} else {

								if (!mSqlManager.changeGroupName(mGroupItems.get(mGroupIdx).getGroupId(), newGroupName)) {
									Utility.GetErrorDialog(mContext, getString(R.string.ErrorMsg_2001));
								}
								// The title is set to the new name whatever changeGroupName
								// returned. The group list itself is refreshed when the drawer
								// closes.
								mTitle.setText(newGroupName);
							}
						}
					})
					// キャンセルボタン.
					.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
			ableMainLayout();

			break;

		//個別ソート：購入日
		case R.id.sort_buy:
			//購入日ソートが選ばれていたらソートの向きを反転する
			if (mEachSortType == 3) {
				// Tapping the sort that is already active flips the direction between 1 and 2.
				// Choosing it fresh resets it to its default, which is descending (2) for purchase
				// date. For example, tapping the active buy sort again when its direction is 2
				// gives 1.
				mEachSortDirBuy = mEachSortDirBuy == 1 ? 2 : 1;
			} else {
				mEachSortDirBuy = 2;
			}
			mItems = mSqlManager.getEachGroupItemsSortBuy(mGroupItems.get(mGroupIdx).getGroupId(), mEachSortDirBuy);
			updateDownloadWaiting();
			if (mIsGrid) {
				mBaseGridAdapter.notifyDataSetChanged();
			} else {
				mBaseListAdapter.notifyDataSetChanged();
			}

			// mEachSortType is updated only after the comparison above. This is what makes a
			// repeated tap on the same button toggle the direction.
			mEachSortType = 3;
			setSortButtonCheck(mEachSortType);
			ableMainLayout();

			break;
		//個別ソート：タイトル
		case R.id.sort_title:
			//タイトルソートが選ばれていたらソートの向きを反転する
			if (mEachSortType == 1) {
				// The title sort defaults to ascending (1) when newly chosen.
				mEachSortDirTitle = mEachSortDirTitle == 1 ? 2 : 1;
			} else {
				mEachSortDirTitle = 1;
			}
			mItems = mSqlManager.getEachGroupItemsSortTitle(mGroupItems.get(mGroupIdx).getGroupId(), mEachSortDirTitle);
			updateDownloadWaiting();
			if (mIsGrid) {
				mBaseGridAdapter.notifyDataSetChanged();
			} else {
				mBaseListAdapter.notifyDataSetChanged();
			}

			mEachSortType = 1;
			setSortButtonCheck(mEachSortType);
			ableMainLayout();

			break;
		//個別ソート：作家
		case R.id.sort_author:
			//作家ソートが選ばれていたらソートの向きを反転する
			if (mEachSortType == 2) {
				// The author sort defaults to ascending (1) when newly chosen.
				mEachSortDirAuthor = mEachSortDirAuthor == 1 ? 2 : 1;
			} else {
				mEachSortDirAuthor = 1;
			}
			mItems = mSqlManager.getEachGroupItemsSortAuthor(mGroupItems.get(mGroupIdx).getGroupId(), mEachSortDirAuthor);
			updateDownloadWaiting();
			if (mIsGrid) {
				mBaseGridAdapter.notifyDataSetChanged();
			} else {
				mBaseListAdapter.notifyDataSetChanged();
			}

			mEachSortType = 2;
			setSortButtonCheck(mEachSortType);
			ableMainLayout();

			break;
		//個別ソート：追加日
		case R.id.sort_add:
			//追加日ソートが選ばれていたらソートの向きを反転する
			if (mEachSortType == 4) {
				// The add-date sort defaults to descending (2) when newly chosen.
				mEachSortDirAdd = mEachSortDirAdd == 1 ? 2 : 1;
			} else {
				mEachSortDirAdd = 2;
			}
			mItems = mSqlManager.getEachGroupItemsSortAdd(mGroupItems.get(mGroupIdx).getGroupId(), mEachSortDirAdd);
			updateDownloadWaiting();
			if (mIsGrid) {
				mBaseGridAdapter.notifyDataSetChanged();
			} else {
				mBaseListAdapter.notifyDataSetChanged();
			}

			mEachSortType = 4;
			setSortButtonCheck(mEachSortType);
			ableMainLayout();

			break;
		//全体ソート：グループ名
		case R.id.sort_group_name:
			//グループ名ソートが選ばれていたらソートの向きを反転する
			if (mSortType == 6) {
				// The group-name sort defaults to ascending (1) when newly chosen, and each
				// repeated tap flips it.
				mSortDirTitle = mSortDirTitle == 1 ? 2 : 1;
			} else {
				mSortDirTitle = 1;
			}

			// Same rebuild as updateViewForGroup, but mItems is also emptied so no book list from
			// a previously opened group remains.
			mGroupItems = mSqlManager.getGroupItemsSortTitle(mSortDirTitle);
			mLastGroupItems = new ArrayList<BookManageItem>();
			mItems = new ArrayList<BookManageItem>();
			for (int i = 0; i < mGroupItems.size(); i++) {

				BookManageItem bookItem = mSqlManager.getOneBookInfoForDispGroup(mGroupItems.get(i).getGroupId());

				if (bookItem != null) {
					mLastGroupItems.add(bookItem);
				}
			}

			if (mIsGrid) {
				mGroupGridAdapter.notifyDataSetChanged();
			} else {
				mGroupListAdapter.notifyDataSetChanged();
			}

			// Stored after the direction check, so the next tap on this button toggles the
			// direction instead of resetting it.
			mSortType = 6;
			setSortButtonCheck(mSortType);
			ableMainLayout();

			break;
		//全体ソート：グループ作成
		case R.id.sort_group_create:
			//グループ作成日ソートが選ばれていたらソートの向きを反転する
			if (mSortType == 7) {
				// The creation-date sort defaults to descending (2) when newly chosen; repeated
				// taps flip it.
				mSortDirGroupMade = mSortDirGroupMade == 1 ? 2 : 1;
			} else {
				mSortDirGroupMade = 2;
			}
			mGroupItems = mSqlManager.getGroupItemsSortDate(mSortDirGroupMade);
			mLastGroupItems = new ArrayList<BookManageItem>();
			mItems = new ArrayList<BookManageItem>();
			for (int i = 0; i < mGroupItems.size(); i++) {

				BookManageItem bookItem = mSqlManager.getOneBookInfoForDispGroup(mGroupItems.get(i).getGroupId());

				if (bookItem != null) {
					mLastGroupItems.add(bookItem);
				}
			}

			if (mIsGrid) {
				mGroupGridAdapter.notifyDataSetChanged();
			} else {
				mGroupListAdapter.notifyDataSetChanged();
			}

			mSortType = 7;
			setSortButtonCheck(mSortType);
			ableMainLayout();
			break;

		//リスト表示に切り替える
		case R.id.modeList:
			// Switching mode flips mIsGrid and reapplies visibility for both the base book views
			// and the group views.
			mIsGrid = false;
			showBaseView();
			showGroupView();

			break;
		//グリッド表示に切り替える
		case R.id.modeGrid:
			mIsGrid = true;
			showBaseView();
			showGroupView();
			break;

		default:
			break;
		}
	}

	/**
	 * グリッド用アダプター設定
	 */
	public void setGroupAdapterToGrid() {

		// The adapter is created only once. Because the inner adapters read this fragment's fields
		// on every call, replacing mGroupItems later needs only a notify, not a new adapter.
		if (mGroupGridAdapter == null) {
			mGroupGridAdapter = new GroupGridAdapter(mContext, mUserId, mShopId);
		}
		mGroupGridView.setAdapter(mGroupGridAdapter);

	}

	public void setGroupAdapterToList() {
		if (mGroupListAdapter == null) {
			mGroupListAdapter = new GroupListAdapter(mContext, mUserId, mShopId);
		}
		mGroupListView.setAdapter(mGroupListAdapter);
	}

	/**
	 * アイテムクリックでグループ内の一覧を開く
	 */
	public void setSlidingDrawerOpenForGrid() {
		mGroupGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// A tap marks the drawer level as open, stores the tapped position as mGroupIdx
				// and loads that group's books. It then animates the drawer open and swaps in the
				// per-book buttons. The position indexes mGroupItems, the list this adapter
				// displays.
				isOpen = true;
				mGroupIdx = position;
				updateView();
				//クリックされたグループの本の一覧を追加して出す
				//スライドドロワー
				SlidingDrawer mDrawer = (SlidingDrawer) getActivity().findViewById(R.id.drawer);
				mDrawer.animateOpen();
				changeDispSort(isOpen);
			}
		});

	}

	@Override
	protected void ableMainLayout() {
		// Hides both disable overlays and makes the close button focusable and clickable again. If
		// any of the three views is missing from the current layout, nothing changes.
		LinearLayout disableGroupMainLayout = (LinearLayout) getActivity().findViewById(R.id.disableGroupMainLayout);
		LinearLayout disableEachGroupMainLayout = (LinearLayout) getActivity().findViewById(R.id.disableEachGroupMainLayout);
		ImageView recentMore = (ImageView) getActivity().findViewById(R.id.recentMore);
		if (disableGroupMainLayout != null && disableEachGroupMainLayout != null && recentMore != null) {
			disableGroupMainLayout.setVisibility(View.GONE);
			disableEachGroupMainLayout.setVisibility(View.GONE);
			recentMore.setFocusable(true);
			recentMore.setClickable(true);
		}
	}

	@Override
	protected void disableMainLayout() {
		// Mirror of ableMainLayout: it shows both overlays and makes the close button unfocusable
		// and unclickable, again only if all three views are found.
		LinearLayout disableGroupMainLayout = (LinearLayout) getActivity().findViewById(R.id.disableGroupMainLayout);
		LinearLayout disableEachGroupMainLayout = (LinearLayout) getActivity().findViewById(R.id.disableEachGroupMainLayout);
		ImageView recentMore = (ImageView) getActivity().findViewById(R.id.recentMore);
		if (disableGroupMainLayout != null && disableEachGroupMainLayout != null && recentMore != null) {
			disableGroupMainLayout.setVisibility(View.VISIBLE);
			disableEachGroupMainLayout.setVisibility(View.VISIBLE);
			recentMore.setFocusable(false);
			recentMore.setClickable(false);
		}
	}

	/**
	 * アイテムクリックでグループ内の一覧を開く
	 */
	public void setSlidingDrawerOpenForList() {
		mGroupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Same sequence as the grid handler, applied to the list view.
				isOpen = true;
				mGroupIdx = position;
				updateView();
				//クリックされたグループの本の一覧を追加して出す
				//スライドドロワー
				SlidingDrawer mDrawer = (SlidingDrawer) getActivity().findViewById(R.id.drawer);
				mDrawer.animateOpen();
				changeDispSort(isOpen);

			}
		});
	}

	/*
	 * ソートメニューを変化させる
	 * isOpenをtrueにするとグループ内の本の並び替え
	 * falseを指定するとグループの並び替え
	 */
	private void changeDispSort(boolean isOpen) {

		// 開いていたら個別の並び替え
		if (isOpen) {
			// Every button is either hidden with its listener removed, or shown with this fragment
			// as its listener, so a hidden button cannot run a handler meant for the other level.
			// In the open state, rename and the four per-book sorts are enabled; the download sort
			// is off at both levels.
			getActivity().findViewById(R.id.makeGroup).setVisibility(View.GONE);
			getActivity().findViewById(R.id.makeGroup).setOnClickListener(null);
			getActivity().findViewById(R.id.changeGroup).setVisibility(View.VISIBLE);
			getActivity().findViewById(R.id.changeGroup).setOnClickListener(this);
			//個別ソートのタイトル表示
			getActivity().findViewById(R.id.sortTitle).setVisibility(View.VISIBLE);
			//購入日
			getActivity().findViewById(R.id.sort_buy).setVisibility(View.VISIBLE);
			getActivity().findViewById(R.id.sort_buy).setOnClickListener(this);
			//タイトル
			getActivity().findViewById(R.id.sort_title).setVisibility(View.VISIBLE);
			getActivity().findViewById(R.id.sort_title).setOnClickListener(this);
			//作者
			getActivity().findViewById(R.id.sort_author).setVisibility(View.VISIBLE);
			getActivity().findViewById(R.id.sort_author).setOnClickListener(this);
			//追加日
			getActivity().findViewById(R.id.sort_add).setVisibility(View.VISIBLE);
			getActivity().findViewById(R.id.sort_add).setOnClickListener(this);
			//ダウンロード
			getActivity().findViewById(R.id.sort_download).setVisibility(View.GONE);
			getActivity().findViewById(R.id.sort_download).setOnClickListener(null);

			getActivity().findViewById(R.id.sort_group_name).setVisibility(View.GONE);
			getActivity().findViewById(R.id.sort_group_name).setOnClickListener(null);
			getActivity().findViewById(R.id.sort_group_create).setVisibility(View.GONE);
			getActivity().findViewById(R.id.sort_group_create).setOnClickListener(null);

			//ソートボタンを変化させる
			setSortButtonCheck(mEachSortType);

		} else {
			// In the closed state, create-group and the two group sorts are enabled.
			// setSortButtonCheck then receives the current type for this level.
			getActivity().findViewById(R.id.makeGroup).setVisibility(View.VISIBLE);
			getActivity().findViewById(R.id.makeGroup).setOnClickListener(this);
			getActivity().findViewById(R.id.changeGroup).setVisibility(View.GONE);
			getActivity().findViewById(R.id.changeGroup).setOnClickListener(null);
			//個別ソートのタイトル表示
			getActivity().findViewById(R.id.sortTitle).setVisibility(View.VISIBLE);
			//[購入日]
			getActivity().findViewById(R.id.sort_buy).setVisibility(View.GONE);
			getActivity().findViewById(R.id.sort_buy).setOnClickListener(null);
			//タイトル
			getActivity().findViewById(R.id.sort_title).setVisibility(View.GONE);
			getActivity().findViewById(R.id.sort_title).setOnClickListener(null);
			//作者
			getActivity().findViewById(R.id.sort_author).setVisibility(View.GONE);
			getActivity().findViewById(R.id.sort_author).setOnClickListener(null);
			//追加日
			getActivity().findViewById(R.id.sort_add).setVisibility(View.GONE);
			getActivity().findViewById(R.id.sort_add).setOnClickListener(null);
			//ダウンロード
			getActivity().findViewById(R.id.sort_download).setVisibility(View.GONE);
			getActivity().findViewById(R.id.sort_download).setOnClickListener(null);

			getActivity().findViewById(R.id.sort_group_name).setVisibility(View.VISIBLE);
			getActivity().findViewById(R.id.sort_group_name).setOnClickListener(this);
			getActivity().findViewById(R.id.sort_group_create).setVisibility(View.VISIBLE);
			getActivity().findViewById(R.id.sort_group_create).setOnClickListener(this);

			//ソートボタンを変化させる
			setSortButtonCheck(mSortType);
		}
	}

	/**
	 * スライドドロワーを隠す
	 * @return 開いていて閉じた場合true
	 */
	public boolean closeDrawer() {
		// Returns false and does nothing when isOpen is already false. Otherwise it clears isOpen
		// before animating, so the state reads closed at once, and the drawer's close listener
		// then refreshes the group list.
		boolean closed = false;
		if (isOpen) {
			isOpen = false;
			SlidingDrawer mDrawer = (SlidingDrawer) getActivity().findViewById(R.id.drawer);
			mDrawer.animateClose();
			closed = true;
			changeDispSort(isOpen);
		}
		return closed;
	}

	/**
	 * Builds the list rows for groups. The count and items come from the outer mGroupItems on
	 * every call, and each row's cover book is taken from mLastGroupItems at the same position.
	 */
	public class GroupListAdapter extends BookshelfBaseAdapter {

		public GroupListAdapter(Context c, String userId, String shopId) {
			super(c, userId, shopId);
		}

		public int getCount() {
			return mGroupItems.size();
		}

		public Object getItem(int position) {
			return mGroupItems.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// New rows inflate list_row and cache their child views in a ViewHolder. Reused rows
			// remove their earlier image task from the queue and forget it, since the row is about
			// to be bound to a different position.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_row, null);
				holder = new ViewHolder();
				holder.Thumbnail = (ImageView) convertView.findViewById(R.id.GridThumbnail);
				holder.ProgressBar = (ProgressBar) convertView.findViewById(R.id.BookLibrary_GridItem_ProgressBar);
				holder.Download = (ImageView) convertView.findViewById(R.id.BookLibrary_GridItem_Download);
				holder.Update = (ImageView) convertView.findViewById(R.id.BookLibrary_GridItem_Update);
				holder.DownloadStop = (ImageView) convertView.findViewById(R.id.BookLibrary_GridItem_Download_Stop);
				holder.Progress = (ProgressBar) convertView.findViewById(R.id.BookLibrary_GridItem_Progress);
				holder.Select = (CheckBox) convertView.findViewById(R.id.editTargetCheckBox);
				holder.Title = (TextView) convertView.findViewById(R.id.Title);
				((ImageView) convertView.findViewById(R.id.shadowImage)).setImageResource(R.drawable.book_bg_2);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
				// 非同期処理キャンセル
				if (holder.ImageLoadTask != null) {
					mImageLoadTaskQueue.remove(holder.ImageLoadTask);
					holder.ImageLoadTask = null;
				}
			}

			GroupManageItem groupItem = mGroupItems.get(position);
			BookManageItem item = mLastGroupItems.get(position);

			holder.Title.setText(groupItem.getGroupName());
			// All download, progress and selection widgets are hidden; a group row shows only its
			// title and cover.
			holder.ProgressBar.setVisibility(View.INVISIBLE);
			holder.Download.setVisibility(View.INVISIBLE);
			holder.Update.setVisibility(View.INVISIBLE);
			holder.DownloadStop.setVisibility(View.INVISIBLE);
			holder.Progress.setVisibility(View.INVISIBLE);
			holder.Select.setVisibility(View.INVISIBLE);

			// With no thumbnail name, a fallback drawable is shown. Otherwise the local file name
			// is the goodsId plus the suffix that ImageManager takes from the thumbnail name,
			// inside getBookFilePath(), and an existing file is displayed directly.
			if (item.getThumbFileName() == null) {
				holder.Thumbnail.setImageDrawable(mContext.getResources().getDrawable(R.drawable.book_ng));
			} else {
				BitmapDrawable drawable = (BitmapDrawable) holder.Thumbnail.getDrawable();
				holder.Thumbnail.setImageDrawable(null);
				String thumbFileName = item.getGoodsId() + "." + ImageManager.getSuffix(item.getThumbFileName());
				File f = new File(getBookFilePath(), thumbFileName);
				if (f.exists()) {
					holder.Thumbnail.setImageURI(Uri.fromFile(f));
				} else {
					// When the file is missing, the spinner is shown and a load task is created.
					// The task is started immediately only when the queue was empty; otherwise it
					// is just appended to the queue here.
					holder.Progress.setVisibility(View.VISIBLE);

					holder.ImageLoadTask = new ImageLoadTask(item.getThumbFileName(), holder.Thumbnail, holder.Progress, item);
					if (mImageLoadTaskQueue.size() < 1) {
						mImageLoadTaskQueue.add(holder.ImageLoadTask);
						// executeOnExecutor is available from API 11 and runs the task on the
						// thread pool. Older versions fall back to execute.
						if (Build.VERSION.SDK_INT >= 11) {
							holder.ImageLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
						} else {
							holder.ImageLoadTask.execute((Void[]) null);
						}
					} else {
						mImageLoadTaskQueue.add(holder.ImageLoadTask);
					}
				}
			}
			return convertView;
		}
	}

	/**
	 * Grid counterpart of GroupListAdapter, with the same data and image loading. It inflates the
	 * thumbnail layout and sets no title text.
	 */
	public class GroupGridAdapter extends BookshelfBaseAdapter {

		public GroupGridAdapter(Context c, String userId, String shopId) {
			super(c, userId, shopId);
		}

		public int getCount() {
			return mGroupItems.size();
		}

		public Object getItem(int position) {
			return mGroupItems.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.thumbnail, null);
				holder = new ViewHolder();
				holder.Thumbnail = (ImageView) convertView.findViewById(R.id.GridThumbnail);
				holder.ProgressBar = (ProgressBar) convertView.findViewById(R.id.BookLibrary_GridItem_ProgressBar);
				holder.Download = (ImageView) convertView.findViewById(R.id.BookLibrary_GridItem_Download);
				holder.Update = (ImageView) convertView.findViewById(R.id.BookLibrary_GridItem_Update);
				holder.DownloadStop = (ImageView) convertView.findViewById(R.id.BookLibrary_GridItem_Download_Stop);
				holder.Progress = (ProgressBar) convertView.findViewById(R.id.BookLibrary_GridItem_Progress);
				holder.Select = (CheckBox) convertView.findViewById(R.id.editTargetCheckBox);
				((ImageView) convertView.findViewById(R.id.shadowImage)).setImageResource(R.drawable.book_bg_2);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
				// 非同期処理キャンセル
				if (holder.ImageLoadTask != null) {
					mImageLoadTaskQueue.remove(holder.ImageLoadTask);
					holder.ImageLoadTask = null;
				}
			}

			GroupManageItem item = mGroupItems.get(position);
			BookManageItem item1 = mLastGroupItems.get(position);

			holder.ProgressBar.setVisibility(View.INVISIBLE);
			holder.Download.setVisibility(View.INVISIBLE);
			holder.Update.setVisibility(View.INVISIBLE);
			holder.DownloadStop.setVisibility(View.INVISIBLE);
			holder.Progress.setVisibility(View.INVISIBLE);
			holder.Select.setVisibility(View.INVISIBLE);

			// Same cover logic as the list adapter: fallback image, then the local file, then a
			// queued load task.
			if (item1.getThumbFileName() == null) {
				holder.Thumbnail.setImageDrawable(mContext.getResources().getDrawable(R.drawable.book_ng));
			} else {
				BitmapDrawable drawable = (BitmapDrawable) holder.Thumbnail.getDrawable();
				holder.Thumbnail.setImageDrawable(null);
				String thumbFileName = item1.getGoodsId() + "." + ImageManager.getSuffix(item1.getThumbFileName());
				File f = new File(getBookFilePath(), thumbFileName);
				if (f.exists()) {
					holder.Thumbnail.setImageURI(Uri.fromFile(f));
				} else {
					holder.Progress.setVisibility(View.VISIBLE);

					holder.ImageLoadTask = new ImageLoadTask(item1.getThumbFileName(), holder.Thumbnail, holder.Progress, item1);
					if (mImageLoadTaskQueue.size() < 1) {
						mImageLoadTaskQueue.add(holder.ImageLoadTask);
						if (Build.VERSION.SDK_INT >= 11) {
							holder.ImageLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
						} else {
							holder.ImageLoadTask.execute((Void[]) null);
						}
					} else {
						mImageLoadTaskQueue.add(holder.ImageLoadTask);
					}
				}
			}
			return convertView;
		}
	}
}
