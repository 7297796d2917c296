/*
 * Static helpers for the viewer: AES encryption with key and IV generation, MD5 hex hashing,
 * parsing of key=value API responses, stream and BOM handling, view cleanup, device and settings
 * checks, and loading launch data into MainApplication's static fields. setDeviceData reads the
 * launch Intent into those fields, and initdata clears them again. The nested CommonMethod holds
 * text, thumbnail, download and network helpers. DateMethod parses and formats dates with a fixed
 * set of patterns. Utility itself keeps only constants, and the shared launch state lives in
 * MainApplication.
 */
package jp.norvemex.sysalor.comicviewer.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jp.norvemex.sysalor.MainApplication;
import jp.norvemex.sysalor.bookshelf.R;
import jp.norvemex.sysalor.comicviewer.ViewerMainActivity;
import jp.norvemex.sysalor.comicviewer.controls.CustomImageView;
import jp.norvemex.sysalor.comicviewer.controls.PageScrollView;
import jp.norvemex.sysalor.comicviewer.model.ViewPagerEx;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class Utility {
	
	/** ステータスバーの高さ(hdpi) */
	private static final float HIGH_DPI_STATUS_BAR_HEIGHT = 38.0F;
	/** ステータスバーの高さ(ldpi) */
	private static final float LOW_DPI_STATUS_BAR_HEIGHT = 19.0F;
	/** ステータスバーの高さ(mdpi) */
	private static final float MEDIUM_DPI_STATUS_BAR_HEIGHT = 25.0F;
	/** ステータスバーの高さ(xhdpi) */
	private static final float XHIGH_DPI_STATUS_BAR_HEIGHT = 50.0F;
	/** ステータスバーの高さ(xxhdpi) */
	private static final float XXHIGH_DPI_STATUS_BAR_HEIGHT = 75.0F;
	
	/**
	 * AES暗号化／復号
	 * @param encrypt 暗号化するなら　true 復号するなら false
	 * @param iv イニシャルベクトル
	 * @param keyBytes キー
	 * @param enc 暗号化または復号したいデータ
	 * @return 暗号化または復号したデータ
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws InvalidKeyException
	 * @throws InvalidAlgorithmParameterException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 */
	public static byte[] cryptAes(boolean encrypt, byte[] iv, byte[] keyBytes, byte[] enc)
			throws NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException, InvalidAlgorithmParameterException,
			IllegalBlockSizeException, BadPaddingException { 
		// The IV must be 16 bytes, the AES block size, or init throws
		// InvalidAlgorithmParameterException. A key length that AES does not accept makes init
		// throw InvalidKeyException.
		AlgorithmParameterSpec ivSpec = new IvParameterSpec(iv);
		Key k = new SecretKeySpec(keyBytes, "AES"); // generate a SecretKey from
		// the given key data
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		if (encrypt) {
			cipher.init(Cipher.ENCRYPT_MODE, k, ivSpec);
		} else {
			cipher.init(Cipher.DECRYPT_MODE, k, ivSpec);
		}
		// With CBC and PKCS5 padding, encrypting 20 bytes gives 32, and 16 bytes also gives 32,
		// because a full padding block is added. Decrypting needs a multiple of 16 bytes or throws
		// IllegalBlockSizeException, and a wrong key usually shows up as BadPaddingException.
		byte[] crypted = cipher.doFinal(enc);
		return crypted;
	}

	/**
	 * キー生成
	 * @return
	 */
	public static byte[] generateKey() {
		// Stays null if any step throws, so callers must handle a null result.
		byte[] Key = null;
		try {
			KeyGenerator kgen = KeyGenerator.getInstance("AES");
			// SecureRandomが使用出来る場合はこちらも使用する
	        SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
	        // The key is 128 bits, so the encoded key is 16 bytes, a length cryptAes accepts.
	        kgen.init(128, sr);
			Key key = kgen.generateKey();
			Key = key.getEncoded();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return Key;
	}
	/**
	 * Debugモード構築か否か
	 * @param context
	 * @return true:デバッグモード構築、false:デバッグモード構築ではない
	 */
	public static boolean isDebuggable(Context context) {
	    // Stays false when the package lookup fails.
	    boolean debuggable = false;
	    PackageManager pm = context.getPackageManager();
	    try {
	        ApplicationInfo appinfo = pm.getApplicationInfo(context.getPackageName(), 0);
	        // FLAG_DEBUGGABLE reflects the manifest's debuggable attribute.
	        debuggable = ((appinfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE);
	    } catch (PackageManager.NameNotFoundException e) {
	        e.printStackTrace();
	    }
	    return debuggable;
	} 
	
	/**
	 * スキームをチェックして、スキームを処理できるアプリがインストールされているかを調べる
	 * @param context アプリのコンテキスト
	 * @param scheme スキーム
	 * @return
	 */
	public static boolean isAppAvailable(Context context, String scheme) {
        PackageManager packageManager = context.getPackageManager();
        // The scheme string is used as the Intent action. The result is true when at least one
        // activity that accepts the default category declares that action.
        Intent intent = new Intent(scheme);
        List<?> acts = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return acts.size() > 0;
    }
	
	/**
	 * IV生成
	 * @return
	 */
	public static byte[] generateIV() {
		// Stays null if any step throws.
		byte[] iv = null;
		try {
			KeyGenerator kgen = KeyGenerator.getInstance("AES");
			// SecureRandomが使用出来る場合はこちらも使用する
	        SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
	        kgen.init(128, sr);
			Key key = kgen.generateKey();
			
			// 暗号化
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// When encryption is initialised without an IV, the cipher picks a random 16-byte IV.
			// Only that IV is returned, and the generated key is dropped.
			cipher.init(Cipher.ENCRYPT_MODE, key);
			iv = cipher.getIV();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return iv;
	}
	
	/**
	 * MD5生成
	 * @param s
	 * @return
	 */
	public final static String md5(String s) {
		try {
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset, so non-ASCII input hashes according to
			// that charset.
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++) {
				// Masking with 0xFF turns a signed byte into 0 to 255, and the padding keeps two
				// digits per byte. For example, 0x0A gives "a", which is padded to "0a", so a
				// successful result is always 32 characters.
				String h = Integer.toHexString(0xFF & messageDigest[i]);
				while (h.length() < 2)
					h = "0" + h;
				hexString.append(h);
			}
			return hexString.toString();

		} catch (NoSuchAlgorithmException e) {
			// ログ処理
			e.printStackTrace();
			// Returns an empty string rather than null when MD5 is unavailable.
			return "";
		}
	}
	
	/**
	 * APIの戻り値であるkey=valueの形式のレスポンスを変換する。
	 * @param respone APIの戻り値の次のようなデータ。<br>
	 * key=ViewerBookList<br>
	 * ViewerCheckRenewProc<br>
	 * END<br>
	 * ※改行区切りです。
	 * @return　戻り値の文字列を変換します。
	 */
	public static Hashtable<String,String> ConvertResponse(String respone)
	{
		Hashtable<String,String> dic = new Hashtable<String, String>();
		// Splits only on \n, so with CRLF input a trailing \r stays at the end of each value.
		String[] apiheader = respone.split("\n");
		for (String line : apiheader){
				// Only the first '=' divides key from value: "a=b=c" stores key "a" with value
				// "b=c". Lines without '=', such as END, are skipped, and a repeated key keeps its
				// last value.
				int urlpos = line.indexOf("=");
				if(urlpos >= 0){
					String key = line.substring(0, urlpos);
					String value = line.substring(urlpos + 1);
					dic.put(key, value);
				}				
			}
		return dic;
	}
	/**
	 * InputStreamからbyte[]を取得する。
	 * @param is
	 * @return
	 */
	public static byte[] getBytes(InputStream is)
	{
	  int nRead;
	  // Reads in 16 KB chunks until read returns -1.
	  byte[] data = new byte[16384];

	  ByteArrayOutputStream b = new ByteArrayOutputStream();
	  try {
		while ((nRead = is.read(data, 0, data.length)) != -1) 
		  {
		    b.write(data, 0, nRead);
		    b.flush();
		  }
	} catch (IOException e) {
		// On an IOException the bytes read so far are returned instead of an error. The stream is
		// not closed here.
		e.printStackTrace();
	}
	  
	  return b.toByteArray();
	}

	/**
	 * UTF-8BOM付きで保存された文字列から、BOMをカットする。
	 */
	public static String RemoveUtf8Bom(byte[] data)
	{
		// Any exception, including a null array, leaves this initial value as the result.
		String s="";
		try{
			// EF BB BF is the UTF-8 byte order mark; masking with 0xFF compares each byte as an
			// unsigned value.
			if (data.length >= 3 && 0xEF == (data[0] & 0xFF) && 0xBB == (data[1] & 0xFF) && 0xBF == (data[2] & 0xFF)) 
			{
				byte[] data2= new byte[data.length-3];
			    System.arraycopy(data, 3, data2, 0, data.length-3);
				// Decoding uses the platform default charset rather than naming UTF-8.
				s = new String(data2);	
			}else {
				s = new String(data);
			}
		}catch(Exception ex) {
		}
		return s;
	}
	
	/**
	 * Viewとその子Viewが保持する画像等を解放する。
	 * @param view 対象のView
	 */
	public static final void cleanupView(View view) {
		// The else-if chain applies at most one type-specific cleanup per view. The background is
		// then cleared for every view.
		if (view instanceof ImageButton) {
			ImageButton ib = (ImageButton) view;
			ib.setImageDrawable(null);
		} else if (view instanceof CustomImageView) {
			CustomImageView civ = (CustomImageView) view;
			civ.destroyImage();
			civ.setImageDrawable(null);
		} else if (view instanceof ImageView) {
			ImageView iv = (ImageView) view;
			iv.setImageDrawable(null);
		} else if (view instanceof SeekBar) {
			SeekBar sb = (SeekBar) view;
			sb.setProgressDrawable(null);
			sb.setThumb(null);
		} else if (view instanceof PageScrollView) {
			PageScrollView psv = (PageScrollView) view;
			psv.removeAllViews();
		} else if (view instanceof ViewPagerEx) {
			ViewPagerEx vpe = (ViewPagerEx) view;
			vpe.removeAllViews();
		}
		view.setBackgroundDrawable(null);
		// 子Viewも再帰的に解放する
		if (view instanceof ViewGroup) {
			// Recursion walks the whole subtree depth-first, clearing each parent before its
			// children.
			ViewGroup vg = (ViewGroup) view;
			int size = vg.getChildCount();
			for (int i = 0; i < size; i++) {
				cleanupView(vg.getChildAt(i));
			}
		}
		// This runs at the end of every recursive call, so a tree of n views requests garbage
		// collection n times.
		System.gc();
	}
	
	/**
	 * USBデバッグが有効か否か
	 * @param context
	 * @return
	 */
	public static boolean isDebugMode(Context context) {
		// Each Settings lookup defaults to 0 when the key is absent, which reads as false.
		return Settings.Secure.getInt(context.getContentResolver(), "adb_enabled", 0) != 0;
	}
	
	/**
	 * 充電中にスリープしない設定か否か
	 * @param context
	 * @return
	 */
	public static boolean isStayOnWhilePluggedIn(Context context) {
		return Settings.System.getInt(context.getContentResolver(), "stay_on_while_plugged_in", 0) != 0;
	}
	
	/**
	 * 擬似ロケーションが許可されているか否か
	 * @param context
	 * @return
	 */
	public static boolean isAllowMockLocation(Context context) {
		return Settings.Secure.getInt(context.getContentResolver(), "mock_location", 0) != 0;
	}
	
	/**
	 * SDカードに書き込み可能か否か
	 * @return
	 */
	public static boolean isSdCanWrite() {
		// "mounted" is the value of Environment.MEDIA_MOUNTED. A read-only mount reports a
		// different state and yields false.
		return Environment.getExternalStorageState().equals("mounted");
	}
	
	/**
	 * ステータスバーの高さを取得する。
	 * API 11～13の場合は0を返す。
	 * @param context
	 * @return ステータスバーの高さ
	 */
	public static final float getStatusBarHeight(Context context) {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
		float height;
		// API levels 11 to 13 return 0 whatever the density.
		if (Build.VERSION.SDK_INT != 11 && Build.VERSION.SDK_INT != 12 && Build.VERSION.SDK_INT != 13) {
			// Densities outside the five listed values, for example 213 or 640, fall back to the
			// mdpi height of 25.
			switch (displayMetrics.densityDpi) {
				case 120:
					height = LOW_DPI_STATUS_BAR_HEIGHT;
					break;
				case 160:
					height = MEDIUM_DPI_STATUS_BAR_HEIGHT;
					break;
				case 240:
					height = HIGH_DPI_STATUS_BAR_HEIGHT;
					break;
				case 320:
					height = XHIGH_DPI_STATUS_BAR_HEIGHT;
					break;
				case 480:
					height = XXHIGH_DPI_STATUS_BAR_HEIGHT;
					break;
				default:
					height = MEDIUM_DPI_STATUS_BAR_HEIGHT;
					break;
			}
		} else {
			height = 0.0F;
		}
		return height;
	}
	
	/**
	 * ビューア起動情報を初期化する。
	 * @param mViewerMainActivity
	 */
	public static void initdata(ViewerMainActivity mViewerMainActivity) {
		// Clears the launch fields that setDeviceData fills from the Intent. The tablet flag and
		// the version text are left unchanged.
		MainApplication.setViewermodeimj(0);
		MainApplication.setRootPathimj(null);
		MainApplication.setMcmuserid(null);
		MainApplication.setMcmuseridurl(null);
		MainApplication.setContentsId(null);
		MainApplication.setCkey(null);
		MainApplication.setCiv(null);
		MainApplication.setUkey(null);
		MainApplication.setUiv(null);
		MainApplication.setTmpapi(null);
		MainApplication.setNextgoodsurldata(null);
		MainApplication.setContentsversion(null);
		MainApplication.setmGoodsIDfilename(null);
	}
	
	/**
	 * 端末情報とIntentから受け取った起動情報を設定する。
	 * @param mViewerMainActivity
	 */
	public static void setDeviceData(ViewerMainActivity mViewerMainActivity) {
		try {
			// UserAgentに"Mobile"が含まれなければタブレットと判定する
			WebView webView = new WebView(mViewerMainActivity);
			WebSettings webSettings = webView.getSettings();
			String userAgentString = webSettings.getUserAgentString();
			Log.d("UserAgent", userAgentString);
			// A user agent without "Mobile" marks the device as a tablet. Creating the WebView
			// requires the UI thread.
			if (userAgentString.indexOf("Mobile") == -1) {
				MainApplication.setTablet(true);
				if (isDebuggable(mViewerMainActivity)) {
					Log.d("RMCBookViewerforAndroid", "This gagdet is tablet.");
				}
			} else {
				MainApplication.setTablet(false);
				if (isDebuggable(mViewerMainActivity)) {
					Log.d("RMCBookViewerforAndroid", "This gagdet is mobile.");
				}
			}
			PackageManager packageManager = mViewerMainActivity.getPackageManager();
			// Flag 1 is PackageManager.GET_ACTIVITIES; only versionName is read from the result.
			PackageInfo packageInfo = packageManager.getPackageInfo(mViewerMainActivity.getPackageName(), 1);
			// Release builds show the package versionName. Debuggable builds show a fixed build
			// string followed by a debug suffix.
			if (!isDebuggable(mViewerMainActivity)) {
				mViewerMainActivity.versionString = String.format(mViewerMainActivity.getString(R.string.viewer_View_VersionString),
						packageInfo.versionName);
			} else {
				mViewerMainActivity.versionString = String.format(mViewerMainActivity.getString(R.string.viewer_View_VersionString),
						"201209051300") + mViewerMainActivity.getString(R.string.viewer_View_VersionString_debug);
			}
			// The switch value is the constant 3, so only the full-mode suffix is appended.
			switch (3) {
				case 0:
				case 3:
					mViewerMainActivity.versionString = mViewerMainActivity.versionString
							+ mViewerMainActivity.getString(R.string.viewer_app_mode_full);
					break;
				case 1:
					mViewerMainActivity.versionString = mViewerMainActivity.versionString
							+ mViewerMainActivity.getString(R.string.viewer_app_mode_china);
					break;
				case 2:
					mViewerMainActivity.versionString = mViewerMainActivity.versionString
							+ mViewerMainActivity.getString(R.string.viewer_app_mode_sadoku);
					break;
				default:
					break;
			}
			// The version text is the app name, two separators, and then versionString.
			MainApplication.setVersiontext(mViewerMainActivity.getString(R.string.viewer_app_name)
					+ mViewerMainActivity.getString(R.string.viewer_speaser)
					+ mViewerMainActivity.getString(R.string.viewer_speaser) + mViewerMainActivity.versionString);
			MainApplication.mLog.info("version = " + MainApplication.getVersiontext());
			Intent intent = mViewerMainActivity.getIntent();
			// A missing Intent throws error E1102, which the catch below handles like any other
			// failure.
			if (intent == null) {
				YErrorException ex = new YErrorException();
				ex.setErrorNumber(mViewerMainActivity, "E1102");
				throw ex;
			}
			// Absent extras give null for the strings and 0 for the launch mode.
			MainApplication.setViewermodeimj(intent.getIntExtra("lunchmode", 0));
			MainApplication.setRootPathimj(intent.getStringExtra("path"));
			MainApplication.setMcmuserid(intent.getStringExtra("userid"));
			MainApplication.setMcmuseridurl(intent.getStringExtra("urlschemeid"));
			MainApplication.setContentsId(intent.getStringExtra("contentId"));
			MainApplication.setCkey(intent.getStringExtra("contentskey"));
			MainApplication.setCiv(intent.getStringExtra("contentsiv"));
			MainApplication.setUkey(intent.getStringExtra("userkey"));
			MainApplication.setUiv(intent.getStringExtra("useriv"));
			MainApplication.setTmpapi(intent.getStringExtra("api"));
			// Resume data is taken from the Intent only when the resume flag is not already set.
			if (!MainApplication.isIsredume()) {
				mViewerMainActivity.setResumeData(intent.getStringExtra("resumeinfo"));
			}
			MainApplication.setNextgoodsurldata(intent.getStringExtra("nextgoodsurl"));
			MainApplication.setContentsversion(intent.getStringExtra("contentsversion"));
			// Builds root/contentsId-contentsversion.epub; for example, root /books, id 123 and
			// version 4 give /books/123-4.epub. A null part appears as "null" in the name.
			MainApplication.setmGoodsIDfilename(MainApplication.getRootPathimj() + File.separator
					+ String.format("%s-%s.epub", MainApplication.getContentsId(), MainApplication.getContentsversion()));
		} catch (Exception e) {
			e.printStackTrace();
			// Failures are not rethrown. The error is shown, content info is gathered from the
			// application and the error details are written out, and then the method returns
			// normally.
			YErrorException ex = new YErrorException(e);
			ex.showMessage(mViewerMainActivity);
			ex.getContentsInfo((MainApplication) mViewerMainActivity.getApplication());
			ex.outputErrorInfo();
		}
	}
	
	public static class CommonMethod{
		
	    /**
	     * 対象のTextViewのテキスト内容の末尾に「...」を追加し、テキストの行数を指定の行数に変更する
	     * 
	     * @param tv 対象のTextView
	     * @param lineCnt 行数
	     * @return 変更後のTextView
	     */
	    public static TextView getEllipsizedText(TextView tv, int lineCnt) {
	        /* テキストがlineCnt行を超えている場合はlineCnt行に収める */
	        if (tv.getLineCount() > lineCnt) {
	            /* もとのテキストを保持 */
	            String orgText = tv.getText().toString();
	            // The text is rebuilt from empty in 10-character steps. The loop stops at the
	            // first prefix that wraps past lineCnt lines, so the kept text is one step longer
	            // than what fits.
	            tv.setText("");
	            int start = 0;
	            int step = 10;
	            int end = 0;
	            /* textViewの行数を元のテキストで順次調べる */
	            while (tv.getLineCount() <= lineCnt) {
	                end = start + step;
	                if (end <= orgText.length()) {
	                    tv.setText(orgText.substring(0, end));
	                    start += step;
	                }
	                /* 最後まで行った場合 */
	                else {
	                    tv.setText(orgText.substring(0, orgText.length()));
	                }
	            }
	            orgText = tv.getText().toString();
	            /* ... を末尾に付加 */
	            tv.setText(orgText.concat("..."));
	            /* ... を付加したことで行数が変わるので調整 */
	            while (tv.getLineCount() != lineCnt) {
	                orgText = tv.getText().toString();
	                // Each pass drops the last four characters (one text character plus the
	                // previous "...") and adds "..." again, so "abcdefg..." becomes "abcdef...".
	                // This repeats until the text has exactly lineCnt lines.
	                tv.setText(orgText.substring(0, orgText.length() - 4)
	                        .concat("..."));
	            }
	        }
	        return tv;
	    }
	    
	    /**
	     * 書籍サムネイル取得
	     * @param url URL
	     * @return サムネイル画像
	     */
	    public static Bitmap getImageDrawable(String url) throws Exception{

	        HttpResponse httpResponse = null;
	        HttpClient httpClient = null;
	        Bitmap drawable = null;

	        try{
	        	httpClient = new DefaultHttpClient();
	        	// The URL is parsed as a URI first, so a malformed string throws to the caller.
	        	HttpGet httpGet = new HttpGet(new URI(url));

	        	httpResponse = httpClient.execute(httpGet);
	        	// Any status other than 200 returns null instead of throwing.
	        	if(httpResponse.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
	        		HttpEntity httpEntity = httpResponse.getEntity();
	        		// Buffering gives decodeStream a complete in-memory copy. decodeStream itself
	        		// returns null for data it cannot decode.
	        		BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(httpEntity);
	        		drawable = BitmapFactory.decodeStream(bufHttpEntity.getContent());
		        }
	        }catch(Exception e){
	        	throw e;
	        }
	        return drawable;
	    }

	    /**
	     * 書籍サムネイル取得
	     * @param url URL
	     * @param goodsid 商品ID
	     * @return サムネイル画像
	     */
	    public static Bitmap getThumbImage(String url, String goodsid, String SD_PATH) throws YErrorException {
	    	Bitmap bm = null;

	    	// キャッシュは使用せず、常にURLから取得する
	    	boolean cacheexist = false;
	    	
	        // cacheexist is fixed at false, so every call downloads from url.
	        if (!cacheexist){
		        try{
					bm = getImageDrawable(url);
		        }catch(Exception e){
		        	e.printStackTrace();
		        	// A download failure is wrapped with a fixed message. A non-200 response is
		        	// not a failure and returns null.
		        	YErrorException ex= new YErrorException(e);
					ex.setMessage("書庫サムネイル取得失敗");
					throw ex;
		        }
	        }

	        return bm;
	    }

	    /**
	     * ダウンロード済か否かを判断。
	     * コンテントDIRに、データがあること。
	     * @param goodsid 商品ID
	     * @return ダウンロード済の場合はバージョン、未ダウンロードの場合はnull
	     */
	    public static String confirmBookDownloaded(String directorypath, final String goodsid)
	    {
	    	String version=null;
	    	// Matches names that start with goodsid and end in .epub. goodsid is used as a regex,
	    	// so a '.' in it matches any character.
	    	final String filenamereg = goodsid + ".*\\.epub";
	    	File directory = new File(directorypath);
	    	File[] booklist = directory.listFiles(new FilenameFilter() {
	    		
	    		public boolean accept(File dir, String filename) {
	    			//重複しないように正規表現を使って検索
	    			return filename.matches(filenamereg);
	    	  }});
	    		
	    	// listFiles returns null when the directory is missing or unreadable, which yields
	    	// null here.
	    	if (booklist != null && booklist.length>0){
	    		// Only the first match is used, and listFiles returns entries in no defined order.
	    		// The version is the name with goodsid_ and .epub removed, so 123_5.epub gives 5.
	    		version = booklist[0].getName().replace(goodsid + "_","").replace(".epub", "");
	    	}
	        return version;
	    }
	    /**
	     * サムネイル作成
	     * @throws YErrorException 
	     */
		public static  Bitmap resizedBitmap(Bitmap bm,int width, int height) throws YErrorException {
			try{
			    int bmpWidth = bm.getWidth();
				int bmpHeight = bm.getHeight();
				//x,yの倍率を算出
				float scWidth = ((float) width) / bmpWidth;
				float scHeight = ((float) height) / bmpHeight;
				//3乗根の計算
				int Nth = 3; // 3乗根
				// The cube root of each scale is applied three times, so the total equals the
				// target ratio. For example, 300 to 100 wide gives 1/3, whose cube root is about
				// 0.693, and 300 × 0.693³ ≈ 100, give or take rounding.
				scWidth = (float) Math.pow(scWidth, 1.0F/(float)Nth);
				scHeight = (float) Math.pow(scHeight, 1.0F/(float)Nth);
				Matrix mtx = new Matrix();
				mtx.postScale(scWidth, scHeight);
				
				Bitmap result = 
					Bitmap
					.createBitmap(bm,0,0,bmpWidth, bmpHeight, mtx, true);
				//再実行
				for(int i=0; i<2; i++) {
				  // These two passes complete the three scalings, and each pass creates a new
				  // filtered bitmap.
				  result = Bitmap.createBitmap(result,0,0,result.getWidth(), result.getHeight(), mtx, true); 
				}
				return result;
			}catch(Exception e){
				// Any failure, including a null bm, is wrapped with a fixed resize-failure
				// message.
				e.printStackTrace();
				YErrorException ex= new YErrorException(e);
				ex.setMessage("サムネイル作成(リサイズ)失敗");
				throw ex;
			}
		}
	    public static boolean isOnline(Context context) {
	        ConnectivityManager cm =
	            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	        // Returns false when there is no active network; otherwise it returns the active
	        // network's connection state.
	        NetworkInfo ni = cm.getActiveNetworkInfo();
	        if (ni != null) {
	            return cm.getActiveNetworkInfo().isConnected();
	        }
	        return false;
	    }
	}

	public static class DateMethod{
		
		/**日付フォーマットその2 <br>yyyy-MM-dd'T'HH:mm:ssZ*/
		public static final String timezonePattern = "yyyy-MM-dd'T'HH:mm:ssZ";
		/**日付フォーマットその3 <br>yyyy/MM/dd*/
		public static final String shortSlashPattern = "yyyy/MM/dd";
		/**日付フォーマットその1 <br>yyyy-MM-dd*/
		public static final String shortPattern = "yyyy-MM-dd";
		/**日付フォーマット <br>yyyy-MM-dd HH:mm:ss*/
		public static final String longPattern = "yyyy-MM-dd HH:mm:ss";
		/**日付:最大値*/
		public static final Date maxDate = new GregorianCalendar(9999, 11, 31).getTime(); 

		/**
		 * 指定したパターンで、指定した日付文字列をDate型変換する。
		 * @param pattern 指定のパターン
		 * @param date 日付文字列
		 * @return 変換済みのDate型
		 * @throws ParseException パースエラー
		 */
		public static Date changeFormatDate(String pattern,String date) throws Exception
		{
			// A new formatter uses the default locale and time zone. parse accepts a matching
			// prefix and ignores any trailing text.
			SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
	        return dateFormat.parse(date);
		}

		/**
		 * 指定したパターンで、日付形式の文字列に変換する
		 * @param pattern 指定のパターン
		 * @param date Date型
		 * @return パースされた日付文字列
		 */
		public static String changeFormatDate(String pattern ,Date date) {
			// Creating a formatter per call means no SimpleDateFormat instance is shared between
			// threads.
			SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
	        return dateFormat.format(date);
		}
		
		
		/**
		 * 指定した日付文字列をDate型に変換する。
		 * @param date 日付文字列
		 * @return 変換したDate型
		 * @throws Exception 指定以外のフォーマットが入力された場合
		 */
		public static Date changeFormatDate(String date) throws Exception
		{
			// Patterns are tried in a fixed order, and the first one that parses wins. Because
			// parse accepts a prefix, a value in yyyy-MM-dd HH:mm:ss form already matches the
			// yyyy-MM-dd pattern, and its time is dropped.
			boolean dateformatsucess = false;
			Date purchasedate  = new Date(); 
			try {
				//yyyy-MM-dd'T'HH:mm:ssZの日付パターンの時
				purchasedate = DateMethod.changeFormatDate(DateMethod.timezonePattern ,date);
				dateformatsucess = true;
			} catch (ParseException e1) {   
	        }
			if (!dateformatsucess){
				try {
					//yyyy/MM/ddの日付パターンの時
					purchasedate = DateMethod.changeFormatDate(DateMethod.shortSlashPattern ,date);
					dateformatsucess = true;
				} catch (ParseException e1) {   
		        }
			}
			if (!dateformatsucess){
				try {
					//yyyy-MM-ddの日付パターンの時
					purchasedate = DateMethod.changeFormatDate(DateMethod.shortPattern ,date);
					dateformatsucess = true;
				} catch (ParseException e1) {
		        }
			}
				if (!dateformatsucess){
				try {
					//yyyy-MM-dd HH:mm:ssの日付パターンの時
					purchasedate = DateMethod.changeFormatDate(DateMethod.longPattern ,date);
				} catch (Exception e) {
					// Only the failure of this last attempt reaches the caller; the earlier
					// ParseExceptions are swallowed.
					throw e;
		        }
			}
			return purchasedate;
		}
	}
}
