/*
 * Builds content details for a publication from its metadata XML and optional encryption XML. The
 * constructor hands the metadata to the superclass, then reads it again with a pull parser to fill
 * the viewport size, OMF version, sort keys and prism fields. It then rewrites the inherited start
 * page spread into the code "1" or "2" based on the progression direction, and sets the
 * one-image-per-page flag when the manifest's image and xhtml counts match. Last, any encryption
 * XML is parsed into a map from cipher reference URI to key name; when that map is absent the
 * content is treated as DRM free.
 */
package jp.norvemex.sysalor.model;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class OmfContentInfo extends EPubContentInfo {

	public int getViewportW() {
		return mViewportW;
	}

	public int getViewportH() {
		return mViewportH;
	}

	public String getOmfVersion() {
		return mOmfVersion;
	}

	public String getTitleForSort() {
		return mTitleForSort;
	}

	public String getCreatorForSort() {
		return mCreatorForSort;
	}

	public String getPublisherForSort() {
		return mPublisherForSort;
	}

	public String getPrismNumber() {
		return mPrismNumber;
	}

	public String getPrismCopyright() {
		return mPrismCopyright;
	}

	// protected members
	protected int mViewportW;
	protected int mViewportH;
	protected String mOmfVersion;

	protected String mTitleForSort;

	protected String mCreatorForSort;
	protected String mPublisherForSort;
	protected String mPrismNumber;
	protected String mPrismCopyright;

	public OmfContentInfo(String metadata, String encryption) throws Exception {
		super(metadata);

		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(new StringReader(metadata));
			parseMetadata(parser, this);
		} catch (Exception e) {
			throw e;
		}

		// Missing values default to right and rtl here, before the spread is recoded, so these two
		// steps must run first.
		if (mStartPageSpread == null || mStartPageSpread.length() == 0) {
			mStartPageSpread = "right";
		}

		if (mPageProgressionDirection == null
				|| mPageProgressionDirection.length() == 0) {
			mPageProgressionDirection = "rtl";
		}

		// Traced cases: rtl with left gives "1", rtl with anything else gives "2", ltr with right
		// gives "1", ltr with anything else gives "2", and any other direction gives "2".
		if (mPageProgressionDirection.equalsIgnoreCase("rtl")) {
			if (mStartPageSpread.equalsIgnoreCase("left")) {
				mStartPageSpread = "1";
			} else {
				mStartPageSpread = "2";
			}
		} else if (mPageProgressionDirection.equalsIgnoreCase("ltr")) {
			if (mStartPageSpread.equalsIgnoreCase("right")) {
				mStartPageSpread = "1";
			} else {
				mStartPageSpread = "2";
			}
		} else {
			//mPageProgressionDirectionがrtl、ltr以外
			mStartPageSpread = "2";
		}

		// 漫画レイアウト判定
		if (false == mOneImagePerPage) {
			// アイテムごとの比較
			int numberImage = 0;
			int numberXhtml = 0;
			// Media types are matched by substring, so image/png counts as an image and
			// application/xhtml+xml as a page; each item is counted at most once.
			for (ManifestItem item : mManifestArray) {
				if (-1 != item.MediaType.indexOf("image")) {
					// 画像数
					numberImage++;
				} else if (-1 != item.MediaType.indexOf("xhtml")) {
					// ページ数
					numberXhtml++;
				}
			}
			// E.g. 12 images and 12 pages set the flag, while 12 and 13 leave it unchanged; a
			// manifest with neither kind gives 0 and 0 and so also sets it.
			if (numberImage == numberXhtml) {
				mOneImagePerPage = true;
			}
		}

		// 暗号化情報のパース
		if (null != encryption && 0 != encryption.length()) {
			// Encryption is parsed only for non-empty input, reusing the same parser; without it
			// mEncryptions stays null.
			try {
				parser.setInput(new StringReader(encryption));
				parseEncryption(parser, this);
			} catch (Exception e) {
				throw e;
			}
		}
	}

	public class EncryptionType {
		public static final String CommonKey = "1";	// 共通鍵
		public static final String UserKey = "2";		// ユーザー鍵
	}

	protected HashMap<String, String> mEncryptions = null;
	
	/**
	 * An encryption document with no usable entries still creates an empty map, so it is reported
	 * as not DRM free.
	 */
	public boolean isDrmFree() {
		return (null == mEncryptions);
	}
	
	/**
	 * Returns an empty string both when there is no map and when the URI has no entry, so the
	 * result alone cannot tell these apart.
	 */
	public String getEncryptionItem(String key) {
		String retValue;
		if (null == mEncryptions) {
			retValue = "";		// 暗号化情報なし
		} else {
			String result = mEncryptions.get(key);
			retValue = result == null ? "" : result;
		} 
		return retValue;
	}
	
	public HashMap<String, String> getEncryptions() {
		return mEncryptions;
	}

	public void setPublicPageList(ArrayList<String> pagelist) {
		  this.mPages = pagelist;
		}

	/**
	 * Reads START_TAG events from the current position and stops at the closing metadata tag or
	 * the document end; meta elements are chosen by their property attribute, and file-as metas by
	 * their refines target.
	 */
	private static void parseMetadata(XmlPullParser parser, OmfContentInfo ci) throws XmlPullParserException, IOException {
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {

			switch (event) {
			case XmlPullParser.START_TAG:
				final String name = parser.getName();
				final String prop = parser.getAttributeValue(null, "property");
				final String refines = parser.getAttributeValue(null, "refines");
				if (ci != null) {
					if (name.equalsIgnoreCase("meta") && prop != null) {
						if (prop.equalsIgnoreCase("prism:number")) {
							ci.mPrismNumber = ModelBase.getNextString(parser);
						} else if (prop.equalsIgnoreCase("prism:copyright")) {
							ci.mPrismCopyright = ModelBase.getNextString(parser);
						} else if (prop.equalsIgnoreCase("omf:version")) {
							ci.mOmfVersion = ModelBase.getNextString(parser);
						} else if (prop.equalsIgnoreCase("omf:viewport")) {
							// Expects a value like "width=600, height=800": the first pair gives
							// the width and the second the height, whatever their names. A pair
							// without "=" throws ArrayIndexOutOfBoundsException, and non-numeric
							// text throws NumberFormatException.
							String[] vs = ModelBase.getNextString(parser).split(",", 0);
							int vs0 = Integer.parseInt(vs[0].split("=", 0)[1].trim());
							int vs1 = Integer.parseInt(vs[1].split("=", 0)[1].trim());
							ci.mViewportW = vs0;
							ci.mViewportH = vs1;
						} else if (prop.equalsIgnoreCase("file-as")) {
							if (refines.equalsIgnoreCase("#title")) {
								ci.mTitleForSort = ModelBase.getNextString(parser);
							} else if (refines.equalsIgnoreCase("#creator")) {
								ci.mCreatorForSort = ModelBase.getNextString(parser);
							} else if (refines.equalsIgnoreCase("#publisher")) {
								ci.mPublisherForSort = ModelBase.getNextString(parser);
							}
						}
					}
				}
				break;
			case XmlPullParser.END_TAG:
				if (parser.getName().equalsIgnoreCase("metadata")) {
					return;
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * The map is created before scanning, so even an encryption document without entries marks the
	 * content as encrypted.
	 */
	private static void parseEncryption(XmlPullParser parser, OmfContentInfo ci) throws XmlPullParserException, IOException {
		ci.mEncryptions = new HashMap<String, String>();

		String keyname = "";
		String uriref = "";
		String name = "";

		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {

			switch (event) {
			case XmlPullParser.START_TAG:
				name = parser.getName();
				if (name.equalsIgnoreCase("encryptedData")) {
					keyname = "";
					uriref = "";
				} else if (name.equalsIgnoreCase("KeyName")) {
					keyname = ModelBase.getNextString(parser);
				} else if (name.equalsIgnoreCase("CipherReference")) {
					uriref = parser.getAttributeValue(null, "URI");
				}
				break;

			case XmlPullParser.END_TAG:
				name = parser.getName();
				if (name.equalsIgnoreCase("EncryptedData")) {
					// An entry is recorded at its closing tag, and only when it had a
					// CipherReference URI; e.g. URI p1.jpg with KeyName k1 maps p1.jpg to k1.
					if (0 != uriref.length() && !ci.mEncryptions.containsKey(keyname)) {
						ci.mEncryptions.put(uriref, keyname);
					}
				} else if (name.equalsIgnoreCase("encryption")) {
					return;
				}
				break;
			default:
				break;
			}
		}
	}
}
