/*
 * Parses an EPUB package document (OPF) given as a string into a title, an author, a cover, the
 * manifest items and the spine page order, then answers lookups over them. The constructor hands a
 * pull parser to parseContentOpf, which walks the document and passes the metadata, manifest and
 * spine sections to their own parsers. Each section parser starts on its section's opening tag and
 * returns on its closing tag, and the outer loop then advances past it. Manifest items are kept
 * both in an id map and in a list in document order, and spine entries are kept as manifest ids.
 * The page progression direction is a static field, so every instance shares it and the most
 * recent parse sets it.
 */
package jp.norvemex.sysalor.comicviewer.model;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * コンテントインフォ
 *
 */
public class EPubContentInfo {
    /** page-progression-direction 属性値(ltr) */
    public static final String PPD_R = "ltr";
    /** page-progression-direction 属性値(rtl) */
    public static final String PPD_L = "rtl";
    /** start-page-spread 属性値(first) */
    public static final String SPS_FIRST = "1";
    /** start-page-spread 属性値(second) */
    public static final String SPS_SECOND = "2";
    /** start-page-spread 属性値(left) */
    public static final String SPS_LEFT = "left";            // 左ページ. 見開きの場合の左端.
    /** start-page-spread 属性値(right) */
    public static final String SPS_RIGHT = "right";          // 右ページ. 見開きの場合の右端.

    

    /** マニフェスト */
    public static class ManifestItem{
        /** ID */
        public String Id;
        /** Media-type */
        public String MediaType;
        /** パス */
        public String Href;
        /** 見開き */
        public String PageSpread;
        /** ダミー真偽 */
        public boolean dummy;

        /**
         * 画像判定
         * @return true=画像
         */
        public boolean isImage(){
        	// Whole-string regex match, so "image/jpeg" or "image/png" is true, while a type that
        	// only contains "image/" further in is false; a null MediaType throws here.
        	return MediaType.matches("image/.*");
        }
        
        /**
         * xhtml判定
         * @return true=xhtml
         */
        public boolean isXhtml() {
        	// Matches any type ending in "/xhtml" or "/xhtml+xml", for example
        	// "application/xhtml+xml"; the part before the slash is not checked.
        	return MediaType.matches(".*/xhtml(\\+xml)?");
        }
    }

    /** 著者 */
    protected String mAuthor;
    /** タイトル */
    protected String mTitle;
    protected boolean mOneImagePerPage = false;
    protected String mCoverImage;
    /**
     * Static, so a new parse overwrites the value that every existing instance reports; it stays
     * null when the spine has no page-progression-direction attribute.
     */
    protected static String mPageProgressionDirection;
    public static String mStartPageSpread;
    /** マニフェスト */
    public HashMap<String, ManifestItem> mManifestMap = new HashMap<>();
    /**
     * Manifest items in document order, without the item whose id is "ncx"; the getters that take
     * an int index read this list.
     */
    public ArrayList<ManifestItem> mManifestArray = new ArrayList<>();
    /**
     * Spine itemref ids in reading order; these are manifest ids, not hrefs, so resolve them with
     * getManifestItem(String).
     */
    protected ArrayList<String> mPages = new ArrayList<>();
    /**
     * Kept apart from the map and the list so the navigation item is neither a page nor a manifest
     * index.
     */
    private ManifestItem mNcx = null;
    
    
    /**
     * コンストラクタ
     * @param contentOpf
     * @throws Exception
     */
    public EPubContentInfo(String contentOpf) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		// Cleared before parsing because the field is static: otherwise a document whose spine
		// lacks the attribute would report the previous document's direction.
		mPageProgressionDirection = null;
		try {
			parser.setInput(new StringReader(contentOpf));
			// Parsing fills this instance's fields; after construction returns, the object is only
			// read.
			parseContentOpf(parser, this);
		}
		catch(Exception e) {
			// Rethrows unchanged, so any parser or IO failure aborts construction.
			throw e;
		}
    }

    
    
    /**
     * タイトル取得
     * @return タイトル
     */
    public String getTitel() {
    	return mTitle;
    }
    
    /**
     * 著者取得
     * @return 著者
     */
    public String getAuthor() {
    	return mAuthor;
    }

    /**
     * カバー画像取得
     * @return カバー画像
     */
    public String getCoverImage() {
    	return mCoverImage;
    }

    /**
     * スタートページスプレッド取得
     * @return スタートページスプレッド
     */
    public String getStartPageSpread() {
    	return mStartPageSpread;
    }
    
    /**
     * ページプログレッションディレクション取得
     * @return ページプログレッションディレクション
     */
    public String getPageProgressionDirection() {
    	return mPageProgressionDirection;
    }
    
    /**
     * ONE IMAGE PER PAGE取得
     * @return ONE IMAGE PER PAGE
     */
    public boolean isOneImagePerPage() {
    	return mOneImagePerPage;
    }
    
    
    /**
     * マニフェストアイテム取得
     * @param index インデックス
     * @return マニフェストアイテム
     */
    public ManifestItem getManifestItem(int index) {
    	// Throws IndexOutOfBoundsException for an index outside 0..getManifestCount()-1 instead of
    	// returning null.
    	ManifestItem item = mManifestArray.get(index);
    	return item;
    }

    /**
     * マニフェストアイテム取得
     * @param id ID
     * @return マニフェストアイテム
     */
    public ManifestItem getManifestItem(String id) {
    	ManifestItem item = mManifestMap.get(id);
    	return item;
    }

    /**
     * マニフェストアイテムHref取得
     * @param href
     * @return マニフェストアイテム
     */
    public ManifestItem getManifestItemFromHref(String href) {
    	// Linear scan with exact string comparison; the first item whose Href matches is returned,
    	// and null means no item matched.
    	for(ManifestItem item : mManifestArray) {
    		if(item.Href.equals(href)) {
    			return item;
    		}
    	}
    	return null;
    }

    /**
     * マニフェストアイテムHref取得
     * @param index インデックス
     * @return マニフェスト
     */
    public String getManifestItemHref(int index) {
    	ManifestItem item = mManifestArray.get(index);
    	// The null check only covers a null list element; an out-of-range index has already thrown
    	// in get.
    	return (item == null ? null : item.Href);
    }

    /**
     * マニフェストアイテムhref取得
     * @param id ID
     * @return マニフェストアイテム
     */
    public String getManifestItemHref(String id) {
    	ManifestItem item = mManifestMap.get(id);
    	return (item == null ? null : item.Href);
    }

    /**
     * マニフェストアイテム
     * @param href
     * @return マニフェストアイテム
     */
    public String getManifestItemMediaType(String href) {
    	for(ManifestItem item : mManifestArray) {
    		if(item.Href.equals(href)) {
    			return item.MediaType;
    		}
    	}
    	return null;
    }
    
    /**
     * マニフェストアイテム取得
     * @param href
     * @return マニフェストアイテム
     */
    public String getManifestItemId(String href) {
    	for(ManifestItem item : mManifestArray) {
    		if(item.Href.equals(href)) {
    			return item.Id;
    		}
    	}
    	return null;
    }

    /**
     * マニフェストアイテム取得
     * @param id ID
     * @return マニフェストアイテム
     */
    public int getManifestItemIndex(String id) {
    	ManifestItem item = mManifestMap.get(id);
    	// An unknown id gives null from the map, and indexOf reports that as -1.
    	return mManifestArray.indexOf(item);
    }

    /**
     * マニフェスト数取得
     * @return マニフェスト数
     */
    public int getManifestCount() {
    	return mManifestArray.size();
    }

    /**
     * ページ取得
     * @param index インデックス
     * @return ページ
     */
    public String getPageItem(int index) {
    	// Returns a manifest id; pass it to getManifestItem(String) or getManifestItemHref(String)
    	// to get the item or its path.
    	String id = mPages.get(index);
    	return id;
    }

    /**
     * ページ数取得
     * @return ページ数
     */
    public int getPageCount() {
    	return mPages.size();
    }
    
    /**
     * ナビゲーション取得
     * @return ナビゲーション
     */
    public ManifestItem getNcx() {
    	return mNcx;
    }

    /**
     * 【Package】パースコンテント
     * @param parser パーサー
     * @param current カレントEPubコンテントインフォ
     * @throws XmlPullParserException パーサー例外
     * @throws IOException IO例外
     */
    private static void parseContentOpf(XmlPullParser parser, EPubContentInfo current) throws XmlPullParserException, IOException
    {
		// Starts from the parser's current event, so the first pass sees START_DOCUMENT and the
		// loop then steps on with next().
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
			{
				String tagName = parser.getName();
				// The package element is only a container; its children are handled as their own
				// events arrive.
				if(tagName.equalsIgnoreCase("package")) {
					// nop.
				}
				else
				{
					if(current != null) {
						if(tagName.equalsIgnoreCase("metadata")) {
							// Each section parser consumes events up to its section's end tag, so
							// the next() call below resumes just after that section.
							parseMetadata(parser, current);
						}
						else if(tagName.equalsIgnoreCase("manifest")) {
							parseManifest(parser, current);
						}
						else if(tagName.equalsIgnoreCase("spine")) {
							String pageProgressionDirection = parser.getAttributeValue(null, "page-progression-direction");
							if(pageProgressionDirection != null) {
								// Overwritten only when the attribute is present, so a missing
								// attribute leaves the null set in the constructor.
								mPageProgressionDirection = pageProgressionDirection;
							}
							parseSpine(parser, current);
						}
						else if(tagName.equalsIgnoreCase("reference")) {
							String type = parser.getAttributeValue(null, "type");
							// Case-sensitive comparison: only type="cover" sets the cover, and it
							// stores an href that the package end tag later converts to an id.
							if(type != null && type.equals("cover")) {
								String href = parser.getAttributeValue(null, "href");
								current.mCoverImage = href;
							}
						}
					}
				}
				break;
			}
			case XmlPullParser.END_TAG:
			{
				String tagName = parser.getName();
				if(tagName.equalsIgnoreCase("package")) {
					if(current.mCoverImage != null) {
						// Turns the stored cover href into a manifest id, for example
						// "images/cover.jpg" into the id of the item with that href; if no item
						// has that href, the cover becomes null. This happens only when the
						// package end tag is reached, and a later cover reference or cover-image
						// item overwrites an earlier one.
						current.mCoverImage = current.getManifestItemId(current.mCoverImage);
					}
					return;
				}
				break;
			}
		   
			default:
				break;
			}

			eventType = parser.next();
		}
    }
    
    /**
     * 【Package】パースメタデータ
     * @param parser パーサー
     * @param current カレントEPubコンテントインフォ
     * @throws XmlPullParserException パーサー例外
     * @throws IOException IO例外
     */
    private static void parseMetadata(XmlPullParser parser, EPubContentInfo current) throws XmlPullParserException, IOException
    {
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
			{
				String tagName = parser.getName();
				if(current != null) {
					if(tagName.equalsIgnoreCase("title")) {
						if(current.mTitle == null || current.mTitle.length()==0) {
							// Only the first non-empty title is kept; later title elements are
							// skipped without reading their text.
							current.mTitle = ModelBase.getNextString(parser);
						}
					}
					else if(tagName.equalsIgnoreCase("creator")) {
						
						if(current.mAuthor == null || current.mAuthor.length()==0){
							// The first creator is stored as is, and each further one is appended
							// after a comma, so creators "A" and "B" give "A,B".
							current.mAuthor = ModelBase.getNextString(parser);
						}else if(current.mAuthor != null && current.mAuthor.length() > 0){
							//著者が既にセットされた状態で追加されたのでカンマで区切って連結.
							current.mAuthor += ",";
							String author = ModelBase.getNextString(parser);
							current.mAuthor += author;
						}
						
					}
					// meta elements with property dcterms:creator add to the same comma-joined
					// author string as creator elements.
					if(tagName.equalsIgnoreCase("meta")) {
						String property = parser.getAttributeValue(null, "property");
						if(property != null && property.equalsIgnoreCase("dcterms:creator")) {
							if(current.mAuthor == null || current.mAuthor.length()==0){
								current.mAuthor = ModelBase.getNextString(parser);
							}else if(current.mAuthor != null && current.mAuthor.length() > 0){
								//著者が既にセットされた状態で追加されたのでカンマで区切って連結.
								current.mAuthor += ",";
								String author = ModelBase.getNextString(parser);
								current.mAuthor += author;
							}
						}
					}
				}
				break;
			}
			case XmlPullParser.END_TAG:
			{
				String tagName = parser.getName();
				if(tagName.equalsIgnoreCase("metadata")) {
					return;
				}
				break;
			}
		   
			default:
				break;
			}

			eventType = parser.next();
		}
    }

    /**
     * 【Package】パースマニフェスト
     * @param parser パーサー
     * @param current カレントEPubコンテントインフォ
     * @throws XmlPullParserException パーサー例外
     * @throws IOException IO例外
     */
    private static void parseManifest(XmlPullParser parser, EPubContentInfo current) throws XmlPullParserException, IOException
    {
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
			{
				String tagName = parser.getName();
				// Attributes are read on every start tag, including the manifest tag itself, but
				// they are used only for item tags.
				String id = parser.getAttributeValue(null, "id");
				String href = parser.getAttributeValue(null, "href");
				String mediaType = parser.getAttributeValue(null, "media-type");
				String properties = parser.getAttributeValue(null, "properties");
				if(tagName.equalsIgnoreCase("item")) {
					ManifestItem item = new ManifestItem();
					item.Id = id;
					item.Href = href;
					item.MediaType = mediaType;
					// Each item needs an id attribute because equals is called on it; the item
					// with id "ncx" goes only to mNcx.
					if (id.equals("ncx")) {
						current.mNcx = item;
					} else {
						current.mManifestMap.put(id, item);
						current.mManifestArray.add(item);
					}
					// Stores the href, which the package end tag later converts to an id, the same
					// way as a cover reference.
					if(properties != null && properties.equalsIgnoreCase("cover-image")) {
						current.mCoverImage = href;
					}
				}
				break;
			}
			case XmlPullParser.END_TAG:
			{
				String tagName = parser.getName();
				if(tagName.equalsIgnoreCase("manifest")) {
					return;
				}
				break;
			}
		   
			default:
				break;
			}

			eventType = parser.next();
		}
    }

    /**
     * 【Package】パーススパイン
     * @param parser パーサー
     * @param current カレントEPubコンテントインフォ
     * @throws XmlPullParserException パーサー例外
     * @throws IOException IO例外
     */
    private static void parseSpine(XmlPullParser parser, EPubContentInfo current) throws XmlPullParserException, IOException
    {
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
			{
				String tagName = parser.getName();
				String idref = parser.getAttributeValue(null, "idref");
				if(tagName.equalsIgnoreCase("itemref")) {
					// Appended in spine order; an itemref without an idref adds null.
					current.mPages.add(idref);
				}
				break;
			}
			case XmlPullParser.END_TAG:
			{
				String tagName = parser.getName();
				if(tagName.equalsIgnoreCase("spine")) {
					return;
				}
				break;
			}
		   
			default:
				break;
			}

			eventType = parser.next();
		}
    }

}
