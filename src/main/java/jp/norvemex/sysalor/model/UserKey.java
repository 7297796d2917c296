/*
 * Holds a user key record made of the key, a creation date and an initialization vector, all kept
 * as text. A record is built directly or parsed from an XML response. In that response each entry
 * element starts a new record, and its userkey, createDate and initializedVector children fill it.
 * The decode methods turn the stored Base64 text into bytes on each call.
 */
package jp.norvemex.sysalor.model;

import android.util.Base64;
import android.util.Xml;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;

public class UserKey extends ModelBase {

	private String mUserKey;
	private String mCreateDate;
	private String mInitializedVector;

	/**
	 * Userkeyを取得する
	 */
	public String getUserKey() {
		return this.mUserKey;
	}

	/**
	 * デコードしたUserkeyを取得する
	 * @return byte[]
	 */
	public byte[] getDecodeUserKey() {
		// Text that is not valid Base64 makes Base64.decode throw IllegalArgumentException.
		return Base64.decode(mUserKey, Base64.DEFAULT);
	}

	/**
	 * CreateDateを取得する
	 */
	public String getCreateDate() {
		return this.mCreateDate;
	}

	/**
	 * InitializedVectorを取得する
	 */
	public String getInitializedVector() {
		return this.mInitializedVector;
	}

	/**
	 * デコードしたInitializedVectorを取得する
	 * @return byte[]
	 */
	public byte[] getDecodeInitializedVector() {
		return Base64.decode(mInitializedVector, Base64.DEFAULT);
	}

	public UserKey() {
	}

	public UserKey(String userkey, String createdate, String initializedvector) {
		this.mUserKey = userkey;
		this.mCreateDate = createdate;
		this.mInitializedVector = initializedvector;
	}

	public static UserKey fromResponse(String str) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(new StringReader(str));
			return fromResponse(parser);
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Tag names match ignoring case, and fields seen before any entry are skipped. A later entry
	 * replaces an earlier one, so only the last is returned, and null comes back when there is no
	 * entry.
	 */
	public static UserKey fromResponse(XmlPullParser parser) throws Exception {
		UserKey current = null;
		try {
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				switch (event) {
				case XmlPullParser.START_DOCUMENT:
					break;

				case XmlPullParser.START_TAG:
					final String name = parser.getName();
					if (name.equalsIgnoreCase("entry")) {
						current = new UserKey();
						break;
					}
					if (current != null) {
						if (name.equalsIgnoreCase("userkey")) {
							current.mUserKey = getNextString(parser);
							break;
						}
						else if (name.equalsIgnoreCase("createDate")) {
							current.mCreateDate = getNextString(parser);
							break;
						}
						else if (name.equalsIgnoreCase("initializedVector")) {
							current.mInitializedVector = getNextString(parser);
						}
					}
					break;
				default:
					break;
				}
			}
			return current;
		} catch (Exception e) {
			throw e;
		}
	}
}
