package jp.norvemex.sysalor;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import jp.norvemex.sysalor.adapter.BookshelfBaseAdapter;
import jp.norvemex.sysalor.bookshelf.R;
import jp.norvemex.sysalor.connect.ConnectManager;
import jp.norvemex.sysalor.connect.GetBookshelfParams;
import jp.norvemex.sysalor.downloadservice.DownloadService;
import jp.norvemex.sysalor.model.AuthenticateInfo;
import jp.norvemex.sysalor.model.BookManageItem;
import jp.norvemex.sysalor.sqlite.SQLiteManager;
import jp.norvemex.sysalor.util.Const;
import jp.norvemex.sysalor.util.Utility;

import org.apache.log4j.Logger;

public class BookshelfBaseFragment extends Fragment implements ServiceConnection, View.OnClickListener {

	//Menu内のログアウトPreferenceキー
	private static final String LOGOUT_PREF_KEY = "logoutPref";

	//Arrangement内の年齢制限Preferenceキー
	private static final String RESTRICT_PREF_KEY = "restrictPref";

    //Arrangement内のReaderViewerPluginモード選択用Preferenceキー
    private static final String VIEWERMODEISPLUGIN_PREF_KEY = "viewerModeisPlugin";

	//ロガー
	protected static Logger mLog = null;
	
	private static BitmapFactory.Options opt;
	
    //Progress保持用
    public static class ProgressDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState){
            ProgressDialog dialog = new ProgressDialog(getActivity());
            dialog.setCanceledOnTouchOutside(false);
            dialog.setMessage(getArguments().getString("message"));
            return dialog;
        }
    }
    ProgressDialogFragment mProgressDlg;
    
	//Menu,Arrangement Layout上table折り畳み制御用フラグ
	protected boolean mIsOpenMenu = false;
	protected boolean mIsOpenArrangement = false;
	protected boolean mIsGrid = true;

	//ブックシェルフ構築用Infoを取得したかどうかのフラグ
	protected boolean mIsBookInfoAdded = false;
	
	//端末のディスプレイの幅と高さ
	protected int mDisplayWidth = 0;
	protected int mDisplayHeight = 0;
	//Main Layoutの左横座標位置
	protected int mMainLayoutDefaultX = Integer.MAX_VALUE;
	//Main Layoutオブジェクト
	protected RelativeLayout mMainLayout = null;
	protected LinearLayout mMenuLayout = null;
	protected int mMenuMoveWidth = 0;
	
	protected ScrollView mArrangementLayout = null;
	protected int mArrangementMoveWidth = 0;
	
	//表示グリッド
	protected GridView mRecentGridView = null;
	protected GridView mBaseGridView = null;
	protected ListView mBaseListView = null;
	//グリッドの列数と行数
	protected int mGridColums;
	protected int mGridRows;
	//最新の書籍情報格納用Collection
	protected ArrayList<BookManageItem> mRecentItems = new ArrayList<BookManageItem>();
	//最新の書籍Gridエリア用Adapter
	protected BookshelfTopFragment.RecentGridAdapter mRecentGridAdapter = null;
	//書棚エリアGridエリア用Adapter
	protected BookshelfGridAdapter mBaseGridAdapter = null;
	//書棚エリアListエリア用Adapter
	protected BookshelfListAdapter mBaseListAdapter = null;
    protected ListView mMenuList = null;

	//オンライン接続状態(初期化時はOFFLINE)
	protected boolean mIsOnLine = false;
	
	//編集機能ありどうかのフラグ
	protected boolean mIsEditFragment = false;

    //本棚エリアの対象Item情報格納配列
    protected ArrayList<BookManageItem> mItems = null;
	
    //選択中の本Item
    protected BookManageItem mSelectedItem = null;

    protected boolean isExecViewer = false;  // サンプル起動のロックフラグ

    //ビューア起動中フラグ
    protected boolean isStartingViewer = false;

    //サーバーから取得したShopID
    protected String mShopId;
    
    //サーバーから取得したSubscriptionId
    protected String mSubscriptionId;
    
    //サーバーから取得したコンテンツID
    protected String mContentsId;
    
    //サーバーから取得したコンテンツタイプ
    protected int mContentsType;
    
    // サーバーから取得したStartIndex
    protected int mStartIndex;

    // サーバーから取得したResult
    protected int mResults;

    // サーバーから取得したTotalResult
    protected int mTotalResults;
    
    // 本棚取得時のPostParameter
    protected GetBookshelfParams mGetBookshelfParams;

    //URL接続管理
    protected ConnectManager mConnectManager;

    //SQLite管理
    protected SQLiteManager mSqlManager;

    // 削除書籍件数カウンタ
    protected int mDeleteCount;

    //選択状態情報格納配列
    protected ArrayList<Boolean> mItemSelection;
    
    // DownloadService
    protected DownloadService mDownloadService;

    // ログインユーザーID
    protected String mUserId = "guest";
    
    // View保持用
    public static class ViewHolder {
		// ThumbnailImage
		ImageView Thumbnail;

		// Selectボタン
		CheckBox Select;

		// Downloadボタン
		ImageView Download;

		//Downloadstopボタン
		ImageView DownloadStop;
		
		// Updateボタン
		ImageView Update;

		// Progressバー
		ProgressBar Progress;
		
		// Now Downloadingバー
		ProgressBar ProgressBar;

		// Volume
		TextView Vol;

		// AddDate
		TextView AddDate;

		// Title
		TextView Title;

		// Authorname
		TextView Author;
		
		//ThumbnailImageのLoadタスク保持用
		BookshelfBaseAdapter.ImageLoadTask ImageLoadTask;

		String goodsId, shopId;
	};

    protected LayoutInflater mInflater;
    protected Intent intentDownloadService =  null;
    
    protected int mAge = 0;

    protected View mView = null;

    // スクロールリスナ
    protected AbsListView.OnScrollListener  scrollListener = null;
    
    //コンテキスト保持
    protected Context mContext;
    
    //ログアウト用Preference
    Preference mLogoutPref;
    
    //ログアウト時に閉じるDialog
    private ProgressDialog mDialog = null;
    
    //サーバーURL接続用パラメータ保持変数
    protected AuthenticateInfo mAuthInfo;

    /**
     * BroadcastReciever定義<br>
     * サービスからのイベント(コールバック)を受け取る。
     */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			BookManageItem item = null;
			View view = null;

			if (intent.getAction()
					.equals("downloadservice_action_progress")) {
				boolean isLogout = intent.getBooleanExtra("logout", false);

				if (isLogout) {
					mDialog.dismiss();
					((MainApplication) getActivity().getApplication())
							.clearData();

					try {
						File LoginInfo = new File(Const.FilePath.getLoginInfo());
						LoginInfo.delete();
					} catch (Exception e) {
						Utility.printStackTrace(mLog, e);
						mLog.error("[ErrorCode]1200");
					}
					Intent mIntent = new Intent(mContext,
							BookshelfFragmentActivity.class);
					mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP);
					mIntent.putExtra("toLogin", true);
					startActivity(mIntent);
					getActivity().overridePendingTransition(0, 0);
					getActivity().finish();
				}
			}

			// エラーの処理
			if (intent.getAction().equals(
					"downloadservice_action_progress")) {
				int errorCode = intent
						.getIntExtra("error_occur", 0);
				if (errorCode != 0) {
					switch (errorCode) {
					case 1401:
						closeProgress();
						// ストレージの容量不足
						if (errorDialog != null && !errorDialog.isShowing()) {
							AlertDialog.Builder errorDialogBuilder = new AlertDialog.Builder(
									mContext);
							errorDialogBuilder.setTitle(mContext
									.getString(R.string.app_title));
							errorDialogBuilder
									.setMessage(getString(R.string.ErrorMsg_1401));
							errorDialogBuilder.setPositiveButton(mContext
									.getString(R.string.ErrorMsgOk),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											mDownloadService
													.startDownloadQueue();
										}
									});
							errorDialogBuilder.setCancelable(false);
							errorDialog = errorDialogBuilder.create();
							errorDialog.show();
						}
						break;
					case 1402:
						// 通信エラー
						Utility.GetErrorDialog(mContext,
								getString(R.string.ErrorMsg_1402));
						break;
					case 1405:
						// HTTP通信エラー
						Utility.GetErrorDialog(mContext,
								getString(R.string.ErrorMsg_1405));
						break;
					case 2001:
						// DB接続抽出エラー
						Utility.GetErrorDialog(mContext,
								getString(R.string.ErrorMsg_2001));
						break;
					case 2003:
						// 不正な例外エラー
						Utility.GetErrorDialog(mContext,
								getString(R.string.ErrorMsg_2003));
						break;
					default:
						return;
					}
					return;
				}
				int startViewer = intent.getIntExtra(
						"start_viewer", 0);

				if (startViewer != 0) {
					switch (startViewer) {
					case 99990:
						BookManageItem bookManageItem = intent
								.getParcelableExtra("bookManageItem");
						checkInfoBeforeStartViewer(1,
								bookManageItem);
						break;
					case 99991:
						BookManageItem bookManageItem2 = intent
								.getParcelableExtra("bookManageItem");
						checkInfoBeforeStartViewer(2,
								bookManageItem2);
						break;
					case 99992:
						BookManageItem bookManageItem3 = intent
								.getParcelableExtra("bookManageItem");
						checkInfoBeforeStartViewer(0,
								bookManageItem3);
						break;
					default:
						return;
					}
					return;
				}

				int packageType = intent.getIntExtra(
						"packagetype", -1);
				String goodsid = intent.getStringExtra("goods_id");
				String shopid = intent.getStringExtra("shop_id");
				int percent = intent
						.getIntExtra("percent", 0);
				boolean isPause = intent.getBooleanExtra(
						"download_pause", false);

				// 最新書籍エリアDownloadアイコン表示対応
				View recentView = null;
				BookManageItem recentItem = null;
				if (mRecentGridAdapter != null) {
					for (int i = 0; i < mRecentGridAdapter.getCount(); i++) {
						recentItem = (BookManageItem) mRecentGridAdapter
								.getItem(i);
						if (recentItem == null) {
							continue;
						}
						if (recentItem.isEmpty()) {
							break;
						}
						if (recentItem.getGoodsId().equals(goodsid)
								&& recentItem.getShopId().equals(shopid)) {
							recentItem.setDownloadWaiting(true);
							recentItem.setDownloadPercent(percent);
							break;
						}
					}
					for (int i = 0; i < mRecentGridView.getChildCount(); i++) {
						recentView = mRecentGridView.getChildAt(i);
						if (recentView == null) {
							continue;
						}
						if (recentView
								.findViewById(R.id.BookLibrary_GridItem_ProgressBar) != null) {
							if (((ViewHolder) recentView.getTag()).goodsId
									.equals(goodsid)
									&& ((ViewHolder) recentView.getTag()).shopId
											.equals(shopid)) {
								break;
							}
						}
						recentView = null;
					}
				}

				if (percent == 100) {
					// ダウンロード完了時の処理(status=xxxが呼ばれるとDELETEモードになる)
					if (recentView != null && recentItem != null
							&& recentItem.getGoodsId().equals(goodsid)
							&& recentItem.getShopId().equals(shopid)) {
						recentItem.setDownloadWaiting(false);
						recentItem.setDownloadPercent(-1);
						recentItem
								.setStatus(0);
					}
				} else if (percent == -1) {
					// ダウンロード失敗時の処理
					if (recentView != null && recentItem != null
							&& recentItem.getGoodsId().equals(goodsid)
							&& recentItem.getShopId().equals(shopid)) {
						recentItem.setDownloadWaiting(false);
						recentItem.setStatus(4);
					}
				} else {
					if (recentView != null && recentItem != null
							&& recentItem.getGoodsId().equals(goodsid)
							&& recentItem.getShopId().equals(shopid)) {
						if (isPause) {
							// ダウンロード待機中のものをStatus変換
							recentItem
									.setDownloadWaiting(false);
							recentItem
									.setStatus(3);
						}
					}
				}
				if (recentItem != null && !recentItem.isEmpty()
						&& recentView != null) {
					ViewHolder recentHolder = (ViewHolder) recentView.getTag();
					setBookView(true, recentHolder, recentItem,
							mIsEditFragment);
				}
				// Gridthumbからダウンロードされたときの表示更新
				SharedPreferences sharedPreferences = PreferenceManager
						.getDefaultSharedPreferences(getActivity());
				mIsGrid = sharedPreferences.getBoolean("IsGrid",
						true);

				if (mIsGrid && mBaseGridAdapter != null) {
					for (int i = 0; i < mBaseGridAdapter.getCount(); i++) {
						item = (BookManageItem) mBaseGridAdapter.getItem(i);
						if (item == null) {
							continue;
						}
						if (item.isEmpty()) {
							break;
						}
						if (item.getGoodsId().equals(goodsid)
								&& item.getShopId().equals(shopid)) {
							item.setDownloadWaiting(true);
							item.setDownloadPercent(percent);
							break;
						}
					}
					for (int i = 0; i < mBaseGridView.getChildCount(); i++) {
						view = mBaseGridView.getChildAt(i);
						if (view == null) {
							continue;
						}
						if (view.findViewById(R.id.BookLibrary_GridItem_ProgressBar) != null) {
							if (((ViewHolder) view.getTag()).goodsId
									.equals(goodsid)
									&& ((ViewHolder) view.getTag()).shopId
											.equals(shopid)) {
								break;
							}
						}
						view = null;
					}
				} else if (mBaseListAdapter != null) {
					for (int i = 0; i < mBaseListAdapter.getCount(); i++) {
						item = (BookManageItem) mBaseListAdapter.getItem(i);
						if (item == null) {
							continue;
						}
						if (item.isEmpty()) {
							break;
						}
						if (item.getGoodsId().equals(goodsid)
								&& item.getShopId().equals(shopid)) {
							item.setDownloadWaiting(true);
							item.setDownloadPercent(percent);
							break;
						}
					}
					for (int i = 0; i < mBaseListView.getChildCount(); i++) {
						view = mBaseListView.getChildAt(i);
						if (view == null) {
							continue;
						}
						if (view.findViewById(R.id.BookLibrary_GridItem_ProgressBar) != null) {
							if (((ViewHolder) view.getTag()).goodsId
									.equals(goodsid)
									&& ((ViewHolder) view.getTag()).shopId
											.equals(shopid)) {
								break;
							}
						}
						view = null;
					}
				}

				if (percent == 100) {
					// ダウンロード完了時の処理(status=xxxが呼ばれるとDELETEモードになる)
					if (view != null && item != null
							&& item.getGoodsId().equals(goodsid)
							&& item.getShopId().equals(shopid)) {
						item.setDownloadWaiting(false);
						item.setDownloadPercent(-1);
						item.setStatus(0);
					}
				} else if (percent == -1) {
					// ダウンロード失敗時の処理
					if (view != null && item != null
							&& item.getGoodsId().equals(goodsid)
							&& item.getShopId().equals(shopid)) {
						item.setDownloadWaiting(false);
						item.setStatus(4);
						// packageTypeが1または4の場合はステータス0に戻す
						if (packageType == 1
								|| packageType == 4) {
							item.setStatus(0);
						}
					}
				} else {
					if (view != null && item != null
							&& item.getGoodsId().equals(goodsid)
							&& item.getShopId().equals(shopid)) {
						if (isPause) {
							// ダウンロード待機中のものをStatus変換
							item.setDownloadWaiting(false);
							item.setStatus(3);
						}
					}
				}
			}

			if (item != null && !item.isEmpty() && view != null
					&& !mIsOpenMenu) {
				ViewHolder holder = (ViewHolder) view.getTag();
				BookshelfBaseFragment.setBookView(mIsGrid, holder, item,
						mIsEditFragment);
			}
		}
	};
	
	/**
	 * エラーダイアログ保持用変数宣言
	 */
	private AlertDialog errorDialog;
}
