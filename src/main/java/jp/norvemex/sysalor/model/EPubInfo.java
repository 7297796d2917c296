/*
 * Builds an EPubInfo from an XML response that holds an EPUB location, page root paths, save and
 * DRM flags, a rating and a version. fromResponse(String) wraps the text in a pull parser and
 * delegates to fromResponse(XmlPullParser), which walks the start tags once to the end of the
 * document and matches names without regard to case. An entry tag creates the instance and later
 * known tags fill its fields; callers get read-only access, since there are no setters.
 */
package jp.norvemex.sysalor.model;

import android.util.Xml;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;

public class EPubInfo extends ModelBase {
	private String mEPubUri;
	private String mPageRootPathPublic;
	private String mPageRootPath;
	private boolean mSaveEpub;
	private boolean mDrmFree;
	private int mRating;
	private String mVersion;

	public String getEPubUri() { return mEPubUri; }
	public String getPageRootPathPublic() { return mPageRootPathPublic; }
	public String getPageRootPath() { return mPageRootPath; }
	public boolean isSaveEpub() { return mSaveEpub; }
	public boolean isDrmFree() { return mDrmFree; }
	public int getRating() { return mRating; }
	public String getVersion() { return mVersion; }

	public static EPubInfo fromResponse(String xml)
	throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(new StringReader ( xml ) );
			return EPubInfo.fromResponse(parser);
		} catch(Exception e) {
			throw e;
		}
	}

	public static EPubInfo fromResponse(XmlPullParser parser)
		throws Exception	{
		// Null until an entry tag is seen, so a response without one returns null; a second entry
		// tag replaces the first object with a fresh one.
		EPubInfo item = null;
		try {
			for ( int eventCode = parser.getEventType(); eventCode != XmlPullParser.END_DOCUMENT; eventCode = parser.next() ) {
				switch ( eventCode ) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					String nodeName = parser.getName();
					if ( nodeName.equalsIgnoreCase("entry") ) {
						item = new EPubInfo();
					} else
					if ( item!=null ) {
						if ( nodeName.equalsIgnoreCase("epubUri") ) {
							item.mEPubUri = ModelBase.getNextString(parser);
						} else
						if ( nodeName.equalsIgnoreCase("pageRootPathPublic") ) {
							item.mPageRootPathPublic = ModelBase.getNextString(parser);
						} else
						if ( nodeName.equalsIgnoreCase("pageRootPath") ) {
							item.mPageRootPath = ModelBase.getNextString(parser);
						} else
						if ( nodeName.equalsIgnoreCase("saveEpub") ) {
							item.mSaveEpub = ModelBase.getNextBoolean(parser, false);
						} else
						if ( nodeName.equalsIgnoreCase("drmFree") ) {
							item.mDrmFree = ModelBase.getNextBoolean(parser, false);
						} else
						if ( nodeName.equalsIgnoreCase("rating") ) {
							item.mRating = ModelBase.getNextInt(parser,0);
						} else
						if ( nodeName.equalsIgnoreCase("version") ) {
							item.mVersion = ModelBase.getNextString(parser);
						}
					}
					// End tags and text events are ignored, so nesting plays no part: a known tag
					// anywhere after entry sets its field.
					break;
				}
			}
		} catch ( Exception e ) {
			throw e;
		}

		return item;
	}
}
