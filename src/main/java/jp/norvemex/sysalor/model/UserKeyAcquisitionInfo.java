/*
 * Parses an XML response into a model that holds a status, an error code, and Base64 key and IV
 * text, and turns that text into bytes using the server key and IV from Const.
 * fromResponse(String) wraps the text in a pull parser and passes it to the parser overload, which
 * fills a new instance field by field.
 */
package jp.norvemex.sysalor.model;

import android.util.Base64;
import android.util.Xml;

import java.io.StringReader;

import jp.norvemex.sysalor.util.Const;
import jp.norvemex.sysalor.util.Utility;

import org.xmlpull.v1.XmlPullParser;

public class UserKeyAcquisitionInfo extends ModelBase {
	private int mResponseStatus;
	private String mErrorCode;
	private String mUserKey;
	private String mUserIV;

	public int getResponseStatus() { return mResponseStatus;}
	public void setResponseStatus(int ResponseStatus) { mResponseStatus = ResponseStatus;}
	
	public String getErrorCode() { return mErrorCode;}
	public void setErrorCode(String ErrorCode) { mErrorCode = ErrorCode;}

	public String getUserKey() { return mUserKey;}
	/**
	 * Base64-decodes mUserKey, then passes it with the server IV and key to Utility.cryptAes, with
	 * false as the first argument. On any exception, including a null or malformed mUserKey, it
	 * returns a one-byte array instead of null.
	 */
	public byte[] getDecodeUserKey() {
		byte[] userKey = null;
		try {
			byte[] iv = Const.getServerIV();
			byte[] key = Const.getServerKey();
			byte[] data = Base64.decode(mUserKey, Base64.DEFAULT);
			userKey = Utility.cryptAes(false, iv, key, data);
		} catch (Exception e) {
			e.printStackTrace();
			userKey = new byte[1];
		}
		return userKey;
	}
	
	public void setUserKey(String UserKey) { mUserKey = UserKey;}

	public String getUserIV() { return mUserIV;}
	/**
	 * Uses the same steps and the same one-byte fallback as getDecodeUserKey, but applies them to
	 * mUserIV.
	 */
	public byte[] getDecodeUserIV() {
		byte[] userIV = null;
		try {
			byte[] iv = Const.getServerIV();
			byte[] key = Const.getServerKey();
			byte[] data = Base64.decode(mUserIV, Base64.DEFAULT);
			userIV = Utility.cryptAes(false, iv, key, data);
		} catch (Exception e) {
			e.printStackTrace();
			userIV = new byte[1];
		}
		return userIV;
	}
	
	public void setUserIV(String UserIV) { mUserIV = UserIV;}

	/**
	 * Builds the info from a response string.
	 * @param response response XML
	 * @return parsed info, or null if no UserKeyAcquisition element was found
	 * @throws Exception on parse errors
	 */
	public static UserKeyAcquisitionInfo fromResponse(String response) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(new StringReader(response));
			return fromResponse(parser);
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * Builds the info from a response parser.
	 * @param parser parser positioned on the response
	 * @return parsed info, or null if no UserKeyAcquisition element was found
	 * @throws Exception on parse errors
	 */
	public static UserKeyAcquisitionInfo fromResponse(XmlPullParser parser) throws Exception {
		UserKeyAcquisitionInfo info = null;
		try {

			// Walks every event from the parser's current position to the end of the document, so
			// only tags after that position are read.
			for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
				switch (eventType) {
				case XmlPullParser.END_TAG:
					break;
				case XmlPullParser.START_TAG:
					String tag = parser.getName();
					// Tag names match case-insensitively. A second UserKeyAcquisition element
					// starts a fresh instance, which drops any fields read before it.
					if (tag.equalsIgnoreCase("UserKeyAcquisition")) {
						info = new UserKeyAcquisitionInfo();
					} else if (info != null){
						if (tag.equalsIgnoreCase("ResponseStatus")) {
							// Passes 1 to getNextInt along with the parser.
							info.mResponseStatus = ModelBase.getNextInt(parser, 1);
						} else if (tag.equalsIgnoreCase("ErrorCode")) {
							info.mErrorCode = ModelBase.getNextString(parser);
						} else if (tag.equalsIgnoreCase("UserKey")) {
							info.mUserKey = ModelBase.getNextString(parser);
						} else if (tag.equalsIgnoreCase("UserIV")) {
							info.mUserIV = ModelBase.getNextString(parser);
						}
					}
					break;
				default:
					break;
				}
			}

		} catch (Exception e) {
			throw e;
		}
		return info;
	}
}
