/*
 * Carries the identity of one book to download, a goods ID and a shop ID, with flags and optional
 * BookManageItem and DistributionInfo objects. The IDs are either passed in or copied once from a
 * BookManageItem, and each field has its own setter, so the IDs and the held item can drift apart.
 * equals matches another DownloadBookInfo by goods and shop ID, or a BookManageItem by the held
 * item's IDs, and ignores every flag.
 */
package jp.norvemex.sysalor.downloadservice;

import jp.norvemex.sysalor.model.BookManageItem;
import jp.norvemex.sysalor.model.DistributionInfo;

/**
 * Book information for the download service.
 * 
 */
public class DownloadBookInfo
{

    private String mGoodsId        = null;

    /**
     * Stays null after the bookshelf constructor; a null here throws NullPointerException in
     * equals once the goods IDs match.
     */
    private String mShopId         = null;

    private boolean        publicFlg = false;

    private boolean        updateFlg = false;

    /**
     * Both default to false and are set only by the four-argument constructor or their setters.
     */
    private boolean mStreaming = false;
    private boolean mProgressive = false;

    /**
     * May be null, in which case a BookManageItem argument never equals this object.
     */
    private BookManageItem mBookManageItem = null;

    private DistributionInfo mDistributionInfo = null;

    /**
     * Constructor.
     * 
     * @param goods_id
     *            BookID.
     * @param bookshelf_id
     *            BookshelfID.
     */
    public DownloadBookInfo(String goods_id, int bookshelf_id, boolean publicFlg, boolean updateFlg,
                            boolean refereeingFlg)
    {
        mGoodsId = goods_id;
        this.publicFlg = publicFlg;
        this.updateFlg = updateFlg;
    }

    /**
     * Constructor.
     * 
     * @param goods_id
     *            BookID.
     * @param shop_id
     *            shop ID.
     */
    public DownloadBookInfo(String goods_id, String shop_id)
    {
        mGoodsId = goods_id;
        mShopId = shop_id;
    }

    /**
     * コピーコンストラクタ
     * 
     * @param   src コピー元情報
     */
    public DownloadBookInfo(DownloadBookInfo src)
    {
        mGoodsId = src.mGoodsId;
        mShopId = src.mShopId;
        publicFlg = src.publicFlg;
        updateFlg = src.updateFlg;
        mStreaming = src.mStreaming;
        mProgressive = src.mProgressive;
        // The item and distribution objects are shared with src, not duplicated, so changes made
        // through either copy show in both.
        mBookManageItem = src.mBookManageItem;
        mDistributionInfo = src.mDistributionInfo;
    }

    public DownloadBookInfo(BookManageItem bookManageItem) 
    {
        mBookManageItem = bookManageItem;
        // bookManageItem must not be null; its IDs are read once here and are not refreshed if the
        // item changes later.
        mGoodsId = mBookManageItem.getGoodsId();
        mShopId = mBookManageItem.getShopId();
    }

    /**
     * Constructor.
     * 
     */
    public DownloadBookInfo(BookManageItem bookManageItem, DistributionInfo distributionInfo, Boolean isStreaming, Boolean isProgressive)
    {
        mBookManageItem = bookManageItem;
        mGoodsId = mBookManageItem.getGoodsId();
        mShopId = mBookManageItem.getShopId();
        mDistributionInfo = distributionInfo;
        // Unboxing a null Boolean here throws NullPointerException.
        mStreaming = isStreaming;
        mProgressive = isProgressive;
    }
    
    /**
     * Set BookID.
     * 
     * @param goods_id
     *            BookID.
     */
    public void setGoodsId(String goods_id)
    {
        mGoodsId = goods_id;
    }

    /**
     * Get BookID.
     * 
     * @return BookID.
     */
    public String getGoodsId()
    {
        return mGoodsId;
    }

    /**
     * Get BookID string.
     * 
     * @return BookID string.
     */
    public String getGoodsIdString()
    {
        String book_id = "";

        // A null goods ID yields the text "null", not null.
        book_id = String.valueOf(mGoodsId);

        return book_id;
    }

    public void setShopId(String shop_id)
    {
        mShopId = shop_id;
    }

    public String getShopId()
    {
        return mShopId;
    }

    public void setPublicFlg(boolean publicFlg)
    {
        this.publicFlg = publicFlg;
    }

    public boolean getPublicFlg()
    {
        return publicFlg;
    }

    public void setUpdateFlg(boolean updateFlg)
    {
        this.updateFlg = updateFlg;
    }

    public boolean getUpdateFlg()
    {
        return updateFlg;
    }

    public void setBookManageItem(BookManageItem bookManageItem)
    {
        // Leaves mGoodsId and mShopId unchanged, so they may no longer match the new item.
        mBookManageItem = bookManageItem;
    }

    public BookManageItem getBookManageItem()
    {
        return mBookManageItem;
    }

    public void setDistributionInfo(DistributionInfo distributionInfo)
    {
        mDistributionInfo = distributionInfo;
    }

    public DistributionInfo getDistributionInfo()
    {
        return mDistributionInfo;
    }

    public void setStreaming(boolean streaming)
    {
        mStreaming = streaming;
    }

    public boolean isStreaming()
    {
        return mStreaming;
    }

    public void setProgressive(boolean progressive)
    {
        mProgressive = progressive;
    }

    public boolean isProgressive()
    {
        return mProgressive;
    }

    /**
     * 一致チェック処理
     * 
     * @param obj
     *            比較対象情報
     * @return 比較結果
     */
    @Override
    public boolean equals(Object obj)
    {
        boolean ret = true;

        // Branches run in order and only the last one clears ret. Example: this has goods "A" and
        // shop "S"; a DownloadBookInfo with "A", "S" and different flags is equal, while one with
        // "A", "T" is not. This object's IDs are dereferenced, so they must be non-null; null IDs
        // on the argument simply fail the match.
        if (this == obj)
        {
            // 同一の場合は処理終了
        }
        else if ((obj instanceof BookManageItem)
                && (getBookManageItem() != null)
                && (getBookManageItem().getGoodsId().equals(((BookManageItem) obj).getGoodsId()))
                && (getBookManageItem().getShopId().equals(((BookManageItem) obj).getShopId())) )
        {
            // BookManageItem同士の場合は文字列で比較
        }
        else if ((obj instanceof DownloadBookInfo)
                && (getGoodsId().equals(((DownloadBookInfo) obj).getGoodsId()))
                && (getShopId().equals(((DownloadBookInfo) obj).getShopId())))
        {
            // DownloadBookInfo同士の場合は文字列で比較
        }
        else
        {
            // Reached for null, for other types and for unequal IDs.
            ret = false;
        }
        return ret;
    }

}
