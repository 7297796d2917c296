/*
 * Builds an EPubInfo from an XML response by finding an entry element and filling the fields from
 * its child elements. Each child's text is converted through the ModelBase helpers. The string
 * overload only wraps the text in a pull parser and delegates to the parser overload.
 */
package jp.norvemex.sysalor.comicviewer.model;

import android.util.Xml;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;

/**
 * EPUB情報
 */
public class EPubInfo extends ModelBase {
	public String getEPubUri() { return mEPubUri; }
	
	public String getPageRootPathPublic() { return mPageRootPathPublic; }
	
	public String getPageRootPath() { return mPageRootPath; }
	
	public boolean isSaveEpub() { return mSaveEpub; }
	
	public boolean isDrmFree() { return mDrmFree; }
	
	public int getRating() { return mRating; }
	
	public String getVersion() { return mVersion; }

	private String mEPubUri;
	private String mPageRootPathPublic;
	private String mPageRootPath;
	private boolean mSaveEpub;
	private boolean mDrmFree;
	private int mRating;
	private String mVersion;
	
	/**
	 * レスポンスから生成
	 * @param source 文字列
	 * @return EPubInfo
	 * @throws Exception 例外
	 */
	public static EPubInfo fromResponse(String source) throws Exception {
		EPubInfo result = null;

		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(new StringReader(source));
			// The parser overload reads to the end of the document and returns null when no entry
			// element appears.
			result = fromResponse(parser);
		}
		catch(Exception e) {
			// Rethrows unchanged, so parse errors reach the caller.
			throw e;
		}

		return result;
	}

	/**
	 * レスポンスから生成
	 * @param parser パーサー
	 * @return EPubInfo
	 * @throws Exception 例外
	 */
	public static EPubInfo fromResponse(XmlPullParser parser) throws Exception {
		EPubInfo result = null;

		try {
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;

				case XmlPullParser.START_TAG:
					String tagName = parser.getName();
					if(tagName.equalsIgnoreCase("entry")) {
						// Each entry start tag replaces the result, so with several entries only
						// the last entry's fields are returned; child tags before the first entry
						// are ignored.
						result = new EPubInfo();
					}
					else {
						if(result != null) {
							// Tag names are compared without regard to case, and unknown tags are
							// skipped. getNextString returns "" when an element holds child
							// elements instead of plain text. saveEpub and drmFree are true only
							// for the text "true" in any letter case. rating keeps only the part
							// before a '-', as in getNextInt.
							if (tagName.equalsIgnoreCase("epubUri"))					result.mEPubUri = getNextString(parser);
							else if (tagName.equalsIgnoreCase("pageRootPathPublic"))	result.mPageRootPathPublic = getNextString(parser);
							else if (tagName.equalsIgnoreCase("pageRootPath"))			result.mPageRootPath = getNextString(parser);
							else if (tagName.equalsIgnoreCase("saveEpub"))				result.mSaveEpub = getNextBoolean(parser, false);
							else if (tagName.equalsIgnoreCase("drmFree"))				result.mDrmFree = getNextBoolean(parser, false);
							else if (tagName.equalsIgnoreCase("rating"))				result.mRating = getNextInt(parser, 0);
							else if (tagName.equalsIgnoreCase("version"))				result.mVersion = getNextString(parser);
						}
					}
					break;

				case XmlPullParser.END_TAG:
					break;
			   
				default:
					break;
				}

				eventType = parser.next();
			}
		}
		catch(Exception e) {
			throw e;
		}

		return result;
	}
}
