package jp.norvemex.sysalor.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import android.os.Environment;

/**
 * 本棚アプリの定数
 */
public class Const {
	/** パッケージ名 */
	private static final String PackageName = "jp.norvemex.sysalor.bookshelf";

	/**
	 * ファイルパス
	 */
	public static class FilePath {
		/** アプリのルートディレクトリ */
		public static String getBaseDirectory() {
			return String.format("%s/Android/data/%s/.Booky", Environment.getExternalStorageDirectory().getAbsolutePath(), PackageName);
		}

		/** 旧バージョンのルートディレクトリ */
		public static String getOldBaseDirectory() {
			return Environment.getExternalStorageDirectory().getAbsolutePath() + "/.Booky";
		}

		/** ログイン情報ファイル */
		public static String getLoginInfo() {
			return getBaseDirectory() + "/logininfo";
		}

		/** アプリ設定ファイル */
		public static String getAppSettingXML() {
			return getBaseDirectory() + "/appsettings.xml";
		}

		/** ログファイル */
		public static String getLogFile() {
			return getBaseDirectory() + "/log/" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".log";
		}

		/** ユーザー設定ファイル */
		public static String getUserSettingXML(String userId) {
			return getBaseDirectory() + "/" + userId + "_usersettings.xml";
		}

		/** 本棚DB */
		public static String getBookshelfDb(String userId) {
			return getBaseDirectory() + "/" + userId + "/bookshelf.db";
		}

		/** 閲覧履歴DB */
		public static String getHistoryDb(String userId) {
			return getBaseDirectory() + "/" + userId + "/history.db";
		}

		/** ユーザーキーファイル */
		public static String getUserKey(String userId, String shopId) {
			return getBaseDirectory() + "/" + userId + "/" + shopId + "/userkey";
		}

		/** ダウンロード済み書籍のディレクトリ */
		public static String getBookDirectory(String userId, String shopId) {
			return getBaseDirectory() + "/" + userId + "/" + shopId + "/book";
		}

		/** ダウンロード中の一時ディレクトリ */
		public static String getTempDirectory(String userId, String shopId) {
			return getBaseDirectory() + "/" + userId + "/" + shopId + "/tmp";
		}

		/** ストリーミングの一時ディレクトリ */
		public static String getStmTempDirectory(String userId, String shopId) {
			return getBaseDirectory() + "/" + userId + "/" + shopId + "/stmtmp";
		}

		/** ダウンロード済みのEPUBファイル */
		public static String getEpubFile(String userId, String shopId, String goodsId, String version) {
			return getBookDirectory(userId, shopId) + "/" + goodsId + "-" + version + ".epub";
		}

		/** ダウンロード中のEPUBファイル */
		public static String getTempEpubFile(String userId, String shopId, String goodsId, String version) {
			return getTempDirectory(userId, shopId) + "/" + goodsId + "/" + goodsId + "-" + version + ".epub";
		}

		/** ストリーミングのEPUBファイル */
		public static String getStmEpubFile(String userId, String shopId, String goodsId, String version) {
			return getStmTempDirectory(userId, shopId) + "/" + goodsId + "/" + goodsId + "-" + version + ".epub";
		}
	}

	/**
	 * APIのURL(ショップID順)
	 */
	public static class UrlApi {
		/** 認証API */
		public static final String[] AuthenticateURL = {
			getHost("https://bookstore.example/api/0/Authenticate/"),
			getHost("https://partner1.bookstore.example/api/1/Authenticate/"),
			getHost("https://bookstore.example/api/2/Authenticate/"),
			getHost("https://partner3.bookstore.example/api/3/Authenticate/") };
		/** 本棚API */
		public static final String[] BookShelfURL = {
			getHost("https://bookstore.example/api/0/Bookshelf/"),
			getHost("https://partner1.bookstore.example/api/1/Bookshelf/"),
			getHost("https://bookstore.example/api/2/Bookshelf/"),
			getHost("https://partner3.bookstore.example/api/3/Bookshelf/") };

		/**
		 * URLのホストを設定(システムプロパティ bookshelf.server)のホストに置き換える
		 * 設定がなければそのまま返す
		 */
		public static String getHost(String url) {
			String server = System.getProperty("bookshelf.server");
			return server == null ? url : url.replaceFirst("^[a-z]+://[^/]+", server);
		}
	}

	/** サーバー共通鍵 */
	public static byte[] getServerKey() {
		return jp.norvemex.sysalor.comicviewer.util.Const.getCommonKey();
	}

	/** サーバー共通IV */
	public static byte[] getServerIV() {
		return jp.norvemex.sysalor.comicviewer.util.Const.getCommonIV();
	}

	/**
	 * 追加日を表示用(yyyy/MM/dd)に変換する
	 */
	public static String getAddDate(String addDate) {
		try {
			Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(addDate);
			return new SimpleDateFormat("yyyy/MM/dd").format(date);
		} catch (ParseException e) {
			return addDate;
		}
	}
}
