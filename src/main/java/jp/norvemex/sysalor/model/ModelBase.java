/*
 * Static helpers that read the text content of the element at the parser's current start tag and
 * return it as a string, int or boolean. A pull-parser error is swallowed and the fallback is
 * returned, either an empty string or the given default; any other exception is rethrown
 * unchecked.
 */
package jp.norvemex.sysalor.model;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ModelBase {

	/**
	 * 現在地の次のstring値を取得する
	 */
	public static String getNextString(XmlPullParser parser) {
		String ret = "";
		try {
			ret = parser.nextText();
		} catch (XmlPullParserException e) {
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return ret;
	}

	/**
	 * 現在地の次のint値を取得する
	 */
	public static int getNextInt(XmlPullParser parser, int defaultValue) {
		int ret = defaultValue;
		try {
			String text = parser.nextText();
			if (0 != text.length()) {
				// Text such as "12a" throws NumberFormatException, which is wrapped as a
				// RuntimeException rather than yielding the default.
				ret = Integer.parseInt(text);
			}
		} catch (XmlPullParserException e) {
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return ret;
	}

	/**
	 * 現在地の次のboolean値を取得する
	 */
	public static boolean getNextBoolean(XmlPullParser parser, boolean defaultValue) {
		boolean ret = defaultValue;
		try {
			String text = parser.nextText();
			ret = Boolean.parseBoolean(text);
		} catch (XmlPullParserException e) {
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return ret;
	}
}
