/*
 * Runs a login screen that collects an ID, a password and a shop choice, then drives a chain of
 * three loaders: an app-launch check (loader 0), authentication (loader 1) and user-key
 * acquisition (loader 2). Each success path starts the next loader, and every failure path closes
 * the progress dialog, releases the orientation lock and shows an error dialog. The fields
 * mShopId, mUserId and mPassword are shared state: the UI listeners fill them before starting
 * loader 0, and each callback's onCreateLoader reads them when its loader is built. Before the
 * chain starts, fixScreen locks the orientation and a ProgressDialogFragment tagged "progress" is
 * shown; closeProgress and unfixScreen undo both. A guest button skips the network entirely, and
 * onResume checks storage access and requests permissions on SDK 23 and above.
 */
package jp.norvemex.sysalor;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.parse.ParseAnalytics;
import com.parse.ParseInstallation;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.norvemex.sysalor.bookshelf.R;
import jp.norvemex.sysalor.connect.ConnectTaskLoaders;
import jp.norvemex.sysalor.connect.TaskResult;
import jp.norvemex.sysalor.model.AppLaunchInfo;
import jp.norvemex.sysalor.model.AuthenticateInfo;
import jp.norvemex.sysalor.model.UserKeyAcquisitionInfo;
import jp.norvemex.sysalor.util.Const;
import jp.norvemex.sysalor.util.CustomException;
import jp.norvemex.sysalor.util.FileIO;
import jp.norvemex.sysalor.util.Utility;

import org.apache.log4j.Logger;

/**
 * Hosts the login form and owns the loader callbacks; loader IDs 0, 1 and 2 are fixed per step, so
 * any new loader must use another ID.
 */
public class BookshelfLoginActivity extends FragmentActivity {

	/**
	 * ログ出力インスタンス(クラスの完全修飾名がつく)
	 */
	private static Logger mLog = Logger
			.getLogger(BookshelfLoginActivity.class);

	/**
	 * The index of each entry is the spinner position, and the spinner position is turned into the
	 * shop ID string used for login.
	 */
	private static final String[] shops = { "選択してください",
			"レオパレス居住者/退去者の方" , "その他の方(Wimax会員の方を含む)"
			};
	/**
	 * Shop ID as a decimal string; it must parse as an integer by the time authentication
	 * succeeds, because the success path calls Integer.parseInt on it.
	 */
	private String mShopId = "";
	/**
	 * Holds the typed login ID until authentication succeeds, then is replaced by the
	 * server-issued DRM ID, which the user-key loader and the key file path depend on.
	 */
	private String mUserId;
	private String mPassword;
	private Spinner spinner;
	
	//開発用
	private String mDevLoginId="";
	private String mDevPassword="";

	/**
	 * Set to this activity in onCreate and used for dialogs, preferences and the user-key loader.
	 */
	private Context mContext;
	/**
	 * Used both to show the progress dialog and to find it again by its "progress" tag in
	 * closeProgress.
	 */
	private FragmentManager mManager;
	/**
	 * 初回起動API
	 */
	private LoaderManager.LoaderCallbacks<TaskResult> AppLaunchCallbacks =
			new LoaderManager.LoaderCallbacks<TaskResult>() {
				@Override
				public Loader<TaskResult> onCreateLoader(int id, Bundle args) {
					// Built with the application context and the shop ID captured at this moment;
					// the third argument is passed through unchanged.
					Loader<TaskResult> loader = new ConnectTaskLoaders.AppLaunchApiTaskLoader(
							getApplication(), mShopId, 1);
					return loader;
				}
			
				@Override
				public void onLoadFinished(Loader<TaskResult> loader, TaskResult data) {
			
					// A transport failure ends the chain here: the progress UI is torn down and
					// error 3020 is shown.
					if (data.getException() != null) {
						closeProgress();
						unfixScreen();
						Utility.printStackTrace(mLog, data.getException());
						Utility.GetErrorDialog(mContext,getString(R.string.ErrorMsg_3020));
						return;
					}
					AppLaunchInfo appInfo;
					try {
						// Parsing failures are handled exactly like a transport failure, with the
						// same 3020 message.
						appInfo = AppLaunchInfo.fromResponse(data.getResponse());
						Log.d("Booky", "Get AppLaunch");
					} catch (CustomException e) {
						closeProgress();
						unfixScreen();
						e.printStackTrace();
						Utility.printStackTrace(mLog, e);
						Utility.GetErrorDialog(mContext,getString(R.string.ErrorMsg_3020));
						return;
					}
					// Status 0 means launch is allowed; any other status stops the chain and shows
					// an error chosen by error code.
					if (appInfo.getResponseStatus() == 0) {
						// Dropping any earlier authentication loader forces initLoader(1) to build
						// a fresh one with the current ID and password; otherwise LoaderManager
						// would reuse the old loader and redeliver its previous result.
						getSupportLoaderManager().destroyLoader(1);
						
						int vertag;
						// バージョンチェック
						vertag = compareAppVersion(getLocalAppVersion(), appInfo.getAppVersion());
						// The comparison result is only logged; every branch falls through to
						// authentication. Example: local "1.2.3" against server "1.2.5" gives 1,
						// and "1.2.3" against "1.3.0" gives 2.
						switch (vertag) {
						case 1:
							mLog.debug("アプリ起動API：バージョンアップ任意");

							break;
						case 2:
							mLog.debug("アプリ起動API：バージョンアップ強制");
							
							break;
						default:
							mLog.debug("アプリ起動API：バージョンアップ無し");
							break;
						}
									
									
						
						// The progress dialog stays open, because authentication continues the
						// same request chain.
						getSupportLoaderManager().initLoader(1, null,  AuthenticateCallbacks);
					}else {
						// Error code E0111 gets its own message (3021); every other non-zero
						// status shows the generic launch error 3020.
						mLog.warn("アプリ起動API：起動不可");
						mLog.warn("応答ステータス：" + appInfo.getResponseStatus());
						mLog.warn("エラーコード：" + appInfo.getErrorCode());
						
						closeProgress();
						unfixScreen();
						
						if(appInfo.getErrorCode().equals("E0111")){
							Utility.GetErrorDialog(mContext,getString(R.string.ErrorMsg_3021));
						}else {
							Utility.GetErrorDialog(mContext,getString(R.string.ErrorMsg_3020));
						}

					}
				
				}
				@Override
				public void onLoaderReset(Loader<TaskResult> loader) {
				}
			};
			
	
	/**
	 * 認証API呼出
	 */
	private LoaderManager.LoaderCallbacks<TaskResult> AuthenticateCallbacks =
			new LoaderManager.LoaderCallbacks<TaskResult>() {
			
				@Override
				public Loader<TaskResult> onCreateLoader(int id, Bundle args) {
					// Reads mUserId, mPassword and mShopId as they are when the loader is created,
					// which is right after the app-launch step succeeds.
					Loader<TaskResult> loader = new ConnectTaskLoaders.AuthenticateApiTaskLoader(
							getApplication(), mUserId, mPassword, mShopId);
					return loader;
				}
			
				@Override
				public void onLoadFinished(Loader<TaskResult> loader, TaskResult data) {
			
					// Network or loader failures show the generic authentication error 3000.
					if (data.getException() != null) {
						closeProgress();
						unfixScreen();
						Utility.printStackTrace(mLog, data.getException());
						Utility.GetErrorDialog(mContext,getString(R.string.ErrorMsg_3000));
						return;
					}
					AuthenticateInfo authenticateInfo;
					try {
						authenticateInfo = AuthenticateInfo.fromResponse(data.getResponse());
						Log.d("Booky", "Get AppLaunch");
					} catch (CustomException e) {
						closeProgress();
						unfixScreen();
						e.printStackTrace();
						Utility.printStackTrace(mLog, e);
						Utility.GetErrorDialog(mContext,getString(R.string.ErrorMsg_3000));
						return;
					}
					// A null result is logged as a possible server outage and treated as a failed
					// login.
					if (authenticateInfo == null) {
						closeProgress();
						unfixScreen();
						mLog.error("認証失敗");
						mLog.error("認証APIからnullが返ってきています。サーバーが停止していませんか？");
						Utility.GetErrorDialog(mContext,getString(R.string.ErrorMsg_3000));
					} else if (authenticateInfo.getStatus() == 0) {
						// The shop ID is copied into the result before it is stored, so the saved
						// login info and the key file path both carry the shop used for this
						// login.
						authenticateInfo.setShopId(mShopId);
						MainApplication mainapp = (MainApplication)getApplication();
						mainapp.setLoginInfo(authenticateInfo);
						// From here on mUserId is the DRM server ID rather than the typed ID,
						// which the user-key loader and key file path rely on.
						mUserId = authenticateInfo.getDrmServerId();
						try {
							// If saving throws CustomException, the push and analytics updates
							// below are skipped and the save error 1101 is shown.
							FileIO.saveLoginInfo(MainApplication.getContext(), authenticateInfo);
							//ログインしたのでログイン済モードに遷移
							if(mainapp.getExecMode() == -1){
								// Moves the app from mode -1 into logged-in mode 0; any other mode
								// is left as it is.
								mainapp.setExecMode(0);
							}
							
							//parse push
							ParseInstallation currentInstallation = ParseInstallation.getCurrentInstallation();
							// Maps the numeric shop ID to the push "shopid" tag; an ID outside 0
							// to 3 leaves the tag unset.
							switch (Integer.parseInt(mShopId)){
							case 0:
								currentInstallation.put("shopid", "");
								break;
							case 1:
								currentInstallation.put("shopid", "Booky_LEO");
								break;	
							case 2: 
								currentInstallation.put("shopid", "Booky");
								break;	
							case 3:
								currentInstallation.put("shopid", "Booky_EDION");
								break;
								
							}
							currentInstallation.put("drmserverid", mUserId);
							currentInstallation.put("urlschemaid", authenticateInfo.getUrlSchemaId());
							currentInstallation.put("notificationSetteing", Utility.CommonMethod.NOTIFICATION_PREF_KEY2String(PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("checkbox_preference_notification", true)));
							// Saving the installation runs in the background, so login continues
							// without waiting for it.
							currentInstallation.saveInBackground();
							
							//ANALYTICS
							
							Map<String, String> dimensions = new HashMap<String, String>();
							dimensions.put("shopid", Utility.CommonMethod.shopId2String(mShopId));
							dimensions.put("drmserverid", mUserId);
							dimensions.put("autologin", "manual");
							dimensions.put("pushsetting", Utility.CommonMethod.NOTIFICATION_PREF_KEY2String(PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("checkbox_preference_notification", true)));
							dimensions.put("appmode", Utility.CommonMethod.appmode2String(getApplication()));
							ParseAnalytics.trackEvent("UserData", dimensions);
							
							//利用キー取得済みか判断
							if (new File(Const.FilePath.getUserKey(mUserId, authenticateInfo.getShopId())).exists()) {
								finish();

							}else {
								
								mLog.debug(Const.FilePath.getUserKey(mUserId, authenticateInfo.getShopId()));
								// Destroying loader 2 first ensures a new key request is made
								// instead of a cached result being redelivered.
								getSupportLoaderManager().destroyLoader(2);
								getSupportLoaderManager().initLoader(2, null,  GetUserKeyCallbacks);
								

								
							}

						} catch (CustomException e) {
							closeProgress();
							unfixScreen();
							e.printStackTrace();
							Utility.printStackTrace(mLog, e);
							Utility.GetErrorDialog(mContext,getString(R.string.ErrorMsg_1101));		//保存エラー
						}
					}else {
						closeProgress();
						unfixScreen();
						mLog.warn("認証失敗");
						mLog.warn("処理結果：" + authenticateInfo.getStatus());
						mLog.warn("エラーコード：" + authenticateInfo.getErrorCode());		
							
						// E0002 and E0003 show message 1100; E0008 shows 3001 only when the shop
						// is "1"; every other code shows 3000.
						if (authenticateInfo.getErrorCode().equals("E0002")  ||
								authenticateInfo.getErrorCode().equals("E0003") ) {
							Utility.GetErrorDialog(mContext,getString(R.string.ErrorMsg_1100));
						} else if(authenticateInfo.getErrorCode().equals("E0008")
								&& mShopId.equals("1") ){
							Utility.GetErrorDialog(mContext,getString(R.string.ErrorMsg_3001));								
						}
						else {
							Utility.GetErrorDialog(mContext,getString(R.string.ErrorMsg_3000));
						}
					}
				}
				@Override
				public void onLoaderReset(Loader<TaskResult> loader) {
			
				}
				
			};	
			

	/**
	 * 利用キー取得APIからのレスポンスを処理するコールバックです。
	 */
	protected LoaderManager.LoaderCallbacks<TaskResult> GetUserKeyCallbacks = new LoaderManager.LoaderCallbacks<TaskResult>() {

		/**
		 * ログ出力タグ
		 */
		private final String TAG = "BookshelfBaseFragment#GetUserKeyCallbacks";

		@Override
		public Loader<TaskResult> onCreateLoader(int id, Bundle bundle) {
			// Uses the DRM server ID stored in mUserId by the authentication step, not the ID
			// typed into the form.
			Loader<TaskResult> loader = new ConnectTaskLoaders.UserKeyAcquisitionApiTaskLoader(
					mContext, mShopId
					, mUserId);
			return loader;
		}

		@Override
		public void onLoadFinished(Loader<TaskResult> loader, TaskResult data) {
			UserKeyAcquisitionInfo userKeyAcquisitionInfo = null;
			// This is the last step of the chain, so the progress dialog and orientation lock are
			// released before any outcome is handled.
			closeProgress();
			unfixScreen();
			// Loaderが失敗した場合
			if (data.getException() != null) {
				// Both the exception's own error output and the stack trace go to the log before
				// error 3030 is shown.
				data.getException().outputErrorInfo(mLog);
				Utility.printStackTrace(mLog, data.getException());
				Utility.GetErrorDialog(mContext,getString(R.string.ErrorMsg_3030));		//利用キー取得エラー

				return;
			}

			// 送受信データを取得
			try {
				// Any exception during parsing, not only CustomException, is caught here and shown
				// as error 3030.
				userKeyAcquisitionInfo = UserKeyAcquisitionInfo
						.fromResponse(data.getResponse());
				Log.d(TAG, "GetUserKeyCallbacks get data.");
			} catch (Exception e) {
				e.printStackTrace();
				mLog.error(e.getMessage());
				Utility.printStackTrace(mLog, e);
				Utility.GetErrorDialog(mContext,getString(R.string.ErrorMsg_3030));		//利用キー取得エラー
				return;
			}

			// 利用キー取得APIの応答でエラーが発生しているかチェック
			if (userKeyAcquisitionInfo.getResponseStatus() == 0) {

				// 利用キー情報をファイルに保存
				try {
					// The key is stored under the DRM ID and shop ID, which is the same pair the
					// authentication step checks to skip this request on a later login.
					FileIO.saveUserKeyInfo(
							mContext, mUserId,
							mShopId, userKeyAcquisitionInfo);
					finish();
					
				} catch (CustomException e) {
					e.printStackTrace();
					mLog.error(e.getMessage());
					Utility.printStackTrace(mLog, e);
					// A save failure uses a dialog that sets exec mode 99 before finishing, unlike
					// the plain error dialogs used elsewhere.
					UserKeySavingErrorDialog(mContext, getString(R.string.ErrorMsg_1102));		//利用キー保存エラー
					return;
				}
				
			} else {
				// 利用キー取得APIからエラーが返ってきている場合はエラーメッセージ表示

				mLog.warn("ユーザー鍵取得失敗");
				// A non-zero response status is logged with its error code and shown as error
				// 3030, and the activity stays open.
				mLog.warn("処理結果：" + userKeyAcquisitionInfo.getResponseStatus());
				mLog.warn("エラーコード：" + userKeyAcquisitionInfo.getErrorCode());
	
				Utility.GetErrorDialog(mContext,getString(R.string.ErrorMsg_3030));		//利用キー取得エラー
				return;
			}
		}

		@Override
		public void onLoaderReset(Loader<TaskResult> loader) {
		}

	};
	/**
	 * Builds one of two screens: an end-of-service screen, or the full login form with its
	 * listeners. After that, both paths show the same notice dialog.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mManager = getSupportFragmentManager();
		final MainApplication mainapp = (MainApplication)getApplication();
		
		mContext  = this;

		// When the static service-end flag is set, the screen offers only a button that finishes
		// the activity; no login listeners are installed.
		if (MainApplication.mServiceEndFlg) {
			
			setContentView(R.layout.bookshelf_login_end);
			
			findViewById(R.id.topRightButton).setVisibility(View.INVISIBLE);
			View storeButton = findViewById(R.id.topLeftButton);
			storeButton.setVisibility(View.INVISIBLE);
			TextView categoryTitle = (TextView) findViewById(R.id.categoryTitle);
			categoryTitle.setText("");
			
			Button loginBtn= (Button)findViewById(R.id.endButton);
			
			loginBtn.setOnClickListener(new View.OnClickListener(){
				
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		} else {

			// Normal login form: header buttons are hidden and the title is set from resources.
			setContentView(R.layout.bookshelf_login);
			
			TextView categoryTitle = (TextView) findViewById(R.id.categoryTitle);
			categoryTitle.setText(getString(R.string.login_category_title));
			findViewById(R.id.topRightButton).setVisibility(View.INVISIBLE);
			View storeButton = findViewById(R.id.topLeftButton);
			storeButton.setVisibility(View.INVISIBLE);
	
			TextView linkString = (TextView) findViewById(R.id.forgetPasswordTextView);
			String forgetString = "<a href=\"http://www.yahoo.co.jp" + "\">" + getString(R.string.forget_password)
					+ "</a>";
			// The HTML anchor becomes a clickable span; LinkMovementMethod is what makes taps on
			// it open the link.
			Spanned forgetLink = Html.fromHtml(forgetString);
			linkString.setText(forgetLink);
			MovementMethod mMethod = LinkMovementMethod.getInstance();
			linkString.setMovementMethod(mMethod);
			
			
			//開発用
			
			final EditText loginEditText = (EditText) findViewById(R.id.loginEditText);
			final EditText passwordEditText = (EditText) findViewById(R.id.passwordEditText);			
			// Pre-fills the form from the development fields declared above.
			loginEditText.setText(mDevLoginId);
			passwordEditText.setText(mDevPassword);
			
			//パスワードからのEnter押下
			passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// Only the IME "Go" action starts a login; other editor actions fall through
					// to the return value below.
					if (actionId == EditorInfo.IME_ACTION_GO) {
						mUserId = ((SpannableStringBuilder) loginEditText.getText()).toString();
						mPassword = ((SpannableStringBuilder) passwordEditText.getText()).toString(); 
						// Selecting position 0 still yields shop "2", matching the spinner
						// listener; the input policy for that position is then reapplied before
						// the login check.
						if (spinner.getVisibility() == View.VISIBLE) {
							Button loginBtn = (Button)findViewById(R.id.loginButton);
							
							//未選択時はショップID 2 として扱う
							switch (spinner.getSelectedItemPosition()) {
							
							case 0:
								mShopId=Integer.toString(2);
								break;
								
							default:
								mShopId = Integer.toString(spinner.getSelectedItemPosition());
								break;
							}
							setEditTextPolicy((int)spinner.getSelectedItemPosition(),loginBtn);					
						}
						// ログイン開始
						if (spinner.getSelectedItemPosition() != 0) {
														
							// Unlike the login button, this path starts the chain only when a real
							// shop (not the prompt at position 0) is selected.
							fixScreen();
							ProgressDialogFragment dialog = new ProgressDialogFragment();
							Bundle args = new Bundle();
							args.putString("message",
									getString(R.string.common_message_connecting));
							dialog.setArguments(args);
							dialog.show(mManager, "progress");
							// Destroying loader 0 before initLoader makes each press send a new
							// launch request instead of reusing the last result.
							getSupportLoaderManager().destroyLoader(0);
							getSupportLoaderManager().initLoader(0, null, AppLaunchCallbacks);
						}
					}
					// Returning false leaves the editor action unconsumed, so the IME's default
					// handling still runs.
					return false;
				}
			});
							
			Button loginBtn = (Button)findViewById(R.id.loginButton);
			loginBtn.setOnClickListener(new View.OnClickListener(){
				
				@Override
				public void onClick(View v) {
					// Captures the form values into the shared fields that the loader callbacks
					// read.
					mUserId = ((SpannableStringBuilder) loginEditText.getText()).toString();
					mPassword = ((SpannableStringBuilder) passwordEditText.getText()).toString();

					
					if (spinner.getVisibility() == View.VISIBLE) {
						// The raw position is used here, so position 0 would give "0";
						// setEditTextPolicy disables this button when it applies position 0.
						mShopId = String.valueOf(spinner.getSelectedItemPosition());
					}
					
					// ログイン開始
					fixScreen();
					ProgressDialogFragment dialog = new ProgressDialogFragment();
					Bundle args = new Bundle();
					args.putString("message",
							getString(R.string.common_message_connecting));
					dialog.setArguments(args);
					dialog.show(mManager, "progress");
					// Same restart as the IME path: destroy then init loader 0 so a fresh request
					// runs.
					getSupportLoaderManager().destroyLoader(0);
					getSupportLoaderManager().initLoader(0, null, AppLaunchCallbacks);

				}
			});
			
			// Starts from the shop ID in the app's query parameters; a spinner selection
			// overwrites it when the listener fires.
			mShopId = mainapp.getQueryParams().getShopId();
			Button notLoginBtn = (Button) findViewById(R.id.notLoginButton);
			// Guest login runs no network request and saves nothing to a file; it sets an
			// in-memory "guest" login on shop "2", sets mode 0, tags the install as
			// "NoAffiliation" and finishes.
			notLoginBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					AuthenticateInfo guestInfo = new AuthenticateInfo();
					guestInfo.setDrmServerId("guest");
					guestInfo.setShopId("2");
					mainapp.setLoginInfo(guestInfo);
					mainapp.setExecMode(0);
					ParseInstallation currentInstallation = ParseInstallation.getCurrentInstallation();
					currentInstallation.put("shopid", "NoAffiliation");
					currentInstallation.put("drmserverid", "guest");
					currentInstallation.put("notificationSetteing", Utility.CommonMethod.NOTIFICATION_PREF_KEY2String(PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("checkbox_preference_notification", true)));
					currentInstallation.saveInBackground();
					finish();
				}
			});

			// Assigned after the listeners above are registered; they read this field only when
			// they fire, which is after onCreate has returned.
			spinner = (Spinner) findViewById(R.id.shopListView);

			// Each map's "title" value is bound to text_view1 of the row layout, in the order
			// getItemList builds it.
			SimpleAdapter adapter = new SimpleAdapter(getApplicationContext(),
					getItemList(), R.layout.login_list,
					new String[] { "title" },
					new int[] { R.id.text_view1 });

			spinner.setAdapter(adapter);
			spinner.setSelection(0);
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					Button loginBtn = (Button)findViewById(R.id.loginButton);
					ImageView mImageView = (ImageView) findViewById(R.id.imageLogo);

					// Maps the position to a shop ID (position 0 becomes "2") and picks the logo;
					// position 3 uses a different logo image.
					switch (position) {
					//未選択時はショップID 2 として扱う
					case 0: 
						mShopId = Integer.toString(2);
						mImageView.setImageResource(R.drawable.logo);
						break;						
					case 1:
						mShopId = Integer.toString(position);
						mImageView.setImageResource(R.drawable.logo);
						break;
					case 2:
						mShopId = Integer.toString(position);
						mImageView.setImageResource(R.drawable.logo);
						break;						
					case 3:
						mShopId = Integer.toString(position);
						mImageView.setImageResource(R.drawable.edionbooky_logo_186x68_);
						break;
					}
					
					// Reapplies length limits, input type and button state for the newly chosen
					// shop.
					setEditTextPolicy(position,loginBtn);




				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}

			});

		}
		
		// Shown on every onCreate, including the end-of-service screen; it cannot be cancelled,
		// and the OK button has no listener, so it only closes the dialog.
		AlertDialog.Builder errorDialogBuilder = new AlertDialog.Builder(this);
		errorDialogBuilder.setTitle(getString(R.string.app_title));
		errorDialogBuilder.setMessage("Booky for Leoplaceは"+
				"6月26日正午、Booky for WiMAXは6月30日正午でサービス終了予定です。"+
				"終了日時までにBooky Reader へのログイン、" +
				"及びコンテンツのダウンロードを完了させてください。"+
				"サービス終了後はログイン及びコンテンツのダウンロードは出来なくなります。"+
				"詳しくは各Bookyサイトをご確認お願いいたします。");
		 
		//OKボタン
		errorDialogBuilder.setPositiveButton(getString(R.string.ErrorMsgNGCopy), null);

	    // ダイアログ
	    errorDialogBuilder.setCancelable(false);
	    AlertDialog errorDialog = errorDialogBuilder.create();
	    errorDialog.show();			
						

	}
	
	
    /**
     * 作成/再開時処理
     */
    @Override
    public void onResume() {
    	// Checks storage writability each time the activity resumes, so a permission change made
    	// in Settings is picked up.
    	super.onResume();
    	Boolean isCanWrite = Utility.CommonMethod.isSdCanWrite(this);
    	int sdk = android.os.Build.VERSION.SDK_INT;
    	if (!isCanWrite) {
    		// Below SDK 23 permissions cannot be requested at runtime, so an error dialog that
    		// finishes the activity is shown instead.
    		if(sdk < 23) {
    			 // 書き込み権限が無い場合のエラーメッセージを表示
    			sdAccessErrorDialog(getString(R.string.ErrorMsg_2002));
    		}
    		//権限を要求していなかったら
    		else if (!MainApplication.mPermissionFlg) {
    			
    			// The static flag is set before requesting so the resume that follows the
    			// permission prompt does not ask again.
    			MainApplication.mPermissionFlg = true;
    			
    	    	SharedPreferences sp;
    	    	sp = PreferenceManager.getDefaultSharedPreferences(this);
    	    	// 書き込み権限を初回起動で要求したかチェック
    	    	if (sp.getInt("InitStatePermission", 0) == 0) {
    	            // The first request (preference still 0) also asks for GET_ACCOUNTS; later
    	            // requests ask only for the two storage permissions. All use request code 0.
    	            requestPermissions(
    	            		new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
    			            			   Manifest.permission.WRITE_EXTERNAL_STORAGE,
    			            			   Manifest.permission.GET_ACCOUNTS
    	            					  	},
    	                    0);    		
    	    	}else {
	            requestPermissions(
	            		new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
	            			   Manifest.permission.WRITE_EXTERNAL_STORAGE,
	            					  	},
	                    0);    		
    	    	}

	        }
    	}

    }
	
	
    /**
     * Records in preferences that a request has been made (commit writes synchronously), then acts
     * on the result for request code 0.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	
    	SharedPreferences sp;
    	sp = PreferenceManager.getDefaultSharedPreferences(this);
    	sp.edit().putInt("InitStatePermission", 1).commit();
    	
        switch (requestCode) {
            case 0: {
                // Only the first result, READ_EXTERNAL_STORAGE, decides the outcome: granted
                // clears the flag so the next resume can re-check, denied keeps it set and
                // finishes.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	MainApplication.mPermissionFlg = false;
                } else {
                	
                	MainApplication.mPermissionFlg = true;
                	this.finish();
                }
                return;
            }
        }
    }	
    

	
    /**
     * sdカードの書き込みチェック失敗のダイアログを表示します。
     * @param String Msg 表示メッセージ
     */
    public void sdAccessErrorDialog(final String Msg) {
 		// Builds a non-cancellable dialog whose OK button finishes the activity.
 		AlertDialog.Builder errorDialogBuilder = new AlertDialog.Builder(this);
		errorDialogBuilder.setTitle(getString(R.string.app_title));
		errorDialogBuilder.setMessage(Msg);
		errorDialogBuilder.setNegativeButton(getString(R.string.ErrorMsgOk), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		
    	int sdk = android.os.Build.VERSION.SDK_INT;
    	// On SDK 23+, a message ending with ErrorMsg_2004 is replaced by ErrorMsg_2004_6, and a
    	// second button is added that opens this app's system settings page.
    	if(sdk >= 23 && Msg.endsWith(getString(R.string.ErrorMsg_2004))){
    		
			errorDialogBuilder.setMessage(getString(R.string.ErrorMsg_2004_6));
			errorDialogBuilder.setPositiveButton(getString(R.string.ErrorMsgGotoSetting), new DialogInterface.OnClickListener() {
				
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent();
			        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			        intent.setData(Uri.parse("package:" + "jp.norvemex.sysalor.bookshelf"));
			        startActivity(intent);
			        finish();
			        // After opening the settings page and finishing, the process is ended so the
			        // app starts cleanly after the user returns.
			        System.exit(0);
				}
			});
			
    	}
    	
		errorDialogBuilder.setCancelable(false);
		AlertDialog errorDialog = errorDialogBuilder.create();
		errorDialog.show();
    }

	/**
	 * IDとパスワード入力時のフォーカスごとの処理
	 * @param int shopid ショップID
	 * @param Button loginBtn 決定ボタン
	 *  
	 */
	
	public void setEditTextPolicy(int shopid, Button loginBtn) {

		// Current text is read before the new filters are applied, so text longer than the new
		// limits can be cleared below.
		final EditText loginEditText = (EditText) findViewById(R.id.loginEditText);
		SpannableStringBuilder sb = (SpannableStringBuilder) loginEditText.getText();
		String strid = sb.toString();
		final EditText passwordEditText = (EditText) findViewById(R.id.passwordEditText);
		SpannableStringBuilder sb2 = (SpannableStringBuilder) passwordEditText.getText();
		String strpass = sb2.toString();
		
		//ログインID文字数制限
		InputFilter[] _inputFilter_id = new InputFilter[1];
		//パスワード文字数制限
		InputFilter[] _inputFilter_pass = new InputFilter[1];

		// Each shop has its own limits and button rule. Example: switching from shop 2 to shop 1
		// with a 12-character ID clears both fields, because 12 exceeds the new 11-character
		// limit.
		switch (shopid) {

		case 0://選択してください(読み取り時のログイン画面)
			// Prompt position: 256-character email-style ID, 16-character password, and the login
			// button disabled.
			_inputFilter_id[0] = new InputFilter.LengthFilter(256);
			loginEditText.setFilters(_inputFilter_id);
			loginEditText.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

			_inputFilter_pass[0] = new InputFilter.LengthFilter(16);
			passwordEditText.setFilters(_inputFilter_pass);

			if (strid.length() > 256 || strpass.length() > 16) {
				loginEditText.getEditableText().clear();
				passwordEditText.getEditableText().clear();
			}
			loginBtn.setEnabled(false);
			break;

		case 1:	// レオパレス
			
			
			// Shop 1 accepts an ID of at most 11 characters as plain text and a password of up to
			// 256 characters.
			_inputFilter_id[0] = new InputFilter.LengthFilter(11);
			loginEditText.setFilters(_inputFilter_id);
			loginEditText.setInputType(InputType.TYPE_CLASS_TEXT);
			
            /**
             * パスワード入力制限
             */

			_inputFilter_pass[0] = new InputFilter.LengthFilter(256);
		    passwordEditText.setFilters(_inputFilter_pass);
		    
		    passwordEditText.addTextChangedListener(new TextWatcher() {  
		        @Override  
		        public void onTextChanged(CharSequence s, int start, int before, int count) {  
		            //入力があるかどうか判定
		            if (s.toString().length() >= 0) {  
		                loginBtn.setEnabled(true); 
		            } else {  
		                loginBtn.setEnabled(false);  
		            }  
		        }  
		        @Override  
		        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}  
		        @Override  
		        public void afterTextChanged(Editable s) {}  
		    });			
			
			if (strid.length() > 11 || strpass.length() > 256){
				loginEditText.getEditableText().clear();
				passwordEditText.getEditableText().clear();
			}
			// The button is enabled right away for shop 1, with no length check on the current
			// password.
			loginBtn.setEnabled(true);  

			break;
			
		case 2:	// 一般
				
			// Shop 2 uses the same limits as the prompt position, but enables the button based on
			// password length.
			_inputFilter_id[0] = new InputFilter.LengthFilter(256);
			loginEditText.setFilters(_inputFilter_id);
			loginEditText.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

			_inputFilter_pass[0] = new InputFilter.LengthFilter(16);
			passwordEditText.setFilters(_inputFilter_pass);

		    // Enables the button only at 8 or more password characters: 7 characters keep it
		    // disabled, 8 enable it.
		    passwordEditText.addTextChangedListener(new TextWatcher() {  
		        @Override  
		        public void onTextChanged(CharSequence s, int start, int before, int count) {  
		            //８桁以上入力されたかどうか判定
		            if (8 <= s.toString().length()) {  
		                loginBtn.setEnabled(true);  
		            } else {  
		                loginBtn.setEnabled(false);  
		            }  
		        }  
		        @Override  
		        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}  
		        @Override  
		        public void afterTextChanged(Editable s) {}  
		    });			
			

			if (strid.length() > 256 || strpass.length() > 16) {
				loginEditText.getEditableText().clear();
				passwordEditText.getEditableText().clear();
			}
			// Applies the same 8-character rule to the password already in the field, since the
			// watcher runs only on later edits.
			if(8 <= passwordEditText.getText().length()){
				loginBtn.setEnabled(true);  				
			}else {
				loginBtn.setEnabled(false);  					
			}
			break;
		case 3:
			// Shop 3 allows up to 10000 characters in both fields, with plain text input for the
			// ID.
			_inputFilter_id[0] = new InputFilter.LengthFilter(10000);
			loginEditText.setFilters(_inputFilter_id);
			loginEditText.setInputType(InputType.TYPE_CLASS_TEXT);

			_inputFilter_pass[0] = new InputFilter.LengthFilter(10000);
		    passwordEditText.setFilters(_inputFilter_pass);
			
		    passwordEditText.addTextChangedListener(new TextWatcher() {  
		        @Override  
		        public void onTextChanged(CharSequence s, int start, int before, int count) {  
		            //入力があるかどうか判定
		            if (s.toString().length() >= 0) {  
		                loginBtn.setEnabled(true);  
		            } else {  
		                loginBtn.setEnabled(false);  
		            }  
		        }  
		        @Override  
		        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}  
		        @Override  
		        public void afterTextChanged(Editable s) {}  
		    });			

			if (strid.length() > 10000 || strpass.length() > 10000) {
				loginEditText.getEditableText().clear();
				passwordEditText.getEditableText().clear();
			}
			if(passwordEditText.getText().length() >= 0){
				loginBtn.setEnabled(true);  				
			}else {
				loginBtn.setEnabled(false);  					
			}
			break;
		}
		
		
	}
	
	/**
	 * Back shows the exit confirmation instead of closing the screen; returning without calling
	 * super keeps the default back handling from running.
	 */
	@Override  
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
	    // バックキーのイベント  
	    if (keyCode == KeyEvent.KEYCODE_BACK) {  
	    	createConfirmEndDialog(mContext);
		    return false;        
	    }  
	    // 他のキーのイベント  
	    return super.onKeyDown(keyCode, event);  
	}


	/**
	 * Builds one map per shop label under the key "title", in array order, so list index equals
	 * spinner position.
	 */
	private ArrayList<HashMap<String, String>> getItemList() {
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> item;

		for (int i = 0; i < shops.length; i++) {
			item = new HashMap<String, String>();
			item.put("title", shops[i]);
			list.add(item);
		}

		return list;
	}
	
	
    /**
     * Returns the installed versionName, or "0.0.0" if the package lookup throws.
     */
    private String getLocalAppVersion(){
    	String s ="0.0.0";
		PackageManager packageManager = null;
		PackageInfo packageInfo = null;
		try {
			packageManager = getPackageManager();
			packageInfo = packageManager.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
			s = packageInfo.versionName;
		} catch (Exception e) {
				
		}
    
    
    	return s;
    	
    }

    /**
     * Returns 0, 1 or 2 from the first three dot-separated parts, each compared as a string. Both
     * inputs need at least three parts, or the index access throws.
     */
    private int compareAppVersion(String localVer, String serverVer){
    	
    	mLog.debug("アプリ起動API：バージョン比較 "+localVer+"<->"+serverVer);
    	int tmpmode = 0;
    	  	
    	
		String[] localversion = localVer.split("\\.");
		for (int i= 0; localversion.length > i; i++ ) {
			mLog.warn("アプリ起動API：バージョン(localVer)"+localversion[i]);
		}
		
		String[] serverversion = serverVer.split("\\.");
		for (int i= 0; serverversion.length > i; i++ ) {
			mLog.warn("アプリ起動API：バージョン(localversion)"+serverversion[i]);
		}
    	
		// If the major and minor parts are both at least the server's, the result is 1 only when
		// the patch is lower; otherwise the result is 2. Example: "1.2.3" against "1.2.3" gives 0.
		if (localversion[0].compareTo(serverversion[0]) >= 0 &&
				localversion[1].compareTo(serverversion[1]) >= 0) {
			if (localversion[2].compareTo(serverversion[2]) < 0) {
								
				tmpmode = 1;
			}
							
		}else
		{ tmpmode = 2;
		}
		
		
		return tmpmode;
		
    }
    

    /**
     * ユーザ鍵保存失敗のダイアログを表示します。
     * @param String Msg 表示メッセージ
     */
	public void UserKeySavingErrorDialog(Context context, final String Msg) {
		// Non-cancellable; OK sets exec mode 99 and then finishes the activity.
		AlertDialog.Builder errorDialogBuilder = new AlertDialog.Builder(context);
		errorDialogBuilder
				.setTitle(context.getString(R.string.app_title));
		errorDialogBuilder.setMessage(Msg);
		errorDialogBuilder.setPositiveButton(context.getString(R.string.ErrorMsgOk),
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((MainApplication)getApplication()).setExecMode(99);
						finish();
						
					}
				});
		errorDialogBuilder.setCancelable(false);
		AlertDialog errorDialog = errorDialogBuilder.create();
		errorDialog.show();
	}
	
	/**
	 * Does nothing when no fragment is tagged "progress", so it can be called on every error path.
	 */
	private void closeProgress() {
		ProgressDialogFragment dialog = (ProgressDialogFragment) mManager
				.findFragmentByTag("progress");
		if (dialog != null) {
			dialog.onDismiss(dialog.getDialog()); 
		}		
	}
	
	
	  

	  /**
	   * Locks the current orientation, including reversed variants on SDK 9 and above, so the
	   * screen stays fixed while a request runs. Example: landscape at ROTATION_270 becomes
	   * REVERSE_LANDSCAPE.
	   */
	  public void fixScreen(){
	    Configuration config = getResources().getConfiguration();
	    // 現在利用している向きを取得する
	    WindowManager wManager = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
	    Display disp = wManager.getDefaultDisplay();
	    int rotation = disp.getRotation();
	    // リバースランドスケープ/ポートレートの判定
	    boolean use_reverse_mode = false;
	    if(android.os.Build.VERSION.SDK_INT >= 9){
	      // Android 2.3 or later
	      use_reverse_mode = rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270;
	    }
	    int orientation_info;
	    // 向きを設定する
	    if (config.orientation == Configuration.ORIENTATION_LANDSCAPE){
	      if(use_reverse_mode){
	        // ランドスケープ/リバース
	          orientation_info = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
	      }else{
	        // ランドスケープ
	        orientation_info = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
	      }
	    }else{
	      if(use_reverse_mode){
	        // ポートレート/リバース（Android 2.3以降）
	        orientation_info = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
	      }else{
	        // ポートレート
	        orientation_info = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	      }
	    }
	    setRequestedOrientation(orientation_info);
	  }
	  
	  
	  /**
	   * Returns orientation control to the user's setting; it is called on every path that ends
	   * the request chain without finishing.
	   */
	  public void unfixScreen(){
	    // 向き固定を解除
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
	  }
	  
	  /**
	   * Yes sets exec mode 99 and finishes; No only closes the dialog. Unlike the error dialogs,
	   * this one can be cancelled.
	   */
	  public void createConfirmEndDialog (Context context) {
		  
		  AlertDialog.Builder confirmEndDialogBuilder = new AlertDialog.Builder(context);
		  confirmEndDialogBuilder.setTitle(context.getString(R.string.app_title));
			confirmEndDialogBuilder.setMessage(context.getString(R.string.confirm_end_app));
			confirmEndDialogBuilder.setPositiveButton(context.getString(R.string.hai),
					new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							((MainApplication)getApplication()).setExecMode(99);
							finish();
						}
					});
			confirmEndDialogBuilder.setNegativeButton(context.getString(R.string.iie),
					new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			confirmEndDialogBuilder.setCancelable(true);
			AlertDialog errorDialog = confirmEndDialogBuilder.create();
			errorDialog.show();					
		  
	  }
	
	/*ダイアログフラグメント*/

	/**
	 * 通信中に表示するダイアログです。
	 */
	public static class ProgressDialogFragment extends DialogFragment {
		/**
		 * プログレスダイアログを生成して戻します。<P>
		 * 
		 */

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// The message is fixed here; the "progress" tag given when the fragment is shown is
			// what closeProgress uses to find it.
			ProgressDialog dialog = new ProgressDialog(getActivity());
			dialog.setMessage("初期化処理中");
			return dialog;
		}

	}

}
