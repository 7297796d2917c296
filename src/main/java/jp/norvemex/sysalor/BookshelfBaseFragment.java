/*
 * Binds to DownloadService, follows its broadcasts and keeps mItems, which both adapters read, in
 * step with download state. Tapping a book opens the viewer, shows a command menu, or starts a
 * loader chain: loader 2 fetches the content key and then starts loader 3 for distribution info,
 * which reopens the viewer or queues a download; loader 4 rechecks the key when the read count is
 * a multiple of three. startViewerActivity builds the viewer intent only after
 * checkInfoBeforeStartViewer finds key and info stored in SQLite. showProgress and fixScreen hold
 * a dialog and orientation lock while requests run. It also slides side panels, restores login,
 * requests storage permission and opens store pages.
 */
package jp.norvemex.sysalor;
import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.parse.ParseAnalytics;
import com.parse.ParseInstallation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.norvemex.sysalor.adapter.BookshelfBaseAdapter;
import jp.norvemex.sysalor.adapter.LeftMenuAdapter;
import jp.norvemex.sysalor.bookshelf.R;
import jp.norvemex.sysalor.connect.ConnectManager;
import jp.norvemex.sysalor.connect.ConnectTaskLoaders;
import jp.norvemex.sysalor.connect.GetBookshelfParams;
import jp.norvemex.sysalor.connect.TaskResult;
import jp.norvemex.sysalor.downloadservice.DownloadInfo;
import jp.norvemex.sysalor.downloadservice.DownloadService;
import jp.norvemex.sysalor.model.AuthenticateInfo;
import jp.norvemex.sysalor.model.BookHistoryItem;
import jp.norvemex.sysalor.model.BookManageItem;
import jp.norvemex.sysalor.model.BookshelfParentItem;
import jp.norvemex.sysalor.model.ContentKeyAcquisitionInfo;
import jp.norvemex.sysalor.model.DistributionInfo;
import jp.norvemex.sysalor.model.PageItem;
import jp.norvemex.sysalor.model.ShopMessageItem;
import jp.norvemex.sysalor.model.UserKeyAcquisitionInfo;
import jp.norvemex.sysalor.sqlite.SQLiteManager;
import jp.norvemex.sysalor.util.ConfigureLog4J;
import jp.norvemex.sysalor.util.Const;
import jp.norvemex.sysalor.util.CustomException;
import jp.norvemex.sysalor.util.FileIO;
import jp.norvemex.sysalor.util.ImageManager;
import jp.norvemex.sysalor.util.Utility;

import org.apache.log4j.Logger;

/**
 * 書棚のベースFragment
 */
public class BookshelfBaseFragment extends Fragment implements ServiceConnection, View.OnClickListener {

	//Menu内のログアウトPreferenceキー
	private static final String LOGOUT_PREF_KEY = "logoutPref";

	//Arrangement内の年齢制限Preferenceキー
	private static final String RESTRICT_PREF_KEY = "restrictPref";

    //Arrangement内のReaderViewerPluginモード選択用Preferenceキー
    private static final String VIEWERMODEISPLUGIN_PREF_KEY = "viewerModeisPlugin";

	//ロガー
	protected static Logger mLog = null;
	
	/**
	 * Decode options shared by every instance and both adapters. onCreate rebuilds them with
	 * RGB_565, which stores two bytes per pixel instead of the four used by ARGB_8888, so cached
	 * thumbnails take half the memory.
	 */
	private static BitmapFactory.Options opt;
	
    //Progress保持用
    public static class ProgressDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState){
            // getArguments() is null when no arguments were set, so this fragment must be created
            // the way showProgress does it, with a "message" string in its bundle.
            ProgressDialog dialog = new ProgressDialog(getActivity());
            dialog.setCanceledOnTouchOutside(false);
            dialog.setMessage(getArguments().getString("message"));
            return dialog;
        }
    }
    /**
     * Refreshed from the fragment manager by the tag "progress" in showProgress and closeProgress.
     * A non-null value stops the scroll listener from paging, and it lets the bookshelf loader
     * leave the dialog open when isExecViewer is set.
     */
    ProgressDialogFragment mProgressDlg;
    
	//Menu,Arrangement Layout上table折り畳み制御用フラグ
	protected boolean mIsOpenMenu = false;
	protected boolean mIsOpenArrangement = false;
	/**
	 * True selects the grid view, false the list. The value is re-read from the "IsGrid"
	 * preference in onCreate (only when arguments exist) and on every download broadcast, and the
	 * mode buttons in onClick write it back.
	 */
	protected boolean mIsGrid = true;

	//ブックシェルフ構築用Infoを取得したかどうかのフラグ
	protected boolean mIsBookInfoAdded = false;
	
	//端末のディスプレイの幅と高さ
	protected int mDisplayWidth = 0;
	/**
	 * Pixel size of the default display, measured in onActivityCreated. It is used for the grid
	 * column and row counts and as the right and bottom edges when the panels move mMainLayout
	 * with layout().
	 */
	protected int mDisplayHeight = 0;
	//Main Layoutの左横座標位置
	protected int mMainLayoutDefaultX = Integer.MAX_VALUE;
	//Main Layoutオブジェクト
	protected RelativeLayout mMainLayout = null;
	/**
	 * The menu panel is revealed by shifting mMainLayout right by mMenuMoveWidth pixels, read from
	 * R.dimen.menu_move. mMainLayoutDefaultX, declared above, keeps the resting center X of the
	 * main layout; Integer.MAX_VALUE means it has not been measured yet.
	 */
	protected LinearLayout mMenuLayout = null;
	protected int mMenuMoveWidth = 0;
	
	/**
	 * The arrangement panel works the same way as the menu, with the shift taken from
	 * R.dimen.arrangement_move; only one of the two is opened at a time by the click handlers.
	 */
	protected ScrollView mArrangementLayout = null;
	protected int mArrangementMoveWidth = 0;
	
	//表示グリッド
	protected GridView mRecentGridView = null;
	protected GridView mBaseGridView = null;
	/**
	 * Both views are looked up on the activity in onActivityCreated from buy_gridview and
	 * buy_listview. showBaseView makes only one of them visible, but both stay bound to adapters
	 * that read mItems.
	 */
	protected ListView mBaseListView = null;
	//グリッドの列数と行数
	protected int mGridColums;
	/**
	 * Computed in onActivityCreated from the display size and the cell dimensions; their product
	 * sets how many books one bookshelf request asks for.
	 */
	protected int mGridRows;
	//最新の書籍情報格納用Collection
	protected ArrayList<BookManageItem> mRecentItems = new ArrayList<BookManageItem>();
	//最新の書籍Gridエリア用Adapter
	protected BookshelfTopFragment.RecentGridAdapter mRecentGridAdapter = null;
	//書棚エリアGridエリア用Adapter
	protected BookshelfGridAdapter mBaseGridAdapter = null;
	//書棚エリアListエリア用Adapter
	protected BookshelfListAdapter mBaseListAdapter = null;
    /**
     * Bound to a LeftMenuAdapter in setLeftMenu; the item id of a tapped row selects the target
     * screen.
     */
    protected ListView mMenuList = null;

	//オンライン接続状態(初期化時はOFFLINE)
	protected boolean mIsOnLine = false;
	
	//編集機能ありどうかのフラグ
	protected boolean mIsEditFragment = false;

    //本棚エリアの対象Item情報格納配列
    protected ArrayList<BookManageItem> mItems = null;
	
    //選択中の本Item
    protected BookManageItem mSelectedItem = null;

    /**
     * When true at the end of a bookshelf load, the progress dialog and orientation lock stay in
     * place and the flag is cleared, so the next load closes them as usual.
     */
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

		/**
		 * Identify the book a recycled row currently shows. The download broadcast receiver and
		 * setSynchroStatusToBookshelfTopPage compare this pair with a goods and shop id to find
		 * the visible child to redraw.
		 */
		String goodsId, shopId;
	};

    protected LayoutInflater mInflater;
    /**
     * A non-null value means the fragment is bound to DownloadService: onAttach binds only while
     * it is null, and onDetach unbinds and clears it so the next attach binds again.
     */
    protected Intent intentDownloadService =  null;
    
    /**
     * Age limit read from the "restrictPref" preference. checkInfoBeforeStartViewer asks for
     * confirmation when a book's RType is greater than this value.
     */
    protected int mAge = 0;

    /**
     * Row view of the last tapped book. The distribution info callback and the cancel command
     * redraw it through its ViewHolder, so it must be set before those run.
     */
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
			// item and view end up holding the matched grid or list entry and its visible child.
			// Both must be found for the final redraw at the bottom of this method.
			BookManageItem item = null;
			View view = null;

			// A progress broadcast with logout=true ends the logout started by the login buttons.
			// It dismisses mDialog, which those handlers created, clears application data, deletes
			// the saved login file and restarts the bookshelf activity in login mode. This branch
			// does not return, so the same intent goes on to the handling below.
			if (intent.getAction()
					.equals("downloadservice_action_progress")) {
				boolean isLogout = intent.getBooleanExtra("logout", false);

				if (isLogout) {
					mDialog.dismiss();
					((MainApplication) getActivity().getApplication())
							.clearData();

					try {
						// A failed deletion is only logged, with error code 1200, and the restart
						// goes ahead anyway.
						File LoginInfo = new File(Const.FilePath.getLoginInfo());
						LoginInfo.delete();
					} catch (Exception e) {
						Utility.printStackTrace(mLog, e);
						mLog.error("[ErrorCode]1200");
					}
					// NEW_TASK with CLEAR_TOP, followed by finish(), makes the bookshelf activity
					// start again from the top with the toLogin extra.
					// overridePendingTransition(0, 0) removes the transition animation.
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
				// A non-zero error_occur value shows one dialog and returns, so progress handling
				// is skipped for that intent. Codes not listed in the switch return without
				// showing anything.
				int errorCode = intent
						.getIntExtra("error_occur", 0);
				if (errorCode != 0) {
					switch (errorCode) {
					case 1401:
						// errorDialog allows only one storage-shortage dialog on screen at a time,
						// so repeated broadcasts do not stack dialogs. The dialog cannot be
						// cancelled, so OK is the only way out.
						closeProgress();
						// ストレージの容量不足
						if (errorDialog == null || !errorDialog.isShowing()) {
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
											// Pressing OK asks the service to start its download
											// queue again.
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
				// The start_viewer code picks the launch mode for checkInfoBeforeStartViewer:
				// 99990 gives 1, 99991 gives 2 and 99992 gives 0. Each uses the bookManageItem
				// parcel from the intent, and an unknown code returns without action.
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

				// The remaining extras describe progress for one book, identified by goods_id and
				// shop_id. A percent of 100 marks completion and -1 failure; other values are
				// progress, and download_pause moves a waiting book to status 3.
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
				// The first loop marks the matching recent item as waiting with the new percent
				// and stops at the first empty placeholder. If nothing matches, recentItem still
				// holds the last item examined, which is why each branch below compares its ids
				// again.
				BookManageItem recentItem = null;
				if (mRecentGridAdapter != null) {
					for (int i = 0; i < mRecentGridAdapter.getCount(); i++) {
						recentItem = (BookManageItem) mRecentGridAdapter
								.getItem(i);
						if (recentItem == null) {
							continue;
						}
						// An empty item ends the scan, so entries after it are never compared.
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
					// mRecentGridView is used whenever mRecentGridAdapter exists. Only visible
					// children can be found here, because rows scrolled off screen have no view.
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
						// Reset after every child that does not match, so recentView is non-null
						// after the loop only when a visible cell for this book was found.
						recentView = null;
					}
				}

				// Example: percent 100 for goods "A" in shop "1" with both matches found clears
				// waiting, sets the percent to -1 and status to 0, and setBookView then draws none
				// of the download overlays.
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
						// A failed download leaves status 4, which makes setBookView show the
						// download icon so the user can retry.
						recentItem.setDownloadWaiting(false);
						recentItem.setStatus(4);
					}
				} else {
					if (recentView != null && recentItem != null
							&& recentItem.getGoodsId().equals(goodsid)
							&& recentItem.getShopId().equals(shopid)) {
						// A pause broadcast clears waiting and sets status 3, which setBookView
						// draws as a progress bar with a stop button.
						if (isPause) {
							// ダウンロード待機中のものをStatus変換
							recentItem
									.setDownloadWaiting(false);
							recentItem
									.setStatus(3);
						}
					}
				}
				// The recent cell is always drawn in grid form (true), whatever mode the main
				// shelf uses.
				if (recentItem != null && !recentItem.isEmpty()
						&& recentView != null) {
					ViewHolder recentHolder = (ViewHolder) recentView.getTag();
					setBookView(true, recentHolder, recentItem,
							mIsEditFragment);
				}
				// Gridthumbからダウンロードされたときの表示更新
				SharedPreferences sharedPreferences = PreferenceManager
						.getDefaultSharedPreferences(getActivity());
				// Re-read on each broadcast, so a mode change stored in preferences by another
				// screen decides which main view is searched.
				mIsGrid = sharedPreferences.getBoolean("IsGrid",
						true);

				// The same two-step search as the recent grid: mark the matching item in the
				// adapter, then find its visible child by the ViewHolder ids.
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
					// List mode uses mBaseListAdapter and mBaseListView, with the same rules for
					// empty entries and for clearing view.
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

				// The main-shelf outcome mirrors the recent grid, including the check that item
				// and view really belong to the broadcast book.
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
							// Package types 1 and 4 are the streaming types; on failure they go
							// back to status 0, so no download icon appears for them.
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

			// The final redraw is skipped while the side menu is open; the cell is drawn the next
			// time the adapter binds it.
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

    /**
     * Loads one bookshelf page from the server. Pages are appended to mItems, stored in SQLite and
     * then shown through the adapter for the current mode.
     */
    protected LoaderManager.LoaderCallbacks<TaskResult> GetBookshelfCallbacks = new LoaderManager.LoaderCallbacks<TaskResult>() {

        private final String TAG = "BookshelfTopFragment#GetBookshelfCallbacks";

        @Override
        public Loader<TaskResult> onCreateLoader(int id, Bundle bundle) {
            // start equal to 1 means a first-page request, so the list is cleared and a reload
            // replaces it instead of appending. mGetBookshelfParams and mAuthInfo must already be
            // set, as onActivityCreated and onResume do.
            if (mGetBookshelfParams.start == 1) {
                mItems.clear();
            }
            return new ConnectTaskLoaders.BookShelfApiTaskLoader(mContext,
                    mAuthInfo.getSessionId(), mGetBookshelfParams);
        }

        @Override
        public void onLoadFinished(Loader<TaskResult> loader, TaskResult data) {

            try {

                // A transport failure only releases the dialog and orientation lock and shows a
                // toast; mItems stays as it was.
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
                        // A response that cannot be parsed raises CustomException, which shows the
                        // generic response error and stops before any list or database change.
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
                        // A null parse result means the bookshelf call returned no usable data; it
                        // is logged and shown as error 3010.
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
                        // A server error code sends the user to the login screen with request code
                        // 0, which onActivityResult handles in its default branch, the same one
                        // that handles the viewer's return.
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
                            // && binds tighter than ||, so the message is considered when the top
                            // screen is present without the search screen, or when the recommend
                            // screen is present. The first shop message is used, so the list must
                            // not be empty, and the application flag limits it to once per run.
                            MainApplication mainapp = (MainApplication) getActivity().getApplication();
                            ShopMessageItem shopMessage = (ShopMessageItem) info.getShopMessageItems().get(0);
                            if (!mainapp.isShowedShopMessage()) {
                                mainapp.setIsShowedShopMessage(true);
                                getMessageDialog(shopMessage.getMessageText(), shopMessage.getUrl());
                            }
                        }
                        // 取得件数等の取得
                        mTotalResults = info.getSearchTotalResult();
                        // Paging counters from the response; hasNextPage compares mTotalResults
                        // with the number of books loaded so far.
                        mResults = info.getResults();
                        mStartIndex = info.getSearchStartIndex();

                        // 本棚情報をBookManageItemに変換
                        if(mItems.size() == 0){
                            // An empty list is replaced by the converted page, otherwise the page
                            // is appended. The adapters read BookshelfBaseFragment.this.mItems on
                            // each call, so they see the new list object after notify.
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
                            // insertNewBook receives the whole accumulated list, not only the new
                            // page, and each item then gets the bookId assigned in the database,
                            // which later history and resume lookups need.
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
                        // New item objects start without the waiting flag, so items already in the
                        // service queue are marked again before the redraw.
                        updateDownloadWaiting();

                        // ＵＩの更新
                        if (mIsGrid) {
                            // Only the adapter for the current mode is notified; the other is
                            // refreshed when showBaseView switches modes.
                            mBaseGridAdapter.notifyDataSetChanged();
                        } else {
                            mBaseListAdapter.notifyDataSetChanged();
                            if (getActivity()
                                    .getSupportFragmentManager()
                                    .findFragmentByTag("BookshelfSearchFragment") instanceof BookshelfSearchFragment) {
                                // On the search screen in list mode, an empty result shows the
                                // zero-results message.
                                if (mItems.size() <= 0) {
                                    Utility.GetErrorDialog(mContext,
                                            mContext.getString(R.string.result_0));
                                }
                            }
                        }

                        // Warns when the device's automatic time setting is off, as reported by
                        // the activity.
                        if (!((BookshelfFragmentActivity) getActivity()).getAutoState()) {
                            // 端末の時刻自動モードがOFFの場合の警告メッセージ
                            ((BookshelfFragmentActivity) getActivity()).autoTimeErrorDialog(getString(R.string.ErrorMsg_2006));
                        }
                    }
                }
            } catch (Exception e) {
                // Any other failure while handling the result closes the dialog, unlocks the
                // screen and shows the generic response error.
                closeProgress();
                Utility.printStackTrace(mLog, e);
                // 画面ロック解除
                unfixScreen();
                // 詳細エラーメッセージ表示
                Utility.GetErrorDialog(mContext,
                        mContext.getString(R.string.ErrorMsgResponse));
            }

        }

        @Override
        public void onLoaderReset(Loader<TaskResult> loader) {
        }

    };

    /**
     * Loader 2 fetches the content key and IV for one book. On success it stores them and hands
     * the book on to loader 3; on failure it marks the book failed.
     */
    protected LoaderManager.LoaderCallbacks<TaskResult> GetContentsKeyCallbacks =
            new LoaderManager.LoaderCallbacks<TaskResult>() {

        private final String TAG = "BookshelfBaseFragment#GetContentsKeyCallbacks";
        // Filled in onCreateLoader from the loader arguments and read again in onLoadFinished, so
        // one callbacks object serves one request at a time.
        private BookManageItem selectedItem = null;
        private boolean isProgressive = false;
        private boolean isStreaming = false;

        @Override
        public Loader<TaskResult> onCreateLoader(int id, Bundle args) {
            // The arguments must hold "bookItem"; missing flags default to false. The fixed value
            // 1 and the package type and id go to the request unchanged.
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

                    // Response status 0 is success. Key and IV are joined as "key,iv", for example
                    // "K" and "I" give "K,I", which startViewerActivity later splits on the comma.
                    if(info.getResponseStatus() == 0){
                        // コンテンツキーとIVを取得
                        String key = info.getContentsKey();
                        String iv = info.getContentsIV();
                        String ckData = key + "," + iv;

                        // The key data is set on the item and written to SQLite. A database
                        // failure shows error 2001 but the chain still goes on.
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

                        // The same item and flags, plus the key string, go to loader 3.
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
                        // destroyLoader(3) comes first because initLoader reuses an existing
                        // loader with the same id and ignores new arguments; destroying it forces
                        // a fresh request with this bundle.
                        getActivity().getSupportLoaderManager().initLoader(
                                3,
                                distributionInfoParams,
                                GetDistributionInfoCallbacks);
                        // Loader 2 is destroyed after loader 3 starts, so the next key request
                        // creates a new loader.
                        getActivity().getSupportLoaderManager().destroyLoader(2);
                    } else {
                        // 状態が正常（status == 0）以外の場合
                        getActivity().getSupportLoaderManager().destroyLoader(2);
                        // Failure: loader 2 is destroyed, the response status and error code are
                        // logged with the goods and shop ids, the dialog and lock are released,
                        // and the book is set to status 4 in memory only.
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
                Utility.printStackTrace(mLog, e);
                // 画面ロック解除
                unfixScreen();
                // 詳細エラーメッセージ表示
                Utility.GetErrorDialog(mContext,
                        mContext.getString(R.string.ErrorMsgResponse));
            }
        }

        @Override
        public void onLoaderReset(Loader<TaskResult> loader) {

        }
    };

    /**
     * Loader 4 rechecks the content key before a book is opened when its read count is a multiple
     * of three. Success refreshes the stored key and opens the viewer; failure removes the stored
     * key.
     */
    protected LoaderManager.LoaderCallbacks<TaskResult> CheckReadCountContentsKeyCallbacks =
            new LoaderManager.LoaderCallbacks<TaskResult>() {

        private final String TAG = "BookshelfBaseFragment#CheckReadCountContentsKeyCallbacks";
        // Set from "bookItem" in onCreateLoader and used again when the result arrives.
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

                    // On success the key is stored as "key,iv" in SQLite and on the item before
                    // the viewer starts.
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
                        // The loader is destroyed before the viewer starts, so the next recheck
                        // runs a new request instead of returning this cached result.
                        getActivity().getSupportLoaderManager().destroyLoader(4);
                        // Launch mode 0 opens the stored book; checkInfoBeforeStartViewer reloads
                        // the row that was just updated.
                        checkInfoBeforeStartViewer(0, selectedItem);

                    } else {
                        // 状態が正常（status == 0）以外の場合
                        getActivity().getSupportLoaderManager().destroyLoader(4);
                        // On failure the stored key is deleted, so the next open finds no key data
                        // and goes through loader 2 to fetch it again.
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
                Utility.printStackTrace(mLog, e);
                // 画面ロック解除
                unfixScreen();
                // 詳細エラーメッセージ表示
                Utility.GetErrorDialog(mContext,
                        mContext.getString(R.string.ErrorMsgResponse));
            }

        }

        @Override
        public void onLoaderReset(Loader<TaskResult> loader) {

        }
    };

	// 配信情報を取得し、ビューア起動またはダウンロードキューへの登録を行う.
	protected LoaderManager.LoaderCallbacks<TaskResult> GetDistributionInfoCallbacks = new LoaderManager.LoaderCallbacks<TaskResult>() {
		// Loader 3 fetches distribution info for one book. It stores the response, records the
		// version, and then either opens the viewer (when a launch was pending) or adds the book
		// to the download queue.
		private final String TAG = "BookshelfBaseFragment#GetDistributionInfoCallbacks";
		private BookManageItem selectedItem = null;
		private boolean isStreaming = false;
		private boolean isProgressive = false;
		private String contentsKey = null;

		@Override
		public Loader<TaskResult> onCreateLoader(int id, Bundle bundle) {
			selectedItem = (BookManageItem) bundle.getParcelable("bookItem");
			isStreaming = bundle.getBoolean("isStreaming", false);
			isProgressive = bundle.getBoolean("isProgressive", false);
			contentsKey = bundle.getString("contentsKey");
			// mSelectedItem follows the book whose distribution info is being requested.
			mSelectedItem = selectedItem;
			Log.d(TAG, "onCreateLoader goodsId = " + selectedItem.getGoodsId());
			return new ConnectTaskLoaders.DistributionInfoApiTaskLoader(mContext,
					selectedItem.getGoodsId(), selectedItem.getPackageType(), selectedItem.getShopId(),
					mUserId, 1);
		}

		@Override
		public void onLoadFinished(Loader<TaskResult> loader, TaskResult data) {
			try {
				if (data.getException() != null) {
					// A transport failure unlocks the screen and shows a toast; the finally block
					// below closes the dialog.
					unfixScreen();
					Utility.printStackTrace(mLog, data.getException());
					data.getException().getErrorNumber();
					Toast.makeText(mContext, mContext.getString(R.string.ErrorMsg_3050),
							Toast.LENGTH_SHORT).show();
					return;
				}
				// The raw response is kept on the item and in SQLite before it is parsed.
				selectedItem.setDLInfo(data.getResponse());
				if (!mSqlManager.updateDLInfo(selectedItem.getGoodsId(), selectedItem.getShopId(),
						selectedItem.getPackageType(), data.getResponse())) {
					Utility.GetErrorDialog(mContext, getString(R.string.ErrorMsg_2001));
				}
				DistributionInfo info;
				try {
					// Parse failures and errors in the steps that follow land in the inner catch,
					// which unlocks the screen and shows a toast.
					info = DistributionInfo.fromResponse(data.getResponse());
					Log.d(TAG, "GetDistributionInfoCallbacks get data. goodsId = " + selectedItem.getGoodsId());
					mLog.info("GetDistributionInfoCallbacks get data.");
					// Both chain loaders are destroyed so the next key or info request starts
					// fresh loaders.
					getActivity().getSupportLoaderManager().destroyLoader(2);
					getActivity().getSupportLoaderManager().destroyLoader(3);
					// For a plain download the dialog and lock are released here; a progressive or
					// streaming request leaves the orientation lock in place at this point.
					if (!isProgressive && !isStreaming) {
						closeProgress();
						unfixScreen();
					}
					selectedItem.setVersion(info.getVersion());
					// The version is stored with the book, since the epub file path depends on it.
					if (!mSqlManager.updateVersionInfo(selectedItem, info.getVersion())) {
						Utility.GetErrorDialog(mContext, getString(R.string.ErrorMsg_2001));
						mLog.error("\u30d0\u30fc\u30b8\u30e7\u30f3\u60c5\u5831\u306e\u30c7\u30fc\u30bf\u30d9\u30fc\u30b9\u3078\u306e\u767b\u9332\u306b\u5931\u6557\u3057\u307e\u3057\u305f");
					}
					// Set by checkInfoBeforeStartViewer when key or info was missing. With both
					// now stored, the flag is cleared first and the second call goes straight to
					// the viewer branch, always with launch mode 0.
					if (isStartingViewer) {
						closeProgress();
						unfixScreen();
						isStartingViewer = false;
						checkInfoBeforeStartViewer(0, selectedItem);
						return;
					}
					// Otherwise the book is queued: it is marked waiting, the top page is synced
					// with status 4, the tapped row is redrawn and the service gets the parsed
					// info with the streaming and progressive flags.
					selectedItem.setDownloadWaiting(true);
					setSynchroStatusToBookshelfTopPage(selectedItem, true, 4);
					if (mView != null) {
						ViewHolder holder = (ViewHolder) mView.getTag();
						setBookView(mIsGrid, holder, selectedItem, mIsEditFragment);
					}
					// The queued item is the parcel copy from the loader arguments, not
					// necessarily the object held in mItems.
					mDownloadService.addDownloadQueue(info, selectedItem, isStreaming, isProgressive);
				} catch (Exception e) {
					e.printStackTrace();
					mLog.error("BookshelfBaseFragment#GetDistributionInfoCallbacks");
					mLog.error(e.getMessage());
					Utility.printStackTrace(mLog, e);
					unfixScreen();
					Toast.makeText(mContext, mContext.getString(R.string.ErrorMsg_3050),
							Toast.LENGTH_SHORT).show();
					return;
				}
				// Status 0 ends here; any other status only adds the warnings and toast below.
				if (info.getResponseStatus() == 0) {
					return;
				}
				// The response status, the error detail fields and the goods and shop ids are
				// written as warnings.
				mLog.warn("\u6307\u5b9aEPUB\u69cb\u6210\u30d5\u30a1\u30a4\u30eb\u914d\u4fe1\u60c5\u5831\u914d\u4fe1API\u53d6\u5f97\u5931\u6557");
				mLog.warn("\u51e6\u7406\u7d50\u679c\uff1a" + info.getResponseStatus());
				mLog.warn("\u7570\u5e38\u306e\u6982\u8981\uff1a" + info.getResponseErrorDetail());
				mLog.warn("\u7570\u5e38\u767a\u751f\u30b7\u30b9\u30c6\u30e0\uff1a" + info.getResponseErrorDetailSource());
				mLog.warn("\u7570\u5e38\u306e\u30b3\u30fc\u30c9\uff1a" + info.getResponseErrorDetailCode());
				mLog.warn("\u5bfe\u8c61\u5546\u54c1ID\uff1a" + selectedItem.getGoodsId());
				mLog.warn("\u5bfe\u8c61\u66f8\u5e97ID\uff1a" + selectedItem.getShopId());
				Toast.makeText(mContext, mContext.getString(R.string.ErrorMsg_3050),
						Toast.LENGTH_SHORT).show();
				return;
			} catch (Exception e) {
				// Any other exception shows the distribution error toast.
				Toast.makeText(mContext, mContext.getString(R.string.ErrorMsg_3050),
						Toast.LENGTH_SHORT).show();
				return;
			} finally {
				// Runs on every path through this try, including the early returns, so the dialog
				// is closed whatever the outcome.
				closeProgress();
			}
		}

		@Override
		public void onLoaderReset(Loader<TaskResult> loader) {
		}
	};
	
	/**
	 * A retained fragment keeps its fields, loaders' callbacks and mItems across configuration
	 * changes; onCreate runs once, while onAttach and onDetach run for each new activity, which is
	 * why the service is bound there.
	 */
	public BookshelfBaseFragment() {
		setRetainInstance( true ) ;  
	}


	/**
	 * Marks each book that the service reports at a queue index of 0 or above as waiting. The flag
	 * is only ever set here, never cleared. It does nothing before the service connects, which is
	 * why onServiceConnected calls it again.
	 */
	protected void updateDownloadWaiting() {
		if (mDownloadService != null && mItems != null && mItems.size() > 0) {
			for (int i = 0; i < mItems.size(); i++) {
				int index = mDownloadService.getQueueIndex(mItems.get(i));
				if (index >= 0) {
					mItems.get(i).setDownloadWaiting(true);
				}
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Binds once per attach. BIND_AUTO_CREATE starts the service if needed, and
		// mDownloadService stays null until onServiceConnected runs asynchronously.
		if (intentDownloadService == null) {
			intentDownloadService = new Intent(activity, DownloadService.class);
			activity.bindService(intentDownloadService, BookshelfBaseFragment.this,
					Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Runs once for the retained instance: logger setup, a snapshot of the online state, default
	 * bookshelf parameters (sort type 3, direction 2) and the decode options. mShopId has not been
	 * set by this class yet, so shopid is assigned again after login is resolved.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = getActivity();

		ConfigureLog4J.configure();

		mLog = Logger.getLogger(this.getClass());
		mLog.info(this.getClass().toString() + "開始");

        // A snapshot taken at creation; the download commands in doBookMenuCommand consult it and
        // do not check the network again.
        if (Utility.CommonMethod.isOnline(mContext)) {
            mIsOnLine = true;
        } else {
            mIsOnLine = false;
        }
		mInflater = getActivity().getLayoutInflater();
		mConnectManager = new ConnectManager(mContext.getApplicationContext());

		mGetBookshelfParams = new GetBookshelfParams();
		mGetBookshelfParams.device = Utility.getDeviceType(mContext);
		mGetBookshelfParams.bookshelfmode = 0;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		// The age limit and the viewer mode are loaded from default preferences; the viewer mode
		// is kept in the application object for isViewerDownloaded and startViewerActivity.
		mAge = prefs.getInt("restrictPref", 0);
		
		((MainApplication)getActivity().getApplication()).setmViewerMode_isplugin(prefs.getInt("viewerModeisPlugin", 0));
		
		mGetBookshelfParams.shopid =mShopId ;
		mGetBookshelfParams.sort_type = 3;
		mGetBookshelfParams.sort_dir = 2;

		mItems = new ArrayList<BookManageItem>();

		mMenuMoveWidth = getResources().getDimensionPixelSize(R.dimen.menu_move);
		mArrangementMoveWidth = getResources().getDimensionPixelSize(R.dimen.arrangement_move);

		// Arguments may carry a prepared "item" list, as the delete-books menu entry does, which
		// replaces the empty list. "IsGrid" is read only when arguments exist; otherwise the field
		// keeps its default of true.
		Bundle args = getArguments();
		if (args != null) {
			ArrayList<BookManageItem> items = args.getParcelableArrayList("item");
			if (items != null) {
				mItems = args.getParcelableArrayList("item");
			}
			mIsGrid = prefs.getBoolean("IsGrid", true);
		}
		// Rebuilt here because the adapters may have cleared the static reference after an earlier
		// decode.
		opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.RGB_565;

	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Measures the display, sizes the page request, finds the views and the scroll listener, then
	 * either asks for storage permission or resolves login and opens the per-user database.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// 表示幅と表示高さを取得する.
		mMainLayoutDefaultX = Integer.MAX_VALUE;
		DisplayMetrics metrics = new DisplayMetrics();
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		display.getMetrics(metrics);
		mDisplayWidth = metrics.widthPixels;
		mDisplayHeight = metrics.heightPixels;
		setSlideMenuDefault();

		// 横の列数を算出する.
		// 書影の横幅 + 横のマージン.
		float width = mContext.getResources().getDimension(R.dimen.gridview_column_width);
		float interval = mContext.getResources().getDimension(R.dimen.gridview_horizontal_spacing);
		// Worked example: a 720-pixel display with 100-pixel columns and 20-pixel spacing gives
		// floor(720 / 120) = 6 columns; a 1280-pixel height with 150 plus 20 gives floor(1280 /
		// 170) = 7 rows.
		float widthOfOneBook = width + interval;
		// mGridColums = floor(表示幅 / 1列の幅)
		mGridColums = (int) (Math.floor(mDisplayWidth / widthOfOneBook));
		// mGridRows = floor(表示高さ / 1行の高さ)
		float height = mContext.getResources().getDimension(R.dimen.gridview_column_height);
		float Vinterval = mContext.getResources().getDimension(R.dimen.gridview_vertical_spacing);
		float heightOfOneBook = height + Vinterval;
		mGridRows = (int) (Math.floor(mDisplayHeight / heightOfOneBook));
		// Honeycombの場合は2画面分、それ以外は3画面分の冊数を取得する.
		if (Build.VERSION.SDK_INT > 10
				&& Build.VERSION.SDK_INT < 14) {
			// API levels 11 to 13 request two screens of books, others three; with 6 columns and 7
			// rows that is 84 or 126 books per request.
			mGetBookshelfParams.hits = mGridColums * mGridRows * 2;
		} else {
			mGetBookshelfParams.hits = mGridColums * mGridRows * 3;
		}
		
		// 本棚画面レイアウト設定.
		 setEachLayout();

		// Edit screens skip the store and menu button listeners.
		if (!mIsEditFragment) {
			setSlideLayoutClick();
		}

		mBaseGridView = (GridView) getActivity().findViewById(R.id.buy_gridview);
		mBaseListView = (ListView)getActivity().findViewById(R.id.buy_listview);

		// 末尾までスクロールしたら次のページを読み込む.
	   scrollListener = new AbsListView.OnScrollListener() {

			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			// Pages only while no progress dialog is shown and more results exist. Example: first
			// visible item 10 with 12 visible out of 22 gives 22 >= 22, so moreLoading is called.
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if( mProgressDlg == null ) {
					if( hasNextPage() ) {
						if( (firstVisibleItem + visibleItemCount) >= totalItemCount ) {
							moreLoading();
						}
					}
				}
			}
			
		};


		// 外部ディスク「ダウンロードファイル配置フォルダ」への書き込み権限をチェックする.
		if (!Utility.CommonMethod.isSdCanWrite(getActivity())) {
			// Android 6.0以上のため、ユーザ許可操作に移行
			if ((android.os.Build.VERSION.SDK_INT >= 23) && (!MainApplication.mPermissionFlg)) {
				// The static flag allows only one permission request at a time;
				// onRequestPermissionsResult clears it. With storage unwritable, login and
				// database setup are skipped here and happen in onRequestPermissionsResult once
				// permission is granted.
				MainApplication.mPermissionFlg = true;
				// 権限チェック
				String permission[] = new String[2];
				permission[0] = "android.permission.READ_EXTERNAL_STORAGE";
				permission[1] = "android.permission.WRITE_EXTERNAL_STORAGE";
				requestPermissions(permission, 0);
			}
		} else {

			// With writable storage, the saved login is restored; when it is missing or invalid, a
			// guest login with shop "2" is stored in the application object.
			MainApplication mainapp = (MainApplication) getActivity().getApplication();

			if (autoLogin()) {
				mAuthInfo = mainapp.getLoginInfo();
				mUserId = mAuthInfo.getDrmServerId();
				mShopId = mAuthInfo.getShopId();

			} else {
				mAuthInfo = new AuthenticateInfo();
				mAuthInfo.setDrmServerId("guest");
				mAuthInfo.setShopId("2");
				mainapp.setLoginInfo(mAuthInfo);

			    mUserId = mAuthInfo.getDrmServerId();
			    mShopId = mAuthInfo.getShopId();
			}
			// Both branches end by reading the login back from the application object, so the user
			// and shop ids match what is stored there.
			mAuthInfo = mainapp.getLoginInfo();
            mUserId = mAuthInfo.getDrmServerId();
            mShopId = mAuthInfo.getShopId();
			mGetBookshelfParams.shopid = mShopId;

            // データベースを作成する.
            mSqlManager = new SQLiteManager(mContext, mUserId);
            ((MainApplication) getActivity().getApplication()).setSQLiteManager(mSqlManager);


		}
	}

	/**
	 * The receiver is registered here and removed in onPause, so download broadcasts are handled
	 * only while the fragment is resumed.
	 */
	@Override
	public void onResume() {
		super.onResume();

		// サービスからのイベント待ち受け.
		// 1.ダウンロードの進捗状況
		// 2.ダウンロード完了.
		// 3.エラー発生.
		IntentFilter filter = new IntentFilter();
		filter.addAction( "downloadservice_action_progress" );
		filter.addAction( "downloadservice_action_finish" );
		filter.addAction( "error_occur" );

		getActivity().registerReceiver( mReceiver, filter );

		// 外部ディスク「ダウンロードファイル配置フォルダ」への書き込み権限をチェックする.
		if (!Utility.CommonMethod.isSdCanWrite(getActivity())) {
			// Android 6.0以上のため、ユーザ許可操作に移行
			if ((android.os.Build.VERSION.SDK_INT >= 23) && (!MainApplication.mPermissionFlg)) {
				MainApplication.mPermissionFlg = true;
				// 権限チェック
				String permission[] = new String[2];
				permission[0] = "android.permission.READ_EXTERNAL_STORAGE";
				permission[1] = "android.permission.WRITE_EXTERNAL_STORAGE";
				requestPermissions(permission, 0);
			}
		} else {
			MainApplication mainapp = (MainApplication) getActivity().getApplication();
			mAuthInfo = mainapp.getLoginInfo();

			// With no login in the application object, autoLogin reloads the saved file; in that
			// case only autoLogin updates the ids.
			if( mAuthInfo == null ){
				autoLogin();
			}else{
			    mUserId = mAuthInfo.getDrmServerId();
			    mShopId = mAuthInfo.getShopId();
			    mGetBookshelfParams.shopid = mShopId ;
			}
			// Rebuilds the request parameters with the same defaults as onCreate if they are
			// missing.
			if( mGetBookshelfParams == null ) {
				mGetBookshelfParams = new GetBookshelfParams();
				mGetBookshelfParams.device = Utility.getDeviceType(mContext);
				mGetBookshelfParams.bookshelfmode = 0;
				mGetBookshelfParams.shopid = mShopId;
				mGetBookshelfParams.sort_type = 3;
				mGetBookshelfParams.sort_dir = 2;
			}

			ImageView mImageView = (ImageView) getActivity().findViewById(R.id.imageLogo);
            // The shop id must be a numeric string, since Integer.parseInt throws otherwise. Shops
            // 0 to 2 use the default logo, 3 a different one, and any other id keeps the layout's
            // image.
            switch(Integer.parseInt(((MainApplication) getActivity().getApplication()).getLoginInfo().getShopId())){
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


			// The per-user database is created once and shared through the application object.
			if (mSqlManager == null) {
				// データベースを作成する.
				mSqlManager = new SQLiteManager(mContext,
						mUserId);
				((MainApplication) getActivity().getApplication()).setSQLiteManager(mSqlManager);
			}

			// ダウンロード対象の本はアイコンを再設定する.
			if (mIsGrid && mBaseGridAdapter != null && mItems != null && mItems.size() > 0) {

				// Books left waiting while the fragment was away get their status recomputed.
				// Status 0, 1 or 2 ends the wait: the flag is cleared, the top page is synced with
				// status 0 and every visible cell for the book is redrawn.
				for (int count = 0; count < mBaseGridAdapter.getCount(); count++) {
					BookManageItem item = (BookManageItem) mBaseGridAdapter.getItem(count);
					if( item != null ) {
						if (!item.isEmpty() && item.isDownloadWaiting()) {
							item.setStatus(item.decideStatus(mUserId));
							// 本のアイコンを再作成する処理.
							// ダウンロード待ち解除.
							if (item.getStatus() == 0
									|| item.getStatus() == 1
									|| item.getStatus() == 2) {

								item.setDownloadWaiting(false);
								// ShelfTopPageより本の同期状態を設定する.
								setSynchroStatusToBookshelfTopPage(
										item, false,
										0);

								// There is no break, so each visible child for the same book is
								// redrawn.
								for (int i = 0; i < mBaseGridView.getChildCount(); i++) {
									View v = mBaseGridView.getChildAt(i);
									if (v != null
											&& (((ViewHolder) v.getTag()).goodsId
													.equals(item.getGoodsId()) && ((ViewHolder) v
													.getTag()).shopId.equals(item.getShopId()))) {
										// 対象の商品IDが見つかった場合.
										ViewHolder h = (ViewHolder) v.getTag();
										BookshelfBaseFragment.setBookView(this.mIsGrid,
												h, item,
												mIsEditFragment);
									}
								}
							}
						}
					}
				}
			} else if( mBaseListAdapter != null && mItems != null && mItems.size() > 0 ) {

				// List mode repeats the same reset against mBaseListAdapter and mBaseListView.
				for (int count = 0; count < mBaseListAdapter.getCount(); count++) {
					BookManageItem item = (BookManageItem) mBaseListAdapter.getItem(count);
					if( item != null ) {
						if (!item.isEmpty() && item.isDownloadWaiting()) {
							item.setStatus(item.decideStatus(mUserId));
							// 本のアイコンを再作成する処理.
							// ダウンロード待ち解除.
							if (item.getStatus() == 0
									|| item.getStatus() == 1
									|| item.getStatus() == 2) {

								item.setDownloadWaiting(false);
								// ShelfTopPageより本の同期状態を設定する.
								setSynchroStatusToBookshelfTopPage(
										item, false,
										0);

								for (int i = 0; i < mBaseListView.getChildCount(); i++) {
									View v = mBaseListView.getChildAt(i);
									if (v != null
											&& (((ViewHolder) v.getTag()).goodsId
													.equals(item.getGoodsId()) && ((ViewHolder) v
													.getTag()).shopId.equals(item.getShopId()))) {
										// 対象の商品IDが見つかった場合.
										ViewHolder h = (ViewHolder) v.getTag();
										BookshelfBaseFragment.setBookView(this.mIsGrid,
												h, item,
												mIsEditFragment);
									}
								}
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Must pair with registerReceiver in onResume, since unregistering a receiver that is not
		// registered throws IllegalArgumentException.
		getActivity().unregisterReceiver( mReceiver );
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// Unbinds with this fragment as the ServiceConnection, matching the bindService call in
		// onAttach.
		if (intentDownloadService != null) {
			// アンバインド.
			getActivity().unbindService(this);
			// Cleared so the next onAttach binds again.
			intentDownloadService = null;
		}
	}



	//*******************************************************************************
	// 各種初期設定
	//*******************************************************************************
	public void setEachLayout() {
		// メインレイアウト取得
		mMainLayout = (RelativeLayout) getActivity().findViewById(R.id.mainLayout);

		// メニューレイアウト取得
		mMenuLayout = (LinearLayout) getActivity().findViewById(R.id.menu);
		// Both panels start hidden; the null checks let layouts without these panels use this
		// method.
		if (mMenuLayout != null) {
			mMenuLayout.setVisibility(View.GONE);
		}

		// 配置設定レイアウトを取得.
		mArrangementLayout = (ScrollView) getActivity().findViewById(R.id.arrangement);
		if ((mArrangementLayout != null)) {
			mArrangementLayout.setVisibility(View.GONE);
		}

	}

    /**
     * 書店サイトの詳細画面へ遷移
     * 
     * @param shousaiUrl 詳細画面のURL
     */
    public void toStoreShousai(String shousaiUrl) {

        // parseに送信
        Map<String, String> dimensions = new HashMap<String, String>();
        // Records a URLSchemeProcess analytics event with shop, screen "viewer", the URL and app
        // mode before navigating.
        dimensions.put("shopid", Utility.CommonMethod
                .shopId2String(((MainApplication) getActivity().getApplication()).getLoginInfo()
                        .getShopId()));
        dimensions.put("currentscreen", "viewer");
        dimensions.put("urlscheme", shousaiUrl);
        dimensions.put("appmode",
                Utility.CommonMethod.appmode2String(getActivity().getApplication()));
        ParseAnalytics.trackEvent("URLSchemeProcess", dimensions);

        // 提携アプリ向け処理
        if (((MainApplication) getActivity()
                .getApplication()).getLoginInfo().getShopId().equals("1")) {

            // Shop "1" hands the URL to a partner app, opened by its intent action with mode "2",
            // when that action is available.
            boolean scanAvailable = Utility.isAppAvailable(mContext,
                    "com.leopalace21.android.leonet.ACTION_START_LEONET_APP");
            if (scanAvailable) {
                // 提携アプリを起動
                Intent intent = new Intent("com.leopalace21.android.leonet.ACTION_START_LEONET_APP");
                intent.putExtra("shopid", mShopId);
                intent.putExtra("userid", ((MainApplication) getActivity()
                        .getApplication())
                        .getLoginInfo()
                        .getUrlSchemaId());
                intent.putExtra("url", shousaiUrl);
                intent.putExtra("mode", "2");
                startActivity(intent);
                getActivity().overridePendingTransition(0, 0);
            } else {
                // Without the partner app, the store's market page is tried first;
                // ActivityNotFoundException means no market handler, so the web store page opens
                // instead.
                try {
                    // 提携アプリのGoogle Playのページへ飛ばす
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.leopalace21.android.leonet"));
                    startActivity(intent);
                    getActivity().overridePendingTransition(0, 0);
                } catch (ActivityNotFoundException e) {
                    // Google Play未インストール時はブラウザ起動
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=com.leopalace21.android.leonet"));
                    startActivity(intent);
                    getActivity().overridePendingTransition(0, 0);
                }

            }
        } else {
            // ブラウザを起動
            Uri uri = Uri.parse(shousaiUrl);
            // Every other shop opens the URL in a browser via ACTION_VIEW.
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(i);
            getActivity().overridePendingTransition(0, 0);
        }
    }

    /**
     * 書店サイトへ遷移
     * 
     * @param url 提携アプリに渡すURL（nullまたは空なら渡さない）
     */
    public void toStore(String url) {

        // parseに送信
        Map<String, String> dimensions = new HashMap<String, String>();
        // The analytics event is sent at the end, after the branch below has added the urlscheme
        // value it used.
        dimensions.put("shopid", Utility.CommonMethod
                .shopId2String(((MainApplication) getActivity().getApplication()).getLoginInfo()
                        .getShopId()));
        dimensions.put("currentscreen", "bookshelf");
        dimensions.put("appmode",
                Utility.CommonMethod.appmode2String(getActivity().getApplication()));
        // 提携アプリモード時に書店リンク処理
        if (((MainApplication) getActivity()
                .getApplication()).getLoginInfo().getShopId().equals("1")) {
            // parseに送信
            dimensions.put("urlscheme",
                    "http://partner-a.bookstore.example/");
            // Shop "1" starts the partner app with mode "0"; the URL extra is added only when the
            // argument is non-empty.
            boolean scanAvailable = Utility.isAppAvailable(mContext,
                    "com.leopalace21.android.leonet.ACTION_START_LEONET_APP");
            if (scanAvailable) {
                // 提携アプリを起動
                Intent intent = new Intent("com.leopalace21.android.leonet.ACTION_START_LEONET_APP");
                String urlSchemaId = ((MainApplication) getActivity().getApplication())
                        .getLoginInfo()
                        .getUrlSchemaId();
                intent.putExtra("shopid", mShopId);
                intent.putExtra("userid", urlSchemaId);
                intent.putExtra("mode", "0");
                // The store button passes null, so the partner app receives no URL in that case.
                if (!Utility.isNullOrEmpty(url)) {
                    intent.putExtra("url", url);
                }
                startActivity(intent);
                getActivity().overridePendingTransition(0, 0);

            } else {

                String pkgString = "com.leopalace21.android.leonet";
                try {
                    // 提携アプリのGoogle Playのページへ飛ばす
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
                            + pkgString));
                    startActivity(intent);
                    getActivity().overridePendingTransition(0, 0);
                } catch (ActivityNotFoundException e) {
                    // Google Play未インストール時はブラウザ起動
                    Intent intent = new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + pkgString));
                    startActivity(intent);
                    getActivity().overridePendingTransition(0, 0);
                }
            }
        } else {
            // Other shops open a site chosen by shop id: shop 3 has its own site and all others
            // share the default. The id must be numeric for parseInt.
            Uri uri = null;
            // 書店IDに応じて開くサイトを切り替える
            switch (Integer.parseInt(((MainApplication) getActivity().getApplication())
                    .getLoginInfo()
                    .getShopId())) {
                case 3:
                    dimensions.put("urlscheme",
                            "http://partner-b.bookstore.example/");
                    uri = Uri.parse("http://partner-b.bookstore.example/");
                    break;

                default:
                    dimensions.put("urlscheme", "http://bookstore.example/");
                    uri = Uri.parse("http://bookstore.example/");
                        break;
            }

            // ブラウザを起動
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(i);
            getActivity().overridePendingTransition(0, 0);
        }

        // parseに送信
        ParseAnalytics.trackEvent("URLSchemeProcess", dimensions);
    }

    /**
     * スライド画面のリスナーセット
     */
    public void setSlideLayoutClick() {
        // 書店ボタンのリスナー
        getActivity().findViewById(R.id.topRightButton)
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The top-right button opens the store without a specific page.
                        toStore(null);
                    }
                });

        // メニューボタンのリスナー
        getActivity().findViewById(R.id.menuImage).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The first tap records the main layout's center X as its resting position. When
                // the layout is at rest, the flags are reset, so a panel that closed without
                // updating them does not block the toggle.
                Rect r = new Rect();
                mMainLayout.getGlobalVisibleRect(r);

                if (mMainLayoutDefaultX == Integer.MAX_VALUE) {
                    mMainLayoutDefaultX = r.centerX();
                }

                // トップ画面時のみスライド画面の状態を初期化する処理を行う
                if (r.centerX() == mMainLayoutDefaultX) {
                    setSlideMenuDefault();
                }

                // スライドわくを開いている場合以外のみの処理
                if (!mIsOpenArrangement) {
                    // The menu toggles with a 300 ms slide, unless the arrangement panel is open,
                    // in which case the tap is ignored.
                    if (mIsOpenMenu) {
                        closeMenu(300);
                    } else {
                        openMenu(300);
                    }
                }
            }
        });
    }

    /**
     * メインレイアウトのタッチを受け付けるようにする
     */
    protected void ableMainLayout() {
        // Hides the touch-blocking overlay and re-enables recentMore; nothing changes unless both
        // views exist in the layout.
        LinearLayout disableMainLayout = (LinearLayout) getActivity().findViewById(
                R.id.disableMainLayout);
        ImageView recentMore = (ImageView) getActivity().findViewById(R.id.recentMore);
        if (disableMainLayout != null && recentMore != null) {
            disableMainLayout.setVisibility(View.GONE);
            recentMore.setFocusable(true);
            recentMore.setClickable(true);
        }
    }

    /**
     * メインレイアウトのタッチを受け付けないようにする
     */
    protected void disableMainLayout() {
        // Shows the overlay over the main layout so taps do not reach the shelf while a panel is
        // open.
        LinearLayout disableMainLayout = (LinearLayout) getActivity().findViewById(
                R.id.disableMainLayout);
        ImageView recentMore = (ImageView) getActivity().findViewById(R.id.recentMore);
        if (disableMainLayout != null && recentMore != null) {
            disableMainLayout.setVisibility(View.VISIBLE);
            recentMore.setFocusable(false);
            recentMore.setClickable(false);
        }
    }

    /**
     * メニューの状態をリセットする
     */
    protected void setSlideMenuDefault() {
        // Clears both open flags and re-enables touch, without moving any view.
        mIsOpenMenu = false;
        mIsOpenArrangement = false;

        // メインレイアウトのタッチを受け付けるようにする
        ableMainLayout();
    }

    /**
     * スライドわくを閉じる
     */
    private void closeArrangement(int time) {
        // layout() snaps the main view back to x 0 at once, and the animation starts at the panel
        // width and slides to 0. Example: with a 300-pixel width, the content appears to move from
        // +300 back to its resting place.
        mIsOpenArrangement = false;
        mMainLayout.layout(0, 0, mDisplayWidth, mDisplayHeight);
        TranslateAnimation anim = new TranslateAnimation(mArrangementMoveWidth, 0, 0, 0);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The panel is hidden and touch re-enabled only after the slide finishes.
                mMainLayout.setAnimation(null);
                mArrangementLayout.setVisibility(View.GONE);

                // メインレイアウトのタッチを受け付けるようにする
                ableMainLayout();
            }
        });
        anim.setDuration(time);
        mMainLayout.startAnimation(anim);
    }

    /**
     * スライドわくを開く
     */
    private void openArrangement(int time) {
        // The panel is made visible before the slide so it is exposed as the main layout moves.
        mIsOpenArrangement = true;
        mArrangementLayout.setVisibility(View.VISIBLE);

        TranslateAnimation anim = new TranslateAnimation(0, mArrangementMoveWidth, 0, 0);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The animation is not kept after it ends, so layout() places the main view at the
                // shifted position for real; without this it would jump back to x 0.
                mMainLayout.layout(mArrangementMoveWidth, 0, mDisplayWidth + mArrangementMoveWidth,
                        mDisplayHeight);
                mMainLayout.setAnimation(null);
            }
        });
        anim.setDuration(time);
        mMainLayout.startAnimation(anim);

        // メインレイアウトのタッチを受け付けないようにする
        disableMainLayout();
    }

    /**
     * メニューを閉じる
     */
    protected void closeMenu(int time) {
        // Same pattern as closeArrangement, using the menu width; closeMenu(0) finishes at once.
        mIsOpenMenu = false;
        mMainLayout.layout(0, 0, mDisplayWidth, mDisplayHeight);
        TranslateAnimation anim = new TranslateAnimation(mMenuMoveWidth, 0, 0, 0);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mMainLayout.setAnimation(null);
                mMenuLayout.setVisibility(View.GONE);

                // メインレイアウトのタッチを受け付けるようにする
                ableMainLayout();
            }
        });
        anim.setDuration(time);
        mMainLayout.startAnimation(anim);
    }

    /**
     * メニューを開く
     */
    protected void openMenu(int time) {
        // Same pattern as openArrangement: the panel is shown, the main layout slides right by
        // mMenuMoveWidth and touch is blocked until it closes.
        mIsOpenMenu = true;
        mMenuLayout.setVisibility(View.VISIBLE);
        TranslateAnimation anim = new TranslateAnimation(0, mMenuMoveWidth, 0, 0);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mMainLayout.layout(mMenuMoveWidth, 0, mDisplayWidth + mMenuMoveWidth,
                        mDisplayHeight);
                mMainLayout.setAnimation(null);
            }
        });
        anim.setDuration(time);
        mMainLayout.startAnimation(anim);

        // メインレイアウトのタッチを受け付けないようにする
        disableMainLayout();
    }

    /**
     * 左メニューのセット
     */
    public void setLeftMenu(int selectPageIndex) {
        // Builds the left menu with the given page highlighted and wires navigation and the login
        // buttons; it needs mUserId and mShopId to be resolved already.
        mMenuList = (ListView) getActivity().findViewById(R.id.menuList);

        // リストビューの設定
        LeftMenuAdapter mAdapter = new LeftMenuAdapter(mContext, mInflater, getResources(),
                selectPageIndex);
        mMenuList.setAdapter(mAdapter);

        mMenuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A transaction is started on every tap; the branches below commit it only when
                // they replace the content.
                FragmentTransaction transaction = getActivity()
                        .getSupportFragmentManager()
                        .beginTransaction();

                // フラグメントに設定値を渡す
                Bundle bundle = new Bundle();
                // Each target fragment receives the user id and the current display mode.
                bundle.putString("userName", mUserId);
                bundle.putBoolean("isGrid", mIsGrid);

                // クリックされたアイテムの行番号で遷移先を切り替える
                switch ((int) id) {
                    // アプリTOP
                    case 0:
                        // Guests may only open the recommend screen (1) and settings (5); every
                        // other entry shows the guest error instead.
                        if (mUserId.equals("guest")) {
                            Utility.GetErrorDialog(mContext,
                                    getActivity().getString(R.string.ErrorMsgForGuest));
                        } else {
                            BookshelfTopFragment fragment = new BookshelfTopFragment();
                            fragment.setArguments(bundle);
                            transaction.replace(android.R.id.content, fragment,
                                    "BookshelfTopFragment");
                            transaction.commit();
                        }
                        break;

                    // オススメ
                    case 1:
                        // Fragments are added with fixed tags, which other code checks with
                        // findFragmentByTag to tell which screen is showing.
                        BookshelfRecommendFragment recommendFragment = new BookshelfRecommendFragment();
                        recommendFragment.setArguments(bundle);
                        transaction.replace(android.R.id.content, recommendFragment,
                                "BookshelfRecommendFragment");
                        transaction.commit();
                        break;

                    // 最近読んだ本
                    case 2:
                        if (mUserId.equals("guest")) {
                            Utility.GetErrorDialog(mContext,
                                    getActivity().getString(R.string.ErrorMsgForGuest));
                        } else {
                            BookshelfRecentFragment recentlyFragment = new BookshelfRecentFragment();
                            recentlyFragment.setArguments(bundle);
                            transaction.replace(android.R.id.content, recentlyFragment,
                                    "BookshelfRecentFragment");
                            transaction.commit();
                        }
                        break;

                    // ダウンロード済み
                    case 3:
                        if (mUserId.equals("guest")) {
                            Utility.GetErrorDialog(mContext,
                                    getActivity().getString(R.string.ErrorMsgForGuest));
                        } else {
                            BookshelfDownloadedFragment downloadedFragment = new BookshelfDownloadedFragment();

                            downloadedFragment.setArguments(bundle);
                            transaction.replace(android.R.id.content, downloadedFragment,
                                    "BookshelfDownloadedFragment");
                            transaction.commit();
                        }
                        break;

                    // 作品グループ一覧
                    case 4:
                        if (mUserId.equals("guest")) {
                            Utility.GetErrorDialog(mContext,
                                    getActivity().getString(R.string.ErrorMsgForGuest));
                        } else {
                            BookshelfGroupListFragment groupListfragment = new BookshelfGroupListFragment();
                            groupListfragment.setArguments(bundle);
                            transaction.replace(android.R.id.content, groupListfragment,
                                    "BookshelfGroupListFragment");
                            transaction.commit();
                        }
                        break;

                    // 設定
                    case 5:
                        // The menu closes instantly before settings open with request code 2000;
                        // onActivityResult exits the app for that code when storage is not
                        // writable.
                        closeMenu(0);
                        // 設定画面へ遷移
                        Intent preferencesIntent = new Intent(mContext, BookshelfPreferences.class);
                        preferencesIntent.putExtra("IS_GRID", mIsGrid);
                        startActivityForResult(preferencesIntent,
                                2000);
                        getActivity().overridePendingTransition(0, 0);
                        break;

                    // 作品検索
                    case 6:
                        if (mUserId.equals("guest")) {
                            Utility.GetErrorDialog(mContext,
                                    getString(R.string.ErrorMsgForGuest));
                        } else {
                            BookshelfSearchFragment searchFragment = new BookshelfSearchFragment();
                            searchFragment.setArguments(bundle);
                            transaction.replace(android.R.id.content, searchFragment,
                                    "BookshelfSearchFragment");
                            transaction.commit();
                        }
                        break;

                    // 本を削除
                    case 7:
                        // The delete-books screen gets the downloaded books from the database as
                        // its "item" list, which its onCreate reads; this also replaces this
                        // fragment's own mItems.
                        if (!mUserId.equals("guest")) {
                            FragmentManager fm = getFragmentManager();
                            FragmentTransaction ft = fm.beginTransaction();
                            // 商品一覧情報を取得
                            mItems = mSqlManager
                                    .getDownloadedItemsSortDLDate(2);
                            // The delete screen receives sort type 2 and sort direction 5 in its
                            // bundle.
                            bundle.putInt("sortType", 2);
                            bundle.putParcelableArrayList("item", mItems);
                            bundle.putInt("sortDir",
                                    5);
                            BookshelfDownloadedEditFragment bdef = new BookshelfDownloadedEditFragment();
                            bdef.setArguments(bundle);
                            ft.replace(android.R.id.content, bdef,
                                    "BookshelfDownloadedEditFragment");
                            // Only this entry is added to the back stack, so Back returns from the
                            // delete screen to the previous one.
                            ft.addToBackStack(null);
                            ft.commit();
                        } else {
                            Utility.GetErrorDialog(mContext,
                                    getString(R.string.ErrorMsgForGuest));
                        }
                        break;

                    default:
                        break;
                    }
            }
        });

        // ログインボタンのメッセージ変更
        if (MainApplication.mServiceEndFlg) {
            // 　閉店時は非表示
            getActivity().findViewById(R.id.mainloginButton).setVisibility(View.GONE);
            // When the service has ended, both login buttons are hidden and no handlers are
            // attached.
            getActivity().findViewById(R.id.mainlogoutButton).setVisibility(View.GONE);
        } else {
            // 　閉店時以外のログイン・ログアウトボタンの表示切り替え
            if (!mUserId.equals("guest")) {
                // A logged-in user sees mainloginButton and a guest sees mainlogoutButton; both
                // handlers below do the same thing.
                getActivity().findViewById(R.id.mainloginButton).setVisibility(View.VISIBLE);
                getActivity().findViewById(R.id.mainlogoutButton).setVisibility(View.GONE);
            } else {
                getActivity().findViewById(R.id.mainloginButton).setVisibility(View.GONE);
                getActivity().findViewById(R.id.mainlogoutButton).setVisibility(View.VISIBLE);
            }
            // メインログインボタンの処理
            getActivity().findViewById(R.id.mainloginButton).setOnClickListener(
                    new View.OnClickListener() {

                        // A guest is sent to the login screen. A logged-in user has the push
                        // installation reset to guest in the background, all downloads paused and
                        // the activity restarted in login mode.
                        @Override
                        public void onClick(View v) {
                            // ゲストログイン中
                            if (mUserId.equals("guest")) {
                                // ログイン画面へ遷移
                                Intent intent = new Intent(mContext,
                                        BookshelfFragmentActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("toLogin", true);
                                startActivity(intent);
                                getActivity().overridePendingTransition(0, 0);
                                getActivity().finish();
                            } else {
                                // parseに送信
                                ParseInstallation installation = ParseInstallation
                                        .getCurrentInstallation();
                                // saveInBackground returns at once, so the restart below does not
                                // wait for the installation update.
                                installation.put("shopid",
                                        Utility.CommonMethod.shopId2String(mShopId));
                                installation.put("drmserverid",
                                        "guest");
                                installation.saveInBackground();

                                // ダイアログ表示
                                mDialog = new ProgressDialog(mContext);
                                // The dialog is shown and then dismissed in the same call, so it
                                // is visible only while pauseAllDownload runs.
                                mDialog.setMessage(getString(R.string.pref_doing_logout));
                                mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                mDialog.show();

                                // ダウンロード処理を停止
                                mDownloadService.pauseAllDownload();

                                // ダイアログ削除
                                mDialog.dismiss();

                                // ログイン画面へ遷移
                                Intent intent = new Intent(mContext,
                                        BookshelfFragmentActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("toLogin", true);
                                startActivity(intent);
                                getActivity().overridePendingTransition(0, 0);
                                getActivity().finish();

                            }

                        }
                    });
            // メインログアウトボタンの処理
            getActivity().findViewById(R.id.mainlogoutButton).setOnClickListener(
                    new View.OnClickListener() {

                        // Identical to the login button handler above.
                        @Override
                        public void onClick(View v) {
                            // ゲストログイン中
                            if (mUserId.equals("guest")) {
                                // ログイン画面へ遷移
                                Intent intent = new Intent(mContext,
                                        BookshelfFragmentActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("toLogin", true);
                                startActivity(intent);
                                getActivity().overridePendingTransition(0, 0);
                                getActivity().finish();
                            } else {
                                // parseに送信
                                ParseInstallation installation = ParseInstallation
                                        .getCurrentInstallation();
                                installation.put("shopid",
                                        Utility.CommonMethod.shopId2String(mShopId));
                                installation.put("drmserverid",
                                        "guest");
                                installation.saveInBackground();

                                // ダイアログ表示
                                mDialog = new ProgressDialog(mContext);
                                mDialog.setMessage(getString(R.string.pref_doing_logout));
                                mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                mDialog.show();

                                // ダウンロード処理を停止
                                mDownloadService.pauseAllDownload();

                                // ダイアログ削除
                                mDialog.dismiss();

                                // ログイン画面へ遷移
                                Intent intent = new Intent(mContext,
                                        BookshelfFragmentActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("toLogin", true);
                                startActivity(intent);
                                getActivity().overridePendingTransition(0, 0);
                                getActivity().finish();

                            }

                        }
                    });
        }
    }

	/**
	 * 表示モード(グリッド/リスト)に合わせて書籍一覧を表示
	 */
	public void showBaseView() {
		// Refreshes waiting flags, shows the view for the current mode and notifies its adapter;
		// both views and the adapter for the current mode must already exist, as initView makes
		// them.
		updateDownloadWaiting();
		if (mIsGrid) {
			mBaseListView.setVisibility(View.GONE);
			mBaseGridView.setVisibility(View.VISIBLE);
			mBaseGridAdapter.notifyDataSetChanged();
			// 切替ボタンはリスト表示への切替を表示
			if (getActivity().findViewById(R.id.modeList) != null) {
				// The visible toggle offers the other mode: grid mode shows the list button and
				// list mode the grid button.
				getActivity().findViewById(R.id.modeList).setVisibility(View.VISIBLE);
				getActivity().findViewById(R.id.modeGrid).setVisibility(View.GONE);
			}
		} else {
			mBaseGridView.setVisibility(View.GONE);
			mBaseListView.setVisibility(View.VISIBLE);
			mBaseListAdapter.notifyDataSetChanged();
			// 切替ボタンはグリッド表示への切替を表示
			if (getActivity().findViewById(R.id.modeList) != null) {
				getActivity().findViewById(R.id.modeGrid).setVisibility(View.VISIBLE);
				getActivity().findViewById(R.id.modeList).setVisibility(View.GONE);
			}
		}
		// Touch is re-enabled in case a panel left the overlay up.
		ableMainLayout();
	}

	/**
	 * グリッド・リストの初期処理
	 */
	public void initView() {
		// Creates the adapters if needed and binds them to the views; the scroll listener from
		// onActivityCreated must exist by then, or the views get a null listener.
		setAdapterToGrid();
		setAdapterToList();
	}

	/**
	 * 次ページがあるか判定
	 */
	protected boolean hasNextPage() {
		// Example: 50 total results with 30 loaded gives true; a total of 0, the state before any
		// page is loaded, gives false.
		int count = mItems.size();
		if (mTotalResults > 0 && mTotalResults > count) {
			return true;
		}
		return false;
	}

	/**
	 * Returns true at once when the stored viewer mode is not 1 on API 11 or later. Otherwise the
	 * viewer app must be installed; if not, a dialog offers its store page and false is returned
	 * right away, before the user answers.
	 */
	protected boolean isViewerDownloaded() {
		// プラグイン使用設定でない かつ API11以上の場合
		boolean isRet = true;
		if(((MainApplication) getActivity().getApplication()).getmViewerMode_isplugin() != 1
				&& android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
			// プラグインは使用しない
			return isRet;
		}
		// プラグインのapkが端末にインストールされているか判定する
		boolean isAppEnabled = Utility.isAppAvailable(mContext,
				"jp.norvemex.sysalor.comicviewer.COMIC_READ");
		// Availability is checked by the COMIC_READ intent action, the same action
		// startViewerActivity uses outside mode 0.
		if (isAppEnabled) {
			isRet = true;
		} else {
			// インストールされていない場合はエラーダイアログを表示
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					getActivity());
			isRet = false;
			alertDialogBuilder
					.setMessage(
							getResources().getString(
									R.string.ErrorMsgNotExistViewerPluginApp))
					.setPositiveButton(
							getResources().getString(R.string.hai),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Tries the market page first and falls back to the web store
									// page when no market handler exists.
									String appName = "jp.sysalor.imjbb.bookyplugin";
									try {
										startActivity(new Intent(
												Intent.ACTION_VIEW, Uri
														.parse("market://details?id="
																+ appName)));
										getActivity().overridePendingTransition(
												0, 0);
									} catch (ActivityNotFoundException anfe) {
										startActivity(new Intent(
												Intent.ACTION_VIEW,
												Uri.parse("http://play.google.com/store/apps/details?id="
														+ appName)));
										getActivity().overridePendingTransition(
												0, 0);
									}
								}
							})
					.setNegativeButton(getResources().getString(R.string.iie),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).show();
		}
		return isRet;
	}

	/**
	 * 追加読込処理
	 */
	protected void moreLoading() {

	}

	/**
	 * 書籍メニューの表示文字列とメニューID
	 */
	protected class MenuIdSets {
		/**
		 * Parallel arrays: the dialog's position index selects MenuIds at the same index, which
		 * doBookMenuCommand switches on.
		 */
		public String[] MenuStrings;
		public Integer[] MenuIds;
	}

	/**
	 * 書籍一覧Grid初期処理。
	 */
	public void setAdapterToGrid() {

		// アダプタの新規作成
		if (mBaseGridAdapter == null) {
			// Created only when null, so the adapter keeps the user and shop ids from its first
			// creation.
			mBaseGridAdapter = new BookshelfGridAdapter(getActivity(),
					mUserId, mShopId);
		}

		// グリッドにアダプタを設定
		mBaseGridView.setAdapter(mBaseGridAdapter);

		// The same listener as the list, so paging works in both modes.
		mBaseGridView.setOnScrollListener(this.scrollListener);
	}

	/**
	 * 書籍一覧GridView初期処理。
	 */
	public void setGridOnClick() {

		// A tap checks viewer availability, then routes the book: streaming package types start a
		// streaming download, status 0 opens the book, and any other status shows the command
		// menu.
		GridView view = (GridView) getActivity().findViewById(
				R.id.buy_gridview);

		view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(final AdapterView<?> parent, View v,
					int position, long id) {
				// ビューアが利用可能か判定
				if (!isViewerDownloaded()) {
					// Nothing happens when the viewer is missing; isViewerDownloaded has already
					// shown its dialog.
					return;
				}
				// Remembered so later callbacks can redraw this row.
				mView = v;
				// タップされた書籍の情報を取得
				final BookManageItem item = mItems.get(position);
				// The queue position decides the menu: 0 gets a pause entry, any other position a
				// restart entry when paused.
				int index = mDownloadService.getQueueIndex(item);
				final MenuIdSets menuIdSets = getBookItemMenu(item, index);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is the tapped row of the dialog and maps straight to a command id.
						int menuId = menuIdSets.MenuIds[which];
						doBookMenuCommand(item, menuId);
					}
				};
				AlertDialog alertDlg = null;
				// The selection fields are set for every tap; setHistoryBookshelf and
				// onActivityResult later read mContentsType.
				mSelectedItem = item;
				mContentsId = mSelectedItem.getGoodsId();
				mContentsType = mSelectedItem.getPackageType();
				mSubscriptionId = mSelectedItem.getPackageId();

				// パッケージ種別1または4の場合は、ストリーミング再生
				if (item.getPackageType() == 1 || item.getPackageType() == 4) {

					// Package types 1 and 4 skip the menu and always take the streaming path.
					startDownloadStreaming(item);

				} else {

					// Status 0 opens the book directly; the menu is only shown for other statuses.
					int mStatus = item.decideStatus(mUserId);
					// 未ダウンロード時に、単行本をタップした場合
					if (mStatus == 0) {
						// The stored row is used when the book is in the database, since the
						// in-memory item may lack key or info fetched earlier.
						BookManageItem mItem = item;
						// DLに登録済みなら最新の書籍情報を取得

						if(mSqlManager.isExistDB(item.getShopId(),
								item.getGoodsId(), item.getPackageType()))
						{
							String mBookId = mSqlManager.getBookId(item);
							mItem = mSqlManager.getNowBookManageData(mBookId);
						}

						// コンテンツキー情報・配信情報が未取得か
						if (Utility.isNullOrEmpty(mItem.getCKData())
								|| Utility.isNullOrEmpty(mItem.getDLInfo())) {
							// Missing key or info is fetched first; checkInfoBeforeStartViewer
							// then opens the book after loader 3 finishes.
							checkInfoBeforeStartViewer(0, item);
							return;
						}
						// 読書回数が３の倍数か判定
						// ３の倍数であればコンテンツキーを再確認
						if (mSqlManager.getReadCount(item) % 3 == 0) {
							// サービス終了済みか
							if (MainApplication.mServiceEndFlg) {
								// With a multiple-of-three read count (0, 3, 6 and so on; 4 opens
								// directly), an ended service or no network opens the book with
								// the stored key and skips the recheck.
								checkInfoBeforeStartViewer(0, item);
							} else {
								// オンライン判定
								boolean mIsOnline = Utility.CommonMethod
										.isOnline(mContext);
								if (!mIsOnline) {
									checkInfoBeforeStartViewer(0, item);
									return;
								}
								// The recheck keeps the screen locked and the dialog up until
								// CheckReadCountContentsKeyCallbacks releases them.
								fixScreen();
								showProgress(getString(R.string.preparing_viewer));
								mLog.info("読書回数が3の倍数です。");
								Bundle args = new Bundle();
								args.putParcelable("bookItem", item);
								// Destroyed first so loader 4 runs again instead of returning its
								// last result.
								getActivity().getSupportLoaderManager().destroyLoader(
										4);
								getActivity().getSupportLoaderManager().initLoader(
										4, args,
										CheckReadCountContentsKeyCallbacks);
							}

						} else {
							checkInfoBeforeStartViewer(0, item);
							return;
						}
					} else {
						// Other statuses show the command menu, with centered 16-point text from
						// set_dialog_font.
						alertDlg = new AlertDialog.Builder(mContext)
								.setItems(menuIdSets.MenuStrings, listener)
								.create();
						set_dialog_font(getActivity(), alertDlg).show();
					}
				}

			}

		});
	}

	/**
	 * Runs one menu command for a book. Every command that writes storage first checks
	 * writability, and the download commands also need mIsOnLine.
	 */
	protected void doBookMenuCommand(final BookManageItem item,
			int commandId) {
		switch (commandId) {
		case 1:
			// Without write access: below API 23 an error is shown, from 23 on permission is
			// requested once with request code 1; either way the command is dropped and must be
			// chosen again.
			if(!Utility.CommonMethod.isSdCanWrite(getActivity())) {
				if (Build.VERSION.SDK_INT < 23) {
					Utility.GetErrorDialog(mContext,
							getString(R.string.ErrorMsg_2002));
				}
				else {
					if (!MainApplication.mPermissionFlg) {
						MainApplication.mPermissionFlg = true;
						requestPermissions(
								new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
										Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
					}
				}
				break;
			}
			// Read: opens the book through the key and info check.
			checkInfoBeforeStartViewer(0, item);
			break;
		case 2:
			if(!Utility.CommonMethod.isSdCanWrite(getActivity())) {
				if (Build.VERSION.SDK_INT < 23) {
					Utility.GetErrorDialog(mContext,
							getString(R.string.ErrorMsg_2002));
				}
				else {
					if (!MainApplication.mPermissionFlg) {
						MainApplication.mPermissionFlg = true;
						requestPermissions(
								new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
										Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
					}
				}
				break;
			}
			// Download without reading: a plain, non-progressive download.
			if (mIsOnLine) {
				startDownload(item, false);
			} else {
				Utility.GetErrorDialog(mContext,
						mContext.getString(R.string.ErrorMsgOfflineDownload));
			}
			break;
		case 3:
			if(!Utility.CommonMethod.isSdCanWrite(getActivity())) {
				if (Build.VERSION.SDK_INT < 23) {
					Utility.GetErrorDialog(mContext,
							getString(R.string.ErrorMsg_2002));
				}
				else {
					if (!MainApplication.mPermissionFlg) {
						MainApplication.mPermissionFlg = true;
						requestPermissions(
								new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
										Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
					}
				}
				break;
			}

			// The version is part of the epub path, so an older version's file does not count as
			// downloaded here.
			String shopId = item.getShopId();
			String goodsId = item.getGoodsId();
			String version = item.getVersion();

			String info = mSqlManager.getDLInfo(goodsId, shopId, item.getPackageType());
			try {
				DistributionInfo.fromResponse(info);
			} catch (Exception e) {
				mLog.error(e.getMessage());
			}

			// Read while downloading: refused when the epub for this version exists, otherwise
			// started as a progressive download.
			File epubFile = new File(Const.FilePath.getEpubFile(mUserId, shopId, goodsId, version));
			if (epubFile.exists()) {
				Utility.GetErrorDialog(mContext,
						mContext.getString(R.string.ErrorMsgAlreadyDownloaded));
			} else if (mIsOnLine) {
				startDownload(item, true);
			} else {
				Utility.GetErrorDialog(mContext,
						mContext.getString(R.string.ErrorMsgOfflineDownload));
			}

			break;
		case 5:
			// Pause: the service pauses the book, it moves to status 3 without waiting, and the
			// top page is synced.
			mDownloadService.pauseDownload(item);

			item.setStatus(3);
			item.setDownloadWaiting(false);
			int bookStatus = 3;

			setSynchroStatusToBookshelfTopPage(item, false, bookStatus);
			break;
		case 4:
			// Cancel: status 4 is set and synced first, so the download icon appears.
			item.setStatus(4);
			// 本棚・バックグランドDL画面表示用
			setSynchroStatusToBookshelfTopPage(item, false, 4);
			// Only for a queue position above 0 is the waiting flag cleared and the tapped row
			// redrawn here; mView must be set, as the tap handlers do.
			int index = mDownloadService.getQueueIndex(item);

			// 対象のダウンロードを開始していない場合、すぐに取り消し
			if (index > 0) {
				item.setDownloadWaiting(false);
				ViewHolder holder = (ViewHolder) mView.getTag();
				setBookView(mIsGrid, holder, item, mIsEditFragment);
			}
			// The service is asked to cancel in every case.
			mDownloadService.cancelDownload(item);

			break;
		case 6:
			if(!Utility.CommonMethod.isSdCanWrite(getActivity())) {
				if (Build.VERSION.SDK_INT < 23) {
					Utility.GetErrorDialog(mContext,
							getString(R.string.ErrorMsg_2002));
				}
				else {
					if (!MainApplication.mPermissionFlg) {
						MainApplication.mPermissionFlg = true;
						requestPermissions(
								new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
										Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
					}
				}
				break;
			}
			if (mIsOnLine) {
				// Restart: status 4 with waiting set makes the row show progress, then a plain
				// download starts.
				item.setStatus(4);
				item.setDownloadWaiting(true);
				// 本棚・バックグランドDL画面表示用
				setSynchroStatusToBookshelfTopPage(item, true, 4);
				startDownload(item, false);
			} else {
				Utility.GetErrorDialog(mContext,
						mContext.getString(R.string.ErrorMsgOfflineDownload));
			}
			break;
		case 7:
			if(!Utility.CommonMethod.isSdCanWrite(getActivity())) {
				if (Build.VERSION.SDK_INT < 23) {
					Utility.GetErrorDialog(mContext,
							getString(R.string.ErrorMsg_2002));
				}
				else {
					if (!MainApplication.mPermissionFlg) {
						MainApplication.mPermissionFlg = true;
						requestPermissions(
								new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
										Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
					}
				}
				break;
			}
			if (mIsOnLine) {
				// Update and read: the old epub found by getEpubFilePath is deleted, then a
				// progressive download starts.
				deleteEpubFile(mUserId, item.getShopId(), item.getGoodsId());
				item.setStatus(4);
				startDownload(item, true);
			} else {
				Utility.GetErrorDialog(mContext,
						mContext.getString(R.string.ErrorMsgOfflineDownload));
			}
			break;
		case 8:
			if(!Utility.CommonMethod.isSdCanWrite(getActivity())) {
				if (Build.VERSION.SDK_INT < 23) {
					Utility.GetErrorDialog(mContext,
							getString(R.string.ErrorMsg_2002));
				}
				else {
					if (!MainApplication.mPermissionFlg) {
						MainApplication.mPermissionFlg = true;
						requestPermissions(
								new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
										Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
					}
				}
				break;
			}
			if (mIsOnLine) {
				// Update: the old epub is deleted, then a plain download starts.
				deleteEpubFile(mUserId, item.getShopId(), item.getGoodsId());
				item.setStatus(4);
				startDownload(item, false);
			} else {
				Utility.GetErrorDialog(mContext,
						mContext.getString(R.string.ErrorMsgOfflineDownload));
			}
			break;
		// Close the menu: nothing to do.
		case 9:
			break;
		default:
			break;
		}
	}

	/**
	 * Builds the menu for a book. Example: a waiting book at queue position 0 gets ids 3, 4, 5, 9;
	 * a waiting book elsewhere gets 3, then 6 if its status is 3, then 4, 9. A book that is not
	 * waiting gets, by status, 4 → 3, 2, 9; 3 → 3, 6, 4, 9; 1 → 7, 8, 9; 2 → 1, 7, 8, 9; any other
	 * status gives empty arrays.
	 */
	protected MenuIdSets getBookItemMenu(BookManageItem item, int index) {
		ArrayList<String> menuStrings = new ArrayList<String>();
		ArrayList<Integer> menuIds = new ArrayList<Integer>();

		// 対象のダウンロード待ちの場合（キューに追加後、サービスDL開始前の場合）
		if (item.isDownloadWaiting()) {
			// Position 0 is the only case that offers pause (5).
			if (index == 0) {
				menuStrings.add(mContext
						.getString(R.string.bookmenu_download_read));
				menuIds.add(3);
				menuStrings.add(mContext
						.getString(R.string.bookmenu_download_cancel));
				menuIds.add(4);
				menuStrings.add(mContext
						.getString(R.string.bookmenu_download_pause));
				menuIds.add(5);
				menuStrings.add(mContext.getString(R.string.bookmenu_cancel));
				menuIds.add(9);
			} else {
				menuStrings.add(mContext
						.getString(R.string.bookmenu_download_read));
				menuIds.add(3);
				// A waiting book at a later position that was paused (status 3) can be restarted.
				if (item.getStatus() == 3) {
					menuStrings.add(mContext
							.getString(R.string.bookmenu_download_restart));
					menuIds.add(6);
				}
				menuStrings.add(mContext
						.getString(R.string.bookmenu_download_cancel));
				menuIds.add(4);
				menuStrings.add(mContext.getString(R.string.bookmenu_cancel));
				menuIds.add(9);

			}
		} else {
			// The status checks are separate ifs; each status matches at most one of them.
			if (item.getStatus() == 4) {
				menuStrings.add(mContext
						.getString(R.string.bookmenu_download_read));
				menuIds.add(3);
				menuStrings.add(mContext.getString(R.string.bookmenu_download));
				menuIds.add(2);
				menuStrings.add(mContext.getString(R.string.bookmenu_cancel));
				menuIds.add(9);
			}
			if (item.getStatus() == 3) {
				menuStrings.add(mContext
						.getString(R.string.bookmenu_download_read));
				menuIds.add(3);
				menuStrings.add(mContext
						.getString(R.string.bookmenu_download_restart));
				menuIds.add(6);
				menuStrings.add(mContext
						.getString(R.string.bookmenu_download_cancel));
				menuIds.add(4);
				menuStrings.add(mContext.getString(R.string.bookmenu_cancel));
				menuIds.add(9);
			}
			if (item.getStatus() == 1) {
				menuStrings.add(mContext
						.getString(R.string.bookmenu_update_read));
				menuIds.add(7);
				menuStrings.add(mContext.getString(R.string.bookmenu_update));
				menuIds.add(8);
				menuStrings.add(mContext.getString(R.string.bookmenu_cancel));
				menuIds.add(9);
			}
			if (item.getStatus() == 2) {
				menuStrings.add(mContext.getString(R.string.bookmenu_read));
				menuIds.add(1);
				menuStrings.add(mContext
						.getString(R.string.bookmenu_update_read));
				menuIds.add(7);
				menuStrings.add(mContext.getString(R.string.bookmenu_update));
				menuIds.add(8);
				menuStrings.add(mContext.getString(R.string.bookmenu_cancel));
				menuIds.add(9);

			}
		}

		// Both lists are filled in the same order, so the indexes of the two arrays stay aligned.
		MenuIdSets ret = new MenuIdSets();
		ret.MenuStrings = menuStrings.toArray(new String[menuStrings.size()]);
		ret.MenuIds = menuIds.toArray(new Integer[menuIds.size()]);

		return ret;
	}


	/**
	 * ダウンロード開始処理。
	 *
	 * @param item
	 *            BookManageItem ダウンロードする書籍の情報
	 * @param isProgressive
	 *            boolean ダウンロードしながら読む場合はtrue
	 */
	public void startDownload(final BookManageItem item, final boolean isProgressive) {
		// Starts a download. If SQLite already has a key for this shop, goods and package type,
		// loader 2 is skipped and loader 3 is used directly; otherwise loader 2 fetches the key
		// and then starts loader 3.
		mSelectedItem = item;
		mContentsId = mSelectedItem.getGoodsId();
		mContentsType = mSelectedItem.getPackageType();
		mSubscriptionId = mSelectedItem.getPackageId();

		// コンテンツキー取得済みなら配信情報を取得、未取得ならコンテンツキーを取得

		if (mSqlManager.isDownloadedContentsKey(item.getShopId(), item.getGoodsId(), item.getPackageType())) {

			// The stored key string is added only for progressive downloads.
			Bundle args = new Bundle();
			args.putParcelable("bookItem", item);
			args.putBoolean("isProgressive", isProgressive);
			if(isProgressive){
				// DBからコンテンツキー取得
				String contentsKey = mSqlManager.getContentsKey(item.getShopId(), item.getGoodsId());
				args.putString("contentsKey", contentsKey);
			}

			// The screen is locked and the dialog shown before the request; the loader callbacks
			// release them.
			fixScreen();
			showProgress(getString(R.string.common_message_connecting));
			getActivity().getSupportLoaderManager().destroyLoader(3);
			getActivity().getSupportLoaderManager().initLoader(3, args,
					GetDistributionInfoCallbacks);
		} else {

			// The key request carries the progressive flag so loader 3 receives it unchanged.
			Bundle args = new Bundle();
			args.putParcelable("bookItem", item);
			args.putBoolean("isProgressive", isProgressive);
			getActivity().getSupportLoaderManager().destroyLoader(2);

			fixScreen();
			showProgress(getString(R.string.common_message_connecting));
			getActivity().getSupportLoaderManager().initLoader(2, args,
					GetContentsKeyCallbacks);
		}
	}

	public void startDownloadStreaming(final BookManageItem item) {
		// Same as startDownload, but with isStreaming set so the service queues a streaming
		// download.
		mSelectedItem = item;
		mContentsId = mSelectedItem.getGoodsId();
		mContentsType = mSelectedItem.getPackageType();
		mSubscriptionId = mSelectedItem.getPackageId();

		// コンテンツキー取得済みなら配信情報を取得、未取得ならコンテンツキーを取得

		if (mSqlManager.isDownloadedContentsKey(item.getShopId(), item.getGoodsId(), item.getPackageType())) {

			// In this branch isProgressive is not set and reads as false in the callbacks.
			Bundle args = new Bundle();
			args.putParcelable("bookItem", item);
			// ストリーミングダウンロード
			args.putBoolean("isStreaming", true);
			// DBからコンテンツキー取得
			String contentsKey = mSqlManager.getContentsKey(item.getShopId(), item.getGoodsId());
			args.putString("contentsKey", contentsKey);

			getActivity().getSupportLoaderManager().destroyLoader(3);
			fixScreen();
			showProgress(getString(R.string.common_message_connecting));
			getActivity().getSupportLoaderManager().initLoader(3, args,
					GetDistributionInfoCallbacks);
		} else {

			// isProgressive is set to false explicitly and isStreaming to true, and both pass
			// through loader 2 to loader 3.
			Bundle args = new Bundle();
			args.putParcelable("bookItem", item);
			args.putBoolean("isProgressive", false);
			args.putBoolean("isStreaming", true);
			getActivity().getSupportLoaderManager().destroyLoader(2);

			fixScreen();
			showProgress(getString(R.string.common_message_connecting));
			getActivity().getSupportLoaderManager().initLoader(2, args,
					GetContentsKeyCallbacks);
		}
	}
	
	/**
	 * Returns true only when a matching epub existed and was deleted; no match, or a failed
	 * delete, returns false.
	 */
	public boolean deleteEpubFile(String drmServerId, String shopId, String goodsId){
		
		String filePath = getEpubFilePath(drmServerId, shopId, goodsId);
		boolean isDeleted = false;
		
		if(new File(filePath).exists()){
			isDeleted = new File(filePath).delete();
		}
		
		return isDeleted;
		
	}
	
	/**
	 * Returns the full path of the first file in the user's book directory named
	 * "<goodsId>-<anything>.epub", or an empty string when the directory cannot be listed or
	 * nothing matches. listFiles gives no guaranteed order, so the first match is not chosen by
	 * version.
	 */
	public static String getEpubFilePath(String drmServerId, String shopId, String goodsId){
		
		String epubPath = "";
		File file = new File(Const.FilePath.getBookDirectory(drmServerId, shopId));
		// matches() must cover the whole name. Example: goods "123" matches "123-2.epub" but not
		// "1234-2.epub", because the fourth character must be "-".
		final String filenamereg = goodsId + "-.*\\.epub";
		File[] filelist = file.listFiles(new FilenameFilter() {
			
			@Override
			public boolean accept(File dir, String filename) {
				return filename.matches(filenamereg);
			}
		});
		
		if(filelist != null && filelist.length >0 ){
			epubPath = filelist[0].getName();
			epubPath = file+"/"+ epubPath;
		}
		
		return epubPath;
	}
	

	
	/**
	 * Like setAdapterToGrid: the adapter is created once, then bound to the list with the shared
	 * scroll listener.
	 */
	public void setAdapterToList(){

		if (mBaseListAdapter == null) {
			mBaseListAdapter = new BookshelfListAdapter(mContext, mUserId,
					mShopId);
			
		}
		mBaseListView.setAdapter(mBaseListAdapter);
		mBaseListView.setOnScrollListener(scrollListener);

	}
	
    /**
     * 一覧クリック時の設定
     */
    public void setListOnClick(){
		
    	// The list tap handler follows the grid handler's routing. With status 0 and stored key
    	// and info, a multiple-of-three read count asks loader 4 for a recheck unless the
    	// service-end flag is set; there is no separate offline check here.
    	ListView list = (ListView)getActivity().findViewById(R.id.buy_listview);
		
    	list.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {

				if (isViewerDownloaded()){

					mView = v;
					final BookManageItem item = mItems.get(position);

					// The queue position selects the menu variant in getBookItemMenu.
					int queueIndex = mDownloadService.getQueueIndex(item);
					
					final MenuIdSets menuIdSets = getBookItemMenu(item, queueIndex);

					mSelectedItem = item;
					mContentsId = mSelectedItem.getGoodsId();
					mContentsType = mSelectedItem.getPackageType();
					mSubscriptionId = mSelectedItem.getPackageId();

					// Streaming package types never show the menu.
					if((item.getPackageType()==1)||(item.getPackageType()==4)){
						startDownloadStreaming(item);
					}else{
					
						// The status is recomputed here rather than taken from the item's stored
						// value.
						if(item.decideStatus(mUserId) == 0){
							//ステータスが0の場合は直接本を開く

							// 更新などの情報を持つitemに切り替え
							BookManageItem mItem = item;
							if(mSqlManager.isExistDB(item.getShopId(), item.getGoodsId(), item.getPackageType())){
							String bookId = mSqlManager.getBookId(item);
								 mItem = mSqlManager.getNowBookManageData(bookId);
							}

							// Only with both key and info present is the read count consulted;
							// otherwise the book goes through the fetch path.
							if(!Utility.isNullOrEmpty(mItem.getCKData()) && !Utility.isNullOrEmpty(mItem.getDLInfo())){

								// 正しい情報が取得できている場合のみ、読書回数を参照し、3の倍数の時はリフレッシュ処理をかける
								int count = mSqlManager.getReadCount(item);
								// Example: a count of 6 gives 0 and triggers a recheck; a count of
								// 7 gives 1 and opens directly.
								int div = count % 3;

								// 3の倍数の場合、リフレッシュ処理
								if(div == 0){

									// サービスの起動が完了している場合、そのままビューアを起動
									if(MainApplication.mServiceEndFlg){
										checkInfoBeforeStartViewer(0, item);
									}
									else{

										// 画面固定
										fixScreen();

										showProgress(getString(R.string.preparing_viewer));

										mLog.info("読書回数が3の倍数です。");

										Bundle bundle = new Bundle();
										bundle.putParcelable("bookItem", item);

										getActivity().getSupportLoaderManager().destroyLoader(4);
										getActivity().getSupportLoaderManager().initLoader(4, bundle, CheckReadCountContentsKeyCallbacks);
									}

								}
								// 3の倍数でない場合
								else{
									checkInfoBeforeStartViewer(0, item);
								}
							}
							// 正しい情報が取得できていない場合
							else{
								checkInfoBeforeStartViewer(0, item);
							}

						} else {
							
							// Other statuses show the same command menu as the grid.
							AlertDialog menudialog = new AlertDialog.Builder(mContext)
	    					.setItems(menuIdSets.MenuStrings,new DialogInterface.OnClickListener(){
	    						@Override
	    						public void onClick(DialogInterface dialog,int which){
	    							int menuId = menuIdSets.MenuIds[which];
	    							doBookMenuCommand(item, menuId);
	    							return;
	    						}
	                    	}).create();
							set_dialog_font(getActivity(), menudialog).show();
						}
					}
					
				} 
			}
    	});
    }
    
	/**
	 * ダウンロードステータスがダウンロード中の本の ダウンロード率をセットする
	 * @param item
	 */
	public void setDownloadPercent(BookManageItem item){

		// ステータスがダウンロード中の場合
		if (item.getStatus() == 3) {
			// DBからdistributionInfoを取得する
			String distributionInfoStr = mSqlManager.getDLInfo(
					item.getGoodsId(), item.getShopId(), item.getPackageType());

			// Applies only to status 3, the downloading status, and sets the percent from page
			// images on disk. Without stored distribution info the percent is 0, and a parse
			// failure leaves info null, which getPercent also turns into 0.
			if (!Utility.isNullOrEmpty(distributionInfoStr)) {
				DistributionInfo distributionInfo = null;
				try {
					// XMLのレスポンスをDistributionInfoオブジェクトに格納
					distributionInfo = DistributionInfo
							.fromResponse(distributionInfoStr);
					
				} catch (Exception e) {
					e.printStackTrace();
					mLog.error(e.getMessage());
				}

				int percent = getPercent(distributionInfo, item.getShopId(), item.getGoodsId());
				item.setDownloadPercent(percent);

			} else {
				item.setDownloadPercent(0);
			}

		}

	}

	/**
	 * ダウンロード済みページ画像の割合（%）を返す。
	 * 
	 * @param info
	 * @return
	 */
	public int getPercent(DistributionInfo info, String shopId, String goodsId){

		// Share of page images already in the temp directory, as an integer percentage.
		int downloadedFileCount = 0;
		int totalFileCount = 0;
		int percent = 0;
		// Null info, or info without a page list, returns 0.
		if(info == null){
			Log.d("", "getPercent(DistributionInfo info, String shopId, String goodsId) -> info==null");
		}else{
			
			ArrayList<PageItem> pageList = info.getPageItems();
			if(pageList != null){

				// Example: 40 pages with 10 files present gives (10 / 40) * 100 = 25. With an
				// empty page list, 0.0 / 0.0 is NaN, and casting NaN to int gives 0.
				totalFileCount = pageList.size();
				String saveDir = Const.FilePath.getTempDirectory(mUserId,shopId) + "/" + goodsId + "/";
				String imagePath = "";
				
				// ダウンロードもれがないかチェックする
				for (int i = 0; i < pageList.size(); i++) {
					// Each page's resource key maps to a relative file name under the book's temp
					// folder.
					imagePath = DownloadInfo.getImageFilePath(pageList.get(i).getResourceKey());
					File image = new File(saveDir + imagePath);
					if (image.exists()) {
						// ファイルが存在する場合
						downloadedFileCount++;
					}
				}
				percent = (int) (((double) downloadedFileCount / (double) totalFileCount) * 100);
			}	
		}
		return percent;
	}
   	
    /**
     * @brief	BackKeyが押下された場合、メニューを閉じる
     * @param	なし
     * @return	true：メニューを閉じて処理したことを示す, false：メニューは閉じずに処理に移ることを示す
     */
    public boolean setBackKey(){
    	// Returns true when it closed an open panel, so the caller treats the back key as handled;
    	// false lets the normal back handling run.
    	boolean overlapState = false;
    	
    	// メインレイアウトの位置を取得(XPos)
		Rect mltop = new Rect();
		mMainLayout.getGlobalVisibleRect(mltop);
		
		// メインレイアウトの位置がデフォルト設定されていない場合設定をする
		if(mMainLayoutDefaultX == Integer.MAX_VALUE){
			// The first call records the resting center X, the same way the menu button does.
			mMainLayoutDefaultX = mltop.centerX();
		}
    				
   		// At the resting position both flags are reset, so stale flags do not make Back close a
   		// panel that is not open.
   		if(mltop.centerX() == mMainLayoutDefaultX) {
   			// メインレイアウトにマージン数値が設定されていない場合は、設定する
   		    setSlideMenuDefault();
   		}

    	// The menu takes precedence over the arrangement panel; each closes with a 300 ms slide.
    	if (mIsOpenMenu) {
    		closeMenu(300);
    		overlapState = true;
    	} else if(mIsOpenArrangement) {
    		closeArrangement(300);
    		overlapState = true;
    	} else {
    		
    		overlapState = false;
    	}
    	
    	return overlapState;
    }
    
    /**
     * @brief	並び替えメニューを開閉するメソッド
     * @param	なし
     * @return	なし
     */
    public void setMenuKey(){

    	// メインレイアウトの位置を取得(XPos)
		Rect mltop = new Rect();
		// Toggles the arrangement panel. An open menu is closed instantly and hidden first, so the
		// two panels never show together.
		mMainLayout.getGlobalVisibleRect(mltop);
		
		// メインレイアウトの位置がデフォルト設定されていない場合設定をする
		if(mMainLayoutDefaultX == Integer.MAX_VALUE){
			mMainLayoutDefaultX = mltop.centerX();
		}
    				
   		if(mltop.centerX() == mMainLayoutDefaultX) {
   			// メインレイアウトにマージン数値が設定されていない場合は、設定する
   		    setSlideMenuDefault();
   		}

    	if (mIsOpenArrangement) {
    		closeArrangement(300);
    	} else {
    		if(mIsOpenMenu) {
    			closeMenu(0);
    			mMenuLayout.setVisibility(View.GONE);
    		}
    		openArrangement(300);
    	}
    }
    
    /**
     * @brief	並び替えメニューを強制的に閉じさせるメソッド
     * @param	なし
     * @return	なし
     */
    public void closeArrangementMenu() {
    	// メインレイアウトの位置を取得(XPos)
		Rect mltop = new Rect();
		// Closes the arrangement panel without animation when it is open; the menu is left as it
		// is.
		mMainLayout.getGlobalVisibleRect(mltop);
		
		// メインレイアウトの位置がデフォルト設定されていない場合設定をする
		if(mMainLayoutDefaultX == Integer.MAX_VALUE){
			mMainLayoutDefaultX = mltop.centerX();
		}
    				
   		if(mltop.centerX() == mMainLayoutDefaultX) {
   			// メインレイアウトにマージン数値が設定されていない場合は、設定する
   		    setSlideMenuDefault();
   		}
   		
   		if (mIsOpenArrangement) {
   			closeArrangement(0);
   		}
    }
    
    /***
     * 画面固定
     */
    public void fixScreen() {

    	// Locks the orientation the screen has now, so a rotation cannot recreate the activity
    	// mid-request. Rotations of 180 and 270 degrees map to the reverse orientations. Example:
    	// landscape with ROTATION_270 gives REVERSE_LANDSCAPE.
    	Configuration mConfig = getActivity().getResources().getConfiguration(); //Configuration情報を取得

    	// 画面の回転方向を取得
        WindowManager wm = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        int rotation = disp.getRotation();
        
        boolean isReverse = false;
        
        // API Level9以上の場合は、逆さまの方向も取得する
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
        	// Before API 9 isReverse stays false, so only the plain portrait or landscape lock is
        	// used.
        	switch(rotation){
        		case Surface.ROTATION_0:
        			isReverse = false;
        			break;
        	
        		case Surface.ROTATION_90: 
        			isReverse = false;
        			break;
        			
        		case Surface.ROTATION_180:
        			isReverse = true;
        			break;
        			
        		case Surface.ROTATION_270:
        			isReverse = true;
        			break;
        	}
        	
        }
        
        int orientation;
        // 画面回転方向が横向き
        if (mConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        	if(isReverse) {
        		orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        	} else {
        		orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        	}
        } else {
        	if(isReverse) {
        		orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
        	} else {
        		orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        	}
        }
    	// Lasts until unfixScreen restores SCREEN_ORIENTATION_USER.
    	getActivity().setRequestedOrientation(orientation);
    }
    
    /**
     * 画面の固定を解く
     */
    public void unfixScreen() {
    	// Returns orientation control to the user's rotation setting.
    	getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		mLog.debug("固定を解きました");
    }
    
    /**
     *  ダイアログを表示
     */
    protected void showProgress(String message){

    	try{
     
	    	// An existing "progress" fragment is reused, so repeated calls never stack dialogs;
	    	// the new message is ignored in that case.
	    	mProgressDlg = (ProgressDialogFragment)(getFragmentManager().findFragmentByTag("progress"));
	    	
	    	if(mProgressDlg == null){
	    		mProgressDlg = new ProgressDialogFragment();
	    		
	    		// argument をセット
	            Bundle bundle = new Bundle();
	            bundle.putString("message", message);
	            mProgressDlg.setArguments(bundle);
	
	    		// Cannot be cancelled by Back, so only closeProgress removes it.
	    		mProgressDlg.setCancelable(false);
	    		mProgressDlg.show(getActivity().getSupportFragmentManager(), "progress");
	    	}
    	
    	}catch(Exception e){
    		// Any failure while showing the dialog is only printed and the caller goes on.
    		e.printStackTrace();
    	}
 
    }
    
    /**
     *  ダイアログを消す
     */
    protected void closeProgress(){

    	// Found by tag so a dialog restored by the fragment manager is found too. The reference is
    	// cleared afterwards so the scroll listener can page again.
    	mProgressDlg = (ProgressDialogFragment)(getFragmentManager().findFragmentByTag("progress"));
    	if(mProgressDlg != null) {
	    	mProgressDlg.onDismiss(mProgressDlg.getDialog());         
	    	mProgressDlg = null;
    	}
    }
    
	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {

		// The binder gives direct access to the service object in this process.
		mDownloadService = ((DownloadService.DownloadServiceBinder) binder)
				.getService();

		// Books already in the queue are marked waiting as soon as the service is available.
		updateDownloadWaiting();

		if (!Utility.CommonMethod.isSdCanWrite(getActivity())) {

			if (Build.VERSION.SDK_INT >= 23
					&& !MainApplication.mPermissionFlg) {
				MainApplication.mPermissionFlg = true;
				requestPermissions(
						new String[] {Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE},
						0);

			}
		}else{
			
			// Only the adapter for the current mode is created or notified here; it is not bound
			// to a view in this method.
			if(mIsGrid){
				if(mBaseGridAdapter == null){
					mBaseGridAdapter = new BookshelfGridAdapter(mContext, mUserId,mShopId);
				}
				mBaseGridAdapter.notifyDataSetChanged();
			}else{
				if(mBaseListAdapter == null){
					mBaseListAdapter = new BookshelfListAdapter(mContext, mUserId,mShopId);
				}
				mBaseListAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Cleared so a stale service reference is not used after the connection drops.
		mDownloadService = null;
	}
	
	/**
	 * Draws a book's overlay state into a recycled holder. Every overlay is reset first, so no
	 * state is left from the book the row showed before. The last argument only controls the
	 * selection checkbox.
	 */
	public static void setBookView(
			Boolean isGrid,
			BookshelfBaseFragment.ViewHolder holder, BookManageItem bookItem,Boolean selected){
		holder.ProgressBar.setVisibility(View.INVISIBLE);
		holder.ProgressBar.setProgress(0);
		holder.Download.setVisibility(View.GONE);
		holder.Update.setVisibility(View.GONE);
		holder.DownloadStop.setVisibility(View.GONE);
		holder.Select.setVisibility(View.INVISIBLE);
		// The checkbox is shown on edit screens, which pass mIsEditFragment here.
		if(selected) holder.Select.setVisibility(View.VISIBLE);

		if(bookItem.isDownloadWaiting()){
			holder.ProgressBar.setVisibility(View.VISIBLE);
			// A waiting book shows the bar; percent is set only above 0, so 0 and -1 leave it
			// empty. Example: waiting at 45 shows the bar at 45 and hides every icon.
			if(bookItem.getDownloadPercent() > 0){
				holder.ProgressBar.setProgress(bookItem.getDownloadPercent());
			}
		}else{
			// Without waiting, status picks one overlay: 1 or 2 the update icon, 3 the bar plus
			// stop button, 4 the download icon, anything else none.
			switch(bookItem.getStatus()){
			case 1 :
				holder.Update.setVisibility(View.VISIBLE);
				break;
			case 2 :
				holder.Update.setVisibility(View.VISIBLE);
				break;
			case 3 : // ダウンロード中
				holder.ProgressBar.setVisibility(View.VISIBLE);
				holder.ProgressBar.setProgress(bookItem.getDownloadPercent());
				holder.DownloadStop.setVisibility(View.VISIBLE);
				break;
			case 4 :
				holder.Download.setVisibility(View.VISIBLE);
				break;
			default :
				break;
			}
		}
		
        // Text fields exist only in the list row layout, so grid cells skip them.
        if(!isGrid){
    		String tmp = bookItem.getTitle();
    	
    		// A null volume hides the volume view; otherwise it is filled when the view exists.
    		if(bookItem.getVol()!=null){
    			if(holder.Vol!=null){
    				holder.Vol.setVisibility(View.VISIBLE);
    				holder.Vol.setText(bookItem.getVol());
    			}
    		}else{
    			holder.Vol.setVisibility(View.GONE);
    		}
    		if(holder.Title!=null){
    	    	holder.Title.setText(tmp);
    		}
    		if(holder.Author!=null){
    	    	holder.Author.setText(bookItem.getAuthorName());
    		}
			/*****書棚に入っている全タイトルの追加日表示********/
			if (bookItem.getAddDate() != null) {
				if(holder.AddDate!=null){
					holder.AddDate.setText(Const.getAddDate(bookItem.getAddDate()));
				}
			}
    	}
		
	}
	
	
	/**
	 * ビューア起動前に鍵などの情報を確認し、なければ取得する
	 * @param lunchmode ビューアの起動モード
	 * @param item 本情報
	 */
    protected void checkInfoBeforeStartViewer(int lunchmode, BookManageItem item){
	    	// Opens a book after making sure the key data and distribution info are stored. If
	    	// either is missing it starts loader 2 and marks a pending launch; loader 3 later
	    	// calls back here with mode 0. Otherwise it checks the age limit and starts the
	    	// viewer.
	    	BookManageItem mItem = item;
			// DB書棚に本が存在している場合、dbからbookIdを取得し、そのbookIdをもとにitemを新しく作成する
			if(mSqlManager.isExistDB(item.getShopId(), item.getGoodsId(), item.getPackageType())){
				String bookId = mSqlManager.getBookId(item);
				 mItem = mSqlManager.getNowBookManageData(bookId);
			}
    	
	    	// Checked on the database copy, which holds what earlier requests stored.
	    	if(Utility.isNullOrEmpty(mItem.getCKData()) || Utility.isNullOrEmpty(mItem.getDLInfo()))
	    	{
	    		//鍵などの情報がなければ取得する
				fixScreen();
				
		    	showProgress(getString(R.string.common_message_connecting));
                // Tells the distribution callback to reopen the viewer instead of queuing a
                // download.
                isStartingViewer = true;
                
                Bundle bundle = new Bundle();
                // The database copy is sent as a non-progressive request; the original launch mode
                // is not carried along.
                bundle.putParcelable("bookItem", mItem);
                bundle.putBoolean("isProgressive", false);
                
                getActivity().getSupportLoaderManager().destroyLoader(2);
            	getActivity().getSupportLoaderManager().initLoader(2, bundle, GetContentsKeyCallbacks);
	    	}
	    	else
	    	{
	    		// The limit is read again each time, so a change in settings applies on the next
	    		// open.
	    		mAge = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt(
						"restrictPref", 0);
				
				// 開く前からプログレスダイアログが表示されている可能性を考えてつけておく
				closeProgress();
				// API利用可否判定後に画面固定を解除する
		    	unfixScreen();
	    		
				// Example: with restrictPref 0, a book whose RType is 1 gives 1 > 0, so the
				// confirmation dialog appears before the viewer.
				if(mItem.getRType() > mAge){
					getAgelimitDialog( lunchmode, mItem);
				}else{
					startViewerActivity(lunchmode, mItem);
				}
	    	}
	    }
    
    /**
     * ビューア起動用のActivityの起動
     * @param lunchmode ビューアの起動モード。0:リード、1:リード（ドロップ）、2:ストリーム
     * @param item 本情報
     */
    protected void startViewerActivity(int lunchmode, BookManageItem item)
    {
    	// Builds and starts the viewer intent from the stored copy of the book, passing path,
    	// launch mode, user, key data, distribution info, resume position and, for non-streaming
    	// books, the user key.
    	if (isViewerDownloaded()) {
			boolean isExistInDB = false;
			
			// The database copy replaces the argument when the book is stored, and isExistInDB
			// records that for the bookId refresh below.
			BookManageItem mItem = item;
			// 更新などの情報を持つmItemに切り替え
			if(mSqlManager.isExistDB(item.getShopId(), item.getGoodsId(), item.getPackageType())){
				String bookId = mSqlManager.getBookId(item);
				 mItem = mSqlManager.getNowBookManageData(bookId);
				 isExistInDB = true;
			}
			
    		boolean viewerIsPlugin = false;
    		
    		// The COMIC_READ_MAIN action is used when the stored viewer mode is 0 on API 11 or
    		// later, COMIC_READ otherwise.
    		viewerIsPlugin = ((MainApplication)this.getActivity().getApplication()).getmViewerMode_isplugin()==0 && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB;
    		Intent intent;
    		if( viewerIsPlugin ){
    			intent = new Intent("jp.norvemex.sysalor.comicviewer.COMIC_READ_MAIN");
    		}else{
    			intent = new Intent("jp.norvemex.sysalor.comicviewer.COMIC_READ");
    		}
		
    		String path = "";
    		// Mode 0 reads from the user's book directory and passes launch mode 0.
    		if(lunchmode == 0){
    			// 通常起動の場合
    		    path = Const.FilePath.getBookDirectory( mUserId, mShopId );
    		    intent.putExtra( "lunchmode", 0 );
    		}else if(lunchmode == 1){
    			// ドロップ起動の場合
    			path = Const.FilePath.getTempDirectory(mUserId,mShopId)+"/"+mItem.getGoodsId();
    			// Mode 1 reads from the temp folder of the book; streaming package types pass
    			// launch mode 2, others 1.
    			if(mItem.getPackageType()==1 || mItem.getPackageType()==4){
    				intent.putExtra( "lunchmode", 2 );
    			}else{
    				intent.putExtra( "lunchmode", lunchmode );
    			}
    		}else if(lunchmode == 2){
    			// ストリーミング起動の場合
    			path = Const.FilePath.getStmTempDirectory(mUserId, mShopId)+"/"+mItem.getGoodsId();
    			// Mode 2 reads from the streaming temp folder; streaming types pass 2 and others
    			// 1. Example: mode 2 with package type 2 passes launch mode 1.
    			if(mItem.getPackageType()==1 || mItem.getPackageType()==4){
    				intent.putExtra( "lunchmode", 2 );	// ストリーミング再生に変更
    			}else{
    				intent.putExtra( "lunchmode", 1 );
    			}
    		}
    		intent.putExtra( "path", path ); 
    		intent.putExtra( "userid", mUserId );
        
    		String urlSchemeId = ((MainApplication)this.getActivity().getApplication()).getLoginInfo().getUrlSchemaId();
    		intent.putExtra( "urlschemeid", urlSchemeId );
        
    		// The raw distribution response is passed unchanged for the viewer to parse.
    		intent.putExtra( "api", mItem.getDLInfo() );

        	// コンテンツキーをカンマ区切りの文字列から分割
        	String[] contentsKeyArray = mItem.getCKData().split(",");
        	// The stored key data "key,iv" splits into two parts; index 0 is the key and index 1
        	// the IV, so the stored value must contain the comma.
        	intent.putExtra( "contentskey", contentsKeyArray[0] );
        	intent.putExtra( "contentsiv", contentsKeyArray[1] );
        
		// 解析トラッキング用のデータ
		Map<String, String> mapData = new HashMap<String, String>();
		// Records a LunchViewer analytics event with shop, user, content, mode, package type,
		// network state and app mode.
		mapData.put("shopid", Utility.CommonMethod.shopId2String(mShopId));
		mapData.put("drmserverid", mUserId);
		mapData.put("contentsid", mItem.getGoodsId());
		mapData.put("lunchmode",Utility.CommonMethod.lunchmode2String(lunchmode));
		mapData.put("contentstype", Utility.CommonMethod
				.packageType2String(mItem.getPackageType()));
		mapData.put("networkinfo",Utility.CommonMethod.getOnline(getActivity()));
		mapData.put("appmode", Utility.CommonMethod.appmode2String(getActivity().getApplication()));

	    	// 解析トラッキング
		ParseAnalytics.trackEvent("LunchViewer", mapData);
		        	
        	// ユーザキー設定処理
        	UserKeyAcquisitionInfo userKeyInfo = null;
            try {
            	// The user key file is read only if it exists; a load error is logged and leaves
            	// userKeyInfo null.
            	if(new File(Const.FilePath.getUserKey(mUserId, mItem.getShopId())).exists())
            	{
            		userKeyInfo = FileIO.loadUserKeyInfo(mContext, mUserId, mItem.getShopId());
            	}
            }catch(CustomException e) {
            	e.printStackTrace();
            	Utility.printStackTrace(mLog, e);
            } 	
        
        	// Non-streaming package types need the user key; without it an error dialog is shown
        	// and the viewer is not started, so no history is written.
        	if(!(mItem.getPackageType()==1) && !(mItem.getPackageType()==4))
        	{
        		if (userKeyInfo == null) {
        			GetContentsErrorDialog();
        			return;
        		}
        		intent.putExtra( "userkey",  userKeyInfo.getUserKey());
            	intent.putExtra( "useriv", userKeyInfo.getUserIV() );   
        	}
        	
        	intent.putExtra("contentId", mItem.getGoodsId());
        	intent.putExtra("nextgoodsurl", mItem.getNextGoodsUrl());
        	
        	// 全巻DLの判定用バージョン情報などを引数として渡す
        	intent.putExtra("contentsversion", mItem.getVersion());
        	
        	// The bookId is looked up again for a stored book so the resume lookup uses the
        	// database id.
        	if(isExistInDB){
    			// DB書棚に本が存在している場合
    			mItem.setBookId(mSqlManager.getBookId(mItem));
    		}
            // The resume info goes to the viewer and into the history. The service is told which
            // book is open until onActivityResult clears it.
            String tmp_resumeinfo = mSqlManager.getResumeInfo(mItem.getBookId());
        	intent.putExtra("resumeinfo",  tmp_resumeinfo);
        	
        	// 現在表示している本を保管する
        	mDownloadService.setReadingBook(mItem);            	
        	
        	// 再生履歴をセットする
        	setHistoryBookshelf(mItem.getGoodsId(), tmp_resumeinfo);
        	
        	// Request code 0 brings the viewer's result to the default branch of onActivityResult.
        	startActivityForResult( intent, 0 );
        	this.getActivity().overridePendingTransition( 0, 0 );
        	
        }
    }

    /**
     * Writes a reading-history row for a book identified by goods id with mShopId and
     * mContentsType, the fields the tap and download paths set, not by the item's own shop.
     */
    private void setHistoryBookshelf(String contentId, String tmp_resumeinfo) {

        // 書籍IDを取得
        BookManageItem target = new BookManageItem();
        target.setGoodsId(contentId);
        target.setShopId(mShopId);
        target.setPackageType(mContentsType);


        // The row is read before the existence check, and the history is saved only when the book
        // is in the database.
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
        // 1000 is ignored. 2000, the settings screen, exits the app when storage is still not
        // writable. Any other code, including 0 from the viewer and the login screen, clears the
        // reading book and saves the returned position.
        super.onActivityResult(requestCode, resultCode, data);


        switch (requestCode) {
            case 1000:
                break;
            case 2000:
                // The exit flag is set on the application before finish so it can shut down.
                if (!Utility.CommonMethod.isSdCanWrite(getActivity())) {
                    // アプリ終了
                    MainApplication mainapp = (MainApplication) getActivity().getApplication();
                    mainapp.setIsExitApplication(true);
                    getActivity().finish();
                }
                break;
            default:

                // The service no longer treats any book as open.
                mDownloadService.setReadingBook(null);
                String contentId, resumeinfo;

                //　選択されているコンテンツID
                if (data != null) {
                    // A null data intent skips history and cleanup but still refreshes the list
                    // below.
                    contentId = data.getStringExtra("contentId");
                    resumeinfo = data.getStringExtra("resumeinfo");


                    // 書籍IDを取得
                    BookManageItem target = new BookManageItem();
                    target.setGoodsId(contentId);
                    target.setShopId(mShopId);
                    target.setPackageType(mContentsType);

                    // The book is looked up with mShopId and mContentsType, as set by the last tap
                    // or download.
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
                    // Extracted files are removed only when the epub exists, since they can be
                    // rebuilt from it.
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
                    // A returned "contentnextId" opens the store's detail page for the next
                    // volume.
                    if (contentNextIdurl != null) {
                        toStoreShousai(contentNextIdurl);
                    }
                }

                // DLキューのチェック
                updateDownloadWaiting();

                // 一覧を更新
                if (mIsGrid) {
                    // Re-marks queued books and redraws the list for the current mode after the
                    // viewer closes.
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

        // Maps sort types 1 to 7 to the seven sort toggles; any other value leaves id at 0.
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
        // Works like a radio group: all seven toggles are unchecked, then the chosen one is
        // checked. Nothing changes unless the chosen view is a ToggleButton.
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

        // Handles the search, top-left menu and display-mode buttons.
        switch (v.getId()) {
            // 書籍検索の場合
            case R.id.searchButton:
                // ゲストログインの場合は制限するようにメッセージダイアログの表示する
                if (mUserId.equals("guest")) {
                    // Guests get the arrangement panel closed before the guest error.
                    closeArrangementMenu();
                    Utility.GetErrorDialog(mContext, getActivity().getString(R.string.ErrorMsgForGuest));
                } else {
                    // 書籍検索画面を表示する
                    FragmentTransaction searchTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    // Search goes on the back stack, so Back returns to the shelf.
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
                // Same calibration as the menu button: the resting X is recorded once and the
                // flags are reset while at rest.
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
                    // The menu is not toggled while the arrangement panel is open.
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

                // On the group list screen the mode buttons do nothing.
                Fragment prevFragment = getActivity().getSupportFragmentManager().findFragmentByTag("BookshelfGroupListFragment");
                if (!(prevFragment instanceof BookshelfGroupListFragment)) {

                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    // The choice is saved to "IsGrid" so other screens and the broadcast receiver
                    // read the same mode.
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
        // Shown when a non-streaming book has no user key; the button only closes it.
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


        // Shows the shop message unless "notMoreDialog" is set. The body is the fixed text t
        // rendered as HTML; whether a URL was given decides the buttons.
        mLog.info("SHOWN ALERT DIALOG");

        String t = "Bookyは6月で終了致します。詳しくはサービスサイトにてご確認下さい。";


        // "notMoreDialog" is set by the "don't show again" button and suppresses the dialog from
        // then on.
        boolean notmore = false;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        notmore = prefs.getBoolean("notMoreDialog", false);


        if (!notmore) {
            // ダイアログ設定を構築
            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            // ダイアログメッセージを設定
            alertDialogBuilder.setMessage(Html.fromHtml(t));
            // Copied so the click listener below can use it.
            String MessageUrl = messageurl;

            // URLがない場合はOKボタンのみ
            if (Utility.isNullOrEmpty(messageurl)) {
                // Without a URL there are two buttons: OK and "don't show again".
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
                                // Stores the opt-out with commit, which writes synchronously.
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
                            // With a URL, "yes" opens it in a browser; "no" and "don't show again"
                            // use the neutral and negative buttons.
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
            // The message view exists only after show(), so link handling is set afterwards.
            TextView tmptext = null;
            tmptext = (TextView) alertDialog.findViewById(android.R.id.message);
            // LinkMovementMethod makes links in the HTML message respond to taps.
            tmptext.setMovementMethod(LinkMovementMethod.getInstance());

        }
    }

    /**
     * 年齢制限ダイアログを表示
     */
    protected void getAgelimitDialog(int lunchmode, BookManageItem item) {
        // ダイアログ設定を構築
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        // Age confirmation: it cannot be cancelled, "yes" starts the viewer with the captured mode
        // and book, and "no" just closes.
        alertDialogBuilder.setTitle(getActivity().getString(R.string.app_title));

        // ダイアログメッセージを設定
        alertDialogBuilder.setMessage(
                getActivity().getString(R.string.restrict_years_old)
        );

        // ダイアログの「はい」ボタンを押したときの処理
        final int mLunchmode = lunchmode;
        // Captured as finals so the button listener can use them after this method returns.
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
        // Copies a book's waiting flag and status into the lists of the top page and redraws its
        // visible cells. It does nothing on the search screen or when no top page fragment is
        // found.
        Fragment searchFragment = getActivity().getSupportFragmentManager().findFragmentByTag("BookshelfSearchFragment");

        // 検索画面の場合は何もしない
        if (searchFragment instanceof BookshelfSearchFragment) {
        } else {
            // 本棚画面の場合
            Fragment topFragment = getActivity().getSupportFragmentManager().findFragmentByTag("BookshelfTopFragment");
            // The recent list is updated first; a book is found by goods and shop id and only the
            // first match changes.
            if (topFragment instanceof BookshelfTopFragment) {
                // 最近読んだ本Adapterが表示されている場合は、最近読んだ本のﾘｽﾄも変更する。
                if (mRecentItems != null && mRecentItems.size() > 0) {
                    // The matching recent item takes the given flag and status, and its visible
                    // cell is redrawn in grid form.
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
                    // With no shelf items there is nothing more to update.
                    return;
                }

                // The first mItems entry for the book is updated, then its visible cell in the
                // current mode.
                for (int i = 0; i < mItems.size(); i++) {
                    // 該当の本を見つけた場合
                    if (mItems.get(i).getGoodsId().equals(item.getGoodsId()) &&
                            mItems.get(i).getShopId().equals(item.getShopId())) {
                        mItems.get(i).setDownloadWaiting(isDownloadWaiting);
                        mItems.get(i).setStatus(bookStatus);

                        // Only visible children can be redrawn; others pick up the new state when
                        // the adapter binds them.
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
        // Replaces the dialog's list adapter when it is shown so every item is drawn at 16 sp and
        // centered. It returns the same dialog so callers can chain show().
        alertDialog.setOnShowListener(new AlertDialog.OnShowListener() {
            @Override
            public void onShow( DialogInterface alert) {
                // The list exists only once the dialog is shown, which is why this runs in the
                // show listener.
                View decor = ((AlertDialog) alert).getWindow().getDecorView();
                ListView listView = ((AlertDialog) alert).getListView();
                if (listView != null) {
                    final ListAdapter originalAdapter = listView.getAdapter();
                    // Every call is delegated to the original adapter except getView, which
                    // restyles the row.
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
                            // The cast assumes the original adapter's rows are TextViews; 0x11 is
                            // Gravity.CENTER, horizontal and vertical combined.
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
                        // Observer registration is not forwarded, so changes to the original
                        // adapter's data do not notify this list.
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
        // Must be called before show(), since the listener only fires when the dialog appears.
        return alertDialog;
    }

	/**
	 * ストレージ権限を要求する（support-v4 19.1.0 の Fragment には requestPermissions が無いため Activity に委譲）。
	 * 結果は BookshelfFragmentActivity#onRequestPermissionsResult から onRequestPermissionsResult に渡される。
	 */
	protected void requestPermissions(String[] permissions, int requestCode) {
		// Every caller in this class checks for API 23 or later first, which this activity call
		// needs.
		getActivity().requestPermissions(permissions, requestCode);
	}


    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Clears the pending-request flag so later checks may ask again; only the first result is
        // checked.
        MainApplication.mPermissionFlg = false;
        // On grant, the login and database setup skipped in onActivityCreated runs here; a denial
        // only clears the flag.
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // 許諾された時の処理

            // オートログイン
            autoLogin();

            // Built with the same defaults as onCreate when missing.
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

            // Takes the login from the application object, or stores a guest login with shop "2",
            // and opens that user's database either way.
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

            // Same logo choice as onResume; the shop id must be numeric.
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

	/**
	 * 自動ログイン処理
	 * 以前のログイン状態を保持しており、既に認証済みの場合は、認証情報を保存ファイルから読み込む
	 */
	public boolean autoLogin(){
		// Loads the saved login into the application object and sets mShopId and mUserId from it.
		// Returns true only when the file exists, loads, and both ids are non-empty.
		boolean ret = true;

		// ログイン認証情報保存済みの場合は、ログイン認証情報をファイルから読み込む
		File loginFile = new File(Const.FilePath.getLoginInfo());
		// No saved file returns false without changing any field.
		if(loginFile.exists() == true){
			try {
				AuthenticateInfo mAuthenticateInfo = FileIO.loadLoginInfo(getActivity().getApplication());
				((MainApplication)getActivity().getApplication()).setLoginInfo(mAuthenticateInfo);
				AuthenticateInfo info = ((MainApplication)getActivity().getApplication()).getLoginInfo();
				mShopId = info.getShopId();
				mUserId = info.getDrmServerId();
				// Empty ids count as a load failure, the same as an exception from the loader.
				if(Utility.isNullOrEmpty(mShopId) || Utility.isNullOrEmpty(mUserId)){
					throw new CustomException();
				}

			} catch (CustomException e) {
				// A file that cannot be used is deleted so later starts do not try it again; a
				// failed delete is ignored.
				e.printStackTrace();
				// 読み込みに失敗した場合は、ログイン認証情報保存ファイルを削除
				ret = false;
				if( loginFile.delete() == false ){
					// ファイル削除失敗
				}
			}
		} else {
			// ログイン認証情報保存ファイルが存在しない
			ret = false;
		}
		return ret;
	}

	public void sdAccessErrorDialog(String Msg){
		// OK marks the application for exit and finishes the activity.
		AlertDialog.Builder errorDialogBuilder = new AlertDialog.Builder(getActivity());
		errorDialogBuilder.setTitle(getString(R.string.app_title));
		errorDialogBuilder.setMessage(Msg);
		errorDialogBuilder.setNegativeButton(getString(R.string.ErrorMsgOk), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				((MainApplication) getActivity().getApplication()).setIsExitApplication(true);
				getActivity().finish();
			}
		});
		// On API 23 or later, a message ending with the ErrorMsg_2004 text is replaced and a
		// settings button is added.
		if (Build.VERSION.SDK_INT >= 23) {
			if(Msg.endsWith(getString(R.string.ErrorMsg_2004))) {
				errorDialogBuilder.setMessage(getString(R.string.ErrorMsg_2004_6));
				errorDialogBuilder.setPositiveButton(getString(R.string.ErrorMsgGotoSetting), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Opens this app's details page in system settings, then finishes and ends
						// the process with System.exit(0).
						Intent i = new Intent();
						i.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
						i.setData(Uri.parse("package:jp.norvemex.sysalor.bookshelf"));
						startActivity(i);
						getActivity().finish();
						System.exit(0);
					}
				});
			}
		}
		errorDialogBuilder.setCancelable(false);
		AlertDialog errorDialog = errorDialogBuilder.create();
		errorDialog.show();
	}

	/**
	 * List-mode adapter. It reads the outer mItems on every call, so a new list object takes
	 * effect after notifyDataSetChanged.
	 */
	public class BookshelfListAdapter extends BookshelfBaseAdapter {
		public BookshelfListAdapter(Context context, String userId, String shopId) {
			super(context, userId, shopId);

		}

		@Override
		public int getCount() {
			// The adapter position equals the mItems index, which the tap handlers rely on when
			// they call mItems.get(position).
			return BookshelfBaseFragment.this.mItems.size();
		}

		@Override
		public Object getItem(int position) {
			return BookshelfBaseFragment.this.mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			final int p = position;

			// A new row finds all its child views once and keeps them in a ViewHolder set as the
			// row's tag.
			if(convertView == null){
				convertView = BookshelfBaseFragment.this.mInflater.inflate(R.layout.list_row, null);
				holder = new ViewHolder();
				holder.Thumbnail = (ImageView)convertView.findViewById(R.id.GridThumbnail);
				holder.ProgressBar = (ProgressBar)convertView.findViewById(R.id.BookLibrary_GridItem_ProgressBar);
				holder.Download = (ImageView)convertView.findViewById(R.id.BookLibrary_GridItem_Download);
				holder.Update = (ImageView)convertView.findViewById(R.id.BookLibrary_GridItem_Update);
				holder.DownloadStop = (ImageView)convertView.findViewById(R.id.BookLibrary_GridItem_Download_Stop);
				holder.Progress = (ProgressBar)convertView.findViewById(R.id.BookLibrary_GridItem_Progress);
				holder.Select = (CheckBox)convertView.findViewById(R.id.editTargetCheckBox);
				holder.Title = (TextView)convertView.findViewById(R.id.Title);
				holder.Vol = (TextView)convertView.findViewById(R.id.Vol);
				holder.Author = (TextView)convertView.findViewById(R.id.Author);
				holder.AddDate = (TextView)convertView.findViewById(R.id.AddDate);
				// On edit screens a checkbox change records the selection at this position;
				// mItemSelection must have an entry for each item.
				if(BookshelfBaseFragment.this.mIsEditFragment){
					holder.Select.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton view, boolean isChecked) {
							BookshelfBaseFragment.this.mItemSelection.set(p, Boolean.valueOf(isChecked));
						}
					});
				}
				convertView.setTag(holder);
			}else{
				// For a reused row, an image task still waiting in the queue is dropped so it
				// cannot fill this row with another book's cover.
				holder = (ViewHolder)convertView.getTag();
				// まだ実行されていないタスクがあれば削除
				if ( holder.ImageLoadTask != null ) {
					mImageLoadTaskQueue.remove( holder.ImageLoadTask );
					holder.ImageLoadTask = null;
				}
			}
			// The listener is replaced on every bind so a recycled row writes to its current
			// position. setChecked runs after it, and its callback writes the same value back.
			if(BookshelfBaseFragment.this.mIsEditFragment){
				holder.Select.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton view, boolean isChecked) {
						BookshelfBaseFragment.this.mItemSelection.set(p, Boolean.valueOf(isChecked));
					}
				});
				holder.Select.setChecked(BookshelfBaseFragment.this.mItemSelection.get(position));
			}
			// Holder ids are set before drawing so broadcast matching finds this row.
			BookManageItem item = BookshelfBaseFragment.this.mItems.get(position);

			holder.goodsId = item.getGoodsId();
			holder.shopId = item.getShopId();
			// The status is recomputed on each bind, then the percent and overlays follow from it.
			item.setStatus(item.decideStatus(mUserId));
			BookshelfBaseFragment.this.setDownloadPercent(item);
			BookshelfBaseFragment.setBookView(false, holder, item, BookshelfBaseFragment.this.mIsEditFragment);
			String thumbFileName = item.getGoodsId() + "." + ImageManager.getSuffix(item.getThumbFileName());

			// For statuses 1 and 2 the cached thumbnail is deleted so the cover is fetched again.
			if (item.getStatus() == 2) {
				File file = new File(getBookFilePath(), thumbFileName);
				if (file.exists()){
					file.delete();
				}
			}

			if (item.getStatus() == 1) {
				File file = new File(getBookFilePath(), thumbFileName);
				if (file.exists()){
					file.delete();
				}
			}
			// The previous bitmap is recycled before the drawable is cleared, to free its memory
			// at once.
			try {
				BitmapDrawable d = ((BitmapDrawable)holder.Thumbnail.getDrawable());
				if (d != null && !d.getBitmap().isRecycled())
					d.getBitmap().recycle();
			}catch (Exception e){
				e.printStackTrace();
			}
			holder.Thumbnail.setImageDrawable(null);

			// A cached thumbnail is decoded on the UI thread with the shared options; otherwise
			// the spinner is shown and an ImageLoadTask is made.
			File file = new File(getBookFilePath(), thumbFileName);
			if (file.exists()) {
				holder.Progress.setVisibility(View.INVISIBLE);
				FileInputStream fis;
				try {
					fis = new FileInputStream(file);
					// A decode that fails leaves the thumbnail empty.
					holder.Thumbnail.setImageBitmap(BitmapFactory.decodeStream(fis, null, BookshelfBaseFragment.opt));
					fis.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally{
					BookshelfBaseFragment.opt = null;
				}
			}
			else
			{
				// The spinner stays visible until the image task replaces it.
				holder.Progress.setVisibility(View.VISIBLE);

				holder.ImageLoadTask = new ImageLoadTask( item.getThumbFileName(), holder.Thumbnail, holder.Progress, item);

				// A task starts at once only when the queue is empty, on the thread pool from API
				// 11 on; otherwise it is only added to the queue.
				if ( mImageLoadTaskQueue.size() < 1 ) {
					mImageLoadTaskQueue.add( holder.ImageLoadTask );
					if (Build.VERSION.SDK_INT >= 11) {
						holder.ImageLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
					} else {
						holder.ImageLoadTask.execute((Void[]) null);
					}
				} else {
					mImageLoadTaskQueue.add( holder.ImageLoadTask );
				}
			}

			return convertView;
		}

	}
	/**
	 * Grid-mode adapter with the same binding steps as the list adapter; it sets no text fields
	 * and tags the thumbnail view with its file name.
	 */
	public class BookshelfGridAdapter extends BookshelfBaseAdapter {

		/**
		 * Decodes a file off the UI thread and shows it only if the ImageView is still tagged for
		 * the same image.
		 */
		class PhotoTask extends AsyncTask<String, Void, Bitmap>
	    {
	        private ImageView mView;
	        private ProgressBar mProgressbar;
	        private BookManageItem item;
	        private String tag;
	        /**
	         * The constructor recycles the view's current bitmap and clears it right away, on the
	         * thread that creates the task.
	         */
	        public PhotoTask( BookManageItem item, ImageView view, ProgressBar mProgressbar, String tag )
	        {
	            mView = view;
	            this.mProgressbar = mProgressbar;
	            this.item = item;
	            this.tag = tag;
				try {
					BitmapDrawable d = ((BitmapDrawable)mView.getDrawable());
					if (d != null && !d.getBitmap().isRecycled())
						d.getBitmap().recycle();
				}catch (Exception e){
					e.printStackTrace();
				}
				mView.setImageDrawable(null);
	        }

	        @Override
	        protected Bitmap doInBackground(String... params) {
	        	// The download percent is also recomputed here, in the background, before the
	        	// decode.
	        	BookshelfBaseFragment.this.setDownloadPercent(item);
	        	return BitmapFactory.decodeFile(params[0]);
	        }

	        @Override
	        protected void onPostExecute(Bitmap result)
	        {
	        	// A recycled view tagged for a different image keeps the result from being shown;
	        	// decodeFile returns null when it fails, which clears the image.
	        	if(tag.equals(mView.getTag())){
		        	mProgressbar.setVisibility(View.INVISIBLE);
		        	mView.setImageBitmap(result);
	        	}
	        }
	    }

		/**
		 * Takes the same user and shop ids as the list adapter.
		 */
		public BookshelfGridAdapter(Context context, String userId, String shopId) {
			super( context, userId, shopId );
		}

		@Override
		public int getCount() {
			return BookshelfBaseFragment.this.mItems.size();
		}

		@Override
		public Object getItem(int position) {
			return BookshelfBaseFragment.this.mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			final int p = position;

			// カスタマイズしたグリッドビューのインスタンスを生成
			if(convertView == null){
				convertView = BookshelfBaseFragment.this.mInflater.inflate(R.layout.thumbnail, null);
				holder = new ViewHolder();
				holder.Thumbnail = (ImageView)convertView.findViewById(R.id.GridThumbnail);
				holder.ProgressBar = (ProgressBar)convertView.findViewById(R.id.BookLibrary_GridItem_ProgressBar);
				holder.Download = (ImageView)convertView.findViewById(R.id.BookLibrary_GridItem_Download);
				holder.Update = (ImageView)convertView.findViewById(R.id.BookLibrary_GridItem_Update);
				holder.DownloadStop = (ImageView)convertView.findViewById(R.id.BookLibrary_GridItem_Download_Stop);
				holder.Progress = (ProgressBar)convertView.findViewById(R.id.BookLibrary_GridItem_Progress);
				holder.Select = (CheckBox)convertView.findViewById(R.id.editTargetCheckBox);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
				// まだ実行されていないタスクがあれば削除
				if ( holder.ImageLoadTask != null ) {
					mImageLoadTaskQueue.remove( holder.ImageLoadTask );
					holder.ImageLoadTask = null;
				}
			}
			// The listener is replaced on every bind so the captured position matches the row's
			// current book.
			if(BookshelfBaseFragment.this.mIsEditFragment){
				holder.Select.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton view, boolean isChecked) {
						BookshelfBaseFragment.this.mItemSelection.set(p, Boolean.valueOf(isChecked));
					}
				});
				holder.Select.setChecked(BookshelfBaseFragment.this.mItemSelection.get(position));
			}
			BookManageItem item = BookshelfBaseFragment.this.mItems.get(position);

			holder.goodsId = item.getGoodsId();
			holder.shopId = item.getShopId();
			// Status, percent and overlays are refreshed exactly as in the list adapter, drawn in
			// grid form.
			item.setStatus(item.decideStatus(mUserId));
			BookshelfBaseFragment.this.setDownloadPercent(item);
			BookshelfBaseFragment.setBookView(true, holder, item, BookshelfBaseFragment.this.mIsEditFragment);
			String thumbFileName = item.getGoodsId() + "." + ImageManager.getSuffix(item.getThumbFileName());
			// The tag ties the ImageView to its file name so asynchronous loaders can tell when
			// the view has been reused.
			holder.Thumbnail.setTag(thumbFileName);

			// Statuses 1 and 2 delete the cached cover so a new one is fetched.
			if (item.getStatus() == 2) {
				File file = new File(getBookFilePath(), thumbFileName);
				if (file.exists()){
					file.delete();
				}
			}

			if (item.getStatus() == 1) {
				File file = new File(getBookFilePath(), thumbFileName);
				if (file.exists()){
					file.delete();
				}
			}
			try {
				BitmapDrawable b = ((BitmapDrawable)holder.Thumbnail.getDrawable());
				if (b != null && !b.getBitmap().isRecycled())
					b.getBitmap().recycle();
			}catch (Exception e){
				e.printStackTrace();
			}
			holder.Thumbnail.setImageDrawable(null);
			// The cached cover is decoded directly when present; otherwise loading goes through
			// the task queue.
			File file = new File(getBookFilePath(), thumbFileName);
			if (file.exists()) {
				FileInputStream fis;
				try {
					fis = new FileInputStream(file);
					holder.Progress.setVisibility(View.INVISIBLE);
					holder.Thumbnail.setImageBitmap(BitmapFactory.decodeStream(fis, null, BookshelfBaseFragment.opt));
					fis.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally{
					BookshelfBaseFragment.opt = null;
				}

			}
			else
			{
				// The spinner marks a cover that is still loading.
				holder.Progress.setVisibility(View.VISIBLE);

				holder.ImageLoadTask = new ImageLoadTask( item.getThumbFileName(), holder.Thumbnail, holder.Progress, item);

				// Same rule as the list: a task starts only when the queue is empty, otherwise it
				// waits in the queue.
				if ( mImageLoadTaskQueue.size() < 1 ) {
					mImageLoadTaskQueue.add( holder.ImageLoadTask );
					if (Build.VERSION.SDK_INT >= 11) {
						holder.ImageLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
					} else {
						holder.ImageLoadTask.execute((Void[]) null);
					}
				} else {
					mImageLoadTaskQueue.add( holder.ImageLoadTask );
				}

			}

			return convertView;
		}

	}
}
