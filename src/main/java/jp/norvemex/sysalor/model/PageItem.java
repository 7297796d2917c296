/*
 * Mutable holder for one page entry: its id, spread value, dummy flag, and the key and media type
 * of the resource it shows. Setters store values unchecked; strings start null and the dummy flag
 * false until set.
 */
package jp.norvemex.sysalor.model;

/**
 * pages要素の構成要素　＝　pageタグ
 */
public class PageItem {

	private String   mPageId;
	private String   mPageSpread;
	private boolean  mDummy;
	private String   mResourceKey;
	private String   mResourceMediaType;

	public String getPageId() {
		return mPageId;
	}
	public void setPageId(String id) {
		this.mPageId = id;
	}
	public String getPageSpread() {
		return mPageSpread;
	}
	public void setPageSpread(String spread) {
		this.mPageSpread = spread;
	}
	public boolean isDummy() {
		return mDummy;
	}
	public void setDummy(boolean dummy) {
		this.mDummy = dummy;
	}
	public String getResourceKey() {
		return mResourceKey;
	}
	public void setResourceKey(String key) {
		this.mResourceKey = key;
	}
	public String getResourceMediaType() {
		return mResourceMediaType;
	}
	public void setResourceMediaType(String mediatype) {
		this.mResourceMediaType = mediatype;
	}
}
