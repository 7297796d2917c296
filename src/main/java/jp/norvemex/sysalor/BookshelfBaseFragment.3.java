package jp.norvemex.sysalor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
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
import android.widget.Toast;
import java.util.ArrayList;

import jp.norvemex.sysalor.adapter.BookshelfBaseAdapter;
import jp.norvemex.sysalor.bookshelf.R;
import jp.norvemex.sysalor.connect.ConnectManager;
import jp.norvemex.sysalor.connect.ConnectTaskLoaders;
import jp.norvemex.sysalor.connect.GetBookshelfParams;
import jp.norvemex.sysalor.connect.TaskResult;
import jp.norvemex.sysalor.downloadservice.DownloadService;
import jp.norvemex.sysalor.model.AuthenticateInfo;
import jp.norvemex.sysalor.model.BookManageItem;
import jp.norvemex.sysalor.model.DistributionInfo;
import jp.norvemex.sysalor.sqlite.SQLiteManager;
import jp.norvemex.sysalor.util.ConfigureLog4J;
import jp.norvemex.sysalor.util.Utility;

import org.apache.log4j.Logger;

public class BookshelfBaseFragment extends Fragment implements ServiceConnection, View.OnClickListener {

	// ログの設定.
	protected static Logger mLog = null;

	protected Context mContext;
	protected LayoutInflater mInflater;
	protected boolean mIsGrid = true;

	protected ConnectManager mConnectManager;
	protected GetBookshelfParams mGetBookshelfParams;
	protected SQLiteManager mSqlManager;
	protected DownloadService mDownloadService;

	protected int mDisplayWidth = 0;
	protected int mDisplayHeight = 0;
	protected int mMainLayoutDefaultX = Integer.MAX_VALUE;
	protected RelativeLayout mMainLayout = null;
	protected LinearLayout mMenuLayout = null;
	protected int mMenuMoveWidth = 0;
	protected ScrollView mArrangementLayout = null;
	protected int mArrangementMoveWidth = 0;

	protected GridView mBaseGridView = null;
	protected ListView mBaseListView = null;
	protected BookshelfGridAdapter mBaseGridAdapter = null;
	protected BookshelfListAdapter mBaseListAdapter = null;
	protected ArrayList<BookManageItem> mItems;

	protected int mGridColums;
	protected int mGridRows;

	protected boolean mIsOnLine = false;
	protected boolean mIsEditFragment = false;

	protected AuthenticateInfo mAuthInfo;
	protected String mUserId = "guest";
	protected String mShopId;

	protected BookManageItem mSelectedItem;

	protected boolean isStartingViewer = false;

	protected Intent intentDownloadService = null;

	protected int mAge = 0;

	protected View mView = null;

	private static BitmapFactory.Options opt;
	
	protected AbsListView.OnScrollListener scrollListener = null;

	public static class ViewHolder {
		ProgressBar ProgressBar;

		ImageView Thumbnail;

		TextView Title;

		TextView Author;

		TextView Vol;

		TextView AddDate;

		ProgressBar Progress;

		ImageView Download;

		ImageView DownloadStop;

		CheckBox Select;

		ImageView Update;

		BookshelfBaseAdapter.ImageLoadTask ImageLoadTask;

		String goodsId;

		String shopId;
	}

	// 配信情報を取得し、ビューア起動またはダウンロードキューへの登録を行う.
	protected LoaderManager.LoaderCallbacks<TaskResult> GetDistributionInfoCallbacks = new LoaderManager.LoaderCallbacks<TaskResult>() {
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
					unfixScreen();
					Utility.printStackTrace(mLog, data.getException());
					data.getException().getErrorNumber();
					Toast.makeText(mContext, mContext.getString(R.string.ErrorMsg_3050),
							Toast.LENGTH_SHORT).show();
					return;
				}
				selectedItem.setDLInfo(data.getResponse());
				if (!mSqlManager.updateDLInfo(selectedItem.getGoodsId(), selectedItem.getShopId(),
						selectedItem.getPackageType(), data.getResponse())) {
					Utility.GetErrorDialog(mContext, getString(R.string.ErrorMsg_2001));
				}
				DistributionInfo info;
				try {
					info = DistributionInfo.fromResponse(data.getResponse());
					Log.d(TAG, "GetDistributionInfoCallbacks get data. goodsId = " + selectedItem.getGoodsId());
					mLog.info("GetDistributionInfoCallbacks get data.");
					getActivity().getSupportLoaderManager().destroyLoader(2);
					getActivity().getSupportLoaderManager().destroyLoader(3);
					if (!isProgressive && !isStreaming) {
						closeProgress();
						unfixScreen();
					}
					selectedItem.setVersion(info.getVersion());
					if (!mSqlManager.updateVersionInfo(selectedItem, info.getVersion())) {
						Utility.GetErrorDialog(mContext, getString(R.string.ErrorMsg_2001));
						mLog.error("\u30d0\u30fc\u30b8\u30e7\u30f3\u60c5\u5831\u306e\u30c7\u30fc\u30bf\u30d9\u30fc\u30b9\u3078\u306e\u767b\u9332\u306b\u5931\u6557\u3057\u307e\u3057\u305f");
					}
					if (isStartingViewer) {
						closeProgress();
						unfixScreen();
						isStartingViewer = false;
						checkInfoBeforeStartViewer(0, selectedItem);
						return;
					}
					selectedItem.setDownloadWaiting(true);
					setSynchroStatusToBookshelfTopPage(selectedItem, true, 4);
					if (mView != null) {
						ViewHolder holder = (ViewHolder) mView.getTag();
						setBookView(mIsGrid, holder, selectedItem, mIsEditFragment);
					}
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
				if (info.getResponseStatus() == 0) {
					return;
				}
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
				Toast.makeText(mContext, mContext.getString(R.string.ErrorMsg_3050),
						Toast.LENGTH_SHORT).show();
				return;
			} finally {
				closeProgress();
			}
		}

		@Override
		public void onLoaderReset(Loader<TaskResult> loader) {
		}
	};

	ProgressDialogFragment mProgressDlg;
	
	public BookshelfBaseFragment() {
		setRetainInstance( true ) ;  
	}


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

		if (intentDownloadService == null) {
			intentDownloadService = new Intent(activity, DownloadService.class);
			activity.bindService(intentDownloadService, BookshelfBaseFragment.this,
					Context.BIND_AUTO_CREATE);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = getActivity();

		ConfigureLog4J.configure();

		mLog = Logger.getLogger(this.getClass());
		mLog.info(this.getClass().toString() + "開始");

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
		
		mAge = prefs.getInt("restrictPref", 0);
		
		((MainApplication)getActivity().getApplication()).setmViewerMode_isplugin(prefs.getInt("viewerModeisPlugin", 0));
		
		mGetBookshelfParams.shopid =mShopId ;
		mGetBookshelfParams.sort_type = 3;
		mGetBookshelfParams.sort_dir = 2;

		mItems = new ArrayList<BookManageItem>();

		mMenuMoveWidth = getResources().getDimensionPixelSize(R.dimen.menu_move);
		mArrangementMoveWidth = getResources().getDimensionPixelSize(R.dimen.arrangement_move);

		Bundle args = getArguments();
		if (args != null) {
			ArrayList<BookManageItem> items = args.getParcelableArrayList("item");
			if (items != null) {
				mItems = args.getParcelableArrayList("item");
			}
			mIsGrid = prefs.getBoolean("IsGrid", true);
		}
		opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.RGB_565;

	}

	@Override
	public void onStart() {
		super.onStart();
	}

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
			mGetBookshelfParams.hits = mGridColums * mGridRows * 2;
		} else {
			mGetBookshelfParams.hits = mGridColums * mGridRows * 3;
		}
		
		// 本棚画面レイアウト設定.
		 setEachLayout();

		if (!mIsEditFragment) {
			setSlideLayoutClick();
		}

		mBaseGridView = (GridView) getActivity().findViewById(R.id.buy_gridview);
		mBaseListView = (ListView)getActivity().findViewById(R.id.buy_listview);

		// 末尾までスクロールしたら次のページを読み込む.
	   scrollListener = new AbsListView.OnScrollListener() {

			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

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
				MainApplication.mPermissionFlg = true;
				// 権限チェック
				String permission[] = new String[2];
				permission[0] = "android.permission.READ_EXTERNAL_STORAGE";
				permission[1] = "android.permission.WRITE_EXTERNAL_STORAGE";
				requestPermissions(permission, 0);
			}
		} else {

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
			mAuthInfo = mainapp.getLoginInfo();
            mUserId = mAuthInfo.getDrmServerId();
            mShopId = mAuthInfo.getShopId();
			mGetBookshelfParams.shopid = mShopId;

            // データベースを作成する.
            mSqlManager = new SQLiteManager(mContext, mUserId);
            ((MainApplication) getActivity().getApplication()).setSQLiteManager(mSqlManager);


		}
	}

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

			if( mAuthInfo == null ){
				autoLogin();
			}else{
			    mUserId = mAuthInfo.getDrmServerId();
			    mShopId = mAuthInfo.getShopId();
			    mGetBookshelfParams.shopid = mShopId ;
			}
			if( mGetBookshelfParams == null ) {
				mGetBookshelfParams = new GetBookshelfParams();
				mGetBookshelfParams.device = Utility.getDeviceType(mContext);
				mGetBookshelfParams.bookshelfmode = 0;
				mGetBookshelfParams.shopid = mShopId;
				mGetBookshelfParams.sort_type = 3;
				mGetBookshelfParams.sort_dir = 2;
			}

			ImageView mImageView = (ImageView) getActivity().findViewById(R.id.imageLogo);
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


			if (mSqlManager == null) {
				// データベースを作成する.
				mSqlManager = new SQLiteManager(mContext,
						mUserId);
				((MainApplication) getActivity().getApplication()).setSQLiteManager(mSqlManager);
			}

			// ダウンロード対象の本はアイコンを再設定する.
			if (mIsGrid && mBaseGridAdapter != null && mItems != null && mItems.size() > 0) {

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

		if (intentDownloadService != null) {
			// アンバインド.
			getActivity().unbindService(this);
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
		if (mMenuLayout != null) {
			mMenuLayout.setVisibility(View.GONE);
		}

		// 配置設定レイアウトを取得.
		mArrangementLayout = (ScrollView) getActivity().findViewById(R.id.arrangement);
		if ((mArrangementLayout != null)) {
			mArrangementLayout.setVisibility(View.GONE);
		}

	}

}
