/*
 * Collects static helpers used across the app: AES-CBC encryption and MD5 hex hashing, parsing of
 * key=value response text, device and connectivity checks, one shared error dialog, and logging of
 * stack traces. The nested CommonMethod class turns numeric codes into labels, downloads and
 * shrinks thumbnail bitmaps, finds downloaded epub versions, checks storage permissions and strips
 * drawables from view trees. DateMethod parses date strings by trying several patterns in turn.
 * The copy methods map bookshelf records into book-manage records, and those into history records.
 * The only shared mutable state is the static error dialog and the decode options set by the
 * thumbnail download.
 */
package jp.norvemex.sysalor.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jp.norvemex.sysalor.BookshelfLoginActivity;
import jp.norvemex.sysalor.MainActivity;
import jp.norvemex.sysalor.bookshelf.R;
import jp.norvemex.sysalor.model.BookHistoryItem;
import jp.norvemex.sysalor.model.BookManageItem;
import jp.norvemex.sysalor.model.BookshelfItem;
import jp.norvemex.sysalor.model.BookshelfParentItem;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.log4j.Logger;

public class Utility {

	/**
	 * Runs one AES/CBC/PKCS5Padding pass over enc, so the same iv and key must be used for both
	 * directions. The key length picks the AES variant (16, 24 or 32 bytes) and the iv must be 16
	 * bytes. Decrypting data whose padding does not check out throws BadPaddingException to the
	 * caller.
	 */
	public static byte[] cryptAes(boolean encrypt, byte[] iv, byte[] key,
			byte[] enc) throws NoSuchAlgorithmException,
			NoSuchPaddingException, InvalidKeyException,
			InvalidAlgorithmParameterException, IllegalBlockSizeException,
			BadPaddingException {
		AlgorithmParameterSpec ivSpec = new IvParameterSpec(iv);
		Key k = new SecretKeySpec(key, "AES");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		if (encrypt) {
			cipher.init(Cipher.ENCRYPT_MODE, k, ivSpec);
		} else {
			cipher.init(Cipher.DECRYPT_MODE, k, ivSpec);
		}
		byte[] crypted = cipher.doFinal(enc);
		return crypted;
	}

	/**
	 * Returns the MD5 of the string's bytes in the platform default charset as 32 lowercase hex
	 * characters, or an empty string if MD5 is unavailable.
	 */
	public static final String md5(final String s) {
		String result = "";
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++) {
				// Masking with 0xFF turns a negative byte into 0..255, and toHexString drops
				// leading zeros, so a byte 0x0A gives "a" and the loop pads it to "0a".
				String h = Integer.toHexString(0xFF & messageDigest[i]);
				while (h.length() < 2)
					h = "0" + h;
				hexString.append(h);
			}
			result = hexString.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Splits on newlines and cuts each line at its first '=', so "a=b=c" maps key "a" to "b=c" and
	 * lines without '=' are skipped. A repeated key keeps its last value, and with CRLF input the
	 * trailing "\r" stays in the value.
	 */
	public static Hashtable<String, String> ConvertResponse(String response) {
		Hashtable<String, String> dic = new Hashtable<String, String>();
		String[] lines = response.split("\n");
		for (String line : lines) {
			int index = line.indexOf("=");
			if (index >= 0) {
				String key = line.substring(0, index);
				String value = line.substring(index + 1);
				dic.put(key, value);
			}
		}
		return dic;
	}

	public static boolean isTablet(Context context) {
		return (context.getResources().getBoolean(R.bool.isTablet));
	}

	/**
	 * Maps the tablet flag to a numeric code: 2 for tablet, 1 otherwise.
	 */
	public static int getDeviceType(Context context) {
		return isTablet(context) ? 2 : 1;
	}

	/**
	 * Treats appUri as an intent action and reports whether at least one activity resolves it with
	 * the default category.
	 */
	public static boolean isAppAvailable(Context context, String appUri) {
		PackageManager packageManager = context.getPackageManager();
		Intent intent = new Intent(appUri);
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}

	/**
	 * Renders the whole stack trace into one string so it is logged as a single error entry.
	 * Closing a StringWriter does no I/O, which is why the catch has nothing to do.
	 */
	public static void printStackTrace(Logger mLog, Exception e) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		String trace = sw.toString();
		mLog.error(trace);
		try {
			if (sw != null) {
				sw.flush();
				sw.close();
			}
			if (pw != null) {
				pw.flush();
				pw.close();
			}
		} catch (IOException ioe) {
		}
	}

	public static boolean isNullOrEmpty(String str) {
		// Whitespace-only strings count as empty because the trim happens before the emptiness
		// check.
		return str == null || TextUtils.isEmpty(str.trim());
	}

	/**
	 * Returns a cancelable spinner dialog without showing it; the caller shows and dismisses it.
	 */
	public static ProgressDialog createGlobalLoadingDialog(Context context,String message) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setMessage(message);
		dialog.setCancelable(true);
		return dialog;
	}

	/**
	 * Keeps the last error dialog built so that a new one is only created when none is currently
	 * showing.
	 */
	private static AlertDialog errorDialog = null;

	/**
	 * エラーダイアログを出す
	 * 
	 * @param context
	 *            　　コンテキスト情報
	 * @param Msg
	 *            　　　エラーメッセージ
	 * @param MsgEx
	 *            　　　リンク付きで表示する追加メッセージ(HTML)
	 */
	public static void GetErrorDialog(Context context, String Msg, String MsgEx) {
		// エラーダイアログ
		if (errorDialog == null || errorDialog.isShowing() != true) {
			// Only reached when no error dialog is up, so an error raised while one is showing is
			// dropped rather than stacked.
			TextView tv = null;
			// MsgEx is parsed as HTML and shown in its own TextView below the plain message;
			// LinkMovementMethod makes its links tappable.
			if (MsgEx != null) {
				CharSequence charSequence = Html.fromHtml(MsgEx);
				tv = new TextView(context);
				tv.setText(charSequence);
				tv.setPadding(20, 10, 20, 10);
				tv.setTextSize(20);
				tv.setMovementMethod(LinkMovementMethod.getInstance());
			}

			AlertDialog.Builder errorDialogBuilder = new AlertDialog.Builder(
					context);

			// ダイアログの設定
			errorDialogBuilder.setTitle(context.getString(R.string.app_title)); // タイトル設定
			errorDialogBuilder.setMessage(Msg); // メッセージ設定
			if (MsgEx != null)
				errorDialogBuilder.setView(tv);

			// 確定ボタン処理
			errorDialogBuilder.setPositiveButton(context.getString(R.string.ErrorMsgOk), new DialogInterface.OnClickListener() {
				// OKボタン設定クリック処理

				@Override
				// 何もしない

				public void onClick(DialogInterface dialog, int which) {
				}
			});

			// ダイアログの設定 (キャンセル不可に指定)
			errorDialogBuilder.setCancelable(false);

			// ダイアログの作成と表示
			errorDialog = errorDialogBuilder.create();
			// The dialog cannot be closed by back or an outside touch, only by its OK button,
			// whose listener does nothing beyond the default close.
			errorDialog.show();
		}
	}

	/**
	 * エラーダイアログを出す
	 * 
	 * @param context
	 *            　　コンテキスト情報
	 * @param Msg
	 *            　　　エラーメッセージ
	 */
	public static void GetErrorDialog(Context context, String Msg) {

		// エラーダイアログ
		GetErrorDialog(context, Msg, null);
	}

	/**
	 * Static helpers that label codes for logging, fetch and resize images, probe storage and
	 * network state, and release view drawables.
	 */
	public static class CommonMethod {

		/**
		 * Maps package type codes 0 to 4 to fixed labels; any other value gives "error".
		 */
		public static String packageType2String(int PackageType) {
			String s;
			switch (PackageType) {
			case 0:
				s = "normal content";
				break;
			case 1:
				s = "sample content";
				break;
			case 2:
				s = "set content";
				break;
			case 3:
				s = "subscription content";
				break;
			case 4:
				s = "bestbets content";
				break;
			default:
				s = "error";
				break;
			}
			return s;
		}

		/**
		 * Maps launch modes 0 to 2 to labels in the same way; any other value gives "error".
		 */
		public static String lunchmode2String(int lunchmode) {
			return lunchmode == 0 ? "Download" : lunchmode == 1 ? "Progressive"
					: lunchmode == 2 ? "Streaming" : "error";

		}

		/**
		 * Labels the build "debug" or "production" from what isDebuggable in the other package's
		 * Utility returns.
		 */
		public static String appmode2String(Context mContext) {
			return !jp.norvemex.sysalor.comicviewer.util.Utility
					.isDebuggable(mContext) ? "production" : "debug";
		}

		public static String NOTIFICATION_PREF_KEY2String(boolean flg) {
			return flg ? "effectiveness" : "invalid";
		}

		/**
		 * Integer.parseInt throws NumberFormatException for a null or non-numeric id, so callers
		 * must pass a numeric string; codes outside 0 to 3 give "error".
		 */
		public static String shopId2String(String mShopId) {
			String s;
			switch (Integer.parseInt(mShopId)) {
			case 0:
				s = "NoAffiliation";
				break;
			case 1:
				s = "Booky_LEO";
				break;
			case 2:
				s = "Booky";
				break;
			case 3:
				s = "Booky_EDION";
				break;
			default:
				s = "error";
				break;
			}
			return s;
		}

		/**
		 * Prefers wifi over mobile when both report CONNECTED; when neither does, any active
		 * network counts as "other network" and no active network as "offline". Any exception,
		 * such as a refused service lookup, leaves the result "error".
		 */
		public static String getOnline(Context context) {
			String s = "error";
			try {
				ConnectivityManager cm = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo ni = cm.getActiveNetworkInfo();

				ConnectivityManager conMan = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);

				// UNKNOWN stands in when the device has no network of this type, so the comparison
				// with CONNECTED below simply fails.
				State mobile = State.UNKNOWN;
				NetworkInfo networkInfoMobile = conMan
						.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				if (networkInfoMobile != null) {
					mobile = networkInfoMobile.getState();
				}
				State wifi = State.UNKNOWN;
				NetworkInfo networkInfoFifi = conMan
						.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if (networkInfoFifi != null) {
					wifi = networkInfoFifi.getState();
				}

				if (wifi == State.CONNECTED) {
					s = "wifi";
				} else if (mobile == State.CONNECTED) {
					s = "mobile";
				} else {
					if (ni != null) {
						s = "other network";

					} else {
						s = "offline";
					}
				}
			} catch (Exception e) {
			}
			return s;
		}

		/**
		 * Returns 0 for null, empty or non-numeric input, so a real 0 cannot be told apart from a
		 * failure.
		 */
		public static int tryParseInt(String str) {
			int i = 0;
			try {
				i = Integer.parseInt(str);
			} catch (Exception e) {
			}
			return i;
		}

		/**
		 * Trims the text so it fills maxline lines and ends in "...". It first grows the text 10
		 * characters at a time until it spills past maxline, then appends "..." and repeatedly
		 * drops the last four characters (one of text plus the old ellipsis) until the line count
		 * equals maxline. getLineCount reads the current layout, so the view must already be laid
		 * out.
		 */
		public static TextView getEllipsizedText(TextView view, int maxline) {
			if (view.getLineCount() <= maxline) {
				return view;
			}

			String text = view.getText().toString();
			view.setText("");
			int position = 0;
			int increaseCount = 10;
			while (view.getLineCount() <= maxline) {
				if (position + increaseCount <= text.length()) {
					view.setText(text.substring(0, position + increaseCount));
					position = position + increaseCount;
				} else {
					view.setText(text.substring(0, text.length()));
				}
			}
			text = view.getText().toString();
			view.setText(text + "...");
			while (view.getLineCount() != maxline) {

				text = view.getText().toString();

				view.setText(text.substring(0, text.length() - 4) + "...");
			}
			return view;
		}

		/**
		 * Decode options live in a static field and are replaced on each successful download.
		 */
		private static BitmapFactory.Options opt;

		/**
		 * 指定したURLのサムネイル画像を取得
		 * 
		 * @param url
		 *            サムネイルの画像のURL
		 * @return サムネイル画像のBitmap
		 */
		public static Bitmap getImageDrawable(String url) throws Exception {
			// Returns null when the server answers with any status other than 200; URI and network
			// errors propagate to the caller.
			Bitmap bitmap = null;
			try {
				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(new URI(url));
				HttpResponse response = client.execute(get);

				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity entity = response.getEntity();
					// Buffering reads the whole body into memory before it is handed to the
					// decoder.
					BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(
							entity);

					opt = new BitmapFactory.Options();
					// RGB_565 uses two bytes per pixel and drops alpha, half the memory of
					// ARGB_8888.
					opt.inPreferredConfig = Bitmap.Config.RGB_565;
					bitmap = BitmapFactory.decodeStream(
							bufHttpEntity.getContent(), null, opt);
				}
			} catch (Exception e) {
				throw e;
			}
			return bitmap;
		}

		/**
		 * Looks for a file named goodsid-<version>.epub in the directory and returns <version>,
		 * e.g. goodsid "123" and file "123-2.0.1.epub" give "2.0.1". Returns null when the
		 * directory cannot be listed or nothing matches; with several matches the first listed
		 * wins, and File.list guarantees no order.
		 */
		public static String confirmBookDownloaded(String directorypath,
				String goodsid) {
			String version = null;
			final String start = goodsid + "-";
			final int length = start.length();
			File directory = new File(directorypath);
			String[] booklist = directory.list(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					boolean result = false;
					try {
						// subSequence throws for names shorter than the prefix, and the catch
						// turns that into a non-match.
						if (filename.subSequence(0, length).equals(start)
								&& filename.endsWith(".epub"))
							result = true;
					} catch (Exception e) {
						e.printStackTrace();
					}
					return result;
				}
			});

			if (booklist != null && booklist.length > 0) {
				version = booklist[0].replace(goodsid + "-", "").replace(
						".epub", "");
			}
			return version;
		}

		/**
		 * Scales in three equal steps: each axis factor is the cube root of the overall ratio,
		 * applied three times with filtering. E.g. a width of 800 resized to 100 has ratio 0.125,
		 * a per-step factor of 0.5, so 800 becomes 400, 200, then about 100. Any failure is
		 * rethrown wrapped in CustomException.
		 */
		public static Bitmap resizedBitmap(Bitmap bm, int newWidth, int newHeight)
				throws CustomException {

			try {
				int width = bm.getWidth();
				int height = bm.getHeight();
				float scaleWidth = (float) newWidth / width;
				float scaleHeight = (float) newHeight / height;
				int n = 3;
				scaleWidth = (float) Math.pow(scaleWidth, 1f / n);
				scaleHeight = (float) Math.pow(scaleHeight, 1f / n);

				Matrix matrix = new Matrix();
				matrix.postScale(scaleWidth, scaleHeight);
				Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width,
						height, matrix, true);
				// The createBitmap call above is the first step; this loop applies the remaining
				// two with the same matrix.
				for (int i = 0; i < 2; i++) {
					resizedBitmap = Bitmap.createBitmap(resizedBitmap, 0, 0,
							resizedBitmap.getWidth(),
							resizedBitmap.getHeight(), matrix, true);
				}
				return resizedBitmap;
			} catch (Exception e) {
				e.printStackTrace();
				CustomException error = new CustomException(e);
				error.setMessage("サムネイル作成(リサイズ)失敗");

				throw error;
			}
		}

		/**
		 * ネットワークに接続されているかを判定
		 */
		public static boolean isOnline(Context context) {
			// Reports true only when an active network exists and is connected, not merely
			// connecting.
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo ni = cm.getActiveNetworkInfo();
			if (ni != null) {
				boolean isOnline = false;
				isOnline = cm.getActiveNetworkInfo().isConnected();
				return isOnline;
			} else
				return false;
		}

		/**
		 * SDカード書き込み権限確認
		 *
		 */
		public static boolean isSdCanWrite(Activity mActivity) {

			// On Android 6.0 and later, runtime permissions are checked first. For the two entry
			// activities, while the InitStatePermission preference is still 0, GET_ACCOUNTS is
			// required along with read and write storage; once it is nonzero, and for every other
			// activity, only read and write storage are required. Any missing permission returns
			// false; otherwise, or on older versions, the result is whether external storage is
			// mounted read-write.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
					(mActivity instanceof MainActivity || mActivity instanceof BookshelfLoginActivity)) {
				int permissioninit = PreferenceManager.getDefaultSharedPreferences(mActivity)
						.getInt("InitStatePermission", 0);
				if (permissioninit == 0) {
					if (mActivity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
							|| mActivity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
							|| mActivity.checkSelfPermission(Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
						return false;
					}
				} else {
					if (mActivity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
							|| mActivity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
						return false;
					}
				}
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
					&& !(mActivity instanceof MainActivity
					|| mActivity instanceof BookshelfLoginActivity)) {

				if (mActivity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
						|| mActivity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
						) {
					return false;
				}

			}

			// 今は読み書きOKか確認する
			return (Environment.getExternalStorageState()
					.equals(Environment.MEDIA_MOUNTED));
		}

		/**
		 * Recursively clears image, seek bar and background drawables from a view and all its
		 * descendants. ImageButton is tested before ImageView because it is a subclass of it.
		 */
		public static final void cleanupView(View view) {
			if (view instanceof ImageButton) {
				ImageButton ib = (ImageButton) view;
				ib.setImageDrawable(null);
			} else if (view instanceof ImageView) {
				ImageView iv = (ImageView) view;
				iv.setImageDrawable(null);
			} else if (view instanceof SeekBar) {
				SeekBar sb = (SeekBar) view;
				sb.setProgressDrawable(null);
				sb.setThumb(null);
			}
			view.setBackgroundDrawable(null);

			if (view instanceof ViewGroup) {
				ViewGroup vg = (ViewGroup) view;
				int size = vg.getChildCount();
				for (int i = 0; i < size; i++) {
					cleanupView(vg.getChildAt(i));
				}
			}
		}

	}

	/**
	 * Holds date patterns and parse and format helpers; maxDate passes month index 11, which is
	 * December because GregorianCalendar counts months from 0.
	 */
	public static class DateMethod {
		public static final String longPattern = "yyyy-MM-dd HH:mm:ss";
		public static final String shortPattern = "yyyy-MM-dd";
		public static final String shortSlashPattern = "yyyy/MM/dd";
		public static final String timezonePattern = "yyyy-MM-dd'T'HH:mm:ssZ";
		public static final Date maxDate = new GregorianCalendar(9999, 11, 31)
				.getTime();

		public static Date changeFormatDate(String pattern, String dateStr) throws Exception {
			// A new SimpleDateFormat is created per call because instances are not thread-safe;
			// parse uses the default time zone and locale and ignores text after the matched
			// pattern.
			SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
			return dateFormat.parse(dateStr);
		}
		public static String changeFormatDate(String pattern, Date date) {
			SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
			return dateFormat.format(date);
		}

		/**
		 * Tries the zone pattern, then yyyy/MM/dd, then yyyy-MM-dd, then the long pattern, and
		 * returns the first that parses. Earlier ParseExceptions are swallowed, and only the
		 * failure of the last attempt reaches the caller.
		 */
		public static Date changeFormatDate(String dateStr) throws Exception {
			Date purchasedate = new Date();
			boolean dateformatsucess = false;
			try {
				purchasedate = changeFormatDate(timezonePattern, dateStr);
				dateformatsucess = true;
			} catch (ParseException e) {
			}
			if (!dateformatsucess) {
				try {
					purchasedate = changeFormatDate(shortSlashPattern, dateStr);
					dateformatsucess = true;
				} catch (ParseException e) {
				}
			}
			if (!dateformatsucess) {
				try {
					purchasedate = changeFormatDate(shortPattern, dateStr);
					dateformatsucess = true;
				} catch (ParseException e) {
				}
			}
			if (!dateformatsucess) {
				try {
					purchasedate = changeFormatDate(longPattern, dateStr);
				} catch (Exception e) {
					throw e;
				}
			}
			return purchasedate;
		}
	}
	/**
	 * Builds one BookManageItem per bookshelf item, each with a fresh random UUID as book id, the
	 * parent's shop id and fields copied from the item. Thumbnail, author and next-goods values
	 * come from the first entry of their lists, so each list must be non-empty. Download fields
	 * start empty: DL flag 0 and null file name, CK data and DL info.
	 */
	public static ArrayList<BookManageItem> copyBookshelfParentItemToBookManageItem(
			BookshelfParentItem bpi) {
		ArrayList<BookManageItem> result = new ArrayList<BookManageItem>();
		ArrayList<BookshelfItem> biList = bpi.getBookshelfItems();
		for (int i = 0; i < bpi.getBookshelfItems().size(); i++) {
			String id = UUID.randomUUID().toString();
			BookManageItem item = new BookManageItem();
			BookshelfItem bi = biList.get(i);
			item.setBookId(id);
			item.setBookKind("");
			item.setBookFileName(null);
			item.setThumbFileName(bi.getImageItems().get(0).getUrl());
			item.setShopId(bpi.getShopid());
			item.setGoodsId(bi.getGoodsid());
			item.setPackageType(bi.getPackagetype());
			item.setPackageId(bi.getPackageid());
			item.setTitle(bi.getTitle());
			item.setTitleKana(bi.getTitlekana());
			item.setVol(bi.getVol());
			item.setVolNum(bi.getVolnum());
			item.setVolTitle(bi.getVoltitle());
			item.setVolTitleKana(bi.getVoltitlekana());
			item.setSize(bi.getSize());
			item.setVersion(bi.getVersion());
			item.setUrl(bi.getUrl());
			item.setDevice(bi.getDevice());
			item.setRType(bi.getAgelimit());
			item.setAuthorName(bi.getAuthorItems().get(0).getName());
			item.setAuthorNameKana(bi.getAuthorItems().get(0).getKana());
			item.setDLFlag(0);
			item.setNextGoodsId(bi.getNextGoodsInfoItems().get(0)
					.getNextGoodsId());
			item.setNextGoodsUrl(bi.getNextGoodsInfoItems().get(0)
					.getNextGoodsUrl());
			item.setOrderId(bi.getOrderid());
			item.setPurchaseDate(bi.getPurchasedate());
			item.setDLAvailable(bi.getDlavailable());
			item.setEndOn(bi.getEndon());
			item.setCKData(null);
			item.setDLInfo(null);
			result.add(item);
		}
		return result;
	}

	/**
	 * Copies only the identifying fields; resume and bookmark info start as null in the new
	 * history record.
	 */
	public static BookHistoryItem copyBookManageItemToBookHistoryItem(
			BookManageItem bmi) {
		BookHistoryItem result = new BookHistoryItem();
		result.setBookId(bmi.getBookId());
		result.setShopId(bmi.getShopId());
		result.setPackageType(bmi.getPackageType());
		result.setPackageId(bmi.getPackageId());
		result.setRType(bmi.getRType());
		result.setResumeInfo(null);
		result.setBookmarkInfo(null);

		return result;
	}
}
