/*
 * Wraps the bookshelf and DRM web APIs as blocking calls that each return the raw response body as
 * a string. Each method sets the endpoint address on a Uri.Builder and decodes it. It fills an
 * HttpPostConnect with form fields, or an HttpGetConnect for distribution info and the service end
 * date, and executes it on the calling thread. Apart from the static service end date lookup,
 * every failure is rethrown as CustomException, so callers such as the task loaders need one
 * catch. The Context is read only by getBookShelf, and the static Logger is also assigned only
 * there.
 */
package jp.norvemex.sysalor.connect;

import android.content.Context;
import android.net.Uri;

import jp.norvemex.sysalor.bookshelf.R;
import jp.norvemex.sysalor.util.Const;
import jp.norvemex.sysalor.util.CustomException;
import jp.norvemex.sysalor.util.Utility;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.log4j.Logger;

//////////////////////////////////////////
// Webサービスとの通信を行うクラス
//////////////////////////////////////////

public class ConnectManager
{
	/**
	 * Static, so it is shared by every instance; getBookShelf reassigns it on each call before
	 * logging.
	 */
	protected static Logger mLog = null;
	/**
	 * Used only to resolve the localized error message in getBookShelf; the other API methods
	 * never read it.
	 */
	private Context mContext;
	String API_bookshelf = null;

	/**
	 * Only stores the Context; nothing is sent until an API method is called.
	 */
	public ConnectManager(Context context) {
		mContext=context;
	}

	private void isSadokumode(HttpPostConnect connect) {
	}

	//////////////////////////////////////////
	// rmcdrmサーバーAPIのラッパーメソッド
	//////////////////////////////////////////

	//////////////////////////////////////////
	// rmcdrmサーバー AppLaunch (アプリ起動確認API)を呼び出す
	// In:
	//   shop_id          - 1桁ショップID
	//   device_type      - 端末種別
	// Out:
	//   responce  - サーバー側からのレスポンス
	//////////////////////////////////////////
	public String getAppLaunch ( String shop_id
									, int device_type
									)
									throws CustomException {
		// The call blocks until execute returns, so it belongs on a background thread, which is
		// how the loaders in ConnectTaskLoaders run it.
		try {
			Uri.Builder url = new Uri.Builder();
			// The full address is set as the builder's path. build().toString() percent-encodes
			// it, and Uri.decode reverses that, so HttpPostConnect receives the address in plain
			// form.
			url.path(Const.UrlApi.getHost("https://drm-server.example/ebookdrm/AppLaunch/"));        // api uri
			String escaped =Uri.decode(url.build().toString());
			HttpPostConnect connect = new HttpPostConnect(escaped);
			// Int arguments are sent as decimal strings, so device_type 1 goes out as "1"; every
			// int parameter below is converted the same way.
			connect.appendQueryParameter("shop_id", shop_id);
			connect.appendQueryParameter("device_type", String.valueOf(device_type));

			isSadokumode(connect);

			String responce = null;
			// call api
			responce = connect.execute();
			return responce;
		}
		catch(Exception ex) {
			// Every exception, checked or runtime, is wrapped, so callers only catch
			// CustomException; each API method here ends with this pattern.
			CustomException apiEx = new CustomException(ex);
			throw apiEx;
		}

	}

	//////////////////////////////////////////
	// rmcdrmサーバー UserKeyAcquisition (ユーザキー取得＆更新API)を呼び出す
	// In:
	//   shop_id          - 1桁ショップID
	//   user_id          - ユーザID
	// Out:
	//   responce  - サーバー側からのレスポンス
	//////////////////////////////////////////
	public String getUserKeyAcquisition ( String shop_id
										, String user_id
									)
									throws CustomException {
		try {
			Uri.Builder url = new Uri.Builder();
			// Same address handling and error wrapping as getAppLaunch; shop_id and user_id are
			// the only form fields.
			url.path(Const.UrlApi.getHost("https://drm-server.example/ebookdrm/UserKeyAcquisition/"));
			String escaped =Uri.decode(url.build().toString());

			HttpPostConnect connect = new HttpPostConnect(escaped);
			connect.appendQueryParameter("shop_id", shop_id);
			connect.appendQueryParameter("user_id", user_id);

			isSadokumode(connect);

			String responce = null;
			responce = connect.execute();
			return responce;
		}
		catch(Exception ex) {
			CustomException apiEx = new CustomException(ex);
			throw apiEx;
		}
	}

	//////////////////////////////////////////
	// rmcdrmサーバー ContentKeyAcquisition (コンテンツキー取得・更新API)を呼び出す
	// In:
    //   shop_id          - 1桁ショップID
    //   user_id          - ユーザID
    //   contents_id      - コンテンツID
	//   device_type      - 端末種別
    //   contents_type    - コンテンツ種別
	// Out:
	//   responce  - サーバー側からのレスポンス
	//////////////////////////////////////////
	public String getContentKeyAcquisition ( String shop_id
												, String user_id
												, String contents_id
												, int device_type
												, int contents_type
	)
	throws CustomException {
		try {
			Uri.Builder url = new Uri.Builder();
			// The loader in ConnectTaskLoaders passes its arguments in this declared order, with
			// device_type before contents_type.
			url.path(Const.UrlApi.getHost("https://drm-server.example/ebookdrm/ContentKeyAcquisition/"));
			String escaped =Uri.decode(url.build().toString());

			HttpPostConnect connect = new HttpPostConnect(escaped);
			connect.appendQueryParameter("shop_id", shop_id);
			connect.appendQueryParameter("user_id", user_id);
			connect.appendQueryParameter("contents_id", contents_id);
			connect.appendQueryParameter("device_type", String.valueOf(device_type));
			connect.appendQueryParameter("contents_type", String.valueOf(contents_type));

			isSadokumode(connect);
			String responce = null;
			responce = connect.execute();
			return responce;
		}
		catch(Exception ex) {
			CustomException apiEx = new CustomException(ex);
			throw apiEx;
		}
	}

	//////////////////////////////////////////
	// rmcdrmサーバー DeliveryConfirm (配信確認・更新API)を呼び出す
	// In:
    //   shop_id         - 1桁ショップID
    //   user_id         - ユーザID
    //   contents_id     - コンテンツID
	//   device_type     - 端末種別
    //   contents_type   - コンテンツ種別
	// Out:
	//   responce  - サーバー側からのレスポンス
	//////////////////////////////////////////
	public String getDeliveryConfirm ( String shop_id
			, String user_id
			, String contents_id
			, int device_type
			, int contents_type
	)
			throws CustomException {
		try {
			Uri.Builder url = new Uri.Builder();
			// Sends the same five fields as getContentKeyAcquisition, only to a different
			// endpoint.
			url.path(Const.UrlApi.getHost("https://drm-server.example/ebookdrm/DeliveryConfirm/"));
			String escaped =Uri.decode(url.build().toString());

			HttpPostConnect connect = new HttpPostConnect(escaped);
			connect.appendQueryParameter("shop_id", shop_id);
			connect.appendQueryParameter("user_id", user_id);
			connect.appendQueryParameter("contents_id", contents_id);
			connect.appendQueryParameter("device_type", String.valueOf(device_type));
			connect.appendQueryParameter("contents_type", String.valueOf(contents_type));

			isSadokumode(connect);
			String responce = null;
			responce = connect.execute();
			return responce;
		}
		catch(Exception ex) {
			CustomException apiEx = new CustomException(ex);
			throw apiEx;
		}
	}

	//////////////////////////////////////////
	// 認証API
	// In:
	//   userid      - ユーザID(ショップによりメールアドレスとして送信)
	//   password    - パスワード
	//   shop_id     - 1桁ショップID
	// Out:
	//   responce  - サーバー側からのレスポンス
	//////////////////////////////////////////
	public String getAuthenticateInfo(String userid, String password, String shop_id) throws CustomException {
		try {
			Uri.Builder url = new Uri.Builder();
			// shop_id is used as an index into AuthenticateURL. A non-numeric value throws
			// NumberFormatException, and an index past the array's end throws
			// ArrayIndexOutOfBoundsException; both end up wrapped in CustomException below.
			url.path(Const.UrlApi.AuthenticateURL[Integer.parseInt(shop_id)]);        // api uri
			String escaped =Uri.decode(url.build().toString());
			HttpPostConnect connect = new HttpPostConnect(escaped);
			// Shops "1" and "3" receive the login value under userid; any other shop, for example
			// "2", receives the same value under mailaddress.
			if(shop_id.equals("1") || shop_id.equals("3")) {
				connect.appendQueryParameter("userid", userid);
			}
			else {
				connect.appendQueryParameter("mailaddress", userid);
			}
			connect.appendQueryParameter("password", password);

			isSadokumode(connect);

			String ret;
			ret = connect.execute();
			return ret;
		}catch(Exception e){
			CustomException apiEx = new CustomException(e);
			throw apiEx;
		}
	}

	//////////////////////////////////////////
	// 配信情報取得API
	// In:
	//   id          - 連携ID
	//   type        - 連携IDタイプ
	// Out:
	//   responce  - サーバー側からのレスポンス
	//////////////////////////////////////////
	public String getDistributionInfo(String id, int type, String shop_id, String user_id,int client_type) throws CustomException {
		try {
			Uri.Builder url = new Uri.Builder();
			// Parameters go into the URL's query string rather than a form body because this
			// endpoint is called with GET.
			url.path(Const.UrlApi.getHost("https://delivery-server.example/GetDistributionInformation/"));
			url.appendQueryParameter("id", id);
			url.appendQueryParameter("type", String.valueOf(type));
			url.appendQueryParameter("shop_id", shop_id);
			url.appendQueryParameter("user_id", user_id);
			url.appendQueryParameter("client_type", String.valueOf(client_type));

			// Uri.decode also undoes the builder's escaping of the query values, so they reach
			// HttpGetConnect exactly as they were passed in.
			String escaped =Uri.decode(url.build().toString());
			HttpGetConnect connect = new HttpGetConnect(escaped);

			// executeToString handles HTTP and I/O failures itself. It returns an empty string for
			// status 501 and above, and null if closing fails, so those cases come back as a value
			// rather than a CustomException.
			String ret = connect.executeToString();
			return ret;
		}catch(Exception e){
			CustomException apiEx = new CustomException(e);
			throw apiEx;
		}
	}

	//////////////////////////////////////////
	// 書棚情報取得API
	// In:
	//   sessionId	 - セッションID
	//   shop_id	 - ショップID
	//   device_type - 端末判別(1:Android)
	//   bookshelfmode - 表示チェックボックス
	//   sort_type     - ソート対象(UpdateTime:5, DisplayTitle:6, Author:7)
	//   sort_dir      - ソート順(1:asc, 2:desc)
	//   searchstring  - 検索文字列
	//   hits          - 1Pageの取得件数
	//   start         -取得開始位置
	// Out:
	//   responce  - サーバー側からのレスポンス
	//////////////////////////////////////////
	public String getBookShelf(String sessionId
							 , String shop_id
							 , int device_type
							 , int bookshelfmode
							 , int sort_type
							 , int sort_dir
							 , String searchstring
							 , int hits
							 , int start
							 )  throws CustomException {
		// Only this API method logs; the static logger is fetched again on every call.
		mLog = Logger.getLogger(getClass());
		mLog.info(getClass().toString() + "開始");
		try {
			Uri.Builder url = new Uri.Builder();

			// As in getAuthenticateInfo, shop_id selects the URL by index, so it must parse as an
			// in-range int.
			url.path(Const.UrlApi.BookShelfURL[Integer.parseInt(shop_id)]);        // api uri
			String escaped =Uri.decode(url.build().toString());
			HttpPostConnect connect = new HttpPostConnect(escaped);
			// The shop ID is sent under the key shopid, without the underscore used by the other
			// APIs.
			connect.appendQueryParameter("shopid", shop_id);		//ショップID
			connect.appendQueryParameter("device", String.valueOf(device_type));	//端末判別(1:Android)
			connect.appendQueryParameter("bookshelfmode", String.valueOf(bookshelfmode));		//表示チェックボックス
			connect.appendQueryParameter("sort_type", String.valueOf(sort_type));			//ソート対象(UpdateTime:5, DisplayTitle:6, Author:7)
			connect.appendQueryParameter("sort_dir", String.valueOf(sort_dir));				//ソート順(1:asc, 2:desc)
			connect.appendQueryParameter("searchstring", searchstring);	//検索文字列
			connect.appendQueryParameter("hits", String.valueOf(hits));			//1Pageの取得件数
			connect.appendQueryParameter("start", String.valueOf(start));			//取得開始位置

			isSadokumode(connect);

			//bookshelfmode 1以外はセッションIDをクッキーに設定
			if(bookshelfmode != 1) {
				// The session ID is sent only as a cookie, under both sid and PHPSESSID. For
				// example, bookshelfmode 0 with ID "abc" gives "sid=abc;PHPSESSID=abc;", while
				// bookshelfmode 1 sends no cookie.
				connect.setCookie("sid="+sessionId+";PHPSESSID="+sessionId+";");
			}
			String ret = null;	  //API戻り
			ret = connect.execute();
			return ret;

		} catch(ConnectTimeoutException e) {
			// A timeout is handled exactly like any other exception: the stack trace is logged,
			// the cause is wrapped, and the message is replaced with the localized generic error
			// text.
			Utility.printStackTrace(mLog, e);
			//エラーが発生しました。
			CustomException apiEx = new CustomException(e);
			apiEx.setMessage(mContext.getString(R.string.ErrorMsg));
			throw apiEx;
		} catch(Exception e){
			Utility.printStackTrace(mLog, e);
			//エラーが発生しました。
			CustomException apiEx = new CustomException(e);
			apiEx.setMessage(mContext.getString(R.string.ErrorMsg));
			throw apiEx;
		}
	}

	// サービス終了日時を取得する(取得できない場合は既定値)
	public static String getServiceEndDate() {
		// Fallback value, returned only when the lookup below throws.
		String ret = "2016/7/1 00:00:00";
		try {
			Uri.Builder url = new Uri.Builder();
			url.path("https://s3-ap-northeast-1.amazonaws.com/example-serviceend/date.html");
			String escaped = Uri.decode(url.build().toString());
			HttpGetConnect connect = new HttpGetConnect(escaped);
			// The fetched body replaces the fallback even when it is an empty string or null,
			// because executeToString reports its own failures that way instead of throwing. The
			// fallback survives only when an exception escapes this block.
			ret = connect.executeToString();
		} catch (Exception e) {
		}
		return ret;
	}
}
