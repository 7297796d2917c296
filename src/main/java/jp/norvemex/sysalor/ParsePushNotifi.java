/*
 * Receives a push broadcast, parses the JSON payload from the "com.parse.Data" extra, and copies
 * its fields into an Intent as string extras. onReceive passes that Intent first to showAlert and
 * then to addNotification. Each of those re-reads the notification preference, writes it to the
 * current Parse installation, and acts only when the preference is on, which it is by default. The
 * "l" field is a bit mask: bit 2 opens the alert activity, bit 1 posts a status-bar notification,
 * and bit 4 turns "u" from a full address into a path joined to a shop-specific base URL when the
 * notification is tapped.
 */
package jp.norvemex.sysalor;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.parse.ParseAnalytics;
import com.parse.ParseInstallation;

import java.util.List;

import jp.norvemex.sysalor.bookshelf.R;
import jp.norvemex.sysalor.util.CustomException;
import jp.norvemex.sysalor.util.FileIO;
import jp.norvemex.sysalor.util.Utility;

import org.json.JSONException;
import org.json.JSONObject;

//プッシュ通知受信用
public class ParsePushNotifi extends BroadcastReceiver {
	/**
	 * Preference key read by both showAlert and addNotification; a missing key counts as enabled.
	 */
	public static final String NOTIFICATION_PREF_KEY = "checkbox_preference_notification";

	/**
	 * Bit values tested against the integer in "l", which may combine them; for example 5 means
	 * notification plus URL editing, with no alert.
	 */
	private static final int NOTI_LEVEL_NOTIFICATION = 1;
	private static final int NOTI_LEVEL_ARART = 2;
	private static final int NOTI_LEVEL_EDITURL = 4;

	//プッシュ通知の受信
	public void onReceive(Context context, Intent intent) 
	{
		Log.i("Parse", "onReceive Parse");
		
		JSONObject json;
        try {
            // Track app opens.
            ParseAnalytics.trackAppOpened(intent);
            String mess = intent.getExtras().getString("com.parse.Data");
            Log.i("Parse ", mess);

            json = new JSONObject(mess);

            Intent newalertIntent = new Intent(context, RmcBookShelfAlertActivity.class);
            
            
            // "i" and "m" are optional: a missing key leaves an empty string instead of aborting
            // the whole push.
            String tmpimgurl = "";
            try{
                tmpimgurl = json.getString("i");
            }
            catch(JSONException e){
            }
            newalertIntent.putExtra("i", tmpimgurl);
            
            String tmpmessage = "";
            try{
                tmpmessage = json.getString("m");
            }
            catch(JSONException e){
            }
            newalertIntent.putExtra("m", tmpmessage);

            // "alert", "u" and "l" are required: getString throws JSONException for a missing key,
            // which jumps to the catch below, so neither the alert nor the notification is
            // produced.
            newalertIntent.putExtra("alert", json.getString("alert"));
            newalertIntent.putExtra("u", json.getString("u"));
            newalertIntent.putExtra("l", json.getString("l"));
            
            //URLをユーザに編集させるか？
            int tmplevel = Integer.parseInt( json.getString("l") );
            String tmpurledit;
            if((tmplevel & NOTI_LEVEL_EDITURL ) != 0)
            {
            	tmpurledit = "1";
            }
            else
            {
            	tmpurledit = "0";
            }
            newalertIntent.putExtra("e", tmpurledit);
            
            //1.アラート画面を表示
            showAlert(context, newalertIntent);
            //2.通知領域へ情報を設定
            addNotification(context, newalertIntent);
          
        } catch (JSONException e) {
            Log.e("Parse", e.getMessage(), e);
        }
		
	}
	
	//アラート画面を表示
	public void showAlert( Context context, Intent intent )
	{
		Log.d("Booky", "push notification >> showAlert()");
		if ( context == null || intent == null ) return;
		if ( intent.getExtras() == null ) return;
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        //Parseの設定情報を更新
		String pkeyString = NOTIFICATION_PREF_KEY;
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
    	// Writes the current switch state onto the installation on every push, saved in the
    	// background so the receiver does not wait on the network.
    	installation.put("notificationSetteing", Utility.CommonMethod.NOTIFICATION_PREF_KEY2String(sharedPref.getBoolean( pkeyString, true )));
		installation.saveInBackground();

		int level;

		//1.スイッチがONかチェック
		if(sharedPref.getBoolean( pkeyString, true ))
		{
			Log.d("Booky", "push notification setting " + sharedPref.getBoolean( pkeyString, true ));
			
			//2.メッセージのレベルを取得
			level = Integer.parseInt( intent.getExtras().getString("l") );
			Log.d("Booky", "push msg level(msg)=" + level);
			
			//アラート表示指定か？
			if ( ( level & NOTI_LEVEL_ARART ) != 0 ) //ビットフラグAND演算
			{
				//3.アラート画面を表示
				Intent alertIntent = new Intent(context, RmcBookShelfAlertActivity.class);
				alertIntent.putExtra("i", intent.getExtras().getString("i"));
				alertIntent.putExtra("m", intent.getExtras().getString("m"));
				alertIntent.putExtra("alert", intent.getExtras().getString("alert"));
				alertIntent.putExtra("u", intent.getExtras().getString("u"));
				alertIntent.putExtra("e", intent.getExtras().getString("e"));
				alertIntent.putExtra("l", intent.getExtras().getString("l"));
				// NEW_TASK is needed because a receiver context has no activity task; NO_HISTORY
				// and EXCLUDE_FROM_RECENTS keep the alert out of the back stack and the recents
				// list.
				alertIntent.setFlags( Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS );
				context.startActivity(alertIntent);
			}
		}
	}
	
	//通知の生成
	 private Notification generateNotification(Context context, Bundle extras) {
			Log.d("Booky", "push notification >> generateNotification()");
		 // Icon and app label stay 0 and "" if the package lookup fails.
		 int icon = 0;
		 String title = "";
		 try{
			 PackageManager packageManager = context.getPackageManager();
			 ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
			 //アプリのアイコンを取得
			 icon = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).icon;
			 title = packageManager.getApplicationLabel(applicationInfo).toString();
		 }
		 catch (PackageManager.NameNotFoundException e) {
    		e.printStackTrace();
    	}
	
		String message = extras.getString("m");
		Log.d("Booky", "push msg message(msg)=" + message);
		boolean sound = false;
		// Only the exact string "true" enables sound; null or any other value leaves it off.
		String soundtmp = extras.getString("sound");
		if ( soundtmp != null )
		{
			if ( soundtmp.equals("true") )
			{
				sound = true;
			}
		}
		Log.d("Booky", "push msg sound(msg)=" + sound);
		String messagetitle = extras.getString("alert");
		// An absent or empty alert text is replaced by a default title resource.
		if (( messagetitle == null ) || ( messagetitle.equals("") ))
		{
			messagetitle = context.getString(R.string.notifi_default_title);
		}
		Log.d("Booky", "push msg title(msg)=" + messagetitle);

		//ログイン情報のShopIdを取得
		String mShopId = "";
		try {
			// The shop ID picks the base URL below; if login info cannot be loaded it becomes "0",
			// which falls through to the default base.
			mShopId = FileIO.loadLoginInfo(context).getShopId();
        } catch (CustomException e) {
			mShopId = "0";
            e.printStackTrace();
        }

        //URLインテントの作成
		PendingIntent contentIntent = null;
		// Without a "u" extra, contentIntent stays null and the notification has no tap target.
		String strUrl = extras.getString("u");
		if(strUrl != null){				
			String strurledit = extras.getString("e");
			if(strurledit.equals("1")){
		        //入力のURLがスキーム付か? (httpとかファイルパスチェック用の正規表現)
		        if( !strUrl.matches(".*://.*") ){
		        	//ショップごとのURLを設定
					if ( mShopId.equals("1") ) {
						strUrl = "http://partner1.bookstore.example/" + strUrl;
					}
					else if ( mShopId.equals("2") ) {
						strUrl = "http://bookstore.example/" + strUrl;
					}
					else if ( mShopId.equals("3") ) {
						strUrl = "http://partner3.bookstore.example/" + strUrl;
					}
					else {
						strUrl = "http://bookstore.example/" + strUrl;
					}
		        }else{
		        	//ショップごとのURLを設定
					if ( mShopId.equals("1") ) {
						strUrl = "http://partner1.bookstore.example/";
					}
					else if ( mShopId.equals("2") ) {
						strUrl = "http://bookstore.example/";
					}
					else if ( mShopId.equals("3") ) {
						strUrl = "http://partner3.bookstore.example/";
					}
					else {
						strUrl = "http://bookstore.example/";
					}
		        }
			}
			Uri uri = Uri.parse(strUrl);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			// If no activity can handle ACTION_VIEW for this URI, the target falls back to the
			// shop's base URL so the tap still opens something.
			if(!isenableIntentList(context, intent)){
				Log.d("Booky", "not find activity this intent ! " + uri);
	        	//ショップごとのURLを設定
				if ( mShopId.equals("1") ) {
					strUrl = "http://partner1.bookstore.example/";
				}
				else if ( mShopId.equals("2") ) {
					strUrl = "http://bookstore.example/";
				}
				else if ( mShopId.equals("3") ) {
					strUrl = "http://partner3.bookstore.example/";
				}
				else {
					strUrl = "http://bookstore.example/";
				}
				uri = Uri.parse(strUrl);
				intent = new Intent(Intent.ACTION_VIEW, uri);				
			}
			// FLAG_UPDATE_CURRENT updates an existing matching PendingIntent in place instead of
			// keeping its old contents.
			contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);	    
		}
		
        //通知のビルダークラス
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
			.setTicker(title)
			.setSmallIcon(icon)
	    	.setContentTitle(messagetitle)
	    	.setContentText(message)
	    	.setContentIntent(contentIntent)
		 	.setWhen(System.currentTimeMillis())
		 	.setAutoCancel(true);
		
		if (sound) {
			// Sound-only defaults are set first and then overwritten by sound, vibrate and lights
			// together; if that second call throws SecurityException, the sound-only value
			// remains.
			builder.setDefaults(Notification.DEFAULT_SOUND);
			try {
				builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
			} catch (SecurityException e) {
				e.printStackTrace();
			}
		}
		return builder.build();
	}
	 
	/**
	 * True when at least one activity matches with MATCH_DEFAULT_ONLY, the category that an
	 * implicit startActivity requires.
	 */
	private boolean isenableIntentList(Context context, Intent intent){
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> resolveInfo = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		if(resolveInfo.size() == 0){
			return false;
		}else{
			return true;
		}
		
	}
	//通知領域へそっと追加！！！
	public void addNotification( Context context, Intent intent )
	{
		Log.d("Booky", "push notification >> addNotification()");
		if ( context == null || intent == null ) return;
		if ( intent.getExtras() == null ) return;
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        //Parseの設定情報を更新
		String pkeyString = NOTIFICATION_PREF_KEY;
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
    	installation.put("notificationSetteing", Utility.CommonMethod.NOTIFICATION_PREF_KEY2String(sharedPref.getBoolean( pkeyString, true )));
		installation.saveInBackground();

		int level;

		//1.スイッチがONかチェック
		if(sharedPref.getBoolean( pkeyString, true ))
		{
			Log.d("Booky", "push notification setting=" + sharedPref.getBoolean( pkeyString, true ));
			
			//2.メッセージのレベルを取得
			level = Integer.parseInt( intent.getExtras().getString("l") );
			Log.d("Booky", "push msg level(msg)=" + level);
			
			//通知表示指定か？
			if ( ( level & NOTI_LEVEL_NOTIFICATION ) != 0 ) //ビットフラグAND演算
			{
				// 通知の用意
				Log.d("Booky", "push notification display!");
				NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				// A fixed tag and id mean each new push replaces the previous notification instead
				// of stacking beside it.
				String tag = "GrowthPush" + context.getPackageName();
				int id = 1;
				//タグとIDは固定でこのまま使う
		    	notificationManager.notify(tag, id, generateNotification(context, intent.getExtras()));
			}
		}
	}
}
