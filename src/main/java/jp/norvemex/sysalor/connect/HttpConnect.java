/*
 * Base for the HTTP request classes. Each instance gets its own Apache DefaultHttpClient,
 * configured with a connect timeout and a read timeout of 30000 ms each. Subclasses supply the
 * request and its execution, and the user-agent helpers read the client's protocol parameters.
 */
package jp.norvemex.sysalor.connect;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * HTTP通信用クラス
 */

abstract public class HttpConnect {
    protected HttpClient mHttpClient = null;

    //タイムアウト値(ms)
	protected final  int TimeOut = 30000;

    public HttpConnect(){
    	mHttpClient = new DefaultHttpClient();

    	HttpParams params = mHttpClient.getParams();
    	// Both limits are in milliseconds: a connection or a socket read that takes longer than
    	// 30000 ms makes execute throw.
    	HttpConnectionParams.setConnectionTimeout(params, TimeOut);   //接続タイムアウト
    	HttpConnectionParams.setSoTimeout(params, TimeOut);           //読み込みタイムアウト
    }

    //////////////////////////////////////////
    //UserAgent取得
    //////////////////////////////////////////
    public String getUserAgent() {

        HttpParams params = mHttpClient.getParams();
        return HttpProtocolParams.getUserAgent(params);
    }

    //////////////////////////////////////////
    //デフォルトUserAgent取得
    //////////////////////////////////////////
    public static String getDefaultUserAgent() {

        // A throwaway client is built so the default agent string can be read without an
        // HttpConnect instance.
        DefaultHttpClient http = new DefaultHttpClient();
        HttpParams params = http.getParams();

        return HttpProtocolParams.getUserAgent(params);
    }
}
