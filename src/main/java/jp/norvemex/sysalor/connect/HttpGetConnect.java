/*
 * Sends one GET request through the inherited client and returns the body either as bytes or as
 * text. The HttpGet is built once in the constructor with a keep-alive header, so setCookie must
 * be called before an execute method for the cookie to be sent. The two execute methods handle
 * errors differently: executeToBinary throws ApiException for any status other than 200 or 201,
 * while executeToString catches failures and returns text, an empty string or null.
 */
package jp.norvemex.sysalor.connect;

import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import jp.norvemex.sysalor.util.ApiException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;

/**
 * HTTP通信用クラス(GET)
 */

public class HttpGetConnect extends HttpConnect {

	//GETメソッド
	private HttpGet mMethod;

	//////////////////////////////////////////
	//コンストラクタ
	//////////////////////////////////////////
    public HttpGetConnect(String url){
        super();
        mMethod = new HttpGet(url);
        mMethod.setHeader("Connection", "Keep-Alive");
    }

	//////////////////////////////////////////
	//クッキー設定
	//////////////////////////////////////////
    public void setCookie(String cookie) {
        // setHeader replaces any earlier Cookie header instead of adding a second one.
        mMethod.setHeader("Cookie", cookie);
    }

    //////////////////////////////////////////
    //HTTP GET通信(バイナリデータ)
    //////////////////////////////////////////
    public byte[] executeToBinary() throws ApiException {
        //戻り
    	byte[] ret = null;
        InputStream inpurStream = null;
        ByteArrayOutputStream byteBuffer = null;

        try {
            //HTTP処理
            HttpResponse response = mHttpClient.execute(mMethod);

	    //status check
	    int status = response.getStatusLine().getStatusCode();
            // The body is read in full whatever the status, so an error body can be handed to
            // ApiException.
            inpurStream = response.getEntity().getContent();

            byteBuffer = new ByteArrayOutputStream();

            //インスタンス化
            byte[] buffer = new byte[1024];
            // データを読み込む
            int len = 0;
            // Reads in 1024-byte chunks until read returns -1; a 2500-byte body, for example,
            // takes reads of 1024, 1024 and 452 bytes.
            while((len = inpurStream.read(buffer)) != -1) {
                byteBuffer.write(buffer, 0, len);
            }

            ret = byteBuffer.toByteArray();

            // Only 200 and 201 count as success. Any other status, such as 404, raises
            // ApiException built from the body decoded with the platform default charset.
            if (status == HttpStatus.SC_OK || status == HttpStatus.SC_CREATED) {
                return ret;
            } else {
                ApiException apiEx = ApiException.fromResponse(new String(ret), null);
                throw apiEx;
            }

        } catch (ClientProtocolException e) {
            // Protocol and I/O errors are only printed, and the method then returns ret, which is
            // still null unless the whole body had already been read.
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();

        } finally {
            try {
                if (byteBuffer != null) {
                    byteBuffer.close();
                }

                if (inpurStream != null) {
                    inpurStream.close();
                }
            }catch (IOException e) {
                e.printStackTrace();
            }
        }
        return ret;

    }

    //////////////////////////////////////////
	//HTTP GET通信(string)
	//////////////////////////////////////////
    public String executeToString() {
    	//戻り
        String ret = "";

        //バイト配列
        InputStream inpurStream = null;

        //文字列
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;
        try {
            //HTTP処理
            HttpResponse response = mHttpClient.execute(mMethod);

            //ここではネットワークエラー以外は処理しない
            //ステータスコード501以上はエラーとし空文字を返す
            if (response.getStatusLine().getStatusCode() >= 501) {
                // Statuses of 501 and above return the empty string without reading the body. A
                // 500 or any lower status, including 4xx, still has its body returned as text.
                return ret;
            }
            inpurStream = response.getEntity().getContent();

            //バイト配列をストリームへ変換
            inputStreamReader = new InputStreamReader(inpurStream);

            //文字列配列を文字列へ変換
            bufferedReader =  new BufferedReader(inputStreamReader);

            String sLine;
            StringBuilder stringBuilder = new StringBuilder();
            // The reader uses the platform default charset. readLine strips CR, LF or CRLF and a
            // "\n" is appended to each line, so "a\r\nb" becomes "a\nb\n".
            while ((sLine = bufferedReader.readLine()) != null) {
                stringBuilder.append(sLine + "\n");
            }

            ret = stringBuilder.toString();
        } catch (Exception e) {
            // Any failure is only logged, and the method returns the empty string, since ret is
            // assigned only after the whole body has been read.
            Log.d("ConnectError", "");
        }finally {
            //後処理
            try {
                // Closing the BufferedReader also closes the reader and stream beneath it, so the
                // later close calls just repeat that.
                if(bufferedReader!=null){
                    bufferedReader.close();
                }
                if(inpurStream!=null){
                    inpurStream.close();
                }
                if (inputStreamReader != null) {
                    inputStreamReader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                // A failure while closing makes the method return null, overriding any text
                // already read, so callers must allow for null.
                return null;
            }

        }

        return ret;
    }
}
