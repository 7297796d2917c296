package jp.norvemex.sysalor;
import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.parse.ParseAnalytics;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.norvemex.sysalor.adapter.BookshelfBaseAdapter;
import jp.norvemex.sysalor.bookshelf.R;
import jp.norvemex.sysalor.downloadservice.DownloadInfo;
import jp.norvemex.sysalor.downloadservice.DownloadService;
import jp.norvemex.sysalor.model.BookManageItem;
import jp.norvemex.sysalor.model.DistributionInfo;
import jp.norvemex.sysalor.model.PageItem;
import jp.norvemex.sysalor.model.UserKeyAcquisitionInfo;
import jp.norvemex.sysalor.sqlite.SQLiteManager;
import jp.norvemex.sysalor.util.Const;
import jp.norvemex.sysalor.util.CustomException;
import jp.norvemex.sysalor.util.FileIO;
import jp.norvemex.sysalor.util.Utility;

import org.apache.log4j.Logger;

public class BookshelfBaseFragment extends Fragment implements ServiceConnection, View.OnClickListener{
	
    
	protected static Logger mLog = null;

    protected DownloadService mDownloadService;
    
    protected ArrayList<BookManageItem> mItems;
    
    protected BookManageItem mSelectedItem;
    
    protected SQLiteManager mSqlManager;
	
    protected String mContentsId;
	protected String mSubscriptionId;
	protected int mContentsType;

	protected Context mContext;
	
	//表示中の書棚のお店ID
	protected String mShopId;
	
    protected boolean mIsOpenMenu = false;
    
    protected boolean mIsOpenArrangement = false;
    
    protected boolean mIsGrid = true;
    
    protected int mMainLayoutDefaultX = Integer.MAX_VALUE;
    
	protected RelativeLayout mMainLayout = null;
	
	protected LinearLayout mMenuLayout = null;

	protected ListView mBaseListView = null;
	
	protected BookshelfGridAdapter mBaseGridAdapter = null;
	protected BookshelfListAdapter mBaseListAdapter = null;
	
    //表示中の書棚のサーバID（デフォルトはguest）
    protected String mUserId = "guest";
    
    protected boolean isStartingViewer = false;
    
    protected int mAge = 0;
    
    protected View mView = null;
	
    ProgressDialogFragment      mProgressDlg;
    
	protected class MenuIdSets{
	   public Integer[] MenuIds;
	   public String[] MenuStrings;		   
	};
	
	public static class ProgressDialogFragment extends DialogFragment{
	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState){
	    	ProgressDialog dialog = new ProgressDialog(getActivity());
	        dialog.setCanceledOnTouchOutside(false);
	        dialog.setMessage(getArguments().getString("message"));
	        return dialog;
	    }
	}
	
	protected AbsListView.OnScrollListener scrollListener = null;
	
	public boolean deleteEpubFile(String drmServerId, String shopId, String goodsId){
		
		String filePath = getEpubFilePath(drmServerId, shopId, goodsId);
		boolean isDeleted = false;
		
		if(new File(filePath).exists()){
			isDeleted = new File(filePath).delete();
		}
		
		return isDeleted;
		
	}
	
	public static String getEpubFilePath(String drmServerId, String shopId, String goodsId){
		
		String epubPath = "";
		File file = new File(Const.FilePath.getBookDirectory(drmServerId, shopId));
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
		
    	ListView list = (ListView)getActivity().findViewById(R.id.buy_listview);
		
    	list.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {

				if (isViewerDownloaded()){

					mView = v;
					final BookManageItem item = mItems.get(position);

					int queueIndex = mDownloadService.getQueueIndex(item);
					
					final MenuIdSets menuIdSets = getBookItemMenu(item, queueIndex);

					mSelectedItem = item;
					mContentsId = mSelectedItem.getGoodsId();
					mContentsType = mSelectedItem.getPackageType();
					mSubscriptionId = mSelectedItem.getPackageId();

					if((item.getPackageType()==1)||(item.getPackageType()==4)){
						startDownloadStreaming(item);
					}else{
					
						if(item.decideStatus(mUserId) == 0){
							//ステータスが0の場合は直接本を開く

							// 更新などの情報を持つitemに切り替え
							BookManageItem mItem = item;
							if(mSqlManager.isExistDB(item.getShopId(), item.getGoodsId(), item.getPackageType())){
							String bookId = mSqlManager.getBookId(item);
								 mItem = mSqlManager.getNowBookManageData(bookId);
							}

							if(!Utility.isNullOrEmpty(mItem.getCKData()) && !Utility.isNullOrEmpty(mItem.getDLInfo())){

								// 正しい情報が取得できている場合のみ、読書回数を参照し、3の倍数の時はリフレッシュ処理をかける
								int count = mSqlManager.getReadCount(item);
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

		int downloadedFileCount = 0;
		int totalFileCount = 0;
		int percent = 0;
		if(info == null){
			Log.d("", "getPercent(DistributionInfo info, String shopId, String goodsId) -> info==null");
		}else{
			
			ArrayList<PageItem> pageList = info.getPageItems();
			if(pageList != null){

				totalFileCount = pageList.size();
				String saveDir = Const.FilePath.getTempDirectory(mUserId,shopId) + "/" + goodsId + "/";
				String imagePath = "";
				
				// ダウンロードもれがないかチェックする
				for (int i = 0; i < pageList.size(); i++) {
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
    	boolean overlapState = false;
    	
    	// メインレイアウトの位置を取得(XPos)
		Rect mltop = new Rect();
		mMainLayout.getGlobalVisibleRect(mltop);
		
		// メインレイアウトの位置がデフォルト設定されていない場合設定をする
		if(mMainLayoutDefaultX == Integer.MAX_VALUE){
			mMainLayoutDefaultX = mltop.centerX();
		}
    				
   		if(mltop.centerX() == mMainLayoutDefaultX) {
   			// メインレイアウトにマージン数値が設定されていない場合は、設定する
   		    setSlideMenuDefault();
   		}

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

    	Configuration mConfig = getActivity().getResources().getConfiguration(); //Configuration情報を取得

    	// 画面の回転方向を取得
        WindowManager wm = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        int rotation = disp.getRotation();
        
        boolean isReverse = false;
        
        // API Level9以上の場合は、逆さまの方向も取得する
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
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
    	getActivity().setRequestedOrientation(orientation);
    }
    
    /**
     * 画面の固定を解く
     */
    public void unfixScreen() {
    	getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		mLog.debug("固定を解きました");
    }
    
    /**
     *  ダイアログを表示
     */
    protected void showProgress(String message){

    	try{
     
	    	mProgressDlg = (ProgressDialogFragment)(getFragmentManager().findFragmentByTag("progress"));
	    	
	    	if(mProgressDlg == null){
	    		mProgressDlg = new ProgressDialogFragment();
	    		
	    		// argument をセット
	            Bundle bundle = new Bundle();
	            bundle.putString("message", message);
	            mProgressDlg.setArguments(bundle);
	
	    		mProgressDlg.setCancelable(false);
	    		mProgressDlg.show(getActivity().getSupportFragmentManager(), "progress");
	    	}
    	
    	}catch(Exception e){
    		e.printStackTrace();
    	}
 
    }
    
    /**
     *  ダイアログを消す
     */
    protected void closeProgress(){

    	mProgressDlg = (ProgressDialogFragment)(getFragmentManager().findFragmentByTag("progress"));
    	if(mProgressDlg != null) {
	    	mProgressDlg.onDismiss(mProgressDlg.getDialog());         
	    	mProgressDlg = null;
    	}
    }
    
	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {

		mDownloadService = ((DownloadService.DownloadServiceBinder) binder)
				.getService();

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
		mDownloadService = null;
	}
	
	public static void setBookView(
			Boolean isGrid,
			BookshelfBaseFragment.ViewHolder holder, BookManageItem bookItem,Boolean selected){
		holder.ProgressBar.setVisibility(View.INVISIBLE);
		holder.ProgressBar.setProgress(0);
		holder.Download.setVisibility(View.GONE);
		holder.Update.setVisibility(View.GONE);
		holder.DownloadStop.setVisibility(View.GONE);
		holder.Select.setVisibility(View.INVISIBLE);
		if(selected) holder.Select.setVisibility(View.VISIBLE);

		if(bookItem.isDownloadWaiting()){
			holder.ProgressBar.setVisibility(View.VISIBLE);
			if(bookItem.getDownloadPercent() > 0){
				holder.ProgressBar.setProgress(bookItem.getDownloadPercent());
			}
		}else{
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
		
        if(!isGrid){
    		String tmp = bookItem.getTitle();
    	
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
	    	BookManageItem mItem = item;
			// DB書棚に本が存在している場合、dbからbookIdを取得し、そのbookIdをもとにitemを新しく作成する
			if(mSqlManager.isExistDB(item.getShopId(), item.getGoodsId(), item.getPackageType())){
				String bookId = mSqlManager.getBookId(item);
				 mItem = mSqlManager.getNowBookManageData(bookId);
			}
    	
	    	if(Utility.isNullOrEmpty(mItem.getCKData()) || Utility.isNullOrEmpty(mItem.getDLInfo()))
	    	{
	    		//鍵などの情報がなければ取得する
				fixScreen();
				
		    	showProgress(getString(R.string.common_message_connecting));
                isStartingViewer = true;
                
                Bundle bundle = new Bundle();
                bundle.putParcelable("bookItem", mItem);
                bundle.putBoolean("isProgressive", false);
                
                getActivity().getSupportLoaderManager().destroyLoader(2);
            	getActivity().getSupportLoaderManager().initLoader(2, bundle, GetContentsKeyCallbacks);
	    	}
	    	else
	    	{
	    		mAge = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt(
						"restrictPref", 0);
				
				// 開く前からプログレスダイアログが表示されている可能性を考えてつけておく
				closeProgress();
				// API利用可否判定後に画面固定を解除する
		    	unfixScreen();
	    		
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
    	if (isViewerDownloaded()) {
			boolean isExistInDB = false;
			
			BookManageItem mItem = item;
			// 更新などの情報を持つmItemに切り替え
			if(mSqlManager.isExistDB(item.getShopId(), item.getGoodsId(), item.getPackageType())){
				String bookId = mSqlManager.getBookId(item);
				 mItem = mSqlManager.getNowBookManageData(bookId);
				 isExistInDB = true;
			}
			
    		boolean viewerIsPlugin = false;
    		
    		viewerIsPlugin = ((MainApplication)this.getActivity().getApplication()).getmViewerMode_isplugin()==0 && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB;
    		Intent intent;
    		if( viewerIsPlugin ){
    			intent = new Intent("jp.norvemex.sysalor.comicviewer.COMIC_READ_MAIN");
    		}else{
    			intent = new Intent("jp.norvemex.sysalor.comicviewer.COMIC_READ");
    		}
		
    		String path = "";
    		if(lunchmode == 0){
    			// 通常起動の場合
    		    path = Const.FilePath.getBookDirectory( mUserId, mShopId );
    		    intent.putExtra( "lunchmode", 0 );
    		}else if(lunchmode == 1){
    			// ドロップ起動の場合
    			path = Const.FilePath.getTempDirectory(mUserId,mShopId)+"/"+mItem.getGoodsId();
    			if(mItem.getPackageType()==1 || mItem.getPackageType()==4){
    				intent.putExtra( "lunchmode", 2 );
    			}else{
    				intent.putExtra( "lunchmode", lunchmode );
    			}
    		}else if(lunchmode == 2){
    			// ストリーミング起動の場合
    			path = Const.FilePath.getStmTempDirectory(mUserId, mShopId)+"/"+mItem.getGoodsId();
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
        
    		intent.putExtra( "api", mItem.getDLInfo() );

        	// コンテンツキーをカンマ区切りの文字列から分割
        	String[] contentsKeyArray = mItem.getCKData().split(",");
        	intent.putExtra( "contentskey", contentsKeyArray[0] );
        	intent.putExtra( "contentsiv", contentsKeyArray[1] );
        
		// 解析トラッキング用のデータ
		Map<String, String> mapData = new HashMap<String, String>();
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
            	if(new File(Const.FilePath.getUserKey(mUserId, mItem.getShopId())).exists())
            	{
            		userKeyInfo = FileIO.loadUserKeyInfo(mContext, mUserId, mItem.getShopId());
            	}
            }catch(CustomException e) {
            	e.printStackTrace();
            	Utility.printStackTrace(mLog, e);
            } 	
        
        	if(!(mItem.getPackageType()==1) && !(mItem.getPackageType()==4))
        	{
        		intent.putExtra( "userkey",  userKeyInfo.getUserKey());
            	intent.putExtra( "useriv", userKeyInfo.getUserIV() );   
        	}
        	
        	intent.putExtra("contentId", mItem.getGoodsId());
        	intent.putExtra("nextgoodsurl", mItem.getNextGoodsUrl());
        	
        	// 全巻DLの判定用バージョン情報などを引数として渡す
        	intent.putExtra("contentsversion", mItem.getVersion());
        	
        	if(isExistInDB){
    			// DB書棚に本が存在している場合
    			mItem.setBookId(mSqlManager.getBookId(mItem));
    		}
            String tmp_resumeinfo = mSqlManager.getResumeInfo(mItem.getBookId());
        	intent.putExtra("resumeinfo",  tmp_resumeinfo);
        	
        	// 現在表示している本を保管する
        	mDownloadService.setReadingBook(mItem);            	
        	
        	// 再生履歴をセットする
        	setHistoryBookshelf(mItem.getGoodsId(), tmp_resumeinfo);
        	
        	startActivityForResult( intent, 0 );
        	this.getActivity().overridePendingTransition( 0, 0 );
        	
        }
    }
	
	/**
	 * サムネイルの表示
	 */
	public static class ViewHolder {
		String shopId;
		
		String goodsId;

		TextView Vol;
		
		TextView Title;
		
		TextView Author;
		
		TextView AddDate;
		
		ImageView Thumbnail;
		
		CheckBox Select;
		
		ImageView Update;
		
		ImageView Download;
		
		ImageView DownloadStop;
		
		ProgressBar ProgressBar;
		
		ProgressBar Progress;
		
		BookshelfBaseAdapter.ImageLoadTask ImageLoadTask;
		
	}
}
