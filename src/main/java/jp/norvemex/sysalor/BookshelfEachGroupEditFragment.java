/*
 * Edits the items of one group. It reads the group id and the sort key and direction from the
 * fragment arguments. It wires Back to pop the back stack, the bottom-left button to the inherited
 * add-to-group flow, and the bottom-right button to a confirmed delete of the selected items from
 * this group. After a delete it re-queries the group with the same sort, rebuilds the selection
 * flags to the new size, and refreshes the adapter. mItemSelection is index-aligned with mItems,
 * so both must change together.
 */
package jp.norvemex.sysalor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

import jp.norvemex.sysalor.bookshelf.R;
import jp.norvemex.sysalor.model.BookManageItem;
import jp.norvemex.sysalor.util.Utility;

/**
 * お気に入りグループ編集用フラグメント
 */
public class BookshelfEachGroupEditFragment extends BookshelfEditBaseFragment implements View.OnClickListener
{

    public static final String TAG = "BookshelfEachGroupEditFragment";

    /**
     * The delete handler maps these keys to queries: 1 title, 2 author, 3 buy, 4 add. Both the key
     * and sortDir default to 1 when the arguments lack them.
     */
    private int sortType = 1;
    private String mGroupId;
    private int sortDir = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // The id is taken only when present; otherwise mGroupId stays null and is passed to
            // the queries as null.
            if (args.getString("groupId") != null) {
                mGroupId = getArguments().getString("groupId");
            }

            sortType = args.getInt("sortType", 1);
            sortDir = args.getInt("sortDir", 1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.bookshelf_two_button_edit, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getActivity().findViewById(R.id.topRightButton).setVisibility(View.INVISIBLE);
        ((TextView) getActivity().findViewById(R.id.categoryTitle)).setText(getActivity().getString(R.string.m_bookshelf_each_group_edit));

        ((Button) getActivity().findViewById(R.id.topLeftButton)).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.topLeftButton).setBackgroundResource(R.drawable.style_btn_back);
        ((Button) getActivity().findViewById(R.id.topLeftButton)).setText(R.string.back);
        getActivity().findViewById(R.id.topLeftButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        getActivity().findViewById(R.id.bottomLeftButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // isExistSelectedItem shows its own dialog when nothing is selected, so the
                // handler just returns.
                if (!isExistSelectedItem()) {
                    return;
                }
                addItemsToGroup();
            }
        });

        ((Button) getActivity().findViewById(R.id.bottomRightButton)).setBackgroundResource(R.drawable.style_btn_delete);
        getActivity().findViewById(R.id.bottomRightButton).setOnClickListener(new View.OnClickListener() {
            // The list is held by the listener so the positive-button callback, which runs later,
            // reads the ids collected by the most recent click.
            ArrayList<String> deleteItems = new ArrayList<String>();

            @Override
            public void onClick(View v) {
                if (!isExistSelectedItem()) {
                    return;
                }

                deleteItems = new ArrayList<String>();

                // Index i of mItemSelection refers to mItems index i; only the book ids of
                // selected items are collected.
                for (int i = 0; i < mItems.size(); i++) {
                    if (mItemSelection.get(i)) {
                        deleteItems.add(mItems.get(i).getBookId());
                    }
                }

                final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

                alertDialogBuilder.setMessage(getActivity().getString(R.string.alert_delete));
                alertDialogBuilder.setPositiveButton(getActivity().getString(R.string.hai), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A failed delete shows an error but still re-queries, so the list
                        // reflects whatever the database now holds.
                        if (!mSqlManager.deleteContentsFromGroup(mGroupId, deleteItems)) {
                            Utility.GetErrorDialog(mContext,
                                    BookshelfEachGroupEditFragment.this.getString(R.string.ErrorMsg_2001));
                        }

                        // If sortType matches none of the cases, mItems stays this empty list.
                        mItems = new ArrayList<BookManageItem>();
                        // 変更後のデータで再取得
                        switch (sortType) {
                            case 4:
                                mItems = mSqlManager.getEachGroupItemsSortAdd(mGroupId, sortDir);
                                break;
                            case 2:
                                mItems = mSqlManager.getEachGroupItemsSortAuthor(mGroupId, sortDir);
                                break;
                            case 3:
                                mItems = mSqlManager.getEachGroupItemsSortBuy(mGroupId, sortDir);
                                break;
                            case 1:
                                mItems = mSqlManager.getEachGroupItemsSortTitle(mGroupId, sortDir);
                                break;
                        }

                        // Must run after mItems is replaced, because clearSelectionInfo sizes the
                        // flags to the new item count.
                        BookshelfEachGroupEditFragment.this.clearSelectionInfo();
                        // Resolves to the edit base's updateView, which only notifies the active
                        // adapter and does no query of its own.
                        updateView();
                    }
                });
                alertDialogBuilder.setNegativeButton(getActivity().getString(R.string.iie), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alertDialogBuilder.setCancelable(true);

                final AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();

            }
        });

        // Order matters: the layout is set first, then the selection flags are sized to the
        // current mItems, then the adapters are attached and the base view is shown.
        BookshelfEachGroupEditFragment.this.setEachLayout();
        clearSelectionInfo();

        initView();
        showBaseView();
    }

    @Override
    public void onDestroyView() {
        Utility.CommonMethod.cleanupView(getActivity().findViewById(R.id.mainEditLayout));
        super.onDestroyView();
    }

    /**
     * Every control on this screen uses its own anonymous listener, so nothing reaches this
     * method.
     */
    @Override
    public void onClick(View view) {

    }
}
