/*
 * Shows the recommended-books shelf: it marks the inherited shelf query as a recommendation
 * request, sets up the shared header and hides the edit and sort controls, then loads results
 * through loader 0. If storage is not writable on API 23+, it asks for storage permission and
 * defers setup to onRequestPermissionsResult; otherwise it sets up at once. Either path then runs
 * one pending action held in MainApplication (exec mode plus a book item) and resets that mode to
 * 0 first so it runs only once. The static MainApplication.mPermissionFlg stops the permission
 * prompt from repeating.
 */
package jp.norvemex.sysalor;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.util.ArrayList;

import jp.norvemex.sysalor.bookshelf.R;
import jp.norvemex.sysalor.model.BookManageItem;
import jp.norvemex.sysalor.util.Const;
import jp.norvemex.sysalor.util.Utility;

/************************************************/
/**		レコメンド書庫							**/
/************************************************/
public class BookshelfRecommendFragment extends BookshelfBaseFragment implements View.OnClickListener
{
	public final static String TAG = "BookshelfRecommendFragment";

	/* ****************************************************************************************
	 * オーバーライドメソッド
	 **************************************************************************************** */
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		// bookshelfmode is set in onCreate so it is already 1 before onActivityCreated or a
		// permission result calls updateView and starts the loader.
		super.onCreate( savedInstanceState );
		// レコメンドパラメータをセット
		mGetBookshelfParams.bookshelfmode = 1;
	}

	@Override
	public View onCreateView( LayoutInflater inflater , ViewGroup container , Bundle savedInstanceState )
	{
		// The layout is inflated without attaching; its header views are found later through
		// getActivity().findViewById in onActivityCreated.
		return inflater.inflate( R.layout.bookshelf_basic, container , false );
	}

	@Override
	public void onActivityCreated( Bundle savedInstanceState )
	{
		super.onActivityCreated( savedInstanceState );

		// 画面タイトル
		( ( TextView )getActivity().findViewById( R.id.categoryTitle ) ).setText( getActivity().getString( R.string.m_recommended_book ) );

		// 戻るボタン
		getActivity().findViewById( R.id.topLeftButton ).setOnClickListener( this );

		// 更新
		getActivity().findViewById( R.id.update ).setOnClickListener( this );
		// メニューの設定
		setLeftMenu( 1 );

		// 検索
		getActivity().findViewById( R.id.searchButton ).setOnClickListener( this );

		// リスト表示
		getActivity().findViewById( R.id.modeList ).setOnClickListener( this );
		// グリッド表示
		getActivity().findViewById( R.id.modeGrid ).setOnClickListener( this );

		// 編集ボタン消す
		getActivity().findViewById( R.id.edit ).setVisibility( View.GONE );
		// 更新ボタンをひらく
		getActivity().findViewById( R.id.update ).setVisibility( View.VISIBLE );
		// The update button is shown and enabled because onClick reloads the list through it,
		// while edit stays hidden.
		getActivity().findViewById( R.id.update ).setEnabled( true );

		// Every sort button is hidden, including sort_title and sort_author, although onClick
		// still handles those two ids.
		getActivity().findViewById( R.id.sortTitle ).setVisibility( View.GONE );
		getActivity().findViewById( R.id.sort_buy ).setVisibility( View.GONE );
		getActivity().findViewById( R.id.sort_title ).setVisibility( View.GONE );
		getActivity().findViewById( R.id.sort_author ).setVisibility( View.GONE );
		getActivity().findViewById( R.id.sort_add ).setVisibility( View.GONE );
		getActivity().findViewById( R.id.sort_download ).setVisibility( View.GONE );
		getActivity().findViewById( R.id.sort_group_name ).setVisibility( View.GONE );
		getActivity().findViewById( R.id.sort_group_create ).setVisibility( View.GONE );

		// The checked sort button matches the current sort_type, which may already have been
		// changed by earlier sort clicks.
		setSortButtonCheck( mGetBookshelfParams.sort_type );

		//=======
		// SDカード書込み可否チェック
		if ( Utility.CommonMethod.isSdCanWrite( getActivity() ) == false )
		{
			// The prompt appears only on API 23+ while the flag is false, and the flag is set
			// before requesting so a re-created view does not prompt again. If storage is
			// unwritable and no request is made, initView never runs and nothing is loaded.
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
				 MainApplication.mPermissionFlg == false )
			{
				// パーミッション許可表示画面を表示
				MainApplication.mPermissionFlg = true;

				// パーミッション許可状態の取得
				requestPermissions( new String[] { Manifest.permission.READ_EXTERNAL_STORAGE ,
												   Manifest.permission.WRITE_EXTERNAL_STORAGE } , 0 );
			}
		}
		else
		{
			// 画面のセット
			initView();
			// This sequence is repeated in the granted branch of onRequestPermissionsResult, so
			// both entry paths set up the screen the same way.
			showBaseView();
			// データの取得
			if ( Utility.CommonMethod.isOnline( mContext ) )
			{
				// When offline only a toast is shown and no load starts, but the pending exec mode
				// below is still handled.
				updateView();
			}
			else
			{
				Toast.makeText( mContext, mContext.getString( R.string.ErrorMsg_3050 ), Toast.LENGTH_SHORT ).show();
			}

			// The pending action is left in the application: getExecMode gives its kind and
			// getExecContentsInfo gives the book it applies to.
			MainApplication mainapp = ( MainApplication )getActivity().getApplication();
			BookManageItem bookItem = mainapp.getExecContentsInfo();

			ArrayList<BookManageItem> bookItemArray = new ArrayList<BookManageItem>();
			bookItemArray.add( bookItem );

			// Mode 1 downloads the book if it is not yet downloaded, mode 2 opens it in the viewer
			// or downloads it first, and mode 3 downloads with streaming. Any other value,
			// including 0, does nothing.
			switch ( mainapp.getExecMode() )
			{
			case 1:
				mainapp.setExecMode( 0 );
				// 同期
				if ( !mSqlManager.isDownloaded( bookItem ) )
				{
					startDownload( bookItem , false );
				}
				break;
			case 2:
				mainapp.setExecMode( 0 );
				// ビューア起動
				String bookDirectory = Const.FilePath.getBookDirectory( mUserId , bookItem.getShopId() );
				// A non-null result is taken to mean the file exists in the user's shop directory,
				// and it is used as the book's version.
				String fileVersion = Utility.CommonMethod.confirmBookDownloaded( bookDirectory , bookItem.getGoodsId() );
				if ( fileVersion != null )
				{
					mContentsType = bookItem.getPackageType();
					bookItem.setVersion( fileVersion );
					mainapp.setExecContentsInfo( bookItem );
					// The item carries the found version and the mode is put back to 2, so the
					// viewer launch stays pending in the application state rather than running
					// here.
					mainapp.setExecMode( 2 );
				}
				else
				{
					// ビューアを起動するためフラグ設定
					isExecViewer = true;

					// ダウンロード処理
					startDownload( bookItem , true );
				}
				break;
			case 3:
				mainapp.setExecMode( 0 );
				// ダウンロード&ビューア起動
				// ビューアを起動するためフラグ設定
				isExecViewer = true;
				// isExecViewer is set before streaming starts, as in the download branch, so the
				// viewer flag is already in place when the download runs.
				startDownloadStreaming( bookItem );
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// ＧＡ
		Tracker tracker = EasyTracker.getInstance( getActivity() );
		// The screen name is set before send so this app-view hit is recorded as /Recommend.
		tracker.set( Fields.SCREEN_NAME, "/Recommend");
		tracker.send( MapBuilder.createAppView().build() );
	}

	@Override
	public void onStop()
	{
		// Destroying loader 0 stops its callbacks after the fragment stops; updateView and
		// moreLoading destroy it again and re-init it anyway.
		super.onStop();
		// ローダーの解放
		getActivity().getSupportLoaderManager().destroyLoader( 0 );
	}

	@Override
	public void onDestroyView()
	{
		// The layout's views are cleaned up before super.onDestroyView.
		View mainLayout = getActivity().findViewById( R.id.mainLayout );
		Utility.CommonMethod.cleanupView( mainLayout );

		super.onDestroyView();
	}

	/* ****************************************************************************************
	 * オーバーライドメソッド
	 **************************************************************************************** */
	@Override
	public void initView()
	{
		// Grid and list click handlers are attached after the base setup.
		super.initView();
		super.setGridOnClick();
		super.setListOnClick();
	}

	/* ****************************************************************************************
	 * 表示更新
	 **************************************************************************************** */
	private void updateView()
	{
		// 検索開始位置をセット
		mGetBookshelfParams.start = 1;

		// 画面のロック
		fixScreen();

		// プログレスの表示
		showProgress( getString( R.string.common_message_connecting ) );

		// ローダーの破棄
		getActivity().getSupportLoaderManager().destroyLoader( 0 );

		// データの取得
		getActivity().getSupportLoaderManager().initLoader( 0 , null , GetBookshelfCallbacks );
	}

	// もっと見る
	@Override
	protected void moreLoading()
	{
		// 画面のロック
		fixScreen();

		// プログレスの表示
		showProgress( getString( R.string.common_message_connecting ) );

		// 取得件数の算出
		int requestCnt = 0;

		// On API 11 to 13 it asks for two screens of cells, otherwise three. For example, 4
		// columns by 3 rows gives 24 or 36.
		if ( Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH )
		{
			requestCnt = mGridColums * mGridRows * 2;
		}
		else
		{
			requestCnt = mGridColums * mGridRows * 3;
		}

		// When the loaded count does not fill the last row, the request shrinks by the remainder
		// so the new total is whole rows.
		if ( mItems.size() % mGridColums > 0 )
		{
			// This equals requestCnt minus mItems.size() % mGridColums. For example, with 36
			// requested, 4 columns and 10 items, the remainder is 2, so 34 are requested and 44
			// items fill 11 rows.
			requestCnt = requestCnt - mGridColums + ( mGridColums - mItems.size() % mGridColums );
		}

		// ローダーの破棄
		getActivity().getSupportLoaderManager().destroyLoader( 0 );
		// The next page starts right after what is loaded: start 1 with 10 results gives 11.
		// updateView resets start to 1 but leaves hits as set here.
		mGetBookshelfParams.start = mStartIndex + mResults;
		mGetBookshelfParams.hits = requestCnt;

		// データの取得
		getActivity().getSupportLoaderManager().initLoader( 0 , null , GetBookshelfCallbacks );
	}

	/* ****************************************************************************************
	 * リスナ
	 **************************************************************************************** */
	@Override
	public void onClick( View v )
	{
		// super.onClick runs for every click before the ids handled here.
		super.onClick( v );

		switch ( v.getId() )
		{
		// 更新ボタン
		case R.id.update:
			// The side menu and the arrangement menu are closed before reloading. Both mIsOnLine
			// branches call updateView, so the reload happens either way.
			if ( mIsOpenMenu )
			{
				closeMenu( 300 );
			}
			super.closeArrangementMenu();
			if ( mIsOnLine )
			{
				updateView();
			}
			else
			{
				updateView();
			}
			break;
		// 商品名
		case R.id.sort_title:
			super.closeArrangementMenu();
			// A guest user gets an error dialog and the sort is left unchanged.
			if ( mUserId.equals( "guest" ) )
			{
				Utility.GetErrorDialog( mContext , getActivity().getString( R.string.ErrorMsgForGuest ) );
			}
			else
			{
				// Tapping the active key flips sort_dir between 1 and 2, while a new key starts at
				// 1. For example, type 1 with dir 1 becomes dir 2, and coming from type 2 gives
				// type 1 with dir 1.
				if ( mGetBookshelfParams.sort_type == 1 )
				{
					// 降順・昇順の切り替え
					mGetBookshelfParams.sort_dir = mGetBookshelfParams.sort_dir != 1 ? 1 : 2;
				}
				else
				{
					mGetBookshelfParams.sort_type = 1;
					mGetBookshelfParams.sort_dir = 1;
				}
				// The reload starts from position 1 with the new order, then the check mark and
				// the main layout are updated.
				updateView();
				setSortButtonCheck( mGetBookshelfParams.sort_type );
				ableMainLayout();
			}
			break;
		// 著者
		case R.id.sort_author:
			super.closeArrangementMenu();
			if ( mUserId.equals( "guest" ) )
			{
				Utility.GetErrorDialog( mContext , getActivity().getString( R.string.ErrorMsgForGuest ) );
			}
			else
			{
				// Same toggle as the title sort, using sort type 2.
				if ( mGetBookshelfParams.sort_type == 2 )
				{
					// 降順・昇順の切り替え
					mGetBookshelfParams.sort_dir = mGetBookshelfParams.sort_dir != 1 ? 1 : 2;
				}
				else
				{
					mGetBookshelfParams.sort_type = 2;
					mGetBookshelfParams.sort_dir = 1;
				}
				updateView();
				setSortButtonCheck( mGetBookshelfParams.sort_type );
				ableMainLayout();
			}
			break;

		default:
			break;
		}
	}

	/* ****************************************************************************************
	 * コールバック
	 **************************************************************************************** */
	// 他画面から戻った時に呼び出される
	@Override
	public void onActivityResult( int requestCode , int resultCode , Intent data )
	{
		// Results are forwarded only while storage is writable. Otherwise the flag is cleared so
		// the next onActivityCreated may request permission again.
		if ( Utility.CommonMethod.isSdCanWrite( getActivity() ) )
		{
			super.onActivityResult( requestCode , resultCode , data );
		}
		else
		{
			MainApplication.mPermissionFlg = false;
		}
	}

	@Override
	public void onRequestPermissionsResult( int requestCode , String[] permissions , int[] grantResults )
	{
		// Request code 0 matches the requestPermissions call in onActivityCreated.
		super.onRequestPermissionsResult( requestCode , permissions , grantResults );

		switch ( requestCode )
		{
		// 書込みの許可を求めるリクエスト
		case 0:
			// 許可が出た場合
			if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
			{
				// 画面のセット
				initView();
				// Only the first result, the read permission, is checked before running the same
				// setup as onActivityCreated.
				showBaseView();
				// データの取得
				if ( Utility.CommonMethod.isOnline( mContext ) )
				{
					updateView();
				}
				else
				{
					Toast.makeText( mContext, mContext.getString( R.string.ErrorMsg_3050 ), Toast.LENGTH_SHORT ).show();
				}

				// The same pending action is handled as in onActivityCreated.
				MainApplication mainapp = ( MainApplication )getActivity().getApplication();
				BookManageItem bookItem = mainapp.getExecContentsInfo();

				ArrayList<BookManageItem> bookItemArray = new ArrayList<BookManageItem>();
				bookItemArray.add( bookItem );

				switch ( mainapp.getExecMode() )
				{
				case 1:
					mainapp.setExecMode( 0 );
					// 同期
					if ( !mSqlManager.isDownloaded( bookItem ) )
					{
						startDownload( bookItem , false );
					}
					else
					{
						// Returning here skips the flag reset below, so mPermissionFlg stays true.
						return;
					}
					break;
				case 2:
					mainapp.setExecMode( 0 );
					// ビューア起動
					String bookDirectory = Const.FilePath.getBookDirectory( mUserId , bookItem.getShopId() );
					String fileVersion = Utility.CommonMethod.confirmBookDownloaded( bookDirectory , bookItem.getGoodsId() );
					if ( fileVersion != null )
					{
						mContentsType = bookItem.getPackageType();
						bookItem.setVersion( fileVersion );
						mainapp.setExecContentsInfo( bookItem );
						mainapp.setExecMode( 2 );
					}
					else
					{
						// ビューアを起動するためフラグ設定
						isExecViewer = true;

						// ダウンロード処理
						startDownload( bookItem , true );
					}
					break;
				case 3:
					mainapp.setExecMode( 0 );
					isExecViewer = true;
					startDownloadStreaming( bookItem );
					break;
				default:
					break;
				}

				// Clearing the flag after a grant allows a later prompt if storage becomes
				// unwritable again.
				MainApplication.mPermissionFlg = false;
			}
			else
			{
				// A denial keeps the flag true, so onActivityCreated will not prompt again until
				// onActivityResult clears it, and an error dialog is shown instead.
				MainApplication.mPermissionFlg = true;
				sdAccessErrorDialog( getString( R.string.ErrorMsg_2004 ) );
			}
			break;
		default:
			break;
		}
	}
}
