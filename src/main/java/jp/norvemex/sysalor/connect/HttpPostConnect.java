/*
 * Sends an HTTP POST whose body is the form-encoded list of collected parameters and returns the
 * response text. The constructor builds one client with 30-second connect and read timeouts and
 * one POST request for the URL. setCookie and appendQueryParameter shape that request, and execute
 * may run on it repeatedly. Parameters persist across calls until clearParam empties them, and
 * failures are logged through the shared logger and rethrown.
 */
package jp.norvemex.sysalor.connect;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import jp.norvemex.sysalor.util.Utility;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.log4j.Logger;

public class HttpPostConnect extends HttpConnect
{

    // ログオブジェクト
    protected static Logger mLog = null;

    private HttpClient mHttpClient = null;
    private HttpPost mMethod;

    /**
     * Milliseconds, so 30000 gives 30 seconds, used for both the connection timeout and the socket
     * read timeout.
     */
    private final int TimeOut = 30000;

    /** URLパラメータ */
    private ArrayList<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();

    /**
     * Httpの接続設定を行う
     *
     * @param url URL
     */
    public HttpPostConnect(String url)
    {
        mHttpClient = new DefaultHttpClient();
        HttpParams httpParams = mHttpClient.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParams , TimeOut);
        HttpConnectionParams.setSoTimeout(httpParams, TimeOut);
        mMethod = new HttpPost(url);
        mMethod.setHeader("Connection" , "Keep-Alive");
    }

    /**
     * クッキー設定<BR>
     *
     * @param cookie クッキー設定
     */
    public void setCookie(String cookie)
    {
        // Replaces any earlier Cookie header on the same request rather than adding a second one.
        mMethod.setHeader("Cookie", cookie);
    }

    /**
     * URLのquery設定<BR>
     *
     * @param key キー
     * @param value 値
     */
    public void appendQueryParameter(String key , String value)
    {
        // Duplicate keys are kept as separate pairs, so adding a=1 and then a=2 sends both in the
        // body.
        nameValuePair.add(new BasicNameValuePair(key , value));
    }

    /**
     * Postのパラメータをクリア
     *
     */
    public void clearParam()
    {
        nameValuePair.clear();
    }

    /**
     * Http接続処理
     *
     * @return String
     * @throws Exception
     */
    public String execute() throws Exception
    {
        String ret = "";
        BufferedReader bufferedReader = null;
        InputStream inpurStream = null;
        InputStreamReader inputStreamReader = null;
        try
        {
            // The body is rebuilt from the current list on every call, encoded as UTF-8 form data,
            // so parameters left from an earlier call are sent again unless clearParam ran in
            // between.
            mMethod.setEntity(new UrlEncodedFormEntity(nameValuePair,"utf-8"));

            HttpResponse httpResponse = mHttpClient.execute(mMethod);
            int status = httpResponse.getStatusLine().getStatusCode();

            // 501以上のサーバ側エラー時はレスポンスを読み込まない
            if (status < 501)
            {
                // Http接続
                HttpEntity entity = httpResponse.getEntity();
                // Statuses up to 500, client errors included, have their body read; a 503, for
                // example, leaves ret as the empty string.
                inpurStream = entity.getContent();
                // Decodes with the platform default charset, independent of the UTF-8 used for the
                // request body.
                inputStreamReader = new InputStreamReader(inpurStream);
                bufferedReader = new BufferedReader(
                        inputStreamReader);

                StringBuilder sbResult = new StringBuilder();
                String sLine;
                while ((sLine = bufferedReader.readLine()) != null)
                {
                    // readLine strips CR and LF, so every line, the last included, ends with a
                    // single LF in the result.
                    sbResult.append(sLine + "\n");
                }
                ret = sbResult.toString();
            }
        }
        // 接続タイムエラー
        catch (ConnectTimeoutException e)
        {
            // The logger is a static field shared by all instances and is looked up again on each
            // failure before the stack trace is written.
            mLog = Logger.getLogger(this.getClass());
            Utility.printStackTrace(mLog, e);

            throw e;
        }
        // その他のエラー
        catch (Exception e)
        {
            mLog = Logger.getLogger(this.getClass());
            Utility.printStackTrace(mLog, e);

            throw e;
        }
        finally
        {
            try
            {
                // リソース開放処理
                if (bufferedReader != null)
                {
                    bufferedReader.close();
                }
                if (inpurStream != null)
                {
                    inpurStream.close();
                }
                if (inputStreamReader != null)
                {
                    inputStreamReader.close();
                }
            }
            catch (IOException ex)
            {
                // A failure while closing discards the text already read and makes the method
                // return null; since this return is inside finally, it also replaces any exception
                // being rethrown from the catch blocks.
                ret = null;
                return ret;
            }

        }
        return ret;
    }
}
