/*
 * Reads an EPUB package document (its metadata, manifest and spine) from an XML string into lookup
 * structures for title, author, cover, page order and resources. The constructor creates a pull
 * parser and calls parseContentOpf, which passes the metadata, manifest and spine elements to
 * helper parsers. Each helper consumes events on the shared parser until its own end tag and
 * returns, and the outer loop then advances past that end tag. Manifest entries are held twice, in
 * a map by id and in a list in document order, while the spine yields a list of idrefs. The cover
 * reference is settled to a manifest id only when the package end tag is reached.
 */
package jp.norvemex.sysalor.model;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class EPubContentInfo {

	protected boolean mOneImagePerPage = false;
	protected String mTitle;
	protected String mAuthor;
	/**
	 * Ends as a manifest id once the package end tag converts an href, or as null if that href
	 * matches no manifest item.
	 */
	protected String mCoverImage;
	protected String mStartPageSpread;
	protected String mPageProgressionDirection; // 右開き、左開き

	/**
	 * Keyed by id for direct lookup; a repeated id keeps the last item here, while mManifestArray
	 * holds both.
	 */
	protected HashMap<String, ManifestItem> mManifestMap = new HashMap<String, ManifestItem>();
	/**
	 * Item elements in document order, leaving out the one with id ncx; backs index access, counts
	 * and the href scans.
	 */
	protected ArrayList<ManifestItem> mManifestArray = new ArrayList<ManifestItem>();
	/**
	 * Spine idrefs in itemref order; each one can be resolved through getManifestItem(String).
	 */
	protected ArrayList<String> mPages = new ArrayList<String>();

	public static final String PPD_R = "ltr";
	public static final String PPD_L = "rtl";

	public static final String SPS_LEFT = "left";
	public static final String SPS_RIGHT = "right";

	public static final String SPS_FIRST = "1";
	public static final String SPS_SECOND = "2";

	/**
	 * One manifest item element, with its id, href and media-type attributes stored as read.
	 */
	public static class ManifestItem {
		public String Id;
		public String Href;
		public String MediaType;

		/**
		 * The whole media type must match, so image/jpeg gives true and text/image gives false.
		 */
		public boolean isImage() {
			return MediaType.matches("image/.*");
		}

		/**
		 * Matches any type whose subtype is xhtml or xhtml+xml, such as application/xhtml+xml.
		 */
		public boolean isXhtml() {
			return MediaType.matches(".*/xhtml(\\+xml)?");
		}
	}

	/**
	 * The item whose id equals ncx exactly; it is kept apart from the manifest map and list.
	 */
	private ManifestItem mNcx = null;

	// -----------------------------------------------------------------------
	// フィールド・アクセス
	// -----------------------------------------------------------------------

	public String getTitle() {
		return mTitle;
	}

	public String getAuthor() {
		return mAuthor;
	}

	public String getCoverImage() {
		return mCoverImage;
	}

	public String getStartPageSpread() {
		return mStartPageSpread;
	}

	public String getPageProgressionDirection() {
		return mPageProgressionDirection;
	}

	public boolean isOneImagePerPage() {
		return mOneImagePerPage;
	}

	// -----------------------------------------------------------------------
	// Manifest関連Getter
	// -----------------------------------------------------------------------

	public ManifestItem getManifestItem(int index) {
		ManifestItem ret = mManifestArray.get(index);
		return ret;
	}

	public ManifestItem getManifestItem(String id) {
		ManifestItem ret = mManifestMap.get(id);
		return ret;
	}

	/**
	 * Linear scan with an exact, case-sensitive match; the first item in document order with that
	 * href wins, and null is returned if none matches. The media-type and id lookups below scan
	 * the same way.
	 */
	public ManifestItem getManifestItemFromHref(String href) {
		ManifestItem ret = null;

		for (ManifestItem item : mManifestArray) {
			if (item.Href.equals(href)) {
				ret = item;
				break;
			}
		}

		return ret;
	}

	/**
	 * An index out of range throws from ArrayList.get instead of returning null.
	 */
	public String getManifestItemHref(int index) {
		ManifestItem item = mManifestArray.get(index);
		return (item == null) ? null : item.Href;
	}

	public String getManifestItemHref(String id) {
		ManifestItem item = mManifestMap.get(id);
		return (item == null) ? null : item.Href;
	}

	public String getManifestItemMediaType(String href) {
		String ret = null;

		for (ManifestItem item : mManifestArray) {
			if (item.Href.equals(href)) {
				ret = item.MediaType;
				break;
			}
		}

		return ret;
	}

	public String getManifestItemId(String href) {
		String ret = null;

		for (ManifestItem item : mManifestArray) {
			if (item.Href.equals(href)) {
				ret = item.Id;
				break;
			}
		}

		return ret;
	}

	/**
	 * For an unknown id the map returns null and indexOf(null) returns -1; for a known id indexOf
	 * finds the stored object itself, because ManifestItem does not override equals.
	 */
	public int getManifestItemIndex(String id) {
		ManifestItem item = mManifestMap.get(id);
		return mManifestArray.indexOf(item);
	}

	public int getManifestCount() {
		return mManifestArray.size();
	}

	// -----------------------------------------------------------------------
	// Spine関連Getter
	// -----------------------------------------------------------------------

	public String getPageItem(int index) {
		String ret = mPages.get(index);
		return ret;
	}

	public int getPageCount() {
		return mPages.size();
	}

	/**
	 * Parsing runs to completion inside the constructor, so a malformed document throws and no
	 * instance is produced.
	 */
	public EPubContentInfo(String xml) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(new StringReader(xml));
			parseContentOpf(parser, this);
		} catch (Exception e) {
			throw e;
		}
	}

	// -----------------------------------------------------------------------
	// Parser
	// -----------------------------------------------------------------------

	private static void parseContentOpf(XmlPullParser parser, EPubContentInfo item)
		throws XmlPullParserException, IOException {

		for (int eventCode = parser.getEventType(); eventCode != XmlPullParser.END_DOCUMENT; eventCode = parser.next()) {
			switch (eventCode) {
			case XmlPullParser.START_TAG:
				String nodeName = parser.getName();
				if (nodeName.equalsIgnoreCase("package")) {
					// A continue inside the switch restarts the for loop, so parser.next() still
					// runs before the next event.
					continue;
				}
				if (item == null) {
					continue;
				}

				if (nodeName.equalsIgnoreCase("metadata")) {
					parseMetaData(parser, item);
				} else if (nodeName.equalsIgnoreCase("manifest")) {
					parseManifest(parser, item);
				} else if (nodeName.equalsIgnoreCase("spine")) {
					// Read here because parseSpine starts on this same start tag and looks only at
					// itemref children.
					String nodePps = parser.getAttributeValue(null, "page-progression-direction");
					if (nodePps != null) {
						item.mPageProgressionDirection = nodePps;
					}
					parseSpine(parser, item);
				}

				else if (nodeName.equalsIgnoreCase("reference")) {
					String nodeType = parser.getAttributeValue(null, "type");
					if (nodeType != null) {
						// A reference tag stores an href rather than an id; whichever is parsed
						// last, this or the manifest cover-image property, sets mCoverImage.
						if (nodeType.equals("cover")) {
							String nodeHref = parser.getAttributeValue(null, "href");
							item.mCoverImage = nodeHref;
						}
					}
				}
				continue;
			case XmlPullParser.END_TAG:
				nodeName = parser.getName();
				if (nodeName.equalsIgnoreCase("package")) {
					// the cover may be stored as an href until here; turn it into a manifest id
					if (item.mCoverImage != null && item.getManifestItem(item.mCoverImage) == null) {
						// getManifestItemId maps the href to the first item with that href, or to
						// null when none matches.
						item.mCoverImage = item.getManifestItemId(item.mCoverImage);
					}
					// Returning here ignores everything after the package element.
					return;
				}
				break;
			}
		}
	}

	/**
	 * Starts on the metadata start tag itself, which matches no branch, and returns on the
	 * metadata end tag. The first non-empty title is kept, while each creator element and each
	 * meta tag with property dcterms:creator is appended with a comma: creators A then B give A,B.
	 */
	private static void parseMetaData(XmlPullParser parser, EPubContentInfo item)
		throws XmlPullParserException, IOException {

		for (int eventCode = parser.getEventType(); eventCode != XmlPullParser.END_DOCUMENT; eventCode = parser.next()) {
			switch (eventCode) {
			case XmlPullParser.START_TAG:
				String nodeName = parser.getName();
				if (item == null) {
					continue;
				}
				if (nodeName.equalsIgnoreCase("title")) {
					// An earlier title that is empty can still be replaced by a later one.
					if (item.mTitle == null || item.mTitle.length() == 0) {
						item.mTitle = ModelBase.getNextString(parser);
					}
				} else if (nodeName.equalsIgnoreCase("creator")) {
					if (item.mAuthor == null || item.mAuthor.length() == 0) {
						item.mAuthor = ModelBase.getNextString(parser);
					} else if (item.mAuthor == null || item.mAuthor.length() > 0) {
						item.mAuthor += ",";
						item.mAuthor += ModelBase.getNextString(parser);
					}
				}

				if (nodeName.equalsIgnoreCase("meta")) {
					String nodeProperty = parser.getAttributeValue(null, "property");
					if (nodeProperty != null) {
						if (nodeProperty.equalsIgnoreCase("dcterms:creator")) {
							if (item.mAuthor == null || item.mAuthor.length() == 0) {
								item.mAuthor = ModelBase.getNextString(parser);
							} else if (item.mAuthor == null || item.mAuthor.length() > 0) {
								item.mAuthor += ",";
								item.mAuthor += ModelBase.getNextString(parser);
							}
						}
					}
				}
				continue;

			case XmlPullParser.END_TAG:
				nodeName = parser.getName();
				if (nodeName.equalsIgnoreCase("metadata")) {
					return;
				}
				break;
			}
		}
	}

	/**
	 * Records the idref of each itemref until the spine end tag; a missing idref is stored as
	 * null.
	 */
	private static void parseSpine(XmlPullParser parser, EPubContentInfo item)
		throws XmlPullParserException, IOException {
		for (int eventCode = parser.getEventType(); eventCode != XmlPullParser.END_DOCUMENT; eventCode = parser.next()) {
			switch (eventCode) {
			case XmlPullParser.START_TAG:
				String nodeName = parser.getName();
				String nodeIDRef = parser.getAttributeValue(null, "idref");
				if (nodeName.equalsIgnoreCase("itemref")) {
					item.mPages.add(nodeIDRef);
				}
				continue;
			case XmlPullParser.END_TAG:
				nodeName = parser.getName();
				if (nodeName.equalsIgnoreCase("spine")) {
					return;
				}
				break;
			}
		}
	}

	/**
	 * Each item element becomes a ManifestItem; other tags, including the manifest start tag on
	 * the first event, are skipped.
	 */
	private static void parseManifest(XmlPullParser parser, EPubContentInfo item)
		throws XmlPullParserException, IOException {
		for (int eventCode = parser.getEventType(); eventCode != XmlPullParser.END_DOCUMENT; eventCode = parser.next()) {
			switch (eventCode) {
			case XmlPullParser.START_TAG:
				String nodeName = parser.getName();
				String nodeId = parser.getAttributeValue(null, "id");
				String nodeHref = parser.getAttributeValue(null, "href");
				String nodeMediaType = parser.getAttributeValue(null, "media-type");
				String nodeProperties = parser.getAttributeValue(null, "properties");

				if (!nodeName.equalsIgnoreCase("item")) {
					continue;
				}

				ManifestItem mi = new ManifestItem();
				mi.Id = nodeId;
				mi.Href = nodeHref;
				mi.MediaType = nodeMediaType;

				// Compared case-sensitively, so only an id of exactly ncx is kept out of the map
				// and list; the indexes of the other items do not count it.
				if (nodeId.equals("ncx")) {
					item.mNcx = mi;
				} else {
					item.mManifestMap.put(nodeId, mi);
					item.mManifestArray.add(mi);
				}

				if (nodeProperties != null) {
					// The whole attribute value must be cover-image, ignoring case; a value that
					// lists several properties does not match.
					if (nodeProperties.equalsIgnoreCase("cover-image")) {
						item.mCoverImage = nodeId;
					}
				}
				continue;

			case XmlPullParser.END_TAG:
				nodeName = parser.getName();
				if (nodeName.equalsIgnoreCase("manifest")) {
					return;
				}
				break;
			}
		}
	}

	public ManifestItem getNcx() {
		return mNcx;
	}
}
