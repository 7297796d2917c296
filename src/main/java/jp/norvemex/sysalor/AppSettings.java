/*
 * Persists viewer and app state in the app's default SharedPreferences through static get/set
 * pairs: page positions, orientation and spread mode, the last screen, per-comic direction strings
 * and a sample-download flag. Each setter opens the preferences and commits its value
 * synchronously. A separate chain stores a device key and IV, encrypted with Const's common key
 * and IV, and a device ID encrypted with that recovered key and IV, all as Base64 text.
 * setDeviceKey must have run before setDeviceId or getDeviceId, since both take their key material
 * from getDeviceKey.
 */
package jp.norvemex.sysalor;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;

import jp.co.yahoo.android.common.Base64;
import jp.norvemex.sysalor.comicviewer.util.Const;
import jp.norvemex.sysalor.comicviewer.util.Utility;

public class AppSettings {
    // 表示要素
    public static final int ScreenBookShelf = 0;
    /**
     * Screen identifiers stored under LAST_SCREEN; getLastScreen falls back to ScreenBookShelf (0)
     * when nothing was saved.
     */
    public static final int ScreenBookLibrary = 1;

    // 保存項目
    // 保持しているコミックの最後のページ
    private static final String VIEWPAGER_POSITION = "LastPage";
    /**
     * Kept apart from VIEWPAGER_POSITION so the pager position and the comic page are saved and
     * read independently, each defaulting to 0.
     */
    private static final String VIEWCOMIC_PAGE = "LastPage_comic";
    // 画面向き(縦固定か横固定か)
    private static final String DISPLAY_ORIENTATION = "OrientationMode";
    // 画面向き(横画面のとき見開き固定か否か)
    private static final String HORIZONTAL_MODE = "HorizontalMode";
    // 最後に表示した画面
    private static final String LAST_SCREEN = "LastScreen";

    // 端末ID・鍵・IV(暗号化して保存)
    private static final String DEVICE_ID = "Data03";
    private static final String DEVICE_IV = "Data02";
    private static final String DEVICE_KEY = "Data01";

    private static final String SAMPLE_DOWNLOADED = "SampleDownloaded";

    /* 各コミックの表示方向 */
    private static final String PAGEPROGRESSIONDIRECTION = "PageProgressionDirection";
    /* 見開きの開始位置 */
    private static final String STARTPAGESPREAD = "StartPageSpread";
    
    /**
     * Returns the platform's external storage root as is, without checking whether that storage is
     * mounted.
     */
    public static File getExternalStorageDirectory() {
        return Environment.getExternalStorageDirectory();
    }

    // SharedPreference使用した永続化を行う。
    public static void setViewpagerPosition(Context context, int pagerPositon){
        // commit() writes synchronously on the calling thread; its boolean result is not checked
        // here or in the other setters.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(VIEWPAGER_POSITION, pagerPositon);
        editor.commit();
    }

    public static void setComicPage(Context context, int ｃomicPage){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(VIEWCOMIC_PAGE, ｃomicPage);
        editor.commit();
    }

    /**
     * getDisplayOrientation returns false when this was never stored.
     */
    public static void setDisplayOrientation(Context context, boolean ishorizontal){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(DISPLAY_ORIENTATION, ishorizontal);
        editor.commit();
    }

    /**
     * Stored as an int rather than a boolean, so any int passed in is kept; getHorizontalMode
     * returns 0 when unset.
     */
    public static void setHorizontalMode(Context context, int ishorizontal_mihiraki){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(HORIZONTAL_MODE, ishorizontal_mihiraki);
        editor.commit();
    }

    public static int getComicPage(Context context){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return  pref.getInt(VIEWCOMIC_PAGE, 0);
    }

    public static void setPageProgressionDirection(Context context, String PageProgressionDirection){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(PAGEPROGRESSIONDIRECTION, PageProgressionDirection);
        editor.commit();
    }

    /**
     * Returns null, not an empty string, when no direction was saved, so callers must handle null.
     */
    public static String getPageProgressionDirection(Context context){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return  pref.getString(PAGEPROGRESSIONDIRECTION, null);
    }

    public static void setStartPageSpread(Context context, String StartPageSpread){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(STARTPAGESPREAD, StartPageSpread);
        editor.commit();
    }

    public static String getStartPageSpread(Context context){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return  pref.getString(STARTPAGESPREAD, null);
    }

    public static int getViewpagerPosition(Context context){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return  pref.getInt(VIEWPAGER_POSITION, 0);
    }

    public static boolean getDisplayOrientation(Context context){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return  pref.getBoolean(DISPLAY_ORIENTATION, false);
    }

    public static int getHorizontalMode(Context context){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return  pref.getInt(HORIZONTAL_MODE, 0);
    }

    /**
     * Mutable holder that getDeviceKey fills in place; each array stays null until a decryption
     * assigns it.
     */
    public static class KeyIV{
        public byte[] Key;
        public byte[] IV;
    };

    // 保存済みの鍵とIVを共通鍵で復号して取り出す
    public static boolean getDeviceKey(Context context, KeyIV keyIV){
        // Returns false only when either stored string is missing or empty, leaving keyIV
        // untouched. Otherwise both are Base64-decoded and decrypted with Const's common IV and
        // key, the IV first and then the key. If any step throws, the trace is printed and true is
        // still returned, so keyIV may then hold only the IV or neither field.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String key = pref.getString(DEVICE_KEY, "");
        String iv = pref.getString(DEVICE_IV, "");
        if(key.length() == 0 || iv.length() == 0){
            return false;
        }
        byte[] IV = Const.getCommonIV();
        byte[] Secretkey = Const.getCommonKey();
        try {
            byte[] commonSecretDataIV = Base64.decode(iv);
            keyIV.IV = Utility.cryptAes(false, IV, Secretkey, commonSecretDataIV);
            byte[] commonSecretDataKey = Base64.decode(key);
            keyIV.Key = Utility.cryptAes(false, IV, Secretkey, commonSecretDataKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Encrypts deviceKey and deviceIV with Const's common key and IV, Base64-encodes them and puts
     * both into one editor, so a single commit writes the pair together. If anything throws before
     * that commit, nothing is written and false is returned.
     */
    public static boolean setDeviceKey(Context context,byte[] deviceIV,byte[] deviceKey){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        try {
            byte[] IV = Const.getCommonIV();
            byte[] Secretkey = Const.getCommonKey();
            byte[] commonSecretDataKey = Utility.cryptAes(true, IV, Secretkey, deviceKey);
            String data = Base64.encodeBytes(commonSecretDataKey);
            editor.putString(DEVICE_KEY, data);
            byte[] commonSecretDataIV = Utility.cryptAes(true, IV, Secretkey, deviceIV);
            data = Base64.encodeBytes(commonSecretDataIV);
            editor.putString(DEVICE_IV, data);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    // 保存済みの端末IDを端末の鍵で復号して返す
    public static String getDeviceId(Context context){
        // Returns the empty string when no ID is stored. Otherwise the Base64 text is decoded and
        // decrypted with the key and IV from getDeviceKey, whose boolean result is ignored. The
        // bytes become a String in the platform default charset. If decoding or decryption throws,
        // the stored Base64 text itself is returned.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String data = pref.getString(DEVICE_ID, "");
        if(data.length() != 0){
            KeyIV keyIV = new KeyIV();
            getDeviceKey(context,keyIV);
            byte[] IV = keyIV.IV;
            byte[] Secretkey = keyIV.Key;
            try {
                byte[] commonSecretData = Base64.decode(data);
                byte[] deviceIdData =  Utility.cryptAes(false, IV, Secretkey, commonSecretData);
                data = new String(deviceIdData);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return data;
    }

    /**
     * Encrypts the ID's bytes, in the platform default charset that getDeviceId also uses, with
     * the key and IV recovered by getDeviceKey, then Base64-encodes and commits the result. Any
     * exception is printed and swallowed, so the previously stored ID stays as it was.
     */
    public static void setDeviceId(Context context, String deviceId){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        try {
            KeyIV keyIV = new KeyIV();
            getDeviceKey(context,keyIV);
            byte[] IV = keyIV.IV;
            byte[] Secretkey = keyIV.Key;
            byte[] deviceIdData =  Utility.cryptAes(true, IV, Secretkey, deviceId.getBytes());
            String data = Base64.encodeBytes(deviceIdData);
            editor.putString(DEVICE_ID, data);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isSmpleleDownloaded(Context context){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean(SAMPLE_DOWNLOADED, false);
    }

    public static void setSmpleleDownloaded(Context context, boolean downloaded){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(SAMPLE_DOWNLOADED, downloaded);
        editor.commit();
    }

    /**
     * Any int stored by setLastScreen comes back unchanged, even one outside the two screen
     * constants.
     */
    public static int getLastScreen(Context context){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getInt(LAST_SCREEN, ScreenBookShelf);
    }

    public static void setLastScreen(Context context, int screenId){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(LAST_SCREEN, screenId);
        editor.commit();
    }	
}
