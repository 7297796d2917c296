/*
 * Holds a flat set of per-book values (IDs, package type and ID, a read count, resume and bookmark
 * strings and date strings) behind plain getters and setters, with no validation, parsing or
 * derived state. Unlike the model classes beside it, it does not extend ModelBase and has no
 * fromResponse parser, so whatever code fills it must set each field itself. Unset strings stay
 * null and unset ints stay 0.
 */
package jp.norvemex.sysalor.model;

public class BookHistoryItem {
	
	private String	mBookId;
	
	private String	mShopId;
	
	private int		mPackageType;
	
	private String	mPackageId;
	
	private int		mRType;
	
	/**
	 * Dates are kept as raw strings with no format enforced here, so comparing or sorting them
	 * depends on what the caller stores.
	 */
	private String	mReadDate;
	
	/**
	 * Plain counter with no bounds; setReadCount accepts any int, including negatives.
	 */
	private int		mReadCount;
	
	/**
	 * Stored as opaque strings; nothing here parses or checks them.
	 */
	private String	mResumeInfo;
	
	private String	mBookmarkInfo;
	
	private String	mInsertDate;
	
	private String	mUpdateDate;
	
	public String getBookId()
	{
		return mBookId;
	}
	
	public void setBookId(String bookId)
	{
		mBookId = bookId;
	}
	
	public String getShopId()
	{
		return mShopId;
	}
	
	public void setShopId(String shopId)
	{
		mShopId = shopId;
	}
	
	public int getPackageType()
	{
		return mPackageType;
	}
	
	public void setPackageType(int packageType)
	{
		mPackageType = packageType;
	}
	
	public String getPackageId()
	{
		return mPackageId;
	}
	
	public void setPackageId(String packageId)
	{
		mPackageId = packageId;
	}
	
	public int getRType()
	{
		return mRType;
	}
	
	public void setRType(int rType)
	{
		mRType = rType;
	}
	
	public String getReadDate()
	{
		return mReadDate;
	}
	
	public void setReadDate(String readDate)
	{
		mReadDate = readDate;
	}
	
	public int getReadCount()
	{
		return mReadCount;
	}
	
	public void setReadCount(int readCount)
	{
		mReadCount = readCount;
	}
	
	public String getResumeInfo()
	{
		return mResumeInfo;
	}
	
	public void setResumeInfo(String resumeInfo)
	{
		mResumeInfo = resumeInfo;
	}
	
	public String getBookmarkInfo()
	{
		return mBookmarkInfo;
	}
	
	public void setBookmarkInfo(String bookmarkInfo)
	{
		mBookmarkInfo = bookmarkInfo;
	}
	
	public String getInsertDate()
	{
		return mInsertDate;
	}
	
	public void setInsertDate(String insertDate)
	{
		mInsertDate = insertDate;
	}
	
	public String getUpdateDate()
	{
		return mUpdateDate;
	}
	
	public void setUpdateDate(String updateDate)
	{
		mUpdateDate = updateDate;
	}
}
