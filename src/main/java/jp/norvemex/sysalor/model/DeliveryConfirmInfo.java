/*
 * Decodes a delivery-confirmation XML response into a DeliveryConfirmInfo that holds a response
 * status, an error code and a sample page count. The String overload wraps the text in an Android
 * pull parser. The parser overload creates the object at an AppLaunch start tag and fills it from
 * later ResponseStatus, ErrorCode and SamplePageNum tags, with names matched case-insensitively.
 * Exceptions pass through unchanged.
 */
package jp.norvemex.sysalor.model;

import android.util.Xml;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;

/**
 * 配信確認情報
 */
public class DeliveryConfirmInfo extends ModelBase {
    /** レスポンスステータス */
    private int mResponseStatus;
    public int getResponseStatus() { return mResponseStatus; }
    public void setResponseStatus(int responseStatus) { this.mResponseStatus = responseStatus; }
    
    /** エラーコード */
    private String mErrorCode;
    public String getErrorCode() { return mErrorCode; }
    public void setErrorCode(String errorCode) { this.mErrorCode = errorCode; }
    
    /** サンプルページ数 */
    private int mSamplePageNum;
    public int getSamplePageNum() { return mSamplePageNum; }
    public void setSamplePageNum(int samplePageNum) { this.mSamplePageNum = samplePageNum; }

    /**
     * 配信確認情報レスポンスパース処理
     * @param response レスポンスデータ
     * @return 配信確認情報
     */
    public static DeliveryConfirmInfo fromResponse(String response) throws Exception {
        // create parser
        XmlPullParser parser = Xml.newPullParser();

        // parser initialize
        try {
            parser.setInput(new StringReader(response));
        } catch (Exception e) {
            throw e;
        }

        DeliveryConfirmInfo result;
        try {
            result = fromResponse(parser);
            return result;
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Returns null when no AppLaunch tag is found, and tags before it are ignored; because only
     * start tags are examined, a matching tag nested at any depth is read, and the last one wins.
     */
    public static DeliveryConfirmInfo fromResponse(XmlPullParser parser) throws Exception {
        DeliveryConfirmInfo current = null;
        try {
            // loop
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                case XmlPullParser.START_TAG:
                    String tagName = parser.getName();
                    if (tagName.equalsIgnoreCase("AppLaunch")) {
                        current = new DeliveryConfirmInfo();
                    } else if (current != null) {
                        if (tagName.equalsIgnoreCase("ResponseStatus")) {
                            // ResponseStatus passes 1 to getNextInt while SamplePageNum passes 0;
                            // mSamplePageNum keeps the int default 0 when its tag is absent.
                            current.mResponseStatus = getNextInt(parser, 1);
                        } else if (tagName.equalsIgnoreCase("ErrorCode")) {
                            current.mErrorCode = getNextString(parser);
                        } else if (tagName.equalsIgnoreCase("SamplePageNum")) {
                            current.mSamplePageNum = getNextInt(parser, 0);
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
