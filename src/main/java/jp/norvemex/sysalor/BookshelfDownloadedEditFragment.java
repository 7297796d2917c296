/*
 * Shows an edit screen for downloaded bookshelf items, where the user selects items to add to a
 * group or to delete (mark not downloaded and remove their files). All setup happens in
 * onActivityCreated when external storage is writable; otherwise storage permissions are
 * requested, and onRequestPermissionsResult runs the same setup once they are granted. Both paths
 * share inherited state from BookshelfEditBaseFragment, such as mItems, mItemSelection,
 * mGroupItemList and mIsGrid. The list and grid toggle saves the "IsGrid" preference and redraws
 * through showEditView. After a delete, the item list is reloaded using the sort arguments passed
 * to the fragment.
 */
package jp.norvemex.sysalor;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.norvemex.sysalor.bookshelf.R;
import jp.norvemex.sysalor.util.Utility;

/**
 * Bookshelf view for editing downloaded items.
 */
public class BookshelfDownloadedEditFragment extends BookshelfEditBaseFragment
		implements View.OnClickListener {

	/** Fragment TAG name **/
	public static final String TAG = "BookshelfDownloadedEditFragment";

	/**
	 * Sort direction used only when reloading after a delete; the default 2 matches the direction
	 * of the initial load.
	 */
	private int sortDir = 2;
	/**
	 * Sort type used only by the reload switch after a delete; the default 5 selects the
	 * download-date query, the same query as the initial load.
	 */
	private int sortType = 5;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			// Bundle.getInt returns 0 for a missing key, and 0 matches no case in the reload
			// switch, so mItems would then keep its old contents after a delete.
			sortDir = args.getInt("sortDir");
			sortType = args.getInt("sortType");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.bookshelf_two_button_edit, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Setup needs writable storage; if it is missing, this method only requests permission and
		// leaves the screen unconfigured.
		if (!Utility.CommonMethod.isSdCanWrite(getActivity())) {
			// The request is made only on API 23 and later, and only while mPermissionFlg is
			// false. Setting the flag first stops later creations from asking again before the
			// result arrives; before API 23 nothing happens here.
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !MainApplication.mPermissionFlg){
				MainApplication.mPermissionFlg = true;
				requestPermissions(new String[]{
						Manifest.permission.READ_EXTERNAL_STORAGE,
						Manifest.permission.WRITE_EXTERNAL_STORAGE},
						0);
			}
		} else {
			// bookshelf item list, etc.
			mItems = mSqlManager.getDownloadedItemsSortDLDate(2);
			// The initial load always sorts by download date with direction 2, whatever sortType
			// and sortDir hold. clearSelectionInfo follows each reload of mItems here and after a
			// delete.
			mGroupItemList = mSqlManager.getGroupItemsSortDate(2);
			clearSelectionInfo();

			getActivity().findViewById(R.id.topRightButton).setVisibility(View.INVISIBLE);
			super.setLeftMenu(7);

			((TextView) getActivity().findViewById(R.id.categoryTitle)).setText(getActivity().getString(R.string.m_bookshelf_downloaded_edit));

			((Button) getActivity().findViewById(R.id.topLeftButton)).setVisibility(View.VISIBLE);

			// Layout
			getActivity().findViewById(R.id.modeList).setOnClickListener(this);
			getActivity().findViewById(R.id.modeGrid).setOnClickListener(this);
			// Update is always disabled on this screen; at service end it is also removed from the
			// layout.
			getActivity().findViewById(R.id.update).setEnabled(false);
			if (MainApplication.mServiceEndFlg) {
				getActivity().findViewById(R.id.update).setVisibility(View.GONE);
				getActivity().findViewById(R.id.topRightButton).setVisibility(View.INVISIBLE);
			}

			// set button listeners
			getActivity().findViewById(R.id.topLeftButton).setOnClickListener(new View.OnClickListener() {
				// This anonymous listener is the one installed on topLeftButton, so the fragment's
				// own onClick case for that id is not reached through it. It first runs
				// setEachLayout, then measures the main layout.
				public void onClick(View v) {
					setEachLayout();
					Rect rect = new Rect();
					mMainLayout.getGlobalVisibleRect(rect);
					// Integer.MAX_VALUE marks that no resting position is recorded yet, so the
					// first click stores the current centre x as the default.
					if (mMainLayoutDefaultX == Integer.MAX_VALUE) {
						mMainLayoutDefaultX = rect.centerX();
					}

					// When the layout sits at its recorded resting x, the slide menu is reset
					// before it opens or closes.
					if (rect.centerX() == mMainLayoutDefaultX) {
						setSlideMenuDefault();
					}

					// While the arrangement panel is open the menu is not toggled; otherwise it
					// opens or closes with the value 300.
					if (!mIsOpenArrangement) {
						if (mIsOpenMenu) {
							closeMenu(300);
						} else {
							openMenu(300);
						}
					}
				}
			});

			getActivity().findViewById(R.id.bottomLeftButton).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// With nothing selected the button does nothing; with no groups yet it creates
					// a new group, otherwise it adds the selection to an existing group.
					if (isExistSelectedItem()) {
						if (mGroupItemList.size() == 0) {
							createNewGroup();
						} else {
							addItemsToGroup();
						}
					}
				}
			});

			getActivity().findViewById(R.id.bottomRightButton).setOnClickListener(new View.OnClickListener() {
				// These fields keep the selection taken at click time so that the dialog's
				// positive callback later deletes exactly those items. They are replaced on each
				// click so an earlier selection is not carried over.
				ArrayList<String> deleteItems = new ArrayList<String>();
				ArrayList<String> deleteItemShopIds = new ArrayList<String>();
				ArrayList<String> deleteItemGoodsIds = new ArrayList<String>();
				@Override
				public void onClick(View v) {
					deleteItems = new ArrayList<String>();
					deleteItemShopIds = new ArrayList<String>();
					deleteItemGoodsIds = new ArrayList<String>();
					// mItemSelection is indexed like mItems, and the three lists stay parallel.
					// For example, selection [false, true, true] yields two entries each, taken
					// from items 1 and 2.
					for (int i=0; i<mItems.size(); i++) {
						if (mItemSelection.get(i)) {
							deleteItems.add(mItems.get(i).getBookId());
							deleteItemShopIds.add(mItems.get(i).getShopId());
							deleteItemGoodsIds.add(mItems.get(i).getGoodsId());
						}
					}
					// The lists are built before this check, but the dialog appears only when some
					// item is selected.
					if (isExistSelectedItem()) {
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
						// At service end a different warning text is shown, but the delete steps
						// are the same.
						if (MainApplication.mServiceEndFlg) {
							alertDialogBuilder.setMessage(getActivity().getString(R.string.alert_delete_contents_service_end));
						} else {
							alertDialogBuilder.setMessage(getActivity().getString(R.string.alert_delete_contents));
						}
						alertDialogBuilder.setPositiveButton(getActivity().getString(R.string.hai), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The database status is changed for all selected book ids in one
								// call; a failure shows an error dialog but file deletion still
								// goes ahead.
								if (!mSqlManager.updateStatusToNotDownloaded(deleteItems)) {
									Utility.GetErrorDialog(mContext, getString(R.string.ErrorMsg_2001));
								}
								// Each file is deleted using the login's DRM server id plus the
								// shop and goods id at the same index. Every failure shows its own
								// error dialog, and the loop continues.
								for (int i=0; i<deleteItemShopIds.size(); i++) {
									if (!deleteEpubFile(((MainApplication)getActivity().getApplication()).getLoginInfo().getDrmServerId(),
											deleteItemShopIds.get(i), deleteItemGoodsIds.get(i))) {
										Utility.GetErrorDialog(mContext, mContext.getString(R.string.ErrorMsg_1403));
									}
								}
								// The reload uses the fragment's sort arguments: 1 title, 2
								// author, 3 purchase, 5 download date. Any other value leaves
								// mItems unchanged.
								switch (sortType) {
								case 1:
									mItems = mSqlManager.getDownloadedItemsSortTitle(sortDir);
									break;
								case 2:
									mItems = mSqlManager.getDownloadedItemsSortAuthor(sortDir);
									break;
								case 3:
									mItems = mSqlManager.getDownloadedItemsSortBuy(sortDir);
									break;
								case 5:
									mItems = mSqlManager.getDownloadedItemsSortDLDate(sortDir);
									break;
								}
								// The selection is cleared after the reload so it matches the new
								// mItems before the view is redrawn.
								clearSelectionInfo();
								updateView();
							}
						});
						// The "no" button only closes the dialog; touching outside also cancels it
						// because the dialog is cancelable.
						alertDialogBuilder.setNegativeButton(getActivity().getString(R.string.iie), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

							}
						});
						alertDialogBuilder.setCancelable(true);
						AlertDialog alertDialog = alertDialogBuilder.create();
						alertDialog.show();
					}
				}
			});

			// The order matters: layout sizes first, then the view for the other mode is hidden
			// and the adapter for the current mode is set, then both adapters are set, then the
			// visible view is chosen.
			setEachLayout();

			if (mIsGrid) {
				((ListView) getActivity().findViewById(R.id.buy_listview)).setVisibility(View.GONE);
				setGridView();
			} else {
				((GridView) getActivity().findViewById(R.id.buy_gridview)).setVisibility(View.GONE);
				setListView();
			}

			initView();
			
			showEditView();
		}
	}

	/**
	 * Called when the view is being recycled.
	 * We should do special cleanup here.
	 */
	@Override
	public void onDestroyView() {
		// Clean up View hierarchy
		Utility.CommonMethod.cleanupView(getActivity().findViewById(R.id.mainEditLayout));
		// The view tree is cleaned up before super.onDestroyView, while getActivity still returns
		// the activity that holds mainEditLayout.
		super.onDestroyView();
	}

	public void setGridView() {
		// Bookshelf display - Grid
		setAdapterToGrid();
    }

	public void setListView() {
		// Bookshelf display - List
		setAdapterToList();
	}

    /**
     * Handles the search, top-left and list/grid mode buttons; this file registers the fragment
     * itself only on modeList and modeGrid.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.searchButton:
        	// Show search view
			if (mUserId.equals("guest")) {
				closeArrangementMenu();
				// illegal access (guest user)
				Utility.GetErrorDialog(mContext, getActivity().getString(R.string.ErrorMsgForGuest));
			} else {
				FragmentTransaction tran = getActivity().getSupportFragmentManager().beginTransaction();
				BookshelfSearchFragment addDlg = new BookshelfSearchFragment();
				// Search replaces the whole content area and is added to the back stack, so Back
				// returns to this edit screen.
				tran.replace(android.R.id.content, addDlg, "BookshelfSearchFragment");
				tran.addToBackStack(null);
				tran.commit();
			}
        	break;
        case R.id.topLeftButton:
			Rect rect = new Rect();
			mMainLayout.getGlobalVisibleRect(rect);
			if (mMainLayoutDefaultX == Integer.MAX_VALUE) {
				mMainLayoutDefaultX = rect.centerX();
			}

			if (rect.centerX() == mMainLayoutDefaultX) {
				setSlideMenuDefault();
			}

			if (!mIsOpenArrangement) {
				if (mIsOpenMenu) {
					closeMenu(300);
				} else {
					openMenu(300);
				}
			}
        	break;
        case R.id.modeList:
			FragmentManager manager = getActivity().getSupportFragmentManager();
			Fragment f = manager.findFragmentByTag("BookshelfGroupListFragment");
			// The mode switch is ignored while a BookshelfGroupListFragment is registered under
			// that tag.
			if (!(f instanceof BookshelfGroupListFragment)) {
				SharedPreferences prefInfo = PreferenceManager.getDefaultSharedPreferences(getActivity());
				mIsGrid = false;

				SharedPreferences.Editor editor = prefInfo.edit();
				editor.putBoolean("IsGrid", mIsGrid);
				// commit writes the preference synchronously, so the saved mode is stored before
				// the view is redrawn.
				editor.commit();
				showEditView();
			}
        	break;
        case R.id.modeGrid:
			FragmentManager manager2 = getActivity().getSupportFragmentManager();
			Fragment f2 = manager2.findFragmentByTag("BookshelfGroupListFragment");
			if (!(f2 instanceof BookshelfGroupListFragment)) {
				SharedPreferences prefInfo2 = PreferenceManager.getDefaultSharedPreferences(getActivity());
				mIsGrid = true;

				SharedPreferences.Editor editor2 = prefInfo2.edit();
				editor2.putBoolean("IsGrid", mIsGrid);
				editor2.commit();
				showEditView();
			}
        	break;
        default:
        	break;
        }
    }

	/**
	 * Waiting downloads are refreshed first. Then the base view matching mIsGrid is shown, and the
	 * mode button for the other layout is made visible (grid shows the list button).
	 */
	protected void showEditView() {
		updateDownloadWaiting();
		if (mIsGrid) {

			mBaseListView.setVisibility(View.GONE);
			mBaseGridView.setVisibility(View.VISIBLE);
			showBaseView();

			// The modeList lookup alone decides whether both mode buttons are updated.
			if (getActivity().findViewById(R.id.modeList) != null) {
				getActivity().findViewById(R.id.modeList).setVisibility(View.VISIBLE);
				getActivity().findViewById(R.id.modeGrid).setVisibility(View.GONE);
			}
		} else {

			mBaseGridView.setVisibility(View.GONE);
			mBaseListView.setVisibility(View.VISIBLE);
			showBaseView();

			if (getActivity().findViewById(R.id.modeList) != null) {
				getActivity().findViewById(R.id.modeGrid).setVisibility(View.VISIBLE);
				getActivity().findViewById(R.id.modeList).setVisibility(View.GONE);
			}
		}
        // The main layout is enabled after every redraw, whichever mode is shown.
        ableMainLayout();
	}

	@Override
	public void initView() {
		// Sets adapters on both the grid and the list through the superclass, so each view already
		// has data when the mode is switched later.
		super.setAdapterToGrid();
		super.setAdapterToList();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 0 is the one used in onActivityCreated.
        switch (requestCode) {
		case 0:
			// Only the first result, the read permission, decides whether access was granted. On a
			// grant, the full setup from onActivityCreated is repeated here.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// bookshelf item list, etc.
				mItems = mSqlManager.getDownloadedItemsSortDLDate(2);
				mGroupItemList = mSqlManager.getGroupItemsSortDate(2);
				clearSelectionInfo();

				getActivity().findViewById(R.id.topRightButton).setVisibility(View.INVISIBLE);
				super.setLeftMenu(7);

				((TextView) getActivity().findViewById(R.id.categoryTitle)).setText(getActivity().getString(R.string.m_bookshelf_downloaded_edit));

				((Button) getActivity().findViewById(R.id.topLeftButton)).setVisibility(View.VISIBLE);

				// Layout
				getActivity().findViewById(R.id.modeList).setOnClickListener(this);
				getActivity().findViewById(R.id.modeGrid).setOnClickListener(this);
				getActivity().findViewById(R.id.update).setEnabled(false);
				if (MainApplication.mServiceEndFlg) {
					getActivity().findViewById(R.id.update).setVisibility(View.GONE);
					getActivity().findViewById(R.id.topRightButton).setVisibility(View.INVISIBLE);
				}

				// set button listeners
				getActivity().findViewById(R.id.topLeftButton).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						setEachLayout();
						Rect rect = new Rect();
						mMainLayout.getGlobalVisibleRect(rect);
						if (mMainLayoutDefaultX == Integer.MAX_VALUE) {
							mMainLayoutDefaultX = rect.centerX();
						}

						if (rect.centerX() == mMainLayoutDefaultX) {
							setSlideMenuDefault();
						}

						if (!mIsOpenArrangement) {
							if (mIsOpenMenu) {
								closeMenu(300);
							} else {
								openMenu(300);
							}
						}
					}
				});

				getActivity().findViewById(R.id.bottomLeftButton).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (isExistSelectedItem()) {
							if (mGroupItemList.size() == 0) {
								createNewGroup();
							} else {
								addItemsToGroup();
							}
						}
					}
				});

				getActivity().findViewById(R.id.bottomRightButton).setOnClickListener(new View.OnClickListener() {
					ArrayList<String> deleteItems = new ArrayList<String>();
					ArrayList<String> deleteItemShopIds = new ArrayList<String>();
					ArrayList<String> deleteItemGoodsIds = new ArrayList<String>();
					@Override
					public void onClick(View v) {
						deleteItems = new ArrayList<String>();
						deleteItemShopIds = new ArrayList<String>();
						deleteItemGoodsIds = new ArrayList<String>();
						for (int i=0; i<mItems.size(); i++) {
							if (mItemSelection.get(i)) {
								deleteItems.add(mItems.get(i).getBookId());
								deleteItemShopIds.add(mItems.get(i).getShopId());
								deleteItemGoodsIds.add(mItems.get(i).getGoodsId());
							}
						}
						if (isExistSelectedItem()) {
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
							if (MainApplication.mServiceEndFlg) {
								alertDialogBuilder.setMessage(getActivity().getString(R.string.alert_delete_contents_service_end));
							} else {
								alertDialogBuilder.setMessage(getActivity().getString(R.string.alert_delete_contents));
							}
							alertDialogBuilder.setPositiveButton(getActivity().getString(R.string.hai), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (!mSqlManager.updateStatusToNotDownloaded(deleteItems)) {
										Utility.GetErrorDialog(mContext, getString(R.string.ErrorMsg_2001));
									}
									for (int i=0; i<deleteItemShopIds.size(); i++) {
										if (!deleteEpubFile(((MainApplication)getActivity().getApplication()).getLoginInfo().getDrmServerId(),
												deleteItemShopIds.get(i), deleteItemGoodsIds.get(i))) {
											Utility.GetErrorDialog(mContext, mContext.getString(R.string.ErrorMsg_1403));
										}
									}
									switch (sortType) {
									case 1:
										mItems = mSqlManager.getDownloadedItemsSortTitle(sortDir);
										break;
									case 2:
										mItems = mSqlManager.getDownloadedItemsSortAuthor(sortDir);
										break;
									case 3:
										mItems = mSqlManager.getDownloadedItemsSortBuy(sortDir);
										break;
									case 5:
										mItems = mSqlManager.getDownloadedItemsSortDLDate(sortDir);
										break;
									}
									clearSelectionInfo();
									updateView();
								}
							});
							alertDialogBuilder.setNegativeButton(getActivity().getString(R.string.iie), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {

								}
							});
							alertDialogBuilder.setCancelable(true);
							AlertDialog alertDialog = alertDialogBuilder.create();
							alertDialog.show();
						}
					}
				});

				setEachLayout();

				if (mIsGrid) {
					((ListView) getActivity().findViewById(R.id.buy_listview)).setVisibility(View.GONE);
					setGridView();
				} else {
					((GridView) getActivity().findViewById(R.id.buy_gridview)).setVisibility(View.GONE);
					setListView();
				}

				initView();

				showEditView();
				// The flag is cleared after a successful setup, so a later loss of storage access
				// can request permission again.
				MainApplication.mPermissionFlg = false;
			} else {
				// On denial the flag stays set, so onActivityCreated will not ask again, and a
				// storage access error dialog is shown.
				MainApplication.mPermissionFlg = true;
				sdAccessErrorDialog(getString(R.string.ErrorMsg_2004));
			}
			break;
        }
    }
}
