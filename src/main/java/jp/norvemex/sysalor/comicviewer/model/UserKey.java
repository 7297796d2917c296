/*
 * Holds a user key, creation date and initialization vector read from an XML response, and
 * Base64-decodes the key and vector into bytes. fromResponse walks the parser, starting a new
 * UserKey at each entry tag and filling fields from userkey, createDate and initializedVector tags
 * matched case-insensitively; with several entries only the last is returned, and null if there
 * are none.
 */
package jp.norvemex.sysalor.comicviewer.model;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;

import jp.co.yahoo.android.common.Base64;

import org.xmlpull.v1.XmlPullParser;

public class UserKey extends ModelBase {

	private String mUserKey;
	private String mCreateDate;
	private String mInitializedVector;

	public String getUserKey() {
		return mUserKey;
	}
	/**
	 * On a decode IOException the stack trace is printed and a one-byte array is returned instead.
	 */
	public byte[] getDecodeUserKey(){
		try {
			return Base64.decode(mUserKey);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return new byte[1];
	}

	public String getCreateDate() {
		return mCreateDate;
	}

	public String getInitializedVector() {
		return mInitializedVector;
	}

	public byte[] getDecodeInitializedVector(){
		try {
			return Base64.decode(mInitializedVector);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return new byte[1];
	}


	public UserKey(){}

	public UserKey(String mUserkey,String mCreateDate,String mInitializedVector){
		this.mUserKey=mUserkey;
		this.mCreateDate=mCreateDate;
		this.mInitializedVector=mInitializedVector;
	}

	//--------------------------------------------------------------------------------------
	//Set Parameter from XML
	//--------------------------------------------------------------------------------------
	public static UserKey fromResponse(String response) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(new StringReader(response));
			return fromResponse(parser);
		} catch (Exception e) {
			throw e;
		}
	}
	public static UserKey fromResponse(XmlPullParser parser) throws Exception {
		UserKey current = null;
		try {
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String name = parser.getName();
					if (name.equalsIgnoreCase("entry")) {
						current = new UserKey();
					} else {
						// Tags before the first entry tag are ignored.
						if(current != null){
							if (name.equalsIgnoreCase("userkey")) {
								current.mUserKey = getNextString(parser);
							}else if (name.equalsIgnoreCase("createDate")) {
								current.mCreateDate = getNextString(parser);
							}else if (name.equalsIgnoreCase("initializedVector")) {
								current.mInitializedVector = getNextString(parser);
							}
						}
					}
					break;
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			throw e;
		}
		return current;
	}
}
