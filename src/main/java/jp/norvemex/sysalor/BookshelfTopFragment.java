/*
 * Runs the top bookshelf screen: a fragment that shows one row of recently read books above the
 * main bookshelf grid or list, and handles sorting, edit mode, refresh and launch requests passed
 * in through MainApplication. On activity creation it wires the header and sort buttons and builds
 * the recent-book adapter, then either asks for storage permission or loads data;
 * onRequestPermissionsResult repeats that same load path once permission is granted. Online, the
 * shelf comes from loader 0 driven by mGetBookshelfParams; offline, it comes from mSqlManager
 * queries ordered by the local sort fields. mRecentItems is shared by updateRecentView, the
 * recent-grid click handler, onResume and the inner RecentGridAdapter, which reads it directly.
 */
package jp.norvemex.sysalor;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import jp.norvemex.sysalor.adapter.BookshelfBaseAdapter;
import jp.norvemex.sysalor.bookshelf.R;
import jp.norvemex.sysalor.model.BookManageItem;
import jp.norvemex.sysalor.model.UserSettings;
import jp.norvemex.sysalor.util.Const;
import jp.norvemex.sysalor.util.ImageManager;
import jp.norvemex.sysalor.util.Utility;

/**
 * Adds the recent-book row, the top-level sort menu and launch-mode handling on top of
 * BookshelfBaseFragment; it also listens for its own header buttons and hands every click to the
 * base class first.
 */
public class BookshelfTopFragment extends BookshelfBaseFragment implements View.OnClickListener {
    
    public static final String TAG = "BookshelfTopFragment";

    /**
     * Static, so one instance is shared by all fragment instances; it is rebuilt with RGB_565 in
     * onActivityCreated and passed to BitmapFactory.decodeStream when RecentGridAdapter loads a
     * cached thumbnail.
     */
    private static BitmapFactory.Options opt;

    private LinearLayout mCategoryTitleBG;
    private LinearLayout mMiddleSeparatorBG;

    //最近読んだ本のもっとみるボタン
    private ImageView mRecentMore;

    protected int mRecentCnt = 0;

    //ビューアDLの最近読んだ本をリロードするタイミング。最後にみたフラグ
    private boolean isUrlSchemeViewerLunch = false;

    //最近読んだ本リロードフラグ
    private boolean isNeedUpdateView = false;

    //ソート系
    private int mSortType = 3;
    /**
     * Sort fields used only while offline: mSortType picks the query in updateView (1 title, 2
     * author, 3 purchase), and each direction field holds 1 or 2 for its own key. Purchase order
     * starts at 2 and the others at 1, matching the first-press values in onClick.
     */
    private int mSortDirBuy = 2;
    private int mSortDirTitle = 1;
    private int mSortDirAuthor = 1;

    //最近読んだ本のアニメーション移動量、レイアウト位置
    private int mRecentBookMove = 0;
    /**
     * Of these layout values, only the right and bottom edges of the recent grid and the middle
     * separator are read, in setVisibleRecentMore, where left and top are passed as 0.
     */
    private int mRecentLeft = 0;
    private int mRecentTop = 0;
    private int mRecentRight = 0;
    private int mRecentBottom = 0;
    private int mCategoryTitleBGLeft = 0;
    private int mCategoryTitleBGTop = 0;
    private int mCategoryTitleBGRight = 0;
    private int mCategoryTitleBGBottom = 0;
    private int mMiddleSeparatorBGLeft = 0;
    private int mMiddleSeparatorBGTop = 0;
    private int mMiddleSeparatorBGRight = 0;
    private int mMiddleSeparatorBGBottom = 0;

    /**
     * Creates a default settings file for the user on first run (Restrict 0, this user's ID), so
     * later reads of the user's settings find a file.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Userセッティングが無ければ作成して保存
        File userSettingFile = new File(Const.FilePath.getUserSettingXML(mUserId));
        if(!userSettingFile.exists()){
            UserSettings userSettings = new UserSettings();
            userSettings.Restrict = 0;
            userSettings.UserID = mUserId;
            userSettings.saveSettings();
        }
        // Pixel offset used as the starting Y delta of the slide-in animation in
        // setVisibleRecentMore; loaded from a dimension resource so it scales with screen density.
        mRecentBookMove = getResources().getDimensionPixelSize(R.dimen.recent_book_move);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.bookshelf_top, container, false);
    }

    /**
     * The order matters: every listener and the recent adapter are set up before the storage
     * check, because the data-loading half below runs either here or later from
     * onRequestPermissionsResult, and both rely on these views being wired.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState){

        super.onActivityCreated(savedInstanceState);

        TextView categoryTitleTextView = (TextView) getActivity().findViewById(R.id.categoryTitle);
        categoryTitleTextView.setText(getActivity().getString(R.string.m_recent_book));

        getActivity().findViewById(R.id.topLeftButton).setOnClickListener(this);
        setLeftMenu(0);
        getActivity().findViewById(R.id.searchButton).setOnClickListener(this);

        //書棚表示モード(リスト、タイル)の変更。右ボタンのlist変更
        getActivity().findViewById(R.id.modeList ).setOnClickListener(this);
        getActivity().findViewById(R.id.modeGrid ).setOnClickListener(this);

        //右ボタンのedit変更
        getActivity().findViewById(R.id.edit).setOnClickListener(this);

        //ServiceEnd ボタンの非表示
        if( MainApplication.mServiceEndFlg )
        {
            // When the service-end flag is set, the refresh button is hidden; its listener is
            // still attached below but cannot be pressed while the view is GONE.
            getActivity().findViewById(R.id.update).setVisibility(View.GONE);
        }
        getActivity().findViewById(R.id.update).setOnClickListener(this);

        //整理ボタンの表示。左ボタンのソート変更
        getActivity().findViewById(R.id.sortTitle).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.sort_buy ).setOnClickListener(this);
        getActivity().findViewById(R.id.sort_title).setOnClickListener(this);
        getActivity().findViewById(R.id.sort_author).setOnClickListener(this);

        //非表示ボタン
        getActivity().findViewById(R.id.sort_add).setVisibility(View.GONE);
        getActivity().findViewById(R.id.sort_download).setVisibility(View.GONE);
        getActivity().findViewById(R.id.sort_group_name).setVisibility(View.GONE);
        getActivity().findViewById(R.id.sort_group_create).setVisibility(View.GONE);

        //ソート種別のチェック
        setSortButtonCheck(mGetBookshelfParams.sort_type);

        //最近読んだ本
        mRecentGridView  = (GridView) getActivity().findViewById(R.id.recent_gridview);
        // The adapter is an inner class that reads mRecentItems from this fragment, so
        // updateRecentView only has to refill that list and notify the adapter.
        mRecentGridAdapter = new RecentGridAdapter(mContext, mUserId, mShopId);
        mRecentGridView.setAdapter(mRecentGridAdapter);

        //最近読んだ本のもっとみるボタン
        mRecentMore = (ImageView) getActivity().findViewById(R.id.recentMore);
        // The recent section starts expanded (isVisibleRecentMore is true), so the toggle shows
        // the close icon; changeRecentMore swaps it to open when collapsing.
        mRecentMore.setImageResource(R.drawable.close);
        mRecentMore.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                changeRecentMore();
            }
        });

        mRecentMore.setVisibility(View.VISIBLE);

        //opt作成
        opt = new BitmapFactory.Options();
        // RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888, halving the memory of each
        // decoded thumbnail at the cost of alpha and colour depth.
        opt.inPreferredConfig = Bitmap.Config.RGB_565;

        // Data is loaded only when storage is writable; otherwise, on API 23+, permissions are
        // requested at most once while MainApplication.mPermissionFlg is false, and below API 23
        // nothing further happens here.
        if( !Utility.CommonMethod.isSdCanWrite(getActivity()) )
        {
            //ストレージアクセス権限が未要求なら要求する
            if (Build.VERSION.SDK_INT >= 23 && !MainApplication.mPermissionFlg) {
                // Set before the request so that a recreated fragment does not prompt again;
                // onRequestPermissionsResult sets it false again after a grant and true after a
                // denial.
                MainApplication.mPermissionFlg = true;
                // Request code 0 is the only code handled by onRequestPermissionsResult.
                requestPermissions(new String[]{"android.permission.READ_EXTERNAL_STORAGE",
                        "android.permission.WRITE_EXTERNAL_STORAGE"}, 0);
            }
        }
        else
        {
            //sdcard OK
            initView();
            // initView attaches the item click listeners, including the one for the recent grid,
            // before updateRecentView fills mRecentItems from the reading history.
            showBaseView();

            updateRecentView();

            //ユーザー情報があるので、View更新
            if(mIsOnLine){
                // Online refresh goes through loader 0 and only runs when login info exists
                // (checked inside updateView).
                updateView();
            }

            // 表示対象リスト更新
            if(mIsOnLine){
                //オンライン
                mLog.info("\u30aa\u30f3\u30e9\u30a4\u30f3\u3067\u3059\u3002");
            }
            else{
                mLog.info("\u30aa\u30d5\u30e9\u30a4\u30f3\u3067\u3059\u3002");
                // Offline start-up loads downloaded items in purchase order with mSortDirBuy
                // (initially 2), which matches the initial mSortType of 3.
                mItems = mSqlManager.getDownloadedItemsSortBuy(mSortDirBuy);
                Toast.makeText(mContext, mContext.getString(R.string.ErrorMsg_3050), Toast.LENGTH_SHORT).show();
            }

            MainApplication mainapp = (MainApplication)getActivity().getApplication();
            BookManageItem bookItem = mainapp.getExecContentsInfo();
            ArrayList<BookManageItem> bookItemArray = new ArrayList<BookManageItem>();
            bookItemArray.add(bookItem);

            // Exec mode is set on the application before this screen starts. 1 downloads the book
            // if it is not already downloaded; 2 opens a local copy or downloads it first; 3
            // starts streaming. Each case resets the mode to 0 so the request is handled once.
            switch(mainapp.getExecMode()) {
                case 1:
                    // AppExec起動時の処理
                    mainapp.setExecMode(0);
                    if (!mSqlManager.isDownloaded(bookItem)) {
                        startDownload(bookItem, false);
                    }
                    break;
                case 2:
                    mainapp.setExecMode(0);
                    String bookDirPath = Const.FilePath.getBookDirectory(mUserId, bookItem.getShopId());
                    String localVersion = Utility.CommonMethod.confirmBookDownloaded(bookDirPath, bookItem.getGoodsId());

                    // confirmBookDownloaded returns the version found in the book directory, or
                    // null when the book is not there.
                    if (localVersion != null) {
                        //書籍がローカルに存在する場合
                        mContentsType = bookItem.getPackageType();
                        bookItem.setVersion(localVersion);
                        mainapp.setExecContentsInfo(bookItem);
                        // Mode 2 is set again on purpose: onServiceConnected checks for mode 2
                        // when the download service binds, resets it and opens the viewer for this
                        // item.
                        mainapp.setExecMode(2);
                        // Consumed in onActivityResult, which turns it into isNeedUpdateView after
                        // the viewer returns.
                        isUrlSchemeViewerLunch = true;
                    } else {
                        //書籍がローカルに存在しない場合
                        isExecViewer = true;
                        startDownload(bookItem, true);
                    }
                    break;
                case 3:
                    mainapp.setExecMode(0);
                    isExecViewer = true;
                    // Streaming launches skip the local-file check that mode 2 does and go
                    // straight to startDownloadStreaming.
                    startDownloadStreaming(bookItem);
                    break;
                default:
                    // MyLibrary上からの通常起動時の処理
                    break;
            }
        }
    }

    @Override
    public void onStart(){

        super.onStart();

        Tracker easyTracker = EasyTracker.getInstance(getActivity());
        // "&cd" is the screen-name field of the Analytics v3 tracker, so the app-view hit sent
        // next is recorded as "/Top".
        easyTracker.set("&cd", "/Top");
        easyTracker.send(MapBuilder.createAppView().build());
    }

    /**
     * On return from the background, a recent item may still be flagged as waiting even though its
     * download has finished or been stopped; this recomputes each status and clears the flag for
     * statuses 0, 1 and 2.
     */
    @Override
    public void onResume(){

        super.onResume();

        //バックグラウンドからの復帰
        if (mRecentGridAdapter != null && mRecentItems != null && mRecentItems.size() > 0) {
            for (int i = 0; i < mRecentGridAdapter.getCount(); i++) {
                BookManageItem item = (BookManageItem)mRecentGridAdapter.getItem(i);

                // Null or empty entries are skipped before any status call is made on them.
                if( item == null || item.isEmpty() )
                {
                    //空アイテム
                    continue;
                }

                //待ちリストに入っていたアイテム
                if (item.isDownloadWaiting()) {
                    item.setStatus(item.decideStatus(mUserId));

                    //強制的にダウンロード終了させた場合は「待ち」状態を解除
                    if (item.getStatus() == 0 ||
                        item.getStatus() == 1 ||
                        item.getStatus() == 2) {
                        item.setDownloadWaiting(false);

                        //ステータス表示変更
                        for( int pos = 0 ; pos < mRecentGridView.getChildCount() ; pos++ )
                        {
                            View child = mRecentGridView.getChildAt(pos);
                            if( child != null
                                    && ((ViewHolder)child.getTag()).goodsId.equals(item.getGoodsId())
                                    &&((ViewHolder)child.getTag()).shopId.equals(item.getShopId()))
                            {
                                ViewHolder holder = (ViewHolder)child.getTag();
                                setBookView(mIsGrid, holder, item, mIsEditFragment);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Completes the mode-2 launch prepared in onActivityCreated or onRequestPermissionsResult:
     * once the service is bound, the stored item is opened through checkInfoBeforeStartViewer. The
     * finally block closes the progress dialog in every case, even when no launch is pending or
     * the launch throws.
     */
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder){

        super.onServiceConnected(className, binder);

        MainApplication mainapp = (MainApplication)getActivity().getApplication();
        try {
            if (mainapp.getExecMode() == 2) {
                mainapp.setExecMode(0);
                BookManageItem bookItem = mainapp.getExecContentsInfo();
                closeProgress();
                checkInfoBeforeStartViewer(0, bookItem);
            }
        }finally{
            closeProgress();
        }
    }

    @Override
    public void onStop(){
        super.onStop();
        // Destroying loader 0 here means a bookshelf fetch still in progress does not deliver its
        // result to a fragment that has stopped; updateView and moreLoading create it again.
        getActivity().getSupportLoaderManager().destroyLoader(0);
    }

    @Override
    public void onDestroyView(){

        // Runs before super.onDestroyView, while the main layout can still be found through the
        // activity.
        Utility.CommonMethod.cleanupView(getActivity().findViewById(R.id.mainLayout));

        super.onDestroyView();
    }

    @Override
    public void initView()
    {
        super.initView();
        super.setGridOnClick();
        super.setListOnClick();
        // Added after the base grid and list handlers because the recent grid is a separate
        // GridView with its own item list.
        setRecentGridOnClick();
    }

    private void setRecentGridOnClick()
    {
        // Tapping a recent book either streams it, opens it directly, or shows a command menu,
        // depending on package type and download status. The tapped item and its IDs are stored in
        // fragment fields first, because later callbacks read them from there.
        final GridView buyGridView = (GridView) getActivity().findViewById(R.id.recent_gridview);
        buyGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Nothing happens until the viewer itself is available.
                if (! isViewerDownloaded()) return;
                mView = v;
                // position indexes mRecentItems, the same list RecentGridAdapter draws from, so
                // the tapped cell and the item always match.
                final BookManageItem item = mRecentItems.get(position);
                int queueIndex = mDownloadService.getQueueIndex(item);
                final MenuIdSets menuIdSets = getBookItemMenu(item, queueIndex);

                mSelectedItem = item;
                mContentsId = mSelectedItem.getGoodsId();
                mContentsType = mSelectedItem.getPackageType();
                mSubscriptionId = mSelectedItem.getPackageId();

                //ストリーミング系の書籍はストリーミング開始、それ以外は通常処理
                if(item.getPackageType() == 1
                        || item.getPackageType() == 4 ) {
                    startDownloadStreaming(item);
                } else {

                    // Status 0 opens the book directly. On every third read (read count 0, 3, 6
                    // and so on) while online, loader 4 checks the read count and contents key
                    // first; a count of 4, or no network, goes straight to
                    // checkInfoBeforeStartViewer.
                    if (item.decideStatus(mUserId) == 0) {
                        if (mSqlManager.getReadCount(item) % 3 == 0) {
                            if (!Utility.CommonMethod.isOnline(mContext)) {
                                checkInfoBeforeStartViewer(0, item);
                            } else {
                                fixScreen();
                                showProgress(getString(R.string.preparing_viewer));
                                mLog.info("\u8aad\u66f8\u56de\u6570\u304c3\u306e\u500d\u6570\u3067\u3059\u3002");
                                Bundle bundle = new Bundle();
                                bundle.putParcelable("bookItem", item);

                                // The loader is destroyed before initLoader, because initLoader on
                                // an existing ID keeps the old loader and ignores the new bundle
                                // holding this item.
                                getActivity().getSupportLoaderManager().destroyLoader(4);
                                getActivity().getSupportLoaderManager().initLoader(4, bundle,
                                        CheckReadCountContentsKeyCallbacks);
                            }
                        } else {
                            checkInfoBeforeStartViewer(0, item);
                        }
                    } else {
                        // Any other status shows a menu from getBookItemMenu, built with this
                        // item's download-queue index; the chosen row index maps through MenuIds
                        // to the command passed to doBookMenuCommand.
                        final AlertDialog dialog = new AlertDialog.Builder(mContext)
                                .setItems(menuIdSets.MenuStrings, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        int commandId = menuIdSets.MenuIds[which];
                                        doBookMenuCommand(item, commandId);
                                    }
                                })
                                .create();

                        set_dialog_font(getActivity(), dialog).show();
                    }
                }
            }
        });
    }

    /**
     * Reloads the main shelf only when the login-info file exists. Online, it restarts loader 0
     * from result 1 with the current mGetBookshelfParams; offline, it reruns the SQL query for
     * mSortType and notifies whichever adapter matches the grid or list mode.
     */
    private void updateView()
    {
        //ユーザー情報があるので、View更新
        if( new File(Const.FilePath.getLoginInfo()).exists()){

            //オンライン
            if(mIsOnLine) {
                // 表示対象リスト更新
                mGetBookshelfParams.start = 1;
                fixScreen();
                showProgress(getString(R.string.common_message_connecting));

                // Destroy then init forces a fresh request with the reset start index, instead of
                // getting back the results of the previous load.
                getActivity().getSupportLoaderManager().destroyLoader(0);
                getActivity().getSupportLoaderManager().initLoader(0, null, GetBookshelfCallbacks);
            }
            //オフライン
            else{
                // 表示対象リスト更新
                switch(mSortType)
                {
                    case 1:
                        mItems = mSqlManager.getDownloadedItemsSortTitle(mSortDirTitle);
                        break;
                    case 2:
                        mItems = mSqlManager.getDownloadedItemsSortAuthor(mSortDirAuthor);
                        break;
                    case 3:
                        mItems = mSqlManager.getDownloadedItemsSortBuy(mSortDirBuy);
                        break;
                    // Any mSortType other than 1 to 3 leaves mItems unchanged, but the adapter is
                    // still notified.
                    default:
                        break;
                }
                if( mIsGrid )
                {
                    mBaseGridAdapter.notifyDataSetChanged();
                }
                else
                {
                    mBaseListAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * If storage still cannot be written, the permission flag is cleared so the next
     * onActivityCreated can ask again, and the method returns before super and any refresh run.
     */
    @Override
    public void onActivityResult(int requestCode,int resultCode,Intent data)
    {
        // SD利用不可の場合は処理しない
        if(! Utility.CommonMethod.isSdCanWrite(getActivity())) {
            MainApplication.mPermissionFlg = false;
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
        // The recent row is rebuilt from the reading history after every activity result, so it
        // reflects books opened in the meantime.
        updateRecentView();
        if(isUrlSchemeViewerLunch){
            //URLスキームからビューアを起動していたら、最近読んだ本のリロードフラグを立てる
            isUrlSchemeViewerLunch = false;
            isNeedUpdateView = true;
        }
    }

    //空読み処理
    @Override
    protected void moreLoading(){

        // Fetches the next page of the online shelf through loader 0, continuing from the end of
        // the results already loaded; the page size is based on the grid size and trimmed so the
        // grid ends on a full row.
        fixScreen();

        showProgress(getString(R.string.common_message_connecting));

        int requestCnt = 0;
        // The request size is three screens of cells on API 10 and below or API 14 and above, and
        // two screens on API 11 to 13.
        if (Build.VERSION.SDK_INT <= 10 || Build.VERSION.SDK_INT >= 14) {
            requestCnt = mGridColums * mGridRows * 3;
        } else {
            requestCnt = mGridColums * mGridRows * 2;
        }
        // GridViewの行単位で追加するため、列数の余りが生じないようにする
        if (mItems.size() % mGridColums > 0) {
            // Example: 4 columns and 3 rows give 36; with 10 items loaded, 10 % 4 is 2, so 36 - 4
            // + (4 - 2) = 34, and 10 + 34 = 44 fills whole rows of 4.
            requestCnt = requestCnt - mGridColums + (mGridColums - (mItems.size() % mGridColums));
        }

        getActivity().getSupportLoaderManager().destroyLoader(0);
        // The next page starts right after the results already received, counted from mStartIndex.
        mGetBookshelfParams.start = mStartIndex + mResults;
        mGetBookshelfParams.hits = requestCnt;
        getActivity().getSupportLoaderManager().initLoader(0, null, GetBookshelfCallbacks);
    }

    /**
     * 最近読んだ本のViewの更新を行う
     */
    protected void updateRecentView()
    {
        // 表示対象リストを作る
        mRecentItems.clear();

        // The list is cleared first so repeated calls do not add duplicates. At most one row is
        // kept: with 4 columns and 7 history entries the first 4 are shown, and with 2 entries
        // both are shown.
        ArrayList<BookManageItem> recentBooks = mSqlManager.getBookHistoryItems(mUserId);

        int count = mGridColums;

        if( count > recentBooks.size() )
        {
            count = recentBooks.size();
        }

        for( int iCnt = 0; iCnt < count; iCnt++ )
        {
            mRecentItems.add(recentBooks.get(iCnt));
        }

        mRecentGridAdapter.notifyDataSetChanged();
    }

    @Override
    protected void updateDownloadWaiting()
    {
        // After the base class updates the main shelf, each recent item that has a download-queue
        // index of 0 or more is flagged as waiting. This method only sets the flag; onResume is
        // where it is cleared.
        super.updateDownloadWaiting();

        if (mRecentItems != null && mRecentItems.size() > 0) {
            for(int i = 0; i < mRecentItems.size(); i++ ) {
                if( mDownloadService != null && mDownloadService.getQueueIndex(mRecentItems.get(i)) >= 0 )
                {
                    mRecentItems.get(i).setDownloadWaiting(true);
                }
            }
            mRecentGridAdapter.notifyDataSetChanged();
        }
    }

    //最近よんだ本のもっとみるボタンの機能
    private boolean isVisibleRecentMore = true;
    private void changeRecentMore()
    {
        // Collapsing hides the recent grid, its title and the separator line, and switches the
        // icon to open; expanding reverses each of those steps.
        if(isVisibleRecentMore)
        {
            isVisibleRecentMore = false;
            mRecentMore.setImageResource(R.drawable.open);
            getActivity().findViewById(R.id.recent_gridview).setVisibility(View.GONE);
            getActivity().findViewById(R.id.categoryTitle).setVisibility(View.GONE);
            getActivity().findViewById(R.id.imageLine).setVisibility(View.GONE);
        }
        else{
            isVisibleRecentMore=true;
            mRecentMore.setImageResource(R.drawable.close);
            getActivity().findViewById(R.id.recent_gridview).setVisibility(View.VISIBLE);
            getActivity().findViewById(R.id.categoryTitle).setVisibility(View.VISIBLE);
            getActivity().findViewById(R.id.imageLine).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Collapses the recent section like changeRecentMore, but unconditionally, and also hides the
     * title and separator backgrounds.
     */
    private void setHiddenRecentMore(){

        isVisibleRecentMore = false;
        mRecentMore.setImageResource(R.drawable.open);
        getActivity().findViewById(R.id.recent_gridview).setVisibility(View.GONE);
        getActivity().findViewById(R.id.categoryTitle).setVisibility(View.GONE);
        getActivity().findViewById(R.id.imageLine).setVisibility(View.GONE);
        mCategoryTitleBG.setVisibility(View.GONE);
        mMiddleSeparatorBG.setVisibility(View.GONE);
    }

    /**
     * Expands the recent section with a 300 ms slide from mRecentBookMove pixels below the final
     * position up to 0. The grid and separator are laid out at the top-left corner first and share
     * one animation so they move together.
     */
    private void setVisibleRecentMore()
    {
        //BG
        mRecentGridView.layout(0, 0, mRecentRight, mRecentBottom);
        mMiddleSeparatorBG.layout(0, 0, mMiddleSeparatorBGRight, mMiddleSeparatorBGBottom);
        mRecentGridView.setVisibility(View.VISIBLE);
        mMiddleSeparatorBG.setVisibility(View.VISIBLE);
        mCategoryTitleBG.setVisibility(View.VISIBLE);

        final int ANIME_DURATION = 300;

        TranslateAnimation anim=new TranslateAnimation(0, 0,mRecentBookMove, 0);

        anim.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation){

            }

            @Override
            public void onAnimationRepeat(Animation animation){

            }
            // When the animation ends, the views are made visible again and their animations
            // cleared; the title and line appear only at this point, after the slide has finished.
            @Override
            public void onAnimationEnd(Animation animation){
                mRecentGridView.setVisibility(View.VISIBLE);
                mRecentGridView.setAnimation(null);
                mMiddleSeparatorBG.setVisibility(View.VISIBLE);
                mMiddleSeparatorBG.setAnimation(null);
                getActivity().findViewById(R.id.categoryTitle).setVisibility(View.VISIBLE);
                getActivity().findViewById(R.id.imageLine).setVisibility(View.VISIBLE);
            }
        });

        anim.setDuration(ANIME_DURATION);

        mRecentGridView.startAnimation(anim);
        mMiddleSeparatorBG.startAnimation(anim);

    }

    @Override
    public void onClick( View v )
    {
        // The base class handles its own buttons first; this switch only adds the cases specific
        // to the top screen.
        super.onClick(v);

        int id = v.getId();
        switch (id)
        {
            // Opens the edit screen with the current items and the online sort settings, on the
            // back stack so Back returns here; the arrangement menu is closed and marked closed
            // first.
            case R.id.edit:

                //メニューを閉じる
                super.closeArrangementMenu();
                mIsOpenArrangement = false;
                Bundle editBundle;
                FragmentManager editManager = getFragmentManager();
                FragmentTransaction editTransaction = editManager.beginTransaction();
                editBundle = new Bundle( );
                editBundle.putBoolean("isGrid", mIsGrid);
                editBundle.putParcelableArrayList("item", mItems);
                editBundle.putInt("sortType", mGetBookshelfParams.sort_type);
                editBundle.putInt("sortDir", mGetBookshelfParams.sort_dir);
                BookshelfTopEditFragment bookshelfEditFragment = new BookshelfTopEditFragment();
                bookshelfEditFragment.setArguments(editBundle);
                editTransaction.replace(android.R.id.content, bookshelfEditFragment, "BookshelfEditBaseFragment");
                editTransaction.addToBackStack(null);
                editTransaction.commit();
                break;
            //購入順
            case R.id.sort_buy:

                // 表示更新の時に保持
                // 表示対象リスト更新
                super.closeArrangementMenu();
                // Sort buttons keep two separate states: online they change mGetBookshelfParams,
                // which drives the server query; offline they change the local fields. Pressing
                // the active key flips the direction between 1 and 2; choosing a new key starts
                // purchase order at 2 and title or author at 1.
                if(mIsOnLine) {
                    //同じソートに対して行ったときは昇順降順
                    if (mGetBookshelfParams.sort_type == 3) {
                        // Example: purchase order at direction 2, pressed again, becomes 1;
                        // pressed from title order, it becomes type 3, direction 2.
                        mGetBookshelfParams.sort_dir = (mGetBookshelfParams.sort_dir == 1) ? 2 : 1;
                    } else {
                        mGetBookshelfParams.sort_type = 3;
                        mGetBookshelfParams.sort_dir = 2;//初回は降順スタート
                    }

                    updateView();
                    setSortButtonCheck(mGetBookshelfParams.sort_type);
                }
                else
                {
                    //同じソートに対して行ったときは昇順降順
                    if (mSortType == 3) {
                        mSortDirBuy = (mSortDirBuy == 1) ? 2 : 1;
                    } else {
                        mSortDirBuy = 2;//初回は降順スタート
                    }

                    mSortType = 3;

                    updateView();
                    setSortButtonCheck(mSortType);
                }
                break;
            //書名順
            case R.id.sort_title:
                // 表示更新の時に保持
                // 表示対象リスト更新
                super.closeArrangementMenu();
                if(mIsOnLine) {
                    //同じソートに対して行った時は昇順降順
                    if (mGetBookshelfParams.sort_type == 1) {
                        mGetBookshelfParams.sort_dir = (mGetBookshelfParams.sort_dir == 1) ? 2 : 1;
                    } else {
                        mGetBookshelfParams.sort_type = 1;
                        mGetBookshelfParams.sort_dir = 1;
                    }

                    updateView();
                    setSortButtonCheck(mGetBookshelfParams.sort_type);
                }
                else
                {
                    //同じソートに対して行ったときは昇順降順
                    if (mSortType == 1) {
                        mSortDirTitle = (mSortDirTitle == 1) ? 2 : 1;
                    } else {
                        mSortDirTitle = 1;//初回は昇順スタート
                    }

                    mSortType = 1;

                    updateView();
                    setSortButtonCheck(mSortType);
                }
                break;
            //著者順
            case R.id.sort_author:
                // 表示更新の時に保持
                // 表示対象リスト更新
                super.closeArrangementMenu();
                if(mIsOnLine) {
                    //同じソートに対して行ったときは昇順降順
                    if (mGetBookshelfParams.sort_type == 2) {
                        mGetBookshelfParams.sort_dir = (mGetBookshelfParams.sort_dir == 1) ? 2 : 1;
                    } else {
                        mGetBookshelfParams.sort_type = 2;
                        mGetBookshelfParams.sort_dir = 1;
                    }

                    updateView();
                    setSortButtonCheck(mGetBookshelfParams.sort_type);
                }
                else
                {
                    //同じソートに対して行ったときは昇順降順
                    if (mSortType == 2) {
                        mSortDirAuthor = (mSortDirAuthor == 1) ? 2 : 1;
                    } else {
                        mSortDirAuthor = 1;//初回は昇順スタート
                    }

                    mSortType = 2;

                    updateView();
                    setSortButtonCheck(mSortType);
                }
                break;
            case R.id.recentMore:
                FragmentManager manager = getFragmentManager();
                FragmentTransaction transaction = manager.beginTransaction();
                Bundle mBundle = new Bundle( );
				mBundle.putBoolean("isGrid", mIsGrid);
				mBundle.putString("userName", mUserId);
                BookshelfRecentFragment mFragment = new BookshelfRecentFragment();
                mFragment.setArguments(mBundle);
                // Replaced without addToBackStack, unlike the edit screen, so Back does not return
                // to this fragment.
                transaction.replace(android.R.id.content, mFragment);
                transaction.commit();
                break;
            // Closes the slide menu with a 300 ms animation if open, then reloads; both branches
            // call updateView, which itself picks the online or offline path.
            case R.id.update:
                if(mIsOpenMenu){
                    closeMenu(300);
                }
                super.closeArrangementMenu();

                if( mIsOnLine ){
                    updateView();
                }
                else
                {
                    updateView();
                }
                break;
            default:
                break;
        }
    }

    /**
     * ストレージアクセス権限のリクエスト結果要求時処理(コールバック)
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 0:
                // Only the first result is checked, which belongs to READ_EXTERNAL_STORAGE, the
                // first permission in the request.
                if( grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    //権限許可時の処理
                    initView();
                    showBaseView();

                    updateRecentView();

                    //ユーザー情報があるので、View更新
                    if (mIsOnLine) {
                        updateView();
                    }

                    // 表示対象リスト更新
                    if (mIsOnLine) {
                        //オンライン
                        mLog.info("\u30aa\u30f3\u30e9\u30a4\u30f3\u3067\u3059\u3002");
                    } else {
                        mLog.info("\u30aa\u30d5\u30e9\u30a4\u30f3\u3067\u3059\u3002");
                        mItems = mSqlManager.getDownloadedItemsSortBuy(mSortDirBuy);
                        Toast.makeText(mContext, mContext.getString(R.string.ErrorMsg_3050), Toast.LENGTH_SHORT).show();
                    }

                    MainApplication mainapp = (MainApplication) getActivity().getApplication();
                    BookManageItem bookItem = mainapp.getExecContentsInfo();
                    ArrayList<BookManageItem> bookItemArray = new ArrayList<BookManageItem>();
                    bookItemArray.add(bookItem);

                    switch (mainapp.getExecMode()) {
                        case 1:
                            // AppExec起動時の処理
                            mainapp.setExecMode(0);
                            // When the book is already downloaded, the method returns here, so the
                            // mPermissionFlg reset below is not reached on this path.
                            if (mSqlManager.isDownloaded(bookItem)) {
                                return;
                            }

                            startDownload(bookItem, false);
                            break;
                        case 2:
                            mainapp.setExecMode(0);
                            String bookDirPath = Const.FilePath.getBookDirectory(mUserId, bookItem.getShopId());
                            String localVersion = Utility.CommonMethod.confirmBookDownloaded(bookDirPath, bookItem.getGoodsId());

                            if (localVersion != null) {
                                //書籍がローカルに存在する場合
                                mContentsType = bookItem.getPackageType();
                                bookItem.setVersion(localVersion);
                                mainapp.setExecContentsInfo(bookItem);
                                mainapp.setExecMode(2);
                                isUrlSchemeViewerLunch = true;
                            } else {
                                //書籍がローカルに存在しない場合
                                isExecViewer = true;
                                startDownload(bookItem, true);
                            }
                            break;
                        case 3:
                            mainapp.setExecMode(0);
                            isExecViewer = true;
                            startDownloadStreaming(bookItem);
                            break;
                        default:
                            // MyLibrary上からの通常起動時の処理
                            break;
                    }
                    MainApplication.mPermissionFlg = false;
                } else {
                    //権限拒否時の処理
                    MainApplication.mPermissionFlg = true;
                    sdAccessErrorDialog( getString(R.string.ErrorMsg_2004));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws the recent-book row from the enclosing fragment's mRecentItems; item IDs are simply
     * positions.
     */
    public class RecentGridAdapter extends BookshelfBaseAdapter
    {
        public RecentGridAdapter(Context context, String userId, String shopId)
        {
            super(context, userId, shopId);
        }

        @Override
        public int getCount()
        {
            return mRecentItems.size();
        }

        @Override
        public Object getItem(int position)
        {
            return mRecentItems.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        /**
         * Uses the ViewHolder pattern. Each call records the item's goods and shop IDs on the
         * holder, which onResume uses to find cells, then recomputes status, draws the cell in
         * grid style, and shows the thumbnail from the cache file or queues a load task.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent){

            ViewHolder holder = null;
            if (convertView == null) {
                convertView = BookshelfTopFragment.this.mInflater.inflate(R.layout.thumbnail, null);

                holder = new ViewHolder();
                holder.Thumbnail = (ImageView) convertView.findViewById(R.id.GridThumbnail);
                holder.ProgressBar = (ProgressBar) convertView.findViewById(R.id.BookLibrary_GridItem_ProgressBar);
                holder.Download = (ImageView) convertView.findViewById(R.id.BookLibrary_GridItem_Download);
                holder.Update = (ImageView) convertView.findViewById(R.id.BookLibrary_GridItem_Update);
                holder.DownloadStop = (ImageView) convertView.findViewById(R.id.BookLibrary_GridItem_Download_Stop);
                holder.Progress = (ProgressBar) convertView.findViewById(R.id.BookLibrary_GridItem_Progress);
                holder.Select = (CheckBox) convertView.findViewById(R.id.editTargetCheckBox);

                convertView.setTag(holder);
            } else {
                // convertViewが使いまわされている場合には、キャッシュされているholderを利用する
                holder = (ViewHolder) convertView.getTag();
                // 読み込み待ちのサムネイルタスクはキューから外す
                if (holder.ImageLoadTask != null) {
                    mImageLoadTaskQueue.remove(holder.ImageLoadTask);
                    holder.ImageLoadTask = null;
                }
            }

            BookManageItem item = mRecentItems.get(position);

            holder.goodsId = item.getGoodsId();
            holder.shopId = item.getShopId();

            // Status is recomputed on every bind so the cell and the decisions below reflect
            // current download state.
            item.setStatus(item.decideStatus(mUserId));

            BookshelfTopFragment.this.setDownloadPercent(item);

            // Always draws in grid form (true), whatever mIsGrid is, since the recent row is a
            // GridView.
            BookshelfBaseFragment.setBookView(true, holder, item, mIsEditFragment);

            // ステータスが変わる可能性が有る場合、サムネイルを改めてセットし直すため、リセットする。
            String fileName;
            // Cache file name is the goods ID plus the thumbnail's file suffix, for example
            // goodsId "123" with a .jpg thumbnail gives "123.jpg".
            fileName = item.getGoodsId() + "." + ImageManager.getSuffix(item.getThumbFileName());

            // For statuses 1 and 2 the cached thumbnail is deleted, so the code below finds no
            // file and queues a fresh load.
            if( item.getStatus() == 2
                    || item.getStatus() == 1 )
            {
                //古いキャッシュファイルは消す。
                File thumbnailCache = new File(getBookFilePath(), fileName);

                if(thumbnailCache.exists()) {
                    thumbnailCache.delete();
                }
            }

            //キャッシュ破棄
            try{
                // The previous bitmap is recycled before the view is reused to free its memory;
                // any exception, such as a drawable that is not a BitmapDrawable, is caught and
                // only logged.
                BitmapDrawable bd = (BitmapDrawable)holder.Thumbnail.getDrawable();
                if (bd != null && !bd.getBitmap().isRecycled()) {
                    bd.getBitmap().recycle();
                }
            }
            catch( Exception ex ){
                ex.printStackTrace();
            }

            // The drawable is cleared right after recycling so the view never draws a recycled
            // bitmap.
            holder.Thumbnail.setImageDrawable( null );

            File f = new File(getBookFilePath(), fileName);
            if(f.exists())
            {
                holder.Progress.setVisibility(View.INVISIBLE);

                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(f);
                    // Cached thumbnails are decoded synchronously on the UI thread using the
                    // shared opt options; the stream is closed in finally.
                    holder.Thumbnail.setImageBitmap(BitmapFactory.decodeStream(fis, null, opt));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } finally {
                    opt = null;
                    if (fis != null) {
                        try {
                            fis.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            else{
                holder.Progress.setVisibility(View.VISIBLE);

                holder.ImageLoadTask = new ImageLoadTask(item.getThumbFileName(), holder.Thumbnail, holder.Progress, item);

                // Only one task is started at a time: when the queue is empty the task is added
                // and run, otherwise it waits in the queue. On API 11+ executeOnExecutor uses the
                // thread pool, since plain execute runs tasks serially there.
                if (mImageLoadTaskQueue.size() < 1) {
                    mImageLoadTaskQueue.add(holder.ImageLoadTask);
                    if (Build.VERSION.SDK_INT >= 11){
                        holder.ImageLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
                    } else {
                        holder.ImageLoadTask.execute((Void[])null);
                    }
                } else {
                    // 既に実行中のImageDLTaskがある場合にはImageDLTaskQueueへ追加するのみとし
                    // ImageDLTaskの実行完了後にサムネイルDLを実行するようにする
                    // NOTE: 複数回のImageDLTask.execute()は実行時例外となるため。
                    mImageLoadTaskQueue.add(holder.ImageLoadTask);
                }
            }

            return convertView;
        }
    }
}
