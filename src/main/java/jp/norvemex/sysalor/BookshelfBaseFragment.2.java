package jp.norvemex.sysalor;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.View;
import android.widget.Toast;
import java.util.ArrayList;
import jp.norvemex.sysalor.bookshelf.R;
import jp.norvemex.sysalor.connect.ConnectTaskLoaders;
import jp.norvemex.sysalor.connect.GetBookshelfParams;
import jp.norvemex.sysalor.connect.TaskResult;
import jp.norvemex.sysalor.model.AuthenticateInfo;
import jp.norvemex.sysalor.model.BookManageItem;
import jp.norvemex.sysalor.model.BookshelfParentItem;
import jp.norvemex.sysalor.model.ContentKeyAcquisitionInfo;
import jp.norvemex.sysalor.model.ShopMessageItem;
import jp.norvemex.sysalor.sqlite.SQLiteManager;
import jp.norvemex.sysalor.util.CustomException;
import jp.norvemex.sysalor.util.Utility;

import org.apache.log4j.Logger;

public class BookshelfBaseFragment extends Fragment implements
        ServiceConnection, View.OnClickListener {

    protected Context mContext;
    protected static Logger mLog = null;

    protected GetBookshelfParams mGetBookshelfParams;
    protected ArrayList<BookManageItem> mItems;
    protected int mTotalResults;
    protected int mStartIndex;
    protected int mResults;

    protected SQLiteManager mSqlManager;
    protected AuthenticateInfo mAuthInfo;
    ProgressDialogFragment mProgressDlg;

    protected boolean mIsGrid = true;
    protected BookshelfGridAdapter mBaseGridAdapter = null;

    protected boolean isExecViewer = false;

    protected String mUserId = "guest";

    protected LoaderManager.LoaderCallbacks<TaskResult> GetBookshelfCallbacks = new LoaderManager.LoaderCallbacks<TaskResult>() {

        private final String TAG = "BookshelfTopFragment#GetBookshelfCallbacks";

        @Override
        public Loader<TaskResult> onCreateLoader(int id, Bundle bundle) {
            if (mGetBookshelfParams.start == 1) {
                mItems.clear();
            }
            return new ConnectTaskLoaders.BookShelfApiTaskLoader(mContext,
                    mAuthInfo.getSessionId(), mGetBookshelfParams);
        }

        @Override
        public void onLoadFinished(Loader<TaskResult> loader, TaskResult data) {

            try {

                if (data.getException() != null) {
                    closeProgress();
                    unfixScreen();
                    Utility.printStackTrace(mLog, data.getException());
                    Toast.makeText(mContext,
                            mContext.getString(R.string.ErrorMsg_3050),
                            Toast.LENGTH_SHORT).show();
                } else {
                    BookshelfParentItem info;
                    try {
                        info = BookshelfParentItem.fromResponse(
                                data.getResponse());
                        Log.d(TAG, "GetBookshelfCallbacks get data.");
                    } catch (CustomException e) {

                        e.printStackTrace();
                        e.outputErrorInfo(mLog);
                        closeProgress();
                        // 画面ロック解除
                        unfixScreen();
                        // 詳細エラーメッセージ表示
                        Utility.GetErrorDialog(mContext,
                                mContext.getString(R.string.ErrorMsgResponse));
                        return;
                    }

                    // 本棚からの返り値が正常か判断（本棚API実行時エラーか本棚APIがエラーになっているか）
                    if (info == null) {
                        closeProgress();
                        // 画面ロック解除
                        unfixScreen();
                        mLog.error("本棚APIエラー *** 本棚APIからnullが返ってきています。サーバーが止まっていませんか？");
                        // エラーダイアログ表示
                        Utility.GetErrorDialog(mContext,
                                mContext.getString(R.string.ErrorMsg_3010));
                    } else if (info.getErrorCode() != null) {
                        // ログインエラー
                        closeProgress();
                        // 画面ロック解除
                        unfixScreen();
                        String errorCode = info.getErrorCode();
                        mLog.error("本棚APIエラー *** ErrorCode:"
                                + errorCode);
                        Intent loginIntent = new Intent(mContext,
                                BookshelfLoginActivity.class);
                        startActivityForResult(loginIntent, 0);
                        // 画面遷移アニメーションを無くす
                        getActivity().overridePendingTransition(0, 0);
                    } else {
                        // エラーではなかった場合
                        // 一覧とテーブルへの格納
                        // ショップメッセージの出力判断
                        if (!(getActivity().getSupportFragmentManager().findFragmentByTag("BookshelfSearchFragment") instanceof BookshelfSearchFragment) && getActivity().getSupportFragmentManager().findFragmentByTag("BookshelfTopFragment") instanceof BookshelfTopFragment || getActivity().getSupportFragmentManager().findFragmentByTag("BookshelfRecommendFragment") instanceof BookshelfRecommendFragment) {
                            MainApplication mainapp = (MainApplication) getActivity().getApplication();
                            ShopMessageItem shopMessage = (ShopMessageItem) info.getShopMessageItems().get(0);
                            if (!mainapp.isShowedShopMessage()) {
                                mainapp.setIsShowedShopMessage(true);
                                getMessageDialog(shopMessage.getMessageText(), shopMessage.getUrl());
                            }
                        }
                        // 取得件数等の取得
                        mTotalResults = info.getSearchTotalResult();
                        mResults = info.getResults();
                        mStartIndex = info.getSearchStartIndex();

                        // 本棚情報をBookManageItemに変換
                        if(mItems.size() == 0){
                            mItems = Utility.copyBookshelfParentItemToBookManageItem(
                                    info);
                        } else {
                            mItems.addAll(Utility.copyBookshelfParentItemToBookManageItem(
                                    info));
                        }

                        // 本棚情報をＤＢに登録
                            if (!mSqlManager.insertNewBook(mItems)) {
                                // 失敗した場合はエラーダイアログを表示
                                Utility.GetErrorDialog(mContext,
                                        getString(R.string.ErrorMsg_2001));
                            }
                            for (int i = 0; i < mItems.size(); i++) {
                                BookManageItem item = mItems.get(i);
                                item.setBookId(
                                        mSqlManager.getBookId(item));
                            }

                        // ビューアが起動されるときは続けてインジケーターを表示する必要があるため
                        if (isExecViewer && mProgressDlg != null) {
                            // progressDialogはnullではないので閉じない
                            isExecViewer = false;
                        } else {
                            // ProgressDialog表示中の場合終了
                            closeProgress();
                            // 画面ロック解除
                            unfixScreen();
                        }
                        updateDownloadWaiting();

                        // ＵＩの更新
                        if (mIsGrid) {
                            mBaseGridAdapter.notifyDataSetChanged();
                        } else {
                            mBaseListAdapter.notifyDataSetChanged();
                            if (getActivity()
                                    .getSupportFragmentManager()
                                    .findFragmentByTag("BookshelfSearchFragment") instanceof BookshelfSearchFragment) {
                                if (mItems.size() <= 0) {
                                    Utility.GetErrorDialog(mContext,
                                            mContext.getString(R.string.result_0));
                                }
                            }
                        }

                        if (!((BookshelfFragmentActivity) getActivity()).getAutoState()) {
                            // 端末の時刻自動モードがOFFの場合の警告メッセージ
                            ((BookshelfFragmentActivity) getActivity()).autoTimeErrorDialog(getString(R.string.ErrorMsg_2006));
                        }
                    }
                }
            } catch (Exception e) {
                closeProgress();
            }

        }

        @Override
        public void onLoaderReset(Loader<TaskResult> loader) {
        }

    };

    protected LoaderManager.LoaderCallbacks<TaskResult> GetContentsKeyCallbacks =
            new LoaderManager.LoaderCallbacks<TaskResult>() {

        private final String TAG = "BookshelfBaseFragment#GetContentsKeyCallbacks";
        private BookManageItem selectedItem = null;
        private boolean isProgressive = false;
        private boolean isStreaming = false;

        @Override
        public Loader<TaskResult> onCreateLoader(int id, Bundle args) {
            selectedItem = args.getParcelable("bookItem");
            isProgressive = args.getBoolean("isProgressive", false);
            isStreaming = args.getBoolean("isStreaming", false);
            return new ConnectTaskLoaders.ContentKeyAcquisitionApiTaskLoader(
                    mContext,
                    selectedItem.getShopId(),
                    mUserId,
                    selectedItem.getGoodsId(),
                    1,
                    selectedItem.getPackageType(),
                    selectedItem.getPackageId());
        }

        @Override
        public void onLoadFinished(Loader<TaskResult> loader, TaskResult data) {
            try {
                if(data.getException() != null){
                    closeProgress();
                    unfixScreen();
                    Utility.printStackTrace(mLog, data.getException());
                    Toast.makeText(mContext, mContext.getString(R.string.ErrorMsg_3040), Toast
                            .LENGTH_SHORT).show();
                } else {
                    ContentKeyAcquisitionInfo info;
                    try {
                        info = ContentKeyAcquisitionInfo.fromResponse(data.getResponse());
                        Log.d(TAG, "GetContentsKeyCallbacks get data.");
                    } catch (Exception e) {
                        e.printStackTrace();
                        mLog.error(TAG);
                        Utility.printStackTrace(mLog, e);
                        closeProgress();
                        // 画面ロック解除
                        unfixScreen();
                        // 詳細エラーメッセージ表示
                        Utility.GetErrorDialog(mContext, mContext.getString(R.string.ErrorMsgResponse));
                        return;
                    }

                    if(info.getResponseStatus() == 0){
                        // コンテンツキーとIVを取得
                        String key = info.getContentsKey();
                        String iv = info.getContentsIV();
                        String ckData = key + "," + iv;

                        selectedItem.setCKData(ckData);
                        // コンテンツキーデータをDBに設定
                        if (!mSqlManager.setContentsKey(selectedItem.getShopId(),
                                selectedItem.getGoodsId(),
                                selectedItem.getPackageType(),
                                ckData)) {
                            // 失敗した場合はエラーダイアログを表示
                            Utility.GetErrorDialog(mContext,
                                    getString(R.string.ErrorMsg_2001));
                        }

                        Bundle distributionInfoParams = new Bundle();
                        distributionInfoParams.putParcelable("bookItem",
                                selectedItem);
                        distributionInfoParams.putBoolean("isProgressive",
                                isProgressive);
                        distributionInfoParams.putBoolean("isStreaming",
                                isStreaming);
                        distributionInfoParams.putString("contentsKey",
                                ckData);

                        // 配信情報取得APIを実行
                        getActivity().getSupportLoaderManager().destroyLoader(3);
                        getActivity().getSupportLoaderManager().initLoader(
                                3,
                                distributionInfoParams,
                                GetDistributionInfoCallbacks);
                        getActivity().getSupportLoaderManager().destroyLoader(2);
                    } else {
                        // 状態が正常（status == 0）以外の場合
                        getActivity().getSupportLoaderManager().destroyLoader(2);
                        mLog.error(TAG);
                        mLog.error("コンテンツ鍵の取得に失敗しました。");
                        mLog.error("処理結果：" + info.getResponseStatus());
                        mLog.error("エラーコード：" + info.getErrorCode());
                        mLog.error("対象商品ID：" + selectedItem.getGoodsId());
                        mLog.error("対象書店ID：" + selectedItem.getShopId());
                        // ProgressDialog表示中の場合終了
                        closeProgress();
                        // 画面ロック解除
                        unfixScreen();
                        Toast.makeText(mContext, mContext.getString(R.string.ErrorMsg_3040), Toast
                                .LENGTH_SHORT).show();
                        // 取得失敗として状態を更新
                        selectedItem.setStatus(4);
                    }
                }
            } catch (Exception e) {
                closeProgress();
            }
        }

        @Override
        public void onLoaderReset(Loader<TaskResult> loader) {

        }
    };

    protected LoaderManager.LoaderCallbacks<TaskResult> CheckReadCountContentsKeyCallbacks =
            new LoaderManager.LoaderCallbacks<TaskResult>() {

        private final String TAG = "BookshelfBaseFragment#CheckReadCountContentsKeyCallbacks";
        private BookManageItem selectedItem = null;

        @Override
        public Loader<TaskResult> onCreateLoader(int id, Bundle args) {
            selectedItem = args.getParcelable("bookItem");
            Log.d("TAG", selectedItem.getTitle());
            return new ConnectTaskLoaders.ContentKeyAcquisitionApiTaskLoader(
                    mContext,
                    selectedItem.getShopId(),
                    mUserId,
                    selectedItem.getGoodsId(),
                    1,
                    selectedItem.getPackageType(),
                    selectedItem.getPackageId());
        }

        @Override
        public void onLoadFinished(Loader<TaskResult> loader, TaskResult data) {


            try {
                if(data.getException() != null){
                    closeProgress();
                    unfixScreen();
                    Utility.printStackTrace(mLog, data.getException());
                    Toast.makeText(mContext, mContext.getString(R.string.ErrorMsg_3040), Toast
                            .LENGTH_SHORT).show();
                } else {
                    ContentKeyAcquisitionInfo info;
                    try {
                        info = ContentKeyAcquisitionInfo.fromResponse(data.getResponse());
                        Log.d(TAG, "CheckReadCountContentsKeyCallbacks get data.");
                    } catch (Exception e) {
                        e.printStackTrace();
                        mLog.error(TAG);
                        Utility.printStackTrace(mLog, e);
                        closeProgress();
                        // 画面ロック解除
                        unfixScreen();
                        // 詳細エラーメッセージ表示
                        Utility.GetErrorDialog(mContext,
                                mContext.getString(R.string.ErrorMsgResponse));
                        return;
                    }

                    if(info.getResponseStatus() == 0){
                        mLog.info("3の倍数なのでコンテンツキーを確認しましたが問題ありませんでした。");

                        String ckData = info.getContentsKey() + "," + info.getContentsIV();

                        // コンテンツキーデータをDBに設定
                        if (!mSqlManager.setContentsKey(selectedItem.getShopId(),
                                selectedItem.getGoodsId(),
                                selectedItem.getPackageType(),
                                ckData)) {
                            // 失敗した場合はエラーダイアログを表示
                            Utility.GetErrorDialog(mContext,
                                    getString(R.string.ErrorMsg_2001));
                        }
                        selectedItem.setCKData(ckData);

                        // ProgressDialog表示中の場合終了
                        closeProgress();
                        // 画面ロック解除
                        unfixScreen();
                        getActivity().getSupportLoaderManager().destroyLoader(4);
                        checkInfoBeforeStartViewer(0, selectedItem);

                    } else {
                        // 状態が正常（status == 0）以外の場合
                        getActivity().getSupportLoaderManager().destroyLoader(4);
                        mLog.error("3の倍数なのでコンテンツキーを確認したところ問題がありました。");
                        mLog.error(TAG);
                        mLog.error("コンテンツ鍵の取得に失敗しました。");
                        mLog.error("エラー番号：" + info.getErrorCode());
                        mLog.error("対象商品ID：" + selectedItem.getGoodsId());
                        mLog.error("対象書店ID：" + selectedItem.getShopId());

                        // ProgressDialog表示中の場合終了
                        closeProgress();
                        // 画面ロック解除
                        unfixScreen();

                        // コンテンツキーデータをDBから削除
                        if (!mSqlManager.deleteContentsKey(selectedItem.getShopId(),
                                selectedItem.getGoodsId())) {
                            Utility.GetErrorDialog(mContext,
                                    getString(R.string.ErrorMsg_2001));
                        }

                        Toast.makeText(mContext, mContext.getString(R.string.ErrorMsg_3040), Toast
                                .LENGTH_SHORT).show();

                    }
                }

            } catch (Exception e) {
                closeProgress();
            }

        }

        @Override
        public void onLoaderReset(Loader<TaskResult> loader) {

        }
    };

    protected BookshelfListAdapter mBaseListAdapter = null;
}
