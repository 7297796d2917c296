/*
 * Performs GET and POST requests over HttpURLConnection or HttpsURLConnection, returning plain
 * HTTP responses as text and passing HTTPS responses to a SAX handler. Each public method first
 * calls a setting method, which opens and configures a connection and stores it with its URL in
 * the shared instance fields. It then calls a connect method that reads from that stored
 * connection and disconnects it, so the two steps must run in this order, and a later request
 * replaces the stored connection. Failures are mostly logged and absorbed, leaving an empty or
 * null result or an error recorded on the handler.
 */
package jp.norvemex.sysalor.connect;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import jp.norvemex.sysalor.parser.BasicParser;

public class UrlConnection{
	/**
	 * Sent as the User-Agent header on GET requests only; the POST setup does not set it.
	 */
	public String mUserAgentValue;
	public URL url = null;
	public HttpURLConnection httpConnection = null;
	public HttpsURLConnection httpsConnection = null;
	/**
	 * Milliseconds, applied to both the connect and read timeouts of every connection this
	 * instance opens.
	 */
	public int mTimeOut;
	
	public UrlConnection(int timeout){
		mTimeOut = timeout;
	}
	
	/**
	 * Prints the stack trace to standard error; the Log.d calls elsewhere carry only a tag and an
	 * empty message.
	 */
	static void log(Exception e){

		e.printStackTrace();

	}
	
    /**
     * Returns true once the connection is opened and configured; on any exception it logs and
     * returns false, and a failure before openConnection leaves the stored connection as it was.
     * Headers are applied after User-Agent, so a User-Agent entry in the dictionary overrides
     * mUserAgentValue.
     */
    protected boolean setRequestGetSetting(String urlString,  Dictionary<String,String> headers, boolean isHttps){
    	boolean returnFlg = false; 
    	try{
	    	url = new URL(urlString);
	    	if(!isHttps){
	    		httpConnection = (HttpURLConnection)url.openConnection();
				httpConnection.setAllowUserInteraction(false);
		        httpConnection.setRequestMethod("GET");
		        httpConnection.setRequestProperty("User-Agent", mUserAgentValue);
		        
		        //タイムアウト時間を設定(ReadTimeout → 読み込み待ちのタイムアウト時間、ConectTimeout → 接続開始から接続確立までの時間)
		        httpConnection.setReadTimeout(mTimeOut);
		        httpConnection.setConnectTimeout(mTimeOut);
		        
		        if(headers != null){
		            httpConnection.setDoInput(true);
		            Enumeration<String> enm = headers.keys();
		    		while(enm.hasMoreElements()){
		    			String key = enm.nextElement();
		    			httpConnection.setRequestProperty(key, headers.get(key));
		    		}
		        }
	    	}else{
	    		httpsConnection = (HttpsURLConnection)url.openConnection();
	    		httpsConnection.setAllowUserInteraction(false);
	    		httpsConnection.setRequestMethod("GET");
	    		httpsConnection.setRequestProperty("User-Agent", mUserAgentValue);
	    		
	    		//タイムアウト時間を設定(ReadTimeout → 読み込み待ちのタイムアウト時間、ConectTimeout → 接続開始から接続確立までの時間)
	    		httpsConnection.setReadTimeout(mTimeOut);
	    		httpsConnection.setConnectTimeout(mTimeOut);
	    		
				if(headers != null){
					httpsConnection.setDoInput(true);
					Enumeration<String> enm = headers.keys();
					while(enm.hasMoreElements()){
						String key = enm.nextElement();
						httpsConnection.setRequestProperty(key, headers.get(key));
					}
				}
	    	}
	        returnFlg = true;
    	}catch(Exception e){
    		Log.d("ConnectSettingError", "");
	    	log(e);
    	}
    	return returnFlg;
    }
    
    /**
     * Unlike the GET setup, this sends the request body during setup. getOutputStream connects
     * implicitly, so the later connect() in connectHttp or connectHttps has no further effect and
     * only the response remains to be read. encode names the charset used to write the body.
     */
    protected boolean setRequestPostSetting(String urlString, String postdata, Map<String, String> headers, String encode, boolean isHttps){
    	boolean returnFlg = false; 
    	try{
	    	url = new URL(urlString);
	    	if(isHttps){
	    		// URL接続を確立
	    	    httpsConnection = (HttpsURLConnection) url.openConnection();
				httpsConnection.setAllowUserInteraction(false);
				httpsConnection.setRequestMethod("POST");
				httpsConnection.setDoInput(true);
				httpsConnection.setDoOutput(true);
				
				//タイムアウト時間を設定(ReadTimeout → 読み込み待ちのタイムアウト時間、ConectTimeout → 接続開始から接続確立までの時間)
				httpsConnection.setReadTimeout(mTimeOut);
				httpsConnection.setConnectTimeout(mTimeOut);
				
				//ヘッダーの設定があれば設定
				if (headers != null) {
					// Headers must be set before getOutputStream below, because request properties
					// cannot be changed once the connection is made.
					Set set = headers.keySet();
					Iterator iter = set.iterator();
					while (iter.hasNext()) {
						String key = (String) iter.next();
						httpsConnection.setRequestProperty(key, headers.get(key));
					}
				}
				
				// 出力ストリームを取得
				OutputStreamWriter writer = new OutputStreamWriter(httpsConnection.getOutputStream(), encode);
				//postdataを出力
				writer.write(postdata);
				writer.flush();
				// 出力ストリームを閉じる
				writer.close();
				

	    	}else{
	    		// URL接続を確立
	    	    httpConnection = (HttpURLConnection) url.openConnection();
				httpConnection.setAllowUserInteraction(false);
				httpConnection.setRequestMethod("POST");
				httpConnection.setDoInput(true);
				httpConnection.setDoOutput(true);
				
				//タイムアウト時間を設定(ReadTimeout → 読み込み待ちのタイムアウト時間、ConectTimeout → 接続開始から接続確立までの時間)
				httpConnection.setReadTimeout(mTimeOut);
				httpConnection.setConnectTimeout(mTimeOut);
				
				//ヘッダーの設定があれば設定
				if (headers != null) {
					Set set = headers.keySet();
					Iterator iter = set.iterator();
					while (iter.hasNext()) {
						String key = (String) iter.next();
						httpConnection.setRequestProperty(key, headers.get(key));
					}
				}
				
				// 出力ストリームを取得
				OutputStreamWriter writer = new OutputStreamWriter(httpConnection.getOutputStream(), encode);
				//postdataを出力
				writer.write(postdata);
				writer.flush();
				// 出力ストリームを閉じる
				writer.close();
				
	    	}
	        returnFlg = true;
    	}catch(Exception e){
    		Log.d("ConnectSettingError", "");
	    	log(e);
    	}
    	return returnFlg;
    }
    
    /**
     * Reads the same way as connectHttp, except that I/O errors propagate to the caller; the
     * finally block still disconnects. Lines are joined without separators because readLine drops
     * line breaks, so a body of "a", LF, "b" yields "ab".
     */
    protected String connectHttpThrowable(String encode) throws IOException{
    	String line = "";
    	try{
            httpConnection.connect();
	    	Log.d("Connect URL", url.toString());
	        String temp = "";
	        BufferedReader is = new BufferedReader(new InputStreamReader(httpConnection.getInputStream(), encode));
	        while ((temp = is.readLine()) != null) {
    	        line += temp;
    	    }
	        is.close();
    	}finally{
    		httpConnection.disconnect();
    	}
    	return line;
    }
    
    /**
     * Any exception is logged and swallowed, so the caller receives whatever text was gathered
     * before the failure. For example, a 404 makes getInputStream throw, giving "".
     */
    protected String connectHttp(String encode){
    	String line = "";
    	try{
    	    //正常時
            httpConnection.connect();

	    	Log.d("Connect URL", url.toString());
	        String temp = "";
	        BufferedReader is = new BufferedReader(new InputStreamReader(httpConnection.getInputStream(), encode));
	        while ((temp = is.readLine()) != null) {
    	        line += temp;
    	    }
	        is.close();
    	} catch (Exception e){
    		Log.d("ConnectError", "");
    		log(e);
    	}finally{
    		httpConnection.disconnect();
    	}
    	return line;
    }
    
    /**
     * Copies the stream in 5120-byte chunks until read returns -1, or 0, then closes the stream
     * and returns the collected bytes.
     */
    public static byte[] decodeStream( InputStream is )
    throws IOException {
    	// byte配列に格納

    	// 読み出し用バッファ
    	byte[] tempBuffer = new byte[ 1024*5 ] ;

    	// 読み出し結果格納用バッファ ( 可変長 )
    	ByteArrayOutputStream baos = new ByteArrayOutputStream() ;

    	// 読み出しバイト数
    	int n ;
    	while( (n = is.read( tempBuffer )) > 0 ){
    		baos.write( tempBuffer, 0, n ) ;
    	}

    	// byte配列として返す
    	byte[] result = baos.toByteArray() ;
    	is.close() ;
    	return result;
    }
    
    /**
     * Writes the URL line and the raw bytes to a new file in the at_xml directory on external
     * storage, named with the current millisecond time, then echoes the body to the debug log line
     * by line. Any exception is logged and ignored, so the caller never sees a failure.
     */
    static void logToSD( String url, byte[] xmlbuf ){
    	try{
    	File at_xml = new File(Environment.getExternalStorageDirectory(), "at_xml");
    	if ( !at_xml.exists() ){
    		at_xml.mkdir();
    	}
    	File now_xml = new File( at_xml, "connect_"+System.currentTimeMillis()+"_xml.txt" );
		FileOutputStream os = new FileOutputStream(now_xml);
		os.write(( url + "\n" ).getBytes() );
		os.write( xmlbuf );
		os.close();
		
		
		   Log.d( "AT_API_XML", url );
		String logT = new String( xmlbuf ) ;
		   
		   try{

			   String[] log2s = logT.split( "\n" ) ;
			   // split drops trailing empty strings, so a body of only LFs such as "\n\n" gives
			   // length 0 and is logged whole by the else branch, while an empty body gives one
			   // empty element.
			   if( log2s.length > 0 ){
			    for( String log2 : log2s ){
			    	Log.d( "AT_API_XML", log2 ) ;
			    }
			   }else{
			    Log.d( "AT_API_XML", new String( xmlbuf ) ) ;
			   }
		  }catch( Exception e2 ){
		   Log.d( "AT_API_XML", new String( xmlbuf ) ) ;
		   log(e2);
		  }
		   
    	}catch( Exception e ){
    		log(e);
    	}
    }
    
    
    
    /**
     * Parses the HTTPS response directly into the handler. Any failure, from connect through
     * parsing, is stored in handler.error instead of being thrown, and the connection is
     * disconnected in every case.
     */
    protected void connectHttps(BasicParser handler){
    	try{
	           // 正常時
	            httpsConnection.connect() ;
		    	Log.d("Connect URL", url.toString());
		    	InputStream is = httpsConnection.getInputStream();
				SAXParserFactory spf = SAXParserFactory.newInstance();
				// 外部エンティティを読み込まない
				spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				SAXParser sp = spf.newSAXParser();
				sp.parse(is, handler);
    	} catch (Exception e){
    		Log.d("ConnectError", "");
    		handler.error = e;
	    	log(e);
    	}finally{
    		httpsConnection.disconnect();
    	}
    }
	
    /**
     * Plain HTTP GET with no extra headers. It returns null only when an exception reaches this
     * catch; otherwise it returns the text from connectHttp, which may be "" after a failed read.
     */
    public String getResult(String urlString, String encode){
    	String result = null;
    	try{
    		setRequestGetSetting(urlString, null, false);
	    	result = connectHttp(encode);
    	}catch(Exception e){
	    	log(e);
    	}
    	return result;
    }

    /**
     * Setup failures are logged inside setRequestGetSetting and do not reach the caller; only
     * exceptions from the read step propagate.
     */
    public String getResultThrowable(String urlString, String encode) throws IOException{
        String result = null;
        setRequestGetSetting(urlString, null, false);
        result = connectHttpThrowable(encode);
        return result;
    }
    
    /**
     * Starts from "" instead of null, so on a caught exception this overload returns the empty
     * string.
     */
    public String getResult(String urlString, String encode, Dictionary<String,String> header){
    	String result = "";
    	try{
    		setRequestGetSetting(urlString, header, false);
	    	result = connectHttp(encode);
    	}catch(Exception e){
	    	log(e);
    	}
    	return result;
    }
    
    /**
     * The response goes only to handler, so the caller checks handler.error and the handler's own
     * state for the outcome.
     */
    public void getResultHttps(String urlString, BasicParser handler){
    	try{
    		setRequestGetSetting(urlString, null, true);
    		connectHttps(handler);
    	}catch(Exception e){
	    	log(e);
    	}
    }    
    
    public void getResultHttps(String urlString,  Dictionary<String,String> header, BasicParser handler){
    	try{
    		setRequestGetSetting(urlString, header, true);
    		connectHttps(handler);
    	}catch(Exception e){
	    	log(e);
    	}
    }
    
    /**
     * encode serves as both the body charset and the charset used to decode the response.
     */
    public String getPostResult(String urlString, String postData, String encode){
    	String result = "";
    	try{
    		setRequestPostSetting(urlString, postData, null, encode, false);
	    	result = connectHttp(encode);
    	}catch(Exception e){
	    	log(e);
    	}
    	return result;
    }
    
    public String getPostResult(String urlString, String postData, String encode, Map<String, String> headers){
    	String result = "";
    	try{
    		setRequestPostSetting(urlString, postData, headers, encode, false);
	    	result = connectHttp(encode);
    	}catch(Exception e){
	    	log(e);
    	}
    	return result;
    }
    
    /**
     * HTTPS POST whose parsed response, or error, lands in handler.
     */
    public void getPostResultHttps(String urlString, String postData, String encode, BasicParser handler){
    	try{
    		setRequestPostSetting(urlString, postData, null, encode, true);
    		connectHttps(handler);
    	}catch(Exception e){
	    	log(e);
    	}
    }
    
    public void getPostResultHttps(String urlString, String postData, String encode, Map<String, String> headers, BasicParser handler){
    	try{
    		setRequestPostSetting(urlString, postData, headers, encode, true);
    		connectHttps(handler);
    	}catch(Exception e){
	    	log(e);
    	}
    }
    
}
