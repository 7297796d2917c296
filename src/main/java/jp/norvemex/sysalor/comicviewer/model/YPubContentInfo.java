/*
 * Builds comic content metadata from two XML strings: the package document and an optional
 * encryption list. The constructor lets the superclass parse the contents, then runs parseMetadata
 * over the same text to read rmcpub meta entries. It then turns the start-page spread into a code,
 * may infer one-image-per-page from the manifest, and parses the encryption data into a map from
 * resource URI to key type. isDrmFree and getEncryptionItem read that map, and most remaining
 * interface methods return fixed defaults.
 */
package jp.norvemex.sysalor.comicviewer.model;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class YPubContentInfo extends EPubContentInfo implements CommonContentsInfo
{
	public class EncryptionType
	{
		public static final String CommonKey = "1";
		public static final String UserKey = "2";
	}
	
	protected String		mCoverImageId;
	/**
	 * Stays null unless non-empty encryption data was given, and isDrmFree depends on that null.
	 */
	protected HashMap<String, String> mEncryptions = null;
	
	public YPubContentInfo(String contentsdata, String encryptiondata)  throws Exception
	{
		super(contentsdata);
		
		// One parser serves both documents, because setInput restarts it on each new input.
		XmlPullParser parser = Xml.newPullParser();

		try
		{
			parser.setInput(new StringReader(contentsdata));
			parseMetadata(parser, this);
		}
		catch (Exception e)
		{
			throw e;
		}
		
		// A missing or empty spread falls back to right before it is turned into a code.
		if(null == mStartPageSpread || mStartPageSpread.length() == 0) 
		{
			mStartPageSpread = "right";
		}

		// rtl with left, or ltr with right, gives "1" and every other pairing gives "2", so the
		// default "right" becomes "2" under rtl and "1" under ltr, and an unknown direction always
		// gives "2".
		if(mPageProgressionDirection.equalsIgnoreCase("rtl"))
		{
			if(mStartPageSpread.equalsIgnoreCase("left")) 
				mStartPageSpread = "1";
			else
				mStartPageSpread = "2";
		}
		else if (mPageProgressionDirection.equalsIgnoreCase("ltr"))
		{
			if(mStartPageSpread.equalsIgnoreCase("right")) 
				mStartPageSpread = "1";
			else
				mStartPageSpread = "2";
		}
		else
		{
			mStartPageSpread = "2";
		}
			
		// manifestで指定された画像とxhtmlが同数の場合
		if(mOneImagePerPage == false)
		{
			int nImage = 0;
			int nXhtml = 0;
			Iterator<ManifestItem> iterator = mManifestArray.iterator();
			while(iterator.hasNext())
			{
				ManifestItem mi = iterator.next();
				// An item whose media type contains "image" counts as an image even if it also
				// contains "xhtml", so image/jpeg counts as an image and application/xhtml+xml as
				// a page, and 12 of each turns the flag on.
				if(-1 != mi.MediaType.indexOf("image")) nImage++;
				else if(-1 != mi.MediaType.indexOf("xhtml")) nXhtml++;
			}

			if(nImage == nXhtml)
			{
				mOneImagePerPage = true;
			}
		}
		
		// Encryptionデータ解析
		if(null != encryptiondata)
		{
			// Null or empty encryption data leaves mEncryptions null, so the content counts as
			// DRM-free.
			if(encryptiondata.length() != 0)
			{
				try
				{
					parser.setInput(new StringReader(encryptiondata));
					parseEncryption(parser, this);
				}
				catch (Exception e)
				{
					throw e;
				}
			}
		}
	}

	@Override
	public String getCoverImageId()
	{
		return mCoverImageId;
	}

	@Override
	public boolean isDrmFree()
	{
		return (mEncryptions == null);
	}

	@Override
	public String getEncryptionItem(String id)
	{
		// Returns the key type recorded for a resource URI, or an empty string when there is no
		// map or no entry, so callers never get null.
		String retval = "";
		
		if(mEncryptions == null)
		{
			retval = "";
		}
		else
		{
			retval = mEncryptions.get(id);
			if(null == retval)
			{
				retval = "";
			}
		}
		return retval;
	}
	
	@Override
	public HashMap<String, String> getEncryptions()
	{
		return mEncryptions;
	}

	/**
	 * ページリストを設定
	 * @param pagelist
	 */
	@Override
	public void setPublicPageList(ArrayList<String> pagelist) 
	{
		// Keeps the caller's list object itself, so later changes the caller makes to it show
		// through here.
		mPages = pagelist;
	}
	/**
	 * Walks pull events from the current position, acts only on meta start tags, and returns at
	 * the closing metadata tag or at document end. A meta gives its value in a content attribute
	 * (name form) or through ModelBase.getNextString (property form), and both forms set the same
	 * fields.
	 */
	private static void parseMetadata(XmlPullParser xr, YPubContentInfo cInfo) throws XmlPullParserException, IOException
	{
		int event;
		// Shared by both meta forms: the first author replaces mAuthor and later ones are appended
		// after a comma, so A then B gives "A,B".
		boolean isnewauthor = true;
		
		YPubContentInfo currentCInfo = cInfo;
		
		event = xr.getEventType();
		while (event != XmlPullParser.END_DOCUMENT) 
		{
			switch (event) 
			{
			case XmlPullParser.START_TAG:
				String tag = xr.getName();
				String attrval;
				String attrprop;
				String attrcon;

				if(null != currentCInfo) 
				{
					if(tag.equalsIgnoreCase("meta"))
					{
						attrval = xr.getAttributeValue(null, "name");
						attrprop = xr.getAttributeValue(null, "property");
						attrcon = xr.getAttributeValue(null, "content");

						// <meta name="rmcpub:cover-image-id" content="...">形式に対応
						if(null != attrval)
						{
							if(attrval.equalsIgnoreCase("rmcpub:title"))
							{
								currentCInfo.mTitle = attrcon;
							}
							else if(attrval.equalsIgnoreCase("rmcpub:author"))
							{
								if(isnewauthor) 
								{
									currentCInfo.mAuthor = attrcon;
									isnewauthor = false;
								}
								else 
								{
									// The comma is skipped while the text gathered so far is
									// empty.
									if(currentCInfo.mAuthor.length() != 0)
									{
										currentCInfo.mAuthor += ",";
									}
									currentCInfo.mAuthor += attrcon;
								}
							}
							else if(attrval.equalsIgnoreCase("rmcpub:cover-image-id")) 
							{
								currentCInfo.mCoverImageId = attrcon;
							}
							else if(attrval.equalsIgnoreCase("rmcpub:start-page-spread")) 
							{
								// These two fields are set without currentCInfo, and the
								// constructor reads them afterward to build the spread code.
								mStartPageSpread= attrcon;
							}
							else if(attrval.equalsIgnoreCase("rmcpub:page-progression-direction")) 
							{
								mPageProgressionDirection = attrcon;
							}
							else if(attrval.equalsIgnoreCase("rmcpub:one-image-per-page"))
							{
								String yesno = attrcon;
								if(yesno.equalsIgnoreCase("yes"))
								{
									currentCInfo.mOneImagePerPage = true;
								}
								else
								{
									currentCInfo.mOneImagePerPage = false;
								}
							}
						}

						// <meta property="rmcpub:cover-image-id">形式に対応
						if(null != attrprop)
						{
							if(attrprop.equalsIgnoreCase("rmcpub:title"))
							{
								currentCInfo.mTitle = ModelBase.getNextString(xr);
							}
							else if(attrprop.equalsIgnoreCase("rmcpub:author"))
							{
								if(isnewauthor) 
								{
									currentCInfo.mAuthor = ModelBase.getNextString(xr);
									isnewauthor = false;
								}
								else 
								{
									if(currentCInfo.mAuthor.length() != 0)
									{
										currentCInfo.mAuthor += ",";
									}
									currentCInfo.mAuthor += ModelBase.getNextString(xr);
								}
							}
							else if(attrprop.equalsIgnoreCase("rmcpub:cover-image-id")) 
							{
								currentCInfo.mCoverImageId = ModelBase.getNextString(xr);
							}
							else if(attrprop.equalsIgnoreCase("rmcpub:start-page-spread")) 
							{
								mStartPageSpread= ModelBase.getNextString(xr);
							}
							else if(attrprop.equalsIgnoreCase("rmcpub:page-progression-direction")) 
							{
								mPageProgressionDirection = ModelBase.getNextString(xr);
							}
							else if(attrprop.equalsIgnoreCase("rmcpub:one-image-per-page"))
							{
								String yesno = ModelBase.getNextString(xr);
								// Unlike the name form, this match is case-sensitive, so "Yes"
								// sets the flag to false.
								if(yesno.equals("yes"))
								{
									currentCInfo.mOneImagePerPage = true;
								}
								else
								{
									currentCInfo.mOneImagePerPage = false;
								}
							}
						}
					}
				}
				break;
			case XmlPullParser.END_TAG:
				tag = xr.getName();
				if(tag.equalsIgnoreCase("metadata"))
				{
					return;
				}
				break;
			}

			event = xr.next();
		}
	}

	/**
	 * Collects each EncryptedData block's KeyName text and CipherReference URI, and at the end of
	 * the block puts URI to key name into mEncryptions when the URI is non-empty. The map is
	 * created first, so data with no entries still makes isDrmFree false. Parsing stops at the
	 * closing encryption tag.
	 */
	private static void parseEncryption(XmlPullParser xr, YPubContentInfo cInfo) throws XmlPullParserException, IOException
	{
		int event;
		cInfo.mEncryptions = new HashMap<String, String>();
		
		event = xr.getEventType();
		
		String keyname = ""; // "1": 共通鍵, "2":ユーザー鍵
		String uri = "";
		
		while (event != XmlPullParser.END_DOCUMENT) 
		{
			switch (event) 
			{
			case XmlPullParser.START_TAG:
				String tag = xr.getName();
				if(tag.equalsIgnoreCase("EncryptedData"))
				{
					// Cleared for each block so values do not carry over from the previous
					// EncryptedData.
					keyname = "";
					uri = "";
				}
				if(tag.equalsIgnoreCase("KeyName"))
				{
					keyname = ModelBase.getNextString(xr);
				}
				else if(tag.equalsIgnoreCase("CipherReference"))
				{
					uri = xr.getAttributeValue(null, "URI");
				}
				
				break;
			case XmlPullParser.END_TAG:
				tag = xr.getName();
				if(tag.equalsIgnoreCase("EncryptedData"))
				{
					if(uri.length() != 0)
					{
						// 重複キーが設定されると値が更新されるので注意が必要。
						if(cInfo.mEncryptions.containsKey(keyname) == false)
						{
							cInfo.mEncryptions.put(uri, keyname);							
						}
					}
				}
				else if(tag.equalsIgnoreCase("encryption"))
				{
					return;
				}
				break;
			}

			event = xr.next();
		}
	}
	/**
	 * This method and every one below return fixed defaults (null, 0 or false), and setisDownload
	 * does nothing.
	 */
	public XmlPullParser getIndexList() {
		return null;
	}
	@Override
	public int getPageSpread(String page) {
		return 0;
	}
	@Override
	public boolean getisDummy(String metaposition) {
		return false;
	}
	@Override
	public boolean isOmfContents() {
		return false;
	}
	@Override
	public boolean isharf(boolean isUpperLimit) {
		return false;
	}
	@Override
	public int checkdummyPageItem(int i) {
		return 0;
	}
	@Override
	public int getPageOriginCount() {
		return 0;
	}
	@Override
	public int getmOMFviewportWidth() {
		return 0;
	}
	@Override
	public int getmOMFviewportHeight() {
		return 0;
	}
	@Override
	public RMCpubContentsInfo.PagesNumObject getPagenumEx(int page) {
		return null;
	}

	@Override
	public int getPageExCount() {
		return 0;
	}

	@Override
	public int getdummyPageItemIndex(String meta) {
		return 0;
	}
	@Override
	public int getPageItemIndexOrigin(String index) {
		return 0;
	}
	@Override
	public String getPageItemOrigin(int item) {
		return null;
	}
	@Override
	public int getPageItemIndexEx(String tmpitem) {
		return 0;
	}

	@Override
	public String getPageItemEx(int item) {
		return null;
	}

	@Override
	public int checkdummyPageItemEX(int item) {
		return 0;
	}

	@Override
	public int getdummyPageItemIndexReverce(String meta) {
		return 0;
	}

	@Override
	public int getdoublepage(int i) {
		return 0;
	}
	@Override
	public void setisDownload(int i, boolean isDLFlg) {
	}
	@Override
	public boolean getisDownload(int i) {
		return false;
	}
}
