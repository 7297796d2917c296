/*
 * Parses a package-document XML string into page lists, manifest items, metadata and a table of
 * contents for a paged comic viewer, then picks which page list and page count the viewer sees
 * from orientation and viewer mode. The constructor drives everything in order: parseContentOpf
 * walks the XML and hands off to parseMetadata, parseSpine (which calls parseRsouce for each
 * non-dummy page item) and setIndexlist; setdoublepage and processmakePageNum then derive spread
 * numbers; finally the start spread is set to "1" or "2". mPages holds every page id in spine
 * order, mPagesEx only the non-dummy ones, and most lookups switch between the two. Several fields
 * are static, so the index list, encryptions, page-number map, viewport size, id and version are
 * shared by all instances and hold the values of the latest parse.
 */
package jp.norvemex.sysalor.comicviewer.model;

import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import jp.norvemex.sysalor.MainApplication;
import jp.norvemex.sysalor.comicviewer.ViewerMainActivity;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RMCpubContentsInfo extends EPubContentInfo implements CommonContentsInfo{
	protected int mPrismNum;
	protected String mModified;
	protected String mPublisher;
	protected String mOMFversion;
	/**
	 * Non-dummy page ids in spine order, so it is always a subsequence of mPages.
	 */
	protected ArrayList<String> mPagesEx = new ArrayList<String>();
	/**
	 * One entry per mPages index giving the zero-based two-page spread that page falls in; filled
	 * by setdoublepage.
	 */
	protected ArrayList<Integer> mPagesdouble = new ArrayList<Integer>();
	/**
	 * Table of contents from logical_toc, StartPage text mapped to Title in document order;
	 * cleared at each START_DOCUMENT event.
	 */
	private static LinkedHashMap<String, String> IndexList = new LinkedHashMap<String, String>();

	/**
	 * This list and the next run parallel to mPages: a dummy flag and a downloaded flag (initially
	 * false) per page index.
	 */
	protected ArrayList<Boolean> mPagesIsDummy = new ArrayList<Boolean>();
	protected ArrayList<Boolean> mPagesIsDownloaded = new ArrayList<Boolean>();
	/**
	 * Page id to its raw page-spread attribute, which may be null; read by getPageSpread.
	 */
	protected HashMap<String, String> mPagesSpread = new HashMap<String, String>();
	/**
	 * Width and height parsed from the omf:viewport meta; the constructor divides by both, so both
	 * must be nonzero for OMF contents.
	 */
	protected static int mOMFviewportWidth;
	protected static int mOMFviewportHeight;

	/**
	 * Built from id and version as "id/version/" by makeawsmetakey; its length is what parseRsouce
	 * cuts from each resource key.
	 */
	protected static String awsmetakey;
	protected static String id;
	protected static String version;

	/**
	 * Resource href to "1", one entry per resource parsed.
	 */
	protected static HashMap<String, String> mEncryptions = new HashMap<String, String>();

	/**
	 * Keyed by the decimal string of an mPages index, as written by processmakePageNum and read by
	 * getPagenumEx.
	 */
	protected static HashMap<String, PagesNumObject> mPagesNumObjectEx = new HashMap<String, PagesNumObject>();
	/**
	 * Four page numbers for one page; processmakePageNum gives the normal and omf fields the same
	 * values.
	 */
	class PagesNumObject{
		public PagesNumObject(int pagenum,int pagenum_double,int pagenum_omf,int pagenum_omf_double){
			pagenum_nomal_single = pagenum;
			pagenum_nomal_double = pagenum_double;
			pagenum_omf_single = pagenum_omf;
			this.pagenum_omf_double = pagenum_omf_double;
		}
		public int pagenum_nomal_single;
		public int pagenum_nomal_double;
		public int pagenum_omf_single;
		public int pagenum_omf_double;

	}

	//--------------------------------------------------------------------------------------
	//Constructor
	//--------------------------------------------------------------------------------------
	public RMCpubContentsInfo(String contentOpf) throws Exception {
		super(contentOpf);

		//Do Parse
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(new StringReader(contentOpf));
			// Fills this instance's lists, manifest and metadata; static fields are filled too.
			parseContentOpf(parser, this);

			// Must follow parsing because it sizes its list from mPages.
			setdoublepage();

		} catch (Exception e) {
			// Rethrown unchanged, so a parse failure aborts construction.
			throw e;
		}

		processmakePageNum(this);

		// Missing values default to a right start spread and right-to-left progression.
		if (mStartPageSpread == null || mStartPageSpread.length() == 0) {
			mStartPageSpread = "right";
		}

		if (mPageProgressionDirection == null || mPageProgressionDirection.length() == 0) {
			mPageProgressionDirection = "rtl";
		}

		if(isOmfContents()){
			mStartPageSpread = "2"; // OMF はstartpageが常に左
			// Scales the viewport to the screen, e.g. viewport 800x1200 on a 1920-pixel-high
			// display gives 800*1920/1200 = 1280; integer division truncates.
			MainApplication.setOmf_layoutsize_yoko((getmOMFviewportWidth()*ViewerMainActivity.mDisplayMetrics.heightPixels) / getmOMFviewportHeight());
			MainApplication.setOmf_layoutsize_tate((getmOMFviewportHeight()*ViewerMainActivity.mDisplayMetrics.widthPixels) / getmOMFviewportWidth());
		}else if(mPageProgressionDirection.equalsIgnoreCase("rtl")){ // initial view leftright
			// For rtl, "left" maps to "1" and anything else, including the "right" default, maps
			// to "2".
			if (mStartPageSpread.equalsIgnoreCase("left"))
				mStartPageSpread = "1"; // first right picture.
			else
				mStartPageSpread = "2"; // second left picture.
		}else if(mPageProgressionDirection.equalsIgnoreCase("ltr")){ // initial view leftright
			// ltr and any other direction always start at "2".
			mStartPageSpread = "2";
		}else{
			mStartPageSpread = "2";
		}

		mOneImagePerPage = true;
	}


	/**
	 * Appends without clearing, so it must run once per parse; for five pages the loop yields
	 * 0,0,1,1,2.
	 */
	public void setdoublepage(){
		int jj =0;
		for(int i=0;i<mPages.size();i++){
			mPagesdouble.add(jj);
			if(i%2 != 0){
				jj++;
			}
		}

	}

	/**
	 * Index is into mPages; past its size this throws IndexOutOfBoundsException.
	 */
	public int getdoublepage(int index){
		return mPagesdouble.get(index);
	}

	/**
	 * Only replaces an existing flag, so index must be below mPages size.
	 */
	public void setisDownload(int index,boolean isdownloded){
		mPagesIsDownloaded.set(index,isdownloded);
	}
	public boolean getisDownload(int index){
		return mPagesIsDownloaded.get(index);
	}

	@Override
	public String getCoverImageId() {
		return null;
	}


	/**
	 * OMF contents are those whose metadata held an omf:version meta.
	 */
	public boolean isOmfContents(){
		return (mOMFversion == null)? false : true;
	}

	@Override
	public boolean isDrmFree(){
		return false;
	}


	/**
	 * Returns null when processmakePageNum made no entry for that index.
	 */
	public PagesNumObject getPagenumEx(int index){
		return mPagesNumObjectEx.get(Integer.toString(index));
	}

	/**
	 * Non-OMF contents use mPagesEx in portrait and mPages in landscape; OMF mode 0 follows that
	 * rule and modes 1 and 2 invert it, while other modes return null. getPageCount makes the same
	 * choice, so valid indexes stay below it.
	 */
	public String getPageItem(int index){
		String temp = null;
		if(isOmfContents()){
			if(ViewerMainActivity.mPortrait){
				switch (ViewPagerEx.viewerMode_shuueisha) {
				case 0:
					temp = mPagesEx.get(index);
					break;
				case 1:case 2:
					temp = mPages.get(index);
					break;
				default:
					break;
				}
			}else{
				switch (ViewPagerEx.viewerMode_shuueisha) {
				case 0:
					temp = mPages.get(index);
					break;
				case 1:case 2:
					temp = mPagesEx.get(index);
					break;
				default:
					break;
				}
			}

		}else{
			if(ViewerMainActivity.mPortrait){
				temp = mPagesEx.get(index);
			}else{
				temp = mPages.get(index);
			}
		}
		return temp;
	}
	public String getPageItemOrigin(int index){
		return mPages.get(index);
	}
	public String getPageItemEx(int index){
		return mPagesEx.get(index);
	}
	@Override
	public int getPageExCount(){
		return mPagesEx.size();
	}
	@Override
	public int getPageOriginCount(){
		return mPages.size();
	}
	/**
	 * Position counted from the end of mPagesEx, e.g. size 10 and a match at 2 gives 7; no match
	 * returns 0, the same as a match at the last position.
	 */
	public int getdummyPageItemIndexReverce(String page){
		int i;
		for(i=0;i<mPagesEx.size();i++){
			if(mPagesEx.get(i).equals(page) )return (mPagesEx.size()-1)-i;
		}
			return 0;
	}
	/**
	 * No match returns 0, the same as a match at the first position; the two index lookups below
	 * behave likewise.
	 */
	public int getdummyPageItemIndex(String page){
		int i;
		for(i=0;i<mPagesEx.size();i++){
			if(mPagesEx.get(i).equals(page) )return i;
		}
			return 0;
	}
	/**
	 * parseSpine adds no manifest item for dummy pages, so a missing item also counts as dummy.
	 */
	public boolean getisDummy(String page_id){
		Log.d("", page_id+"::::::");
		ManifestItem item = ((EPubContentInfo) this).mManifestMap.get(page_id);
		Log.d("", page_id+"::::::"+(item == null || item.dummy));

			return item == null || item.dummy;
	}


	public int getPageItemIndexOrigin(String page){
		int i;
		for(i=0;i<mPages.size();i++){
			if(mPages.get(i).equals(page) )return i;
		}
			return 0;
	}
	public int getPageItemIndexEx(String page){
		int i;
		for(i=0;i<mPagesEx.size();i++){
			if(mPagesEx.get(i).equals(page) )return i;
		}
			return 0;
	}

	//Convert Index
	public int checkdummyPageItemEX(int index){

		int j=0;


		if(ViewerMainActivity.mPortrait){
			switch (ViewPagerEx.viewerMode_shuueisha) {
			case 0:
				for(int i=0;i<mPages.size();i++){
					if(mPagesEx.get(index).equals(mPages.get(i) )){
						String temp2 = mPages.get(i);
						for(int k=i;k<mPagesIsDummy.size();k++){
							if(mPagesIsDummy.get(k)) j++;
						}
					}
				}
				break;
			case 1:case 2:
				break;

			}
		}else{
			switch (ViewPagerEx.viewerMode_shuueisha) {
			case 0:
				break;
			case 1:case 2:
				for(int i=0;i<mPages.size();i++){
					String temp = mPagesEx.get(index);
					if(mPagesEx.get(index).equals(mPages.get((mPages.size()-1)-i) )){
						String temp2 = mPages.get((mPages.size()-1)-i);
						// Walks from the matched position down to index 0, inclusive of both ends.
						for(int k=(mPages.size()-1)-i;k>=0;k--){
							if(mPagesIsDummy.get(k)) j++;
						}
					}
				}
				break;
			}
		}


		return j;

	}

	//Convert Index
	public int checkdummyPageItem(int index){

		int j=0;

		if(ViewerMainActivity.mPortrait){
			switch (ViewPagerEx.viewerMode_shuueisha) {
			case 0:
				for(int i=index;i<mPages.size();i++){
					if(mPagesEx.get(index).equals(mPages.get(i) )){
						for(int k=i;k<mPagesIsDummy.size();k++){
							if(mPagesIsDummy.get(k)) j++;
						}
					}
				}
				break;
			case 1:case 2:
				for(int i=0;i<mPages.size();i++){
					if(mPagesEx.get(index).equals(mPages.get(i) )){
						for(int k=i;k<mPagesIsDummy.size();k++){
							if(mPagesIsDummy.get(k)) j++;
						}
					}
				}
				break;

			}
		}else{
			switch (ViewPagerEx.viewerMode_shuueisha) {
			case 0:
				for(int i=index;i<mPages.size();i++){
					if(mPagesEx.get(index).equals(mPages.get(i) )){
						for(int k=i;k<mPagesIsDummy.size();k++){
							if(mPagesIsDummy.get(k)) j++;
						}
					}
				}
				break;
			case 1:case 2:
				for(int i=index;i<mPages.size();i++){
					if(mPagesEx.get(index).equals(mPages.get(i) )){
						for(int k=i;k<mPagesIsDummy.size();k++){
							if(mPagesIsDummy.get(k)) j++;
						}
					}
				}
				break;
			}
		}
			return j;
	}

	/**
	 * Uses the same list choice as getPageItem, except unhandled modes count mPages instead of
	 * returning nothing.
	 */
	public int getPageCount(){
		int j=0;
		if(isOmfContents()){
			if(ViewerMainActivity.mPortrait){
				switch (ViewPagerEx.viewerMode_shuueisha) {

				case 0:
					j=mPagesEx.size();
					break;
				case 1:case 2:
					j=mPages.size();
					break;
				default:
					j=mPages.size();
					break;

				}
			}else{
				switch (ViewPagerEx.viewerMode_shuueisha) {
				case 0:
					j=mPages.size();
					break;
				case 1:case 2:
					j=mPagesEx.size();
					break;
				default:
					j=mPages.size();
					break;
				}
			}
		}else{
			if(ViewerMainActivity.mPortrait){
				j=mPagesEx.size();
			}else{
				j=mPages.size();
			}
		}
		return j;
	}

	/**
	 * Relies on mStartPageSpread being "1" or "2" after construction; the lower-limit check is
	 * true for "1" with an odd mPagesEx size or "2" with an even one, e.g. "2" and 4 pages gives
	 * true.
	 */
	@Override
	public boolean isharf(boolean isUpperLimit){
		if(isUpperLimit){
			return mStartPageSpread.equals("1");
		}else{
			return (mStartPageSpread.equals("1") && mPagesEx.size() % 2 == 1) ||
					(mStartPageSpread.equals("2") && mPagesEx.size() % 2 == 0);
		}
	}

	/**
	 * Each sub-parser consumes events from the same parser and stops on its own closing tag, after
	 * which this loop resumes with next(); parsing ends at the package end tag.
	 */
	private static void parseContentOpf(XmlPullParser parser, RMCpubContentsInfo current) throws XmlPullParserException, IOException {
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				IndexList.clear();
				break;
			case XmlPullParser.START_TAG:
				String name = parser.getName();
				if (name.equalsIgnoreCase("result")) {
					break; //excape
				}
				if(current == null) {
					break; //excape
				}

				if (name.equalsIgnoreCase("metadata")) {
					parseMetadata(parser, current);
				}else if(name.equalsIgnoreCase("manifest")){
					// manifest entries are built from the spine resources
				}else if (name.equalsIgnoreCase("spine")) {
					String direction = parser.getAttributeValue(null, "page-progression-direction");
					if (direction != null) {
						mPageProgressionDirection = direction;
					}
					// parseSpine starts on this same spine tag and sets direction itself: "rtl"
					// when the attribute is absent or "rtl", "ltr" otherwise.
					parseSpine(parser, current);
				}else if (name.equalsIgnoreCase("reference")) {

					String direction = parser.getAttributeValue(null, "type");
					// Only the href is kept here; it becomes a manifest id when the package tag
					// closes.
					if(direction != null && direction.equals("cover")){
						//Cover Image
						direction = parser.getAttributeValue(null, "href");
						current.mCoverImage = direction;
					}
				}else if (name.equalsIgnoreCase("id")) {
					// id and version must appear before the spine, since parseRsouce builds its
					// key prefix from them.
					id = ModelBase.getNextString(parser);
				}else if (name.equalsIgnoreCase("version")) {
					version = ModelBase.getNextString(parser);
				}else if (name.equalsIgnoreCase("logical_toc")) {
					setIndexlist(parser);
				}


				break;
			case XmlPullParser.END_TAG:
				if (parser.getName().equalsIgnoreCase("package")) {
					//Convert CoverImage -> Image ID
					if (current.mCoverImage != null) {
						current.mCoverImage = current.getManifestItemId(current.mCoverImage);
					}
					return; //excape
				}
				break;
			}
			eventType = parser.next();
		}
	}

	/**
	 * Collects each Index element's Title and StartPage into IndexList and returns at the
	 * logical_toc end tag. Any exception is logged and swallowed, leaving entries added so far and
	 * the parser wherever it stopped.
	 */
	private static void setIndexlist(XmlPullParser xmlPullParser){
		try {

            String temptitle = null;
            String temppage = null;

            int eventType = xmlPullParser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_DOCUMENT) {
                    Log.d("XmlPullParserSample", "Start document");
                } else if (eventType == XmlPullParser.END_DOCUMENT) {
                    Log.d("XmlPullParserSample", "End document");
                } else if (eventType == XmlPullParser.START_TAG) {
                    Log.d("XmlPullParserSample", "Start tag " + xmlPullParser.getName());

                    String nodeName = xmlPullParser.getName();
                    if (nodeName.equals("Index")) {
                      } else if (nodeName.equals("Title")) {
                    	   temptitle = xmlPullParser.nextText();
                      } else if(nodeName.equals("StartPage")) {
                    	   temppage = xmlPullParser.nextText();
                      }

                } else if (eventType == XmlPullParser.END_TAG) {
                    Log.d("XmlPullParserSample", "End tag " + xmlPullParser.getName());
                    String nodeName = xmlPullParser.getName();
                    if (nodeName.equals("Index")) {
                    	// A repeated StartPage replaces the title but keeps its first position; an
                    	// Index without StartPage is stored under a null key.
                    	IndexList.put(temppage, temptitle);
                    	temptitle = null;
                        temppage = null;
                    }else if (nodeName.equalsIgnoreCase("logical_toc")) {
                		return;
                    }
                } else if (eventType == XmlPullParser.TEXT) {
                    Log.d("XmlPullParserSample", "Text "+xmlPullParser.getText());
                }
                eventType = xmlPullParser.next();
            }
        } catch (Exception e) {
            Log.d("XmlPullParserSample", "Error");
            e.printStackTrace();
        }
	}

	/**
	 * Reads meta tags until the metadata end tag; a meta with property dcterms:modified skips the
	 * property branch, and refines values title, creater and publisher set the matching field.
	 */
	private static void parseMetadata(XmlPullParser parser, RMCpubContentsInfo current) throws XmlPullParserException, IOException {
		int eventType = parser.getEventType();

		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				String name = parser.getName();
				String attr_property = parser.getAttributeValue(null, "property");
				String attr_refines = parser.getAttributeValue(null, "refines");
				if(current == null) {
					break;
				}else if (name.equalsIgnoreCase("meta")) {
					if (attr_property != null && !attr_property.equalsIgnoreCase("dcterms:modified")) {
						if (attr_property.equalsIgnoreCase("prism:number")) {
							current.mPrismNum = ModelBase.getNextInt(parser, 0);
						}else if (attr_property.equalsIgnoreCase("omf:version")) {
							current.mOMFversion = ModelBase.getNextString(parser);
						}else if (attr_property.equalsIgnoreCase("omf:viewport")) {
							String tmp = ModelBase.getNextString(parser);
							// Expects "width=W,height=H": width is the text between "width=" and
							// the first comma, height everything after "height=", e.g.
							// "width=800,height=1200" gives 800 and 1200; non-digits make parseInt
							// throw.
							String tmpwidth = tmp.substring(tmp.indexOf("width=")+6,tmp.indexOf(","));
							String tmpheight = tmp.substring(tmp.indexOf("height=")+7);
							mOMFviewportWidth = Integer.parseInt(tmpwidth);
							mOMFviewportHeight = Integer.parseInt(tmpheight);
						}
					}
					if(attr_refines != null){
						if (attr_refines.equalsIgnoreCase("title")) {
							current.mTitle = ModelBase.getNextString(parser);
						}else if (attr_refines.equalsIgnoreCase("creater")) {
							current.mAuthor = ModelBase.getNextString(parser);
						}else if (attr_refines.equalsIgnoreCase("publisher")) {
							current.mPublisher = ModelBase.getNextString(parser);
						}
					}
				}
				break;
			case XmlPullParser.END_TAG:
				if (parser.getName().equalsIgnoreCase("metadata")) {
					return; //excape
				}
				break;
			}

			eventType = parser.next();
		}
	}

	/**
	 * The first event handled is the spine start tag itself; each later pageitems tag appends one
	 * entry to each per-page list.
	 */
	private static void parseSpine(XmlPullParser parser, RMCpubContentsInfo current) throws XmlPullParserException, IOException {
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {

			case XmlPullParser.START_TAG:
				String name = parser.getName();
					if(name.equalsIgnoreCase("spine")){
						String spineDirection = parser.getAttributeValue(null, "page-progression-direction");
						if(spineDirection == null || spineDirection.equals("rtl")){
						mPageProgressionDirection = "rtl";
					}else{
						mPageProgressionDirection = "ltr";
					}
					}else{
					String page_id = parser.getAttributeValue(null, "page-id");
					String page_spread = parser.getAttributeValue(null, "page-spread");
					// Only "true" in any case parses as true; a missing attribute means not dummy.
					boolean dummy = Boolean
							.parseBoolean(parser.getAttributeValue(null, "dummy"));

					if(name.equalsIgnoreCase("pageitems")){
						current.mPages.add(page_id);
						current.mPagesIsDummy.add(dummy);
						current.mPagesIsDownloaded.add(false);
						current.mPagesSpread.put(page_id, page_spread);
						if(!dummy){
							current.mPagesEx.add(page_id);
							// Consumes events through the resource end tag inside this page item.
							parseRsouce(parser, current,page_id,dummy);
						}

					}
				}
				break;
			case XmlPullParser.END_TAG:
				if (parser.getName().equalsIgnoreCase("spine")) {
					return; //excape
				}
				break;
			}

			eventType = parser.next();
		}
	}

	/**
	 * For five pages this stores (1,1), (2,1), (3,2), (4,2), (5,3) under keys "0" to "4".
	 */
	private void processmakePageNum(RMCpubContentsInfo current){

		// single page numbers run from 1; the double page number advances every two pages
		int tmp_j =1;
		int j =1;
		for(int i=0;i<current.mPages.size();i++){
			mPagesNumObjectEx.put(Integer.toString(i), new PagesNumObject(i+1, j, i+1, j));
			if(tmp_j < 2){
				tmp_j++;
			}else{
				tmp_j = 1;
				j++;
			}
		}
	}

	/**
	 * Builds one manifest item per resource tag, keyed by the page id, until the resource end tag.
	 */
	private static void parseRsouce(XmlPullParser parser, EPubContentInfo current,String page_id,boolean dummy)
			throws XmlPullParserException, IOException {
		int eventType = parser.getEventType();
		makeawsmetakey();

		while (eventType != XmlPullParser.END_DOCUMENT) {

			switch (eventType) {
			case XmlPullParser.START_TAG:
				String name = parser.getName();
				String key = parser.getAttributeValue(null, "key");
				String mediaType = parser.getAttributeValue(null, "media-type");

					if(name.equalsIgnoreCase("pageitems")){
				} else if (name.equalsIgnoreCase("resource")) {
					ManifestItem item = new ManifestItem();
					item.Id =page_id;
					// Drops everything up to and including the "id/version/" prefix, e.g. id X,
					// version 3, key "a/X/3/p1.jpg" gives "p1.jpg".
					item.Href = key.substring(key.indexOf(id)+awsmetakey.length());
					item.MediaType = mediaType;
					item.dummy = dummy;

					current.mManifestMap.put(page_id, item);
					mEncryptions.put(item.Href,"1");
				}
				break;

			case XmlPullParser.END_TAG:
				if (parser.getName().equalsIgnoreCase("resource")) {
					return; // excape
				}
				break;
			}
			eventType = parser.next();
		}
	}

	@Override
	public String getEncryptionItem(@SuppressWarnings("unused") String id) {
		return "1";
	}

	private static void makeawsmetakey(){
		awsmetakey= id+File.separator+version+File.separator;
	}

	@Override
	public HashMap<String, String> getEncryptions() {
		return mEncryptions;
	}

	@Override
	public void setPublicPageList(@SuppressWarnings("unused") ArrayList<String> pagelist) {

	}

	/**
	 * "right" maps to 0, "center" to 2, and anything else, including a missing value, to 1.
	 */
	public int getPageSpread(String page) {
		return "right".equals(mPagesSpread.get(page)) ? 0 : "center".equals(mPagesSpread.get(page)) ? 2 : 1;
	}

	@Override
	public int getmOMFviewportWidth() {
		return mOMFviewportWidth;
	}


	@Override
	public int getmOMFviewportHeight() {
		return mOMFviewportHeight;
	}

	/**
	 * Returns the shared map itself; a map passed to setIndexList is cleared by the next parse.
	 */
	public static LinkedHashMap<String, String> getIndexList() {
		return IndexList;
	}

	public static int getIndexListSize(){
		return IndexList.size();
	}

	public static void setIndexList(LinkedHashMap<String, String> inputmap){
		IndexList = inputmap;
	}

}
