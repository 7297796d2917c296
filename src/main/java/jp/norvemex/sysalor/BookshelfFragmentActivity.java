/*
 * Hosts the bookshelf screens as fragments placed in the activity's content area, picking one from
 * the "PAGE" extra on first creation, or forwarding at once to MainActivity when the intent
 * carries "toLogin". Back and menu keys are routed by looking fragments up by the tag strings
 * given in onCreate, so those tags and the lookups must stay in step. Leaving the app runs through
 * an application-level flag: the confirmation dialog sets it before finishing, and onDestroy reads
 * it to stop the download service and end the process. Permission results are passed on to added
 * BookshelfBaseFragment instances, and two helpers check the device's automatic time setting and
 * offer to open the date settings.
 */
package jp.norvemex.sysalor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.List;

import jp.norvemex.sysalor.bookshelf.R;

public class BookshelfFragmentActivity extends FragmentActivity {
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportLoaderManager();
        Intent incomingIntent = getIntent();
        // "toLogin" is checked before the saved state, so the forward happens even on recreation;
        // finish() keeps this activity from staying under the login screen.
        if(incomingIntent.hasExtra("toLogin")){
    		//ログイン画面へ遷移
    		Intent intent = new Intent(this,MainActivity.class);
    		intent.putExtra("NO_SPLASH", true);
			// CLEAR_TOP drops any activities above an existing MainActivity in the task;
			// "NO_SPLASH" and "toLogin" are handed on to it.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("toLogin", true);
			startActivity(intent);
			//アニメーション無し
			overridePendingTransition(0,0);
			finish();
    	}else if (savedInstanceState == null) {
			Intent i = getIntent();
			// Defaults: a missing PAGE gives 0 (top) and a missing IS_GRID gives true; USERNAME
			// may be null and is put in the bundle unchanged.
			int page = i.getIntExtra("PAGE", 0);
			String userName = i.getStringExtra("USERNAME");
			boolean isGrid = i.getBooleanExtra("IS_GRID",true);
			
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			
			//Fragmentに渡すBundleを生成する
			Bundle bundle = new Bundle();
			bundle.putString("userName", userName);
			bundle.putBoolean("isGrid",isGrid);
			
			// Pages are 0 top, 1 recommend, 2 recent, 3 downloaded, 4 group list, 6 search and 7
			// downloaded edit; 5 or any other value falls to the default, so PAGE=5 opens
			// BookshelfTopFragment under the tag "BookshelfTopFragment".
			switch(page){
				case 4:
					//グループ一覧
					BookshelfGroupListFragment groupListFragment = new BookshelfGroupListFragment();
					groupListFragment.setArguments(bundle);
					// Each tag string here is the key that onBackPressed and onKeyDown look up, so
					// renaming one breaks key handling for that screen.
					transaction.replace(android.R.id.content, groupListFragment,"BookshelfGroupListFragment");
					transaction.commit();
					break;
				case 0:
					//トップ
					BookshelfTopFragment topFragment = new BookshelfTopFragment();
					topFragment.setArguments(bundle);
					transaction.replace(android.R.id.content, topFragment,"BookshelfTopFragment");
					transaction.commit();
					break;
				case 2:
					//最近読んだ商品
					BookshelfRecentFragment recentlyFragment = new BookshelfRecentFragment();
					recentlyFragment.setArguments(bundle);
					transaction.replace(android.R.id.content, recentlyFragment,"BookshelfRecentFragment");
					transaction.commit();
					break;
				case 3:
					//ダウンロード済一覧
					BookshelfDownloadedFragment downloadedFragment = new BookshelfDownloadedFragment();
					downloadedFragment.setArguments(bundle);
					transaction.replace(android.R.id.content,downloadedFragment,"BookshelfDownloadedFragment");
					transaction.commit();
					break;
				case 1:
					//おすすめ
					BookshelfRecommendFragment recommendFragment = new BookshelfRecommendFragment();
					recommendFragment.setArguments(bundle);
					transaction.replace(android.R.id.content, recommendFragment,"BookshelfRecommendFragment");
					transaction.commit();
					break;
				case 6:
					//商品探す
					BookshelfSearchFragment searchFragment = new BookshelfSearchFragment();
					searchFragment.setArguments(bundle);
					transaction.replace(android.R.id.content, searchFragment,"BookshelfSearchFragment");
					transaction.commit();
					break;
				case 7:
					//ダウンロード済編集
					bundle.putInt("sortType", 2);
					bundle.putInt("sortDir", 5);
					
					BookshelfDownloadedEditFragment bookshelfDownloadedEditFragment = new BookshelfDownloadedEditFragment();
					bookshelfDownloadedEditFragment.setArguments(bundle);
					transaction.replace(android.R.id.content, bookshelfDownloadedEditFragment,"BookshelfDownloadedEditFragment");
					// Only this page is put on the back stack, but onBackPressed handles its tag
					// itself and does not call the default pop.
					transaction.addToBackStack(null);
					transaction.commit();
					break;
				default:
					//トップ
					BookshelfTopFragment defaultFragment = new BookshelfTopFragment();
					defaultFragment.setArguments(bundle);
					transaction.replace(android.R.id.content, defaultFragment,"BookshelfTopFragment");
					transaction.commit();
					break;
			}
        }
    }
	
	@Override
    protected void onStart() {
        // activityStart here and activityStop in onStop must stay paired so the tracker sees each
        // visible period.
        super.onStart();
        //EasyTrackerに送信
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		//EasyTrackerに送信
		EasyTracker.getInstance(this).activityStop(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The flag is true only after the exit dialog's positive button, so a destroy from
		// rotation or a normal finish skips the shutdown below.
		MainApplication mainapp = (MainApplication)getApplication();
		boolean isExit = mainapp.isExitApplication();
		//アプリを終了する場合　
		if(isExit){
			Intent intentDownloadService = mainapp.getIntentDownloadService();
			if(intentDownloadService != null){
				stopService(intentDownloadService);
				// The reference is cleared so a later destroy does not try to stop the same
				// service again.
				mainapp.setIntentDownloadService(null);
			}
			// Ends the whole process, not just this activity, after super.onDestroy has run.
			System.exit(0);
		}
	}

	/**
	 * パーミッション要求の結果を表示中のBookshelfBaseFragmentに渡す
	 * （support-v4 19.1.0 のFragmentには onRequestPermissionsResult が無いため）
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// getFragments can return null when nothing has been added. Every added
		// BookshelfBaseFragment gets the result, not just the one that asked, so each must check
		// requestCode itself.
		List<Fragment> fragments = getSupportFragmentManager().getFragments();
		if (fragments == null) {
			return;
		}
		for (Fragment f : fragments) {
			if (f instanceof BookshelfBaseFragment && f.isAdded()) {
				((BookshelfBaseFragment) f).onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
	}
	/**
	 *バックキー押下処理
	 */
	public void onBackPressed() {
		// Stays false when no known fragment took the key, and then the default back handling
		// runs.
		boolean existFragment = false;
		
		// Tags are tested in a fixed priority order and only the first match acts. The edit
		// screens (top edit under "BookshelfEditBaseFragment", group list edit, each group edit)
		// have empty branches that leave the flag false, so the default back handling pops or
		// finishes for them.
		Fragment f = getSupportFragmentManager().findFragmentByTag("BookshelfSearchFragment");
		if(f instanceof BookshelfSearchFragment) {
			existFragment = true;
			// setBackKey returns true when the fragment handled the key itself; false means
			// nothing was left to close, so the exit confirmation is shown.
			boolean isClose = ((BookshelfSearchFragment) f).setBackKey();
			if(!isClose){
				createConfirmEndDialog(this);	
			}
		}else if(getSupportFragmentManager().findFragmentByTag("BookshelfEditBaseFragment") instanceof BookshelfTopEditFragment) {
			
		}else{
			f = getSupportFragmentManager().findFragmentByTag("BookshelfDownloadedEditFragment");
			if(f instanceof BookshelfDownloadedEditFragment) {
				existFragment = true;
				boolean isClose = ((BookshelfDownloadedEditFragment) f).setBackKey();
				if(!isClose){
					createConfirmEndDialog(this);	
				}
			}else{
				f = getSupportFragmentManager().findFragmentByTag("BookshelfGroupListEditFragment");
				if(f instanceof BookshelfGroupListEditFragment) {
					
				}else{				
					f = getSupportFragmentManager().findFragmentByTag("BookshelfEachGroupEditFragment");
					if(f instanceof BookshelfEachGroupEditFragment) {
						
					}else{
						f = getSupportFragmentManager().findFragmentByTag("BookshelfTopFragment");
						if(f instanceof BookshelfTopFragment) {
							existFragment = true;
							boolean isClose = ((BookshelfTopFragment) f).setBackKey();
							if(!isClose){
								createConfirmEndDialog(this);	
							}
							
						}else{
							f = getSupportFragmentManager().findFragmentByTag("BookshelfRecommendFragment");	
							if(f instanceof BookshelfRecommendFragment) {
								existFragment = true;
								boolean isClose = ((BookshelfRecommendFragment) f).setBackKey();
								if(!isClose){
									createConfirmEndDialog(this);	
								}
							}else{
								f = getSupportFragmentManager().findFragmentByTag("BookshelfRecentFragment");	
								if(f instanceof BookshelfRecentFragment) {
									existFragment = true;
									boolean isClose = ((BookshelfRecentFragment) f).setBackKey();
									if(!isClose){
										createConfirmEndDialog(this);	
									}
									
								}else{
									f = getSupportFragmentManager().findFragmentByTag("BookshelfDownloadedFragment");	
									if(f instanceof BookshelfDownloadedFragment) {
										existFragment = true;
										boolean isClose = ((BookshelfDownloadedFragment) f).setBackKey();
										if(!isClose){
											createConfirmEndDialog(this);	
										}
										
									}else{
										f = getSupportFragmentManager().findFragmentByTag("BookshelfGroupListFragment");	
										if(f instanceof BookshelfGroupListFragment) {
											existFragment = true;
											// The group list uses two stages: a back press first
											// closes any open dialog, then the drawer, and asks to
											// exit only when neither was open.
											boolean existDialog = ((BookshelfGroupListFragment) f).setBackKey();
											if(!existDialog){
												boolean isClose = ((BookshelfGroupListFragment) f).closeDrawer();
												if(!isClose){
													createConfirmEndDialog(this);	
												}
											}
										}
									}	
								}	
							}
						}
					}
				}
			}
		}
		
		if(!existFragment){
			super.onBackPressed(); 
		}

	}
	
	/**
	 *メニューキー押下処理
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Unlike the back key, every tag is tested here rather than stopping at the first match,
		// so each fragment present gets setMenuKey. True is returned when one took the key.
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			
			boolean existFragment = false;
			Fragment fragment = getSupportFragmentManager().findFragmentByTag("BookshelfTopFragment");
			if(fragment instanceof BookshelfTopFragment) {
				((BookshelfTopFragment) fragment).setMenuKey();
				existFragment = true;
			}
			fragment = getSupportFragmentManager().findFragmentByTag("BookshelfRecommendFragment");
			if(fragment instanceof BookshelfRecommendFragment) {
				((BookshelfRecommendFragment) fragment).setMenuKey();
				existFragment = true;
			}
			fragment = getSupportFragmentManager().findFragmentByTag("BookshelfRecentFragment");
			if(fragment instanceof BookshelfRecentFragment) {
				((BookshelfRecentFragment) fragment).setMenuKey();
				existFragment = true;
			}
			fragment = getSupportFragmentManager().findFragmentByTag("BookshelfDownloadedFragment");
			if(fragment instanceof BookshelfDownloadedFragment) {
				((BookshelfDownloadedFragment) fragment).setMenuKey();
				existFragment = true;
			}
			fragment = getSupportFragmentManager().findFragmentByTag("BookshelfGroupListFragment");
			if(fragment instanceof BookshelfGroupListFragment) {
				((BookshelfGroupListFragment) fragment).setMenuKey();
				existFragment = true;
			}
			if(!existFragment){
				result = super.onKeyDown(keyCode, event);
			}

		}else{
			// Keys other than MENU always get the default handling.
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	
	/**
	 * アプリ終了確認
	 * @param context
	 */
	public void createConfirmEndDialog(Context context) {
	    // Confirms leaving the app. "No" does nothing, and the dialog can be cancelled with back,
	    // which also does nothing.
	    AlertDialog.Builder confirmEndDialogBuilder = new AlertDialog.Builder(context);
	    confirmEndDialogBuilder.setTitle(context.getString(R.string.app_title));
	    confirmEndDialogBuilder.setMessage(context.getString(R.string.confirm_end_app));
	    
	    confirmEndDialogBuilder.setPositiveButton(context.getString(R.string.hai),
		        new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            	((MainApplication)getApplication()).setIsExitApplication(true);
		            	finish();
		            }
	    });
	    confirmEndDialogBuilder.setNegativeButton(context.getString(R.string.iie),
	            new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                }
	    });
	    confirmEndDialogBuilder.setCancelable(true);
	    AlertDialog errorDialog = confirmEndDialogBuilder.create();
	    errorDialog.show();

	}
	
	/**
	 * 自動時刻設定状態取得
	 */
	public boolean getAutoState() {
		// Starts true and stays true if the setting cannot be read, so a missing value is treated
		// as automatic time being on.
		boolean flg = true;
 		try {
 			// From API 17 the setting is read under the Settings.Global name; a stored value of 0
 			// or below counts as off.
 			if(Build.VERSION.SDK_INT  >= Build.VERSION_CODES.JELLY_BEAN_MR1){
				if(Settings.System.getInt(getContentResolver(), Settings.Global.AUTO_TIME) <= 0){
					flg = false;
				}
 			}else{
 				if(Settings.System.getInt(getContentResolver(), Settings.System.AUTO_TIME) <= 0){
					flg = false;
	 			}
 			}
		} catch (Settings.SettingNotFoundException e) {
		}
		return flg;
	}
	
	/**
	 * 自動時刻設定されていない場合の処理
	 */
	public void autoTimeErrorDialog(String Msg){
		
	    // Shows the caller's message and cannot be cancelled, so the user must pick one of the two
	    // buttons; the negative button only closes the dialog.
	    AlertDialog.Builder errorDialogBuilder = new AlertDialog.Builder(this);
	    errorDialogBuilder.setTitle(getString(R.string.app_title));
	    errorDialogBuilder.setMessage(Msg);
	    errorDialogBuilder.setNegativeButton(getString(R.string.ErrorMsgNG_autotime),
	          new DialogInterface.OnClickListener() {
	              public void onClick(DialogInterface dialog, int which) {
	              }
	    });
	    errorDialogBuilder.setPositiveButton(getString(R.string.ErrorMsgOk_autotime),
	      new DialogInterface.OnClickListener() {
	          public void onClick(DialogInterface dialog, int which) {

	          	//　端末の自動時刻合わせの画面を表示（日付設定画面）
	          	Intent intent = new Intent(Settings.ACTION_DATE_SETTINGS);
	          	startActivity(intent);
	          	// Passing 0 for both animations turns off the transition, as in onCreate's forward
	          	// to MainActivity.
	          	overridePendingTransition(0,0);
	          }
	    });
	    errorDialogBuilder.setCancelable(false);
	    AlertDialog errorDialog = errorDialogBuilder.create();
	    errorDialog.show();
	}
}
