/*
 * Adds a last-update string to BookManageItem; the inherited parcel methods neither write nor
 * restore it.
 */
package jp.norvemex.sysalor.model;

// 最終更新日を持っている書籍管理のItem
public class BookManageWithLastUpdateItem extends BookManageItem {
	
	private String mLastUpdate;	// 最終更新日
	
	public String getLastUpdate() {
		return mLastUpdate;
	}

	public void setLastUpdate(String lastUpdate) {
		this.mLastUpdate = lastUpdate;
	}

}
