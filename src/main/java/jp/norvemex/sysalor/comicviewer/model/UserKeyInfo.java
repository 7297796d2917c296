/*
 * Parses an XML response into a UserKeyInfo that keeps only the text of its createDate element.
 * The string overload wraps the text in a StringReader, feeds it to an Android pull parser, and
 * hands that parser to the parser overload, which walks events up to the end of the document.
 */
package jp.norvemex.sysalor.comicviewer.model;

import android.util.Xml;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;

public class UserKeyInfo extends ModelBase {
    private String mCreateDate;
    public String getCreateDate() {
    	return mCreateDate;
    }

    public UserKeyInfo() {
    }

    public static UserKeyInfo fromResponse(String rssResponse) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setInput(new StringReader(rssResponse));
            return fromResponse(parser);

        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Each entry start tag starts a fresh item, so with several entries the last one is returned.
     * createDate tags before the first entry are skipped, and a response with no entry yields
     * null. The date text is read with the inherited getNextString.
     */
    public static UserKeyInfo fromResponse(XmlPullParser parser) throws Exception {
    	UserKeyInfo item = null;
        try {
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                String name = null;
                switch (event) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    name = parser.getName();
                    if (name.equalsIgnoreCase("entry")) {
                    	item = new UserKeyInfo();
                    } else if (item != null) {
                        if (name.equalsIgnoreCase("createDate")) {
                    		item.mCreateDate = getNextString(parser);
                    	}
                    }
                    break;
                case XmlPullParser.END_TAG:
                    break;
                }
                event = parser.next();
            }
        } catch (Exception e) {
            throw e;
        }

        return item;
    }

}
