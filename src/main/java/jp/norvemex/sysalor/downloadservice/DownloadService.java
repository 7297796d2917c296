/*
 * Keeps a queue of books and downloads them from S3, one at a time from the head of
 * mDownloadBookQueue: first the book's base EPUB archive, then each page file into a temp folder,
 * and finally it packs the pages into a finished EPUB. Callers add books with addDownloadQueue,
 * and startDownloadQueue passes the head to download(), which seeds per-page DownloadInfo entries
 * and starts DownloadAsyncTask. The background loop and outside callers share boolean flags
 * (abort, cancel, pause, logout, error). The loop polls them between pages, and onPostExecute uses
 * them to drop, requeue, retry or finish the head before moving on. Progress, errors and viewer
 * requests leave the service as broadcasts, many routed through mHandler, while mReceiver takes
 * page requests from a viewer and puts them at the front of the ordered page queues.
 */
package jp.norvemex.sysalor.downloadservice;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.amazonaws.AmazonClientException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.S3Object;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;

import jp.norvemex.sysalor.MainApplication;
import jp.norvemex.sysalor.model.BookManageItem;
import jp.norvemex.sysalor.model.DistributionInfo;
import jp.norvemex.sysalor.model.EPubInfo;
import jp.norvemex.sysalor.model.OmfManager;
import jp.norvemex.sysalor.model.PageItem;
import jp.norvemex.sysalor.sqlite.SQLiteManager;
import jp.norvemex.sysalor.util.AmazonAuthPropertyLoader;
import jp.norvemex.sysalor.util.Const;
import jp.norvemex.sysalor.util.CustomException;
import jp.norvemex.sysalor.util.FileIO;
import jp.norvemex.sysalor.util.Utility;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.apache.log4j.Logger;

/**
 * ダウンロードサービス
 *
 */
public class DownloadService extends Service {
	/**
	 * Values that are used both as Message.what and as the INTENT_START_VIEWER extra, so a screen
	 * can tell which viewer mode to open; they never collide with the numeric error codes that
	 * mHandler handles.
	 */
	public static final int PROGRESSIVE_VIEWER = 99990;
	public static final int STREAMING_VIEWER = 99991;
	public static final int DOWNLOADED_VIEWER = 99992;
	/**
	 * Books waiting or in progress; index 0 is the book currently being downloaded and stays there
	 * until onPostExecute removes it. Lookups use indexOf, so a match depends on
	 * DownloadBookInfo's equals.
	 */
	private LinkedList<DownloadBookInfo> mDownloadBookQueue = new LinkedList<DownloadBookInfo>();

	/**
	 * Action for the broadcasts that carry progress percent, error codes, viewer-start, pause and
	 * logout notices to screens; the constants below are the extra keys that go with it.
	 */
	public final static String INTENT_ACTION_PROGRESS = "downloadservice_action_progress";
	public final static String INTENT_START_VIEWER = "start_viewer";
	public final static String INTENT_ERROR_OCCUR = "error_occur";
	public final static String INTENT_ACTION_FINISH = "downloadservice_action_finish";
	public final static String INTENT_VAL_GOODSID = "goods_id";
	public final static String INTENT_VAL_SHOPID = "shop_id";
	public final static String INTENT_VAL_PERCENT = "percent";
	public final static String INTENT_IS_PAUSE = "download_pause";
	public final static String INTENT_IS_LOGOUT = "logout";
	public final static String INTENT_VAL_PACKAGETYPE = "packagetype";
	public final static String INTENT_VAL_PAGE = "page";
	private String mTempFolder = "";
	private EPubInfo mEPubInfo = null;
	private OmfManager mEPubManager = null;
	private boolean[] mDownloadFlags = null;
	private int mDownloadCount = 0;
	/**
	 * Set by abortDownload when a streaming or progressive request must take the head; the page
	 * loop checks it before each page, and onPostExecute clears it and reorders the queue.
	 */
	private boolean mAbortFlag = false;
	/**
	 * Request parked while the running head is aborted; onPostExecute's abort branch inserts it at
	 * index 0, ahead of the demoted book.
	 */
	private DownloadBookInfo mReadingBookInfo = null;
	/**
	 * True only while onPostExecute relaunches a task to fetch pages still missing, so
	 * doInBackground skips the EPUB download; it is reset right after that check.
	 */
	private boolean isDoTaskAgain = false;
	/**
	 * Page indexes the viewer asked for through downloadPage, newest first; the page loop polls
	 * these before continuing in sequential order.
	 */
	private LinkedList<Integer> mOrderedPageQueue = new LinkedList<Integer>();
	/**
	 * Kept in step with mOrderedPageQueue (added and polled together) so each served page can be
	 * reported back with its goods id and page id.
	 */
	private LinkedList<OrderedDownloadInfo> mOrderedDownloadInfoQueue = new LinkedList<DownloadService.OrderedDownloadInfo>();
	/**
	 * mCancelFlag, mPauseFlag and mLogoutFlag are set from outside the task and each one makes the
	 * page loop break. onPostExecute tests error, cancel, pause, logout and abort in that order,
	 * and clears only the flag it handles.
	 */
	private boolean mCancelFlag = false;
	private boolean mPauseFlag = false;
	private boolean mLogoutFlag = false;
	/**
	 * Set by downloadEpubFile and downloadOneFile when a fetch throws; checked after each page and
	 * consumed by onPostExecute's error branch.
	 */
	private boolean mErrorFlag = false;
	private DistributionInfo mDistributionInfo;
	private BookManageItem mSelectedItem;
	private MainApplication mApplication;
	private String mUserId;
	private String mShopId;
	private AmazonS3Client mS3Client;
	/**
	 * Replaced with a new client on every EPUB and page fetch.
	 */
	private AmazonS3Client s3Client;
	private NotificationCompat.Builder m_builder;
	private String mFileName;
	private String mBucket;
	private String mRequestedUrl = "";

	//オーダーダウンロードキュー
	private LinkedList<Integer> mDownloadPageQueue = new LinkedList<Integer>();
	private LinkedList<Integer> mDownloadItemQueue = new LinkedList<Integer>();
	private int mDownloadPage = 0;

	int mManifestIndex = 0;
	boolean mRequestPageDownloadFlg = false;

	/**
	 * Static binder, created on the first bind and handed to every later client; onDestroy clears
	 * it so a new service instance makes its own.
	 */
	public static DownloadServiceBinder mDownloadService =null;

	/**
	 * When non-null, a new streaming or progressive head triggers requestClose instead of
	 * starting, low-space failures go to the viewer as result broadcasts, and endDownload keeps
	 * this book's temp folder.
	 */
	private BookManageItem mReadingBook = null; //現在リーダーで見ている本

	/**
	 * ロガー
	 */
	private Logger mLog = Logger.getLogger(DownloadService.class);

	/**
	 * メッセージを受けて画面へブロードキャストを送る
	 */
	private final Handler mHandler = new Handler() {
		// Shared across messages, but every case assigns a fresh Intent before sending, so no
		// extras leak from one message into the next.
		Intent intent = null;

		@Override
		public void handleMessage(Message msg) {
			// Codes 1401, 2001 and 2003 only broadcast the code under INTENT_ERROR_OCCUR; 1402 and
			// 1405 also cancel the book in msg.obj; the three viewer codes send the item under
			// "bookManageItem".
			switch (msg.what) {
			case 1401:
				intent = new Intent(INTENT_ACTION_PROGRESS);
				intent.putExtra(INTENT_ERROR_OCCUR, msg.what);
				sendBroadcast(intent);
				break;
			case 1402:
			// The error broadcast goes out before cancelDownload, so screens see the code before
			// any -1 progress that the cancellation produces.
			case 1405:
				// エラー通知後にダウンロードをキャンセルする
				intent = new Intent(INTENT_ACTION_PROGRESS);
				intent.putExtra(INTENT_ERROR_OCCUR, msg.what);
				sendBroadcast(intent);
				// For the head book this only raises mCancelFlag (unless its status is 3); the
				// running task stops at the next page boundary and onPostExecute does the cleanup.
				cancelDownload((BookManageItem) msg.obj);
				break;
			case 2001:
				intent = new Intent(INTENT_ACTION_PROGRESS);
				intent.putExtra(INTENT_ERROR_OCCUR, msg.what);
				sendBroadcast(intent);
				break;
			case 2003:
				intent = new Intent(INTENT_ACTION_PROGRESS);
				intent.putExtra(INTENT_ERROR_OCCUR, msg.what);
				sendBroadcast(intent);
				break;
			case PROGRESSIVE_VIEWER:
				intent = new Intent(INTENT_ACTION_PROGRESS);
				intent.putExtra(INTENT_START_VIEWER, msg.what);
				intent.putExtra("bookManageItem", (BookManageItem) msg.obj);
				sendBroadcast(intent);
				break;
			case STREAMING_VIEWER:
				intent = new Intent(INTENT_ACTION_PROGRESS);
				intent.putExtra(INTENT_START_VIEWER, msg.what);
				intent.putExtra("bookManageItem", (BookManageItem) msg.obj);
				sendBroadcast(intent);
				break;
			case DOWNLOADED_VIEWER:
				intent = new Intent(INTENT_ACTION_PROGRESS);
				intent.putExtra(INTENT_START_VIEWER, msg.what);
				intent.putExtra("bookManageItem", (BookManageItem) msg.obj);
				sendBroadcast(intent);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onCreate(){
		super.onCreate();
		// One receiver is registered for both actions and branches on the action inside onReceive;
		// onDestroy unregisters it.
		this.registerReceiver(mReceiver, new IntentFilter("rmc_action_command"));
		this.registerReceiver(mReceiver, new IntentFilter("rmc_action_result"));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		this.unregisterReceiver(mReceiver);
		mDownloadService = null;
	}

	@Override
	public IBinder onBind(Intent intent) {

		// Created lazily, so every client gets the same binder and therefore the same service
		// instance.
		if(mDownloadService == null){
			mDownloadService = new DownloadServiceBinder();
		}
		return mDownloadService;
	}

	@Override
	public void onRebind(Intent intent){
	}

	@Override
	public boolean onUnbind(Intent intent){
		// Returning true asks the system to call onRebind, not onBind, when clients bind again
		// after all of them have unbound.
		return true;
	}

	public class DownloadServiceBinder extends Binder {
		/** サービスを取得する。 */
		public DownloadService getService(){
			// Gives clients direct access to the service object; methods called through it run on
			// the caller's thread.
			return DownloadService.this;
		}
	}

	/**
	 * キューの数を返す
	 * @return キューの数
	 */
	public int cntQueue(){
		return mDownloadBookQueue.size();
	}

	/**
	 * ContextをApplicationから取得する
	 * @return Context
	 */
	private Context getContext(){
		// Prefers the context supplied by mApplication and falls back to this service's
		// application context when that is absent or null.
		Context context = null;
		if(mApplication != null){
			context = mApplication.getContext();
		}
		if(context == null){
			context = getApplicationContext();
		}
		return context;
	}
	/**
	 *  rmc_action_resultのブロードキャストを送信<br>
	 *  ページダウンロードが完了後に呼び出される<br>
	 */
	private void resultDownload(boolean success, String goodsId, String pageId, String error) {
		// Answers a viewer's download request on "rmc_action_result": result is a long, 0L for
		// success and 1L for failure, param1 is the goods id, param2 the page id and param3
		// readable error text.
		Intent intent = new Intent("rmc_action_result");
		intent.putExtra("command", "ResultDownload");
		if (success) {
			intent.putExtra("result", 0L);
		} else {
			intent.putExtra("result", 1L);
		}
		intent.putExtra("param1", goodsId);
		intent.putExtra("param2", pageId);
		intent.putExtra("param3", error);
		sendBroadcast(intent);
	}

	/**
	 *  rmc_action_resultのブロードキャストを送信<br>
	 *  ページダウンロードが完了後に呼び出される<br>
	 */
	private void resultDownload(boolean success, String goodsId, String pageId) {
		// Same broadcast without param3, used where no message text is needed.
		Intent intent = new Intent("rmc_action_result");
		intent.putExtra("command", "ResultDownload");
		if (success) {
			intent.putExtra("result", 0L);
		} else {
			intent.putExtra("result", 1L);
		}
		intent.putExtra("param1", goodsId);
		intent.putExtra("param2", pageId);
		sendBroadcast(intent);
	}

	// ダウンロードキューに追加する
	public void addDownloadQueue(DistributionInfo distributionInfo, BookManageItem bookManageItem,
			boolean isStream, boolean isProgressive ) {

		mLog.debug("addDownloadQueue開始");

		// A probe built from the request; indexOf below matches it against queued entries through
		// DownloadBookInfo's equals.
		DownloadBookInfo downloadBookInfo = new DownloadBookInfo(bookManageItem, distributionInfo, isStream, isProgressive);

		downloadBookInfo.setStreaming(isStream);
		// The streaming and progressive branches share one shape. If the book is already the head,
		// they only tell the screen to open the viewer. Otherwise they remove any queued copy,
		// then either abort the running head and park the request, or put it at index 0 and start
		// it.
		if (isStream) {
			// ファイルストリーミング (ダウンロードキューの先頭に設定して実行or実行中なら無視する)
			int i = mDownloadBookQueue.indexOf(downloadBookInfo);
			// Example: queue [A, B], streaming request for B: i is 1, so B is removed, leaving
			// [A]. The queue is not empty, so A is aborted and B is parked; after the task stops,
			// onPostExecute makes the queue [B, A] with A demoted to a normal download.
			if (i == 0) {
				// 先頭に一致するものが存在する場合は、すべてのダウンロード処理を飛ばしてViewerに遷移する
				Message message = Message.obtain();
				message.what = STREAMING_VIEWER;
				message.obj = bookManageItem;
				mHandler.sendMessage(message);
			} else {
				if (i > 0) {
					// 一致するものが存在するが、先頭ではない場合はその項目を取り除く
					mDownloadBookQueue.remove(downloadBookInfo);
				}
				// A non-empty queue means its head is being downloaded, so the new book cannot be
				// inserted directly; the abort takes effect at the next page boundary.
				if (!mDownloadBookQueue.isEmpty()) {
					// ダウンロード処理の中断要求
					abortDownload();
					// 中断後にキューの先頭に追加されるよう待避する
					mReadingBookInfo = downloadBookInfo;
				} else {
					// キューの先頭に追加
					mDownloadBookQueue.add(0, downloadBookInfo);
					// With a book open in the viewer, this branch leaves the new book at index 0
					// and only asks the viewer to close; no task is started here.
					if (getReadingBook() != null) {
						// 閲覧中の本があるので、requestcloseのブロードキャスト送信
						requestClose();
					} else {
						// キューの処理開始
						startDownloadQueue();
					}
				}
			}
		} else if (isProgressive) {
			//プログレッシブダウンロード
			int i = mDownloadBookQueue.indexOf(downloadBookInfo);
			// Mirrors the streaming branch; only the viewer code sent and the flags carried in
			// DownloadBookInfo differ.
			if (i == 0) {
				// 先頭に一致するものが存在する場合は、すべてのダウンロード処理を飛ばしてViewerに遷移する
				Message message = Message.obtain();
				message.what = PROGRESSIVE_VIEWER;
				message.obj = bookManageItem;
				mHandler.sendMessage(message);
			} else {
				if (i > 0) {
					// 一致するものが存在するが、先頭ではない場合はその項目を取り除く
					mDownloadBookQueue.remove(downloadBookInfo);
				}
				if (!mDownloadBookQueue.isEmpty()) {
					// ダウンロード処理の中断要求
					abortDownload();
					// 中断後にキューの先頭に追加されるよう待避する
					mReadingBookInfo = downloadBookInfo;
				} else {
					// キューの先頭に追加
					mDownloadBookQueue.add(0, downloadBookInfo);
					if (getReadingBook() != null) {
						// 閲覧中の本があるので、requestcloseのブロードキャスト送信
						requestClose();
					} else {
						// キューの処理開始
						startDownloadQueue();
					}
				}
			}
		} else {
			// 通常ダウンロード(同じものがキューに存在してたらキューに追加しない)
			int i = mDownloadBookQueue.indexOf(downloadBookInfo);
			// Normal requests are deduplicated against the whole queue, not only the head, and a
			// duplicate leaves the queue unchanged.
			if(i >= 0){
				//何も追加しない
				mLog.debug("下記をダウンロードしようとしましたが、既にキューに入っていたため、何もしません");
				mLog.debug("shopId:"+downloadBookInfo.getShopId());
				mLog.debug("goodsId:"+downloadBookInfo.getGoodsId());
			}else{
				// キューの末尾に追加
				mDownloadBookQueue.add(downloadBookInfo);
				// A size of 1 means the queue was empty before this add, so no task is running;
				// otherwise the running task's completion path calls startDownloadQueue and
				// reaches this entry later.
				if (mDownloadBookQueue.size() == 1) {
					// キューの処理開始
					startDownloadQueue();
				}
			}
		}
	}

	/**
	 *  rmc_action_commandのブロードキャストを送信してrequestcloseを送信する<br>
	 */
	public void requestClose(){

		// Sent on the same action this service's receiver listens to, but the receiver only acts
		// on "RequestDownload", so the service itself ignores this command.
		Intent intent = new Intent("rmc_action_command");
		intent.putExtra("command", "RequestClose");
		sendBroadcast(intent);

	}

	// ダウンロードキューに要素が存在しているかを調べる
	public int getQueueIndex(BookManageItem bookManageItem) {
		// Lookup by equals: 0 means this book is downloading, above 0 means it is waiting, -1
		// means it is not queued.
		DownloadBookInfo downloadBookInfo = new DownloadBookInfo(bookManageItem);
		return mDownloadBookQueue.indexOf(downloadBookInfo);
	}

	private boolean setNotification(String bookinfo, int ProgressMax, int ProgressStart, String thunbname, String goodsID){

		String displayname = bookinfo + "　を" + "ダウンロードしています。";

		return true;
	}

	private void setNotificatinVlalue(int ProgressMax, int ProgressStart){
	}

	private void deleteNotificatin(){

	}

	public void startDownloadQueue() {
		mLog.debug("startDownloadQueue開始");

		// キューが存在していたら処理開始
		if (mDownloadBookQueue.size() != 0) {

			// peek, not poll: the head stays in the queue for the whole download and is removed
			// only in onPostExecute. The temp folder is keyed by DRM server id, shop id and goods
			// id.
			DownloadBookInfo downloadBookInfo = (DownloadBookInfo) mDownloadBookQueue.peek();
			if (downloadBookInfo.isStreaming()) {
				// ファイルストリーミングの場合
				// 本のストリーミング用テンポラリフォルダが存在しているか確認し、存在していなければ作成する
				File bookdir = new File(Const.FilePath.getStmTempDirectory(
						((MainApplication)getApplication()).getLoginInfo().getDrmServerId(), downloadBookInfo.getShopId()) + "/" + downloadBookInfo.getBookManageItem().getGoodsId());
				if(!bookdir.exists()) {
					bookdir.mkdirs();
				}
			} else {
				// ファイルストリーミングでない場合
				// テンポラリフォルダが存在しているか確認し、存在していなければ作成する
				File bookdir = new File(Const.FilePath.getTempDirectory(
						((MainApplication)getApplication()).getLoginInfo().getDrmServerId(), downloadBookInfo.getShopId()) + "/" + downloadBookInfo.getBookManageItem().getGoodsId());
				if(!bookdir.exists()) {
					bookdir.mkdirs();
				}

				setNotification(downloadBookInfo.getBookManageItem().getTitle() + downloadBookInfo.getBookManageItem().getVol(), 100, 0, downloadBookInfo.getBookManageItem().getThumbFileName(), downloadBookInfo.getBookManageItem().getGoodsId());
			}

			if(downloadBookInfo.getPublicFlg() == true){
				download(downloadBookInfo.getDistributionInfo(), downloadBookInfo.getBookManageItem(), downloadBookInfo.isStreaming(), downloadBookInfo.isProgressive());
			} else {
				download(downloadBookInfo.getDistributionInfo(), downloadBookInfo.getBookManageItem(), downloadBookInfo.isStreaming(), downloadBookInfo.isProgressive());

			}
		}
	}

	// ダウンロード    goodsId
	public synchronized void download(DistributionInfo distributionInfo, BookManageItem bookManageItem, boolean isStream, boolean isProgressive) {

		mLog.debug("download開始");

		// Replaces the item's DownloadInfo list with fresh entries, one per page item, so progress
		// is rebuilt from file checks on each start or resume; distributionInfo must have a
		// non-null page list.
		ArrayList downloadinfoarray = new ArrayList(distributionInfo.getPageItems().size());

		//画像のダウンロード※isStreamがtrueのときはストリーミングテンポラリを使う
		bookManageItem.setDownloadInfo(downloadinfoarray);
		ArrayList m_pagearray = distributionInfo.getPageItems();
		DownloadInfo downloadInfo;
		// The streaming path only prepares folders; it does not check existing files here, so
		// postMessage later marks pages that are already on disk.
		if(isStream){
			for(int i = 0; i < m_pagearray.size(); i++){
				bookManageItem.getDownloadInfo().add(new DownloadInfo());
				downloadInfo = (DownloadInfo)bookManageItem.getDownloadInfo().get(i);
				downloadInfo.setBucketName(distributionInfo.getDownloadS3Bucket());
				PageItem pageItem = (PageItem) distributionInfo.getPageItems().get(i);
				// A page without a resource key gets flag 1, so getPercent and isDownloadComplete
				// never wait for it. getFilePath is read only after setKey, and the folder built
				// from its parent mirrors the page's relative path.
				if (pageItem.getResourceKey() != null){
					// 対象ページにコンテンツが格納されていれば
					downloadInfo.setKey(pageItem.getResourceKey());
					// フォルダ作成(bookManageItemに対して)
					// ファイルストリーミング
					File tmpfolder = new File(Const.FilePath.getStmTempDirectory(
							((MainApplication)getApplication()).getLoginInfo().getDrmServerId(), bookManageItem.getShopId()) + "/" + bookManageItem.getGoodsId()
							+ "/" + new File(downloadInfo.getFilePath()).getParent());
					if(!tmpfolder.exists()) {
						tmpfolder.mkdirs();
					}
				}else{
					// 対象ページにコンテンツが格納されていない場合、ダウンロード済みとして処理
					downloadInfo.setIsDownloaded(1);
				}
			}
		} else {
			// The normal path also counts pages already present in the temp folder, so a paused
			// book resumes where it stopped.
			for(int i = 0; i < m_pagearray.size(); i++){
				bookManageItem.getDownloadInfo().add(new DownloadInfo());
				downloadInfo = (DownloadInfo)bookManageItem.getDownloadInfo().get(i);
				downloadInfo.setBucketName(distributionInfo.getDownloadS3Bucket());
				PageItem pageItem = (PageItem) distributionInfo.getPageItems().get(i);
				if (pageItem.getResourceKey() != null){
					// 対象ページにコンテンツが格納されていれば
					downloadInfo.setKey(pageItem.getResourceKey());
					// フォルダ存在確認
					File tmpfolder = new File(Const.FilePath.getTempDirectory(
							((MainApplication)getApplication()).getLoginInfo().getDrmServerId(), bookManageItem.getShopId()) + "/" + bookManageItem.getGoodsId()
							+ "/" + new File(downloadInfo.getFilePath()).getParent());
					if(!tmpfolder.exists()) {
						tmpfolder.mkdirs();
					}
					// 既にファイルが存在しているなら
					File filecheck = new File(Const.FilePath.getTempDirectory(
							((MainApplication)getApplication()).getLoginInfo().getDrmServerId(), bookManageItem.getShopId()) + "/" + bookManageItem.getGoodsId() + "/" + downloadInfo.getFilePath());
					// Example: 10 pages with 4 files left from a paused run gives getPercent 40
					// before any fetch, and downloadOneFile skips those 4 because their files
					// exist.
					if(filecheck.exists()) {
						downloadInfo.setIsDownloaded(1);
					}
				}else{
					// 対象ページにコンテンツが格納されていない場合、ダウンロード済みとして処理
					downloadInfo.setIsDownloaded(1);
				}
			}
		}

		// ダウンロード処理をスレッドで実行
		Param param = new Param();
		// Param carries the inputs into the task and comes back unchanged to onPostExecute, which
		// reuses it for a retry.
		param.info = distributionInfo;
		param.selectedItem = bookManageItem;
		param.isStreaming = isStream;
		param.isProgressive = isProgressive;
		DownloadAsyncTask task = new DownloadAsyncTask();
		// From API 11, executeOnExecutor with THREAD_POOL_EXECUTOR runs the task on the shared
		// pool instead of the serial default executor.
		if(Build.VERSION.SDK_INT >= 11){
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
		}else{
			task.execute(param);
		}
	}

	class Param{

		DistributionInfo info;
		BookManageItem selectedItem;
		Boolean isStreaming;
		Boolean isProgressive;
	}

	public class DownloadAsyncTask extends AsyncTask<Param, Void, Param> {

		/**
		 * Runs off the main thread: step 1 fetches the base EPUB (skipped on a retry), step 2
		 * fetches pages while watching the control flags, and step 3 packs the EPUB only when
		 * every page is done and the book is not streamed.
		 */
		@Override
		protected synchronized Param doInBackground(Param... params) {
			mLog.debug("DownloadAsyncTask#doInBackground");

			BookManageItem selectedItem = params[0].selectedItem;
			DistributionInfo info = params[0].info;
			boolean isStream = params[0].isStreaming;

			ArrayList m_downloadArray = selectedItem.getDownloadInfo();

			// step 1: Epubのダウンロード
			if (!isDoTaskAgain){
				// 再実行時はEpubをダウンロードしない
				downloadEpubFile(info, selectedItem, params[0].isStreaming, params[0].isProgressive);
			}
			// Reset immediately so that any later fresh task downloads the EPUB again.
			isDoTaskAgain = false;

			// step 2: 各ページのダウンロード処理
			String pageId = null;
			// An ordered page reassigns i, and the loop then continues from that page plus one.
			// Example: at i = 0 with page 7 ordered, page 7 is fetched and the next index is 8;
			// pages 0 to 6 are picked up by the retry task that onPostExecute starts while pages
			// are still missing.
			for (int i = 0; i < m_downloadArray.size(); i++) {

				// 途中で抜けるフラグが入ればダウンロード処理をやめる
				if (mAbortFlag) {
					// Abort is tested first so a preempting request stops the loop before any
					// further fetch.
					mLog.debug("mAbortFlag is true so download is cancel.");
					break;
				}

				if (mCancelFlag || mPauseFlag || mLogoutFlag) {
					// Cancelする場合
					break;
				}

				// Both ordered queues are polled together to stay aligned; passing true makes
				// downloadOneFile broadcast a result for the viewer that asked.
				if(mOrderedPageQueue.size() > 0){
					// オーダーダウンロードへの対応としてダウンロードページ指定がある場合は指定ページからダウンロード
					i = mOrderedPageQueue.poll(); //先頭を拾う
					mOrderedDownloadInfoQueue.poll(); //先頭を飛ばす
					pageId = downloadOneFile(info, i, selectedItem, isStream, true);
				} else {
					pageId = downloadOneFile(info, i, selectedItem, isStream, false);
				}
				// Breaks before postMessage, so no progress is sent for a failed page;
				// onPostExecute's error branch reports -1 instead.
				if(mErrorFlag){
					//エラーが発生した場合はループを抜ける
					break;
				}
				// Viewer画面へデータ送信
				postMessage(selectedItem, isStream, true, pageId);

				// 既にダウンロードが終わっているかチェック
				if (getPercent(selectedItem) == 100) {
					// Stops early once every entry counts as downloaded, for example when ordered
					// requests and earlier runs have filled the remaining pages.
					break;
				}
			}

			// step 3: Epubの作成
			// 全ページのダウンロードが終わっていて、ストリーミングでない場合のみEpubを作成する
			if (isDownloadComplete(selectedItem.getDownloadInfo()) && !isStream) {
				// makeEpub returns 0 on success, 1 on failure and 2 when free space is short. On
				// 1, code 1402 makes the handler cancel the book; on 2, code 1405 is sent and
				// mCancelFlag is set here too.
				int result = makeEpub(info, selectedItem);

				if(result == 1){
					Message msg = Message.obtain();
					msg.what = 1402;
					msg.obj = selectedItem;
					mHandler.sendMessage(msg);
					mLog.error("1402");
				}else if(result == 2){
					Message msg = Message.obtain();
					msg.what = 1405;
					msg.obj = selectedItem;
					mHandler.sendMessage(msg);
					// キャンセル処理は onPostExecute() で行われる
					mCancelFlag = true;
					mLog.error("1405");
					// The early return skips the final progress broadcast, so the screen never
					// gets a value that could read as complete for a book being cancelled.
					return params[0];
				}
			}

			// 最後に進捗データを送る
			postMessage(selectedItem, isStream, false, null);

			// The final postMessage passes false, so a finished book can report 100 and no
			// NotifyDownload broadcast goes to the viewer.
			return params[0];
		}

		/**
		 * Runs on the main thread and consumes at most one flag, in priority order. Error and
		 * cancel reset all page flags and report -1. Pause keeps page flags and reports progress.
		 * Logout only reports logout. Abort requeues. Otherwise the book either finishes or is
		 * retried.
		 */
		@Override
		protected void onPostExecute(Param param) {

			BookManageItem selectedItem = param.selectedItem;

			isDoTaskAgain = false;

			// エラーのフラグが立っていたら進捗を-1、キューから削除、通知バー削除して、進捗だけ送る
			if(mErrorFlag){
				// Flags are reset to 0 so the item's percent reads 0 afterwards; files on disk are
				// handled below.
				mErrorFlag = false;

				ArrayList m_downloadArray = selectedItem.getDownloadInfo();
				int IS_NOT_DOWNLOADED = 0;
				DownloadInfo downloadInfo = null;
				// フラグをすべて未ダウンロードに戻す
				for (int i = 0; i < m_downloadArray.size(); i++) {
					downloadInfo = (DownloadInfo) m_downloadArray.get(i);
					downloadInfo.setIsDownloaded(IS_NOT_DOWNLOADED);
				}

				// 画面へデータ送信
				Intent intent = new Intent(INTENT_ACTION_PROGRESS);
				int percent = -1;

				intent.putExtra(INTENT_VAL_GOODSID, selectedItem.getGoodsId());
				intent.putExtra(INTENT_VAL_SHOPID, selectedItem.getShopId());
				intent.putExtra(INTENT_VAL_PACKAGETYPE, selectedItem.getPackageType());
				intent.putExtra(INTENT_VAL_PERCENT, percent);

				deleteNotificatin();
				sendBroadcast(intent);

				// Guarded because LinkedList.remove() throws NoSuchElementException on an empty
				// list.
				if(!mDownloadBookQueue.isEmpty()){
					mDownloadBookQueue.remove();
				}

				// When offline with a book open, temp files are kept and every pending ordered
				// request is answered as a failure, which also drains the ordered queue; in every
				// other case the failed book's temp data and EPUB files are deleted.
				if(!Utility.CommonMethod.isOnline(getContext())  && getReadingBook() != null ){
					if(mOrderedDownloadInfoQueue.size() > 0){
						// ダウンロード失敗とする
						OrderedDownloadInfo mOrderedDownloadInfo = (OrderedDownloadInfo) mOrderedDownloadInfoQueue.poll();
						while(mOrderedDownloadInfo != null){
							mLog.error("ダウンロード失敗と返す");
							resultDownload(false, mOrderedDownloadInfo.goodsId, mOrderedDownloadInfo.pageId);
							mOrderedDownloadInfo = (OrderedDownloadInfo) mOrderedDownloadInfoQueue.poll();
						}
					}
				}else{
					// 失敗したデータをキャッシュから削除
					deleteCancelDirectory(param.selectedItem);
				}
			} else if(mCancelFlag){
				// Cancel removes the head, deletes its temp data and moves straight on to the next
				// queued book.
				mCancelFlag = false;

				ArrayList m_downloadArray = selectedItem.getDownloadInfo();
				int IS_NOT_DOWNLOADED = 0;
				DownloadInfo downloadInfo = null;
				// フラグをすべて未ダウンロードに戻す
				for (int i = 0; i < m_downloadArray.size(); i++) {
					downloadInfo = (DownloadInfo) m_downloadArray.get(i);
					downloadInfo.setIsDownloaded(IS_NOT_DOWNLOADED);
				}

				// 画面へデータ送信
				Intent intent = new Intent(INTENT_ACTION_PROGRESS);
				int percent = -1;

				intent.putExtra(INTENT_VAL_GOODSID, selectedItem.getGoodsId());
				intent.putExtra(INTENT_VAL_SHOPID, selectedItem.getShopId());
				intent.putExtra(INTENT_VAL_PACKAGETYPE, selectedItem.getPackageType());
				intent.putExtra(INTENT_VAL_PERCENT, percent);

				sendBroadcast(intent);
				deleteNotificatin();

				// キューを取り除いてすぐに次の処理を起こす
				mDownloadBookQueue.remove();
				deleteCancelDirectory(param.selectedItem);
				startDownloadQueue();
			} else
			//	Pauseになった場合 ページごとのダウンロードステータスは変更しない。
			if(mPauseFlag){
				// Pause leaves page flags and temp files alone so a later download() counts them;
				// percent is capped at 99 and INTENT_IS_PAUSE lets the screen show the book as
				// paused, not failed.
				mPauseFlag = false;
				mDownloadBookQueue.remove();

				Intent intent = new Intent(INTENT_ACTION_PROGRESS);
				intent.putExtra(INTENT_VAL_GOODSID, selectedItem.getGoodsId());
				intent.putExtra(INTENT_VAL_SHOPID, selectedItem.getShopId());
				int percent = getPercent(selectedItem);
				if(percent == 100){
					percent = 99; // 中断時は100%にしない
				}
				intent.putExtra(INTENT_VAL_PERCENT, percent);
				intent.putExtra(INTENT_IS_PAUSE, true);

				deleteNotificatin();
				sendBroadcast(intent);
				startDownloadQueue();
			} else
			//	Logoutになった場合 画面へはログアウトのステータスを通知してログアウトさせる
			if(mLogoutFlag){
				// Logout removes the head and does not start the next book; pauseAllDownload has
				// already reduced the queue to this single entry.
				mLogoutFlag = false;
				mDownloadBookQueue.remove();

				Intent intent = new Intent(INTENT_ACTION_PROGRESS);
				intent.putExtra(INTENT_IS_LOGOUT, true);
				sendBroadcast(intent);
			} else {
				// Abort path. Example: queue [A] with B parked: A is polled, demoted to a normal
				// download and put back, then B goes in front, giving [B, A], and B starts.
				if(mAbortFlag){
					//	DL中断
					mAbortFlag = false;

					// 中断した本を通常ダウンロードとして戻し、その前に待避していた本を先頭に入れる
					DownloadBookInfo b = mDownloadBookQueue.poll();

					// Clearing both modes means the demoted book resumes later as a plain
					// background download without triggering viewer messages.
					b.setStreaming(false);
					b.setProgressive(false);
					mDownloadBookQueue.add(0, b);
					mDownloadBookQueue.add(0, mReadingBookInfo);

					startDownloadQueue();
				} else {
					// Complete means no entry still has flag 0. Otherwise a new task reruns the
					// page loop with the same Param; downloadOneFile skips files that already
					// exist, and isDoTaskAgain prevents a second EPUB fetch.
					if (isDownloadComplete(param.selectedItem.getDownloadInfo())) {
						// ダウンロード終了処理
						mDownloadBookQueue.remove();
						endDownload(param);
					} else {
						// 未ダウンロードのページが残っているので、再度取得を行う
						DownloadAsyncTask task = new DownloadAsyncTask();
						isDoTaskAgain = true;
						if(Build.VERSION.SDK_INT >= 11){
							task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
						}else{
							task.execute(param);
						}
					}
				}
			}
		}
	}

	/**
	 * @brief ダウンロード中断のフラグを立てる
	 */
	public void abortDownload(){
		// Only raises the flag; the running task notices it at the next page boundary, and
		// onPostExecute then reorders the queue.
		mLog.debug("Abort Download.");
		mAbortFlag = true;
	}

	/**
	 * @brief ダウンロード休止のフラグを立てる
	 */
	public void pauseDownload(BookManageItem bookManageItem){
		// A head book gets the pause flag; a waiting book is removed without touching its files; a
		// book not in the queue is left alone.
		mLog.debug("Pause Download.");
		DownloadBookInfo downloadBookInfo = new DownloadBookInfo(bookManageItem);
		int i = mDownloadBookQueue.indexOf(downloadBookInfo);
		if(i == 0){
			//	休止対象がダウンロード中の場合 mPauseFlag を立てる
			mPauseFlag = true;
		} else if(i > 0){
			//	休止対象が待ちの場合 mDownloadBookQueue　から休止対象を削除
			mDownloadBookQueue.remove(i);
		}
	}

	/**
	 * @brief 全ダウンロードを休止してログアウトを通知する
	 */
	public void pauseAllDownload(){
		// Each pass pauses the last entry, which sits at an index above 0 while the size is above
		// 1, so it is removed and the loop shrinks the queue to the head. The head is then either
		// dropped at once with a logout broadcast when its status is 3, or given mLogoutFlag so
		// onPostExecute sends logout after the task stops.
		if(mDownloadBookQueue.size() > 0){
			while(mDownloadBookQueue.size() > 1){
				DownloadBookInfo b = mDownloadBookQueue.getLast();
				pauseDownload(b.getBookManageItem());
			}

			if(mDownloadBookQueue.get(0).getBookManageItem().getStatus() == 3){
				mDownloadBookQueue.removeFirst();

				Intent intent = new Intent(INTENT_ACTION_PROGRESS);
				intent.putExtra(INTENT_IS_LOGOUT, true);
				sendBroadcast(intent);
			}else{
				mLogoutFlag = true;
			}
		} else {
			Intent intent = new Intent(INTENT_ACTION_PROGRESS);
			intent.putExtra(INTENT_IS_LOGOUT, true);
			sendBroadcast(intent);
		}
	}

	/**
	 * @brief ダウンロードキャンセルのフラグを立てる
	 */
	public void cancelDownload(BookManageItem bookManageItem){
		// Three cases. A running head (status not 3) gets mCancelFlag, and onPostExecute cleans
		// up. A waiting book is removed and its files deleted here. Anything else, including a
		// head with status 3 or a book not in the queue, has its status set to 4, gets a -1
		// progress broadcast and has its files deleted.
		mLog.debug("Cancel Download");
		// ダウンロード中の場合は、ダウンロード処理をキャンセル
		// 待ち状態の場合は、待ちキューから削除してフォルダを削除
		DownloadBookInfo downloadBookInfo = new DownloadBookInfo(bookManageItem);
		int i = mDownloadBookQueue.indexOf(downloadBookInfo);
		if(i == 0 && bookManageItem.getStatus() != 3){
			//	キャンセル対象がダウンロード中の場合 mCancelFlag を立てる
			mCancelFlag = true;
		} else if(i > 0){
			//	キャンセル対象が待ちの場合 mDownloadBookQueue　からキャンセル対象を削除
			mDownloadBookQueue.remove(i);

			deleteCancelDirectory(bookManageItem);
		} else {
			//それ以外の場合はステータスを変更して進捗-1を通知する
			bookManageItem.setStatus(4);

			// 画面へデータ送信
			Intent intent = new Intent(INTENT_ACTION_PROGRESS);
			int percent = -1;

			intent.putExtra(INTENT_VAL_GOODSID, bookManageItem.getGoodsId());
			intent.putExtra(INTENT_VAL_SHOPID, bookManageItem.getShopId());
			intent.putExtra(INTENT_VAL_PERCENT, percent);

			sendBroadcast(intent);

			deleteCancelDirectory(bookManageItem);
		}
	}

	public void deleteCancelDirectory(BookManageItem bookManageItem){
		mLog.debug("deleteCancelDirectory");
		try{
			// Package types 1 and 4 take the else branch, which clears only the streaming temp
			// folder; every other type clears the normal temp folder and the EPUB files.
			if (bookManageItem.getPackageType() != 1 &&
					bookManageItem.getPackageType() != 4) {
				File tempBookDir = new File(Const.FilePath.getTempDirectory(
						((MainApplication)getApplication()).getLoginInfo().getDrmServerId(), bookManageItem.getShopId()) + "/" + bookManageItem.getGoodsId());
				if(tempBookDir.exists()){
					FileIO.deleteFile(tempBookDir, true);
				}

				// EPUBファイルとその_tmpファイルを削除する
				String epubpath = Const.FilePath.getEpubFile(
						((MainApplication)getApplication()).getLoginInfo().getDrmServerId(), bookManageItem.getShopId(), bookManageItem.getGoodsId(), bookManageItem.getVersion());
				File epubFolder = new File(new File(epubpath).getParent());
				if(epubFolder.exists()){
					// The _tmp file left by makeEpub is removed. For a finished EPUB the database
					// status is set back to not downloaded before the file is deleted, and code
					// 2001 reports an update failure.
					String epubTmpPath = epubpath+"_tmp";
					File epubFile_tmp = new File(epubTmpPath);
					if(epubFile_tmp.exists()){
						epubFile_tmp.delete();
					}

					File epubFile = new File(epubpath);
					if(epubFile.exists()){
						SQLiteManager sQLiteManager = ((MainApplication)getApplication()).getSQLiteManager();
						ArrayList<String> bookIdList = new ArrayList<String>();
						bookIdList.add(bookManageItem.getBookId());
						if(!sQLiteManager.updateStatusToNotDownloaded(bookIdList)){
							Message msg = Message.obtain();
							msg.what = 2001;
							msg.obj = bookManageItem;
							mHandler.sendMessage(msg);
						}
						epubFile.delete();
					}
				}
			} else {
				//ファイルストリーミングの場合ファイルストリーミング用のテンポラリファイルを削除する
				File tempBookDir = new File(Const.FilePath.getStmTempDirectory(
						((MainApplication)getApplication()).getLoginInfo().getDrmServerId(), bookManageItem.getShopId()) + "/" + bookManageItem.getGoodsId());
				if(tempBookDir.exists()){
					FileIO.deleteFile(tempBookDir, true);
				}
			}

		}catch(Exception e){
		}
	}

	/* ストリーミング中にキャンセルする */
	public void exitViewingStreamingDownload(String goodsId, String shopId, String drmId)
	{
		//ディレクトリ存在確認
		File billingBookDir = new File(Const.FilePath.getStmTempDirectory(drmId, shopId) + "/" + goodsId);

		// If this book is the running head, only mCancelFlag is raised, and onPostExecute's cancel
		// branch deletes the folder through deleteCancelDirectory; otherwise the folder is deleted
		// here at once.
		if (billingBookDir.exists()){
			//キュー先頭がこのファイルストリーミング対象かを判定する
			DownloadBookInfo peekBookInfo = mDownloadBookQueue.peek();
			if (peekBookInfo == null) {
				//先頭が無いタイミングのときは無条件に削除する
				FileIO.deleteFile(billingBookDir, true);
			} else {
				BookManageItem peekBookManageItem = peekBookInfo.getBookManageItem();
				if (peekBookManageItem.getGoodsId().equals(goodsId) && peekBookManageItem.getShopId().equals(shopId) ){
					//ここは他メソッドで削除するのでここでは削除しない
					mCancelFlag = true;
				} else {
					//先頭とGoodsIdとShopIdが一致しないタイミングのときは無条件に削除する
					FileIO.deleteFile(billingBookDir, true);
				}
			}
		}
	}

	/**
	 * ビューアで選択された本をセット
	 */
	public void setReadingBook(BookManageItem bookManageItem){
		mReadingBook = bookManageItem;
	}

	/**
	 * ビューア表示中の本を返す
	 */
	public BookManageItem getReadingBook(){
		return mReadingBook;
	}

	/* ダウンロードテンポラリフォルダ削除 */
	public static void deleteTempDirectory(String drmId, String shopId, String goodsId)
	{
		// Static so it can be called without a bound service; removes one book's normal temp
		// folder when it exists.
		if (new File(Const.FilePath.getTempDirectory(drmId, shopId) + "/" + goodsId).exists()){
			// データを削除
			FileIO.deleteFile(Const.FilePath.getTempDirectory(drmId, shopId) + "/" + goodsId, true);
		}
	}

	/* ストリーミングテンポラリフォルダ全削除 */
	public void deleteStmTempDirectory(String drmId, String shopId)
	{
		// Works on the whole streaming temp root for a shop, not one book's folder.
		FileIO.deleteFile(Const.FilePath.getStmTempDirectory(drmId, shopId), false);
	}

	// 本ファイルが存在していなければダウンロードする
	public void downloadEpubFile(DistributionInfo info,
			BookManageItem bookManageItem, Boolean isStream, Boolean isProgressive) {

		new File(Const.FilePath.getEpubFile(
				((MainApplication)getApplication()).getLoginInfo().getDrmServerId(), bookManageItem.getShopId(), bookManageItem.getGoodsId(), info.getVersion()));

		File file;
		// Streamed books use their own EPUB path; the normal temp EPUB is the source that makeEpub
		// later copies and extends.
		if(isStream){
			//ストリーミングの場合
			file = new File(Const.FilePath.getStmEpubFile(
					((MainApplication)getApplication()).getLoginInfo().getDrmServerId(), bookManageItem.getShopId(), bookManageItem.getGoodsId(), info.getVersion()));
		}else{
			//ストリーミング以外の場合
			file = new File(Const.FilePath.getTempEpubFile(
					((MainApplication)getApplication()).getLoginInfo().getDrmServerId(), bookManageItem.getShopId(), bookManageItem.getGoodsId(), info.getVersion()));
		}

		// An EPUB already on disk is not fetched again, so retries and resumed books skip straight
		// to the viewer notices below.
		if (!file.exists()) {

			try {
				// Each call builds a new client with credentials from AmazonAuthPropertyLoader, a
				// 30,000 ms connection timeout and the endpoint returned by Const.UrlApi.getHost.
				AWSCredentials credentials = new BasicAWSCredentials(AmazonAuthPropertyLoader.getInstance().getAccessKey(), AmazonAuthPropertyLoader.getInstance().getSecretKey());
				ClientConfiguration clientConf = new ClientConfiguration();
				clientConf.setConnectionTimeout(30 * 1000);
				s3Client = new AmazonS3Client(credentials,clientConf);
				s3Client.setEndpoint(Const.UrlApi.getHost("https://s3.amazonaws.com"));
				String bucket = info.getDownloadS3Bucket();
				String epubpath = info.getBookFilePath();
				S3Object s3Object = s3Client.getObject(new GetObjectRequest(bucket, epubpath));

				// 空き容量チェックを行う
				String state = android.os.Environment.getExternalStorageState();
				// The space check runs only when external storage is mounted. Free bytes equal to
				// the object length count as too little: 500 free against 500 bytes sends 1405 and
				// returns without setting mErrorFlag, so the handler's cancelDownload stops the
				// book.
				if (Environment.MEDIA_MOUNTED.equals(state) ||
						Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
					// サイズを取得
					long size = Environment.getExternalStorageDirectory().getFreeSpace();

					mLog.info(">>>>> " + s3Object.getKey() + "/" + s3Object.getObjectMetadata().getContentLength() + "/" + size);
					// ダウンロード処理に入る前に、空き容量があるかチェックする。
					if(size <= s3Object.getObjectMetadata().getContentLength()) {
						Message msg = Message.obtain();
						msg.what = 1405;
						msg.obj = bookManageItem;
						mHandler.sendMessage(msg);
						return;
					}
				}

				// Copies byte by byte through buffered streams straight into the target path.
				InputStream in = new BufferedInputStream(s3Object.getObjectContent());
				OutputStream sw = new BufferedOutputStream(new FileOutputStream(file));
				int c =0;
				while ( (c = in.read()) != -1 ){
					sw.write(c);
				}
				sw.flush();
				sw.close();
				in.close();
			} catch (IOException e) {
				// Every failure here sends 1401 and sets mErrorFlag; doInBackground checks the
				// flag after each page attempt, and onPostExecute's error branch consumes it.
				e.printStackTrace();
				Utility.printStackTrace(mLog, e);
				Message msg = Message.obtain();
				msg.what = 1401;
				msg.obj = bookManageItem;
				mHandler.sendMessage(msg);
				//エラーフラグを立ててエラーを発生させる
				mErrorFlag = true;
				return;
			} catch (AmazonClientException e) {
				e.printStackTrace();
				Utility.printStackTrace(mLog, e);
				Message msg = Message.obtain();
				msg.what = 1401;
				msg.obj = bookManageItem;
				mHandler.sendMessage(msg);
				//エラーフラグを立ててエラーを発生させる
				mErrorFlag = true;
				return;
			} catch (Exception e) {
				e.printStackTrace();
				Utility.printStackTrace(mLog, e);
				Message msg = Message.obtain();
				msg.what = 1401;
				msg.obj = bookManageItem;
				mHandler.sendMessage(msg);
				//エラーフラグを立ててエラーを発生させる
				mErrorFlag = true;
				return;
			}
		}

		//EPUBファイルがDLできた時点でビューア表示の通知を出す
		if(isProgressive){
			// The viewer notice goes out once the EPUB is local, whether it was just fetched or
			// already present, so the viewer can open before the pages arrive.
			Message msg = Message.obtain();
			msg.what = PROGRESSIVE_VIEWER;
			msg.obj = bookManageItem;
			mHandler.sendMessage(msg);
		}

		if(isStream){
			Message msg = Message.obtain();
			msg.what = STREAMING_VIEWER;
			msg.obj = bookManageItem;
			mHandler.sendMessage(msg);
		}
	}

	// 一つのファイルをダウンロードする
	public String downloadOneFile(DistributionInfo arg_info, int i, BookManageItem selectedItem, Boolean isStream, Boolean isInterrupt) {

		// Returns the page id on success, on a skipped keyless page and on a space shortage, and
		// returns null when a fetch throws. isInterrupt marks a viewer-ordered page, whose result
		// is always broadcast back.
		String pageId = null;

		DownloadInfo downloadInfo = null;
		downloadInfo = (DownloadInfo) selectedItem.getDownloadInfo().get(i);
		pageId = ((PageItem) arg_info.getPageItems().get(i)).getPageId();
		String shopId = selectedItem.getShopId();
		String goodsId = selectedItem.getGoodsId();
		try {

			//ダウンロードテンポラリファイルパスの取得
			File file;
			if(isStream){
				//ストリーミングの場合
				file = new File(Const.FilePath.getStmTempDirectory(
						((MainApplication)getApplication()).getLoginInfo().getDrmServerId(), shopId) + "/" + goodsId + "/" + downloadInfo.getFilePath());
			}else{
				//ストリーミング以外の場合
				file = new File(Const.FilePath.getTempDirectory(
							((MainApplication)getApplication()).getLoginInfo().getDrmServerId(), shopId) + "/" + goodsId + "/" + downloadInfo.getFilePath());
			}

			// An existing file counts as done; only an ordered request needs an explicit reply.
			if (file.exists()) {
				// あらかじめダウンロードされていたものもここで通知する
				if (isInterrupt) {
					resultDownload(true, goodsId, pageId);
				}
			}else{
				//テンポラリなファイル
				File tmpfile;
				try {

					if(isStream){
						tmpfile = new File(Const.FilePath.getStmTempDirectory(
								((MainApplication)getApplication()).getLoginInfo().getDrmServerId(), shopId) + "/" + goodsId + "/" + downloadInfo.getFilePath() + "_tmp");
					}else{
						tmpfile = new File(Const.FilePath.getTempDirectory(
								((MainApplication)getApplication()).getLoginInfo().getDrmServerId(), shopId) + "/" + goodsId + "/" + downloadInfo.getFilePath() + "_tmp");
					}

					// Data is written to a _tmp sibling and renamed at the end, so a half-written
					// page never carries the final name that the existence checks treat as done; a
					// stale _tmp from an earlier attempt is removed first.
					if(tmpfile.exists()){
						tmpfile.delete();
					}
					AWSCredentials credentials = new BasicAWSCredentials(AmazonAuthPropertyLoader.getInstance().getAccessKey(), AmazonAuthPropertyLoader.getInstance().getSecretKey());
					ClientConfiguration clientConf = new ClientConfiguration();
					clientConf.setConnectionTimeout(30 * 1000);
					s3Client = new AmazonS3Client(credentials, clientConf);
					s3Client.setEndpoint(Const.UrlApi.getHost("https://s3.amazonaws.com"));
					// Pages with no key have nothing to fetch; postMessage marks them downloaded.
					if(downloadInfo.getKey() == null){
						// キーの指定がない場合(テキストのページ等)
						return pageId;
					}
					S3Object s3Object = s3Client.getObject(new GetObjectRequest(downloadInfo.getBucketName(), downloadInfo.getKey()));

					// 空き容量チェックを行う
					String state = android.os.Environment.getExternalStorageState();
					if (Environment.MEDIA_MOUNTED.equals(state) ||
							Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
						// サイズを取得
						long size = Environment.getExternalStorageDirectory().getFreeSpace();

						mLog.info(">>>>> " + s3Object.getKey() + "/" + s3Object.getObjectMetadata().getContentLength() + "/" + size);
						// ダウンロード処理に入る前に、空き容量があるかチェックする。
						if(size <= s3Object.getObjectMetadata().getContentLength()){
							if (getReadingBook() != null){
								// 本を閲覧中の場合は、失敗を返すのみとする
								resultDownload(false, goodsId, pageId, new StringBuilder().append("ダウンロードファイルサイズ : ").append(s3Object.getObjectMetadata().getContentLength()).append(" byte ").append("\nディスク空き容量 : ").append(size).append(" byte").toString());
								return pageId;
							}else{
								Message msg = Message.obtain();
								msg.what = 1405;
								msg.obj = selectedItem;
								mHandler.sendMessage(msg);
								return pageId;
							}
						}
					}

					InputStream in = new BufferedInputStream(s3Object.getObjectContent());
					OutputStream sw = new BufferedOutputStream(new FileOutputStream(tmpfile));
					int c =0;
					while ( (c = in.read()) != -1 ){
						sw.write(c);
					}
					sw.flush();
					sw.close();
					in.close();

				} catch (AmazonClientException e) {
					e.printStackTrace();
					if (isInterrupt) {
						mLog.error(e.getMessage());
						resultDownload(false, goodsId, pageId);
					}
					mLog.error(e.getMessage());
					Message msg = Message.obtain();
					msg.what = 1401;
					msg.obj = selectedItem;
					mHandler.sendMessage(msg);

					//エラーフラグを立ててエラーを発生させる
					mErrorFlag = true;
					return null;
				} catch (Exception e) {
					e.printStackTrace();
					if (isInterrupt) {
						mLog.error(e.getMessage());
						resultDownload(false, goodsId, pageId);
					}
					mLog.error(e.getMessage());
					Message msg = Message.obtain();
					msg.what = 1401;
					msg.obj = selectedItem;
					mHandler.sendMessage(msg);

					//エラーフラグを立ててエラーを発生させる
					mErrorFlag = true;
					return null;
				}

				// Reached only after a complete copy, so the final name appears only for whole
				// files.
				tmpfile.renameTo(file);
				if (isInterrupt) {
					resultDownload(true, goodsId, pageId);
				}
			}
		} catch (Exception e) {
			// Catches failures outside the fetch, such as building paths or reading the page list;
			// the handling matches the inner catches.
			e.printStackTrace();
			if (isInterrupt) {
				mLog.error(e.getMessage());
				resultDownload(false, goodsId, pageId);
			}
			mLog.error(e.getMessage());
			Message msg = Message.obtain();
			msg.what = 1401;
			msg.obj = selectedItem;
			mHandler.sendMessage(msg);

			//エラーフラグを立ててエラーを発生させる
			mErrorFlag = true;
			Log.e("", e.getStackTrace().toString());
			return null;
		}
		return pageId;
	}

	/**
	 * Rescans every page: keyless pages and pages whose file exists get flag 1, and flags are
	 * never lowered here except in the catch. It then broadcasts the progress intent built by
	 * getProgressInfo.
	 */
	public void postMessage(BookManageItem selectedItem, Boolean isStream, Boolean isOnlyDrawnOnScreen, String pageId) {

		DownloadInfo downloadInfo = null;
		int IS_DOWNLOADED = 1;
		//	テンポラリに存在するファイルをダウンロード済みとしてdownloadInfoに反映する
		try {
			for (int j = 0; j < selectedItem.getDownloadInfo().size(); j++) {
				downloadInfo = (DownloadInfo) selectedItem.getDownloadInfo().get(j);

				boolean isAlreadyReceived = false;
				if (downloadInfo.getKey() == null) {
					// キーの指定がない場合(テキストのページ等)
					downloadInfo.setIsDownloaded(IS_DOWNLOADED); //セットしておく
					continue;
				}

				if (isStream) {
					// ファイルストリーミング
					File tmpFile = new File(Const.FilePath.getStmTempDirectory(
							((MainApplication)getApplication()).getLoginInfo().getDrmServerId(), selectedItem.getShopId()) + "/" + selectedItem.getGoodsId() + "/" + downloadInfo.getFilePath());
					if (tmpFile.exists()) {
						isAlreadyReceived = true;
					}
				} else {
					// ファイルストリーミングでない場合
					File tmpFile = new File(Const.FilePath.getTempDirectory(
							((MainApplication)getApplication()).getLoginInfo().getDrmServerId(), selectedItem.getShopId()) + "/" + selectedItem.getGoodsId() + "/" + downloadInfo.getFilePath());
					if (tmpFile.exists()) {
						isAlreadyReceived = true;
					}
				}

				if (isAlreadyReceived) {
					downloadInfo.setIsDownloaded(1);
				}
			}
		} catch (Exception e) {
			// Only the entry being examined when the exception occurred is marked not downloaded;
			// earlier entries keep the marks set in this pass.
			downloadInfo.setIsDownloaded(0);
		}

		Intent intent = getProgressInfo(selectedItem, isOnlyDrawnOnScreen, pageId);
		if(null != intent){
			sendBroadcast(intent);
		}
	}

	/**
	 * Returns null for a null item, and postMessage then sends nothing.
	 */
	public Intent getProgressInfo(BookManageItem selectedItem, Boolean isOnlyDrawnOnScreen, String pageId) {

		Intent intent = null;
		if(null != selectedItem){
			intent = new Intent(INTENT_ACTION_PROGRESS);
			int percent = getPercent(selectedItem);

			setNotificatinVlalue(100, percent);

			// 本のダウンロード進捗状況をビューアに伝える
			if(isOnlyDrawnOnScreen) {
				// Mid-download progress also goes to the viewer as NotifyDownload with the
				// uncapped percent, so the viewer may see 100 while the screen sees 99.
				Intent rmcIntent = new Intent("rmc_action_result");
				rmcIntent.putExtra("command", "NotifyDownload");
				rmcIntent.putExtra("result", 0L);
				rmcIntent.putExtra("param1", selectedItem.getGoodsId());
				rmcIntent.putExtra("param2", pageId);
				rmcIntent.putExtra("param3", percent);
				sendBroadcast(rmcIntent);
			}

			intent.putExtra(INTENT_VAL_GOODSID, selectedItem.getGoodsId());
			intent.putExtra(INTENT_VAL_SHOPID, selectedItem.getShopId());

			/*
			 * ダウンロード途中では100を出さず、isOnlyDrawnOnScreenがtrueの時は99を出す.
			 */
			if(percent == 100 && isOnlyDrawnOnScreen){
				// Example: the last page lands inside the loop, percent is 100 and
				// isOnlyDrawnOnScreen is true, so the screen gets 99; only the final call from
				// doInBackground, passing false, can show 100.
				percent = 99;
			}

			intent.putExtra(INTENT_VAL_PERCENT, percent);
		}

		return intent;
	}

	/**
	 * 現在の進捗状態を取得
	 * @return 0~100のパーセント表示
	 */
	public int getPercent(BookManageItem selectedItem) {

		// Counts entries with flag 1 over all entries and floors the ratio. Example: 3 of 7 gives
		// 42.857, so 42. An empty list gives 0 * 100.0 / 0 = NaN, and casting NaN to int yields 0.
		DownloadInfo downloadInfo = null;
		ArrayList m_downloadarray = selectedItem.getDownloadInfo();
		int denominator = m_downloadarray.size(); //分母
		int numerator = 0; //分子

		for (int i = 0; i < m_downloadarray.size(); i++) {
			downloadInfo = (DownloadInfo) m_downloadarray.get(i);
			int IS_DOWNLOADED = 1;
			if (downloadInfo.getIsDownloaded() == IS_DOWNLOADED) {
				numerator++;
			}
		}

		int result = 0;
		result = (int)Math.floor(numerator * 100.0 / denominator);
		return result;
	}

	/**
	 * ダウンロードが完了しているかどうかを返す
	 * @return true ダウンロード完了, false ダウンロード未完了
	 */
	public boolean isDownloadComplete(ArrayList<DownloadInfo> m_downloadinfoarray) {

		// Only flag 0 counts as missing; an empty list is complete.
		boolean isDownloadComplete = true;
		DownloadInfo downloadInfo = null;

		for (int i = 0; i < m_downloadinfoarray.size(); i++) {
			downloadInfo = (DownloadInfo) m_downloadinfoarray.get(i);
			if (downloadInfo.getIsDownloaded() == 0) {
				isDownloadComplete = false;
				break;
			}
		}

		return isDownloadComplete;
	}

	/**
	 * Epubを作成する
	 * @param info 配信情報
	 * @param bookManageItem 対象の本
	 * @return 0:成功, 1:失敗, 2:空き容量不足
	 */
	public int makeEpub(DistributionInfo info, BookManageItem bookManageItem) {

		// Copies the temp EPUB to the final path plus _tmp, adds each page uncompressed under its
		// folder inside the archive, renames the result to the final path and updates the
		// database; any zip or copy failure returns 1 before the rename.
		ArrayList m_downloadarray = bookManageItem.getDownloadInfo();

		//sourceEpub・・・ダウンロード済みのEpub
		String sourceEpub = null;
		ZipFile tmpEpubZip = null;
		ZipParameters parameters = new ZipParameters();
		// COMP_STORE adds files without compression.
		parameters.setCompressionMethod(Zip4jConstants.COMP_STORE);

		sourceEpub = Const.FilePath.getTempEpubFile(
				((MainApplication)getApplication()).getLoginInfo().getDrmServerId(), bookManageItem.getShopId(), bookManageItem.getGoodsId(), info.getVersion());

		File destEpubFile = null;

		//コピー先EPUBファイルパスの取得
		String destEpubPath = Const.FilePath.getEpubFile(
				((MainApplication)getApplication()).getLoginInfo().getDrmServerId(), bookManageItem.getShopId(), bookManageItem.getGoodsId(), info.getVersion());
		String tmpEpubPath = destEpubPath+"_tmp";
		File destEpubParentFile = new File(tmpEpubPath);

		// Makes sure the destination folder exists before copying, and deletes a _tmp left by an
		// earlier attempt.
		if(!new File(destEpubParentFile.getParent()).exists()){
			//ディレクトリ全体が存在しない場合
			new File(destEpubParentFile.getParent()).mkdirs();
		}

		if(new File(tmpEpubPath).exists()){
			destEpubParentFile.delete();
		}

		//DLしたファイルのコピー先の容量チェック
		// 空き容量チェックを行う
		String state = android.os.Environment.getExternalStorageState();
		// Needed space is the total size of the folder holding the temp EPUB, as FileIO.getDirSize
		// reports it. Free space at or below that returns 2; for example, 2,000 bytes free against
		// 2,000 bytes needed fails.
		if (Environment.MEDIA_MOUNTED.equals(state) ||
			Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {

			// 元のファイルのサイズを取得
			long orggSize = FileIO.getDirSize(new File(new File(sourceEpub).getParent()));
			// 空き容量を取得
			long freeSize = Environment.getExternalStorageDirectory().getFreeSpace();

			// 空き容量が足りていないか判定
			if(freeSize <= orggSize){
				mLog.info(">>>>> ダウンロード完了のdirサイズ：" + orggSize + "/ディスク空き容量" + freeSize);
				// An empty page id marks this as a whole-book failure rather than a page failure.
				if (getReadingBook() != null){
					resultDownload(false, bookManageItem.getGoodsId(), "",
							new StringBuilder().append("ダウンロードファイルサイズ : ").append(orggSize).append(" byte ").append("\nディスク空き容量 : ").append(freeSize).append(" byte").toString());
				}
				return 2;
			}
		}

		//ダウンロード済みのEpubをテンポラリのEPUBファイルにコピーする
		try {
			// The source EPUB itself is left untouched; only the copy is extended.
			FileIO.copyTransfer(sourceEpub, tmpEpubPath);
		} catch (CustomException e) {
			e.outputErrorInfo(mLog);
			return 1;
		}

		destEpubFile = new File(tmpEpubPath);

		try {
			tmpEpubZip = new ZipFile(destEpubFile);
		} catch (ZipException e1) {
			e1.printStackTrace();
			mLog.error(e1.getMessage());
			return 1;
		}

		// opfPathの取得
		String opf_path = info.getOpfPath();

		File tmppath = new File(Const.FilePath.getTempDirectory(
				((MainApplication)getApplication()).getLoginInfo().getDrmServerId(), bookManageItem.getShopId()) + "/" + bookManageItem.getGoodsId());
		tmppath.list();

		for (int i = 0; i < m_downloadarray.size(); i++) {
			if(((DownloadInfo)m_downloadarray.get(i)).getFilePath() == null){
				continue;
			}

			//フォルダパスを取得する
			String tempfailepath = new File(opf_path).getParent();
			String tempfailepath_sub = new File(((DownloadInfo)m_downloadarray.get(i)).getFilePath()).getParent();

			// Example: OPF at "OEBPS/content.opf" and page "images/p1.jpg" give "OEBPS/" plus
			// "images", so "OEBPS/images"; an OPF with no folder gives just "images".
			if(tempfailepath == null)tempfailepath = ""; else tempfailepath = tempfailepath + "/";
			if(tempfailepath_sub == null)tempfailepath_sub = "";
			String imgRootFolder = tempfailepath+tempfailepath_sub;

			// The same parameters object is reused, so the root folder must be reset on every
			// iteration.
			parameters.setRootFolderInZip(imgRootFolder);
			Log.d("", imgRootFolder);

			try {

				// ダウンロードしたファイルをEPUBに追加する
				File saveTempFile = new File(Const.FilePath.getTempDirectory(
						((MainApplication)getApplication()).getLoginInfo().getDrmServerId(), bookManageItem.getShopId()) + "/" + bookManageItem.getGoodsId()
						+ "/" + ((DownloadInfo)m_downloadarray.get(i)).getFilePath());
				tmpEpubZip.addFile(saveTempFile, parameters);

			} catch (ZipException e) {
				e.printStackTrace();
				Utility.printStackTrace(mLog, e);
				return 1;
			}
			catch (Exception e){
				e.printStackTrace();
				Utility.printStackTrace(mLog, e);
				return 1;
			}
		}

		// テンポラリのEPUBファイルを正式なファイル名に変更する
		File epubfile = new File(destEpubPath);
		// The finished archive takes its final name only after every page was added, so existence
		// checks never see a partial EPUB under the final name.
		destEpubFile.renameTo(epubfile);

		//ファイル名を取得
		String str = epubfile.getName();

		String bookId = bookManageItem.getBookId();
		SQLiteManager sQLiteManager = ((MainApplication)getApplication()).getSQLiteManager();

		// The database stores only the file name, not the full path; a failed update sends 2003
		// but still returns 0.
		if(!sQLiteManager.updateBookFileName(bookId, str)){
			Message msg = Message.obtain();
			msg.what = 2003;
			msg.obj = bookManageItem;
			mHandler.sendMessage(msg);
		}

		//2重ダウンロード防止のためにダウンロード済みフラグを立てる
		BookManageItem item = bookManageItem;
		bookId = sQLiteManager.getBookId(item);

		// A failed status update sends 2001 without msg.obj, which the handler's 2001 case does
		// not need; makeEpub still returns 0.
		if( bookId != "" && !sQLiteManager.updateStatusToDownloaded(bookId)){
			mLog.error("ダウンロード済みフラグを立てられませんでした");
			mLog.error("エラー対象BookId:" + bookManageItem.getBookId());
			mLog.error("エラー対象ShopId:" + bookManageItem.getShopId());
			Message msg = Message.obtain();
			msg.what = 2001;
			mHandler.sendMessage(msg);
		}

		return 0;
	}

	/**
	 * ダウンロード終了
	 * @param param
	 */
	public void endDownload(Param param) {
		// Non-streamed books drop their temp folder unless that book is open in the viewer, then
		// show a completion toast; streamed books keep their temp files. Both paths continue with
		// the next queued book.
		if (param.isStreaming == false) {
			// ファイルストリーミングでない場合は
			if (getReadingBook() == null || !param.selectedItem.getGoodsId().equals(getReadingBook().getGoodsId())) {
				// 閲覧中の書籍と異なる場合のみテンポラリを消す。
				deleteTempDirectory(((MainApplication)getApplication()).getLoginInfo().getDrmServerId(), param.selectedItem.getShopId(), param.selectedItem.getGoodsId());
				if(param.isProgressive){
				}
			}

			deleteNotificatin();

			// Safe to show a Toast here because endDownload is reached from onPostExecute on the
			// main thread.
			Toast.makeText(getContext(), param.selectedItem.getTitle() + param.selectedItem.getVol() + "\nダウンロードが完了しました。", Toast.LENGTH_SHORT).show();
		} else {
			// ファイルストリーミングの場合は
			if (param.isStreaming) {

			}
		}

		// 次の要素の処理へ移る
		startDownloadQueue();
	}

	// ダウンロードキューに存在するかを返す
	public boolean isDownloadQueue(String arg_goodsId) {
		// Matches by goods id only, unlike the equals-based indexOf used elsewhere; a null id
		// always returns false.
		int findIndex = -1;
		for (int i = 0; i < mDownloadBookQueue.size(); i++) {
			if (arg_goodsId != null && arg_goodsId.equals(mDownloadBookQueue.get(i).getGoodsId())) {
				findIndex = i;
				break;
			}
		}
		if(-1 < findIndex)
			return true;
		return false;
	}

	/**
	 * downloadPageBroadcastReceiver
	 * 任意のページをダウンロードする
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		// "RequestDownload" passes param1 as the goods id and param2 as the page id to
		// downloadPage. "NotifyClose" clears both ordered queues whatever its result, since no
		// viewer is left to receive replies.
		@Override
		public void onReceive(Context context, Intent intent) {

			// RequestDownload
			if (intent.getAction().equals("rmc_action_command")){
				if (intent.getStringExtra("command").equals("RequestDownload"))
				{
					// タイトル、ページIDを取得
					String title = intent.getStringExtra("param1");
					String page = intent.getStringExtra("param2");

					// ダウンロード
					downloadPage(title, page);

				}
				// rmc_action_result
			}else if (intent.getAction().equals("rmc_action_result")){
				if (intent.getStringExtra("command").equals("NotifyClose")) {
					long result = intent.getLongExtra("result", 0L);
					if (result == 0L) {
						// 成功
						mLog.debug("ビューアーアプリ終了に成功しました");
					}else {
						// 失敗
						mLog.debug("ビューアーアプリ終了に失敗しました");
					}
					//バッファークリア
					mOrderedPageQueue.clear();
					mOrderedDownloadInfoQueue.clear();
				}
			}
		}
	};

	/**
	 * 指定したページを先頭に移動して、ダウンロードさせる
	 * @param goodsId String BookManageItem
	 * @param page String PageItem
	 */
	public void downloadPage(String goodsId, String page) {
		// Every path either replies at once or queues the page. There is no head, or the page id
		// is unknown: failure. The head is a different book: success. The file is already in the
		// temp folder: success. Online: the page is queued. Offline: failure.
		mLog.debug("DownloadService#downloadPage");
		DownloadBookInfo downloadBookInfo = this.mDownloadBookQueue.peek();
		if(downloadBookInfo == null){
			mLog.debug("その際、ここに処理が来るとbookInfoにnullが入り、NullPointerExceptionの起こる可能性があるため、オフラインかつbookInfoがNlの場合は失敗を返す。");
			resultDownload(false, goodsId, page);
		}else{
			BookManageItem bookManageItem = downloadBookInfo.getBookManageItem();
			ArrayList m_downloadinfoarray = bookManageItem.getDownloadInfo();
			if(bookManageItem.getGoodsId().equals(goodsId)){
				int index = -1;
				ArrayList distributionPageItems = (ArrayList) downloadBookInfo.getDistributionInfo().getPageItems();
				for (int i = 0; i < distributionPageItems.size(); i++) {
					PageItem pageItem = (PageItem) distributionPageItems.get(i);
					if (pageItem.getPageId().equals(page)) {
						index = i;
						break;
					}
				}
				if(index == -1){
					mLog.error("該当するページIDが存在しない場合はダウンロード失敗と返す");
					resultDownload(false, goodsId, page);
					return;
				}

				// 指定されたページが既にダウンロード済みか確認する
				File f = new File(Const.FilePath.getTempDirectory(
						((MainApplication)getApplication()).getLoginInfo().getDrmServerId(),
						downloadBookInfo.getShopId()) + "/" + bookManageItem.getGoodsId()
						+ "/" + ((DownloadInfo)m_downloadinfoarray.get(index)).getFilePath());
				// The page counts as present only if its final file exists in the normal temp
				// folder.
				if(f.exists()){
					// ダウンロード済み
					resultDownload(true, goodsId, page);
					return;
				}else{
					//それ以外は、ページを指定してダウンロード
					if(Utility.CommonMethod.isOnline(getContext())){
						OrderedDownloadInfo mOrderedDownloadInfo = new OrderedDownloadInfo();
						mOrderedDownloadInfo.goodsId = goodsId;
						mOrderedDownloadInfo.pageId = page;
						// Both inserts go at index 0, so the newest request is served first:
						// asking for page 5 and then page 9 gives [9, 5], and 9 is fetched at the
						// next loop step.
						this.mOrderedDownloadInfoQueue.add(0, mOrderedDownloadInfo); //先頭に追加
						this.mOrderedPageQueue.add(0, Integer.valueOf(index));	//先頭に追加
						return;
					}else{
						//ネットワークがオフラインの場合はダウンロード失敗を返す。
						mLog.error(" オフラインの場合はダウンロード失敗と返す");
						resultDownload(false, goodsId, page);
						return;
					}
				}
			}else{
				//ダウンロード要求があった本と、ダウンロードしていた本が違う場合は成功を返す
				resultDownload(true, goodsId, page);
				return;
			}
		}
	}

	/**
	 * Goods id and page id of an ordered request, kept so that a result or a failure can be sent
	 * back to the viewer.
	 */
	public class OrderedDownloadInfo {

		String goodsId;
		String pageId;
	}

	/**
	 * ダウンロードキューをコピーして返却する
	 * @return ダウンロードキューの配列
	 */
	public DownloadBookInfo[] getDownloadBookQueue() {

		// Builds a new array in queue order, each element a new DownloadBookInfo made from the
		// queued one, so later queue changes do not alter the array.
		DownloadBookInfo[] result = new DownloadBookInfo[mDownloadBookQueue.size()];
		for (int i = 0; i < mDownloadBookQueue.size(); i++) {
			DownloadBookInfo b = new DownloadBookInfo(mDownloadBookQueue.get(i));
			result[i] = b;
		}
		return result;
	}
}
