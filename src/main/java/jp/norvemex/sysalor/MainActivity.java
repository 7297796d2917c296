/*
 * Starts the bookshelf app. onCreate stops startup with a dialog unless the device uses automatic
 * time, asks for storage permissions when external storage cannot be written, and otherwise sets
 * up logging, shows the splash screen and runs InitApplicationTask. That task measures the old
 * data directory on the UI thread, then calls initApplication on a worker thread; initApplication
 * decides the service-end flag, moves old data, creates the base directory and picks a start path.
 * onPostExecute turns the error flags that initApplication set into dialogs or toasts. The start
 * paths lead to doUrlSchemaLogin, autoLogin, a guest login or BookshelfLoginActivity, which
 * returns through onActivityResult, with state shared through MainApplication and default
 * SharedPreferences keys.
 */
package jp.norvemex.sysalor;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.ParseAnalytics;
import com.parse.ParseInstallation;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import jp.norvemex.sysalor.bookshelf.R;
import jp.norvemex.sysalor.connect.ConnectTaskLoaders;
import jp.norvemex.sysalor.connect.TaskResult;
import jp.norvemex.sysalor.model.AuthenticateInfo;
import jp.norvemex.sysalor.model.BookManageItem;
import jp.norvemex.sysalor.model.QueryParams;
import jp.norvemex.sysalor.model.UserKeyAcquisitionInfo;
import jp.norvemex.sysalor.util.ConfigureLog4J;
import jp.norvemex.sysalor.util.Const;
import jp.norvemex.sysalor.util.CustomException;
import jp.norvemex.sysalor.util.FileIO;
import jp.norvemex.sysalor.util.Utility;

import org.apache.log4j.Logger;

/**
 * アプリ初期化を行う。
 *
 * ・アプリの外部ディレクトリを作成する。
 * ・旧ディレクトリが存在する場合は書籍データを新しいディレクトリへ移動する。
 * ・起動時のインテントまたはURLSchemaから起動方法を判別する。
 */
public class MainActivity extends FragmentActivity implements View.OnClickListener, ServiceConnection{
	/**
	 * Login info last loaded from the saved login file by autoLogin or
	 * isEqualsUrlSchemaIdAndSavedId; the same object is also handed to
	 * MainApplication.setLoginInfo.
	 */
	private AuthenticateInfo mAuthenticateInfo;
	/**
	 * Shop id taken from the application's login info; the user key loader callbacks read it to
	 * build the loader and the key save path, so autoLogin or onCreateLoader must set it first.
	 */
	private String mShopId;
	/**
	 * DRM server id paired with mShopId; it is set and read on the same path and follows the same
	 * ordering rule.
	 */
	private String mUserId;
	/**
	 * Assigned only after logging configuration succeeds in onCreate. fixScreen, the loaders and
	 * the dialogs dereference it, so they must not run before that assignment.
	 */
	private Context mContext;
	/**
	 * Values stored under the "InitState" preference key. While the stored value is
	 * PREFERENCE_INIT (also the default when the key is absent), initApplication writes
	 * PREFERENCE_BOOTED and always opens the login screen.
	 */
	public static final int PREFERENCE_INIT = 0;
	public static final int PREFERENCE_BOOTED = 1;
	/**
	 * True only when the launch intent carries both "NO_SPLASH" and "toLogin". It skips the
	 * one-second splash wait and sends a later-boot start straight to the login screen.
	 */
	private boolean isToLogin = false;

	/**
	 * The four error flags are written by initApplication on the worker thread and read by
	 * InitApplicationTask.onPostExecute, which reports only the first one set in this order: URL
	 * schema, parameter, storage access, folder move.
	 */
	private boolean isUrlSchemaError = false;
	private boolean isParameterError = false;
	private boolean isSdAccessError = false;
	private boolean isSdFolderMvError = false;
	/**
	 * Set only when free space is not larger than the old data size; it adds a toast before the
	 * copy-failure dialog.
	 */
	private boolean isSdFolderMvErrorSize = false;
	private static boolean isTimeSetToAuto = false;

	/**
	 * Assigned in onCreate right after ConfigureLog4J.configure succeeds. Every later method logs
	 * through it, so the configure step has to come first.
	 */
	protected static Logger mLog;
	private static final int TIMEOUT = 10000;
	private static final String HOST = "ntp.jst.mfeed.ad.jp";

	/**
	 * Used both as the runtime permission request code and as the login activity request code. The
	 * two uses are told apart by the callback they arrive in.
	 */
	static final int LOGIN_REQUEST = 0;

	/** 起動時の処理(Activity表示前) */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// AUTO_TIME defaults to 0 when the setting is missing, so a missing setting also blocks
		// startup. The dialog cannot be cancelled, and its only button finishes the activity and
		// exits the process, so nothing else in onCreate runs on this path.
		if(android.provider.Settings.System.getInt(getContentResolver(),android.provider.Settings.System.AUTO_TIME,0) == 0){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.app_title));
			builder.setMessage(getString(R.string.ErrorMsg_2006));
			builder.setNegativeButton( getString( R.string.ErrorMsgOk ), new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
						MainActivity.this.finish();
						System.exit(0);
				}
			});
			builder.setCancelable( false );
			AlertDialog logoff_dialog = builder.create();
			logoff_dialog.show();

		}else{
			ParseAnalytics.trackAppOpened(null);
			// External storage is not writable. No logging or init task is started on this branch.
			if(!Utility.CommonMethod.isSdCanWrite(this)){
				// Below API 23 permissions are granted at install time, so the only option is the
				// fatal dialog.
				if(Build.VERSION.SDK_INT < 23) {
					sdAccessErrorDialog(getString(R.string.ErrorMsg_2002));
				}
				else{
					// MainApplication.mPermissionFlg stops a second request while one is pending.
					// onRequestPermissionsResult clears it again.
					if(!MainApplication.mPermissionFlg) {
						MainApplication.mPermissionFlg = true;
						SharedPreferences mSharedPref = PreferenceManager.getDefaultSharedPreferences(this);
						// "InitStatePermission" stays 0 until the first permission result is
						// stored. Only the first request asks for GET_ACCOUNTS as well; later ones
						// ask only for the two storage permissions.
						if(mSharedPref.getInt("InitStatePermission", 0) == 0) {
							requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS}, LOGIN_REQUEST);
						}
						else{
							requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, LOGIN_REQUEST);
						}
					}

				}

			}else{

				// Logging configuration can fail when storage is unusable. The catch falls back to
				// the same dialog or permission request and returns before mContext is set or the
				// init task starts.
				try {
					ConfigureLog4J.configure();
					mLog = Logger.getLogger(MainActivity.class);
					mLog.info("SVNのバージョンは"+getString(R.string.svn_version)+"です。");
				} catch (Exception ex) {
					if(Build.VERSION.SDK_INT < 23) {
						sdAccessErrorDialog(getString(R.string.ErrorMsg_2004));
					}
					else{
						if(!MainApplication.mPermissionFlg) {
							MainApplication.mPermissionFlg = true;
							requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, LOGIN_REQUEST);
						}
					}
					return;
				}
				mContext = this;

				// requestWindowFeature has to be called before setContentView, or the framework
				// rejects it.
				this.requestWindowFeature(Window.FEATURE_NO_TITLE);
				final Intent intent = getIntent();

				// With "NO_SPLASH" no layout is set at all, which is why every later splash widget
				// update is guarded by the same extra.
				if (intent.hasExtra("NO_SPLASH")) {
					isToLogin = intent.hasExtra("toLogin");
				} else {
					setContentView(R.layout.splash);
					try {
						PackageManager packageManager = getPackageManager();
						PackageInfo packageInfo
								= packageManager.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);

						String versiontext = packageInfo.versionName;

						Date date = new Date();
						// The "kk" pattern gives the hour as 1 to 24, not 0 to 23, in the launch
						// timestamp.
						SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddkkmmss");

						// Non-debuggable builds format the package's versionName into the label.
						// Debuggable builds use a fixed literal plus a debug suffix. Both store
						// the launch timestamp and an "appmode" value on the analytics
						// installation.
						if(!jp.norvemex.sysalor.comicviewer.util.Utility.isDebuggable(this)){
							versiontext = String.format( getString(R.string.viewer_View_VersionString), versiontext);
							ParseInstallation installation = ParseInstallation.getCurrentInstallation();
							installation.put("bookShelfLaunch", sdf.format(date));
							installation.put("appmode","production");
							installation.saveInBackground();

						}else{
							versiontext = String.format( getString( R.string.viewer_View_VersionString), "201209051300" );
							versiontext += getString(R.string.viewer_View_VersionString_debug);
							ParseInstallation installation = ParseInstallation.getCurrentInstallation();
							installation.put("bookShelfLaunch", sdf.format(date));
							installation.put("appmode","debug");
							installation.saveInBackground();
						}
						TextView versionview = (TextView)findViewById(R.id.version);
						versionview.setText(versiontext);
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
					// If the old data directory exists, the migration progress text and bars are
					// made visible. InitApplicationTask fills them later.
					File olddir = new File(Const.FilePath.getOldBaseDirectory());
					if(olddir.exists()) {
						((TextView) findViewById(R.id.textViewforprogressBar)).setVisibility(View.VISIBLE);
						((TextView) findViewById(R.id.textViewforprogressBar)).setText(getString(R.string.initProcess_01));
						((ProgressBar) findViewById(R.id.progressBar2)).setVisibility(View.VISIBLE);
						((ProgressBar) findViewById(R.id.progressBar3)).setVisibility(View.VISIBLE);
					}
				}

				// 一応スクリーン回転のロックの取得も行う。
				fixScreen();
				// On Honeycomb and later the task is sent explicitly to THREAD_POOL_EXECUTOR, so
				// it does not wait in line behind other AsyncTasks on the default serial executor.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					(new InitApplicationTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
				} else {
					(new InitApplicationTask()).execute("");
				}
			}
		}
	}

	/**
	 * Clears the pending-request guard and records "InitStatePermission" as 1, so later requests
	 * leave out GET_ACCOUNTS. Only grantResults[0], the read-storage result, is checked. If it is
	 * granted, the activity finishes and relaunches itself so onCreate runs again with storage
	 * access. If it is denied or the array is empty, the fatal storage dialog with ErrorMsg_2004
	 * appears, which on API 23 and later offers the app settings screen.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		MainApplication.mPermissionFlg = false;
		SharedPreferences mSharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		mSharedPref.edit().putInt("InitStatePermission", 1).commit();
		switch (requestCode) {
			case LOGIN_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					finish();
					Intent i = new Intent(MainActivity.this, MainActivity.class);
					startActivity(i);
				} else {
					sdAccessErrorDialog(getString(R.string.ErrorMsg_2004));
				}
				break;
			default:
				break;
		}
	}

	/**
	 *
	 * アプリ起動時の初期化処理を行います。
	 *
	 * アプリ起動時のインテントからPACKAGEまたはURLSchemaを判別しそれに必要なデータをQueryParametersとして取り出す。
	 *
	 */
	private void initApplication(int initcount) {
		// Runs on the AsyncTask worker thread. Synchronizing on the activity keeps a second
		// InitApplicationTask, started from an error dialog, from overlapping this one.
		synchronized (this){
			try {
				// A one-second pause keeps the splash visible, except when going directly to
				// login.
				if(!isToLogin)
					Thread.sleep(1000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			// "isServiceEndFix" is sticky. Once true, the service-end flag is set without looking
			// at the clock again. Otherwise the cutoff literal is chosen by the saved shop id ("1"
			// gets its own cutoff; any other shop or no login file gets the other one). A
			// compareTo result of zero or more means the current time is at or past the cutoff.
			if(!sp.getBoolean("isServiceEndFix",false)) {
				try {
					MainApplication.mServiceEndFlg = false;
					Date checkstartdate = null;
					SimpleDateFormat checkFormat1 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
					if (new File(Const.FilePath.getLoginInfo()).exists()) {
						AuthenticateInfo temp = FileIO.loadLoginInfo(this);
						String tempShop = temp.getShopId();
						if ("1".equals(tempShop)) {
							mLog.info("SHOPID 1");
							checkstartdate = checkFormat1.parse("2016/06/26 12:00:00");
						} else {
							mLog.info("SHOPID OTHER");
							checkstartdate = checkFormat1.parse("2016/06/30 12:00:00");
						}
					}else {
						checkstartdate = checkFormat1.parse("2016/06/30 12:00:00");
					}
					Date now = new Date(System.currentTimeMillis());
					int diff = now.compareTo(checkstartdate);
					if (diff >= 0) {// サービス終了が過ぎている場合
						MainApplication.mServiceEndFlg = true;
						SharedPreferences sp1 = PreferenceManager.getDefaultSharedPreferences(this);
						sp1.edit().putBoolean("isServiceEndFix", true).commit();
					}
				} catch (Exception E) {
					E.printStackTrace();
					return;
				}
			}else{
				MainApplication.mServiceEndFlg = true;
				mLog.info("NTP  ServiceEnd from Save Data.");
			}
			// Checked again because storage can become unavailable between onCreate and the worker
			// run. The flag is turned into a dialog or permission request in onPostExecute.
			if(!Utility.CommonMethod.isSdCanWrite(this)){
				isSdAccessError = true;
				mLog.error("SDカードにアクセスできません。");
				return;
			}else{

				File olddir = new File(Const.FilePath.getOldBaseDirectory());
				if(olddir.exists()){

					// 書籍のコピーか移動を開始させる。
					try {

						// When the storage is not mounted, free space is treated as 0. That always
						// fails the size check below.
						boolean mountStatus = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState());
						// ストレージの空き容量を判定する
						long freeByteSize;
						// 外部ストレージの空き容量を取得
						if (mountStatus) {
							freeByteSize = Environment.getExternalStorageDirectory().getFreeSpace();
						} else {
							freeByteSize = 0;
						}
						mLog.info("---------- SD Card Info --------");
						mLog.info("BookyTotal = " + FileIO.bookysdsize);
						mLog.info("Free  = " + freeByteSize);
						mLog.info("--------------------------------");

						// FileIO.bookysdsize was summed in onPreExecute. The comparison is strict,
						// so equal sizes also fail. For example, 500 MB of old data with 500 MB
						// free sets the size error.
						if (FileIO.bookysdsize < freeByteSize) {
							mLog.debug("既存フォルダの移管作業を行います。");
							File newdir = new File(Const.FilePath.getBaseDirectory());
							// The old directory is deleted only after the copy returns without
							// throwing. A failed copy leaves the old data in place for the
							// copy-failure dialog to handle.
							FileIO.copyDirectorywithBar(olddir, newdir, (ProgressBar) findViewById(R.id.progressBar2));
							FileIO.deleteFile(Const.FilePath.getOldBaseDirectory(), true);
						} else {
							isSdFolderMvErrorSize = true;
							// An empty IOException sends the size failure through the same catch
							// as real copy errors, which sets isSdFolderMvError.
							throw new IOException();
						}
					} catch (IOException e) {
						e.printStackTrace();
						isSdFolderMvError = true;
						return;
					} catch (CustomException e) {
						e.printStackTrace();
						isSdFolderMvError = true;
						return;
					} catch (Exception e) {
						e.printStackTrace();
						isSdFolderMvError = true;
						return;
					}
				}

				// The base directory is created before any start path, so login and key files have
				// a place to go.
				FileIO.createOutputDirectory(Const.FilePath.getBaseDirectory());
				// A "lunchmode" extra other than -1 means the caller passed parameters as extras,
				// which are rebuilt into a URL. An ACTION_VIEW intent carries the URL itself. The
				// error flags stay set after a failure, so a rerun started from the error dialog
				// falls into the else branch, which clears them and starts normally.
				if (getIntent().getByteExtra("lunchmode", (byte) -1) != -1 && !isUrlSchemaError && !isParameterError) {
					try {
						checkUrlSchema(convertIntentToUrlSchema());
					} catch (CustomException e) {
						e.printStackTrace();
						e.outputErrorInfo(mLog);
						isUrlSchemaError = true;
					}
				} else if (Intent.ACTION_VIEW.equals(getIntent().getAction()) && !isUrlSchemaError && !isParameterError) {
					try {
						checkUrlSchema(getIntent().getData());
					} catch (CustomException e) {
						e.printStackTrace();
						e.outputErrorInfo(mLog);
						isUrlSchemaError = true;
					}
				} else {
					isUrlSchemaError = false;
					isParameterError = false;
					MainApplication mainapp = (MainApplication) getApplication();
					mainapp.setExecMode(0);
					// On the first boot the login screen always opens. Later boots try the saved
					// login, online or offline.
					if (getState() == PREFERENCE_INIT) {
						setState(PREFERENCE_BOOTED);
						doNormalStart();
					} else {
						if (isToLogin) {
							doNormalStart();
						} else if (Utility.CommonMethod.isOnline(this)) {
							doNormalOnlineStart();
						} else {
							doNormalOfflineStart();
						}
					}
				}
			}
			return;
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
	}
	
	/**
	 * Dismisses the dialog fragment tagged "progress", if there is one. With no such fragment it
	 * does nothing.
	 */
	private void closeProgress() {
		BookshelfLoginActivity.ProgressDialogFragment mProgressDialogFragment
	        = (BookshelfLoginActivity.ProgressDialogFragment) getSupportFragmentManager().findFragmentByTag("progress");
	    if(mProgressDialogFragment != null) {    	
	    	mProgressDialogFragment.onDismiss(mProgressDialogFragment.getDialog());
	    }				
	}

	/**
	 * Returns orientation control to the user's setting, undoing fixScreen.
	 */
	public void unfixScreen() {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
	}

	@Override
	public void onClick(View v) {
	}

	/**インテントの値からUrlschemaを生成する。
	 * @return Urlschemaを返す。
	 * @throws CustomException
	 */
	private Uri convertIntentToUrlSchema() throws CustomException {

		final Intent intent = getIntent();
		final String userid = intent.getStringExtra( "userid" ); //uはuserid c=contentsid p=packageid r = rype l = lunchmode s = shopid t = packagetype
		final byte lunchmode = intent.getByteExtra("lunchmode", (byte) 0);
		final String shopid = intent.getStringExtra( "shopid" );
		final String contentsid = intent.getStringExtra( "contentsid" ); //uはuserid c=contentsid p=packageid r = rype l = lunchmode s = shopid t = packagetype
		final byte packagetype = intent.getByteExtra( "packagetype", (byte)0 );
		final String packageid = intent.getStringExtra( "packageid" ); //uはuserid c=contentsid p=packageid r = rype l = lunchmode s = shopid t = packagetype
		final byte rtype = intent.getByteExtra( "rtype", (byte)0 );
		
		final StringBuilder result = new StringBuilder();
		result.append("imjebook://?");
		if (userid != null) result.append("u=" + userid + "&");
		if (contentsid != null) result.append("c=" + contentsid + "&");
		if (packageid != null) result.append("p=" + packageid + "&");
		if (rtype != -1) result.append("r=" + rtype + "&");
		result.append("l=" + lunchmode + "&");
		result.append("s=" + shopid + "&");
		result.append("t=" + packagetype);

		return Uri.parse(result.toString());
	}

	private void checkUrlSchema(Uri urlSchema) throws CustomException {

		MainApplication mainapp = (MainApplication) getApplication();
		QueryParams queryParams = mainapp.getQueryParams();
		// Only the decoded part after "?" is stored; QueryParams parses and checks it.
		queryParams.setUrlSchema(urlSchema.getQuery());
		try{

			queryParams.ValidateParameter();

		}catch(CustomException ex){
			mLog.error("checkUrlSchemaエラー");
			mLog.error("エラー原因は");
			mLog.error(ex.getMessage());

			queryParams.clearAll();

			isParameterError = true;

			return;
		}

		// Modes 0 to 3 are copied into the application's exec mode unchanged. Any other value is
		// only logged, and the previous exec mode stays.
		if (queryParams.getUrlSchemaMode() == 0) {
			mainapp.setExecMode(0);
		} else if (queryParams.getUrlSchemaMode() == 1) {
			mainapp.setExecMode(1);
		} else if (queryParams.getUrlSchemaMode() == 2) {
			mainapp.setExecMode(2);
		} else if (queryParams.getUrlSchemaMode() == 3){
			mainapp.setExecMode(3);
		}else {
			mLog.error("MainActivity#checkUrlSchema queryParams.getUrlSchemaModeに意図しない値 " + queryParams.getUrlSchemaMode() + " が入っている。");
		}

		// Only non-null parameters are copied, so missing ones keep BookManageItem's defaults. The
		// item is stored on MainApplication before the login flow reads it.
		final BookManageItem execContentsInfo = new BookManageItem();
		if (queryParams.getShopId() != null) {
			execContentsInfo.setShopId(queryParams.getShopId());
		}
		if (queryParams.getGoodsId() != null) {
			execContentsInfo.setGoodsId(queryParams.getGoodsId());
		}
		if (queryParams.getPackageType() != null) {
			execContentsInfo.setPackageType(queryParams.getPackageType());
		}
		if (queryParams.getAgeLimit() != null) {
			execContentsInfo.setRType(queryParams.getAgeLimit());
		}
		mainapp.setExecContentsInfo(execContentsInfo);

		doUrlSchemaLogin();
	}

	private void doNormalStart() {
		// ログインダイアログを表示し、OKボタンがクリックされたら、書籍一覧画面へ移動させる。
		final Intent intent = new Intent(this, BookshelfLoginActivity.class);
		// Started for result so that onActivityResult, with LOGIN_REQUEST, can forward to the
		// bookshelf once login returns.
		startActivityForResult(intent, LOGIN_REQUEST);
	}

	/**
	 * オンライン時の起動フロー。
	 */
	private void doNormalOnlineStart() {
		// With a saved login, autoLogin handles navigation itself. The login screen opens only
		// when it returns false.
		if (new File(Const.FilePath.getLoginInfo()).exists()) {
			boolean result = autoLogin();
			if (!result) {
				doNormalStart();
			}
		} else {
			// ログインダイアログを表示し、OKボタンがクリックされたら、書籍一覧画面へ移動させる。
			doNormalStart();
		}
	}

	/**
	 * オフライン時の起動フロー。
	 */
	private void doNormalOfflineStart() {
		// Offline, a failed autoLogin also falls back to the login screen.
		if (new File(Const.FilePath.getLoginInfo()).exists()) {
			boolean result = autoLogin();
			if (!result) {
				// ログインエラーが起きたら、ログイン画面に遷移する。 
				final Intent intent = new Intent(mContext, BookshelfLoginActivity.class);
				startActivityForResult(intent, LOGIN_REQUEST);
			}
		} else {
			// ログイン情報保存ファイルが存在しなければゲストログイン
			final MainApplication mainapp = (MainApplication) getApplication();
			// Without a saved login file, the user is signed in as a guest with shop "2" and sent
			// to bookshelf page 1. NEW_TASK with CLEAR_TOP replaces anything above the bookshelf,
			// and this activity finishes.
			final AuthenticateInfo authInfo = new AuthenticateInfo();
			authInfo.setDrmServerId("guest");
			authInfo.setShopId("2");
			mainapp.setLoginInfo(authInfo);
			final Intent intent = new Intent(this, BookshelfFragmentActivity.class);
			intent.putExtra("PAGE", 1);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * URLSchema起動時のログイン処理です。
	 */
	public void doUrlSchemaLogin() {

		// アプリ起動時にQueryParamsがセットされているので取得する。
		final MainApplication mainapp = (MainApplication) getApplication();
		// Reads the parameters that checkUrlSchema stored on MainApplication during
		// initApplication.
		final QueryParams queryParams = mainapp.getQueryParams();

		if (new File(Const.FilePath.getLoginInfo()).exists()) {

			// packagetypeが1または4のとき、または保存しておいたログインIDとurlschemaのIDが一致するときに自動ログインを行う。
			// そうでないなら新規ログイン画面が現れる。
			if (queryParams.getPackageType() == 1
					|| queryParams.getPackageType() == 4
					|| isEqualsUrlSchemaIdAndSavedId(queryParams.getUrlSchemaId())) {
				// autoLogin returns false only when the saved file cannot be used, and in that
				// case it has already deleted the file. The fallback is a guest login under the
				// shop id from the URL.
				final boolean isDone = autoLogin();
				if (!isDone) {
					// 自動ログインに失敗した場合はゲストとして起動する。
					final AuthenticateInfo info = new AuthenticateInfo();
					info.setDrmServerId("guest");
					info.setShopId(queryParams.getShopId());
					mainapp.setLoginInfo(info);
					final Intent intent = new Intent(this, BookshelfFragmentActivity.class);
					intent.putExtra("PAGE", 1);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
				}
			} else {
				// A saved login that belongs to a different URL-schema id is not reused; the user
				// logs in again.
				doNormalStart();
			}

		} else {
			// packagetypeが1または4のときはguestアカウントで自動ログインを行う。
			if (queryParams.getPackageType() == 1
					|| queryParams.getPackageType() == 4) {
				// Package types 1 and 4 open as a guest under the URL's shop id even with no saved
				// login. Any other type requires the login screen.
				final AuthenticateInfo info = new AuthenticateInfo();
				info.setDrmServerId("guest");
				info.setShopId(queryParams.getShopId());
				
				mainapp.setLoginInfo(info);
				final Intent intent = new Intent(this, BookshelfFragmentActivity.class);
				intent.putExtra("PAGE", 1);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			} else {
				doNormalStart();
			}
		}
	}
	

	/**
	 * 保存済みのログイン情報で自動ログインを行う。
	 * @return ログイン情報を読み込めた場合はtrue
	 */
	public boolean autoLogin() {
		// Returns true once the saved file loads with a non-empty shop id and user id, even if
		// navigation then waits on the asynchronous key loader. Only CustomException is caught. On
		// that path the login file is deleted so later starts do not retry it.
		boolean result = false;
		if (new File(Const.FilePath.getLoginInfo()).exists()) {
			result = true;
			try {
				mAuthenticateInfo = FileIO.loadLoginInfo(this);
				final MainApplication mainapp = (MainApplication) getApplication();
				mainapp.setLoginInfo(mAuthenticateInfo);
				final AuthenticateInfo info = mainapp.getLoginInfo();
				mShopId = info.getShopId();
				mUserId = info.getDrmServerId();

				if (Utility.isNullOrEmpty(mShopId) || Utility.isNullOrEmpty(mUserId)) {
					mLog.error("自動ログインに失敗しました。mShopIdもしくはmUserIdがnullか空です。");
					throw new CustomException();
				}

				// 自動でログインしたユーザー情報を登録する
				final ParseInstallation installation = ParseInstallation.getCurrentInstallation();
				// The ids and notification setting are stored on the analytics installation and
				// also sent as a "UserData" event, both marked as an automatic login.
				installation.put("shopid", Utility.CommonMethod.shopId2String(mShopId));
				installation.put("drmserverid", mUserId);
				installation.put("urlschemaid", info.getUrlSchemaId());
				installation.put("notificationSetteing", Utility.CommonMethod.NOTIFICATION_PREF_KEY2String(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("checkbox_preference_notification", true)));
				installation.saveInBackground();	
				
				// 自動でログインしたユーザー情報をイベントとして送信する
				final Map<String, String> dimensions = new HashMap<String, String>();
				dimensions.put("shopid",Utility.CommonMethod.shopId2String(mShopId));
				dimensions.put("drmserverid",mUserId);
				dimensions.put("autologin","auto");
				dimensions.put("pushsetting",Utility.CommonMethod.NOTIFICATION_PREF_KEY2String(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("checkbox_preference_notification", true)));
				dimensions.put("appmode",Utility.CommonMethod.appmode2String(getApplication()));
				ParseAnalytics.trackEvent("UserData", dimensions);

				// ユーザー鍵があれば書籍一覧画面へ移動し、なければ取得する
				final File checkfile  = new File(Const.FilePath.getUserKey(mUserId, mShopId));
				// An existing user key file allows going straight to the bookshelf, on page 3 when
				// the service-end flag is set. Otherwise the key is fetched first.
				if (checkfile.exists()) {
					final Intent intent = new Intent(this, BookshelfFragmentActivity.class);
					if(MainApplication.mServiceEndFlg){
						intent.putExtra("PAGE", 3);
					}
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
				} else {
					// 初期化スレッドから呼ばれるので、ローダーはメインスレッドで開始する
					runOnUiThread(new Runnable() {
						public void run() {
							getSupportLoaderManager().initLoader(0, null, GetUserKeyCallbacksForAuto);
						}
					});
				}

			} catch (CustomException e) {
				result = false;
				e.printStackTrace();

				mLog.error("ログイン情報の読み込み失敗");
				mLog.error("エラーコード：1103");
				mLog.error(e.getMessage());

				if ( !(new File(Const.FilePath.getLoginInfo())).delete() ) {
					mLog.error("ログイン情報の削除失敗");
				}
				
			}
		}
		return result;
	}

	/**
	 * 自動ログイン時にユーザー鍵を取得し、書籍一覧画面へ移動する。
	 */
	protected LoaderManager.LoaderCallbacks<TaskResult> GetUserKeyCallbacksForAuto = new LoaderManager.LoaderCallbacks<TaskResult>() {
		// Loader id 0 fetches the user key for the logged-in shop and user. On success the key is
		// saved and the bookshelf opens; on failure an error dialog sends the user to the login
		// screen.
		private final String TAG = "MainActivity#GetUserKeyCallbacks";

		@Override
		public Loader<TaskResult> onCreateLoader(int id, Bundle bundle) {
			// Re-reads the ids from the application's login info, so they match whatever autoLogin
			// stored.
			final MainApplication mainapp = (MainApplication) getApplication();
			final AuthenticateInfo info = mainapp.getLoginInfo();
			mShopId = info.getShopId();
			mUserId = info.getDrmServerId();
			return new ConnectTaskLoaders.UserKeyAcquisitionApiTaskLoader(mContext,mShopId,mUserId);
		}

		@Override
		public void onLoadFinished(Loader<TaskResult> loader, TaskResult data) {

			// A transport exception is only logged. Whether to go on depends on whether the
			// response can still be parsed.
			if (data.getException() != null) {
				data.getException().outputErrorInfo(mLog);
			}

			UserKeyAcquisitionInfo result;
			try {
				result = UserKeyAcquisitionInfo.fromResponse(data.getResponse());
				Log.d(TAG, "GetUserKeyCallbacks get data.");
			} catch (Exception e) {
				e.printStackTrace();
				mLog.error(e.getMessage());
				GetUserKeyErrorDialog();
				return;
			}

			try {
				FileIO.saveUserKeyInfo(mContext,mUserId,mShopId,result);
			} catch(CustomException e){
				e.printStackTrace();
				mLog.error(e.getMessage());
				GetUserKeyErrorDialog();
				return;
			}

			// Unlike the direct path in autoLogin, no "PAGE" extra is set here.
			final Intent intent = new Intent(MainActivity.this,BookshelfFragmentActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}

		@Override
		public void onLoaderReset(Loader<TaskResult> loader) {
		}
	};

	/**
	 * 保存されているURLSchemaIDとリクエストのURLSchemaIDが一致するかを判定する。
	 * @return 一致する場合はtrue
	 */
	private boolean isEqualsUrlSchemaIdAndSavedId(String urlSchemaId) {
		// Loads the saved login, stores it on MainApplication and compares its URL-schema id with
		// the requested one. A load failure returns false, which sends doUrlSchemaLogin to the
		// login screen.
		boolean result = false;
		if (new File(Const.FilePath.getLoginInfo()).exists()) {
			try {
				mAuthenticateInfo = FileIO.loadLoginInfo(this);
			} catch (CustomException e) {
				e.printStackTrace();
				return result;
			}
			
			final MainApplication mainapp = (MainApplication) getApplication();
			mainapp.setLoginInfo(mAuthenticateInfo);
			final AuthenticateInfo info = mainapp.getLoginInfo();
			final String mUrlSchemaId = info.getUrlSchemaId();
			
			if(mUrlSchemaId.equals(urlSchemaId)) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * ログイン画面から戻った場合に書籍一覧画面へ移動する。
	 *
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Storage is checked again after login. If it is not writable, the fatal dialog appears
		// and this activity stays open behind it.
		super.onActivityResult(requestCode, resultCode, data);
		if(!Utility.CommonMethod.isSdCanWrite(this) ){
			sdAccessErrorDialog(getString(R.string.ErrorMsg_2004));
		}else {
			final MainApplication mainapp = (MainApplication) getApplication();
			Intent intent = null;
			if (LOGIN_REQUEST == requestCode) {
				// ログイン画面から戻った場合
				mLog.info("ログイン画面から戻った場合：mainapp.getExecMode()==" + String.valueOf(mainapp.getExecMode()));
				// Exec modes 0 to 3 all lead to the bookshelf. Any other mode, or missing login
				// info, opens nothing; the activity still finishes.
				switch (mainapp.getExecMode()) {
					case 0:
						intent = new Intent(this, BookshelfFragmentActivity.class);
						break;
					case 1:
						intent = new Intent(this, BookshelfFragmentActivity.class);
						break;
					case 2:
						intent = new Intent(this, BookshelfFragmentActivity.class);
						break;
					case 3:
						intent = new Intent(this, BookshelfFragmentActivity.class);
						break;
					default:
						break;
				}
				if (intent != null && mainapp.getLoginInfo() != null) {
					String userid = mainapp.getLoginInfo().getDrmServerId();
					// A guest login opens bookshelf page 1, the same page the guest paths in this
					// class use.
					if (userid.equals("guest")) {
						intent.putExtra("PAGE", 1);
					}
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			}
			finish();
		}
	}

	/**
	 * 状態の書き込み
	 * @param state (値)
	 */
	private void setState(final int state) {
		// commit() writes synchronously, so the stored state is on disk before the login screen
		// opens.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		sp.edit().putInt("InitState", state).commit();
	}

	/**
	 * 状態の読み込み
	 * @return 状態(読み込めた場合は保存されていた値、読み込めなかった場合はデフォルト値)
	 */
	private int getState() {
		// Returns PREFERENCE_INIT when nothing has been stored.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		return sp.getInt("InitState", 0);
	}

	/**
	 * Shown when the user key cannot be parsed or saved. OK reopens the login screen for result.
	 * Because the dialog can be cancelled, back dismisses it without going anywhere.
	 */
	private void GetUserKeyErrorDialog() {
		AlertDialog.Builder notAbleToGetContentsKey = new AlertDialog.Builder(mContext);
		notAbleToGetContentsKey.setMessage(getString(R.string.ErrorMsgLogin));
		notAbleToGetContentsKey.setPositiveButton(getString(R.string.ErrorMsgOk),new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				startActivityForResult(new Intent(mContext,BookshelfLoginActivity.class), LOGIN_REQUEST);
			}
		});
		notAbleToGetContentsKey.setCancelable(true);
		AlertDialog notAbleToGetContentsKeyDialog = notAbleToGetContentsKey.create();
		notAbleToGetContentsKeyDialog.show();
	}

	/**
	 * OK resets the query parameters, exec mode and contents info on MainApplication, then reruns
	 * InitApplicationTask. The rerun therefore takes the normal start branch.
	 */
	public void ParameterErrorDialog(final Context context,final String Msg) {
		AlertDialog.Builder errorDialogBuilder = new AlertDialog.Builder(context);
		errorDialogBuilder.setTitle(context.getString(R.string.app_title));
		errorDialogBuilder.setMessage(Msg);
		errorDialogBuilder.setPositiveButton( context.getString(R.string.ErrorMsgOk), new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				// qparamsをリセットして一覧を表示させることはアプリを起動し直すのと同じ
				MainApplication mainapp = (MainApplication) mContext.getApplicationContext();
				mainapp.setQueryParams(new QueryParams());
				mainapp.setExecMode(0);
				mainapp.setExecContentsInfo(null);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					(new InitApplicationTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
				} else {
					(new InitApplicationTask()).execute("");
				}
			}
		});
		errorDialogBuilder.setCancelable( false );
		AlertDialog errorDialog = errorDialogBuilder.create();
		errorDialog.show();
	}

	/**
	 * URLスキーマを正しく実行できないときに表示。
	 * @param Msg 表示する文字列
	 */
	protected void initializingErrorDialog(final String Msg) {
		// Same reset-and-rerun as ParameterErrorDialog, built on this activity; onPostExecute
		// shows it for URL schema errors.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setMessage(Msg);
		alertDialogBuilder.setPositiveButton( getString(R.string.ErrorMsgOk), new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				// qparamsをリセットして一覧を表示させることはアプリを起動し直すのと同じ
				MainApplication mainapp = (MainApplication) mContext.getApplicationContext();
				mainapp.setQueryParams(new QueryParams());
				mainapp.setExecMode(0);
				mainapp.setExecContentsInfo(null);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					(new InitApplicationTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
				} else {
					(new InitApplicationTask()).execute("");
				}
			}
		});
		alertDialogBuilder.setCancelable(false);
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * スクリーンの回転を防止します
	 */
	@SuppressWarnings("deprecation")
	public void fixScreen() {
		// Locks the current orientation so the screen does not rotate during initialization.
		// Reverse orientations exist from API 9, and the raw values follow the inline constant
		// names. For example, landscape with rotation 270 requests reverse landscape (8), while
		// landscape with rotation 90 requests plain landscape.
		final Configuration config = getResources().getConfiguration();
		final WindowManager wm = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE));
		final Display display = wm.getDefaultDisplay();
		final int rotation = display.getRotation();
		final boolean use_reverse_mode = Build.VERSION.SDK_INT >= 9
				&& (rotation == Surface.ROTATION_180
					|| rotation == 3);//Surface.ROTATION_270
		final int orientation;
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (use_reverse_mode)
				orientation = 8;//ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE_REVERSE;
			else
				orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		} else {
			if (use_reverse_mode)
				orientation = 9;//ActivityInfo.SCREEN_ORIENTATION_PORTRAIT_REVERSE;
			else
				orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		}
		setRequestedOrientation(orientation);
	}

	// ＜初期化処理＞
	// 旧ディレクトリからのデータ移行と起動処理を非同期で行う。

	public class InitApplicationTask extends AsyncTask<String, Void, Long>{
		/**
		 * onPreExecute and onPostExecute run on the UI thread and update the splash.
		 * doInBackground runs initApplication on the worker thread.
		 */
		int initcount = 0;
		private File olddir = null;
		private File newdir = null;
		@Override
		protected void onPreExecute(){
			// The splash text view exists only when the splash layout was set.
			if(!getIntent().hasExtra("NO_SPLASH")) {
				((TextView) findViewById(R.id.textViewforprogressBar)).setText(getString(R.string.initProcess_04));
			}
			if(Utility.CommonMethod.isSdCanWrite(MainActivity.this)) {
				olddir = new File(Const.FilePath.getOldBaseDirectory());
				newdir = new File(Const.FilePath.getBaseDirectory());
				if (olddir.exists()) {
					try {
						((TextView) findViewById(R.id.textViewforprogressBar)).setText(getString(R.string.initProcess_02));
						// bookysdsize is static and is summed by copyDirectoryCount, so it is
						// reset first to keep reruns from adding to the old total.
						FileIO.bookysdsize = 0;
						initcount = FileIO.copyDirectoryCount(olddir);
						((ProgressBar) findViewById(R.id.progressBar2)).setMax((int) (FileIO.bookysdsize/1024));
						((ProgressBar) findViewById(R.id.progressBar2)).setProgress(1);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		@Override
		protected Long doInBackground(String... urlSchema) {
			initApplication(initcount);
			// The return value is ignored; results reach onPostExecute through the error flags
			// instead.
			return 0L;
		}
		@Override
		protected void onPostExecute(Long result){
			// Orientation is released first. The folder-move branch then locks it again while its
			// dialog is up.
			unfixScreen();
			if(isUrlSchemaError){
				initializingErrorDialog(getString(R.string.ErrorMsg_1000));
			} else if(isParameterError){
				Toast.makeText(mContext, getString(R.string.ErrorMsg_2000), Toast.LENGTH_SHORT).show();
				doNormalStart();
			} else if(isSdAccessError){
				if(Build.VERSION.SDK_INT < 23) {
					sdAccessErrorDialog(getString(R.string.ErrorMsg_2002));
				}
				else{
					if(!MainApplication.mPermissionFlg) {
						MainApplication.mPermissionFlg = true;
						requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, LOGIN_REQUEST);
					}

				}
			} else if(isSdFolderMvError){
				fixScreen();
				if(isSdFolderMvErrorSize) {
					Toast.makeText(MainActivity.this, "データファイルの移行に十分な容量を確保できませんでした。", Toast.LENGTH_SHORT).show();
				}
				sdAccessErrorDialogCopy(getString(R.string.ErrorMsg_2005));
			}
			// The bar is filled on every path, including error paths, when the splash is shown.
			if(!getIntent().hasExtra("NO_SPLASH")) {
				((TextView) findViewById(R.id.textViewforprogressBar)).setText(getString(R.string.initProcess_05));
				((ProgressBar) findViewById(R.id.progressBar2)).setProgress(((ProgressBar) findViewById(R.id.progressBar2)).getMax());
			}
		}
	}


	/**
	 * The ErrorMsgNGCopy button runs InitDeleteTask, which deletes both data directories and then
	 * continues to login. The ErrorMsgOkCopy button closes the activity. The dialog cannot be
	 * cancelled, so the user has to choose one.
	 */
	public void sdAccessErrorDialogCopy(final String Msg) {
		AlertDialog.Builder errorDialogBuilder = new AlertDialog.Builder(this);
		errorDialogBuilder.setTitle(getString(R.string.app_title));
		errorDialogBuilder.setMessage(Msg);
		errorDialogBuilder.setPositiveButton( getString(R.string.ErrorMsgNGCopy),new android.content.DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int which) {

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					(new InitDeleteTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
				} else {
					(new InitDeleteTask()).execute("");
				}
			}
		});
		errorDialogBuilder.setNegativeButton( getString(R.string.ErrorMsgOkCopy),new android.content.DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int which) {
				unfixScreen();
				finish();
			}
		});
		errorDialogBuilder.setCancelable( false );
		AlertDialog errorDialog = errorDialogBuilder.create();
		errorDialog.show();
	}

	/**
	 * Fatal storage dialog: OK finishes and exits the process. On API 23 and later, a message
	 * ending with the ErrorMsg_2004 text is replaced by ErrorMsg_2004_6, and a second button opens
	 * this app's details screen in Settings before exiting.
	 */
	public void sdAccessErrorDialog(final String Msg) {
		AlertDialog.Builder errorDialogBuilder = new AlertDialog.Builder(this);
		errorDialogBuilder.setTitle(getString(R.string.app_title));
		errorDialogBuilder.setMessage(Msg);
		errorDialogBuilder.setNegativeButton( getString( R.string.ErrorMsgOk ), new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
				System.exit(0);
			}
		});
		if(Build.VERSION.SDK_INT >= 23 && Msg.endsWith(getString(R.string.ErrorMsg_2004))){
			errorDialogBuilder.setMessage(getString(R.string.ErrorMsg_2004_6));
			errorDialogBuilder.setPositiveButton( getString( R.string.ErrorMsgGotoSetting), new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent();
					intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					intent.setData(Uri.parse("package:jp.norvemex.sysalor.bookshelf"));
					startActivity(intent);
					finish();
					System.exit(0);
				}
			});
		}
		errorDialogBuilder.setCancelable( false );
		AlertDialog errorDialog = errorDialogBuilder.create();
		errorDialog.show();
	}

	/**
	 * Deletes the old and new data directories and recreates an empty base directory. It then goes
	 * to login, which the user chose when migration failed.
	 */
	public class InitDeleteTask extends AsyncTask<String, Void, Long>{
		int initcount = 0;
		@Override
		protected void onPreExecute(){
			fixScreen();
		}

		@Override
		protected Long doInBackground(String... urlSchema) {

			// Any deletion error is ignored, so onPostExecute always runs the same way.
			try {
				FileIO.deleteFile(Const.FilePath.getOldBaseDirectory(), true);
				FileIO.deleteFile(Const.FilePath.getBaseDirectory(), true);
				FileIO.createOutputDirectory(Const.FilePath.getBaseDirectory());
			}catch(Exception e){
			}
			return null;
		}
		@Override
		protected void onPostExecute(Long result){
			unfixScreen();
			// The base directory is created again on the UI thread, in case the background attempt
			// failed. The login screen always follows.
			FileIO.createOutputDirectory(Const.FilePath.getBaseDirectory());
			doNormalStart();
		}
	}
}
