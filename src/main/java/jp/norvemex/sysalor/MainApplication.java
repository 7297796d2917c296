/*
 * Holds process-wide state for the bookshelf and the comic viewer. Static fields carry the launch
 * data the viewer reads through static accessors: content id, root path, key and IV strings, API
 * data, the next-volume URL and layout sizes. Instance fields hold login, URL-scheme and execution
 * state, and clearData resets part of it. onCreate does four things: it stores the application as
 * the static context, copies the package name for the viewer, initializes Parse, and loads a
 * support library class on the main thread. No setter checks its value, so readers must cope with
 * null or default values until a setter has run.
 */
package jp.norvemex.sysalor;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;

import com.parse.Parse;

import jp.norvemex.sysalor.comicviewer.model.YPubManager;
import jp.norvemex.sysalor.model.AuthenticateInfo;
import jp.norvemex.sysalor.model.BookManageItem;
import jp.norvemex.sysalor.model.QueryParams;
import jp.norvemex.sysalor.model.UserSettings;
import jp.norvemex.sysalor.sqlite.SQLiteManager;

import org.apache.log4j.Logger;

/**
 * アプリケーション全体で共有する状態
 */
public class MainApplication extends Application {
	/** パーミッション要求中フラグ */
	public static boolean mPermissionFlg = false;
	/** サービス終了フラグ */
	public static boolean mServiceEndFlg = false;
	/** ビューアのログクラス */
	public static Logger mLog;
	/** ビューアのエラーダイアログ */
	public static Dialog dialog;
	/** 表示中の書籍 */
	public static YPubManager mYPubManager;

	/**
	 * Set in onCreate to the application itself, so it stays valid for the whole process once
	 * onCreate has run.
	 */
	private static Context mContext;
	/**
	 * Stays null until setUserSettings is called.
	 */
	private static UserSettings mUserSettings;

	// ビューア起動時のデータ
	private static int viewermodeimj;
	/**
	 * Directory that, together with the content id and version, forms the path of the EPUB file
	 * the viewer opens.
	 */
	private static String rootPathimj;
	private static String mcmuserid;
	private static String mcmuseridurl;
	/**
	 * Used both in the EPUB file name and as the contentId result the viewer returns when it
	 * closes.
	 */
	private static String contentsId;
	/**
	 * Key and IV strings that the viewer passes to ContentsDRMData when it opens a book.
	 */
	private static String ckey;
	private static String civ;
	/**
	 * When this is null, the viewer skips the user key and installs the common key and IV in its
	 * place.
	 */
	private static String ukey;
	private static String uiv;
	/**
	 * Passed to YPubManager when the viewer opens the book.
	 */
	private static String tmpapi;
	/**
	 * When not empty, turning past the last page offers the next volume, and the viewer returns
	 * this value as contentnextId.
	 */
	private static String nextgoodsurldata;
	/**
	 * Second part of the EPUB file name, after the content id.
	 */
	private static String contentsversion;
	private static String mGoodsIDfilename;
	private static boolean isredume;
	private static String versiontext;
	private static boolean tablet;
	/**
	 * Set true while the viewer's automatic page turning runs, and set false when it stops.
	 */
	private static boolean autospeed;
	private static int omf_layoutsize_yoko;
	private static int omf_layoutsize_tate;

	/** ログイン情報 */
	private AuthenticateInfo mLoginInfo;
	/** URLスキーマのパラメータ */
	private QueryParams mQueryParams = new QueryParams();
	/** 実行モード(0:通常 1:ダウンロード 2:ダウンロードして閲覧 3:ストリーミング) */
	private int mExecMode = -1;
	/** URLスキーマ、外部アプリで指定されたコンテンツ */
	private BookManageItem mExecContentsInfo;
	private boolean mIsExitApplication = false;
	private Intent mIntentDownloadService;
	private boolean mIsShowedShopMessage = false;
	/**
	 * clearData drops this, and getSQLiteManager returns null from then on until a manager is set
	 * again.
	 */
	private SQLiteManager mSQLiteManager;
	/** 0:アプリ内ビューア それ以外:プラグイン */
	private int mViewerMode_isplugin = 0;

	@Override
	public void onCreate() {
		super.onCreate();
		// The static context is set first so that getContext works as soon as any later step runs.
		setContext(this);
		// The viewer's Const class reads the package name from this static field.
		jp.norvemex.sysalor.comicviewer.util.Const.PackageName = getPackageName();
		// Parse の初期化(アプリケーションIDとクライアントキーはマニフェストから読む)
		Parse.initialize(this);
		// support-v4 19.1.0 の ModernAsyncTask は最初に読み込んだスレッドのハンドラを使うため、メインスレッドで読み込む
		// (MainActivity は初期化スレッドからローダーを開始する)
		try {
			Class.forName("android.support.v4.content.ModernAsyncTask");
		} catch (ClassNotFoundException e) {
			// A missing class is treated as unrecoverable, so application startup fails instead of
			// continuing.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * ログイン情報などメモリ上のデータを破棄する
	 */
	public void clearData() {
		// Only login info, the database manager and the shop message flag are reset. Static viewer
		// data, query params and exec mode keep their values.
		mLoginInfo = null;
		mSQLiteManager = null;
		mIsShowedShopMessage = false;
	}

	public static Context getContext() { return mContext; }
	public static void setContext(Context context) { mContext = context; }
	public static YPubManager getYPubManager() { return mYPubManager; }
	public static UserSettings getUserSettings() { return mUserSettings; }
	public static void setUserSettings(UserSettings userSettings) { mUserSettings = userSettings; }

	public static int getViewermodeimj() { return viewermodeimj; }
	public static void setViewermodeimj(int value) { viewermodeimj = value; }
	public static String getRootPathimj() { return rootPathimj; }
	public static void setRootPathimj(String value) { rootPathimj = value; }
	public static String getMcmuserid() { return mcmuserid; }
	public static void setMcmuserid(String value) { mcmuserid = value; }
	public static String getMcmuseridurl() { return mcmuseridurl; }
	public static void setMcmuseridurl(String value) { mcmuseridurl = value; }
	public static String getContentsId() { return contentsId; }
	public static void setContentsId(String value) { contentsId = value; }
	public static String getCkey() { return ckey; }
	public static void setCkey(String value) { ckey = value; }
	public static String getCiv() { return civ; }
	public static void setCiv(String value) { civ = value; }
	public static String getUkey() { return ukey; }
	public static void setUkey(String value) { ukey = value; }
	public static String getUiv() { return uiv; }
	public static void setUiv(String value) { uiv = value; }
	public static String getTmpapi() { return tmpapi; }
	public static void setTmpapi(String value) { tmpapi = value; }
	public static String getNextgoodsurldata() { return nextgoodsurldata; }
	public static void setNextgoodsurldata(String value) { nextgoodsurldata = value; }
	public static String getContentsversion() { return contentsversion; }
	public static void setContentsversion(String value) { contentsversion = value; }
	public static void setmGoodsIDfilename(String value) { mGoodsIDfilename = value; }
	public static boolean isIsredume() { return isredume; }
	public static String getVersiontext() { return versiontext; }
	public static void setVersiontext(String value) { versiontext = value; }
	public static void setTablet(boolean value) { tablet = value; }
	public static boolean isAutospeed() { return autospeed; }
	public static void setAutospeed(boolean value) { autospeed = value; }
	public static int getOmf_layoutsize_yoko() { return omf_layoutsize_yoko; }
	public static void setOmf_layoutsize_yoko(int value) { omf_layoutsize_yoko = value; }
	public static void setOmf_layoutsize_tate(int value) { omf_layoutsize_tate = value; }

	public AuthenticateInfo getLoginInfo() { return mLoginInfo; }
	public void setLoginInfo(AuthenticateInfo loginInfo) { mLoginInfo = loginInfo; }
	/**
	 * Not null unless a caller sets null, because the field starts as an empty QueryParams.
	 */
	public QueryParams getQueryParams() { return mQueryParams; }
	public void setQueryParams(QueryParams queryParams) { mQueryParams = queryParams; }
	/**
	 * Returns -1 until a mode is set, which is outside the modes listed on the field.
	 */
	public int getExecMode() { return mExecMode; }
	public void setExecMode(int execMode) { mExecMode = execMode; }
	public BookManageItem getExecContentsInfo() { return mExecContentsInfo; }
	public void setExecContentsInfo(BookManageItem item) { mExecContentsInfo = item; }
	public boolean isExitApplication() { return mIsExitApplication; }
	public void setIsExitApplication(boolean value) { mIsExitApplication = value; }
	public Intent getIntentDownloadService() { return mIntentDownloadService; }
	public void setIntentDownloadService(Intent intent) { mIntentDownloadService = intent; }
	public boolean isShowedShopMessage() { return mIsShowedShopMessage; }
	public void setIsShowedShopMessage(boolean value) { mIsShowedShopMessage = value; }
	public SQLiteManager getSQLiteManager() { return mSQLiteManager; }
	public void setSQLiteManager(SQLiteManager manager) { mSQLiteManager = manager; }
	public int getmViewerMode_isplugin() { return mViewerMode_isplugin; }
	public void setmViewerMode_isplugin(int mode) { mViewerMode_isplugin = mode; }
}
