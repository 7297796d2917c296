/*
 * Gathers the viewer's shared constants: storage path templates for String.format, XML tag names,
 * SQLite table and column names, numeric and string codes, and Intent and broadcast extra names.
 * It also holds Base64 text for keys and IVs in non-final static strings. Each setter stores new
 * text, and each getter decodes whatever text is current with Base64.decode, so a set takes effect
 * at the next get. FilePath's templates read PackageName once, when FilePath is first initialized,
 * so PackageName must be assigned before any FilePath field is touched. getLogFile builds a
 * date-stamped log path on external storage.
 */
package jp.norvemex.sysalor.comicviewer.util;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.co.yahoo.android.common.Base64;

/**
 * 定数を定義する
 *
 */
public class Const {

	public final static String TAG = "RMCBookViewerforAndroid";

	/**
	 * Fixed user ID for the guest case; passed as the second argument to a FilePath template, it
	 * becomes the user folder name, e.g. .../guest/book.
	 */
	public final static String GuestUserID = "guest";

	public  final static String  Version = "1.0.0";

	/**
	 * Joins three values with colons: String.format(forBaseAppFileidFormat, "a", "b", "c") gives
	 * "a:b:c". Passing fewer than three arguments throws MissingFormatArgumentException.
	 */
	public  final static String forBaseAppFileidFormat = "%s:%s:%s";

	/**
	 * Same three-part pattern with dots as separators: "a", "b", "c" gives "a.b.c".
	 */
	public  final static String ResumeDataFormat = "%s.%s.%s";

	/**
	 * The extension includes its leading dot, so it can be appended straight to a base name.
	 * EpubFileName writes its own ".epub" and does not read this field.
	 */
	public  final static String kakuchoushi = ".epub";

	public final static int MAXMEMORY = 49152;

	/**
	 * Not final and starts as null. FilePath concatenates it when that nested class is
	 * initialized, so any value assigned after that point is not seen in FilePath's strings.
	 */
	public static String PackageName;

	/**
	 * Relative folder under the storage root. FilePath puts File.separator between it and
	 * PackageName.
	 */
	public final static String RootDirName = "Android/data";

	public final static String LEONETAPP_ACTION = "com.leopalace21.android.leonet.ACTION_START_LEONET_APP";

	public final static String LEONETAPP_GOOGLE_PLAY = "com.leopalace21.android.leonet";

	/**
	 * Each template takes two %s arguments: the storage root first, then a per-user folder name.
	 * Example: format(BookDirectory, "/sdcard", "u1") with PackageName "p" gives
	 * "/sdcard/Android/data/p/u1/book", since File.separator is "/" on Android. The strings are
	 * built once, at class initialization, and not on each read.
	 */
	public static class FilePath{
		/**book*/
		public final static String BookDirectory = "%s/" + Const.RootDirName + File.separator + Const.PackageName + "/%s/book";
		/**book tmp*/
		public final static String TempDirectory = "%s/" + Const.RootDirName + File.separator + Const.PackageName + "/%s/temp";
		/**epub*/
		public final static String EpubFileName = "%s-%s.epub";

		/**
		 * Sibling of BookDirectory under the same user folder, ending in userbook instead of book.
		 */
		public final static String UserbookDirectory = "%s/" + Const.RootDirName + File.separator + Const.PackageName + "/%s/userbook";

		/**
		 * Per-user settings file, with the same two arguments as BookDirectory, e.g.
		 * "/sdcard/Android/data/p/u1/usersettings.xml".
		 */
		public final static String UserSettingXML = "%s/" + Const.RootDirName + File.separator + Const.PackageName + "/%s/usersettings.xml";

		/**
		 * Resume data sits beside usersettings.xml in the same user folder.
		 */
		public final static String LocalResumeInfoXML = "%s/" + Const.RootDirName + File.separator + Const.PackageName + "/%s/resumeinfo.xml";

    }

	/**
	 * Non-static inner class, but its fields are compile-time constants, so they are read as
	 * Const.FileName.X without any Const instance. The values are fixed names and are used as
	 * given.
	 */
	public class FileName{
		public final static String BookThumbnailFileName = "1FA8DFC7-472F-443A-BF23-9E8EFE037D55";
		public final static String GuestWatermarkFileName = "74551690-A177-4EED-9424-BFB705636EA9";
		public final static String UserKeyFileName = "258AD3A4-0923-476F-B531-2E05E7D59EE1";
		public final static String UserWatermarkFileName = "F281D9E3-7C94-4180-AC50-904A19F3E6BB";
	}

	/**
	 * Element names for the resume and settings XML. Reader and writer must share these strings,
	 * because changing a value changes the tag that is expected in files already saved.
	 */
	public static class XML{

		/**root*/
		public final static String Root = "root";

		/**resume*/
		public final static String Resume = "resume";

		/**resume -> setid*/
		public final static String SetID = "setid";

		/**resume -> booklibrary*/
		public final static String BookLibrary = "booklibrary";

		/**resume -> bookshelf*/
		public final static String BookShelf = "bookshelf";

		/**resume -> bookshelf -> bookshelfid*/
		public final static String BookShelfID = "bookshelfid";

		/**resume -> bookshelf -> bookshelfkind*/
		public final static String BookShelfKind = "bookshelfkind";

		/**resume -> bookshelf -> bookshelfname*/
		public final static String BookShelfName = "bookshelfname";

		/**resume -> bookshelf -> categoryid*/
		public final static String CategoryID = "categoryid";

		/**resume -> bookshelf -> goodsid*/
		public final static String GoodsID = "goodsid";

		/**resume -> last book*/
		public final static String LastBook = "lastbook";

		/**entry*/
		public final static String Entry = "entry";

		/**setting*/
		public final static String Settings = "settings";

		/**setting -> hitcount*/
		public final static String HitCount = "hitcount";

		/**setting -> bright*/
		public final static String Brightness = "brightness";

		/**setting -> Autospeed*/
		public final static String Autospeed = "autospeed";

		/**setting -> fontsize*/
		public final static String FontSize = "fontsize";

		/**setting -> zoom*/
		public final static String KeepZoom = "keepzoom";

		/**setting -> sorttype*/
		public final static String SortType = "sorttype";

		/**setting -> sortdirection*/
		public final static String SortDirection = "booklibrary";

		/**setting -> Autospeed_Option*/
		public final static String Autospeed_Option = "autospeedoption";

		/**setting -> pagedirection*/
		public final static String PageDirection = "pagedirection";

		/**setting -> dispmode*/
		public final static String DispMode = "dispmode";

		/**setting -> regtime*/
		public final static String RegTime = "regtime";

		/**setting -> startpage*/
		public final static String StartPage = "startpage";

		/**setting -> sendlogfiletime*/
		public final static String SendLogfileTime = "sendlogfiletime";

		/**setting -> tempread*/
		public final static String TempRead = "tempread";

		/**setting -> Orientation*/
		public final static String Orientation = "orientation";

		/**setting -> Color*/
		public final static String Color = "color";

		/**setting -> 保存場所*/
		public final static String StorageLocation = "storagelocation";

	}


	/**
	 * Database file name plus table and column names. Several tables reuse the same column text:
	 * InsertDate and UpdateDate appear in all three groups. So the field's prefix (BM_, BSM_,
	 * BSR_) tells which table is meant, not the value.
	 */
	public static class SQLite{

		/**Database*/
		public final static String DB = "book.db";

		/**BookManage*/
		public final static String BookManage = "BookManage";
		/**
		 * Derived names, "BookManage2" and "BookManage3". Changing BookManage changes these as
		 * well.
		 */
		public final static String BookManage2 = BookManage+"2";
		public final static String BookManage3 = BookManage+"3";

		/**BM_BookId */
		public final static String BM_BookId = "BookId";
		/**BM_BookId2 */
		public final static String BM_BookId2 = BM_BookId+"2";
		/**BM_GoodsId */
		public final static String BM_GoodsId = "GoodsId";
		/**BM_BookKind */
		public final static String BM_BookKind = "BookKind";
		/**BM_BookTitle*/
		public final static String BM_BookTitle = "BookTitle";
		/**BM_BookAutherName*/
		public final static String BM_BookAutherName = "BookAutherName";
		/**BM_BookFileName */
		public final static String BM_BookFileName = "BookFileName";
		/**BM_DLFlag */
		public final static String BM_DLFlag = "DLFlag";
		/**BM_InsertDate */
		public final static String BM_InsertDate = "InsertDate";
		/**BM_UpdateDate */
		public final static String BM_UpdateDate = "UpdateDate";
		/**BM_BookUserId */
		public final static String BM_BookUserId = "BookUserId";
		/**BM_BookData */
		public final static String BM_BookData = "BookData";
		/**
		 * Suffix variants of BookData, from "BookData2" through "BookData5".
		 */
		public final static String BM_BookData2 = BM_BookData+"2";
		public final static String BM_BookData3 = BM_BookData+"3";
		public final static String BM_BookData4 = BM_BookData+"4";
		public final static String BM_BookData5 = BM_BookData+"5";
		/**
		 * Gives "BookDataUser", and the next field builds "BookDataUserInit" from it.
		 */
		public final static String BM_BookDataUser = BM_BookData + "User";
		public final static String BM_BookDataUserInit = BM_BookDataUser+"Init";


		/**BookShelfManage*/
		public final static String BookShelfManage = "BookShelfManage";

		/**BSM_BookShelfId */
		public final static String BSM_BookShelfId = "BookShelfId";
		/**BSM_BookShelfKind */
		public final static String BSM_BookShelfKind = "BookShelfKind";
		/**BSM_BookShelfName */
		public final static String BSM_BookShelfName = "BookShelfName";
		/**BSM_ParentId */
		public final static String BSM_ParentId = "ParentId";
		/**BSM_OrderNo */
		public final static String BSM_OrderNo = "OrderNo";
		/**BSM_InsertDate */
		public final static String BSM_InsertDate = "InsertDate";
		/**BSM_UpdateDate */
		public final static String BSM_UpdateDate = "UpdateDate";

		/**BookShelfRelation*/
		public final static String BookShelfRelation = "BookShelfRelation";

		/**BSR_BookShelfRelationId*/
		public final static String BSR_BookShelfRelationId = "BookShelfRelationId";
		/**BSR_BookShelfId*/
		public final static String BSR_BookShelfId = "BookShelfId";
		/**BSR_BookId*/
		public final static String BSR_BookId = "BookId";
		/**BSR_OrderNo*/
		public final static String BSR_OrderNo = "OrderNo";
		/**BSR_InsertDate*/
		public final static String BSR_InsertDate = "InsertDate";
		/**BSR_UpdateDate*/
		public final static String BSR_UpdateDate = "UpdateDate";

		/**ログ送信用*/
		public final static String BM_BookDataSendLog = BM_BookData + "SendLog";
	}

	//ダウンロードフラグ
	public class DLFlag{
		//ダウンロード済み
		public final static int Download = 1;
		//その他
		public final static int Other = 2;
	}

	//本棚種別
	public class BookShelfKind{
		//内部本棚用
		public final static int BuiltIn = 1;
		//ユーザーが作成した本棚用
		public final static int User = 2;
	}

	//本種別
	public class BookKind{
		//ダウンロード本用
		public final static int Download = 1;
		//自炊本用
		public final static int Self = 2;
		//ストリーミング用
		public final static int Streaming = 3;
	}

	/**
	 * Client platform codes, 1 to 5, one per client type.
	 */
	public class AppType{
		//Window用
		public final static int Windows = 1;
		//iPone用
		public final static int iPhone = 2;
		//iPad用
		public final static int iPad = 3;
		//Android用
		public final static int Android = 4;
		//Mac用
		public final static int Mac = 5;
	}

	/**
	 * Each code is a String, so comparisons should use equals rather than reference equality.
	 */
	public class ErrorCode{
		//内部エラー
		public final static String E1000 = "E1000";
		//ローカル環境資料保存用のドライブにアクセスできなかった場合
		public final static String E1001 = "E1001";
		//サーバーにアクセスできなかった場合
		public final static String E1002 = "E1002";
		//タイムアウトした場合
		public final static String E1003 = "E1003";
		//取得したレスポンスが不正な場合
		public final static String E1004 = "E1004 ";
		//ログインAPIにてユーザIDとパスワードのチェックエラーの場合
		public final static String E1005 = "E1005";
		//GUID発行APIで、ユーザＩＤとP会員フラグが矛盾
		public final static String E1006 = "E1006";

		/**GUIDが未取得**/
		public final static String E1101 = "E1101";

		/**書籍が未追加
		 * GUIDは取得しているが書籍一覧取得APIを実行し、books配列に該当のGUIDが含まれない場合
		 **/
		public final static String E1102 = "E1102";
		/**書籍が未追加
		 * 購入済み書籍一覧取得ＡＰＩを利用して下さい。
		 */
		public final static String E1102B = "E1102B";

		/**書籍データがない
		 * メタテーブルには見つかったのに書籍テーブルに存在しない
		 **/
		public final static String E1104 = "E1104";
		/**ダウンロードエラー
		 * 通信エラーが原因でダウンロードに失敗した場合
		 * **/
		public final static String E1110 = "E1110";
		/**ダウンロードエラー
		 * 折り返し通信もしくは同期待ち受け通信以外の通信エラーが原因でダウンロードに失敗した場合
		 * **/
		public final static String E1112 = "E1112";
		/**フリー書籍の閲覧も不可登録されていない
		 **/
		public final static String E1113 = "E1113";

		//分割ダウンロード初期化失敗
		public final static String E1115 = "E1115";
		//分割ダウンロードStart失敗
		public final static String E1116 = "E1116";

		/**未購入の書籍
		 * 購入済み表示中にWeb未購入タイトルタップ
		 **/
		public final static String E1201 = "E1201";
		/**未購入時に利用不可能なメニュータップ
		 * (目次，検索，PDF外部アプリ連携アイコン，自炊ファイル変換アイコン）
		 **/
		public final static String E1299 = "E1299";
		/**未購入の書籍なのに現在読書中が表示された場合
		 * ・前回閲覧書籍表示中に購入済みに含まれない書籍を表示
		 * ・自炊からWEBに変換したのに自炊で残ってる（前回の時に自炊だったので備考）
		 **/
		public final static String E1299B = "E1299B";

		/**書籍ダウンロード中なのにもう一度本をタップ**/
		public final static String E1301 = "E1301";
		/**未ダウンロードの書籍
		 * 別ダウンロード中を表示中にタップ
		 **/
		public final static String E1305 = "E1305";

		//購入済み書籍ダウンロード中にタップ
		public final static String E1399 = "E1399";

		/**状態管理テーブルが存在しない**/
		public final static String E1401 = "E1401";
		/**状態管理テーブル完了告知処理失敗**/
		public final static String E1402 = "E1402";
		/**状態管理テーブル完了1件も0だった**/
		public final static String E1403 = "E1403";

		/**登録したデータと一致しない場合(!(A　＆＆　B＆＆!A＆＆!B))**/
		public final static String E1406 = "E1406";
		/**まだダウンロード対象があった場合**/
		public final static String E1409 = "E1409";

		//失効なのにもう一度本をタップ
		public final static String E1499 = "E1499";

		/**購入済み一覧表取得失敗**/
		public final static String E1501 = "E1501";

		//DRM解除失敗
		public final static String E1503 = "E1503";

		//生成されたurlSchemaがDLurlの本を利用した時
		public final static String E1598 = "E1598";

		/**某かの例外**/
		public final static String E9999 = "E9999";

	}

	//DRM暗号化状態
	public class DRMstate{
		//暗号化されていない（コンテンツ向け復号）
		public final static byte DRMNON = 0;
		//ログインユーザーIDで暗号化されたもの
		public final static byte DRMUSER = 1;
		//暗号化されている（コンテンツ向け復号）
		public final static byte DRMCONTENTS = 2;
	}


	//DRM処理結果
	public class DRMkekka{
		/**
		 * DRM result codes: 0 for success, 1 for error, 2 for any other error.
		 */
		public final static int drmsuccess = 0;
		public final static int drmerror = 1;
		public final static int drmothererror = 2;
	}

	/**
	 * HTTP status codes with their standard meanings: 400 Bad Request, 401 Unauthorized, 403
	 * Forbidden, 404 Not Found, 500 Internal Server Error.
	 */
	public class StatusCode{
		//400：リクエストが不正
		public final static int S400 = 400;
		//401：認証されていない場合
		public final static int S401 = 401;
		//403：認証済みユーザのアクセス権がない
		public final static int S403 = 403;
		//404：StatusCode：404（Not Found)
		public final static int S404 = 404;
		//500：サーバー側でエラーが発生
		public final static int S500 = 500;

	}

	//Intentで受け渡すパラメータ名
	public class IntentString{
		/**
		 * Extra names are case-sensitive keys, and a field name need not match its key: Filepath
		 * maps to "url" and Pagenum to "resumeinfo".
		 */
		public final static String Filepath = "url";
		public final static String IMJ_ShopID = "1";
		public final static String Pagenum = "resumeinfo";
		public final static String channelId = "channelId";
		public final static String contentId = "contentId";
		public final static String contentsversion = "contentsversion";
		public final static String isonlineflg = "isOnline";
		public final static String ivimj = "contentsiv";
		public final static String keyimj = "contentskey";
		public final static String mApiimj = "api";
		public final static String mPackMode = "packMode";
		public final static String mPathimj = "path";
		/**
		 * mUserId ("userId") and mUserIdimj ("userid") differ only in case. They are therefore
		 * separate extras, and a value put under one is not found under the other.
		 */
		public final static String mUserId = "userId";
		public final static String mUserIdimj = "userid";
		/**
		 * Key for the user ID that arrives through the URL scheme path, kept apart from the two
		 * userId keys above.
		 */
		public final static String mUserIdimj_urlschema = "urlschemeid";
		public final static String mViewMode = "viewMode";
		public final static String mlunchmode = "lunchmode";
		public final static String nextContentId = "nextContentId";
		public final static String nextgoodsurl = "nextgoodsurl";
		public final static String opusId = "opusId";
		public final static String uivimj = "useriv";
		public final static String ukeyimj = "userkey";
	}



	/**
	 * Names for broadcast actions and extras; sender and receiver must use identical strings.
	 */
	public static class BroadCast{

		public final static String NOTIFY_CLOSE = "NotifyClose";


		public final static String NOTIFY_DOWNLOAD = "NotifyDownload";

		public final static String REQUEST_CLOSE = "RequestClose";


		public final static String REQUEST_DOWNLOAD = "RequestDownload";

		/**broadCast result value name and value*/
		public final static String RESULT_DOWNLOAD = "ResultDownload";

		public final static String RMC_ACTION_COMMAND = "rmc_action_command";

		public final static String RMC_ACTION_RESULT = "rmc_action_result";

		/**
		 * COMMAND, the three PARAM slots and RESULT are the extra names carried with these
		 * broadcasts.
		 */
		public final static String COMMAND = "command";

		public final static String PARAM1 = "param1";
		public final static String PARAM2 = "param2";
		public final static String PARAM3 = "param3";

		public final static String RESULT = "result";
	}

	/**URL Params*/
	public static class UrlParams{

		/**ビューアー確認*/
		public final static String Viewer = "v";
		/**本棚確認*/
		public final static String BookLibrary = "s";
		/**book id*/
		public final static String GoodID = "i";
		/**book 購入確認*/
		public final static String Purchase = "p";
		/**GUID*/
		public final static String GUID = "u";
		/**MD5*/
		public final static String MD5 = "h";

	}
	/**viewMode*/
	public static class ViewMode{
		/**spreadMode*/
		public final static byte Spreadmode = 0x00;
		/**leftmode*/
		public final static byte Singlepagemode_Left = 0x01;
		/**rightmode*/
		public final static byte Singlepagemode_Right = 0x02;
	}

	/** ビューアーの動作モード */
	static public final byte MODE_FULL = 0x00;
	/**
	 * The four viewer modes take the values 0 to 3.
	 */
	static public final byte MODE_CM = 0x01;
	static public final byte MODE_PEERREVIEW = 0x02;
	static public final byte MODE_IMJ = 0x03;

	/**
	 * Build-wide mode picked from the four above. It is a compile-time constant, so javac inlines
	 * it into every reader, and changing it needs those classes recompiled.
	 */
	public static final byte VIEWER_MODE = MODE_IMJ;

	/** MediaID<br>
	 */
	public final static int MediaID = 1;

	/**
	 * urlSchemaから読み取った本の状態
	 */
	public static class UrlSchemaStatus {
		/**ダウンロード確認中*/
		public static final byte BookLibrary = 0x00;
		/**ダウンロードすべきもの*/
		public static final byte Download = 0x01;
		/**一時読み直*/
		public static final byte TempRead = 0x02;
		/**ダウンロード済み本*/
		public static final byte Read = 0x03;
		/**無料コンテンツ*/
		public static final byte Free = 0x04;
		/**無料コンテンツ雑誌*/
		public static final byte FreeMagazin = 0x05;
		/**MD5返す時のモード*/
		public static final byte ReadMD5 = 0x06;
		/**無料コンテンツ雑誌 MD5返す時のモード*/
		public static final byte FreeMagazinMD5 = 0x07;
		/**本棚以外で本をタップ*/
		public static final byte FromBookLibrary = 0x08;
		/**本棚で本をタップ*/
		public static final byte FromBookShelf = 0x09;
		/**本棚*/
		public static final byte BookShelf = 10;
	}

	/**全アプリ共通書籍ダウンロード起動するためのもの**/
	public static final String GOOGLE_PLAY = "com.leopalace21.android.leonet";

	public static final byte tatemargin = 10;

	public static final byte OMF_MARGIN = 64;

	/**
	 * Image names selected by position, with each index labelled by its trailing comment: index 0
	 * is DOUBLE_LEFT_BOTTOM, and index 2, "arrowAll.png", is MODE_ALL. Reordering the entries
	 * changes which image an index selects.
	 */
	public static final String SHADOW_DATA[] ={
		"shadowDoubleLeftBottom.png",//DOUBLE_LEFT_BOTTOM,
		"shadowDoubleRightRight.png",//DOUBLE_RIGHT_RIGHT,
		"arrowAll.png",//MODE_ALL,
		"shadowDoubleRightTop.png",//DOUBLE_RIGHT_TOP,
		"shadowDoubleLeftRight.png",//DOUBLE_LEFT_RIGHT,
		"shadowDoubleLeftTop.png",//DOUBLE_LEFT_TOP,
		"shadowDoubleRightBottom.png",//DOUBLE_RIGHT_BOTTOM,
		"shadowDoubleRightLeft.png",//DOUBLE_RIGHT_LEFT,
		"shadowSingleLeft.png",//SINGLE_LEFT,
		"shadowSingleBottom.png",//SINGLE_BOTTOM,
		"shadowSingleTop.png",//SINGLE_TOP,
		"shadowDoubleLeftLeft.png",//DOUBLE_LEFT_LEFT,
		"shadowSingleRight.png",//SINGLE_RIGHT,
	};

	/**
	 * Base64 text read by getCommonKey. It is not final, so it can be replaced at run time, and
	 * the getter decodes whatever text is current.
	 */
	public static String COMMON_KEY_IMJ = "v5x7KTcePaLxSHsWUD0C/Q==";
	/**
	 * Base64 text read by getCommonIV, with the same non-final, decode-on-read behavior as the key
	 * above.
	 */
	public static String COMMON_IV_IMJ = "3fnZpiRFc4d2KmETRu1yLQ==";

	/** user key<br>*/
	public static String COMMON_UserKEY = "";

	/** user iv<br>*/
	public static String COMMON_UserIV = "";

	/** xml key<br>*/
	public static String COMMON_XMLKEY = "w62gKtOAwr9YK2QY5MjL7Q==";

	/** xml iv<br>*/
	public static String COMMON_XMLIV = "h+5ApZnjDPfsSsMpt515/g==";

	/** 共通コンテントｋey<br>*/
	public static String COMMON_ContentsKEY = "";


	/** 共通コンテントＩＶ<br>*/
	public static String COMMON_ContentsIV = "";

    /**
     * ログ情報送信動作制御用のアクション名
     */
	public static final String Logfilesendactionname = "com.cmdm.send.errorlog";

	/**
     * ログファイル送信間隔(単位はms)..1時間
     */
	public static final int SEND_LOGFILE_TIME = 3600 * 1000;

    /**
     * ログファイル名
     */
	public static final String LogfileName = "RMCBookViewerforAndroid.log";

    /**
     * ログファイル出力パス
     */
	public static final String LogFile = "%s/Android/data/jp.norvemex.sysalor.bookshelf/.Booky/log/%s";

	public static final String DEBUGBUILD_DATE = "201209051300";

	/**
	 * Builds the log path from today's date in the default time zone and locale. A new
	 * SimpleDateFormat is created on each call, so no formatter state is shared between callers.
	 */
	public static String getLogFile() {
		// DateFormatの作成
		// "yyyy-MM-dd"は年月日をその文字数分のアルファベットで表します
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// 指定したフォーマットで表示
		String time = sdf.format(new Date());
		// The name takes the form yyyy-MM-dd followed by "_plugin.log"; toString on a String
		// returns the same text.
		String logfileName = time.toString()+"_plugin.log";

		// The external storage root fills the first %s and the dated name fills the second, giving
		// <root>/Android/data/.../.Booky/log/<date>_plugin.log. The root is looked up on every
		// call.
		return String.format(LogFile, Environment.getExternalStorageDirectory().getAbsolutePath(), logfileName);
	}

	/**共通コンテントｋey発行 */
	public static void setCOMMON_ContentsKEY(String cOMMON_ContentsKEY) {
		// Stores the Base64 text as given, with no check. It is decoded only when
		// getCOMMON_ContentsKEY runs, so unreadable text only shows up there.
		COMMON_ContentsKEY = cOMMON_ContentsKEY;
	}

	/**共通コンテントｋey取得*/
	public static byte[] getCOMMON_ContentsKEY() {
		byte[] returnByte;
		try {
			// Decodes the current text on each call. On IOException the stack trace is printed and
			// a one-element byte array is returned, so a failure is signalled by the result length
			// rather than by an exception.
			returnByte = Base64.decode(COMMON_ContentsKEY);
		} catch (IOException e) {
			returnByte = new byte[1];
			e.printStackTrace();
		}
		return returnByte;
	}

	public static void setCommonUserKey(String commonUserKey) {
		// Plain assignment read later by getCommonUserKey; no decoding or validation happens here.
		COMMON_UserKEY = commonUserKey;
	}

	public static byte[] getCommonXmlKey() {
		byte[] returnByte;
		try {
			// Same decode-or-one-byte pattern, applied to the fixed XML key text.
			returnByte = Base64.decode(COMMON_XMLKEY);
		} catch (IOException e) {
			returnByte = new byte[1];
			e.printStackTrace();
		}
		return returnByte;
	}

	public static byte[] getCommonUserKey() {
		byte[] returnByte;
		try {
			// Decodes whatever setCommonUserKey last stored. If no set came first, the initial
			// empty string is what gets decoded.
			returnByte = Base64.decode(COMMON_UserKEY);
		} catch (IOException e) {
			returnByte = new byte[1];
			e.printStackTrace();
		}
		return returnByte;
	}

	//共通のDecryptするキー
	public static byte[] getCommonKey() {
		byte[] returnByte;
		try {
			// Decodes COMMON_KEY_IMJ. A one-byte result means the text could not be decoded.
			returnByte = Base64.decode(COMMON_KEY_IMJ);
		} catch (IOException e) {
			returnByte = new byte[1];
			e.printStackTrace();
		}
		return returnByte;
	}

	//共通のDecryptするIV
	public static byte[] getCommonIV() {
		byte[] returnByte;
		try {
			// Decodes COMMON_IV_IMJ, with the same fallback as getCommonKey.
			returnByte = Base64.decode(COMMON_IV_IMJ);
		} catch (IOException e) {
			returnByte = new byte[1];
			e.printStackTrace();
		}
		return returnByte;
	}

	public static byte[] getCommonXmlIV() {
		byte[] returnByte;
		try {
			// Decodes COMMON_XMLIV, which pairs with the key from getCommonXmlKey.
			returnByte = Base64.decode(COMMON_XMLIV);
		} catch (IOException e) {
			returnByte = new byte[1];
			e.printStackTrace();
		}
		return returnByte;
	}

	public static void setCOMMON_ContentsIV(String cOMMON_ContentsIV) {
		// Stores the contents IV text that getCOMMON_ContentsIV decodes on its next call.
		COMMON_ContentsIV = cOMMON_ContentsIV;
	}

	public static byte[] getCOMMON_ContentsIV() {
		byte[] returnByte;
		try {
			// Decodes the value last stored by setCOMMON_ContentsIV, falling back to one byte on
			// IOException.
			returnByte = Base64.decode(COMMON_ContentsIV);
		} catch (IOException e) {
			returnByte = new byte[1];
			e.printStackTrace();
		}
		return returnByte;
	}

	public static void setCommonUserIV(String commonUserIV) {
		// Stores the user IV text that getCommonUserIV reads; pairs with setCommonUserKey.
		COMMON_UserIV = commonUserIV;
	}

	public static byte[] getCommonUserIV() {
		byte[] returnByte;
		try {
			// Decodes COMMON_UserIV. Until setCommonUserIV runs, it decodes the initial empty
			// string.
			returnByte = Base64.decode(COMMON_UserIV);
		} catch (IOException e) {
			returnByte = new byte[1];
			e.printStackTrace();
		}
		return returnByte;
	}
}
