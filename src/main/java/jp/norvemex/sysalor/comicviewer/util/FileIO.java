/*
 * Stores app data as AES-encrypted files and reads it back: watermark images, each user's key
 * record and book thumbnails, along with plain file helpers for copying, recursive deletion,
 * directory creation and whole-file reads. The shared watermark, the user key files and thumbnails
 * are all encrypted with the device key and IV from AppSettings.getDeviceKey. A per-user watermark
 * is encrypted with the key that loadUserKey reads back, so saveUserKey must have run for that YId
 * before its watermark is saved or loaded. Watermark and user key files go to app-private storage
 * through openFileOutput, while thumbnails are written under the external storage directory.
 */
package jp.norvemex.sysalor.comicviewer.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.Hashtable;

import jp.norvemex.sysalor.AppSettings;
import jp.norvemex.sysalor.comicviewer.model.UserKey;

/**
 * ファイル入出力処理クラス
 */
public class FileIO {

	/**
	 * 透かし情報のファイル保存でファイルパスを生成して、データを保存します。
	 * この処理はデータをAES128暗号化して、保存します。
	 * @param context Androidアプリケーションコンテキスト情報を保持するクラス(アプリケーションの全機能にアクセス、アプリケーション解除時に解放・終了)
	 * @param YId 書籍情報を保存するユーザーのID
	 * @param bitmapdata バイナリーデータ
	 * @throws YErrorException
	 */
	public static void saveWatermark(Context context, String YId, byte[] bitmapdata) throws YErrorException{
		// An empty YId selects the single shared watermark file and the device key; any other YId
		// selects that user's own file and key. If no user key file can be read, loadUserKey
		// returns null, and the getter call then throws inside this try, which ends as error 0101.
		try {
			String filename;
			byte[] iv, key;

			// AES128で暗号化するためのキー情報を取得します。
			if(YId.length() == 0) {
				filename = mGuid;
				AppSettings.KeyIV keyiv = new AppSettings.KeyIV();
				AppSettings.getDeviceKey(context, keyiv);
				iv = keyiv.IV;
				key = keyiv.Key;
			} else {
				// For example, YId "u1" gives the name "u1_" followed by mUserWatermarkGuid.
				filename = YId + "_" + mUserWatermarkGuid;
				UserKey userKey = FileIO.loadUserKey(context, YId);
				iv = userKey.getDecodeInitializedVector();
				key = userKey.getDecodeUserKey();
			}

			// データをAES128で暗号化します。
			byte[] encodedata = Utility.cryptAes(true, iv, key, bitmapdata);

			// ファイルを保存するためのオブジェクトを作成して、書き込みます。
			FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
			fos.write(encodedata);
			fos.close();
		} catch (Exception e) {
			// The error number tells the two branches apart: 0107 for the shared watermark and
			// 0101 for a per-user one.
			YErrorException err = new YErrorException(e);
			if(YId.length() == 0) {
				err.setErrorNumber(context, "0107");
			} else {
				err.setErrorNumber(context, "0101");
			}
			throw err;
		}
	}

	/**
	 * ファイルパスを生成して、透かし情報を読み込みます。
	 * @param context Androidアプリケーションコンテキスト情報を保持するクラス(アプリケーションの全機能にアクセス、アプリケーション解除時に解放・終了)
	 * @param YId ユーザーID
	 * @return ビットマップ(イメージ)データ
	 */
	public static Bitmap loadWatermark(Context context, String YId) {
		// Any read or decrypt failure is logged through outputErrorInfo and returns null instead
		// of throwing, so callers must check for null.
		Bitmap bitmap = null;

		String filename;

		// ファイル名称を決定します。
		if(YId.length() == 0) {
			// The file name rule has to match saveWatermark exactly, or the saved file is never
			// found.
			filename = mGuid;
		} else {
			filename = YId + "_" + mUserWatermarkGuid;
		}

		// AES128暗号化された透かし画像情報を読み込みます。
		byte[] encodedata;
		try {
			FileInputStream fis = context.openFileInput(filename);
			// The buffer is sized from available() and then filled by a single read call.
			encodedata = new byte[fis.available()];
			fis.read(encodedata);
			fis.close();
		} catch (Exception e) {
			YErrorException err = new YErrorException(e);
			err.setMessage("透かし画像の読み込みに失敗しました。");
			err.outputErrorInfo();
			return bitmap;
		}

		// AES128暗号化された透かし画像情報をbyteデータにします。
		byte[] decodedata;
		try {
			byte[] iv, key;
			// The key and IV are chosen exactly as in saveWatermark, so that the same pair that
			// encrypted the file decrypts it.
			if(YId.length() == 0) {
				AppSettings.KeyIV keyiv = new AppSettings.KeyIV();
				AppSettings.getDeviceKey(context, keyiv);
				iv = keyiv.IV;
				key = keyiv.Key;
			} else {
				UserKey userKey = FileIO.loadUserKey(context, YId);
				iv = userKey.getDecodeInitializedVector();
				key = userKey.getDecodeUserKey();
			}
			// Watermarks are decrypted with DecryptNative.decryptAes, whereas user keys and
			// thumbnails use Utility.cryptAes(false, ...).
			DecryptNative dec = new DecryptNative();
			decodedata = dec.decryptAes(iv, key, encodedata);
		} catch (Exception e) {
			YErrorException err = new YErrorException(e);
			err.setMessage("透かし画像の読み込みに失敗しました。");
			err.outputErrorInfo();
			return bitmap;
		}

		// 透かし画像データをビットマップにします。
		bitmap = BitmapFactory.decodeByteArray(decodedata, 0, decodedata.length);
		return bitmap;
	}

	/**
	 * ユーザーキー情報をファイル保存します。
	 * @param context Androidアプリケーションコンテキスト情報を保持するクラス(アプリケーションの全機能にアクセス、アプリケーション解除時に解放・終了)
	 * @param YId ユーザーID
	 * @param userkey UserKeyクラス
	 * @throws YErrorException
	 */
	public static void saveUserKey(Context context, String YId, UserKey userkey) throws YErrorException {

		// The file name has the form YId + "_" + mAppGuid, which loadUserKey rebuilds the same
		// way; an empty YId gives "_" followed by the GUID.
		String filename = YId + "_" + mAppGuid;

		// 初期状態でUserKeyを保存するstring型の変数に蓄積します。
		String userkeyData = "";
		// Fields are written as "key=value" lines that loadUserKey parses through
		// Utility.ConvertResponse; the last line has no trailing newline.
		userkeyData += "UserKey=" + userkey.getUserKey() + "\n";
		userkeyData += "CreateDate=" + userkey.getCreateDate() + "\n";
		userkeyData += "InitializedVector=" + userkey.getInitializedVector();

		// 固有の暗号化キー＆ベクターリーダーを取得します。
		AppSettings.KeyIV keyiv = new AppSettings.KeyIV();
		AppSettings.getDeviceKey(context, keyiv);

		// 暗号化して保存します。
		try {
			// getBytes uses the platform default charset, and loadUserKey's new String(decodedata)
			// uses the same charset, so the text round-trips on one device.
			byte[] encodedata = Utility.cryptAes(true, keyiv.IV, keyiv.Key, userkeyData.getBytes());
			FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
			fos.write(encodedata);
			fos.close();
		} catch (Exception e) {
			YErrorException apiEx = new YErrorException(e);
			apiEx.setErrorNumber(context, "0102");
			throw apiEx;				
		}
	}

	/**
	 * ユーザーキー情報をファイルから読み込みします。
	 * @param context Androidアプリケーションコンテキスト情報を保持するクラス(アプリケーションの全機能にアクセス、アプリケーション解除時に解放・終了)
	 * @param YId ユーザーID
	 * @return UserKeyクラス
	 */
	public static UserKey loadUserKey(Context context, String YId) {
		// Returns null when the file is missing, when decryption or parsing fails, or when any of
		// the three fields is absent or empty.
		UserKey userkey = null;
		String filename = YId + "_" + mAppGuid;

		try {
			// ユーザーキーファイルを読み込みます。
			FileInputStream fis = context.openFileInput(filename);
			byte[] encodedata = new byte[fis.available()];
			fis.read(encodedata);
			fis.close();

			// 固有の暗号化キー＆ベクターリーダーを取得します。
			AppSettings.KeyIV keyiv = new AppSettings.KeyIV();
			AppSettings.getDeviceKey(context, keyiv);

			// UserKeyファイルを複合化します。
			byte[] decodedata = Utility.cryptAes(false, keyiv.IV, keyiv.Key, encodedata);
			String userkeyData = new String(decodedata);	// "key=value\n"...

			// UserKeyクラス用の変数に取り出します。
			Hashtable<String, String> data = Utility.ConvertResponse(userkeyData);
			String uk = data.get("UserKey");
			String cd = data.get("CreateDate");
			String iv = data.get("InitializedVector");
			// ユーザーキーを作成します。
			if(uk != null && uk.length() != 0) {
				if(cd != null && cd.length() != 0) {
					if(iv != null && iv.length() != 0) {
						userkey = new UserKey(uk, cd, iv);
					}
				}
			}
		} catch (Exception e) {
			YErrorException err = new YErrorException(e);
			err.setMessage("ユーザーキーの読み込みに失敗しました。");
			err.outputErrorInfo();
			userkey = null;
		}

		return userkey;
	}

	/**
	 * サムネイル情報をセキュアなかたちで保存します。
	 * @param context Androidアプリケーションコンテキスト情報を保持するクラス(アプリケーションの全機能にアクセス、アプリケーション解除時に解放・終了)
	 * @param YId ユーザーID
	 * @param goodsid 書籍ID
	 * @param binarys イメージデータ(バイナリー)
	 * @param bookkind 書籍種別(1:配信作品、0:ユーザー作品)
	 * @throws YErrorException
	 */
	public static void saveThumbnail(Context context, String YId, String goodsid, byte[] binarys, int bookkind) throws YErrorException {
		// A book kind of 1 selects BookDirectory; any other value selects UserbookDirectory. Both
		// are formatted with the external storage path and YId, and the file name is goodsid, "_",
		// mThumbnailGuid and ".png".
		String filename = goodsid + "_" + mThumbnailGuid;
		String filepath;

		// サムネイル画像のファイル種別によってパスを取得します。
		if(bookkind == 1) {	
			filepath = String.format(Const.FilePath.BookDirectory, AppSettings.getExternalStorageDirectory().getAbsolutePath(), YId);
		} else {
			filepath = String.format(Const.FilePath.UserbookDirectory, AppSettings.getExternalStorageDirectory().getAbsolutePath(), YId);
		}
		// The content is encrypted data, not a readable PNG, despite the extension.
		filepath += "/" + filename + ".png";	// ファイルはすべてpng拡張子で保存します。

		byte[] encodeBinarys;
		// セキュア保存のためサムネイル画像は暗号化して保存します。
		try {
			AppSettings.KeyIV keyiv = new AppSettings.KeyIV();
			AppSettings.getDeviceKey(context, keyiv);
			// The device key is used whatever the YId, so loadThumbnail can decrypt the file only
			// with this device's key.
			encodeBinarys = Utility.cryptAes(true, keyiv.IV, keyiv.Key, binarys);
		} catch (Exception e) {
			e.printStackTrace();
			YErrorException apiEx = new YErrorException("サムネイルファイルを暗号化できませんでした");
			throw apiEx;
		}

		// サムネイル画像をバイナリーデータとして保存します。
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		try {
			// FileOutputStream truncates an existing thumbnail and fails if the target directory
			// does not exist; that failure becomes a YErrorException here.
			FileOutputStream fos = new FileOutputStream(filepath);
			fos.write(encodeBinarys);
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
			YErrorException apiEx = new YErrorException("サムネイルファイルを保存できませんでした");
			throw apiEx;
		}

		return;
	}

	/**
	 * サムネイル情報をセキュアなかたちで読み込みます。
	 * @param context Androidアプリケーションコンテキスト情報を保持するクラス(アプリケーションの全機能にアクセス、アプリケーション解除時に解放・終了)
	 * @param YId ユーザーID
	 * @param goodsid 書籍ID
	 * @param bookkind 書籍種別(1:配信作品、0:ユーザー作品)
	 * @return ビットマップイメージデータ
	 * @throws YErrorException
	 */
	public static Bitmap loadThumbnail(Context context, String YId, String goodsid, int bookkind) throws YErrorException {
		// A missing thumbnail returns null without throwing, while read or decrypt failures throw
		// YErrorException.
		Bitmap bitmap = null;
		String filename = goodsid + "_" + mThumbnailGuid;
		String filepath;
		// サムネイル画像のファイル種別によってパスを取得します。
		if(bookkind == 1) {
			filepath = String.format(Const.FilePath.BookDirectory, AppSettings.getExternalStorageDirectory().getAbsolutePath(), YId);
		} else {
			filepath = String.format(Const.FilePath.UserbookDirectory, AppSettings.getExternalStorageDirectory().getAbsolutePath(), YId);
		}
		filepath += "/" + filename + ".png";	// ファイルはすべてpng拡張子で保存します。

		File thumbnailFile = new File(filepath);
		// The isFile check skips a directory that happens to have the thumbnail's name.
		if(thumbnailFile.exists() && thumbnailFile.isFile()) {
			byte[] encodeBinarys;
			// ファイルを読み込みます。
			try {
				FileInputStream fis = new FileInputStream(filepath);
				encodeBinarys = new byte[fis.available()];
				fis.read(encodeBinarys);
				fis.close();
			} catch (Exception e) {
				e.printStackTrace();
				YErrorException apiEx = new YErrorException(e);
				apiEx.setMessage("サムネイルファイルを読み込めませんでした");
				throw apiEx;
			}

			byte[] decodeBinarys;
			// 暗号化されたサムネイル画像を復号化します。
			try {
				AppSettings.KeyIV keyiv = new AppSettings.KeyIV();
				AppSettings.getDeviceKey(context, keyiv);
				decodeBinarys = Utility.cryptAes(false, keyiv.IV, keyiv.Key, encodeBinarys);
			} catch (Exception e) {
				e.printStackTrace();
				YErrorException apiEx = new YErrorException(e);
				apiEx.setMessage("サムネイルファイルを複合化できませんでした");
				throw apiEx;
			}

			// ビットマップデータ型にして保持します。
			bitmap = BitmapFactory.decodeByteArray(decodeBinarys, 0, decodeBinarys.length);
		}
		return bitmap;
	}

	/**
	 * サムネイル情報を削除します。
	 * @param context Androidアプリケーションコンテキスト情報を保持するクラス(アプリケーションの全機能にアクセス、アプリケーション解除時に解放・終了)
	 * @param YId ユーザーID
	 * @param goodsid 書籍ID
	 * @return true（ファイルの削除が完了）or false（ファイルの削除が失敗）
	 * @throws YErrorException
	 */
	public static boolean deleteThumbnail(Context context, String YId, String goodsid) throws YErrorException {
		boolean result;

		String filename = goodsid + "_" + mThumbnailGuid;
		// The path is built the same way as a book kind of 1 in saveThumbnail.
		String filepath = String.format(Const.FilePath.BookDirectory, AppSettings.getExternalStorageDirectory().getAbsolutePath(), YId);
		filepath += "/" + filename + ".png"; // ファイルはすべてpng拡張子で保存します。

		File thumbnailFile = new File(filepath);
		// ファイル削除して結果を返却します。
		try {
			// File.delete returns false, and does not throw, when the file is already absent.
			result = thumbnailFile.delete();
		} catch (Exception e) {
			e.printStackTrace();
			YErrorException apiEx = new YErrorException(e);
			apiEx.setMessage("サムネイルを削除できませんでした");
			throw apiEx;
		}

		return result;
	}

	/**
	 * ファイルコピー処理
	 * @param srcFileName コピー元ファイルパス
	 * @param destFileName コピー先ファイルパス
	 * @throws YErrorException
	 */
	public static void copyTransfer(String srcFileName, String destFileName) throws YErrorException {
		FileChannel src = null;
		FileChannel dest = null;
		try{
			// Opening the output stream creates or truncates the destination, and transferTo then
			// copies src.size() bytes starting at position 0.
			src = new FileInputStream(srcFileName).getChannel();
			dest = new FileOutputStream(destFileName).getChannel();
			src.transferTo(0, src.size(), dest);
		} catch (Exception e) {
			YErrorException err = new YErrorException(e);
			err.setMessage("ファイルのコピーに失敗しました。");
			throw err;
		} finally{
			// Close errors are ignored so that they do not hide the copy result or the exception
			// thrown above.
			try {
				if(src != null) src.close();
				if(dest != null) dest.close();
			} catch (IOException e){}
		}
	}

	/**
	 * ディレクトリを削除します。
	 * @param dirOrFile ディレクトリ名
	 * @param deleteSelf true(ディレクトリを含めて消去する), false(指定したdirectory以下を消去する)
	 * @return true(削除処理を完了), false(配下ファイルの削除に失敗)
	 */
	public static boolean deleteFile(String dirOrFile, boolean deleteSelf) {
		// Converts the path to a File and delegates to the overload below.
		return deleteFile(new File(dirOrFile), deleteSelf);
	}

	/**
	 * ファイル削除処理
	 * @param dirOrFile 削除するディレクトリまたはファイル
	 * @param deleteSelf true(自身も削除する), false(配下のみ削除する)
	 * @return true(削除処理を完了), false(配下ファイルの削除に失敗)
	 */
	public static boolean deleteFile(File dirOrFile, boolean deleteSelf) {
		boolean result = true;

		// Children are deleted depth-first, so a directory is already empty by the time deleteSelf
		// removes it. With deleteSelf false, the directory's contents go but the directory stays;
		// a plain file is removed only when deleteSelf is true.
		if (dirOrFile.isDirectory()) {
			String[] children = dirOrFile.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = FileIO.deleteFile(new File(dirOrFile, children[i]), true);
				// Stops at the first child whose recursive call returns false, leaving the
				// remaining siblings in place.
				if (!success) {
					return false;
				}
			}
		}

		if (deleteSelf) {
			dirOrFile.delete();
		}

		return result;
	}

	/**
	 * フォルダをダウンロード可能な領域に作成する
	 * @param dirName 作成したいフォルダ名(/hoge）
	 * @return 作成に成功した場合true
	 */
	public static boolean createOutputDirectory(String dirName) { 
		// dirName is appended directly to the absolute path, so it must start with a separator;
		// for example, "/hoge" becomes "<external dir>/hoge".
		boolean result = false;

		File sdDir = AppSettings.getExternalStorageDirectory();
		// When external storage is missing or not writable, the method returns false without
		// trying to create anything.
		if(sdDir.exists() && sdDir.canWrite()) {
			String path = sdDir.getAbsolutePath() + dirName;
			File newDir  = new File(path);
			// mkdir creates only the last level of the path and returns false if the directory
			// already exists or its parent is missing.
			result = newDir.mkdir();
		}

		return result;
	}

	/**
	 * ファイルをバイナリーで読み込む
	 * @param filepath 読み込むファイルパス
	 * @return 読み込んだバイナリーデータ
	 * @throws Exception
	 */
	public static byte[] readFile(String filepath) throws Exception {

		InputStream in = null;
		try {
			in = new FileInputStream(filepath);
			// Reads in 8192-byte chunks until read returns -1; a 20,000-byte file, for instance,
			// arrives as 8192, 8192 and 3616 bytes.
			byte[] buf = new byte[8192];
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			while (true) {
				int n = in.read(buf, 0, buf.length);
				if (n == -1) break;
				else out.write(buf, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			// Closes the stream before rethrowing the original exception unchanged to the caller.
			if (in != null) in.close();
			throw e;
		}
	}

	/** 透かし画像情報を保存するためのファイルIDです。 */
	private static String mGuid = "74551690-A177-4EED-9424-BFB705636EA9";
	/** ユーザーごとの透かし画像情報を保存するためのファイルIDです。 */
	private static String mUserWatermarkGuid = "F281D9E3-7C94-4180-AC50-904A19F3E6BB";
	/** サムネイル画像を保存するためのファイルIDです。 */
	private static String mThumbnailGuid = "1FA8DFC7-472F-443A-BF23-9E8EFE037D55";
	/** ユーザーキー情報を保存するためのファイルIDです。 */
	private static String mAppGuid = "258AD3A4-0923-476F-B531-2E05E7D59EE1";
}
