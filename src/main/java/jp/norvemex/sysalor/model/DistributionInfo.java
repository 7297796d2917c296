/*
 * Turns an XML response into a DistributionInfo that holds API and book metadata, a spine
 * description and an ordered list of PageItem objects. fromResponse(String) wraps the text in a
 * StringReader and hands a pull parser to fromResponse(XmlPullParser), which walks the events
 * once, from the start to the end of the document. A result start tag creates the instance, and
 * each later recognised tag, matched by name without regard to case, fills one field. Page data
 * depends on tag order: spine creates the list, each pageitems start tag begins a new PageItem,
 * resource tags fill it, and the pageitems end tag appends it.
 */
package jp.norvemex.sysalor.model;

import android.util.Xml;

import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class DistributionInfo extends ModelBase {
	private String mApiVersion;
	private String Id;
	private String mVersion; 
	private String mOmfVersion;
	private String mDownloadS3Bucket;
	private String mBookFilePath;
	private String mOpfPath;
	/**
	 * Filled from the href attribute of the cover tag but read and written through getCoverKey and
	 * setCoverKey.
	 */
	private String mCoverHref; 
	private String mCoverMediaType;
	private String mSpinePageProgressionDirection;
	private String mSpineDummy;
	/**
	 * Null until a spine start tag is parsed; then filled in the order the pageitems end tags
	 * appear.
	 */
	private ArrayList<PageItem> PageItems;
	private String mDc_Creator; 
	private String mDc_Identifier;
	private String mDc_Language; 
	private String mDc_Publisher; 
	private String mDc_Title;  
	/**
	 * Keeps Java's default of 0 unless a response-status tag is parsed.
	 */
	private int mResponseStatus;
	private String mResponseErrorDetail;
	private String mResponseErrorDetailSource;
	private String mResponseErrorDetailCode;
	private String mTitle;
	private String mAuthor;
	private String mPublisher;
	
	private boolean mIsSample;

	public String getApiVersion() { return mApiVersion; }
	public void setApiVersion(String itemApiVersion) { mApiVersion = itemApiVersion; }
	public String getId() { return Id; }
	public void setId(String id) { Id = id; }
	public int getResponseStatus() { return mResponseStatus; }
	public void setResponseStatus(int oldResponseStatus) { mResponseStatus = oldResponseStatus; }
	public String getResponseErrorDetail() { return mResponseErrorDetail; }
	public void setResponseErrorDetail(String oldResponseErrorDetail) { mResponseErrorDetail = oldResponseErrorDetail; }
	public String getResponseErrorDetailSource() { return mResponseErrorDetailSource; }
	public void setResponseErrorDetailSource(String oldResponseErrorDetailSource) { mResponseErrorDetailSource = oldResponseErrorDetailSource; }
	public String getResponseErrorDetailCode() { return mResponseErrorDetailCode; }
	public void setResponseErrorDetailCode(String value) { mResponseErrorDetailCode = value; }
	public String getVersion() { return mVersion; }
	public void setVersion(String value) { mVersion = value; }
	public boolean isIsSample() { return mIsSample; }
	public void setIsSample(boolean value) { mIsSample = value; }
	public String getOmfVersion() { return mOmfVersion; }
	public void setOmfVersion(String value) { mOmfVersion = value; }
	public String getDownloadS3Bucket() { return mDownloadS3Bucket; }
	public void setDownloadS3Bucket(String value) { mDownloadS3Bucket = value; }
	public String getBookFilePath() { return mBookFilePath; }
	public void setBookFilePath(String value) { mBookFilePath = value; }
	public String getOpfPath() { return mOpfPath; }
	public void setOpfPath(String value) { mOpfPath = value; }
	public String getTitle() { return mTitle; }
	public void setTitle(String value) { mTitle = value; }
	public String getAuthor() { return mAuthor; }
	public void setAuthor(String value) { mAuthor = value; }
	public String getPublisher() { return mPublisher; }
	public void setPublisher(String value) { mPublisher = value; }
	
	public String getCoverKey() { return mCoverHref; }
	public void setCoverKey(String value) { mCoverHref = value; }
	public String getCoverMediaType() { return mCoverMediaType; }
	public void setCoverMediaType(String value) { mCoverMediaType = value; }
	
	public String getSpinePageProgressionDirection() { return mSpinePageProgressionDirection; }
	public void setSpinePageProgressionDirection(String value) { mSpinePageProgressionDirection = value; }
	public String getSpineDummy() { return mSpineDummy; }
	public void setSpineDummy(String value) { mSpineDummy = value; }
	public ArrayList<PageItem> getPageItems() { return PageItems; }
	public void setPageItems(ArrayList<PageItem> items) { PageItems = items; }
	
	/**
	 * Exceptions from setInput or from parsing are rethrown unchanged, so a malformed document
	 * reaches the caller instead of yielding a partly filled object.
	 */
	public static DistributionInfo fromResponse(String xml)
	throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(new StringReader ( xml ) );
			return DistributionInfo.fromResponse(parser);
		} catch(Exception e) {
			throw e;
		}		
	}

	public static DistributionInfo fromResponse(XmlPullParser parser)
		throws Exception    {
		// Stays null until a result tag appears, so the item!=null guards skip every tag before
		// it, and a document with no result tag returns null.
		DistributionInfo item = null;
		// Placeholder so that resource tags met before any pageitems tag write into an object that
		// is never added to the list.
		PageItem pageitem = new PageItem();
		try {
			for ( int eventCode = parser.getEventType(); eventCode != XmlPullParser.END_DOCUMENT; eventCode = parser.next() ) {
				switch ( eventCode ) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					String nodeName = parser.getName();
					// Each result tag starts a fresh instance, so with two result elements only
					// the fields parsed after the second one survive in the returned object.
					if ( nodeName.equalsIgnoreCase("result") ) {
						item = new DistributionInfo();
					}
					else if ( item!=null && nodeName.equalsIgnoreCase("api-version") ) {
						item.setApiVersion(ModelBase.getNextString(parser));
					}
					else if ( item!=null && nodeName.equalsIgnoreCase("id") ) {
						item.setId(ModelBase.getNextString(parser));
					}
					else if ( item!=null && nodeName.equalsIgnoreCase("response-status") ) {
						item.setResponseStatus(ModelBase.getNextInt(parser,0));
					}
					else if ( item!=null && nodeName.equalsIgnoreCase("response-error-detail") ) {
						// Only the source and code attributes are taken here; an absent attribute
						// leaves that field as it was.
						String nodeSource = parser.getAttributeValue(null, "source");
						if ( nodeSource != null ) { item.setResponseErrorDetailSource(nodeSource); }
						String nodeCode = parser.getAttributeValue(null, "code");
						if ( nodeCode != null ) { item.setResponseErrorDetailCode(nodeCode); }
					}
					else if ( item!=null && nodeName.equalsIgnoreCase("version") ) {
						item.setVersion(ModelBase.getNextString(parser));
					}
					else if ( item!=null && nodeName.equalsIgnoreCase("is-sample") ) {
						item.setIsSample(ModelBase.getNextBoolean(parser, false));
					}
					else if ( item!=null && nodeName.equalsIgnoreCase("omf-version") ) {
						item.setOmfVersion(ModelBase.getNextString(parser));
					}
					else if ( item!=null && nodeName.equalsIgnoreCase("download-s3-bucket") ) {
						item.setDownloadS3Bucket(ModelBase.getNextString(parser));
					}
					else if ( item!=null && nodeName.equalsIgnoreCase("book-file-path") ) {
						item.setBookFilePath(ModelBase.getNextString(parser));
					}
					else if ( item!=null && nodeName.equalsIgnoreCase("opf-path") ) {
						item.setOpfPath(ModelBase.getNextString(parser));
					}
					else if ( item!=null && nodeName.equalsIgnoreCase("title") ) {
						item.setTitle(ModelBase.getNextString(parser));
					}
					else if ( item!=null && nodeName.equalsIgnoreCase("author") ) {
						item.setAuthor(ModelBase.getNextString(parser));
					}
					else if ( item!=null && nodeName.equalsIgnoreCase("publisher") ) {
						item.setPublisher(ModelBase.getNextString(parser));
					}									
					else if ( item!=null && nodeName.equalsIgnoreCase("cover") ) {						
						String nodeHref = parser.getAttributeValue(null, "href");
						if ( nodeHref != null ) { item.setCoverKey(nodeHref); }
						// the media type is read but not stored
						parser.getAttributeValue(null, "media-type");
					}
					else if ( item!=null && nodeName.equalsIgnoreCase("spine") ) {						
						String nodeProgress = parser.getAttributeValue(null, "page-progression-direction");
						if ( nodeProgress != null ) { item.setSpinePageProgressionDirection(nodeProgress); }
						String nodeDummy = parser.getAttributeValue(null, "dummy");
						if ( nodeDummy != null ) { item.setSpineDummy(nodeDummy); }
						// Each spine start tag replaces the list, which drops any page items
						// gathered under an earlier spine.
						item.PageItems = new ArrayList<PageItem>();
					}				
					else if ( item!=null && nodeName.equalsIgnoreCase("pageitems") ) {						
						// A new PageItem for each pageitems element keeps the attributes and
						// resources of consecutive pages apart; the previous PageItem was already
						// appended at its end tag.
						pageitem = new PageItem();
						String nodePageID = parser.getAttributeValue(null, "page-id");
						if ( nodePageID != null ) { pageitem.setPageId(nodePageID); }
						String nodeSpread = parser.getAttributeValue(null, "page-spread");
						if ( nodeSpread != null ) { pageitem.setPageSpread(nodeSpread); }
						// Boolean.valueOf gives true only for the text true in any letter case, so
						// a missing attribute or any other value gives false.
						Boolean nodeDummy = Boolean.valueOf(parser.getAttributeValue(null, "dummy"));
						if ( nodeDummy != null ) { pageitem.setDummy(nodeDummy); }
					}										
					else if ( item!=null && nodeName.equalsIgnoreCase("resource") ) {						
						// Resource attributes go to the PageItem opened by the most recent
						// pageitems start tag.
						String nodeKey = parser.getAttributeValue(null, "key");
						if ( nodeKey != null ) { pageitem.setResourceKey(nodeKey); }
						String nodeMedia = parser.getAttributeValue(null, "media-type");
						if ( nodeMedia != null ) { pageitem.setResourceMediaType(nodeMedia); }
					}
					
					break;
				case XmlPullParser.END_TAG:
					String nodeName2 = parser.getName();
					// Appending on the end tag adds a PageItem only after its nested resource tags
					// have filled it; the list has to exist already, created by an earlier spine
					// start tag.
					if ( nodeName2.equalsIgnoreCase("pageitems") ) {						
						item.PageItems.add(pageitem);
					}					
					break;
				}
			}
		} catch ( Exception e ) {
			throw e;
		}
		// Null when the document had no result tag.
		return item;
	}
}
