/*
 * Settings screen for the bookshelf app, built on PreferenceActivity, that also carries the shared
 * chrome: a sliding left menu, an arrangement panel, a title bar and login/logout controls.
 * onCreate loads the preference XML and starts and binds DownloadService. It then either requests
 * storage access (Android M and later), with onRequestPermissionsResult repeating the setup once
 * access is granted, or reads the login info and applies shop-specific terms text, logo, account
 * summary and version line directly. Logout pauses downloads through the bound service, and
 * mReceiver completes it when a progress broadcast carries logout=true. Panel state lives in two
 * shared boolean flags that every toggle path reads and writes.
 */
package jp.norvemex.sysalor;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.parse.ParseAnalytics;
import com.parse.ParseInstallation;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.norvemex.sysalor.adapter.LeftMenuAdapter;
import jp.norvemex.sysalor.bookshelf.R;
import jp.norvemex.sysalor.downloadservice.DownloadService;
import jp.norvemex.sysalor.model.AuthenticateInfo;
import jp.norvemex.sysalor.util.Const;
import jp.norvemex.sysalor.util.CustomException;
import jp.norvemex.sysalor.util.FileIO;
import jp.norvemex.sysalor.util.Utility;

import org.apache.log4j.Logger;

/**
 * Implements ServiceConnection so the activity itself is the binding callback: bindService in
 * onCreate and unbindService in onDestroy both pass this. The shared-preference listener is
 * registered on the screen's preferences for the activity's whole life.
 */
public class BookshelfPreferences extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener, ServiceConnection {

    /**
     * restrictPrefの定義
     */
    private static final String RESTRICT_PREF_KEY = "restrictPref";

    /**
     * 利用規約ファイルの保存先の保持
     */
    private static final String KIYAKU_FILE_PATH = "kiyaku.txt";

    /**
     * 利用規約ファイルの保存先の保持
     */
    private static final String KIYAKU_ORIGINAL_FILE_PATH = "kiyaku2.txt";

    /**
     * 利用規約ファイルの保存先の保持
     */
    private static final String KIYAKU_EDION_FILE_PATH = "kiyaku3.txt";

    /**
     * ライセンス情報(OSS)ファイルの保存先の保持
     */
    private static final String LICENSE_FILE_PATH = "license.txt";

    /**
     * kiyakuPrefの定義
     */
    private static final String KIYAKU_PREF_KEY = "kiyaku";

    /**
     * licensePrefの定義
     */
    private static final String LICENSE_PREF_KEY = "license";

    /**
     * 通知タイミングPrefの定義
     */
    private static final String NOTIFICATION_PREF_KEY = "checkbox_preference_notification";

    /**
     * helpPrefの定義
     */
    private static final String HELP_PREF_KEY = "helpPref";

    /**
     * logoutPrefの定義
     */
    private static final String LOGOUT_PREF_KEY = "logoutPref";

    private static final String APPINFO_PREF_KEY = "appInfoPref";

    /**
     * Preference disabled on API levels below 11 and otherwise left as the XML defines it.
     */
    private static final String VIEWERLUNCHMODE_PREF_KEY = "viewerModeisPlugin";

    /**
     * Dialog preferences whose message text comes from assets: mLicense in onCreate, mKiyaku in
     * whichever setup path runs.
     */
    MyDialogPreference mKiyaku;
    MyDialogPreference mLicense;
    /**
     * Looked up only when the service-end flag is off, the only branch that configures it.
     */
    Preference mLogoutPref;
    Preference mAppInfo;

    /**
     * Static, so all instances share one logger; each onCreate reassigns it from getClass().
     */
    protected static Logger mLog = null;
    
    /**
     * Non-null from the start-and-bind in onCreate until onDestroy unbinds, stops and clears it;
     * the null check there keeps teardown from running twice.
     */
    private Intent mIntentDownloadService;

    protected LayoutInflater mInflater;

    protected AuthenticateInfo mAuthInfo;
    protected String mShopId;
    /**
     * Open flags for the left menu and the arrangement panel. Toggle paths either return early or
     * close one panel before opening the other.
     */
    protected boolean mIsOpenMenu = false;
    protected boolean mIsOpenArrangement = false;
    /**
     * Taken from the IS_GRID extra (default true) and passed on unchanged to
     * BookshelfFragmentActivity, so the bookshelf keeps its view mode.
     */
    protected boolean mIsGrid = true;
    protected Context mContext;
    /**
     * Display size in pixels; it gives the home bounds (0, 0, width, height) that mMainLayout
     * returns to when a panel closes.
     */
    protected int mDisplayWidth = 0;
    protected int mDisplayHeight = 0;
    /**
     * Integer.MAX_VALUE means the home center of mMainLayout has not been captured yet. The first
     * toggle stores rect.centerX() here, and later toggles compare against it.
     */
    protected int mMainLayoutDefaultX = Integer.MAX_VALUE;
    protected RelativeLayout mMainLayout = null;
    protected LinearLayout mMenuLayout = null;
    /**
     * Pixel distance, from dimension resources, that mMainLayout slides right to reveal the menu;
     * mArrangementMoveWidth does the same for the arrangement panel.
     */
    protected int mMenuMoveWidth = 0;
    protected ScrollView mArrangementLayout = null;
    protected int mArrangementMoveWidth = 0;
    protected ListView mMenuList = null;
    /**
     * The literal "guest" marks a user without login, and every guard in this class compares
     * mUserId against it with equals.
     */
    protected String mUserId = "guest"; // ユーザID
    /**
     * Spinner shown when logout starts and dismissed by mReceiver, so a logout click must create
     * it before the completing broadcast arrives.
     */
    private ProgressDialog mDialog = null;

    /**
     * Calling overridePendingTransition(0, 0) right after super.finish removes the close
     * animation, matching the zero-transition starts used throughout.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Activity生成時およびライフサイクルに対する処理
     * 
     * @param savedInstanceState
     *            前回のセッションの状態を持つBundle
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTheme(R.style.TextStyle);
        setContentView(R.layout.bookshelf_preferences);
        
        // The service-end flag chooses between two preference XML files; later steps also hide the
        // update, login and logout controls when it is set.
        if (MainApplication.mServiceEndFlg) {
        	addPreferencesFromResource(R.xml.preferences_end);
        } else {
        	addPreferencesFromResource(R.xml.preferences);
        }

        // Paired with the unregister call at the start of onDestroy.
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);

        mArrangementMoveWidth = getResources().getDimensionPixelSize(
                R.dimen.arrangement_move);
        mMenuMoveWidth = getResources().getDimensionPixelSize(R.dimen.menu_move);

        mLicense = (MyDialogPreference) findPreference(LICENSE_PREF_KEY);
        try {
            AssetManager assets = getResources().getAssets();
            // Reads the license asset line by line and appends a newline after each, so the dialog
            // keeps the line breaks. An empty asset gives an empty message, and any exception from
            // opening or reading is caught and logged.
            InputStream in = assets.open(LICENSE_FILE_PATH);
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            StringBuilder strs = new StringBuilder();
            String str;
            while ((str = br.readLine()) != null) {
                strs.append(str + "\n");
            }
            br.close();
            mLicense.setDialogMessage(strs.toString());
        } catch (Exception e) {
            mLog.error("ライセンス情報読み込み失敗");
        }

        // mContext is this activity; the listeners below use it to build dialogs and intents.
        mContext = this;
        mLog =  Logger.getLogger(getClass());
        
        // ログに、Activity開始を出力する
        mLog.info(this.getClass().toString() + "開始");
        
        // DownloadService起動
        if(mIntentDownloadService == null) {
            // Started before it is bound, so the service is both started and bound, and onDestroy
            // must unbind and stop it. The binding delivers the binder to onServiceConnected,
            // which fills mDownloadService for the logout paths.
            mIntentDownloadService = new Intent(this, DownloadService.class);
            startService(mIntentDownloadService);
            bindService(mIntentDownloadService, this, Context.BIND_AUTO_CREATE);
        }

        Intent i = this.getIntent();
        mIsGrid = i.getBooleanExtra("IS_GRID", true);

        // Without writable storage, the rest of the setup is skipped. On M and later,
        // mPermissionFlg prevents a second request: if it is already set, onCreate returns;
        // otherwise it is set and a request with code 0 goes out. onRequestPermissionsResult then
        // runs the setup if access is granted.
        if (!Utility.CommonMethod.isSdCanWrite(this)) {
        	// M以上対応
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        		if (MainApplication.mPermissionFlg) {
        			return;
        		} else {
        			MainApplication.mPermissionFlg = true;
        		}
        		
        		requestPermissions(new String[] {
        				Manifest.permission.READ_EXTERNAL_STORAGE,
        				Manifest.permission.WRITE_EXTERNAL_STORAGE }, 0);
        	}
        } else {

            // Storage is writable, so the login info held by MainApplication supplies the user and
            // shop ids read throughout the rest of setup.
            mAuthInfo = ((MainApplication) this.getApplication())
                    .getLoginInfo();
            mUserId = mAuthInfo.getDrmServerId();
            mShopId = mAuthInfo.getShopId();
            
            // 店舗に応じた利用規約表示
            mInflater = getLayoutInflater();
            mKiyaku = (MyDialogPreference) findPreference(KIYAKU_PREF_KEY);

            try {
                AssetManager assets = getResources().getAssets();
                InputStream in = null;
                
                // The parsed shop id picks the terms asset and decides whether restrictPref stays
                // on screen. For example, "3" opens the third terms file and removes restrictPref,
                // while "7" takes the default branch. A non-numeric id throws inside the try and
                // is logged like a read failure, which leaves the terms dialog without text.
                switch(Integer.parseInt(mShopId)) {
                case 1:
                	in = assets.open(KIYAKU_FILE_PATH);
                	getPreferenceScreen().addPreference(findPreference(RESTRICT_PREF_KEY));
                    break;
                case 2:
                	in = assets.open(KIYAKU_ORIGINAL_FILE_PATH);
                	getPreferenceScreen().addPreference(findPreference(RESTRICT_PREF_KEY));
                    break;
                case 3:		// 店舗3の時はrestrictPrefを表示しない
                    in = assets.open(KIYAKU_EDION_FILE_PATH);
                    getPreferenceScreen().removePreference(findPreference(
                            RESTRICT_PREF_KEY));
                    break;
                default:
                	in = assets.open(KIYAKU_ORIGINAL_FILE_PATH);
                	getPreferenceScreen().addPreference(findPreference(RESTRICT_PREF_KEY));
                    break;
                }

                BufferedReader br = null;
                // Same line-by-line read as the license text; each line ends with a newline in the
                // dialog.
                br = new BufferedReader(new InputStreamReader(in));
                StringBuilder strs = new StringBuilder();
                String str;
                while ((str = br.readLine()) != null) {
                    strs.append(str + "\n");
                }
                br.close();
                mKiyaku.setDialogMessage(strs.toString());
            } catch (Exception e) {
                mLog.error("規約情報読み込み失敗");
            }

            // スライドメニュー用初期化
            // ディスプレイサイズ取得
            mMainLayoutDefaultX = Integer.MAX_VALUE;
            // The saved home center is reset so the first toggle records it afresh. The default
            // display's pixel size is then read as the closed bounds of mMainLayout.
            DisplayMetrics metrics = new DisplayMetrics();
            Display display = getWindowManager().getDefaultDisplay();
            display.getMetrics(metrics);
            mDisplayWidth = metrics.widthPixels;
            mDisplayHeight = metrics.heightPixels;
            mMainLayout = (RelativeLayout) findViewById(R.id.mainLayout);
            mMenuLayout = (LinearLayout) findViewById(R.id.menu);
            mArrangementLayout = (ScrollView) findViewById(R.id.arrangement);
            ImageView menuImage = (ImageView)findViewById(R.id.menuImage);
            // Alpha 230 out of 255 makes the menu image slightly translucent.
            menuImage.setAlpha(230);
            // Must run after mMainLayout, mMenuLayout and the display size are set, because its
            // click handler reads them.
            setSlideLayoutClick();
            TextView categoryTitle = (TextView) findViewById(R.id.categoryTitle);
            categoryTitle.setText(getString(R.string.pref_title));
            findViewById(R.id.topLeftButton).setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // The first press records the layout's home center. Whenever the
                            // current center equals it, the layout is at rest and both open flags
                            // are cleared to match the screen. For example, a 1080-pixel-wide
                            // layout at rest has center 540; once it has slid right, the center
                            // differs and the flags are kept.
                            Rect rect = new Rect();
                            mMainLayout.getGlobalVisibleRect(rect);
                            if (mMainLayoutDefaultX == Integer.MAX_VALUE) {
                                mMainLayoutDefaultX = rect.centerX();
                            }
                            if (rect.centerX() == mMainLayoutDefaultX) {
                                mIsOpenMenu = false;
                                mIsOpenArrangement = false;
                            }

                            // 整理スライドメニューが開いている場合は何もしない
                            if (mIsOpenArrangement) {
                                return;
                            }

                            // スライドメニューを開く・閉じるのアニメーション
                            if (mIsOpenMenu) {
                                // Closing first moves the real bounds back to home, then animates
                                // from +mMenuMoveWidth to 0, because TranslateAnimation shifts
                                // only the drawing. The menu is hidden when the slide ends.
                                mIsOpenMenu = false;
                                mMainLayout.layout(0, 0, mDisplayWidth,
                                        mDisplayHeight);
                                TranslateAnimation anim = new TranslateAnimation(
                                        mMenuMoveWidth, 0, 0, 0);
                                anim.setAnimationListener(new Animation.AnimationListener() {

                                    @Override
                                    public void onAnimationStart(
                                            Animation animation) {
                                    }

                                    @Override
                                    public void onAnimationRepeat(
                                            Animation animation) {
                                    }

                                    @Override
                                    public void onAnimationEnd(
                                            Animation animation) {
                                        mMainLayout.setAnimation(null);
                                        mMenuLayout.setVisibility(View.GONE);
                                    }
                                });
                                // Every slide in this class lasts 300 ms.
                                anim.setDuration(300);
                                mMainLayout.startAnimation(anim);
                            } else {
                                // Opening shows the menu, animates from 0 to mMenuMoveWidth, and
                                // commits the shift with layout() only at the end. Without that
                                // call the view would jump back to x=0 when the animation is
                                // cleared. With width 1080 and a move width of 600, the final
                                // bounds run from 600 to 1680.
                                mIsOpenMenu = true;
                                mMenuLayout.setVisibility(View.VISIBLE);
                                TranslateAnimation anim = new TranslateAnimation(
                                        0, mMenuMoveWidth, 0, 0);
                                anim.setAnimationListener(new Animation.AnimationListener() {

                                    @Override
                                    public void onAnimationStart(
                                            Animation animation) {
                                    }

                                    @Override
                                    public void onAnimationRepeat(
                                            Animation animation) {
                                    }

                                    @Override
                                    public void onAnimationEnd(
                                            Animation animation) {
                                        mMainLayout.layout(mMenuMoveWidth, 0,
                                                mDisplayWidth + mMenuMoveWidth,
                                                mDisplayHeight);
                                        mMainLayout.setAnimation(null);
                                    }
                                });
                                anim.setDuration(300);
                                mMainLayout.startAnimation(anim);
                            }
                        }
                    });
            
            // タイトル
            ImageView mImageView = (ImageView) findViewById(R.id.imageLogo);
            // Shop id 3 gets its own logo; ids 1, 2 and any other number share the default one.
            switch(Integer.parseInt(mShopId)) {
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
                mImageView.setImageResource(R.drawable.logo);
                break;
            }
            
            // Fills the left menu list and wires its item clicks.
            setMenu();

            // ストアへの検索ボタン
            findViewById(R.id.searchButton).setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // An open arrangement panel is slid shut first, and the guest check
                            // follows in the same click. Guests get an error dialog. Others go to
                            // BookshelfFragmentActivity with PAGE 6, and this activity is not
                            // finished, unlike the menu entries.
                            if (mIsOpenArrangement) {
                                mIsOpenArrangement = false;
                                mMainLayout.layout(0, 0, mDisplayWidth,
                                        mDisplayHeight);
                                TranslateAnimation anim = new TranslateAnimation(
                                        mArrangementMoveWidth, 0, 0, 0);
                                anim.setAnimationListener(new Animation.AnimationListener() {

                                    @Override
                                    public void onAnimationStart(
                                            Animation animation) {
                                    }

                                    @Override
                                    public void onAnimationRepeat(
                                            Animation animation) {
                                    }

                                    @Override
                                    public void onAnimationEnd(
                                            Animation animation) {
                                        mMainLayout.setAnimation(null);
                                        mArrangementLayout
                                                .setVisibility(View.GONE);
                                    }
                                });
                                anim.setDuration(300);
                                mMainLayout.startAnimation(anim);
                            }

                            if (mUserId.equals("guest")) {
                                Utility.GetErrorDialog(
                                        mContext,
                                        getString(R.string.ErrorMsgForGuest));
                            } else {
                                Intent i = new Intent(
                                        getApplicationContext(),
                                        BookshelfFragmentActivity.class);
                                i.putExtra("USERNAME", mUserId);
                                i.putExtra("IS_GRID", mIsGrid);
                                i.putExtra("PAGE", 6);
                                startActivity(i);
                                overridePendingTransition(0, 0);
                            }
                        }
                    });

            // リスト表示モード切り替え
            if (mIsGrid) {
                // The current mode's button is shown disabled and the other is hidden, so the
                // view-mode switch is visible but cannot be used here.
                findViewById(R.id.modeList).setVisibility(View.VISIBLE);
                findViewById(R.id.modeList).setEnabled(false);
                findViewById(R.id.modeGrid).setVisibility(View.GONE);
            } else {
                findViewById(R.id.modeList).setVisibility(View.GONE);
                findViewById(R.id.modeGrid).setVisibility(View.VISIBLE);
                findViewById(R.id.modeGrid).setEnabled(false);
            }

            // 整理ボタンは表示しない
            findViewById(R.id.edit).setVisibility(View.GONE);

            // 更新ボタンは表示
            findViewById(R.id.update).setVisibility(View.VISIBLE);
            // The update button is shown but disabled, and it is removed entirely when the
            // service-end flag is set.
            findViewById(R.id.update).setEnabled(false);
            
            if (MainApplication.mServiceEndFlg) {
            	findViewById(R.id.update).setVisibility(View.GONE);
            }            

            // 整理項目を非表示に変更
            findViewById(R.id.sortTitle).setVisibility(View.GONE);
            findViewById(R.id.sort_buy).setVisibility(View.GONE);
            findViewById(R.id.sort_title).setVisibility(View.GONE);
            findViewById(R.id.sort_author).setVisibility(View.GONE);
            findViewById(R.id.sort_add).setVisibility(View.GONE);
            findViewById(R.id.sort_download).setVisibility(View.GONE);
            findViewById(R.id.sort_group_name).setVisibility(View.GONE);
            findViewById(R.id.sort_group_create).setVisibility(View.GONE);

            // ログアウト機能用必要情報の取得
            if (!MainApplication.mServiceEndFlg) {
	            // Guests see a login title and summary. Signed-in users see the logout title with
	            // a summary of the user id plus a shop-specific suffix. Shop ids other than 1, 2
	            // and 3 match no case, so their summary is the bare user id.
	            mLogoutPref = findPreference(LOGOUT_PREF_KEY);
	            if (mUserId.equals("guest")) {
	                mLogoutPref.setTitle(getString(R.string.pref_login));
	                mLogoutPref.setSummary(getString(R.string.pref_login_no));
	            } else {
	                mLogoutPref.setTitle(getString(R.string.pref_logout));
	                String userInfo = mUserId;
	                switch(Integer.parseInt(mShopId)) {
	                case 1:
	                	userInfo += getString(R.string.pref_login_leopalace);
	                    break;
	                case 2:
	                	userInfo += getString(R.string.pref_login_original);
	                    break;
	                case 3:
	                	userInfo += getString(R.string.pref_login_edion);
	                    break;
	                }
	                mLogoutPref.setSummary(userInfo);
	            }
	
	            mLogoutPref
	                    .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	
	                        // A guest is sent to BookshelfFragmentActivity with toLogin=true plus
	                        // NEW_TASK and CLEAR_TOP, and this screen finishes. For a signed-in
	                        // user, logout starts here and is completed by mReceiver. Returning
	                        // false means the click is not marked handled, so the preference's own
	                        // click handling still runs.
	                        @Override
	                        public boolean onPreferenceClick(Preference preference) {
	                            // 未ログインのとき
	                            if (mUserId.equals("guest")) {
	                                Intent intent = new Intent(
	                                        mContext,
	                                        BookshelfFragmentActivity.class);
	                                intent.setFlags(
	                                        Intent.FLAG_ACTIVITY_NEW_TASK
	                                                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	                                intent.putExtra("toLogin", true);
	                                startActivity(intent);
	                                overridePendingTransition(0, 0);
	                                finish();
	                            } else {
	                                // プッシュ通知の登録情報をゲストに変更
	                                ParseInstallation installation = ParseInstallation.getCurrentInstallation();
	                                // The push installation is reset to a guest entry that keeps
	                                // the shop's string, and saveInBackground writes it without
	                                // blocking the UI thread.
	                                installation.put("shopid", Utility.CommonMethod.shopId2String(mShopId));
	                                installation.put("drmserverid", "guest");
	                                installation.saveInBackground();
	                                
	                                // ログアウト中ダイアログを表示
	                                mDialog = new ProgressDialog(mContext);
	                                mDialog.setMessage(getString(R.string.pref_doing_logout));
	                                mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	                                mDialog.show();
	                                // mDownloadService is assigned in onServiceConnected and
	                                // cleared in onServiceDisconnected, so this call depends on
	                                // the binding made in onCreate being connected.
	                                mDownloadService.pauseAllDownload();
	                            }
	                            return false;
	                        }
	                    });
            }

            // Same two branches as the logout preference, except that a logout here writes the
            // fixed value "NoAffiliation" as the installation's shopid.
            findViewById(R.id.mainlogoutButton).setOnClickListener(
		            new View.OnClickListener() {
		                @Override
		                public void onClick(View v) {
		                    // 未ログインのとき
		                    if (mUserId.equals("guest")) {
		                        Intent intent = new Intent(
		                                mContext,
		                                BookshelfFragmentActivity.class);
		                        intent.setFlags(
		                                Intent.FLAG_ACTIVITY_NEW_TASK
		                                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		                        intent.putExtra("toLogin", true);
		                        startActivity(intent);
		                        overridePendingTransition(0, 0);
		                        finish();
		                    } else {
		                        // プッシュ通知の登録情報をゲストに変更
		                        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
		                        installation.put("shopid", "NoAffiliation");
		                        installation.put("drmserverid", "guest");
		                        installation.saveInBackground();
		    		                
		                        // ログアウト中ダイアログを表示
		                        mDialog = new ProgressDialog(mContext);
		                        mDialog.setMessage(getString(R.string.pref_doing_logout));
		                        mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		                        mDialog.show();
		                        mDownloadService.pauseAllDownload();
		                    }
		                }
		            });
            
            // With the service-end flag set, both buttons are hidden. Otherwise a signed-in user
            // sees the mainloginButton view and a guest sees the mainlogoutButton view. Because
            // both click handlers branch on the guest check, whichever button is shown logs a
            // guest in and a signed-in user out.
            if (MainApplication.mServiceEndFlg) {
            	findViewById(R.id.mainlogoutButton).setVisibility(View.GONE);
            	findViewById(R.id.mainloginButton).setVisibility(View.GONE);
            } else {
	            if (!mUserId.equals("guest")) {
	                findViewById(R.id.mainloginButton).setVisibility(View.VISIBLE);
	                findViewById(R.id.mainlogoutButton).setVisibility(View.GONE);
	            } else {
	                findViewById(R.id.mainloginButton).setVisibility(View.GONE);
	                findViewById(R.id.mainlogoutButton).setVisibility(View.VISIBLE);
	            }
            }
            
            // Same branches and shop string as the logout preference's handler, without a return
            // value.
            findViewById(R.id.mainloginButton).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // 未ログインのとき
                            if (mUserId.equals("guest")) {
                                Intent intent = new Intent(
                                        mContext,
                                        BookshelfFragmentActivity.class);
                                intent.setFlags(
                                        Intent.FLAG_ACTIVITY_NEW_TASK
                                                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("toLogin", true);
                                startActivity(intent);
                                overridePendingTransition(0, 0);
                                finish();
                            } else {
                                // プッシュ通知の登録情報をゲストに変更
                                ParseInstallation installation = ParseInstallation.getCurrentInstallation();
                                installation.put("shopid", Utility.CommonMethod.shopId2String(mShopId));
                                installation.put("drmserverid", "guest");
                                installation.saveInBackground();
                                
                                // ログアウト中ダイアログを表示
                                mDialog = new ProgressDialog(mContext);
                                mDialog.setMessage(getString(R.string.pref_doing_logout));
                                mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                mDialog.show();
                                mDownloadService.pauseAllDownload();
                            }
                        }
                    });

            // ヘルプ機能用必要情報の取得
            Preference mHelpPref;
            // The help preference opens a web page in whatever app handles ACTION_VIEW for that
            // URI.
            mHelpPref = findPreference(HELP_PREF_KEY);
            mHelpPref
                    .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            Uri helpPage = null;
                            // The shop id is read from MainApplication at click time, not from
                            // mShopId. "3" selects its own help page string, and any other value
                            // selects the default one.
                            if(((MainApplication)getApplication()).getLoginInfo().getShopId().equals("3")) {
                                helpPage = Uri
                                        .parse(getString(R.string.help_edion_page));
                            } else {
                                helpPage = Uri
                                        .parse(getString(R.string.help_page));
                            }
                            Intent i = new Intent(Intent.ACTION_VIEW, helpPage);

                            // イベント解析
                            Map<String, String> dimensions = new HashMap<String, String>();
                            // A URLSchemeProcess event is sent to Parse Analytics before the page
                            // opens, with shop, screen name "setting", the chosen URL and the app
                            // mode as dimensions.
                            dimensions.put("shopid", Utility.CommonMethod.shopId2String(((MainApplication)getApplication()).getLoginInfo().getShopId()));
                            dimensions.put("currentscreen", "setting");
                            if(((MainApplication)getApplication()).getLoginInfo().getShopId().equals("3")) {
                                dimensions.put("urlscheme", getString(R.string.help_edion_page));
                            } else {
                                dimensions.put("urlscheme", getString(R.string.help_page));
                            }
                            dimensions.put("appmode", Utility.CommonMethod.appmode2String(getApplication()));                 
                            ParseAnalytics.trackEvent("URLSchemeProcess", dimensions);
                            
                            startActivity(i);
                            overridePendingTransition(0, 0);
                            // Returning false leaves the click unmarked as handled, just as in the
                            // logout preference.
                            return false;
                        }
                    });

            // Builds the version line. A release build formats the package's versionName into the
            // version template. A debuggable build formats a fixed build label and appends the
            // debug suffix.
            mAppInfo = findPreference(APPINFO_PREF_KEY);
            try {
                PackageManager packageManager = this.getPackageManager();
                PackageInfo packageInfo = packageManager.getPackageInfo(
                        this.getPackageName(), PackageManager.GET_ACTIVITIES);

                String versionString;
                if (!jp.norvemex.sysalor.comicviewer.util.Utility
                        .isDebuggable(this)) {
                    versionString = String.format(
                            getString(R.string.viewer_View_VersionString),
                            packageInfo.versionName)
                            + "";
                } else {
                    versionString = String.format(
                            getString(R.string.viewer_View_VersionString),
                            "201209051300")
                            + this.getString(R.string.viewer_View_VersionString_debug);
                }
                
                switch(Integer.parseInt(mShopId)) {
                case 1:
                	mAppInfo.setSummary(versionString
                            + "\n"
                            + mContext
                                    .getString(R.string.splash_copyright));
                    break;
                case 2:
                	mAppInfo.setSummary(versionString
                            + "\n"
                            + mContext
                                    .getString(R.string.splash_copyright));
                    break;
                case 3:
                	mAppInfo.setSummary(versionString
                            + "\n"
                            + mContext
                                    .getString(R.string.splash_copyright_edion));
                    break;
                    default:
                        mAppInfo.setSummary(versionString
                                + "\n"
                                + mContext
                                        .getString(R.string.splash_copyright));
                    	break;
                }
            } catch (PackageManager.NameNotFoundException e) {
                // If the package lookup fails, the stack trace is printed and the summary stays as
                // the XML set it.
                e.printStackTrace();
            }
            
            // API level 11 and above keep the viewer-mode preference enabled; below that it is
            // disabled.
            if (android.os.Build.VERSION.SDK_INT < 11) {
                findPreference(VIEWERLUNCHMODE_PREF_KEY).setEnabled(false);
            }
            
            // プッシュ通知の可否について
       		findPreference(NOTIFICATION_PREF_KEY).setOnPreferenceChangeListener(
       			new Preference.OnPreferenceChangeListener(){
       				
       				@Override
       				public boolean onPreferenceChange(Preference preference, Object newValue) {

       					// A Boolean value is written at once with commit, which is synchronous;
       					// values of other types are not stored here. Returning true lets the
       					// checkbox accept the change in every case.
       					if(newValue instanceof Boolean){

       						Boolean boolVal = (Boolean)newValue;

       						// プッシュ通知の可否を保存する
       						SharedPreferences settings = getPreferenceScreen().getSharedPreferences();
       						SharedPreferences.Editor editor = settings.edit();
       						editor.putBoolean(NOTIFICATION_PREF_KEY, boolVal);
       						editor.commit();
       					}
       					return true;
       				}
       			}
            );
        }
	}

 	/**
 	 * Registered on every resume and removed in onPause, so the logout broadcast is handled only
 	 * while this screen is in the foreground. The two calls must stay paired, because
 	 * unregisterReceiver throws for a receiver that is not registered.
 	 */
 	@Override
 	public void onResume() {
 		super.onResume();
 		
 		// ブロードキャストを受け取る
 		registerReceiver(mReceiver, new IntentFilter("downloadservice_action_progress"));
 	}

	/**
	 * Called for changes to the screen's shared preferences from the registration in onCreate
	 * until onDestroy removes it; only restrictPref is matched.
	 */
	@Override
	public void onSharedPreferenceChanged(
	        SharedPreferences sharedPreferences, String key) {
	    if (key.equals(RESTRICT_PREF_KEY)) {
	        sharedPreferences.getInt(key, 0);
	    }
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// ブロードキャストの登録解除
		unregisterReceiver(mReceiver);
	}

	/**
	 * The preference listener is removed before the base teardown. The service started in onCreate
	 * is then unbound and stopped, and clearing mIntentDownloadService keeps a second pass from
	 * unbinding again.
	 */
	@Override
	protected void onDestroy() {
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
        
        // DownloadServiceの停止
		if(mIntentDownloadService != null) {
			unbindService(this);
			stopService(mIntentDownloadService);
			mIntentDownloadService = null;
		}
	}


	/**
	 * ストア遷移用のIntentを作成する
	 */
	public void toStore(String url) {
		// Fills a new Intent with shopid, the url-scheme id as userid, and mode "0", adding url
		// only when it is neither null nor empty. The store button passes null, so it never adds a
		// url extra.
		Intent intent = new Intent ();
		String urlSchemeId = ((MainApplication) getApplication()).getLoginInfo().getUrlSchemaId();
		intent.putExtra("shopid", mShopId);
		intent.putExtra("userid", urlSchemeId);
		intent.putExtra("mode", "0");
		if (!Utility.isNullOrEmpty(url)) {
			intent.putExtra("url", url);
		}
	}

	// ブロードキャストを受信するレシーバ
	private final BroadcastReceiver mReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{  
			// Only the progress action with logout=true completes a logout; a broadcast without
			// the extra counts as false and changes nothing.
			String action = intent.getAction();

			if( action.equals("downloadservice_action_progress"))
			{
				boolean isPause = intent.getBooleanExtra("logout", false);
				
				if (isPause) {
					// Dismisses the spinner created by the logout click, then clears
					// MainApplication's data before the saved login file is removed.
					mDialog.dismiss();
					
					((MainApplication) getApplication()).clearData();
			    	
	            	try {
	            		// ログイン情報削除
	        			File targetFile = new File(Const.FilePath.getLoginInfo());
	                    // File.delete reports failure by returning false rather than throwing.
	                    // Exceptions raised here are logged with code 1200, and the move to the
	                    // login screen still happens.
	                    targetFile.delete();
	            	} catch (Exception e) {
	        			Utility.printStackTrace(mLog, e);
	        			mLog.error("[ErrorCode]1200");
	                }
	            	
					// ログイン画面へ遷移
					Intent mIntent = new Intent(mContext, BookshelfFragmentActivity.class);
					// NEW_TASK with CLEAR_TOP brings the login flow of BookshelfFragmentActivity
					// forward over any copies stacked above it, and this screen finishes right
					// after.
					mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP);
					mIntent.putExtra("toLogin", true);
					startActivity(mIntent);
					overridePendingTransition(0, 0);
					finish();	
				}
			}
		}
	};

	/**
	 * Ignores str. Returns a map from app label to package name for every activity that answers a
	 * bare ACTION_VIEW intent in the default category. Labels are the keys, so two apps with the
	 * same label keep only the last package seen, and no matching activity yields an empty map.
	 */
	public HashMap tryParseInt(String str) {
		PackageManager pm = getPackageManager();

		// VIEWアクションのIntentを準備する
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// VIEWアクションを処理できるアプリを検索
		List<ResolveInfo> apps = pm.queryIntentActivities(intent, 0);

		// アプリの名前とパッケージ名のMAP（アプリの名前、パッケージ名）
		HashMap<String, String> maps = new HashMap<String, String>();

		// 検索したアプリの分ループ
		for (ResolveInfo app : apps) {
			// アプリのアプリケーション情報を取得
		     ApplicationInfo info = app.activityInfo.applicationInfo;
		     // アプリの名前とパッケージ名のMAPにアプリ名（アプリ名、パッケージ名）を追加
		     maps.put(info.loadLabel(pm).toString(), info.packageName);
		}
		return maps;
	}

    /**
     * アプリ終了確認ダイアログ 
     */
    public void createConfirmEndDialog(Context context) {
        // Yes sets MainApplication's exit flag and finishes this activity; No or a cancel just
        // closes the dialog. The context argument supplies the strings and hosts the dialog, but
        // both actions apply to this activity.
        AlertDialog.Builder confirmEndDialogBuilder = new AlertDialog.Builder(
                context);

        // ダイアログのメッセージ等の設定
        confirmEndDialogBuilder.setTitle(context.getString(R.string.app_title));
        confirmEndDialogBuilder.setMessage(context
                .getString(R.string.confirm_end_app));
        confirmEndDialogBuilder.setPositiveButton(
                context.getString(R.string.hai),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((MainApplication) getApplication())
                                .setIsExitApplication(true);
                        finish();
                    }
                });

        // 「いいえ」ボタンの処理設定
        confirmEndDialogBuilder.setNegativeButton(
                context.getString(R.string.iie),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 何もしない
                    }
                });

        // ダイアログ表示
        confirmEndDialogBuilder.setCancelable(true);
        AlertDialog errorDialog = confirmEndDialogBuilder.create();
        errorDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        // Only request code 0, the one sent from onCreate, is handled. If the first result is
        // PERMISSION_GRANTED, the same setup steps onCreate would have taken are run. A denial or
        // an empty result array sets mPermissionFlg and shows the storage error dialog.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        
        switch (requestCode) {
        case 0:
        	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { // アクセス許可
            	MainApplication mainapp = (MainApplication)getApplication();

            	// ログイン情報がある場合は自動ログイン後、起動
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
            	
                // 店舗に応じた利用規約表示
                mInflater = getLayoutInflater();
                mKiyaku = (MyDialogPreference) findPreference(KIYAKU_PREF_KEY);

                try {
                    AssetManager assets = getResources().getAssets();
                    InputStream in = null;
                    
                    // Same asset and restrictPref choice as in onCreate; a non-numeric id is
                    // caught and only logged.
                    switch(Integer.parseInt(mShopId)) {
                    case 1:
                    	in = assets.open(KIYAKU_FILE_PATH);
                    	getPreferenceScreen().addPreference(findPreference(RESTRICT_PREF_KEY));
                        break;
                    case 2:
                    	in = assets.open(KIYAKU_ORIGINAL_FILE_PATH);
                    	getPreferenceScreen().addPreference(findPreference(RESTRICT_PREF_KEY));
                        break;
                    case 3:		// 店舗3の時はrestrictPrefを表示しない
                        in = assets.open(KIYAKU_EDION_FILE_PATH);
                        getPreferenceScreen().removePreference(findPreference(
                                RESTRICT_PREF_KEY));
                        break;
	                default:
	                	in = assets.open(KIYAKU_ORIGINAL_FILE_PATH);
	                	getPreferenceScreen().addPreference(findPreference(RESTRICT_PREF_KEY));
		                break;
                }

                    BufferedReader br = null;
                    br = new BufferedReader(new InputStreamReader(in));
                    StringBuilder strs = new StringBuilder();
                    String str;
                    while ((str = br.readLine()) != null) {
                        strs.append(str + "\n");
                    }
                    br.close();
                    mKiyaku.setDialogMessage(strs.toString());
                } catch (Exception e) {
                    mLog.error("規約情報読み込み失敗");
                }

                // スライドメニュー用初期化
                // ディスプレイサイズ取得
                mMainLayoutDefaultX = Integer.MAX_VALUE;
                DisplayMetrics metrics = new DisplayMetrics();
                Display display = getWindowManager().getDefaultDisplay();
                display.getMetrics(metrics);
                mDisplayWidth = metrics.widthPixels;
                mDisplayHeight = metrics.heightPixels;
                mMainLayout = (RelativeLayout) findViewById(R.id.mainLayout);
                mMenuLayout = (LinearLayout) findViewById(R.id.menu);
                mArrangementLayout = (ScrollView) findViewById(R.id.arrangement);
                ImageView menuImage = (ImageView)findViewById(R.id.menuImage);
                menuImage.setAlpha(230);
                setSlideLayoutClick();
                TextView categoryTitle = (TextView) findViewById(R.id.categoryTitle);
                categoryTitle.setText(getString(R.string.pref_title));
                findViewById(R.id.topLeftButton).setOnClickListener(
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // Same home-center resync and slide as the onCreate toggle; both
                                // handlers share the open flags.
                                Rect rect = new Rect();
                                mMainLayout.getGlobalVisibleRect(rect);
                                if (mMainLayoutDefaultX == Integer.MAX_VALUE) {
                                    mMainLayoutDefaultX = rect.centerX();
                                }
                                if (rect.centerX() == mMainLayoutDefaultX) {
                                    mIsOpenMenu = false;
                                    mIsOpenArrangement = false;
                                }

                                // 整理スライドメニューが開いている場合は何もしない
                                if (mIsOpenArrangement) {
                                    return;
                                }

                                // スライドメニューを開く・閉じるのアニメーション
                                if (mIsOpenMenu) {
                                    mIsOpenMenu = false;
                                    mMainLayout.layout(0, 0, mDisplayWidth,
                                            mDisplayHeight);
                                    TranslateAnimation anim = new TranslateAnimation(
                                            mMenuMoveWidth, 0, 0, 0);
                                    anim.setAnimationListener(new Animation.AnimationListener() {

                                        @Override
                                        public void onAnimationStart(
                                                Animation animation) {
                                        }

                                        @Override
                                        public void onAnimationRepeat(
                                                Animation animation) {
                                        }

                                        @Override
                                        public void onAnimationEnd(
                                                Animation animation) {
                                            mMainLayout.setAnimation(null);
                                            mMenuLayout.setVisibility(View.GONE);
                                        }
                                    });
                                    anim.setDuration(300);
                                    mMainLayout.startAnimation(anim);
                                } else {
                                    mIsOpenMenu = true;
                                    mMenuLayout.setVisibility(View.VISIBLE);
                                    TranslateAnimation anim = new TranslateAnimation(
                                            0, mMenuMoveWidth, 0, 0);
                                    anim.setAnimationListener(new Animation.AnimationListener() {

                                        @Override
                                        public void onAnimationStart(
                                                Animation animation) {
                                        }

                                        @Override
                                        public void onAnimationRepeat(
                                                Animation animation) {
                                        }

                                        @Override
                                        public void onAnimationEnd(
                                                Animation animation) {
                                            mMainLayout.layout(mMenuMoveWidth, 0,
                                                    mDisplayWidth + mMenuMoveWidth,
                                                    mDisplayHeight);
                                            mMainLayout.setAnimation(null);
                                        }
                                    });
                                    anim.setDuration(300);
                                    mMainLayout.startAnimation(anim);
                                }
                            }
                        });
                
                // タイトル
                ImageView mImageView = (ImageView) findViewById(R.id.imageLogo);
                switch(Integer.parseInt(mShopId)) {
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
                    mImageView.setImageResource(R.drawable.logo);
                    break;
                }
                
                setMenu();

                // ストアへの検索ボタン
                findViewById(R.id.searchButton).setOnClickListener(
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if (mIsOpenArrangement) {
                                    mIsOpenArrangement = false;
                                    mMainLayout.layout(0, 0, mDisplayWidth,
                                            mDisplayHeight);
                                    TranslateAnimation anim = new TranslateAnimation(
                                            mArrangementMoveWidth, 0, 0, 0);
                                    anim.setAnimationListener(new Animation.AnimationListener() {

                                        @Override
                                        public void onAnimationStart(
                                                Animation animation) {
                                        }

                                        @Override
                                        public void onAnimationRepeat(
                                                Animation animation) {
                                        }

                                        @Override
                                        public void onAnimationEnd(
                                                Animation animation) {
                                            mMainLayout.setAnimation(null);
                                            mArrangementLayout
                                                    .setVisibility(View.GONE);
                                        }
                                    });
                                    anim.setDuration(300);
                                    mMainLayout.startAnimation(anim);
                                }

                                // Guests get an error dialog; others open
                                // BookshelfFragmentActivity at PAGE 6 without finishing this
                                // screen.
                                if (mUserId.equals("guest")) {
                                    Utility.GetErrorDialog(
                                            mContext,
                                            getString(R.string.ErrorMsgForGuest));
                                } else {
                                    Intent i = new Intent(
                                            getApplicationContext(),
                                            BookshelfFragmentActivity.class);
                                    i.putExtra("USERNAME", mUserId);
                                    i.putExtra("IS_GRID", mIsGrid);
                                    i.putExtra("PAGE", 6);
                                    startActivity(i);
                                    overridePendingTransition(0, 0);
                                }
                            }
                        });

                // リスト表示モード切り替え
                if (mIsGrid) {
                    findViewById(R.id.modeList).setVisibility(View.VISIBLE);
                    findViewById(R.id.modeList).setEnabled(false);
                    findViewById(R.id.modeGrid).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.modeList).setVisibility(View.GONE);
                    findViewById(R.id.modeGrid).setVisibility(View.VISIBLE);
                    findViewById(R.id.modeGrid).setEnabled(false);
                }

                // 整理ボタンは表示しない
                findViewById(R.id.edit).setVisibility(View.GONE);

                // 更新ボタンは表示
                findViewById(R.id.update).setVisibility(View.VISIBLE);
                findViewById(R.id.update).setEnabled(false);

                // 整理項目を非表示に変更
                findViewById(R.id.sortTitle).setVisibility(View.GONE);
                findViewById(R.id.sort_buy).setVisibility(View.GONE);
                findViewById(R.id.sort_title).setVisibility(View.GONE);
                findViewById(R.id.sort_author).setVisibility(View.GONE);
                findViewById(R.id.sort_add).setVisibility(View.GONE);
                findViewById(R.id.sort_download).setVisibility(View.GONE);
                findViewById(R.id.sort_group_name).setVisibility(View.GONE);
                findViewById(R.id.sort_group_create).setVisibility(View.GONE);

                // Same title, summary and click handling for the logout preference as in onCreate,
                // including bare user ids for unmatched shop ids.
                if (!MainApplication.mServiceEndFlg) {
	                // ログアウト機能用必要情報の取得
	                mLogoutPref = findPreference(LOGOUT_PREF_KEY);
	                if (mUserId.equals("guest")) {
	                    mLogoutPref.setTitle(getString(R.string.pref_login));
	                    mLogoutPref.setSummary(getString(R.string.pref_login_no));
	                } else {
	                    mLogoutPref.setTitle(getString(R.string.pref_logout));
	                    String userInfo = mUserId;
	                    switch(Integer.parseInt(mShopId)) {
	                    case 1:
	                    	userInfo += getString(R.string.pref_login_leopalace);
	                        break;
	                    case 2:
	                    	userInfo += getString(R.string.pref_login_original);
	                        break;
	                    case 3:
	                    	userInfo += getString(R.string.pref_login_edion);
	                        break;
	                    }
	                    mLogoutPref.setSummary(userInfo);
	                }
	
	                mLogoutPref
	                        .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	
	                            @Override
	                            public boolean onPreferenceClick(Preference preference) {
	                                // 未ログインのとき
	                                if (mUserId.equals("guest")) {
	                                    Intent intent = new Intent(
	                                            mContext,
	                                            BookshelfFragmentActivity.class);
	                                    intent.setFlags(
	                                            Intent.FLAG_ACTIVITY_NEW_TASK
	                                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	                                    intent.putExtra("toLogin", true);
	                                    startActivity(intent);
	                                    overridePendingTransition(0, 0);
	                                    finish();
	                                } else {
	                                    // プッシュ通知の登録情報をゲストに変更
	                                    ParseInstallation installation = ParseInstallation.getCurrentInstallation();
	                                    installation.put("shopid", Utility.CommonMethod.shopId2String(mShopId));
	                                    installation.put("drmserverid", "guest");
	                                    installation.saveInBackground();
	                                    
	                                    // ログアウト中ダイアログを表示
	                                    mDialog = new ProgressDialog(mContext);
	                                    mDialog.setMessage(getString(R.string.pref_doing_logout));
	                                    mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	                                    mDialog.show();
	                                    mDownloadService.pauseAllDownload();
	                                }
	                                return false;
	                            }
	                        });
                }
                
                findViewById(R.id.mainlogoutButton).setOnClickListener(
                		new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 未ログインのとき
                        if (mUserId.equals("guest")) {
                            Intent intent = new Intent(
                                    mContext,
                                    BookshelfFragmentActivity.class);
                            intent.setFlags(
                                    Intent.FLAG_ACTIVITY_NEW_TASK
                                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("toLogin", true);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                        } else {
                            // プッシュ通知の登録情報をゲストに変更
                            ParseInstallation installation = ParseInstallation.getCurrentInstallation();
                            // As in onCreate, this button writes "NoAffiliation" rather than the
                            // shop's string.
                            installation.put("shopid", "NoAffiliation");
                            installation.put("drmserverid", "guest");
                            installation.saveInBackground();
	    		                
                            // ログアウト中ダイアログを表示
                            mDialog = new ProgressDialog(mContext);
                            mDialog.setMessage(getString(R.string.pref_doing_logout));
                            mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            mDialog.show();
                            mDownloadService.pauseAllDownload();
                        }
                    }
                });
                
                // Here the two buttons' visibility depends only on the guest check.
                if (!mUserId.equals("guest")) {
                    findViewById(R.id.mainloginButton).setVisibility(View.VISIBLE);
                    findViewById(R.id.mainlogoutButton).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.mainloginButton).setVisibility(View.GONE);
                    findViewById(R.id.mainlogoutButton).setVisibility(View.VISIBLE);
                }
                
                findViewById(R.id.mainloginButton).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // 未ログインのとき
                                if (mUserId.equals("guest")) {
                                    Intent intent = new Intent(
                                            mContext,
                                            BookshelfFragmentActivity.class);
                                    intent.setFlags(
                                            Intent.FLAG_ACTIVITY_NEW_TASK
                                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.putExtra("toLogin", true);
                                    startActivity(intent);
                                    overridePendingTransition(0, 0);
                                    finish();
                                } else {
                                    // プッシュ通知の登録情報をゲストに変更
                                    ParseInstallation installation = ParseInstallation.getCurrentInstallation();
                                    installation.put("shopid", Utility.CommonMethod.shopId2String(mShopId));
                                    installation.put("drmserverid", "guest");
                                    installation.saveInBackground();
                                    
                                    // ログアウト中ダイアログを表示
                                    mDialog = new ProgressDialog(mContext);
                                    mDialog.setMessage(getString(R.string.pref_doing_logout));
                                    mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                    mDialog.show();
                                    mDownloadService.pauseAllDownload();
                                }
                            }
                        });
                
                // ヘルプ機能用必要情報の取得
                Preference mHelpPref;
                mHelpPref = findPreference(HELP_PREF_KEY);
                mHelpPref
                        .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                            // Chooses the help page from MainApplication's shop id at click time
                            // and logs the same analytics event as onCreate's handler.
                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                Uri helpPage = null;
                                if(((MainApplication)getApplication()).getLoginInfo().getShopId().equals("3")) {
                                    helpPage = Uri
                                            .parse(getString(R.string.help_edion_page));
                                } else {
                                    helpPage = Uri
                                            .parse(getString(R.string.help_page));
                                }
                                Intent i = new Intent(Intent.ACTION_VIEW, helpPage);

                                // イベント解析
                                Map<String, String> dimensions = new HashMap<String, String>();
                                dimensions.put("shopid", Utility.CommonMethod.shopId2String(((MainApplication)getApplication()).getLoginInfo().getShopId()));
                                dimensions.put("currentscreen", "setting");
                                if(((MainApplication)getApplication()).getLoginInfo().getShopId().equals("3")) {
                                    dimensions.put("urlscheme", getString(R.string.help_edion_page));
                                } else {
                                    dimensions.put("urlscheme", getString(R.string.help_page));
                                }
                                dimensions.put("appmode", Utility.CommonMethod.appmode2String(getApplication()));                 
                                ParseAnalytics.trackEvent("URLSchemeProcess", dimensions);
                                
                                startActivity(i);
                                overridePendingTransition(0, 0);
                                return false;
                            }
                        });

                mAppInfo = findPreference(APPINFO_PREF_KEY);
                try {
                    PackageManager packageManager = this.getPackageManager();
                    PackageInfo packageInfo = packageManager.getPackageInfo(
                            this.getPackageName(), PackageManager.GET_ACTIVITIES);

                    String versionString;
                    if (!jp.norvemex.sysalor.comicviewer.util.Utility
                            .isDebuggable(this)) {
                        versionString = String.format(
                                getString(R.string.viewer_View_VersionString),
                                packageInfo.versionName)
                                + "";
                    } else {
                        versionString = String.format(
                                getString(R.string.viewer_View_VersionString),
                                "201209051300")
                                + this.getString(R.string.viewer_View_VersionString_debug);
                    }
                    
                    switch(Integer.parseInt(mShopId)) {
                    case 1:
                    	mAppInfo.setSummary(versionString
                                + "\n"
                                + mContext
                                        .getString(R.string.splash_copyright));
                        break;
                    case 2:
                    	mAppInfo.setSummary(versionString
                                + "\n"
                                + mContext
                                        .getString(R.string.splash_copyright));
                        break;
                    case 3:
                    	mAppInfo.setSummary(versionString
                                + "\n"
                                + mContext
                                        .getString(R.string.splash_copyright_edion));
                        break;
                        default:
                            mAppInfo.setSummary(versionString
                                    + "\n"
                                    + mContext
                                            .getString(R.string.splash_copyright));
                    	break;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                
                if (android.os.Build.VERSION.SDK_INT < 11) {
                    findPreference(VIEWERLUNCHMODE_PREF_KEY).setEnabled(false);
                }
                
                // プッシュ通知の可否について
           		findPreference(NOTIFICATION_PREF_KEY).setOnPreferenceChangeListener(
           			new Preference.OnPreferenceChangeListener(){
           				
           				@Override
           				public boolean onPreferenceChange(Preference preference, Object newValue) {
           					// Stores Boolean values with commit and accepts every change, as in
           					// onCreate.
           					if(newValue instanceof Boolean){
           						Boolean boolVal = (Boolean)newValue;
           					
           						// プッシュ通知の可否を保存する
           						SharedPreferences settings = getPreferenceScreen().getSharedPreferences();
           						SharedPreferences.Editor editor = settings.edit();
           						editor.putBoolean(NOTIFICATION_PREF_KEY, boolVal);
           						editor.commit();
           					}
           					return true;
           				}
           			}
                );
        		// Cleared after a granted setup, so a later onCreate that lacks storage access may
        		// ask again.
        		MainApplication.mPermissionFlg = false;

        	} else {	// アクセス許可がないので確認ダイアログの表示
	        	// Set on denial, so another onCreate returns without a second request while this
	        	// dialog decides the outcome.
	        	MainApplication.mPermissionFlg = true;
	            sdAccessErrorDialog(getString(R.string.ErrorMsg_2004));
        	}    
            break;
        default:
            break;
        }
    }

	public void sdAccessErrorDialog(String Msg) {
		// Non-cancelable dialog whose OK button finishes this activity. On M and later, when Msg
		// ends with the ErrorMsg_2004 text, the message changes to the ErrorMsg_2004_6 text and a
		// second button opens this package's app-details settings page. That button then finishes
		// the activity and ends the process with System.exit(0), so the next launch starts in a
		// new process.
		AlertDialog.Builder errorDialogBuilder = new AlertDialog.Builder(this);
        
		// ダイアログのメッセージ等の設定
        errorDialogBuilder.setTitle(getString(R.string.app_title));
        errorDialogBuilder.setMessage(Msg);

        // 「OK」ボタンの設定
        errorDialogBuilder.setNegativeButton(
                getString(R.string.ErrorMsgOk),
                new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (Msg.endsWith(getString(R.string.ErrorMsg_2004))) {
	    		errorDialogBuilder.setMessage(
	    				getString(R.string.ErrorMsg_2004_6));
	    		errorDialogBuilder.setPositiveButton(
	    				getString(R.string.ErrorMsgGotoSetting),
	    				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent();
						intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						// The package in this URI is fixed text, not getPackageName(), so it must
						// match the installed application id for the settings page to open.
						intent.setData(Uri.parse("package:jp.norvemex.sysalor.bookshelf"));
						startActivity(intent);
						finish();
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
     * サブ画面起動時に自動ログインする。
     */
    public boolean autoLogin() {
        // ログイン済み？
        File targetFile = new File(Const.FilePath.getLoginInfo());
        // No login file means logged out: the method returns false with nothing changed. Otherwise
        // the file is loaded into MainApplication and mShopId and mUserId are refreshed. A null or
        // empty value in either raises CustomException, which deletes the file and returns false
        // so the caller falls back to a guest login. Only CustomException is caught here.
        if (!targetFile.exists()) {
            // ログアウト済
            return false;
        } else {
            // ユーザ情報取得
            try {
                AuthenticateInfo mAuthenticateInfo = FileIO
                        .loadLoginInfo(getApplication());
                MainApplication mainapp = (MainApplication) getApplication();
                mainapp.setLoginInfo(mAuthenticateInfo);

                AuthenticateInfo info = mainapp.getLoginInfo();
                mShopId = info.getShopId();
                mUserId = info.getDrmServerId();
                if (Utility.isNullOrEmpty(mShopId)
                        || Utility.isNullOrEmpty(mUserId)) {
                    throw new CustomException();
                }

                return true;
            } catch (CustomException e) {
                e.printStackTrace();
                // The delete result is not acted on; a file that cannot be deleted stays for the
                // next call to find.
                if (targetFile.delete()) {
                    // 何もしない
                }
                return false;
            }
        }
    }

    /**
     * ストアボタンとメニューボタンのonclickイベントを設定する
     */
    public void setSlideLayoutClick() {
        // ストアボタン
    	if (MainApplication.mServiceEndFlg) {
    		// With the service-end flag set, the store button is made INVISIBLE, which keeps its
    		// layout space and its click handler.
    		findViewById(R.id.topRightButton).setVisibility(View.INVISIBLE);
    	}
        findViewById(R.id.topRightButton).setOnClickListener(
                new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Passing null means toStore adds no url extra.
                toStore(null);
            }
        });

        findViewById(R.id.menuImage).setOnClickListener(
                new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same toggle as topLeftButton. All toggles share the open flags and the captured
                // home center, so a menu opened with one control can be closed with another.
                Rect rect = new Rect();
                mMainLayout.getGlobalVisibleRect(rect);
                if (mMainLayoutDefaultX == Integer.MAX_VALUE) {
                    mMainLayoutDefaultX = rect.centerX();
                }
                if (rect.centerX() == mMainLayoutDefaultX) {
                    mIsOpenMenu = false;
                    mIsOpenArrangement = false;
                }

                // 整理スライドメニューが開いている場合は何もしない
                if (mIsOpenArrangement) {
                    return;
                }

                // スライドメニューを開く・閉じるのアニメーション
                if (mIsOpenMenu) {
                    mIsOpenMenu = false;
                    mMainLayout.layout(0, 0, mDisplayWidth, mDisplayHeight);
                    TranslateAnimation anim = new TranslateAnimation(
                            mMenuMoveWidth, 0, 0, 0);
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
                        }
                    });
                    anim.setDuration(300);
                    mMainLayout.startAnimation(anim);
                } else {
                    mIsOpenMenu = true;
                    mMenuLayout.setVisibility(View.VISIBLE);
                    TranslateAnimation anim = new TranslateAnimation(
                            0, mMenuMoveWidth, 0, 0);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            mMainLayout.layout(mMenuMoveWidth, 0,
                                    mDisplayWidth + mMenuMoveWidth,
                                    mDisplayHeight);
                            mMainLayout.setAnimation(null);
                        }
                    });
                    anim.setDuration(300);
                    mMainLayout.startAnimation(anim);
                }
            }
        });
    }

    /**
     * スライドメニューをセットする。
     */
    public void setMenu() {
        mMenuList = (ListView) findViewById(R.id.menuList);
        // Each entry click builds one BookshelfFragmentActivity intent carrying CLEAR_TOP, the
        // user id and the grid mode, then adds PAGE equal to the item id.
        LeftMenuAdapter mAdapter = new LeftMenuAdapter(
                this, getLayoutInflater(), getResources(),
                5);
        mMenuList.setAdapter(mAdapter);
        mMenuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                Intent i = new Intent(getApplicationContext(),
                        BookshelfFragmentActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra("USERNAME", mUserId);
                i.putExtra("IS_GRID", mIsGrid);

                // Ids 0, 2, 3, 4, 6 and 7 show an error dialog for guests, id 1 opens for anyone,
                // id 5 toggles the slide menu in place, and any other id does nothing. Each
                // navigation finishes this screen.
                switch ((int) id) {
                case 0:
                    if (mUserId.equals("guest")) {
                        Utility.GetErrorDialog(mContext,
                                getString(R.string.ErrorMsgForGuest));
                    } else {
                        i.putExtra("PAGE", 0);
                        startActivity(i);
                        overridePendingTransition(0, 0);
                        finish();
                    }
                    break;
                case 1:
                    i.putExtra("PAGE", 1);
                    startActivity(i);
                    overridePendingTransition(0, 0);
                    finish();
                    break;
                case 2:
                    if (mUserId.equals("guest")) {
                        Utility.GetErrorDialog(mContext,
                                getString(R.string.ErrorMsgForGuest));
                    } else {
                        i.putExtra("PAGE", 2);
                        startActivity(i);
                        overridePendingTransition(0, 0);
                        finish();
                    }
                    break;
                case 3:
                    if (mUserId.equals("guest")) {
                        Utility.GetErrorDialog(mContext,
                                getString(R.string.ErrorMsgForGuest));
                    } else {
                        i.putExtra("PAGE", 3);
                        startActivity(i);
                        overridePendingTransition(0, 0);
                        finish();
                    }
                    break;
                case 4:
                    if (mUserId.equals("guest")) {
                        Utility.GetErrorDialog(mContext,
                                getString(R.string.ErrorMsgForGuest));
                    } else {
                        i.putExtra("PAGE", 4);
                        startActivity(i);
                        overridePendingTransition(0, 0);
                        finish();
                    }
                    break;
                // 現在の画面のためスライドメニューを開閉する
                case 5:
                    // Resyncs the open flags from the layout's center before toggling, as the
                    // buttons do.
                    Rect rect = new Rect();
                    mMainLayout.getGlobalVisibleRect(rect);
                    if (mMainLayoutDefaultX == Integer.MAX_VALUE) {
                        mMainLayoutDefaultX = rect.centerX();
                    }
                    if (rect.centerX() == mMainLayoutDefaultX) {
                        mIsOpenMenu = false;
                        mIsOpenArrangement = false;
                    }

                    // 整理スライドメニューが開いている場合は何もしない
                    if (mIsOpenArrangement) {
                        return;
                    }

                    // スライドメニューを開く・閉じるのアニメーション
                    if (mIsOpenMenu) {
                        mIsOpenMenu = false;
                        mMainLayout.layout(0, 0, mDisplayWidth,
                                mDisplayHeight);
                        TranslateAnimation anim = new TranslateAnimation(
                                mMenuMoveWidth, 0, 0, 0);
                        anim.setAnimationListener(new Animation.AnimationListener() {

                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(
                                    Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                mMainLayout.setAnimation(null);
                                mMenuLayout
                                        .setVisibility(View.GONE);
                            }
                        });
                        anim.setDuration(300);
                        mMainLayout.startAnimation(anim);
                    } else {
                        mIsOpenMenu = true;
                        mMenuLayout.setVisibility(View.VISIBLE);
                        TranslateAnimation anim = new TranslateAnimation(
                                0, mMenuMoveWidth, 0, 0);
                        anim.setAnimationListener(new Animation.AnimationListener() {

                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(
                                    Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                mMainLayout.layout(mMenuMoveWidth, 0,
                                        mDisplayWidth + mMenuMoveWidth,
                                        mDisplayHeight);
                                mMainLayout.setAnimation(null);
                            }
                        });
                        anim.setDuration(300);
                        mMainLayout.startAnimation(anim);
                    }
                    break;
                case 6:
                    if (mUserId.equals("guest")) {
                        Utility.GetErrorDialog(mContext,
                                getString(R.string.ErrorMsgForGuest));
                    } else {
                        i.putExtra("PAGE", 6);
                        startActivity(i);
                        overridePendingTransition(0, 0);
                        finish();
                    }
                    break;
                case 7:
                    if (mUserId.equals("guest")) {
                        Utility.GetErrorDialog(mContext,
                                getString(R.string.ErrorMsgForGuest));
                    } else {
                        i.putExtra("PAGE", 7);
                        startActivity(i);
                        overridePendingTransition(0, 0);
                        finish();
                    }
                    break;
                default:
                    break;
                }
            }
        });
    }

    /**
     * 戻るボタン押下時のイベント
     */
    @Override
    public void onBackPressed() {
        // Back closes whichever panel is open, checking the menu first, with the usual slide to
        // home bounds. Only when both panels are closed does it leave through the base handling
        // and finish.
        if (mIsOpenMenu) {
            mIsOpenMenu = false;
            mMainLayout.layout(0, 0, mDisplayWidth, mDisplayHeight);
            TranslateAnimation anim = new TranslateAnimation(mMenuMoveWidth, 0,
                    0, 0);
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
                }
            });
            anim.setDuration(300);
            mMainLayout.startAnimation(anim);
        } else if (mIsOpenArrangement) {
            mIsOpenArrangement = false;
            mMainLayout.layout(0, 0, mDisplayWidth, mDisplayHeight);
            TranslateAnimation anim = new TranslateAnimation(
                    mArrangementMoveWidth, 0, 0, 0);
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
                    mArrangementLayout.setVisibility(View.GONE);
                }
            });
            anim.setDuration(300);
            mMainLayout.startAnimation(anim);
        } else {
            super.onBackPressed();
            finish();
        }
    }

    /**
     * メニューボタン・戻るボタン押下時のイベント
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys other than menu and back go to the base class; menu and back are consumed by
        // returning true.
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // The menu key first resyncs the flags from the layout center. If the arrangement
            // panel is open, it is closed and the key consumed. Otherwise an open menu is closed
            // and execution continues to open the arrangement panel, so with the menu open one
            // press swaps it for the arrangement panel.
            Rect rect = new Rect();
            mMainLayout.getGlobalVisibleRect(rect);
            if (mMainLayoutDefaultX == Integer.MAX_VALUE) {
                mMainLayoutDefaultX = rect.centerX();
            }
            if (rect.centerX() == mMainLayoutDefaultX) {
                mIsOpenMenu = false;
                mIsOpenArrangement = false;
            }

            // 整理メニュースライドを開いているとき整理メニュースライドを閉じる
            if (mIsOpenArrangement) {
                mIsOpenArrangement = false;
                mMainLayout.layout(0, 0, mDisplayWidth, mDisplayHeight);
                TranslateAnimation anim = new TranslateAnimation(
                        mArrangementMoveWidth, 0, 0, 0);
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
                        mArrangementLayout.setVisibility(View.GONE);
                    }
                });
                anim.setDuration(300);
                mMainLayout.startAnimation(anim);
                return result;
                // スライドメニューを開いているときはスライドメニューを閉じる
            } else if (mIsOpenMenu) {
                mIsOpenMenu = false;
                mMainLayout.layout(0, 0, mDisplayWidth, mDisplayHeight);
                TranslateAnimation anim = new TranslateAnimation(mMenuMoveWidth,
                        0, 0, 0);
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
                    }
                });
                anim.setDuration(300);
                mMainLayout.startAnimation(anim);
                // The menu is hidden immediately as well as at animation end, before the
                // arrangement panel is made visible below.
                mMenuLayout.setVisibility(View.GONE);
            }
            // 整理メニュースライドを開く
            mIsOpenArrangement = true;
            mArrangementLayout.setVisibility(View.VISIBLE);
            TranslateAnimation anim = new TranslateAnimation(0,
                    mArrangementMoveWidth, 0, 0);
            anim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Commits the arrangement offset. For example, a move width of 400 on a
                    // 1080-pixel display gives bounds from 400 to 1480.
                    mMainLayout.layout(mArrangementMoveWidth, 0,
                            mDisplayWidth + mArrangementMoveWidth,
                            mDisplayHeight);
                    mMainLayout.setAnimation(null);
                }
            });
            anim.setDuration(300);
            mMainLayout.startAnimation(anim);
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // On this path back toggles the left menu both ways and ignores the arrangement panel.
            if (mIsOpenMenu) {
                mIsOpenMenu = false;
                mMainLayout.layout(0, 0, mDisplayWidth, mDisplayHeight);
                TranslateAnimation anim = new TranslateAnimation(mMenuMoveWidth,
                        0, 0, 0);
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
                    }
                });
                anim.setDuration(300);
                mMainLayout.startAnimation(anim);
                mMenuLayout.setVisibility(View.GONE);
            } else {
                mIsOpenMenu = true;
                mMenuLayout.setVisibility(View.VISIBLE);
                TranslateAnimation anim = new TranslateAnimation(0,
                        mMenuMoveWidth, 0, 0);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mMainLayout.layout(mMenuMoveWidth, 0, mDisplayWidth
                                + mMenuMoveWidth, mDisplayHeight);
                        mMainLayout.setAnimation(null);
                    }
                });
                anim.setDuration(300);
                mMainLayout.startAnimation(anim);
            }
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// The cast holds only for the binder that DownloadService returns to an in-process client.
		// mDownloadService stays null until this callback runs.
		mDownloadService = ((DownloadService.DownloadServiceBinder) service).getService();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Called when the service's process is lost. The logout paths then have no service to call
		// until a new connection arrives.
		mDownloadService = null;
	}
	
	/**
	 * The bound service; set and cleared only by the two ServiceConnection callbacks above.
	 */
	protected DownloadService mDownloadService = null;
}
