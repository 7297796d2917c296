/*
 * Lets the user tick groups of books and delete them after a confirmation dialog. onCreate takes
 * the group list and sort settings from the fragment arguments and looks up, through the database
 * manager, one book per group whose thumbnail stands for that group. onActivityCreated wires the
 * header and delete buttons and attaches the grid and list adapters. Both adapters read
 * mGroupItems, mLastGroupItems and the base class's mItemSelection at the same position, so a
 * refresh reloads the two lists in updateView and rebuilds the flags in clearSelectionInfo. After
 * a delete, the groups are re-read in the chosen sort order.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import jp.norvemex.sysalor.adapter.BookshelfBaseAdapter;
import jp.norvemex.sysalor.bookshelf.R;
import jp.norvemex.sysalor.model.BookManageItem;
import jp.norvemex.sysalor.model.GroupManageItem;
import jp.norvemex.sysalor.util.ImageManager;
import jp.norvemex.sysalor.util.Utility;

public class BookshelfGroupListEditFragment extends BookshelfEditBaseFragment implements View.OnClickListener {
    /** set tag name */
    public static final String TAG = "BookshelfGroupListEditFragment";
    /**
     * Groups on screen, in display order; updateView replaces the whole list, and the adapters
     * read this field on each call rather than keeping a copy.
     */
    private ArrayList<GroupManageItem> mGroupItems = new ArrayList<GroupManageItem>();
    /**
     * One book per group, used only for its thumbnail; the adapters read it at the same index as
     * mGroupItems. A group whose lookup returns null adds no entry.
     */
    private ArrayList<BookManageItem> mLastGroupItems = new ArrayList<BookManageItem>();
    private GroupGridAdapter mGroupGridAdapter;
    private GroupListAdapter mGroupListAdapter;
    protected GridView mGroupGridView = null;
    protected ListView mGroupListView = null;

    /**
     * Sort key from the "sortType" argument: 6 re-reads groups by title, 7 by date, and any other
     * value loads the plain group list; 7 is also the default when the argument is missing.
     */
    private int mSortType = 7;
    /**
     * Sort direction handed unchanged to the sorted queries; defaults to 2 when there is no
     * "sortDir" argument.
     */
    private int mSortDir = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mGroupItems = new ArrayList<GroupManageItem>();
        Bundle extras = this.getArguments();
        if (extras != null) {
            // The list is taken only when the key is present, so a missing key leaves the empty
            // list created just above rather than null.
            if ((ArrayList<GroupManageItem>) extras.<GroupManageItem>getParcelableArrayList("groupManageItemArray") != null) {
                mGroupItems = getArguments().getParcelableArrayList("groupManageItemArray");
            }
            mSortType = extras.getInt("sortType", 7);
            mSortDir = extras.getInt("sortDir", 2);
        }
        mSqlManager = ((MainApplication) getActivity().getApplication()).getSQLiteManager(); // onActivityCreated前のためアプリのDB管理を使う
        for (int i = 0; i < mGroupItems.size(); i++) {
            // Builds the thumbnail list before any view exists; the lookup runs twice per group,
            // once to test for null and once to store the result.
            if (mSqlManager.getOneBookInfoForDispGroup(mGroupItems.get(i).getGroupId()) != null) {
                mLastGroupItems.add(mSqlManager.getOneBookInfoForDispGroup(mGroupItems.get(i).getGroupId()));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bookshelf_one_button_edit, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are found through the activity, so these ids must exist in the activity's layout
        // once this fragment's view is attached.
        mGroupGridView = (GridView) getActivity().findViewById(R.id.buy_gridview);
        mGroupListView = (ListView) getActivity().findViewById(R.id.buy_listview);
        getActivity().findViewById(R.id.topRightButton).setVisibility(View.INVISIBLE);
        getActivity().findViewById(R.id.topLeftButton).setVisibility(View.GONE);
        ((TextView) getActivity().findViewById(R.id.categoryTitle)).setText(getActivity().getString(
                R.string.m_bookshelf_group_edit));
        ((Button) getActivity().findViewById(R.id.topLeftButton)).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.topLeftButton).setBackgroundResource(R.drawable.style_btn_back);
        ((Button) getActivity().findViewById(R.id.topLeftButton)).setText(R.string.back);
        // Back pops this fragment off the back stack, returning to the screen that opened the
        // editor.
        getActivity().findViewById(R.id.topLeftButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        ((Button) getActivity().findViewById(R.id.bottomBigButton)).setBackgroundResource(R.drawable.style_btn_delete);
        getActivity().findViewById(R.id.bottomBigButton).setOnClickListener(new View.OnClickListener() {
            // These lists belong to the listener object and are rebuilt on each press, so the
            // confirm handler below reads the ids gathered by the latest press.
            ArrayList<String> deleteItems = new ArrayList<String>();
            ArrayList<String> deleteItemsName = new ArrayList<String>();

            @Override
            public void onClick(View v) {
                // Nothing happens, and no dialog appears, when no group is ticked.
                if (BookshelfGroupListEditFragment.this.isExistSelectedItem()) {
                    deleteItems = new ArrayList<String>();
                    deleteItemsName = new ArrayList<String>();
                    // Walks mGroupItems and the selection flags together; e.g. flags [true, false,
                    // true] over groups g1, g2, g3 give the ids [g1, g3].
                    for (int i = 0; i < mGroupItems.size(); i++) {
                        if (mItemSelection.get(i)) {
                            deleteItems.add(mGroupItems.get(i).getGroupId());
                            deleteItemsName.add(mGroupItems.get(i).getGroupName());
                        }
                    }
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    alertDialogBuilder.setMessage(getActivity().getString(R.string.alert_delete));
                    alertDialogBuilder.setPositiveButton(getActivity().getString(R.string.hai),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Deletion happens only on the positive button; a false result
                                    // shows an error dialog, but the selection is still reset and
                                    // the view refreshed.
                                    boolean deleted = mSqlManager.deleteGroup(deleteItems);
                                    if (deleted == false) {
                                        Utility.GetErrorDialog(mContext, getString(R.string.ErrorMsg_2001));
                                    }
                                    clearSelectionInfo();
                                    updateView();
                                }
                            });
                    alertDialogBuilder.setNegativeButton(getActivity().getString(R.string.iie),
                            new DialogInterface.OnClickListener() {
                                // The negative button just closes the dialog and keeps the current
                                // ticks.
                                public void onClick(final DialogInterface dialog, final int id) {
                                }
                            });
                    alertDialogBuilder.setCancelable(true);
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
            }
        });
        // Adapters are attached in initView and the flags are sized in clearSelectionInfo before
        // the base view is shown, so getView finds a flag for each group position.
        setEachLayout();
        initView();
        clearSelectionInfo();
        showBaseView();
    }

    @Override
    public void onDestroyView() {
        // Releases the edit layout's views before the base class tears down the fragment view.
        Utility.CommonMethod.cleanupView(getActivity().findViewById(R.id.mainEditLayout));
        super.onDestroyView();
    }

    @Override
    public void initView() {
        super.initView();
        // After the base click handlers, the group adapters are set on both the grid and the list
        // view, so either mode shows groups.
        super.setGridOnClick();
        super.setListOnClick();
        setGroupAdapterToGrid();
        setGroupAdapterToList();
    }

    /**
     * Re-reads groups from the database in the current sort, rebuilds the thumbnail list from
     * them, and notifies only the adapter of the active mode.
     */
    @Override
    protected void updateView() {
        if (mSortType == 6) {
            mGroupItems = mSqlManager.getGroupItemsSortTitle(mSortDir);
        } else if (mSortType == 7) {
            mGroupItems = mSqlManager.getGroupItemsSortDate(mSortDir);
        } else {
            mGroupItems = mSqlManager.getGroupList();
        }
        mLastGroupItems = new ArrayList<BookManageItem>();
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
        return;
    }

    /**
     * Resets each group to unticked. When the existing flag list already has one entry per group
     * it is cleared and refilled in place; otherwise a new list is made. E.g. 3 groups give
     * [false, false, false].
     */
    @Override
    public void clearSelectionInfo() {
        if ((mItemSelection != null) && (mItemSelection.size() == mGroupItems.size())) {
            mItemSelection.clear();
        } else {
            mItemSelection = new ArrayList<Boolean>(mGroupItems.size());
        }
        for (int i = 0; i < mGroupItems.size(); i++) {
            mItemSelection.add(false);
        }
    }

    /**
     * Creates the grid adapter on the first call only and reuses it afterwards, so repeated
     * initView calls keep one adapter instance.
     */
    public void setGroupAdapterToGrid() {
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

    // 書籍列表GroupList Adapter class
    public class GroupListAdapter extends BookshelfBaseAdapter {
        /**
         * List-mode adapter; count and items come from the fragment's mGroupItems, and the
         * position doubles as the item id.
         */
        public GroupListAdapter(Context context, String userId, String shopId) {
            super(context, userId, shopId);
            return;
        }

        @Override
        public int getCount() {
            return mGroupItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mGroupItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Builds or recycles a list row showing the group name, the thumbnail of its
         * representative book and a checkbox tied to the group's selection flag.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            BookshelfBaseFragment.ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_row, null);
                holder = new BookshelfBaseFragment.ViewHolder();
                holder.Thumbnail = (ImageView) convertView.findViewById(R.id.GridThumbnail);
                holder.ProgressBar = (ProgressBar) convertView.findViewById(R.id.BookLibrary_GridItem_ProgressBar);
                holder.Download = (ImageView) convertView.findViewById(R.id.BookLibrary_GridItem_Download);
                holder.Update = (ImageView) convertView.findViewById(R.id.BookLibrary_GridItem_Update);
                holder.DownloadStop = (ImageView) convertView.findViewById(R.id.BookLibrary_GridItem_Download_Stop);
                holder.Progress = (ProgressBar) convertView.findViewById(R.id.BookLibrary_GridItem_Progress);
                holder.Select = (CheckBox) convertView.findViewById(R.id.editTargetCheckBox);
                holder.Title = (TextView) convertView.findViewById(R.id.Title);
                ((ImageView) convertView.findViewById(R.id.shadowImage))
                        .setImageResource(R.drawable.book_bg_2);
                convertView.setTag(holder);
            } else {
                // A recycled row may still hold a thumbnail task queued for its previous group; it
                // is taken out of the queue and dropped so the row carries no task for another
                // position.
                holder = (BookshelfBaseFragment.ViewHolder) convertView.getTag();
                if (holder.ImageLoadTask != null) {
                    mImageLoadTaskQueue.remove(holder.ImageLoadTask);
                    holder.ImageLoadTask = null;
                }
            }
            final int p = position;
            // The listener is replaced before setChecked, so setting the state for this position
            // writes into this position's flag and not, through the old listener, into the
            // previous group's.
            holder.Select.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mItemSelection.set(p, isChecked);
                }
            });
            holder.Select.setChecked(mItemSelection.get(position));
            GroupManageItem groupItem = mGroupItems.get(position);
            // Thumbnail data comes from the representative book at the same index as the group.
            BookManageItem item = mLastGroupItems.get(position);
            holder.Title.setText(groupItem.getGroupName());
            // Download and progress indicators of the shared row layout are hidden; only the
            // checkbox is shown in edit mode.
            holder.ProgressBar.setVisibility(View.INVISIBLE);
            holder.Download.setVisibility(View.INVISIBLE);
            holder.Update.setVisibility(View.INVISIBLE);
            holder.DownloadStop.setVisibility(View.INVISIBLE);
            holder.Progress.setVisibility(View.INVISIBLE);
            holder.Select.setVisibility(View.VISIBLE);
            /****************************************** THUMB START **********************************************/
            if (item.getThumbFileName() == null) {
                holder.Thumbnail.setImageDrawable(mContext.getResources().getDrawable(R.drawable.book_ng));
            } else {
                BitmapDrawable temp = (BitmapDrawable) holder.Thumbnail.getDrawable();
                holder.Thumbnail.setImageDrawable(null);
                // The local name is the book's goods id plus the thumbnail's suffix; e.g. goods id
                // A1 with a suffix of jpg gives A1.jpg under the book file directory.
                String fName = item.getGoodsId() + "." + ImageManager.getSuffix(item.getThumbFileName());
                File f = new File(getBookFilePath(), fName);
                // A file already on disk is shown at once; otherwise the progress indicator is
                // shown while a task loads the image.
                if (f.exists()) {
                    holder.Thumbnail.setImageURI(Uri.fromFile(f));
                } else {
                    holder.Progress.setVisibility(View.VISIBLE);
                    holder.ImageLoadTask = new ImageLoadTask(item.getThumbFileName(),
                            holder.Thumbnail, holder.Progress, item);
                    if (mImageLoadTaskQueue.size() < 1) { // 取込中のタスクが無い場合は取込開始しキューに加える.
                        mImageLoadTaskQueue.add(holder.ImageLoadTask);
                        // From Honeycomb on, the task goes to the thread pool executor instead of
                        // the default serial one; older versions use plain execute.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            holder.ImageLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
                        } else {
                            holder.ImageLoadTask.execute((Void[]) null);
                        }
                    } else {
                        // Only queued; this method does not start it while another task is in the
                        // queue.
                        mImageLoadTaskQueue.add(holder.ImageLoadTask);
                    }
                }
            }
            /****************************************** THUMB END *************************************************/
            return convertView;
        }
    }

    // 書籍列表grid Adapter class
    public class GroupGridAdapter extends BookshelfBaseAdapter {
        /**
         * Grid counterpart of GroupListAdapter with the same data, selection and recycling rules,
         * but the cell uses the thumbnail layout and shows no group name.
         */
        public GroupGridAdapter(Context context, String userId, String shopId) {
            super(context, userId, shopId);
            return;
        }

        @Override
        public int getCount() {
            return mGroupItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mGroupItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            BookshelfBaseFragment.ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.thumbnail, null);
                holder = new BookshelfBaseFragment.ViewHolder();
                holder.Thumbnail = (ImageView) convertView.findViewById(R.id.GridThumbnail);
                holder.ProgressBar = (ProgressBar) convertView.findViewById(R.id.BookLibrary_GridItem_ProgressBar);
                holder.Download = (ImageView) convertView.findViewById(R.id.BookLibrary_GridItem_Download);
                holder.Update = (ImageView) convertView.findViewById(R.id.BookLibrary_GridItem_Update);
                holder.DownloadStop = (ImageView) convertView.findViewById(R.id.BookLibrary_GridItem_Download_Stop);
                holder.Progress = (ProgressBar) convertView.findViewById(R.id.BookLibrary_GridItem_Progress);
                holder.Select = (CheckBox) convertView.findViewById(R.id.editTargetCheckBox);
                ((ImageView) convertView.findViewById(R.id.shadowImage))
                        .setImageResource(R.drawable.book_bg_2);
                convertView.setTag(holder);
            } else {
                holder = (BookshelfBaseFragment.ViewHolder) convertView.getTag();
                if (holder.ImageLoadTask != null) {
                    mImageLoadTaskQueue.remove(holder.ImageLoadTask);
                    holder.ImageLoadTask = null;
                }
            }
            final int p = position;
            holder.Select.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mItemSelection.set(p, isChecked);
                    return;
                }
            });
            holder.Select.setChecked(mItemSelection.get(position));
            GroupManageItem item = mGroupItems.get(position);
            BookManageItem item1 = mLastGroupItems.get(position);
            holder.ProgressBar.setVisibility(View.INVISIBLE);
            holder.Download.setVisibility(View.INVISIBLE);
            holder.Update.setVisibility(View.INVISIBLE);
            holder.DownloadStop.setVisibility(View.INVISIBLE);
            holder.Progress.setVisibility(View.INVISIBLE);
            holder.Select.setVisibility(View.VISIBLE);
            // Same thumbnail rules as the list row: placeholder for a missing name, the file on
            // disk if present, else a queued load task.
            if (item1.getThumbFileName() == null) {
                holder.Thumbnail.setImageDrawable(mContext.getResources().getDrawable(R.drawable.book_ng));
            } else {
                BitmapDrawable temp = (BitmapDrawable) holder.Thumbnail.getDrawable();
                holder.Thumbnail.setImageDrawable(null);
                String fName = item1.getGoodsId() + "." + ImageManager.getSuffix(item1.getThumbFileName());
                File f = new File(getBookFilePath(), fName);
                if (f.exists()) {
                    holder.Thumbnail.setImageURI(Uri.fromFile(f));
                } else {
                    holder.Progress.setVisibility(View.VISIBLE);
                    holder.ImageLoadTask = new ImageLoadTask(item1.getThumbFileName(),
                            holder.Thumbnail, holder.Progress, item1);
                    if (mImageLoadTaskQueue.size() < 1) { // 取込中のタスクが無い場合は取込開始しキューに加える.
                        mImageLoadTaskQueue.add(holder.ImageLoadTask);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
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

    @Override
    public void onClick(View v) {
    }
}
