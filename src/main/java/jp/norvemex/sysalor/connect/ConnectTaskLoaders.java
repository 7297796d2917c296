/*
 * Runs each ConnectManager API call on a background thread through the support-library
 * AsyncTaskLoader, with one nested loader class per API. Each loader copies its request arguments
 * in the constructor. Inside loadInBackground it creates a new ConnectManager with its Context and
 * stores either the response string or the CustomException in a TaskResult. Failures therefore
 * reach the caller as data rather than as thrown exceptions. onStartLoading calls forceLoad, and
 * no result is kept, so every start sends a fresh request.
 */
package jp.norvemex.sysalor.connect;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import jp.norvemex.sysalor.util.CustomException;

/**
 * Holds no state of its own; it only groups the static nested loaders.
 */
public class ConnectTaskLoaders
{
	//////////////////////////////////////////
	//書棚情報取得API呼び出し
	//////////////////////////////////////////
	public static class BookShelfApiTaskLoader extends AsyncTaskLoader<TaskResult> {
		/**
		 * The reference is read only in loadInBackground, so changes made to the params object
		 * after construction but before the load runs are included in the request.
		 */
		private GetBookshelfParams _params;
		private Context _context;
		/**
		 * Passed to getBookShelf, which sends it only as a cookie and only when bookshelfmode is
		 * not 1.
		 */
		private String mSessionId;

		public BookShelfApiTaskLoader(Context context,String sessionId, GetBookshelfParams params) {
			super(context);
			_context = context;
			_params = params;
			mSessionId=sessionId;
		}

		@Override
		public TaskResult loadInBackground() {
			// A CustomException is stored in the result instead of being thrown, so the caller
			// must check the result for an exception before using the response.
			TaskResult result = new TaskResult();
			try {
				//直接HTTP通信
				ConnectManager cm = new ConnectManager(_context);
				// Arguments are taken from the params fields in the order getBookShelf declares
				// them, with the session ID first.
				String response = cm.getBookShelf(mSessionId,_params.shopid, _params.device, _params.bookshelfmode, _params.sort_type, _params.sort_dir, _params.searchstring, _params.hits, _params.start);
				result.setResponse(response);
			} catch (CustomException e) {
				// Only CustomException is caught, because it is the type every ConnectManager API
				// method wraps its failures in.
				e.printStackTrace();
				result.setException(e);
			}
			return result;
		}

		@Override
		protected void onStartLoading() {
			super.onStartLoading();
			// An AsyncTaskLoader does not start loading on its own when started. Because nothing
			// is cached here, each restart repeats the network call.
			forceLoad();
		}
	}

	//////////////////////////////////////////
	//配信情報取得API呼び出し
	//////////////////////////////////////////
	public static class DistributionInfoApiTaskLoader extends AsyncTaskLoader<TaskResult> {
		private String _id;
		private int _type;
		private String _shop_id;
		private String _user_id;
		private int _client_type;
		private Context _context;

		public DistributionInfoApiTaskLoader(Context context, String id, int type, String shop_id, String user_id, int client_type) {

			// Each argument is stored unchanged and forwarded to getDistributionInfo in the same
			// order.
			super(context);
			_context = context;
			_id = id;
			_type = type;
			_shop_id = shop_id;
			_user_id = user_id;
			_client_type = client_type;
		}

		@Override
		public TaskResult loadInBackground() {
			TaskResult result = new TaskResult();
			try {
				ConnectManager cm = new ConnectManager(_context);
				// This call goes through the GET string reader, so a server status of 501 or above
				// arrives as an empty response rather than as an exception.
				String response = cm.getDistributionInfo(_id, _type, _shop_id, _user_id,_client_type);
				result.setResponse(response);
			} catch (CustomException e) {
				e.printStackTrace();
				result.setException(e);
			}
			return result;
		}

		@Override
		protected void onStartLoading() {
			super.onStartLoading();
			forceLoad();
		}
	}

	//////////////////////////////////////////
	//認証API呼び出し
	//////////////////////////////////////////
	public static class AuthenticateApiTaskLoader extends AsyncTaskLoader<TaskResult> {
		private String _userid;
		private String _password;
		private String _shop_id;
		private Context _context;

		public AuthenticateApiTaskLoader(Context context, String userid, String password, String shop_id) {
			super(context);
			_context = context;
			_userid = userid;
			_password = password;
			_shop_id = shop_id;
		}

		@Override
		public TaskResult loadInBackground() {
			TaskResult result = new TaskResult();
			try {
				ConnectManager cm = new ConnectManager(_context);
				// The login and password are passed through unchanged; getAuthenticateInfo uses
				// shop_id to choose both the URL and the name of the login field.
				String response = cm.getAuthenticateInfo(_userid, _password, _shop_id);
				result.setResponse(response);
			} catch (CustomException e) {
				e.printStackTrace();
				result.setException(e);
			}
			return result;
		}

		@Override
		protected void onStartLoading() {
			super.onStartLoading();
			forceLoad();
		}
	}

	//////////////////////////////////////////
	//配信確認API
	//////////////////////////////////////////
	public static class DeliveryConfirmApiTaskLoader extends AsyncTaskLoader<TaskResult> {
		private Context _context;
		private String _shop_id;
		private String _user_id;
		private String _contents_id;
		private int _device_type;
		private int _contents_type;

		public DeliveryConfirmApiTaskLoader(Context context
										, String shop_id
										, String user_id
										, String contents_id
										, int device_type
										, int contents_type
										) {
			super(context);
			_context = context;
			_shop_id = shop_id;
			_user_id = user_id;
			_contents_id = contents_id;
			_device_type = device_type;
			_contents_type = contents_type;
		}

		@Override
		public TaskResult loadInBackground() {
			TaskResult result = new TaskResult();
			try {
				ConnectManager cm = new ConnectManager(_context);
				// Same five values, in the same order, that ContentKeyAcquisitionApiTaskLoader
				// sends for a key request.
				String response = cm.getDeliveryConfirm(_shop_id, _user_id, _contents_id, _device_type, _contents_type);
				result.setResponse(response);
			} catch (CustomException e) {
				e.printStackTrace();
				result.setException(e);
			}
			return result;
		}

		@Override
		protected void onStartLoading() {
			super.onStartLoading();
			forceLoad();
		}
	}

	//////////////////////////////////////////
	//コンテンツキー取得＆更新API
	//////////////////////////////////////////
	public static class ContentKeyAcquisitionApiTaskLoader extends AsyncTaskLoader<TaskResult> {
		private Context _context;
		private String _shop_id;
		private String _user_id;
		private String _contents_id;
		private int _device_type;
		private int _contents_type;
		private String _subscription_id;

		public ContentKeyAcquisitionApiTaskLoader(Context context
				, String shop_id
				, String user_id
				, String contents_id
				, int device_type
				, int contents_type
				, String subscription_id
		) {
			super(context);
			_context = context;
			_shop_id = shop_id;
			_user_id = user_id;
			_contents_id = contents_id;
			_device_type = device_type;
			_contents_type = contents_type;
			_subscription_id = subscription_id;
		}

		@Override
		public TaskResult loadInBackground() {
			TaskResult result = new TaskResult();
			try {
				ConnectManager cm = new ConnectManager(_context);
				String response = cm.getContentKeyAcquisition(_shop_id, _user_id, _contents_id, _device_type,  _contents_type);
				result.setResponse(response);
			} catch (CustomException e) {
				e.printStackTrace();
				result.setException(e);
			}
			return result;
		}

		@Override
		protected void onStartLoading() {
			super.onStartLoading();
			forceLoad();
		}
	}

	//////////////////////////////////////////
	//ユーザーキー取得＆更新API
	//////////////////////////////////////////
	public static class UserKeyAcquisitionApiTaskLoader extends AsyncTaskLoader<TaskResult> {
		private Context _context;
		private String _shop_id;
		private String _user_id;

		public UserKeyAcquisitionApiTaskLoader(Context context
				, String shop_id
				, String user_id
		) {
			super(context);
			_context = context;
			_shop_id = shop_id;
			_user_id = user_id;
		}

		@Override
		public TaskResult loadInBackground() {
			TaskResult result = new TaskResult();
			try {
				ConnectManager cm = new ConnectManager(_context);
				// Sends only shop and user; the loader adds nothing beyond forwarding the two
				// strings.
				String response = cm.getUserKeyAcquisition(_shop_id, _user_id);
				result.setResponse(response);
			} catch (CustomException e) {
				e.printStackTrace();
				result.setException(e);
			}
			return result;
		}

		@Override
		protected void onStartLoading() {
			super.onStartLoading();
			forceLoad();
		}
	}


	//////////////////////////////////////////
	// アプリ起動確認API
	//////////////////////////////////////////
	public static class AppLaunchApiTaskLoader extends AsyncTaskLoader<TaskResult> {
		private Context _context;
		private String _shop_id;
		private int _device_type;

		public AppLaunchApiTaskLoader(Context context
										, String shop_id
										, int device_type
									) {
			super(context);
			_context = context;
			_shop_id = shop_id;
			_device_type = device_type;
		}

		@Override
		public TaskResult loadInBackground() {
			TaskResult result = new TaskResult();
			try {
				ConnectManager cm = new ConnectManager(_context);
				// device_type is forwarded as an int; ConnectManager converts it to its decimal
				// string.
				String response = cm.getAppLaunch(_shop_id, _device_type);
				result.setResponse(response);
			} catch (CustomException e) {
				e.printStackTrace();
				result.setException(e);
			}
			return result;
		}

		@Override
		protected void onStartLoading() {
			super.onStartLoading();
			forceLoad();
		}
	}
}
