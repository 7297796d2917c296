/*
 * Holds one bookshelf entry: goods and package identifiers, titles and readings, volume data,
 * size, version, url, device, age limit, update and purchase strings, plus lists of image, author
 * and next-goods items. Every member is a private field with a getter and setter that store and
 * return values as given, with no checks, conversion or copying. Unlike BookManageItem, it carries
 * no book id, shop id or download state and is not Parcelable.
 */
package jp.norvemex.sysalor.model;

import java.util.ArrayList;

public class BookshelfItem{

	private String goodsid;
	/**
	 * The int fields read 0 until set, while the string and list fields start as null.
	 */
	private int packagetype;
	private String packageid;
	private String title;
	private String titlekana;
	private String vol;
	private int volnum;
	private String voltitle;
	private String voltitlekana;
	private int size;
	private String version;
	private String url;
	private int device;
	private int agelimit;
	private String updated;
	/**
	 * The three lists are held by reference: each getter returns the same list its setter
	 * received, so edits made through either side change this item.
	 */
	private ArrayList<ImageItem> mImageItems;
	private ArrayList<AuthorItem> mAuthorItems;
	private ArrayList<NextGoodsInfoItem> mNextGoodsInfoItems;
	/**
	 * Order, purchase, availability and end values are kept as raw strings and never parsed into
	 * dates or numbers here.
	 */
	private String orderid;
	private String purchasedate;
	private String dlavailable;
	private String endon;
	
	
	public String getGoodsid() {
		return goodsid;
	}
	public void setGoodsid(String goodsid) {
		this.goodsid = goodsid;
	}
	public int getPackagetype() {
		return packagetype;
	}
	public void setPackagetype(int packagetype) {
		this.packagetype = packagetype;
	}
	public String getPackageid() {
		return packageid;
	}
	public void setPackageid(String packageid) {
		this.packageid = packageid;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getTitlekana() {
		return titlekana;
	}
	public void setTitlekana(String titlekana) {
		this.titlekana = titlekana;
	}
	public String getVol() {
		return vol;
	}
	public void setVol(String vol) {
		this.vol = vol;
	}
	public int getVolnum() {
		return volnum;
	}
	public void setVolnum(int volnum) {
		this.volnum = volnum;
	}
	public String getVoltitle() {
		return voltitle;
	}
	public void setVoltitle(String voltitle) {
		this.voltitle = voltitle;
	}
	public String getVoltitlekana() {
		return voltitlekana;
	}
	public void setVoltitlekana(String voltitlekana) {
		this.voltitlekana = voltitlekana;
	}
	public int getSize() {
		return size;
	}
	public void setSize(int size) {
		this.size = size;
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public int getDevice() {
		return device;
	}
	public void setDevice(int device) {
		this.device = device;
	}
	public int getAgelimit() {
		return agelimit;
	}
	public void setAgelimit(int agelimit) {
		this.agelimit = agelimit;
	}
	public String getUpdated() {
		return updated;
	}
	public void setUpdated(String updated) {
		this.updated = updated;
	}
	public ArrayList<ImageItem> getImageItems() {
		return mImageItems;
	}
	public void setImageItems(ArrayList<ImageItem> imageItems) {
		this.mImageItems = imageItems;
	}
	public ArrayList<AuthorItem> getAuthorItems() {
		return mAuthorItems;
	}
	public void setAuthorItems(ArrayList<AuthorItem> authorItems) {
		this.mAuthorItems = authorItems;
	}
	public ArrayList<NextGoodsInfoItem> getNextGoodsInfoItems() {
		return mNextGoodsInfoItems;
	}
	/**
	 * Replaces the whole list reference; passing null clears it.
	 */
	public void setNextGoodsInfoItems(ArrayList<NextGoodsInfoItem> nextGoodsInfoItems) {
		this.mNextGoodsInfoItems = nextGoodsInfoItems;
	}
	public String getOrderid() {
		return orderid;
	}
	public void setOrderid(String orderid) {
		this.orderid = orderid;
	}
	public String getPurchasedate() {
		return purchasedate;
	}
	public void setPurchasedate(String purchasedate) {
		this.purchasedate = purchasedate;
	}
	public String getDlavailable() {
		return dlavailable;
	}
	public void setDlavailable(String dlavailable) {
		this.dlavailable = dlavailable;
	}
	public String getEndon() {
		return endon;
	}
	public void setEndon(String endon) {
		this.endon = endon;
	}

	
}
