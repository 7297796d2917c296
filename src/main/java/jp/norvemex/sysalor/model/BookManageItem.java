/*
 * Holds one managed book record: store and goods identifiers, titles and readings, volume, size,
 * version, purchase and download data, and a list of DownloadInfo entries. The record passes
 * between Android components as a Parcelable. writeToParcel writes the stored fields in a fixed
 * sequence, and the private Parcel constructor reads them back in that same sequence, so the two
 * must always change together. The empty flag, download-waiting flag, download percent and status
 * live only in the object and are not parceled. decideStatus checks the user's book and temp
 * directories to classify the download state.
 */
package jp.norvemex.sysalor.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.ArrayList;

import jp.norvemex.sysalor.downloadservice.DownloadInfo;
import jp.norvemex.sysalor.util.Const;
import jp.norvemex.sysalor.util.Utility;
import jp.norvemex.sysalor.util.XVersion;

// 書籍管理のItem
public class BookManageItem implements Parcelable {
	private String mBookId;
	private String mBookKind;
	private String mBookFileName;				// filename of book
	private String mThumbFileName;
	private String mShopId;
	private String mGoodsId;
	/**
	 * Package types 1 and 4 make decideStatus report 0 without looking at any file.
	 */
	private int mPackageType;
	private String mPackageId;
	private String mTitle;
	private String mTitleKana;
	private String mVol;
	private int mVolNum;
	private String mVolTitle;
	private String mVolTitleKana;
	private int mSize;
	/**
	 * Compared in decideStatus, as an XVersion, against the version string found for the
	 * downloaded file.
	 */
	private String mVersion;
	private String mUrl;
	private int mDevice;
	private int mRType;
	private String mAuthorName;
	private String mAuthorNameKana;
	private int mDLFlag;
	private String mDLDate;
	private String mNextGoodsId;
	private String mNextGoodsUrl;
	private String mOrderId;
	private String mPurchaseDate;
	private String mDLAvailable;
	private String mEndOn;
	private String mCKData;
	private String mDLInfo;
	private String mInsertDate;
	private String mUpdateDate;
	
	private String mAddDate;	// 追加日
	/**
	 * Written with writeTypedList and rebuilt with DownloadInfo.CREATOR, so a null list stays null
	 * after a parcel round trip.
	 */
	private ArrayList<DownloadInfo> mDownloadInfo;
	
	private boolean mIsEmpty;		// 空の項目かどうかのフラッグです。
	
	/**
	 * This flag and the percent below are not written to the parcel, so an unparceled copy starts
	 * with false and 0.
	 */
	private boolean mIsDownloadWaiting;
	private int mDownloadPercent;
	
	/**
	 * Starts at -1, outside the 0 to 4 codes decideStatus returns, and is not parceled. The field
	 * initializer also runs before the Parcel constructor body, so an unparceled copy is back at
	 * -1.
	 */
	private int mStatus = -1;
	


	public BookManageItem() {
	}

	public String getBookId() {
		return mBookId;
	}

	public void setBookId(String bookId) {
		this.mBookId = bookId;
	}

	public String getBookKind() {
		return mBookKind;
	}

	public void setBookKind(String bookKind) {
		this.mBookKind = bookKind;
	}

	public String getBookFileName() {
		return mBookFileName;
	}

	public void setBookFileName(String bookFilename) {
		this.mBookFileName = bookFilename;
	}

	public String getThumbFileName() {
		return mThumbFileName;
	}

	public void setThumbFileName(String thumbFilename) {
		this.mThumbFileName = thumbFilename;
	}

	public String getShopId() {
		return mShopId;
	}

	public void setShopId(String shopId) {
		this.mShopId = shopId;
	}

	public String getGoodsId() {
		return mGoodsId;
	}

	public void setGoodsId(String goodsId) {
		this.mGoodsId = goodsId;
	}

	public int getPackageType() {
		return mPackageType;
	}

	public void setPackageType(int packageType) {
		this.mPackageType = packageType;
	}

	public String getPackageId() {
		return mPackageId;
	}

	public void setPackageId(String packageId) {
		this.mPackageId = packageId;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		this.mTitle = title;
	}

	public String getTitleKana() {
		return mTitleKana;
	}

	public void setTitleKana(String titleKana) {
		this.mTitleKana = titleKana;
	}

	public String getVol() {
		return mVol;
	}

	public void setVol(String vol) {
		this.mVol = vol;
	}

	public int getVolNum() {
		return mVolNum;
	}

	public void setVolNum(int volNum) {
		this.mVolNum = volNum;
	}

	public String getVolTitle() {
		return mVolTitle;
	}

	public void setVolTitle(String volTitle) {
		this.mVolTitle = volTitle;
	}

	public String getVolTitleKana() {
		return mVolTitleKana;
	}

	public void setVolTitleKana(String volTitleKana) {
		this.mVolTitleKana = volTitleKana;
	}

	public int getSize() {
		return mSize;
	}

	public void setSize(int size) {
		this.mSize = size;
	}

	public String getVersion() {
		return mVersion;
	}

	public void setVersion(String version) {
		this.mVersion = version;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		this.mUrl = url;
	}

	public int getDevice() {
		return mDevice;
	}

	public void setDevice(int device) {
		this.mDevice = device;
	}

	public int getRType() {
		return mRType;
	}

	public void setRType(int rType) {
		this.mRType = rType;
	}

	public String getAuthorName() {
		return mAuthorName;
	}

	public void setAuthorName(String authorName) {
		this.mAuthorName = authorName;
	}

	public String getAuthorNameKana() {
		return mAuthorNameKana;
	}

	public void setAuthorNameKana(String authorNameKana) {
		this.mAuthorNameKana = authorNameKana;
	}

	public int getDLFlag() {
		return mDLFlag;
	}

	public void setDLFlag(int dLFlag) {
		this.mDLFlag = dLFlag;
	}

	public String getDLDate() {
		return mDLDate;
	}

	public void setDLDate(String dLDate) {
		this.mDLDate = dLDate;
	}

	public String getNextGoodsId() {
		return mNextGoodsId;
	}

	public void setNextGoodsId(String nextGoodsId) {
		this.mNextGoodsId = nextGoodsId;
	}

	public String getNextGoodsUrl() {
		return mNextGoodsUrl;
	}

	public void setNextGoodsUrl(String nextGoodsUrl) {
		this.mNextGoodsUrl = nextGoodsUrl;
	}

	public String getOrderId() {
		return mOrderId;
	}

	public void setOrderId(String orderId) {
		this.mOrderId = orderId;
	}

	public String getPurchaseDate() {
		return mPurchaseDate;
	}

	public void setPurchaseDate(String purchaseDate) {
		this.mPurchaseDate = purchaseDate;
	}

	public String getDLAvailable() {
		return mDLAvailable;
	}

	public void setDLAvailable(String dLAvailable) {
		this.mDLAvailable = dLAvailable;
	}

	public String getEndOn() {
		return mEndOn;
	}

	public void setEndOn(String endOn) {
		this.mEndOn = endOn;
	}

	public String getCKData() {
		return mCKData;
	}

	public void setCKData(String cKData) {
		this.mCKData = cKData;
	}

	public String getDLInfo() {
		return mDLInfo;
	}

	public void setDLInfo(String dLInfo) {
		this.mDLInfo = dLInfo;
	}

	public String getInsertDate() {
		return mInsertDate;
	}

	public void setInsertDate(String insertDate) {
		this.mInsertDate = insertDate;
	}

	public String getUpdateDate() {
		return mUpdateDate;
	}

	public void setUpdateDate(String updateDate) {
		this.mUpdateDate = updateDate;
	}

	/**
	 * Returns the stored list itself, not a copy, so changes made by the caller alter this item.
	 */
	public ArrayList<DownloadInfo> getDownloadInfo() {
		return mDownloadInfo;
	}

	/**
	 * Keeps the given reference as is; null is allowed and survives parceling as null.
	 */
	public void setDownloadInfo(ArrayList<DownloadInfo> downloadInfo) {
		this.mDownloadInfo = downloadInfo;
	}

	public String getAddDate() {
		return mAddDate;
	}

	public void setAddDate(String addDate) {
		this.mAddDate = addDate;
	}

	/**
	 * 空の項目かどうかを設定する。
	 * @param isEmpty
	 */
	public void setEmpty(boolean isEmpty) {
		this.mIsEmpty = isEmpty;
	}

	/**
	 * 空の項目かどうかを取得する。
	 */
	public boolean isEmpty() {
		return mIsEmpty;
	}
	
	@Override
	public int describeContents() {
		// 0 tells Android the parcel holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The order of these writes is the parcel format. Any field added, removed or moved must
		// be changed the same way in the Parcel constructor, or every later value is read into the
		// wrong member.
		out.writeString(mBookId);
		out.writeString(mBookKind);
		out.writeString(mBookFileName);
		out.writeString(mThumbFileName);
		out.writeString(mShopId);
		out.writeString(mGoodsId);
		out.writeInt(mPackageType);
		out.writeString(mPackageId);
		out.writeString(mTitle);
		out.writeString(mTitleKana);
		out.writeString(mVol);
		out.writeInt(mVolNum);
		out.writeString(mVolTitle);
		out.writeString(mVolTitleKana);
		out.writeInt(mSize);
		out.writeString(mVersion);
		out.writeString(mUrl);
		out.writeInt(mDevice);
		out.writeInt(mRType);
		out.writeString(mAuthorName);
		out.writeString(mAuthorNameKana);
		out.writeInt(mDLFlag);
		out.writeString(mDLDate);
		out.writeString(mNextGoodsId);
		out.writeString(mNextGoodsUrl);
		out.writeString(mOrderId);
		out.writeString(mPurchaseDate);
		out.writeString(mDLAvailable);
		out.writeString(mEndOn);
		out.writeString(mCKData);
		out.writeString(mDLInfo);
		out.writeString(mInsertDate);
		out.writeString(mUpdateDate);
		out.writeString(mAddDate);
		out.writeTypedList(mDownloadInfo);
			
	}
	
	/**
	 * Android uses CREATOR to rebuild single items and arrays. It always builds a BookManageItem,
	 * even when a subclass instance was written.
	 */
	public static final Parcelable.Creator<BookManageItem> CREATOR = new Parcelable.Creator<BookManageItem>() {
	    public BookManageItem createFromParcel(Parcel in) {
	        return new BookManageItem(in);
	    }

	    public BookManageItem[] newArray(int size) {
	        return new BookManageItem[size];
	    }
	}; 	
	
	
	private BookManageItem(Parcel in) {
		// Reads in exactly the order writeToParcel wrote. Ints and strings are interleaved, so one
		// mismatch shifts every value after it.
		mBookId = in.readString();
		mBookKind = in.readString();
		mBookFileName = in.readString();
		mThumbFileName = in.readString();
		mShopId = in.readString();
		mGoodsId = in.readString();
		mPackageType = in.readInt();
		mPackageId = in.readString();
		mTitle = in.readString();
		mTitleKana = in.readString();
		mVol = in.readString();
		mVolNum = in.readInt();
		mVolTitle = in.readString();
		mVolTitleKana = in.readString();
		mSize = in.readInt();
		mVersion = in.readString();
		mUrl = in.readString();
		mDevice = in.readInt();
		mRType = in.readInt();
		mAuthorName = in.readString();
		mAuthorNameKana = in.readString();
		mDLFlag = in.readInt();
		mDLDate = in.readString();
		mNextGoodsId = in.readString();
		mNextGoodsUrl = in.readString();
		mOrderId = in.readString();
		mPurchaseDate = in.readString();
		mDLAvailable = in.readString();
		mEndOn = in.readString();
		mCKData = in.readString();
		mDLInfo = in.readString();
		mInsertDate = in.readString();
		mUpdateDate = in.readString();
		mAddDate = in.readString();
		mDownloadInfo = in.createTypedArrayList(DownloadInfo.CREATOR);
	}



	public void setDownloadWaiting(boolean b) {
		mIsDownloadWaiting=b;
	}
	public boolean isDownloadWaiting() {
		return mIsDownloadWaiting;
	}
	
	/**
	 * Stored as given, with no clamping to a 0 to 100 range.
	 */
	public void setDownloadPercent(int downloadPercent) {
		mDownloadPercent = downloadPercent;
	}
	public int getDownloadPercent() {
		 return mDownloadPercent;
	}
	/**
	 * ステタスを設定する.
	 */
	public void setStatus(int status) {
		// No range check; any int is kept, including values decideStatus never returns.
		mStatus=status;
	}
	/**
	 * ステタスを取得する。
	 */
	public int getStatus() {
		return mStatus;
	}
	/**
	 * ダウンロード状態を判定する。
	 * 0:最新版ダウンロード済み 1:バージョン不一致 2:部分バージョンのみ不一致 3:一部ダウンロード済み 4:未ダウンロード
	 */
	public int decideStatus(String UID) {
		// Starts at 0, the same code that package books get.
		int curStatus=0;
		if(mPackageType==1||mPackageType==4) {// パッケージ本の場合
			curStatus=0;
		}else {// パッケージでもない場合、1.ダウンロード済みか判断する。
			// Searches the book directory for this user and shop for the goods id. A non-null
			// result is taken as the version of the downloaded file, and null means no downloaded
			// book was found.
			String bookDirectory = Const.FilePath.getBookDirectory(UID, mShopId);
			String fileVersion = Utility.CommonMethod.confirmBookDownloaded(bookDirectory, mGoodsId);
			if(fileVersion!=null) {
				XVersion fileVer = new XVersion(fileVersion);
				XVersion curVer = new XVersion(mVersion);
				if(fileVer!=null) {
					
					// If the full comparison is equal, the result is 0. If it differs but the
					// plain CompareTo still reports equal, only a partial version part differs,
					// giving 2. Any other difference gives 1.
					if (fileVer.FullCompareTo(curVer) == 0) {
						curStatus=0;
					} else if (fileVer.CompareTo(curVer) == 0) {
						curStatus=2;
					} else {
						curStatus=1;
					}
				}
			}else {
				// With no downloaded book, a file or folder named after the goods id under the
				// temp directory marks a partial download (3). Without it, the result is not
				// downloaded (4).
				String tempDirectory = Const.FilePath.getTempDirectory(UID, mShopId)+"/"+mGoodsId;
				File tempFile = new File(tempDirectory);
				if(tempFile.exists()) {
					curStatus=3;
				}else {
					curStatus=4;
				}
			}
		}
		// The code is only returned and mStatus is left unchanged, so call setStatus to keep it.
		return curStatus;
	}
	
}
