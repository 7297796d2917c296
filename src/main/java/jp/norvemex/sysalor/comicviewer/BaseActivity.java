/*
 * Serves as the base screen for the viewer. In onCreate it sets up logging, a full-screen window
 * and screenshot blocking for non-debuggable builds, then takes the shared UserSettings from
 * MainApplication. From onStart to onStop, one receiver reacts to storage loss and to package
 * installs by showing the YErrorException messages E1110 and E1113. onMainServiceConnected loads
 * the settings and publishes them back to the application. The orientation, brightness and
 * auto-speed helpers read those settings, and the loader callbacks have empty bodies.
 */
package jp.norvemex.sysalor.comicviewer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.norvemex.sysalor.MainApplication;
import jp.norvemex.sysalor.comicviewer.controls.CommonViewer;
import jp.norvemex.sysalor.comicviewer.util.ConfigureLog4J;
import jp.norvemex.sysalor.comicviewer.util.FileIO;
import jp.norvemex.sysalor.comicviewer.util.Utility;
import jp.norvemex.sysalor.comicviewer.util.YErrorException;
import jp.norvemex.sysalor.model.UserSettings;

import org.apache.log4j.Logger;

public class BaseActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<ArrayList<CommonViewer>> {
	/**
	 * This may be null until onMainServiceConnected builds it, which is why changeBrightness and
	 * getAutospeed check it first.
	 */
	protected UserSettings mUserSettings;
	protected boolean connected;
	/**
	 * This is set once setOrientation sees the display rotated 180 or 270 degrees, and it selects
	 * the reverse orientation variants.
	 */
	protected boolean katamuki;
	
	// 不正アプリのパッケージ名一覧
	private static String[] badapplist = { "eu.chainfire.supersu",
		"com.noshufou.android.su", "stericson.busybox" };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// ロガー設定
		ConfigureLog4J.configure();

		// The logger is kept in a static on MainApplication, so each new activity replaces the one
		// that other code reads there.
		MainApplication.mLog = Logger.getLogger(ViewerMainActivity.class);
		// Disabling the title bar below must happen before any content view is set, so subclasses
		// need to call super.onCreate before setContentView.
		setTitleColor(Color.BLACK);

		// Diableタイトルバー
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// 全画面表示
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		if(Build.VERSION.SDK_INT >= 11){
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE);

			getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}

		// デバッグ版以外ではスクリーンショットを禁止
		if (!Utility.isDebuggable(this)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}
		// UserSettingの取得
		MainApplication mainApp = (MainApplication) getApplication();
		// A null here is allowed; onMainServiceConnected fills it in later.
		mUserSettings = MainApplication.getUserSettings();
	}

	// Application処理のためのBroadcastを受信するレシーバ
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every registered action is logged. Only the three media-loss actions and
			// package-added lead to an error; others, such as power connected or the error-log
			// broadcast, stop after this log.
			Log.d("RMCBookViewerforAndroid", "receive broadcast : "+intent.getAction());
			//SDカード取り除き エラー
			if(intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED) || intent.getAction().equals(Intent.ACTION_MEDIA_REMOVED) || intent.getAction().equals(Intent.ACTION_MEDIA_NOFS)){
				//エラーメッセージ出力
				YErrorException e = new YErrorException();
				e.setErrorNumber(BaseActivity.this, "E1110");
				e.showMessage(BaseActivity.this);
				e.outputErrorInfo();
			//アプリインストール
			}else if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)){
				//不正アプリがインストールされているかチェック
				if(getAllBadApklist()){
					//エラーメッセージ出力
					YErrorException e = new YErrorException();
					// Any newly added package triggers a scan of the whole list, not just the
					// added package, so E1113 appears whenever any listed package is present.
					e.setErrorNumber(BaseActivity.this, "E1113");
					e.showMessage(BaseActivity.this);
					e.outputErrorInfo();
				}
			}
		}
	};

	/**
	 * Activity開始時
	 */
	@Override
	public void onStart() {
		super.onStart();
		Log.d("RMCBookViewerforAndroid","onStart() BaseActivity");
		//エラーログ通知のBroadcastを受け取るための登録
		getApplicationContext().registerReceiver(mReceiver, new IntentFilter("com.cmdm.send.errorlog"));
		// Each call adds another filter to the same receiver object, and a single
		// unregisterReceiver call later removes all of them.
		getApplicationContext().registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_POWER_CONNECTED));
		getApplicationContext().registerReceiver(mReceiver, new IntentFilter("android.intent.action.UMS_CONNECTED"));
		getApplicationContext().registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_MEDIA_UNMOUNTED));
		getApplicationContext().registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_MEDIA_REMOVED));
		getApplicationContext().registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_MEDIA_NOFS));
		IntentFilter mIntentFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		// Package broadcasts carry a package: URI, so the filter has to declare that scheme or
		// ACTION_PACKAGE_ADDED is never matched.
		mIntentFilter.addDataScheme("package");
		getApplicationContext().registerReceiver(mReceiver, mIntentFilter);
	}

	/**
	 * MainServiceの接続が完了したあとに呼び出される処理。
	 */
	public void onMainServiceConnected() {
		Log.d("RMCBookViewerforAndroid","onMainServiceConnected() BaseActivity");
		// A failure in creating the directory or in loading the settings is reported as E1104
		// instead of propagating.
		try {
			// 一時ディレクトリ作成
			FileIO.createOutputDirectory(File.separator + "Android/data");
			// UserSettingのインスタンス化
			if (mUserSettings == null){
				// The fresh object is filled from the application and then published through
				// setUserSettings, so screens that later call getUserSettings see this same
				// instance.
				mUserSettings = new UserSettings();
				mUserSettings.getSettings((MainApplication) getApplication());
			}
				mUserSettings.getSettings((MainApplication) getApplication());
			
			MainApplication mainApp = (MainApplication) getApplication();
				MainApplication.setUserSettings(mUserSettings);
		} catch (Exception e) {
			YErrorException ye = new YErrorException();
			ye.setErrorNumber(this, "E1104");
			ye.showMessage(this);
			ye.outputErrorInfo();
			
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d("RMCBookViewerforAndroid","onResume() BaseActivity");
		// Window flags are reapplied on each resume, but here the decor view gets the low-profile
		// flag instead of the immersive one set in onCreate.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		if(Build.VERSION.SDK_INT >= 11){
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}
		if (!Utility.isDebuggable(this)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}

		//エラーログ通知のBroadcastを受け取るための登録
		getApplicationContext().unregisterReceiver(mReceiver);
		// The unregister above drops every filter added in onStart so they do not stack. It relies
		// on onStart having registered first, because unregistering a receiver that is not
		// registered throws IllegalArgumentException.
		getApplicationContext().registerReceiver(mReceiver, new IntentFilter("com.cmdm.send.errorlog"));
		getApplicationContext().registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_POWER_CONNECTED));
		getApplicationContext().registerReceiver(mReceiver, new IntentFilter("android.intent.action.UMS_CONNECTED"));
		getApplicationContext().registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_MEDIA_UNMOUNTED));
		getApplicationContext().registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_MEDIA_REMOVED));
		getApplicationContext().registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_MEDIA_NOFS));
		IntentFilter mIntentFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		mIntentFilter.addDataScheme("package");
		getApplicationContext().registerReceiver(mReceiver, mIntentFilter);

		MainApplication mainApp = (MainApplication) getApplication();
		// On every resume the settings are read again and this activity becomes the application's
		// context, so MainApplication refers to the foreground screen.
		mUserSettings = MainApplication.getUserSettings();
		MainApplication mainapp2 = (MainApplication) getApplication();
		MainApplication.setContext(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d("RMCBookViewerforAndroid","onPause() BaseActivity");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d("RMCBookViewerforAndroid","onStop() BaseActivity");
		// The receiver is attached to the application context and holds this activity, so this
		// removes every filter added in onStart or onResume once the screen stops.
		getApplicationContext().unregisterReceiver(mReceiver);
	}

	/**
	 * pageorientation 1 asks for portrait, 2 asks for landscape, and any other value defers to the
	 * user setting; either fixed choice takes its reverse form when the display is turned. For
	 * example, 2 with the display rotated 270 degrees requests 8 instead of 0.
	 */
	protected void setOrientation(int pageorientation){
		WindowManager windowManager =  (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();

		if(display.getRotation() == 2 || display.getRotation() == 3){
			//逆方向の場合
			katamuki = true;
		}

		switch(pageorientation){
		case 1 :
			//縦の場合
			if(katamuki){
				//逆方向の場合
				setRequestedOrientation(9);
			}else{
				//通常方向の場合
				setRequestedOrientation(1);
			}
			break;

		case 2 :
			//横の場合
			if(katamuki){
				//逆方向の場合
				setRequestedOrientation(8);
			}else{
				//通常方向の場合
				setRequestedOrientation(0);
			}
			break;

		default:
			//ユーザー設定に従う
			setRequestedOrientation(2);
			break;

		}
	}

	protected void changeBrightness(){
		Log.d("RMCBookViewerforAndroid","changeBrightness() BaseActivity");
		// The window brightness fraction is (Brightness + 10) / 100, so 40 gives 0.5 and 90 gives
		// 1.0.
		if (mUserSettings != null) {
			// 現在のウィンドウの状態を取得
			Window window = getWindow();
			// ウィンドウのプロパティを取得
			WindowManager.LayoutParams lp = window.getAttributes();

			// 輝度を設定
			lp.screenBrightness = (float) (mUserSettings.Brightness + 10) / 100;

			// 輝度変更を適用
			window.setAttributes(lp);
		}
	}

	/**
	 * Returns true at the first listed package found; if none is installed, it returns false.
	 */
	protected boolean getAllBadApklist() {
		boolean errorflg = false;
			
			for (int i = 0; i < badapplist.length; i++) {
				if (getBadApklist(badapplist[i])) {
					errorflg = true;
					return errorflg;
				}
			}
		return errorflg;
	}
	
	protected boolean getBadApklist(String packagename) {
		Log.d("RMCBookViewerforAndroid", "getBadApklist() BaseActivity");
		boolean errorflg = false;
		
		PackageManager pm = getPackageManager();
		List<ApplicationInfo> appInfo = pm.getInstalledApplications(0);
		// The installed list is only checked for null. The real test is the lookup by name, which
		// throws NameNotFoundException when the package is absent and leaves the result false.
		if (appInfo != null) {
			try {
				ApplicationInfo appplication_info = pm.getApplicationInfo(packagename, 0);
				Log.d("RMCBookViewerforAndroid", "App find : "+ appplication_info.packageName);
				// A found package counts as an error only in non-debuggable builds.
				if(Utility.isDebuggable(this)){
					errorflg = false;
				}else{
					errorflg = true;
				}
			} catch (PackageManager.NameNotFoundException e) {
				// 未インストールの場合はエラーなし
			}
		}
		return errorflg;
	}
	
	protected int getAutospeed() {
		// Returns 0 while the settings are not loaded.
		return (mUserSettings != null) ? mUserSettings.AutoSpeed : 0;
	}
	
	
	@Override
	public Loader<ArrayList<CommonViewer>> onCreateLoader(int id, Bundle args) {
		// No loader is created here, and the finish and reset callbacks below do nothing.
		return null;
	}
	
	@Override
	public void onLoadFinished(Loader<ArrayList<CommonViewer>> arg0,
			ArrayList<CommonViewer> arg1) {
		
	}
	
	@Override
	public void onLoaderReset(Loader<ArrayList<CommonViewer>> arg0) {
		
	}
}
