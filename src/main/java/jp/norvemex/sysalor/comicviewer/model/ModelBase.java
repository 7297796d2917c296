/*
 * Static helpers that read the text of the element the parser is on and convert it; the model
 * parsers use them.
 */
package jp.norvemex.sysalor.comicviewer.model;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * モデルのベースクラス
 */
public class ModelBase 
{
	/**
	 * 次の文字列を取得
	 * @param parser パーサー
	 * @return 文字列
	 */
	public static String getNextString(XmlPullParser parser) {
		String result = "";
		try {
			// nextText needs the parser on a start tag whose content is text only; otherwise the
			// XmlPullParserException is swallowed and "" is returned. Other exceptions, such as IO
			// errors, are rethrown wrapped in RuntimeException.
			result = parser.nextText();
		}
		catch(XmlPullParserException e) {
		}
		catch(Exception e) {
			throw new RuntimeException(e);
		}
		return result;
	}
	
	/**
	 * 次の整数型を取得する
	 * @param parser パーサー
	 * @param defaultValue デフォルト値
	 * @return 整数型
	 */
	public static int getNextInt(XmlPullParser parser, int defaultValue) {
		int result = defaultValue;
		try {
			String text = parser.nextText();
			if(text.length()!=0) {
				// Keeps the text before the first '-' unless the dash comes first: "12-3" parses
				// as 12, while "-5" stays negative. Empty text keeps the default, and non-numeric
				// text throws NumberFormatException, which is rethrown wrapped.
				int end = text.indexOf('-');
				if(end > 0) {
					text = text.substring(0, end);
				}
				result = Integer.parseInt(text);
			}
		}
		catch(XmlPullParserException e) {
		}
		catch(Exception e) {
			throw new RuntimeException(e);
		}
		return result;
	}
	
	/**
	 * 次のブール値を取得
	 * @param parser パーサー
	 * @param defaultValue デフォルト値
	 * @return ブール値
	 */
	public static boolean getNextBoolean(XmlPullParser parser, boolean defaultValue) {
		boolean result = defaultValue;
		try {
			String text = parser.nextText();
			// Once the text has been read, the default no longer applies: anything other than
			// "true" in any letter case gives false.
			result = Boolean.parseBoolean(text);
		}
		catch(XmlPullParserException e) {
		}
		catch(Exception e) {
			throw new RuntimeException(e);
		}
		return result;
	}
}
