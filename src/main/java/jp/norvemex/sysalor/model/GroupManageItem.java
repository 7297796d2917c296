/*
 * Holds one group record, with its ids, order number, name, kind, parent and its insert and update
 * date strings, as a plain bean that can travel through an Android Parcel. writeToParcel writes
 * the eight fields in a fixed order, and the private Parcel constructor, reached through CREATOR,
 * reads them back in the same order.
 */
package jp.norvemex.sysalor.model;

import android.os.Parcel;
import android.os.Parcelable;

public class GroupManageItem implements Parcelable {
	private String mGroupId;
	private String mShopId;
	private int mOrderNo;
	private String mGroupName;
	private int mKind;
	private String mParentId;
	private String mInsertDate;
	private String mUpdateDate;
	
	public GroupManageItem() {
	}
	
	public String getGroupId() {
		return mGroupId;
	}
	public void setGroupId(String mGroupId) {
		this.mGroupId = mGroupId;
	}
	public String getShopId() {
		return mShopId;
	}
	public void setShopId(String mShopId) {
		this.mShopId = mShopId;
	}
	public int getOrderNo() {
		return mOrderNo;
	}
	public void setOrderNo(int mOrderNo) {
		this.mOrderNo = mOrderNo;
	}
	public String getGroupName() {
		return mGroupName;
	}
	public void setGroupName(String mGroupName) {
		this.mGroupName = mGroupName;
	}
	public int getKind() {
		return mKind;
	}
	public void setKind(int mKind) {
		this.mKind = mKind;
	}
	public String getParentId() {
		return mParentId;
	}
	public void setParentId(String mParentId) {
		this.mParentId = mParentId;
	}
	public String getInsertDate() {
		return mInsertDate;
	}
	public void setInsertDate(String mInsertDate) {
		this.mInsertDate = mInsertDate;
	}
	public String getUpdateDate() {
		return mUpdateDate;
	}
	public void setUpdateDate(String mUpdateDate) {
		this.mUpdateDate = mUpdateDate;
	}
	
	/**
	 * No file descriptors are written, so no content flags are reported.
	 */
	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * The write order must match the reads in the Parcel constructor field for field, because a
	 * Parcel stores values by position; moving or adding a field on only one side shifts every
	 * later value.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mGroupId);
		dest.writeString(mShopId);
		dest.writeInt(mOrderNo);
		dest.writeString(mGroupName);
		dest.writeInt(mKind);
		dest.writeString(mParentId);
		dest.writeString(mInsertDate);
		dest.writeString(mUpdateDate);
	}
	
	/**
	 * Android finds this field by the name CREATOR to rebuild instances, so it must stay public,
	 * static and named exactly so.
	 */
	public static final Parcelable.Creator<GroupManageItem> CREATOR = new Parcelable.Creator<GroupManageItem>(){
        @Override
        public GroupManageItem createFromParcel(Parcel source) {
            return new GroupManageItem(source);
        }

        @Override
        public GroupManageItem[] newArray(int size) {
            return new GroupManageItem[size];
        }
    };
	
	private GroupManageItem(Parcel in){
		mGroupId = in.readString();
		mShopId = in.readString();
		mOrderNo = in.readInt();
		mGroupName = in.readString();
		mKind = in.readInt();
		mParentId = in.readString();
		mInsertDate = in.readString();
		mUpdateDate = in.readString();
    }
	
}
