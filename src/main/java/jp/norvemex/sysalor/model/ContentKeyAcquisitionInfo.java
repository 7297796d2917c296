/*
 * Decodes a content-key XML response into a ContentKeyAcquisitionInfo that carries a response
 * status, an error code, a content key and an IV. The String overload builds an Android pull
 * parser over the text and passes it to the parser overload, and every exception passes through
 * unchanged. The parser overload looks only at start tags. A ContentKeyAcquisition tag creates the
 * object, and later ResponseStatus, ErrorCode, ContentsKey and ContentsIV tags fill it, with names
 * matched case-insensitively.
 */
package jp.norvemex.sysalor.model;

import android.util.Xml;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;

/**
 * コンテンツ鍵取得情報
 */
public class ContentKeyAcquisitionInfo extends ModelBase {
    /** レスポンスステータス */
    private int mResponseStatus;
    public int getResponseStatus() { return mResponseStatus; }
    public void setResponseStatus(int responseStatus) { this.mResponseStatus = responseStatus; }
    
    /** エラーコード */
    private String mErrorCode;
    public String getErrorCode() { return mErrorCode; }
    public void setErrorCode(String errorCode) { this.mErrorCode = errorCode; }
    
    /** コンテンツ鍵 */
    private String mContentsKey;
    public String getContentsKey() { return mContentsKey; }
    public void setContentsKey(String contentsKey) { this.mContentsKey = contentsKey; }
    
    /** IV */
    private String mContentsIV;
    public String getContentsIV() { return mContentsIV; }
    public void setContentsIV(String contentsIV) { this.mContentsIV = contentsIV; }

    /**
     * コンテンツ鍵取得情報レスポンスパース処理
     * @param response レスポンスデータ
     * @return コンテンツ鍵取得情報
     */
    public static ContentKeyAcquisitionInfo fromResponse(String response) throws Exception {
        // create parser
        XmlPullParser parser = Xml.newPullParser();

        // parser initialize
        try {
            // A null response makes StringReader throw a NullPointerException, which is rethrown
            // as is.
            parser.setInput(new StringReader(response));
        } catch (Exception e) {
            throw e;
        }

        ContentKeyAcquisitionInfo result;
        try {
            result = fromResponse(parser);
            return result;
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Returns null when no ContentKeyAcquisition tag appears; a second such tag replaces the first
     * object, so only tags after the last one count.
     */
    public static ContentKeyAcquisitionInfo fromResponse(XmlPullParser parser) throws Exception {
        ContentKeyAcquisitionInfo current = null;
        try {
            // loop
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                case XmlPullParser.START_TAG:
                    String tagName = parser.getName();
                    if (tagName.equalsIgnoreCase("ContentKeyAcquisition")) {
                        current = new ContentKeyAcquisitionInfo();
                    } else if (current != null) {
                        if (tagName.equalsIgnoreCase("ResponseStatus")) {
                            // The private fields are assigned directly instead of through the
                            // setters; ResponseStatus passes 1 as the second argument to
                            // getNextInt, and the other three values are read as strings.
                            current.mResponseStatus = getNextInt(parser, 1);
                        } else if (tagName.equalsIgnoreCase("ErrorCode")) {
                            current.mErrorCode = getNextString(parser);
                        } else if (tagName.equalsIgnoreCase("ContentsKey")) {
                            current.mContentsKey = getNextString(parser);
                        } else if (tagName.equalsIgnoreCase("ContentsIV")) {
                            current.mContentsIV = getNextString(parser);
                        }
                    }
                    break;
                }
                eventType = parser.next();
            }
        } catch(Exception ex) {
            throw ex;
        }
        return current;
    }
}
