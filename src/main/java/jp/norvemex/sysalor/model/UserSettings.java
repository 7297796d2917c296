/*
 * Keeps one user's viewer settings in two stores. The age limit (Restrict) goes to a per-user XML
 * file whose path comes from Const.FilePath.getUserSettingXML(UserID). Brightness, auto-speed, its
 * option flag, orientation and the last log-send time go to a private SharedPreferences file. The
 * fields act as a cache: the getSetting_ methods copy the stored value into the field and return
 * it, and the save methods write the fields out. Each entry point treats an empty UserID as
 * "guest", but a null UserID is left as is.
 */
package jp.norvemex.sysalor.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import jp.norvemex.sysalor.util.Const;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class UserSettings extends ModelBase {

	public String UserID;
	public int Restrict = 0; 				// 年齢制限(再生制限)
	public int Brightness = 40; 			// 再生輝度
	public int Orientation = 0; 			// ビューモード
	public int AutoSpeed = 0;
	public boolean AutoSpeed_Option;

	/**
	 * Name of the SharedPreferences file; the per-user XML file is named separately by
	 * Const.FilePath.
	 */
	private String mFileName="usersettings.xml";

	/**
	 * I/O and parse errors are printed and swallowed, which leaves Restrict unchanged.
	 */
	public void getSettings(){
		if("".equals(UserID))
            UserID = "guest";
		try{
			FileInputStream is = null;
			String filepath = Const.FilePath.getUserSettingXML(UserID);
			File file = new File(filepath);
			// When no file exists yet, the current Restrict value (0 unless it was set) is written
			// out, so later reads find a file.
			if(file.exists()) {
				is = new FileInputStream(filepath);
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(is, "UTF-8");
				for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
					switch (eventType) {
					case XmlPullParser.END_TAG:
						break;
					case XmlPullParser.START_TAG:
						String tag = parser.getName();
						// Only the age-limit element is read, and other tags are skipped.
						if (tag.equalsIgnoreCase("age-limit")) {
							// 年齢制限(再生)
							Restrict = getNextInt(parser, 0);
						}
						break;
					}
				}
			} else {
				saveSettings();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}

	public void saveSettings(){
		if("".equals(UserID))
			UserID = "guest";
		XmlSerializer serializer = Xml.newSerializer();
		try{
			String filepath = Const.FilePath.getUserSettingXML(UserID);
			// Opening the stream replaces any existing file, so each save rewrites the whole file
			// with the single age-limit element.
			FileOutputStream os = new FileOutputStream(filepath);
            serializer.setOutput(os, "UTF-8");
            serializer.startDocument("UTF-8", true);
            serializer.startTag("", "settings");
            serializer.startTag("", "age-limit");
            serializer.text(String.valueOf(Restrict));
            serializer.endTag("", "age-limit");
            serializer.endTag("", "settings");
        	serializer.flush();
        	os.close();
		}
		catch(Exception e){
			e.printStackTrace();
		}	
	}

	public void savePreferences(Context context){
		SharedPreferences pref = context.getSharedPreferences (mFileName, Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("brightness", Brightness);
		editor.putBoolean("autospeedoption", AutoSpeed_Option);
		editor.putInt("autospeed", AutoSpeed);
		editor.putInt("orientation", Orientation);

		// commit writes to storage before it returns.
		editor.commit();
	}
	
	public void setSetting_SendLogfile(Context context){
		SharedPreferences pref = context.getSharedPreferences (mFileName, Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = pref.edit();
		// Stamps the current wall-clock time in milliseconds.
		editor.putLong("sendlogfiletime", System.currentTimeMillis());
		editor.commit();
	}
	
	public long getSetting_SendLogfile(Context context){
		SharedPreferences pref = context.getSharedPreferences (mFileName, Context.MODE_PRIVATE);
		// A result of 0 means no send has been recorded yet.
		return pref.getLong("sendlogfiletime", 0);
	}	
	
	public int getSetting_Brightness(Context context){
		SharedPreferences pref = context.getSharedPreferences (mFileName, Context.MODE_PRIVATE);

		// The default of 40 matches the field's initial value, so an unsaved setting reads back
		// the same as a fresh instance.
		Brightness = pref.getInt("brightness", 40);
		return Brightness;
	}

	public boolean getSetting_Autospeed_Option(Context context){
		SharedPreferences pref = context.getSharedPreferences (mFileName, Context.MODE_PRIVATE);

		AutoSpeed_Option = pref.getBoolean("autospeedoption", false);
		return AutoSpeed_Option;
	}

	public int getSetting_AutoSpeed(Context context){
		SharedPreferences pref = context.getSharedPreferences (mFileName, Context.MODE_PRIVATE);
		
		AutoSpeed = pref.getInt("autospeed", 0);
		return AutoSpeed;
	}
	
	public int getSetting_Orientation(Context context){
		SharedPreferences pref = context.getSharedPreferences (mFileName, Context.MODE_PRIVATE);

		Orientation = pref.getInt("orientation", 0);
		return Orientation;
	}

	/**
	 * Loads the four preference-backed fields; unlike getSettings() it does not touch Restrict or
	 * the XML file.
	 */
	public void getSettings(Context context){
		if("".equals(UserID))
            UserID = "guest";
		getSetting_Brightness(context);
		getSetting_AutoSpeed(context);
		getSetting_Autospeed_Option(context);
		getSetting_Orientation(context);

	}

	/**
	 * Writes only the preference-backed fields; Restrict is saved by saveSettings().
	 */
	public void saveSettings(Context context){
		if ("".equals(UserID))
			 UserID = "guest";
		
		savePreferences(context);
	}
}
