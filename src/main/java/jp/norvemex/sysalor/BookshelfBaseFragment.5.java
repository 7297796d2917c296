package jp.norvemex.sysalor;
import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import jp.norvemex.sysalor.adapter.BookshelfBaseAdapter;
import jp.norvemex.sysalor.bookshelf.R;
import jp.norvemex.sysalor.downloadservice.DownloadService;
import jp.norvemex.sysalor.model.BookManageItem;
import jp.norvemex.sysalor.model.DistributionInfo;
import jp.norvemex.sysalor.sqlite.SQLiteManager;
import jp.norvemex.sysalor.util.Const;
import jp.norvemex.sysalor.util.Utility;

import org.apache.log4j.Logger;

/**
 * 本棚画面の基底フラグメント。
 */
public class BookshelfBaseFragment extends Fragment implements
		ServiceConnection, View.OnClickListener {

	protected static Logger mLog = null;

	protected boolean mIsGrid = true;
	protected GridView mBaseGridView = null;
	protected ListView mBaseListView = null;
	protected BookshelfGridAdapter mBaseGridAdapter = null;
	protected BookshelfListAdapter mBaseListAdapter = null;

	protected int mTotalResults;
	protected boolean mIsOnLine = false;
	protected boolean mIsEditFragment = false;

	protected BookManageItem mSelectedItem;
	protected String mUserId = "guest";
	protected String mContentsId;
	protected String mSubscriptionId;
	protected int mContentsType;
	protected String mShopId;

	protected View mView = null;

	protected SQLiteManager mSqlManager;
	protected ArrayList<BookManageItem> mItems;
	protected Context mContext;
	protected DownloadService mDownloadService;

	protected AbsListView.OnScrollListener scrollListener = null;

	/**
	 * 表示モード(グリッド/リスト)に合わせて書籍一覧を表示
	 */
	public void showBaseView() {
		updateDownloadWaiting();
		if (mIsGrid) {
			mBaseListView.setVisibility(View.GONE);
			mBaseGridView.setVisibility(View.VISIBLE);
			mBaseGridAdapter.notifyDataSetChanged();
			// 切替ボタンはリスト表示への切替を表示
			if (getActivity().findViewById(R.id.modeList) != null) {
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
		ableMainLayout();
	}

	/**
	 * グリッド・リストの初期処理
	 */
	public void initView() {
		setAdapterToGrid();
		setAdapterToList();
	}

	/**
	 * 次ページがあるか判定
	 */
	protected boolean hasNextPage() {
		int count = mItems.size();
		if (mTotalResults > 0 && mTotalResults > count) {
			return true;
		}
		return false;
	}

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
		public String[] MenuStrings;
		public Integer[] MenuIds;
	}

	/**
	 * 書籍一覧Grid初期処理。
	 */
	public void setAdapterToGrid() {

		// アダプタの新規作成
		if (mBaseGridAdapter == null) {
			mBaseGridAdapter = new BookshelfGridAdapter(getActivity(),
					mUserId, mShopId);
		}

		// グリッドにアダプタを設定
		mBaseGridView.setAdapter(mBaseGridAdapter);

		mBaseGridView.setOnScrollListener(this.scrollListener);
	}

	/**
	 * 書籍一覧GridView初期処理。
	 */
	public void setGridOnClick() {

		GridView view = (GridView) getActivity().findViewById(
				R.id.buy_gridview);

		view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(final AdapterView<?> parent, View v,
					int position, long id) {
				// ビューアが利用可能か判定
				if (!isViewerDownloaded()) {
					return;
				}
				mView = v;
				// タップされた書籍の情報を取得
				final BookManageItem item = mItems.get(position);
				int index = mDownloadService.getQueueIndex(item);
				final MenuIdSets menuIdSets = getBookItemMenu(item, index);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						int menuId = menuIdSets.MenuIds[which];
						doBookMenuCommand(item, menuId);
					}
				};
				AlertDialog alertDlg = null;
				mSelectedItem = item;
				mContentsId = mSelectedItem.getGoodsId();
				mContentsType = mSelectedItem.getPackageType();
				mSubscriptionId = mSelectedItem.getPackageId();

				// パッケージ種別1または4の場合は、ストリーミング再生
				if (item.getPackageType() == 1 || item.getPackageType() == 4) {

					startDownloadStreaming(item);

				} else {

					int mStatus = item.decideStatus(mUserId);
					// 未ダウンロード時に、単行本をタップした場合
					if (mStatus == 0) {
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
							checkInfoBeforeStartViewer(0, item);
							return;
						}
						// 読書回数が３の倍数か判定
						// ３の倍数であればコンテンツキーを再確認
						if (mSqlManager.getReadCount(item) % 3 == 0) {
							// サービス終了済みか
							if (MainApplication.mServiceEndFlg) {
								checkInfoBeforeStartViewer(0, item);
							} else {
								// オンライン判定
								boolean mIsOnline = Utility.CommonMethod
										.isOnline(mContext);
								if (!mIsOnline) {
									checkInfoBeforeStartViewer(0, item);
									return;
								}
								fixScreen();
								showProgress(getString(R.string.preparing_viewer));
								mLog.info("読書回数が3の倍数です。");
								Bundle args = new Bundle();
								args.putParcelable("bookItem", item);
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
						alertDlg = new AlertDialog.Builder(mContext)
								.setItems(menuIdSets.MenuStrings, listener)
								.create();
						set_dialog_font(getActivity(), alertDlg).show();
					}
				}

			}

		});
	}

	protected void doBookMenuCommand(final BookManageItem item,
			int commandId) {
		switch (commandId) {
		case 1:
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

			String shopId = item.getShopId();
			String goodsId = item.getGoodsId();
			String version = item.getVersion();

			String info = mSqlManager.getDLInfo(goodsId, shopId, item.getPackageType());
			try {
				DistributionInfo.fromResponse(info);
			} catch (Exception e) {
				mLog.error(e.getMessage());
			}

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
			mDownloadService.pauseDownload(item);

			item.setStatus(3);
			item.setDownloadWaiting(false);
			int bookStatus = 3;

			setSynchroStatusToBookshelfTopPage(item, false, bookStatus);
			break;
		case 4:
			item.setStatus(4);
			// 本棚・バックグランドDL画面表示用
			setSynchroStatusToBookshelfTopPage(item, false, 4);
			int index = mDownloadService.getQueueIndex(item);

			// 対象のダウンロードを開始していない場合、すぐに取り消し
			if (index > 0) {
				item.setDownloadWaiting(false);
				ViewHolder holder = (ViewHolder) mView.getTag();
				setBookView(mIsGrid, holder, item, mIsEditFragment);
			}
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
				deleteEpubFile(mUserId, item.getShopId(), item.getGoodsId());
				item.setStatus(4);
				startDownload(item, false);
			} else {
				Utility.GetErrorDialog(mContext,
						mContext.getString(R.string.ErrorMsgOfflineDownload));
			}
			break;
		case 9:
			break;
		default:
			break;
		}
	}

	protected MenuIdSets getBookItemMenu(BookManageItem item, int index) {
		ArrayList<String> menuStrings = new ArrayList<String>();
		ArrayList<Integer> menuIds = new ArrayList<Integer>();

		// 対象のダウンロード待ちの場合（キューに追加後、サービスDL開始前の場合）
		if (item.isDownloadWaiting()) {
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
		mSelectedItem = item;
		mContentsId = mSelectedItem.getGoodsId();
		mContentsType = mSelectedItem.getPackageType();
		mSubscriptionId = mSelectedItem.getPackageId();

		// コンテンツキー取得済みなら配信情報を取得、未取得ならコンテンツキーを取得

		if (mSqlManager.isDownloadedContentsKey(item.getShopId(), item.getGoodsId(), item.getPackageType())) {

			Bundle args = new Bundle();
			args.putParcelable("bookItem", item);
			args.putBoolean("isProgressive", isProgressive);
			if(isProgressive){
				// DBからコンテンツキー取得
				String contentsKey = mSqlManager.getContentsKey(item.getShopId(), item.getGoodsId());
				args.putString("contentsKey", contentsKey);
			}

			fixScreen();
			showProgress(getString(R.string.common_message_connecting));
			getActivity().getSupportLoaderManager().destroyLoader(3);
			getActivity().getSupportLoaderManager().initLoader(3, args,
					GetDistributionInfoCallbacks);
		} else {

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
		mSelectedItem = item;
		mContentsId = mSelectedItem.getGoodsId();
		mContentsType = mSelectedItem.getPackageType();
		mSubscriptionId = mSelectedItem.getPackageId();

		// コンテンツキー取得済みなら配信情報を取得、未取得ならコンテンツキーを取得

		if (mSqlManager.isDownloadedContentsKey(item.getShopId(), item.getGoodsId(), item.getPackageType())) {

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
	 * 書籍ViewHolder用クラス。 データ保持のため
	 */
	public static class ViewHolder {
		TextView Title;
		TextView Vol;
		TextView Author;
		TextView AddDate;
		CheckBox Select;
		ImageView Thumbnail;
		BookshelfBaseAdapter.ImageLoadTask ImageLoadTask;
		ImageView Update;
		ImageView Download;
		ImageView DownloadStop;
		ProgressBar Progress;
		ProgressBar ProgressBar;
		String shopId;
		String goodsId;
	}
}
