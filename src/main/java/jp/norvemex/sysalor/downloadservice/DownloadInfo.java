/*
 * Describes one downloadable file by bucket name and key, plus a file name and relative path
 * derived from the key and an integer download status. setKey fills the name and path from the
 * key, and getImageFilePath applies the same path rule to any key without needing an instance. As
 * a Parcelable it passes between Android components through CREATOR, so writeToParcel and the
 * Parcel constructor must handle the five fields in the same order.
 */
package jp.norvemex.sysalor.downloadservice;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

import jp.norvemex.sysalor.util.Utility;

/**
 * Download file information for the download service.
 * 
 */
public class DownloadInfo implements Parcelable
{

    private String     mBucketName   = null;

    private String     mKey          = null;

    private String     mFileName = null;

    private String     mFilePath = null;

    /**
     * Defaults to 0; this class stores the value but gives no meaning to any number.
     */
    private int        mIsDownloaded = 0;

    /**
     * Constructor.
     */
    public DownloadInfo()
    {
    }
    
    public static final Parcelable.Creator<DownloadInfo> CREATOR = new Parcelable.Creator<DownloadInfo>() {
        @Override
        public DownloadInfo createFromParcel(Parcel in) {
            return new DownloadInfo(in);
        }

        @Override
        public DownloadInfo[] newArray(int size) {
            return new DownloadInfo[size];
        }
    };    
    
    /**
     * Reads fields in exactly the order writeToParcel writes them; if one is reordered, the other
     * must follow.
     */
    private DownloadInfo(Parcel in) {
        mBucketName = in.readString();
        mKey = in.readString();
        mFileName = in.readString();
        mFilePath = in.readString();
        mIsDownloaded = in.readInt();
    }
    
    /**
     * Get bucket name.
     * 
     * @return Bucket name.
     */
    public String getBucketName()
    {
        return mBucketName;
    }

    /**
     * Set bucket name.
     * 
     * @param name
     *            Bucket name.
     */
    public void setBucketName(String name)
    {
        mBucketName = name;
    }

    /**
     * Get key.
     * 
     * @return Key.
     */
    public String getKey()
    {
        return mKey;
    }
    
    /**
     * Set key.
     * 
     * @param key
     *            Key.
     */
    public void setKey(String key)
    {
        // A null key throws NullPointerException from new File.
        mKey = key;

        // ファイル名を設定
        File file = new File(key);
        mFileName = file.getName();
        
        // ファイルパスを設定
        int index = key.indexOf("/");
        // Example: key "a/b/c/d.jpg" gives name "d.jpg" and, after the two cuts, path "b/c/d.jpg"
        // and then "c/d.jpg". With no slash left, indexOf returns -1 and substring(0) keeps the
        // whole string.
        mFilePath = key.substring(index + 1);

        index = mFilePath.indexOf("/");
        mFilePath = mFilePath.substring(index + 1);
    }
    
    /**
     * Get image file path from key.
     * 
     * @return Image file path.
     */
    public static String getImageFilePath(String key)
    {
        String path = "";
        // ファイルパスを取得
        if (Utility.isNullOrEmpty(key))
        {
            path = "";
        }
        else
        {
            // Same two-segment cut as setKey, so "a/b/c.png" becomes "c.png".
            int index = key.indexOf("/");
            path = key.substring(index + 1);

            index = path.indexOf("/");
            path = path.substring(index + 1);
        }

        return path;
    }
    
    public String getFileName()
    {
        return mFileName;
    }

    public String getFilePath()
    {
        return mFilePath;
    }

    /**
     * setFileName and setFilePath replace the values setKey derived without touching mKey.
     */
    public void setFileName(String fileName)
    {
        mFileName = fileName;
    }

    public void setFilePath(String filePath)
    {
        mFilePath = filePath;
    }
    
    /**
     * Get mIsDownloaded
     * 
     * @return Download status
     */
    public int getIsDownloaded()
    {
        return mIsDownloaded;
    }
    
    /**
     * Set mIsDownloaded .
     * 
     * @param isDownloaded
     *            Download status
     */
    public void setIsDownloaded(int isDownloaded)
    {
        mIsDownloaded = isDownloaded;
    }
    
    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mBucketName);
        out.writeString(mKey);
        out.writeString(mFileName);
        out.writeString(mFilePath);
        out.writeInt(mIsDownloaded);
    }
}
