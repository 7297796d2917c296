/*
 * Declares what a book's content metadata must offer. It lists page items by index in several
 * numberings (origin, Ex and dummy), with reverse lookups from href to index. It also gives title,
 * author, cover, spread and progression direction, OMF viewport size, per-page download flags,
 * manifest items and encryption entries.
 */
package jp.norvemex.sysalor.comicviewer.model;

import java.util.ArrayList;
import java.util.HashMap;

public interface CommonContentsInfo {
	  /**
	   * A field in an interface is implicitly public, static and final, so this map stays null and
	   * cannot be reassigned.
	   */
	  static HashMap<String, EPubContentInfo.ManifestItem> mManifestMap = null;
	public void setisDownload(int pagenum,boolean flg);
	public String getPageItem(int page);
	public int getPageCount();
	public int getPageOriginCount();
	public int getPageExCount();
	public String getTitel();
	public int getPageItemIndexOrigin(String href);
	public String getPageItemOrigin(int page);
	public boolean isOmfContents();
	public int getmOMFviewportWidth();
	public int getmOMFviewportHeight();
	public void setPublicPageList(ArrayList<String> page);
	public int getPageSpread(String pageindex);
	public String getAuthor();
	public String getCoverImage();
	public String getCoverImageId();
	public boolean isOneImagePerPage();
	public String getStartPageSpread();
	public String getPageProgressionDirection() ;
	public EPubContentInfo.ManifestItem getManifestItem(String id);
	public String getPageItemEx(int i);
	public String getManifestItemHref(String id);
	public int checkdummyPageItem(int pagenum);
	public int getdummyPageItemIndexReverce(String href);
	public int getdummyPageItemIndex(String href);
	public int getPageItemIndexEx(String href);
	/**
	 * Returns the PagesNumObject type declared in RMCpubContentsInfo, so implementations depend on
	 * that class.
	 */
	public RMCpubContentsInfo.PagesNumObject getPagenumEx(int pagenum);
	public boolean getisDownload(int pagenum);
	public boolean getisDummy(String pageItem);
	public boolean isDrmFree();
	public boolean isharf(boolean isSpreadMode);
	public int getdoublepage(int pagenum);
	public int checkdummyPageItemEX(int i);
	public HashMap<String,String> getEncryptions();
	public String getEncryptionItem(String key);
	}
