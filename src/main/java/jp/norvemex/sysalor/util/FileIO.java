/*
 * Stores and restores login details and per-shop user key records as comma-separated text files,
 * whose paths come from Const.FilePath. Every login field except the shop ID is AES-encrypted
 * through Utility.cryptAes with the fixed server key and IV, then stored as unwrapped Base64.
 * Content key strings of the form "cipherBase64,second" are decrypted either with that server key
 * or with a user key record read by loadUserKeyInfo. The other helpers walk directory trees to
 * count, size, copy with a progress bar, and delete; they also write an empty settings XML and
 * read whole files. copyDirectoryCount adds into the static count and bookysdsize fields, which
 * keep their values across calls.
 */
package jp.norvemex.sysalor.util;

import android.content.Context;
import android.util.Base64;
import android.util.Xml;
import android.widget.ProgressBar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import jp.norvemex.sysalor.AppSettings;
import jp.norvemex.sysalor.model.AuthenticateInfo;
import jp.norvemex.sysalor.model.UserKeyAcquisitionInfo;

import org.apache.log4j.Logger;
import org.xmlpull.v1.XmlSerializer;

/**
 * ファイルの読み書きのためのユーティリティクラス
 * 
 */
public class FileIO {
	
    private  static  Logger mLog =
            Logger.getLogger(FileIO.class);

	/**
	 * Shared running file tally for copyDirectoryCount. It starts at 1 and is never reset in this
	 * class, so it keeps growing over successive calls.
	 */
	private static int count = 1;
	/**
	 * Running byte total of the plain files found inside directories by copyDirectoryCount. It is
	 * public, so callers can read and reset it.
	 */
	public static long bookysdsize = 0;
	
	/** コンストラクタ  */
	public FileIO(){}

	/**
	 * ログイン情報（shopID, 圧縮ファイルサーバのSession情報）をファイルに保存.
	 *
	 * @param _context         applicationのメモリ
	 * @param _authenticateInfo  認証情報（ログイン情報）
	 * @exception  CustomException  入出力例外
	 */

    public static void saveLoginInfo(Context _context,
            AuthenticateInfo _authenticateInfo) throws CustomException {
		String enc_drmServerId;
		String enc_sessionId;
		String enc_urlSchemaId;
		// Any failure during encryption or encoding becomes a CustomException before the file is
		// opened, so an existing login file is left untouched. This includes a null field in
		// _authenticateInfo, because getBytes on null throws inside this try.
		try {
			byte[] iv = Const.getServerIV();
			byte[] key = Const.getServerKey();
			// Each field is encrypted separately with the same key and IV. NO_WRAP Base64 contains
			// no commas or line breaks, which keeps the comma-separated record splittable.
			enc_drmServerId = Base64.encodeToString(Utility
					.cryptAes(true, iv, key, _authenticateInfo.getDrmServerId()
							.getBytes()),Base64.NO_WRAP);
			enc_sessionId = Base64.encodeToString(Utility.cryptAes(
					true, iv, key, _authenticateInfo.getSessionId().getBytes()),Base64.NO_WRAP);
			enc_urlSchemaId = Base64.encodeToString(Utility.cryptAes(
					true, iv, key, _authenticateInfo.getUrlSchemaId()
							.getBytes()),Base64.NO_WRAP);
		} catch (Exception ex) {
			ex.printStackTrace();
			CustomException apiException = new CustomException(
					"ログイン情報ファイルを保存できませんでした");
			throw apiException;
		}
		// 2つ目以降のパラメータは暗号化
		String list = _authenticateInfo.getShopId() + "," + enc_drmServerId
				+ "," + enc_sessionId + "," + enc_urlSchemaId;
		String filename = Const.FilePath.getLoginInfo();
		try {
			// Overwrites the whole file with shopId,drmServerId,sessionId,urlSchemaId. The shop ID
			// is not encoded, so a shop ID containing a comma yields more than four fields and
			// loadLoginInfo rejects the file.
			FileOutputStream out = new FileOutputStream(filename);
			out.write(list.getBytes());
			out.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			CustomException apiException = new CustomException(
					"ログイン情報ファイルを保存できませんでした");
			throw apiException;
		}
	}

	/**
	 * ログイン情報（shopID, 圧縮ファイルサーバのSession情報）をファイルから読み込む.
	 *
	 * @param _context 　applicationのメモリ
	 * @return 　認証情報（ログイン情報）
	 * @exception CustomException  入出力例外
	 */
    public static AuthenticateInfo loadLoginInfo(Context _context) throws CustomException {

		// 1つ目のパラメータは平文、2つ目以降のパラメータは暗号化されているので復号化する
		// 復号化の鍵とIVは、Const.getServerKey()、Const.getServerIV()で取得する

		String filename = Const.FilePath.getLoginInfo();
		String tmpText = "";
		try {
			FileInputStream in = new FileInputStream(filename);
			// The buffer is sized by available() and filled by one read. The bytes are turned into
			// text with the platform default charset, the same one used when saving.
			byte[] buff = new byte[in.available()];
			in.read(buff);
			in.close();
			tmpText = new String(buff);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new CustomException("ログイン情報ファイルを読込できませんでした");
		}
		// split drops trailing empty strings. For example, "S1,a,b,c" gives four parts and is
		// accepted, while "S1,a,b," gives three and is rejected.
		String[] list = tmpText.split(",");
		if (list.length != 4)
			throw new CustomException("ログイン情報ファイルを読込できませんでした");
		String shopId = new String(list[0]);
		String drmServerId;
		String sessionId;
		String urlSchemaId;

		// Bad Base64, a wrong key or bad padding all end in the same CustomException as a file
		// read error.
		try {
			byte[] iv = Const.getServerIV();
			byte[] key = Const.getServerKey();

			byte[] buff = Base64.decode(list[1], Base64.NO_WRAP);

			buff = Utility.cryptAes(false, iv, key, buff);
			drmServerId = new String(buff);

			buff = Base64.decode(list[2], Base64.NO_WRAP);
			buff = Utility.cryptAes(false, iv, key, buff);
			sessionId = new String(buff);

			buff = Base64.decode(list[3], Base64.NO_WRAP);
			buff = Utility.cryptAes(false, iv, key, buff);
			urlSchemaId = new String(buff);

		} catch (Exception ex) {
			ex.printStackTrace();
            throw new CustomException("ログイン情報ファイルを読込できませんでした");
		}
		AuthenticateInfo authenticateInfo = new AuthenticateInfo();
		authenticateInfo.setShopId(shopId);
		authenticateInfo.setDrmServerId(drmServerId);
		authenticateInfo.setSessionId(sessionId);
		authenticateInfo.setUrlSchemaId(urlSchemaId);
		return authenticateInfo;
	}

    /**
     * Returns only the plain first field. It applies the same four-field check as loadLoginInfo
     * but never decrypts the other fields.
     */
    public static String loadShopId() throws CustomException {
        String filename = Const.FilePath.getLoginInfo();
        String tmpText = "";
        try {
            FileInputStream in = new FileInputStream(filename);
            byte[] buff = new byte[in.available()];
            in.read(buff);
            in.close();
            tmpText = new String(buff);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new CustomException("(shopIDを取得する)ログイン情報ファイルを読込できませんでした");
        }
        String[] list = tmpText.split(",");
        if (list.length == 4) {
            String shopId = new String(list[0]);
            return shopId;
        } else {
            throw new CustomException("(shopIDを取得する)ログイン情報ファイルを読込できませんでした");
        }
    }

	/**
	 * ユーザ鍵情報ファイルに保存.
	 *
	 * @param _context        applicationのメモリ
	 * @param _drmServerId       DRMサーバのID
	 * @param _shopId        ショップID
	 * @param _contentsKeyInfo  コンテンツキー復号処理の情報
	 * @exception  CustomException  入出力例外
	 */
    public static void saveUserKeyInfo(Context _context, String _drmServerId,
			String _shopId, UserKeyAcquisitionInfo _contentsKeyInfo)
            throws CustomException {
		// The user key record is stored as plain text "userKey,userIV", matching the two-field
		// split in loadUserKeyInfo.
		String list = _contentsKeyInfo.getUserKey() + ","
                + _contentsKeyInfo.getUserIV();
		// Creates the whole parent directory chain first, so the first save for a new DRM server
		// ID or shop ID can open its file.
		String tmpFileName = new File(Const.FilePath.getUserKey(_drmServerId,
				_shopId)).getParent();
		if (!new File(tmpFileName).exists()) {
			new File(tmpFileName).mkdirs();
		}
        String filename = Const.FilePath.getUserKey(_drmServerId, _shopId);
		try {
			FileOutputStream out = new FileOutputStream(filename);
			out.write(list.getBytes());
			out.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			Utility.printStackTrace(mLog, ex);
            throw new CustomException("ユーザーキーファイルを保存できませんでした");
		}
	}

	/**
	 * ユーザ鍵情報ファイルから読み込み.
	 *
	 * @param _context applicationのメモリ
	 * @param _drmServerId DRMサーバのID
	 * @param _shopId ショップID
	 * @return コンテンツキー復号処理の情報
	 * @exception CustomException 入出力例外
	 */
    public static UserKeyAcquisitionInfo loadUserKeyInfo(Context _context,
            String _drmServerId, String _shopId) throws CustomException {
		String filename = Const.FilePath.getUserKey(_drmServerId, _shopId);
		String tmpText = "";
		try {
			FileInputStream in = new FileInputStream(filename);
			byte[] buff = new byte[in.available()];
			in.read(buff);
			in.close();
			tmpText = new String(buff);
		} catch (Exception ex) {
			ex.printStackTrace();
            mLog.error(ex.getMessage());
			Utility.printStackTrace(mLog, ex);
            throw new CustomException("ユーザーキーファイルを読込できませんでした");
		}
		// Exactly two fields are required. Both are returned as stored text; no Base64 or AES step
		// is applied here.
		String[] list = tmpText.split(",");
		if (list.length != 2)
            throw new CustomException("ユーザーキーファイルを読込できませんでした");
		String userKey = new String(list[0]);
		String userIV = new String(list[1]);
		UserKeyAcquisitionInfo userKeyAcquisitionInfo = new UserKeyAcquisitionInfo();
		userKeyAcquisitionInfo.setUserKey(userKey);
		userKeyAcquisitionInfo.setUserIV(userIV);
		return userKeyAcquisitionInfo;
	}

	/**
	 * サーバー鍵を使ってコンテンツキーを読み込む.
	 * 復号化に失敗した場合は、復号前のバイト配列から文字列を作る
	 * @param _contentsKeyInfo コンテンツキー情報（カンマ区切り）
	 * @return コンテンツキー
	 * @throws CustomException コンテンツキー情報の形式が不正な場合
	 */
    public static String loadContentsKeyInfoByServerKey(
            String _contentsKeyInfo) throws CustomException {

		String tmpText = _contentsKeyInfo;
		// Only the first comma-separated field is decrypted; the second is only counted. "a,"
		// splits into one part and is rejected.
		String[] list = tmpText.split(",");
		if (list.length != 2)
            throw new CustomException("コンテンツキーの読み込みに失敗しました");
		byte[] iv = Const.getServerIV();
		byte[] key = Const.getServerKey();

		// Base64 decoding runs outside the try. A malformed first field therefore surfaces as an
		// unchecked exception from decode, not through the logged crypto catches.
		byte[] buff = Base64.decode(list[0], Base64.NO_WRAP);
		try {
			buff = Utility.cryptAes(false, iv, key, buff);
		} catch (InvalidKeyException e) {
            mLog.error("コンテンツキーの復号化に失敗しました");
			mLog.error(e.getMessage());
		} catch (NoSuchAlgorithmException e) {
            mLog.error("コンテンツキーの復号化に失敗しました");
			mLog.error(e.getMessage());
		} catch (NoSuchPaddingException e) {
            mLog.error("コンテンツキーの復号化に失敗しました");
			mLog.error(e.getMessage());
		} catch (InvalidAlgorithmParameterException e) {
            mLog.error("コンテンツキーの復号化に失敗しました");
			mLog.error(e.getMessage());
		} catch (IllegalBlockSizeException e) {
            mLog.error("コンテンツキーの復号化に失敗しました");
			mLog.error(e.getMessage());
		} catch (BadPaddingException e) {
            mLog.error("コンテンツキーの復号化に失敗しました");
			mLog.error(e.getMessage());
		}
		// Built with the platform default charset from whichever bytes buff holds at this point.
		String contentsKey = new String(buff);
		return contentsKey;
	}

	/**
	 * ユーザー鍵を使ってコンテンツキーを読み込む.
	 * 復号化に失敗した場合は、復号前のバイト配列から文字列を作る
	 * @param _userInfo ユーザー鍵情報
	 * @param _contentsKeyInfo コンテンツキー情報（カンマ区切り）
	 * @return コンテンツキー
	 * @throws CustomException コンテンツキー情報の形式が不正な場合
	 */
    public static String loadContentsKeyInfoByUserKey(
            UserKeyAcquisitionInfo _userInfo, String _contentsKeyInfo)
            throws CustomException {

		String tmpText = _contentsKeyInfo;
		String[] list = tmpText.split(",");
		if (list.length != 2)
            throw new CustomException("コンテンツキーの読み込みに失敗しました");
		// The IV comes from getDecodeUserIV and the key from getUserKey. Both are decoded as
		// unwrapped Base64, so the user key record must hold Base64 text.
		byte[] iv = Base64.decode(_userInfo.getDecodeUserIV(),
				Base64.NO_WRAP);
		byte[] key = Base64.decode(_userInfo.getUserKey(),Base64.NO_WRAP);
		byte[] buff = Base64.decode(list[0], Base64.NO_WRAP);
		// Same fallback as the server-key variant, except that each crypto failure also logs its
		// stack trace before buff is used as is.
		try {
			buff = Utility.cryptAes(false, iv, key, buff);
		} catch (InvalidKeyException e) {
			Utility.printStackTrace(mLog, e);
            mLog.error("コンテンツキーの復号化に失敗しました");
			mLog.error(e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			Utility.printStackTrace(mLog, e);
            mLog.error("コンテンツキーの復号化に失敗しました");
			mLog.error(e.getMessage());
		} catch (NoSuchPaddingException e) {
			Utility.printStackTrace(mLog, e);
            mLog.error("コンテンツキーの復号化に失敗しました");
			mLog.error(e.getMessage());
		} catch (InvalidAlgorithmParameterException e) {
			Utility.printStackTrace(mLog, e);
            mLog.error("コンテンツキーの復号化に失敗しました");
			mLog.error(e.getMessage());
		} catch (IllegalBlockSizeException e) {
			Utility.printStackTrace(mLog, e);
            mLog.error("コンテンツキーの復号化に失敗しました");
			mLog.error(e.getMessage());
		} catch (BadPaddingException e) {
			Utility.printStackTrace(mLog, e);
            mLog.error("コンテンツキーの復号化に失敗しました");
			mLog.error(e.getMessage());
		}
		String contentsKey = new String(buff);
		return contentsKey;
	}

	
	/**
	 * setting.xmlを最初から作成
	 */
	public static void saveAppSettings(){
		// Replaces any existing settings file with a document holding only an empty settings root
		// element. Errors are printed and not thrown.
		XmlSerializer serializer = Xml.newSerializer();
		try {
			String  filename = Const.FilePath.getAppSettingXML();
			FileOutputStream out = new FileOutputStream(filename);
			serializer.setOutput(out, "UTF-8");
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "settings");
			serializer.endTag("", "settings");
			// The serializer writes through to the stream, so flushing before close pushes out any
			// pending output.
			serializer.flush();
			out.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * フォルダ内のファイル数を再帰的に数える
	 * ファイルサイズの合計はbookysdsizeに加算する
	 * @param src
	 * @return ファイル数
	 */
	public static int copyDirectoryCount(File src) {
		//ファイル数を取得
		if(src.isFile()) {                  //ファイルの場合
			// A plain file passed as the root is counted here. listFiles then returns null and the
			// tally is returned. The root file's size is not added to bookysdsize.
			++count;
		}
		//全ファイルをリストでまず取得
		File[] files = src.listFiles();
		// null covers both a plain file and a directory that cannot be listed.
		if (files == null) {
			return count;
		}
		for(File ff : files) {
			String s = ff.getName();
			if(s.equals(".") || s.equals("..")) {
				continue;                   //それぞれ無視
			}                               //ディレクトリの場合は再帰的に数える
			if(ff.isDirectory()) {
				// The recursive return value is ignored because the tally lives in the shared
				// static count.
				copyDirectoryCount(ff);
			}
			else {                          //ファイルの場合は数えてサイズを加算
				// For example, a directory holding files of 100 and 250 bytes adds 2 to count and
				// 350 to bookysdsize.
				++count;
				bookysdsize += ff.length();
			}
		}
		mLog.debug("File Count = " + count);
		return count;
	}
	
	/**
	 * 引数のファイル・ディレクトリのサイズを返す
	 * @param dir 対象のファイル・ディレクトリ
	 * @return data サイズ（バイト単位）
	 */
	public static int getDirSize(File dir) {
		// Sums in an int, so a tree totalling more than Integer.MAX_VALUE bytes wraps to a
		// negative value.
		int data = 0;
		// A non-directory, including a path that does not exist, goes to getFileSize, which yields
		// 0 for anything that is not a regular file.
		if (!dir.isDirectory()) {
			return getFileSize(dir);
		}
		File [] items = dir.listFiles();
		if(items == null) {
			return 0;
		}
		for(int i = 0; i < items.length; i++) {
			if (items[i].isDirectory()) {
				data += getDirSize(items[i]);
			} else {
				data += getFileSize(items[i]);
			}
			mLog.info(">>>>> /"+data);
		}
		return data;
	}
	public static int getFileSize(File file) {
		if (!file.isFile()) {
			return 0;
		}
		int data = 0;
   	    InputStream input = null;
		try {
			input = new FileInputStream(file);
			// The size comes from available() on a freshly opened stream. If opening fails, the
			// IOException is swallowed and 0 is returned.
			data  = input.available();
		} catch (IOException e) {
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
				}
			}
		}
		return data;
	}

	/**
	 * フォルダやファイルを再帰的にコピーする
	 * @param src
	 * @param dest
	 * @param bar 
	 * @throws IOException
	 */
	public synchronized static void copyDirectorywithBar(File src, File dest, ProgressBar bar) throws IOException,
            CustomException {
		// Progress is counted in whole KiB. A 5000-byte file adds 5000/1024 = 4, and a file under
		// 1024 bytes adds 0, so the caller's bar maximum must use the same unit.
		int BufSize = 1024;
		// With a plain file as src, the copy happens here. The dest.mkdir below then finds dest
		// already created, and listFiles returns null, which ends the call.
		if(src.isFile()) {                  //ファイルの場合
			copyTransfer(src.getPath(), dest.getPath());
			mLog.debug("file copy : " + src.getPath() + " > " + dest.getPath());
			bar.setProgress(bar.getProgress() + (int) (src.length()/BufSize));
		}
		// mkdir creates one level only, so dest's parent must already exist.
		if(!dest.exists()) {
			dest.mkdir();                     //ディレクトリ作成
		}
		//全ファイルをリストでまず取得
		File[] files = src.listFiles();
		if (files == null) {
			return;
		}
		for(File ff : files) {
			String s = ff.getName();
			if(s.equals(".") || s.equals("..")) {
				continue;                   //それぞれ無視
			}                               //ディレクトリの場合は再帰的にコピー
			File d2 = new File(dest.getPath() + "/" + ff.getName());
			if(ff.isDirectory()) {
				copyDirectorywithBar(ff, d2, bar);
				mLog.debug("Directory copy : " + ff.getPath() + " > " + d2.getPath());
			}
			else {                          //ファイルの場合はコピー
				// A file is skipped when the destination length already matches, so a rerun does
				// not recopy finished files. The bar still advances for skipped files. A missing
				// destination has length 0, so an empty source file is skipped too.
				if (ff.length() != d2.length()) {
					copyTransfer(ff.getPath(), d2.getPath());
				}
				mLog.debug("file copy : " + ff.getPath() + " > " + d2.getPath());
				bar.setProgress(bar.getProgress() + (int) (ff.length()/BufSize));
			}
		}
	}

	/**
	 * ファイルコピー
	 * @param srcPath
	 * @param destPath
	 * @throws CustomException 
	 */
	public synchronized static void copyTransfer(String srcPath, String destPath) throws CustomException {
		// The synchronized static methods share the FileIO.class lock, so copies and renaming
		// deletes run one at a time across threads. Nested calls re-enter the same lock.
		FileChannel srcChannel = null;
		FileChannel destChannel = null;

		try{
			srcChannel = (new FileInputStream(srcPath)).getChannel();
			// Opening the output stream truncates any existing destination before the transfer
			// starts.
			destChannel = (new FileOutputStream(destPath)).getChannel();
			srcChannel.transferTo(0, srcChannel.size(), destChannel);
		}
		catch(Exception e){
			CustomException error = new CustomException(e);
			// On failure, a partial destination is removed through the renaming deleteFile. The
			// exception is then rethrown with a fixed message, wrapping the cause.
			if(new File(destPath).exists()){
				deleteFile(destPath, true);
			}
			error.setMessage("ファイルのコピーに失敗しました。");
			throw error;
		}
		finally{
			// Runs on both success and failure, closing whichever channels were opened.
			try {
				if (srcChannel != null) {
					srcChannel.close();
				}
				if (destChannel != null) {
					destChannel.close();
				}
			} catch (IOException e) {
				//エラー
			}
		}
	}

	/**
	 * ファイル削除（デリートディレクトリリネーム付）
	 * @param dirOrFile
	 * @param deleteSelf 
	 */
	public synchronized static boolean deleteFile(String dirOrFile, boolean deleteSelf) {
		File ff = new File(dirOrFile);
		// Appends System.currentTimeMillis() digits to the absolute path, so /x/dir is renamed to
		// /x/dir followed by those digits. The original name becomes free again before the
		// recursive delete walks the tree.
		File to = new File(ff.getAbsolutePath()+System.currentTimeMillis());
		ff.renameTo(to);
		return deleteFile(to,deleteSelf);
	}
	
	
	/**
	 * ファイル削除.
	 *
	 *@param dirOrFile 削除対象のファイル・ディレクトリ
	 *@param deleteSelf 自身も削除するかどうか
	 *@return trueの場合、削除成功.falseの場合、削除失敗
	 */
    public static boolean deleteFile(File dirOrFile, boolean deleteSelf) {

		// If the object that called this method from within the method is a
		// Directory
		if (dirOrFile.isDirectory()) {
			String[] children = dirOrFile.list();

			// Recursively delete each child of this directory (call this
			// function from within itself)
			for (int i = 0; i < children.length; i++) {
				// Children are always deleted themselves, depth first. A false result from any
				// child stops the walk at that point.
				boolean didSucceed = deleteFile(new File(dirOrFile, children[i]), true);
				if (!didSucceed)
					return false;
			}
		}

		// With deleteSelf false, a directory is emptied but kept, and a plain file is left alone.
		if (deleteSelf) {
			// Delete the file or, when all children within this directory have
			// been deleted, the directory itself
			dirOrFile.delete();
		}

		return true;
	}

	
	/**
	 * 出力ディレクトリを作成.
	 *
	 * @param outFilePath
	 *            作成するディレクトリのパス
	 * @return true　成功、　false　失敗
	 */
	public static boolean createOutputDirectory(String outFilePath) {
		// 成功・失敗を判断
		boolean didSucceed = false;

		// 外部ストレージが存在し、書き込み可能な場合にだけ作成する
		File sdDir = AppSettings.getExternalStorageDirectory();
		// mkdir creates one level and returns false when the directory already exists, so an
		// existing directory is reported as failure.
		if (sdDir.exists() && sdDir.canWrite()) {
			File outbookDir = new File(outFilePath);
			didSucceed = outbookDir.mkdir();
		}

		// 出力先ディレクトリを作れたかどうか
		return didSucceed;
	}
	
	public static byte[] readFile(String path) throws Exception {

		InputStream in = null;
		try {

			in = new FileInputStream(path);

			// Reads 8192-byte chunks until read returns -1, so the whole file is returned; an
			// empty file yields an empty array.
			byte[] buf = new byte[8192];
			int n;

			ByteArrayOutputStream out = new ByteArrayOutputStream();

			while ((n = in.read(buf, 0, buf.length)) != -1) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} catch (Exception e) {
			// Rethrown unchanged; the finally block still closes the stream.
			throw e;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

}
