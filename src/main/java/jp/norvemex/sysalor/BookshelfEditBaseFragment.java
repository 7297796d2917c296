/*
 * Base for bookshelf edit screens. The constructor marks the instance as an edit fragment. It
 * keeps a Boolean selection list parallel to mItems, makes the main-layout enable and disable
 * calls no-ops, and ignores grid item taps. It also provides the add-to-group flow.
 * addItemsToGroup shows the existing groups with a "new group" entry at index 0. createNewGroup
 * validates and inserts a name, then reopens the chooser. Picking a group inserts the selected
 * items, clears the selection and refreshes the view.
 */
package jp.norvemex.sysalor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;

import java.util.ArrayList;

import jp.norvemex.sysalor.bookshelf.R;
import jp.norvemex.sysalor.model.BookManageItem;
import jp.norvemex.sysalor.model.GroupManageItem;
import jp.norvemex.sysalor.util.StringUtil;
import jp.norvemex.sysalor.util.Utility;

/**
 * 本棚編集画面のベースクラス
 */
public class BookshelfEditBaseFragment extends BookshelfBaseFragment {

    /**
     * Holds the groups shown in the latest chooser. A tapped position which maps to index which-1
     * here, so this list must match what the dialog displayed.
     */
    protected ArrayList<GroupManageItem> mGroupItemList;

    public BookshelfEditBaseFragment() {
        // Set in the constructor so the flag is in place before any lifecycle callback runs.
        mIsEditFragment = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // mItems must already be non-null here, since clearSelectionInfo reads its size.
        clearSelectionInfo();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void setEachLayout() {
        super.setEachLayout();
    }

    /**
     * Empty override, so base-class calls that enable the main layout do nothing on edit screens.
     */
    @Override
    protected void ableMainLayout() {
    }

    @Override
    protected void disableMainLayout() {
    }

    /**
     * 選択情報を消去し、初期化します。
     */
    public void clearSelectionInfo() {
        // Reuses the list when the sizes match; otherwise allocates a new one. Either way it ends
        // with exactly mItems.size() false entries. Example: 3 items and an old list of 5 give a
        // new list of 3 falses.
        if (mItemSelection != null && mItemSelection.size() == mItems.size()) {
            mItemSelection.clear();
        } else {
            mItemSelection = new ArrayList<Boolean>(mItems.size());
        }

        for (int i = 0; i < mItems.size(); i++) {
            mItemSelection.add(false);
        }
    }

    @Override
    public void setGridOnClick() {
        // Grid item taps are deliberately swallowed on edit screens.
        GridView buyGridView = (GridView) getActivity().findViewById(R.id.buy_gridview);
        buyGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            }
        });
    }

    /**
     * 選択されたアイテムが存在するかしないか
     *
     * @return 選択されたアイテムが存在する場合はtrue
     */
    public boolean isExistSelectedItem() {
        // Scans the whole list and returns true if any flag is set. An empty list yields false,
        // and the dialog is shown.
        boolean mIsExistSelectedItem = false;

        for (int i = 0; i < mItemSelection.size(); i++) {
            if (mItemSelection.get(i)) {
                mIsExistSelectedItem = true;
            }
        }

        // 選択されていない場合は、エラーメッセージを出す
        if (!mIsExistSelectedItem) {
            AlertDialog.Builder noItemAlertDialogBuilder = new AlertDialog.Builder(getActivity());
            //ダイアログメッセージ
            noItemAlertDialogBuilder.setMessage(getActivity().getString(R.string.alert_no_selected_contents));
            noItemAlertDialogBuilder.setPositiveButton(getActivity().getString(R.string.ErrorMsgOk), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            noItemAlertDialogBuilder.setCancelable(true);

            AlertDialog noItemAlertDialog = noItemAlertDialogBuilder.create();

            noItemAlertDialog.show();
        }

        return mIsExistSelectedItem;
    }

    protected void createNewGroup() {
        // Single-line text input, capped at 20 characters by the filter.
        final EditText editView = new EditText(mContext);
        editView.setMaxLines(1);
        editView.setInputType(InputType.TYPE_CLASS_TEXT);
        editView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});

        new AlertDialog.Builder(mContext).setTitle(getString(R.string.make_group)).setView(editView).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The name is trimmed first, so a name of only spaces counts as empty.
                final String groupTitle = StringUtil.trim(editView.getText().toString());
                // グループ名未記入時のエラーメッセージ
                if (groupTitle.length() == 0) {
                    Utility.GetErrorDialog(mContext, mContext
                            .getString(R.string.ErrorMsgNoEnterGroupName));
                } else if (mSqlManager.isExistSameNameGroup(groupTitle)) {
                    // 同じ名前のグループが存在する場合のエラーメッセージ
                    Utility.GetErrorDialog(mContext, mContext
                            .getString(R.string.ErrorMsgSameGroupName));
                } else {
                    // An insert failure shows an error, but the chooser is still reopened below.
                    if (!mSqlManager.insertNewGroup(groupTitle, mShopId)) {
                        Utility.GetErrorDialog(mContext, getString(R.string.ErrorMsg_2001));
                    }
                    // Re-runs the group query and shows the chooser again.
                    addItemsToGroup();
                }
            }
        }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                /*
				 * ダイアログを閉じる
				 */

            }
        }).show();
    }

    protected void addItemsToGroup() {
        // The argument 2 is passed to the inherited query, and the list is refreshed on every
        // call.
        mGroupItemList = mSqlManager.getGroupItemsSortDate(2);
        // The array is one longer than the group list because slot 0 holds the new-group label.
        // Example: 2 groups give 3 entries, and tapping entry 2 selects group index 1.
        final CharSequence[] _listGroupName = new CharSequence[mGroupItemList.size() + 1];
        _listGroupName[0] = getString(R.string.make_new_group);
        for (int i = 0; i < mGroupItemList.size(); i++) {
            _listGroupName[i + 1] = mGroupItemList.get(i).getGroupName();
        }

        // ダイアログの生成
        final AlertDialog.Builder groupAliasdialogBuilder = new AlertDialog.Builder(getActivity());
        // ダイアログの生成
        groupAliasdialogBuilder.setItems(_listGroupName, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        // 新しいグループを作成
                        createNewGroup();
                        break;
                    default:
                        // -1は0を「新しいグループを作成」を0としているから。
                        final int idx = which - 1;
                        ArrayList<BookManageItem> addItems = new ArrayList<BookManageItem>();
                        // Collects the selected items using the same index alignment as
                        // mItemSelection.
                        for (int i = 0; i < mItems.size(); i++) {
                            if (mItemSelection.get(i)) {
                                addItems.add(mItems.get(i));
                            }
                        }

                        // 選択したアイテムをグループに登録する
                        boolean _isExistBackup = mSqlManager.insertBookToGroup(mGroupItemList.get(idx), addItems);

                        // On success the selection is cleared before the refresh, so checkmarks
                        // disappear. On failure the selection is kept and the failure is logged.
                        if (_isExistBackup) {
                            BookshelfEditBaseFragment.this.clearSelectionInfo();
                            BookshelfEditBaseFragment.this.updateView();
                            AlertDialog.Builder successAlertDialogBuilder = new AlertDialog.Builder(getActivity());
                            //ダイアログタイトル
                            successAlertDialogBuilder.setTitle(getActivity().getString(R.string.add_favorite));
                            //ダイアログメッセージ
                            successAlertDialogBuilder.setMessage(getActivity().getString(R.string.success_add_favorite));
                            successAlertDialogBuilder.setPositiveButton(getActivity().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });

                            successAlertDialogBuilder.setCancelable(true);
                            AlertDialog successAlertDialog = successAlertDialogBuilder.create();
                            successAlertDialog.show();

                        } else {
                            // エラーメッセージ
                            Utility.GetErrorDialog(mContext, getString(R.string.ErrorMsg_1400));
                            mLog.error("お気に入りの登録に失敗しました。");
                        }
                        break;
                }
            }
        }).setTitle(getString(R.string.select_for_moving)).show();
    }

    /**
     * Only notifies the adapter for the current mode and does no query. Callers that need new data
     * must replace mItems first.
     */
    protected void updateView() {
        if (mIsGrid) {
            mBaseGridAdapter.notifyDataSetChanged();
        } else {
            mBaseListAdapter.notifyDataSetChanged();
        }
    }
}
