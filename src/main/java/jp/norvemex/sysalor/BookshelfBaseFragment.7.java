package jp.norvemex.sysalor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;
import java.util.ArrayList;

import jp.norvemex.sysalor.adapter.BookshelfBaseAdapter;
import jp.norvemex.sysalor.bookshelf.R;
import jp.norvemex.sysalor.connect.GetBookshelfParams;
import jp.norvemex.sysalor.downloadservice.DownloadService;
import jp.norvemex.sysalor.model.AuthenticateInfo;
import jp.norvemex.sysalor.model.BookHistoryItem;
import jp.norvemex.sysalor.model.BookManageItem;
import jp.norvemex.sysalor.sqlite.SQLiteManager;
import jp.norvemex.sysalor.util.Const;
import jp.norvemex.sysalor.util.Utility;

import org.apache.log4j.Logger;

public class BookshelfBaseFragment extends Fragment implements ServiceConnection, View.OnClickListener
{
    public static class ViewHolder {
        String goodsId;
        String shopId;
        TextView Title;
        TextView Author;
        TextView AddDate;
        TextView Vol;
        ImageView Thumbnail;
        ImageView Download;
        ImageView DownloadStop;
        ImageView Update;
        ProgressBar ProgressBar;
        CheckBox Select;
        BookshelfBaseAdapter.ImageLoadTask ImageLoadTask;
        ProgressBar Progress;
    }

    // ログ
    protected static Logger mLog = null;

    // Context
    protected Context mContext;


    // ダウンロードサービス
    protected DownloadService mDownloadService;

    // SQLiteManager
    protected SQLiteManager mSqlManager;

    // 認証情報
    protected AuthenticateInfo mAuthInfo;

    // コンテンツタイプ
    protected int mContentsType;

    // 属性
    protected ArrayList<BookManageItem> mItems;
    protected GetBookshelfParams mGetBookshelfParams;
    protected String mShopId;
    protected boolean mIsOpenMenu = false;
    protected boolean mIsOpenArrangement = false;
    protected boolean mIsGrid = true;
    protected int mMainLayoutDefaultX = Integer.MAX_VALUE;
    protected RelativeLayout mMainLayout = null;
    protected GridView mRecentGridView = null;
    protected GridView mBaseGridView = null;
    protected ListView mBaseListView = null;

    // 最近読んだ本
    protected ArrayList<BookManageItem> mRecentItems = new ArrayList<BookManageItem>();

    // アダプタ
    protected BookshelfGridAdapter mBaseGridAdapter = null;
    protected BookshelfListAdapter mBaseListAdapter = null;

    protected boolean mIsEditFragment = false;

    protected String mUserId = "guest";

    private void setHistoryBookshelf(String contentId, String tmp_resumeinfo) {

        // 書籍IDを取得
        BookManageItem target = new BookManageItem();
        target.setGoodsId(contentId);
        target.setShopId(mShopId);
        target.setPackageType(mContentsType);


        String bookId = mSqlManager.getBookId(target);
        BookManageItem bookManageItem = mSqlManager.getNowBookManageData(bookId);

        BookHistoryItem bookHistoryItem = Utility.copyBookManageItemToBookHistoryItem(
                bookManageItem);
        bookHistoryItem.setResumeInfo(tmp_resumeinfo);

        if (mSqlManager.isExistDB(mShopId, contentId, mContentsType)) {
            // DBに履歴を保存する
            if(!mSqlManager.markReadBook(bookHistoryItem)){
                Utility.GetErrorDialog(mContext,getString(R.string.ErrorMsg_2001));
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        switch (requestCode) {
            case 1000:
                break;
            case 2000:
                if (!Utility.CommonMethod.isSdCanWrite(getActivity())) {
                    // アプリ終了
                    MainApplication mainapp = (MainApplication) getActivity().getApplication();
                    mainapp.setIsExitApplication(true);
                    getActivity().finish();
                }
                break;
            default:

                mDownloadService.setReadingBook(null);
                String contentId, resumeinfo;

                //　選択されているコンテンツID
                if (data != null) {
                    contentId = data.getStringExtra("contentId");
                    resumeinfo = data.getStringExtra("resumeinfo");


                    // 書籍IDを取得
                    BookManageItem target = new BookManageItem();
                    target.setGoodsId(contentId);
                    target.setShopId(mShopId);
                    target.setPackageType(mContentsType);

                    String bookId = mSqlManager.getBookId(target);
                    BookManageItem bookManageItem = mSqlManager.getNowBookManageData(bookId);

                    // 読書履歴を保存する
                    setHistoryBookshelf(contentId, resumeinfo);

                    String destPath = Const.FilePath.getEpubFile(
                            mUserId,
                            bookManageItem.getShopId(),
                            bookManageItem.getGoodsId(),
                            bookManageItem.getVersion()
                    );
                    File readFile = new File(destPath);
                    if (readFile.exists()) {
                        // epubを解凍したファイルを削除
                        DownloadService.deleteTempDirectory(
                                mUserId,
                                bookManageItem.getShopId(),
                                bookManageItem.getGoodsId()
                        );
                    }

                    // ビューアを閉じる時、ダウンロードキューの途中であった場合に処理を中断する
                    mDownloadService.exitViewingStreamingDownload(contentId, mShopId, mUserId);

                    // 次の巻が指定されている場合はストアの詳細画面へ
                    String contentNextIdurl = data.getStringExtra("contentnextId");
                    if (contentNextIdurl != null) {
                        toStoreShousai(contentNextIdurl);
                    }
                }

                // DLキューのチェック
                updateDownloadWaiting();

                // 一覧を更新
                if (mIsGrid) {
                    mBaseGridAdapter.notifyDataSetChanged();
                } else {
                    mBaseListAdapter.notifyDataSetChanged();
                }
                break;
        }
    }

    /**
     * ソートボタンのチェックを変更する
     *
     * @param sortType ソートタイプ
     */

    protected void setSortButtonCheck(int sortType) {

        int id = 0;
        switch (sortType) {
            case 1:
                id = (R.id.sort_title);
                break;
            case 2:
                id = (R.id.sort_author);
                break;
            case 3:
                id = (R.id.sort_buy);
                break;
            case 4:
                id = (R.id.sort_add);
                break;
            case 5:
                id = (R.id.sort_download);
                break;
            case 6:
                id = (R.id.sort_group_name);
                break;
            case 7:
                id = (R.id.sort_group_create);
                break;
        }

        View buttonOn = getActivity().findViewById(id);
        if (buttonOn instanceof ToggleButton) {
            ((ToggleButton) getActivity().findViewById(R.id.sort_buy)).setChecked(false);
            ((ToggleButton) getActivity().findViewById(R.id.sort_title)).setChecked(false);
            ((ToggleButton) getActivity().findViewById(R.id.sort_author)).setChecked(false);
            ((ToggleButton) getActivity().findViewById(R.id.sort_add)).setChecked(false);
            ((ToggleButton) getActivity().findViewById(R.id.sort_download)).setChecked(false);
            ((ToggleButton) getActivity().findViewById(R.id.sort_group_name)).setChecked(false);
            ((ToggleButton) getActivity().findViewById(R.id.sort_group_create)).setChecked(false);
            ((ToggleButton) buttonOn).setChecked(true);
        }
    }

    /**
     * クリック時に呼ばれるメソッド
     *
     * @param v 入力されたイベント
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            // 書籍検索の場合
            case R.id.searchButton:
                // ゲストログインの場合は制限するようにメッセージダイアログの表示する
                if (mUserId.equals("guest")) {
                    closeArrangementMenu();
                    Utility.GetErrorDialog(mContext, getActivity().getString(R.string.ErrorMsgForGuest));
                } else {
                    // 書籍検索画面を表示する
                    FragmentTransaction searchTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    Fragment bookshelfSearchFragment = new BookshelfSearchFragment();
                    searchTransaction.replace(android.R.id.content, bookshelfSearchFragment, "BookshelfSearchFragment");
                    searchTransaction.addToBackStack(null);
                    searchTransaction.commit();
                }

                break;
            // 左上のメニューを表示する場合
            case R.id.topLeftButton:
                // 最初だけ初期値をセットする
                Rect rect = new Rect();
                mMainLayout.getGlobalVisibleRect(rect);
                if (mMainLayoutDefaultX == Integer.MAX_VALUE) {
                    mMainLayoutDefaultX = rect.centerX();
                }

                // 初期値のままならスライドメニューを初期設定にする
                if (rect.centerX() == mMainLayoutDefaultX) {
                    setSlideMenuDefault();
                }

                // 他の左上のパネルが開いている場合は何もしない
                if (mIsOpenArrangement) {
                    return;
                }

                // 開いている場合は閉じる。閉じている場合は開く。
                if (mIsOpenMenu) {
                    closeMenu(300);
                } else {
                    openMenu(300);
                }
                break;


            // リスト表示の場合
            case R.id.modeList:

                Fragment prevFragment = getActivity().getSupportFragmentManager().findFragmentByTag("BookshelfGroupListFragment");
                if (!(prevFragment instanceof BookshelfGroupListFragment)) {

                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    mIsGrid = false;
                    SharedPreferences.Editor edit = pref.edit();
                    edit.putBoolean("IsGrid", mIsGrid);
                    edit.commit();

                    // 本棚表示
                    showBaseView();
                }
                break;

            // グリッド表示の場合
            case R.id.modeGrid:
                Fragment prevFragment2 = getActivity().getSupportFragmentManager().findFragmentByTag("BookshelfGroupListFragment");
                if (!(prevFragment2 instanceof BookshelfGroupListFragment)) {
                    SharedPreferences pref2 = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    mIsGrid = true;
                    SharedPreferences.Editor edit2 = pref2.edit();
                    edit2.putBoolean("IsGrid", mIsGrid);
                    edit2.commit();


                    // 本棚表示
                    showBaseView();
                }
                break;
        }
    }


    /**
     * 暗号化キーエラー時のダイアログ
     */
    protected void GetContentsErrorDialog() {
        AlertDialog.Builder notAbleToGetContentsKey = new AlertDialog.Builder(getActivity());
        notAbleToGetContentsKey.setMessage(getActivity().getString(R.string.ErrorMsgCheckContents));
        notAbleToGetContentsKey.setPositiveButton(
                getActivity().getString(R.string.ErrorMsgOk), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        notAbleToGetContentsKey.setCancelable(true);
        AlertDialog notAbleToGetContentsKeyDialog = notAbleToGetContentsKey.create();
        notAbleToGetContentsKeyDialog.show();
    }


    /**
     * Messageダイアログを表示する
     */
    protected void getMessageDialog(final String messagetext, final String messageurl) {


        mLog.info("SHOWN ALERT DIALOG");

        String t = "Bookyは6月で終了致します。詳しくはサービスサイトにてご確認下さい。";


        boolean notmore = false;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        notmore = prefs.getBoolean("notMoreDialog", false);


        if (!notmore) {
            // ダイアログ設定を構築
            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            // ダイアログメッセージを設定
            alertDialogBuilder.setMessage(Html.fromHtml(t));
            String MessageUrl = messageurl;

            // URLがない場合はOKボタンのみ
            if (Utility.isNullOrEmpty(messageurl)) {
                alertDialogBuilder.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                return;
                            }
                        });

                // 次からは表示しないボタン
                alertDialogBuilder.setNeutralButton("次回から表示しない",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean("notMoreDialog", true);
                                editor.commit();

                            }
                        });



            } else {
                // ダイアログの「はい」ボタンを押したときの処理

                alertDialogBuilder.setPositiveButton("はい",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                Uri uri = Uri.parse(MessageUrl);
                                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(i);
                                getActivity().overridePendingTransition(0, 0);
                            }
                        });
                // いいえボタン
                alertDialogBuilder.setNeutralButton("いいえ",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                return;
                            }
                        });

                // 次からは表示しないボタン
                alertDialogBuilder.setNegativeButton("次回から表示しない",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean("notMoreDialog", true);
                                editor.commit();

                            }
                        });

            }

            // ダイアログモーダルを設定
            alertDialogBuilder.setCancelable(true);
            // ダイアログボックスを作成

            AlertDialog  alertDialog = alertDialogBuilder.create();
            // ダイアログボックスを表示

            alertDialog.show();
            TextView tmptext = null;
            tmptext = (TextView) alertDialog.findViewById(android.R.id.message);
            tmptext.setMovementMethod(LinkMovementMethod.getInstance());

        }
    }

    /**
     * 年齢制限ダイアログを表示
     */
    protected void getAgelimitDialog(int lunchmode, BookManageItem item) {
        // ダイアログ設定を構築
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(getActivity().getString(R.string.app_title));

        // ダイアログメッセージを設定
        alertDialogBuilder.setMessage(
                getActivity().getString(R.string.restrict_years_old)
        );

        // ダイアログの「はい」ボタンを押したときの処理
        final int mLunchmode = lunchmode;
        final BookManageItem mItem = item;
        alertDialogBuilder.setPositiveButton(getActivity().getString(R.string.hai),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // ビューアを起動する
                        startViewerActivity(mLunchmode, mItem);
                    }
                });
        // いいえボタン
        alertDialogBuilder.setNegativeButton(getActivity().getString(R.string.iie),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // ダイアログを閉じる場合
                        return;
                    }
                });

        // ダイアログモーダルを設定
        alertDialogBuilder.setCancelable(false);

        // ダイアログボックスを作成
        AlertDialog alertDialog = alertDialogBuilder.create();

        // ダイアログボックスを表示
        alertDialog.show();
    }

    /***
     *  本棚画面にDL中かどうかﾌﾗｸﾞをｾｯﾄする
     * @param item
     * @param isDownloadWaiting
     * @param bookStatus
     */
    private void setSynchroStatusToBookshelfTopPage(BookManageItem item, Boolean isDownloadWaiting, int bookStatus) {
        Fragment searchFragment = getActivity().getSupportFragmentManager().findFragmentByTag("BookshelfSearchFragment");

        // 検索画面の場合は何もしない
        if (searchFragment instanceof BookshelfSearchFragment) {
        } else {
            // 本棚画面の場合
            Fragment topFragment = getActivity().getSupportFragmentManager().findFragmentByTag("BookshelfTopFragment");
            if (topFragment instanceof BookshelfTopFragment) {
                // 最近読んだ本Adapterが表示されている場合は、最近読んだ本のﾘｽﾄも変更する。
                if (mRecentItems != null && mRecentItems.size() > 0) {
                    for (int i = 0; i < mRecentItems.size(); i++) {
                        if (mRecentItems.get(i).getGoodsId().equals(item.getGoodsId()) &&
                                mRecentItems.get(i).getShopId().equals(item.getShopId())) {
                            mRecentItems.get(i).setDownloadWaiting(isDownloadWaiting);
                            mRecentItems.get(i).setStatus(bookStatus);

                            for (int index = 0;
                                 index < mRecentGridView.getChildCount(); index++) {
                                View recentView = mRecentGridView.getChildAt(index);

                                if (recentView != null &&
                                        ((ViewHolder) recentView.getTag()).goodsId.equals(item.getGoodsId()) &&
                                        ((ViewHolder) recentView.getTag()).shopId.equals(item.getShopId())) {
                                    ViewHolder recentHolder = (ViewHolder) recentView.getTag();
                                    setBookView(true, recentHolder, mRecentItems.get(i), mIsEditFragment);
                                    break;
                                }
                            }
                            break;
                        }
                    }
                }

                // mItemsが存在しない場合は、表示するリストがないためここで処理を抜ける
                if (mItems == null || mItems.size() <= 0) {
                    return;
                }

                for (int i = 0; i < mItems.size(); i++) {
                    // 該当の本を見つけた場合
                    if (mItems.get(i).getGoodsId().equals(item.getGoodsId()) &&
                            mItems.get(i).getShopId().equals(item.getShopId())) {
                        mItems.get(i).setDownloadWaiting(isDownloadWaiting);
                        mItems.get(i).setStatus(bookStatus);

                        if (mIsGrid) {
                            for (int index = 0;
                                 index < mBaseGridView.getChildCount(); index++) {
                                View view = mBaseGridView.getChildAt(index);
                                if (view != null &&
                                        ((ViewHolder) view.getTag()).goodsId.equals(item.getGoodsId()) &&
                                        ((ViewHolder) view.getTag()).shopId.equals(item.getShopId())) {
                                    ViewHolder holder = (ViewHolder) view.getTag();
                                    setBookView(mIsGrid, holder, mItems.get(i), mIsEditFragment);
                                    break;
                                }
                            }
                        } else {
                            for (int index = 0;
                                 index < mBaseListView.getChildCount(); index++) {
                                View view = mBaseListView.getChildAt(index);
                                if (view != null &&
                                        ((ViewHolder) view.getTag()).goodsId.equals(item.getGoodsId()) &&
                                        ((ViewHolder) view.getTag()).shopId.equals(item.getShopId())) {
                                    ViewHolder holder = (ViewHolder) view.getTag();
                                    setBookView(mIsGrid, holder, mItems.get(i), mIsEditFragment);
                                    break;
                                }
                            }
                        }

                        break;
                    }
                }
            }
        }
    }


    // フォントの上書き（現在は何も変更しない）
    protected void overrideFonts(final Context context, final View v) {
        try {
            if (v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) v;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    View child = vg.getChildAt(i);
                }

            }else if (v instanceof EditText ) {

            } else if (v instanceof TextView ) {

            } else if (v instanceof Button) {

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected AlertDialog set_dialog_font(Context context, AlertDialog alertDialog){
        alertDialog.setOnShowListener(new AlertDialog.OnShowListener() {
            @Override
            public void onShow( DialogInterface alert) {
                View decor = ((AlertDialog) alert).getWindow().getDecorView();
                ListView listView = ((AlertDialog) alert).getListView();
                if (listView != null) {
                    final ListAdapter originalAdapter = listView.getAdapter();
                    listView.setAdapter(new ListAdapter() {

                        @Override
                        public int getCount() {
                            return originalAdapter.getCount();
                        }

                        @Override
                        public Object getItem(int id) {
                            return originalAdapter.getItem(id);
                        }

                        @Override
                        public long getItemId(int id) {
                            return originalAdapter.getItemId(id);
                        }

                        @Override
                        public int getItemViewType(int id) {
                            return originalAdapter.getItemViewType(id);
                        }

                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            View view = originalAdapter.getView(position, convertView, parent);
                            ((TextView) view).setTextSize(16);
                            ((TextView) view).setGravity(0x00000011);
                            return view;
                        }

                        @Override
                        public int getViewTypeCount() {
                            return originalAdapter.getViewTypeCount();
                        }

                        @Override
                        public boolean hasStableIds() {
                            return originalAdapter.hasStableIds();
                        }

                        @Override
                        public boolean isEmpty() {
                            return originalAdapter.isEmpty();
                        }
                        @Override
                        public boolean areAllItemsEnabled() {
                            return originalAdapter.areAllItemsEnabled();
                        }

                        @Override
                        public boolean isEnabled(int position) {
                            return originalAdapter.isEnabled(position);
                        }
                        @Override
                        public void registerDataSetObserver(DataSetObserver observer) {

                        }

                        @Override
                        public void unregisterDataSetObserver(DataSetObserver observer) {

                        }

                    });
                }

            }
        });
        return alertDialog;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        MainApplication.mPermissionFlg = false;
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // 許諾された時の処理

            // オートログイン
            autoLogin();

            if (mGetBookshelfParams == null) {
                // パラメータセット
                mGetBookshelfParams = new GetBookshelfParams();
                // 端末種別パラメータセット
                mGetBookshelfParams.device = Utility.getDeviceType(mContext);
                // 本棚モードパラメータセット // NOTE: 指定なし(0)でセット。
                mGetBookshelfParams.bookshelfmode = 0;
                mGetBookshelfParams.shopid = mShopId;
                // ソート順のパラメータセット
                mGetBookshelfParams.sort_type = 3;
                mGetBookshelfParams.sort_dir = 2;


            }

            MainApplication mainapp = (MainApplication) getActivity().getApplication();
            mAuthInfo = mainapp.getLoginInfo();
            if (mAuthInfo != null) {
                // 認証情報が存在した場合
                mUserId = mAuthInfo.getDrmServerId();
                mShopId = mAuthInfo.getShopId();
                mGetBookshelfParams.shopid = mShopId;
                mSqlManager = new SQLiteManager(mContext, mUserId);
                ((MainApplication) getActivity().getApplication()).setSQLiteManager(mSqlManager);
            } else {
                // 認証情報が存在しなかった場合
                // ゲストログイン or 未ログインとして処理を続行する
                mAuthInfo = new AuthenticateInfo();
                mAuthInfo.setDrmServerId("guest");
                mAuthInfo.setShopId("2");
                mainapp.setLoginInfo(mAuthInfo);
                mUserId = mAuthInfo.getDrmServerId();
                mShopId = mAuthInfo.getShopId();
                mGetBookshelfParams.shopid = mShopId;
                mSqlManager = new SQLiteManager(mContext, mUserId);
                ((MainApplication) getActivity().getApplication()).setSQLiteManager(mSqlManager);
            }

            // 店舗ロゴ設定
            ImageView mImageView = (ImageView) getActivity().findViewById(R.id.imageLogo);

            switch (Integer.parseInt(((MainApplication) getActivity().getApplication()).getLoginInfo().getShopId())) {
                case 0:
                    mImageView.setImageResource(R.drawable.logo);
                    break;
                case 1:
                    mImageView.setImageResource(R.drawable.logo);
                    break;
                case 2:
                    mImageView.setImageResource(R.drawable.logo);
                    break;
                case 3:
                    mImageView.setImageResource(R.drawable.edionbooky_logo_186x68_);
                    break;
                default:
                    break;
            }

        }
    }
}
