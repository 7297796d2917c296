/*
 * Opens a zip-packaged book, finds its package document through META-INF/container.xml, and builds
 * a content-info object (YPubContentInfo, or RMCpubContentsInfo when the package text is passed
 * in) that supplies the spine order, manifest hrefs and per-file encryption markers. Every entry
 * read goes through getFileInZip, or getFileInTemp in temp mode, and then through decryptFile,
 * which for markers "1" and "2" applies AES and then raw inflate, and returns the bytes unchanged
 * otherwise. Manifest hrefs are resolved against the package document path by getFullPath. The
 * page methods then report status codes and decode page bitmaps, which also update mPageWidth and
 * mPageHeight. Constructors must set mContainerXml before any page path is built. mYPubContentInfo
 * is still null during the first reads, so container.xml and the package document come back only
 * BOM-stripped.
 */
package jp.norvemex.sysalor.comicviewer.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.Log;
import android.util.Xml;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import jp.norvemex.sysalor.MainApplication;
import jp.norvemex.sysalor.bookshelf.R;
import jp.norvemex.sysalor.comicviewer.util.Const;
import jp.norvemex.sysalor.comicviewer.util.FileIO;
import jp.norvemex.sysalor.comicviewer.util.Utility;
import jp.norvemex.sysalor.comicviewer.util.YErrorException;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.util.Zip4jUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlPullParser;

/**
 * YPubファイルを管理するクラス
 */
public class YPubManager {
	/**
	 * When true, getFile and the page checks read loose files under
	 * MainApplication.getRootPathimj() instead of the archive; only the six-argument constructor
	 * sets it, and only for a non-zero status.
	 */
	private boolean mTempMode = false;
	/**
	 * Selects which of two error numbers is attached when parsing fails; only the three- and
	 * four-argument constructors set it, so in the other two it keeps its false initial value.
	 */
	private boolean mUserBookFlg = false;
	/** PUB本体パス */
	private String mYPubFilePath;
	
	private String mYId;
    /** PUB本体サイズ */
    private String mYPubFilesize;
    /** manifestListを管理するクラス */
    public CommonContentsInfo mYPubContentInfo;

    /**
     * Result of getContentsFilePath; its FullPath is the base that every manifest href is resolved
     * against, so it must be assigned before any page path is built.
     */
    private ContentsFile mContainerXml;
    private final String mContainerPath = "META-INF/container.xml";
    
    /**
     * Opened lazily by the first getFileInZip or getFileInZipshadow call and then reused;
     * getFileTimeInZip opens its own separate instance instead.
     */
    private ZipFile mZipFile = null;
    
    /** ページめくりの方向 */
    private String mPageProgressionDirection;
    /**
     * Tested against "2" by movePage, which then allows one page past an even page count; copied
     * from the content info by the five- and six-argument constructors.
     */
    private String mStartPageSpread;
    private boolean mOneImagePerPage;
    
    private Context mContext;
    
    /**
     * Size of the last bitmap decoded by getPageImageData or getPageshadowImageData;
     * loadshadowData resets both to 0 when a shadow image fails to load.
     */
    public int mPageWidth;
    public int mPageHeight;
    /**
     * Shared by all instances because it is static; it is rebuilt with RGB_565 before each decode
     * and set back to null afterwards.
     */
    private static BitmapFactory.Options opt;//decodeのオプション
    
    /**
     * One-based page number; the five- and six-argument constructors start it at 1, and movePage
     * clamps every later value.
     */
    private int mCurrentPageNo;
	/**
	 * Set by the constructors that take the package text; in this mode a page's manifest entry is
	 * itself the image, and a page without an href gets status 3.
	 */
	private boolean isRMCpub = false;

    
    public int getmCurrentPageNo() {
		return mCurrentPageNo;
	}

	public void setmCurrentPageNo(int mCurrentPageNo) {
		this.mCurrentPageNo = mCurrentPageNo;
	}

    /**
     * When this is true, the constructors call loadshadowData right after building the content
     * info.
     */
    public boolean isOmfContents(){
    	return mYPubContentInfo.isOmfContents();
    }

	public String getYId() {
		return mYId;
	}
    public void setPageProgressionDirection(String pageProgressionDirection){
    	mPageProgressionDirection=pageProgressionDirection;
    }
    public String getPageProgressionDirection(){
    	return mPageProgressionDirection;
    }
    public void setStartPageSpread(String startPageSpread){
    	mStartPageSpread=startPageSpread;
    }
    public String getStartPageSpread(){
    	return mStartPageSpread;
    }
    public void setOneImagePerPage(boolean oneImagePerPage){
    	mOneImagePerPage=oneImagePerPage;
    }
    public boolean isOneImagePerPage(){
    	return mOneImagePerPage;
    }

    /**
     * コンストラクタ(旧コンストラクタ)<br>
     * @param Context context コンテキスト
     * @param String yid 商品ID
     * @param String filepath コンテンツ名
     */
    public YPubManager(Context context,String yid,String filepath) throws YErrorException {

    	mContext = context;

    	mYId = yid;
    	mYPubFilePath = filepath;
    	mUserBookFlg = true;
        // container.xml is read first to locate the package document; that document and
        // encryption.xml are then read while mYPubContentInfo is still null, so getFileInZip only
        // strips a BOM instead of decrypting.
        mContainerXml = getContentsFilePath();
        String contentsOpfData = getTextFileInZip(mContainerXml.FullPath);
        String encontentsOpfData = getTextFileInZip("META-INF/encryption.xml");
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
        try {
            // This constructor does not copy page direction, start spread or the one-image flag
            // from the content info, and it leaves mCurrentPageNo at 0.
            this.mYPubContentInfo = new YPubContentInfo(contentsOpfData, encontentsOpfData);
        } catch (Exception e) {
        	YErrorException ex = new YErrorException(e);
        	ex.setErrorNumber(mContext, "0116");
        	throw ex;
        }
    }

    /**
     * The package document text is supplied by the caller, so only container.xml is read from the
     * archive here; shadow images are loaded when the content is marked OMF.
     */
    public YPubManager(Context context,String yid,String filepath,String contentsOpfData) throws YErrorException {

    	mContext = context;

    	mYId = yid;
    	mYPubFilePath = filepath;
    	mUserBookFlg = true;
        mContainerXml = getContentsFilePath();
        isRMCpub = true;
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
        try {
            this.mYPubContentInfo = new RMCpubContentsInfo(contentsOpfData);
            if(mYPubContentInfo.isOmfContents()){
                loadshadowData();
            }
        } catch (Exception e) {
        	YErrorException ex = new YErrorException(e);
        	ex.setErrorNumber(mContext, "0116");
        	throw ex;
        }
    }
    /**
     * コンストラクタ<br>
     * @param Context context コンテキスト
     * @param String filename コンテンツ名
     * @param String yid 商品ID
     * @param String userkey 個別鍵
     * @param int status 状態
     */
    public YPubManager(Context context,String filename,String yid,String userkey,int status) throws YErrorException {

    	mContext = context;

    	mYId = yid;
    	mYPubFilePath = filename;
    	
    	try {

			File file = new File(mYPubFilePath);

			// Size in megabytes, with integer division done before the conversion to double, so it
			// is truncated: 5,500,000 bytes gives 5,500,000/1024 = 5371, then 5371/1024 = 5, which
			// yields "5.0".
			mYPubFilesize = Double.toString(file.length()/1024/1024);

		} catch (Exception e) {

			e.printStackTrace();

		}
        // The container path must be known before the package document can be read; the layout
        // fields below are copied only after the content info has been built successfully.
        mContainerXml = getContentsFilePath();
        String contentsOpfData = getTextFileInZip(mContainerXml.FullPath);
        String encontentsOpfData = getTextFileInZip("META-INF/encryption.xml");
        try {
            this.mYPubContentInfo = new YPubContentInfo(contentsOpfData, encontentsOpfData);
            if(mYPubContentInfo.isOmfContents()){
                loadshadowData();
            }
        } catch (Exception e) {
        	YErrorException ex = new YErrorException(e);
        	if(mUserBookFlg){
            	ex.setErrorNumber(mContext, "0116");
        	}else{
            	ex.setErrorNumber(mContext, "0115");
        	}
        	throw ex;
        }
    	// Copies the layout settings into fields so that movePage can read them directly; the
    	// public setters can override them later.
    	mPageProgressionDirection = mYPubContentInfo.getPageProgressionDirection();
    	mStartPageSpread = mYPubContentInfo.getStartPageSpread();
    	mOneImagePerPage = mYPubContentInfo.isOneImagePerPage();
        mCurrentPageNo = 1;
    }
    
    public YPubManager(Context context,String filename,String yid,String userkey,int status,String contentsOpfData) throws YErrorException {

    	mContext = context;

    	mYId = yid;
    	mYPubFilePath = filename;

    	// A non-zero status switches to temp mode, where pages are read from loose files and the
    	// archive size is not computed.
    	if(status != 0) mTempMode = true;
    	else{
        	try {        		
    			File file = new File(mYPubFilePath);
    			mYPubFilesize = Double.toString(file.length()/1024/1024);
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
        // container.xml is still read from the archive even in temp mode, because
        // getContentsFilePath always goes through getFileInZip.
        mContainerXml = getContentsFilePath();
        
        try {
            this.mYPubContentInfo = new RMCpubContentsInfo(contentsOpfData);
            if(mYPubContentInfo.isOmfContents()){
                loadshadowData();
            }
        } catch (Exception e) {
        	YErrorException ex = new YErrorException(e);
        	if(mUserBookFlg){
            	ex.setErrorNumber(mContext, "0116");
        	}else{
            	ex.setErrorNumber(mContext, "0115");
        	}
        	throw ex;
        }
    	mPageProgressionDirection = mYPubContentInfo.getPageProgressionDirection();
    	mStartPageSpread = mYPubContentInfo.getStartPageSpread();
    	mOneImagePerPage = mYPubContentInfo.isOneImagePerPage();
        mCurrentPageNo = 1;
        isRMCpub = true;
    }

    public String getmYPubFilesize() {
        return mYPubFilesize;
    }

    /**
     * コンテンツのRootフォルダの取得
     * @return コンテンツのRootフォルダ
     */
    public String getContentsRootPath(){
        // The directory part of the package document path, or "" when that path has no slash;
        // getFirstPageHash joins hrefs to it with "/".
        return this.mContainerXml.AbsolutePath;
    }

    /**
     * ルートファイルのフルパスの取得
     * @return ルートファイルのフルパス
     */
    public String getContainerXmlFullPath(){
        return this.mContainerXml.FullPath;
    }
    /**
     * 現在のページ取得
     * @return 現在のページ
     */
    public int getCurrentPageNo(){
    	return mCurrentPageNo;
    }
    /**
     * ページの移動<br>
     * @param int pageno ページ番号
     */
    public boolean movePage(int pageno, boolean portrait){
    	// Clamps the target to 1..pageCount, with one exception: when the start spread is "2" and
    	// the count is even, pageCount+1 is accepted. For a count of 10, target 11 stays 11 and
    	// target 12 becomes 10; for a count of 9, target 10 becomes 9.
    	int oldpageno = mCurrentPageNo;
    	mCurrentPageNo = pageno;
    	if(pageno < 1 )mCurrentPageNo = 1;
    	if(mStartPageSpread.equalsIgnoreCase("2")){
    		if(mYPubContentInfo.getPageCount()%2 == 0){
    			if(mYPubContentInfo.getPageCount() + 1 < pageno)mCurrentPageNo = mYPubContentInfo.getPageCount();
    		}else{
    			if(mYPubContentInfo.getPageCount() < pageno)mCurrentPageNo = mYPubContentInfo.getPageCount();
    		}
    	}else{
    		if(mYPubContentInfo.getPageCount() < pageno)mCurrentPageNo = mYPubContentInfo.getPageCount();
    	}
        
    	boolean ret = false;
    	// In landscape with an even target, a move inside the same two-page spread is not reported
    	// as a change. With spread "1" (compared by reference), going from 5 to 4 sets oldpageno
    	// to 4; with spread "2", going from 3 to 4 does the same. Either way the method returns
    	// false.
    	if(!portrait &&  mCurrentPageNo%2 == 0){
    		if(mStartPageSpread == "1" && oldpageno-1 == mCurrentPageNo){
    			oldpageno--;
    		}else if(mStartPageSpread == "2" && oldpageno+1 == mCurrentPageNo){
    			oldpageno++;
    		}
    	}
        if(oldpageno !=  mCurrentPageNo) ret = true;
    	return ret;
    }
    /**
     * ページの移動(戻す)<br>
     */
    public boolean movePrevPage(boolean portrait){
    	// From page 1 the target 0 is clamped back to 1, so the result is false.
    	return movePage(mCurrentPageNo - 1, portrait);
    }
    
    /**
     * ページの移動(次へ)<br>
     */
    public boolean moveNextPage(boolean portrait){
    	// On the last page the target is clamped back, so the result is false, apart from the
    	// extra page allowed with spread "2" and an even count.
    	return movePage(mCurrentPageNo + 1, portrait);
    }

    /**
     * 指定ページのURLを返す
     */
    public String getPageUrl(int pageno){
        // pageno is one-based while getPageItem takes a zero-based index, hence pageno-1 below; a
        // number past the count yields "".
        if(mYPubContentInfo.getPageCount() < pageno) return "";

    	// The href is resolved against the package document path; for example "OEBPS/content.opf"
    	// with "p1.xhtml" gives "OEBPS/p1.xhtml".
    	return getFullPath(mContainerXml.FullPath, mYPubContentInfo.getManifestItemHref(mYPubContentInfo.getPageItem(pageno-1)));
    }
    /**
     * 最後のページのか判定<br>
     */
    public boolean isLastPage(){
    	boolean ret = false;
    	// True only when the current page equals the count exactly; the extra page that movePage
    	// allows with spread "2" lies beyond it and gives false.
    	if(mCurrentPageNo == mYPubContentInfo.getPageCount())ret = true;
    	return ret;
    }
    /**
     * アーカイブ内のendoceURIの内容を取得<br>
     * @param String filecontentpath コンテンツへのアクセス
     * @return String 文字列
     * @throws YErrorException 例外
     */
    public String getTextFileInZip(String fileContentpath) throws YErrorException{
    	String ret = "";
   		// Decodes with the platform default charset; the bytes have already been decrypted or
   		// BOM-stripped by getFileInZip.
   		ret =new String(this.getFileInZip(fileContentpath));
    	return ret;
    }

    /**
     * アーカイブまたは一時フォルダ内のファイルの内容を取得<br>
     * @param String filecontentpath コンテンツへのアクセス
     * @return byte[] ファイルの内容
     * @throws Exception 例外
     */
    public byte[] getFile(String fileContentpath) throws Exception{
    	byte[] data = null;
    	// Temp mode reads loose files; otherwise the entry is read from the archive. In both cases
    	// the bytes pass through decryptFile.
    	if(mTempMode) data = getFileInTemp(fileContentpath);
    	else data = getFileInZip(fileContentpath);
    	return data;
    }

    /**
     * 一時フォルダ内のファイルの内容を取得<br>
     * @param String filecontentpath コンテンツへのアクセス
     * @return byte[] ファイルの内容(存在しない場合はnull)
     * @throws Exception 例外
     */
    public byte[] getFileInTemp(String fileContentpath) throws Exception{
    	
    	byte[] data = null;
		
       	String pageFileRelativePath = fileContentpath;
    	// The relative path is appended to the root directory without being resolved; the same
    	// string is then the encryption lookup key in decryptFile. The method returns null when
    	// the file does not exist.
    	String pageFilePath = MainApplication.getRootPathimj() + File.separator +
    		pageFileRelativePath;
        File pageFile = new File(pageFilePath);
    	if(pageFile.exists()){
	    	byte[] src = FileIO.readFile(pageFilePath);
	    	byte[] decripted = decryptFile(fileContentpath,src);
	    	data = decripted;
    	}
    	return data;
    }

    /**
     * -17, -69 and -65 are the signed byte values of EF BB BF, the UTF-8 byte order mark. A null
     * or shorter array throws inside the try, the exception is swallowed, and src is returned as
     * given.
     */
    public byte[] RemoveUtf8Bom(byte[] src){
    	byte[] dst = null;
        try {
        	if (-17 == (src[0]) && -69 == (src[1]) && -65 == (src[2])) {
        	    dst = new byte[src.length-3];
        	    System.arraycopy(src, 3, dst, 0, src.length-3);
        	    src = dst;
        	}
		} catch (Exception e) {
		}
    	return src;
    }
    /**
     * アーカイブ内のendoceURIの内容を取得<br>
     * @param String filecontentpath コンテンツへのアクセス
     * @return byte[] ファイルの内容
     * @throws YErrorException 例外
     */
    public byte[] getFileInZip(String fileContentpath) throws YErrorException{
		// Copies the entry into memory in 80 KiB chunks. A missing entry leaves the buffer empty,
		// and that empty array still goes on to BOM removal or decryption. Any failure, including
		// opening the archive, is logged with both paths and rethrown as YErrorException "E1501".
		final int BUFF_SIZE = 80 * 1024;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
	    try {
	    	if(mZipFile == null){
		       	mZipFile	= new ZipFile(mYPubFilePath);
	    	}
	        FileHeader fileHeader = null;
	    	fileHeader = mZipFile.getFileHeader(fileContentpath);
	     	if (fileHeader != null) {
		        InputStream is = mZipFile.getInputStream(fileHeader);
		        OutputStream os = new BufferedOutputStream(b);
		        byte[] buff = new byte[BUFF_SIZE];
		        try {
		            int c;
		            while (true) {
		                c = is.read(buff);
		                if (c == -1) {
		                    break;
		                }
		                os.write(buff, 0, c);
		            }
		        } catch (IOException e) {
		            throw e;
		        } finally {
		            // Flushing the BufferedOutputStream here is needed before b.toByteArray() sees
		            // all the bytes; the nested finally closes the input stream even if the flush
		            // or close throws.
		            if (os != null) {
		                try {
		                    os.flush();
		                    os.close();
		                } catch (IOException e) {
		                    throw e;
		                } finally {
		                    is.close();
		                }
		            }
		        }
	     	}
	     	byte[] decripted;
	     	if(mYPubContentInfo == null){
	        	decripted = RemoveUtf8Bom(b.toByteArray());
	     	}else{
	        	decripted = decryptFile(fileContentpath,b.toByteArray());
	     	}
        	return decripted;

	    } catch (Exception e1) {
			YErrorException ex = new YErrorException(e1);
	    	ex.setErrorNumber(mContext, "E1501");
			Log.d("filepath error",fileContentpath + " " + mYPubFilePath);
	    	throw ex;
	    }
    }
    /**
     * Returns -1 when the entry is absent; otherwise the entry's DOS timestamp is converted to
     * Java milliseconds.
     */
    public long getFileTimeInZip(String fileContentpath) throws YErrorException{
	    try {
	    	ZipFile zipFile = new	ZipFile(mYPubFilePath);
	    	FileHeader fileHeader = zipFile.getFileHeader(fileContentpath);
	    	long filedate = -1;
	     	if (fileHeader != null) {
	     		filedate = Zip4jUtil.dosToJavaTme(fileHeader.getLastModFileTime());
	     	}
	    	return filedate;
	    } catch (Exception e1) {
			YErrorException ex = new YErrorException(e1);
	    	ex.setErrorNumber(mContext, "E1501");
	    	throw ex;
	    }
    }
    /**
     * Walks the spine until the first page whose encryption marker is "2" and returns that entry's
     * modification time; if no page has that marker, the last page checked is used.
     */
    public Date getUserKeyFileTime() throws YErrorException{
    	
    	String filepath = null;
		for(int i = 0;i < mYPubContentInfo.getPageCount();i++){
			String id =  mYPubContentInfo.getPageItem(i);
	        filepath = mYPubContentInfo.getManifestItemHref(id);
	        filepath = getFullPath(mContainerXml.FullPath, filepath);
			if(mYPubContentInfo.getEncryptionItem(filepath).equals("2")) break;
		}
    	try {
    		return new Date(getFileTimeInZip(filepath));
		} catch (YErrorException e) {
			throw e;
		}
    }
    /**
     * Collects spine ids in order up to, but not including, the first page marked "2"; markers 1,
     * 1, 2, 1 give the first two ids.
     */
    public void setPublicPages(){
    	ArrayList<String> pagelist = new ArrayList<String>();
    	String id = null;
		for(int i = 0;i < mYPubContentInfo.getPageCount();i++){
			id =  mYPubContentInfo.getPageItem(i);
	        String filepath = mYPubContentInfo.getManifestItemHref(id);
	        filepath = getFullPath(mContainerXml.FullPath, filepath);
			if(mYPubContentInfo.getEncryptionItem(filepath).equals("2")) break;
			pagelist.add(id);
		}
		mYPubContentInfo.setPublicPageList(pagelist);
    }

	/**
	 * Manifest ids tried in order by loadshadowData; the id at index i is stored under
	 * Const.SHADOW_DATA[i].
	 */
	private String[] shadowid =  new String[] { "shadow01", "shadow02", "shadow03", "shadow04", "shadow05", "shadow06", "shadow07", "shadow08", "shadow09", "shadow10", "shadow11", "shadow12", "shadow13"};
	/**
	 * Holds a decoded shadow bitmap together with a source rectangle covering the whole bitmap.
	 */
	public class ShadowInfo{
		public Bitmap bmps;
		public Rect src;
		public ShadowInfo(Bitmap bmp){
			bmps = bmp;
			src = new Rect(0,0,bmp.getWidth(),bmp.getHeight());
		}
	}
	/**
	 * Static, so it is shared by all managers; a later book's entries overwrite the same keys, and
	 * nothing in this class clears it.
	 */
	public static HashMap<String,ShadowInfo> mShadowData = new HashMap<String,ShadowInfo>();
	/**
	 * Stops at the first id whose load does not return 1; a result of 0 also resets the page size
	 * fields.
	 */
	public void loadshadowData() throws Exception{
		for(int i = 0;i < shadowid.length;i++){
			Bitmap[] bmps = new Bitmap[1];
			int result = getPageshadowImageData(shadowid[i],bmps);
			if(result == 0){
				mPageWidth = 0;
				mPageHeight = 0;
			}
			if(result != 1) break;
			mShadowData.put(Const.SHADOW_DATA[i], new ShadowInfo(bmps[0]));
		}
	}
    /**
     * Reads an entry the same way as getFileInZip, but returns the raw bytes without decryption or
     * BOM removal, and an empty array when the entry is absent.
     */
    public byte[] getFileInZipshadow(String fileContentpath) throws YErrorException{
		final int BUFF_SIZE = 80 * 1024;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
	    try {
	    	if(mZipFile == null){
		       	mZipFile	= new ZipFile(mYPubFilePath);
	    	}
	        FileHeader fileHeader = null;
	    	fileHeader = mZipFile.getFileHeader(fileContentpath);
	     	if (fileHeader != null) {
		        InputStream is = mZipFile.getInputStream(fileHeader);
		        OutputStream os = new BufferedOutputStream(b);
		        byte[] buff = new byte[BUFF_SIZE];
		        try {
		            int c;
		            while (true) {
		                c = is.read(buff);
		                if (c == -1) {
		                    break;
		                }
		                os.write(buff, 0, c);
		            }
		        } catch (IOException e) {
		            throw e;
		        } finally {
		            if (os != null) {
		                try {
		                    os.flush();
		                    os.close();
		                } catch (IOException e) {
		                    throw e;
		                } finally {
		                    is.close();
		                }
		            }
		        }
	     	}
        	return b.toByteArray();

	    } catch (Exception e1) {
			YErrorException ex = new YErrorException(e1);
	    	ex.setErrorNumber(mContext, "E1501");
			Log.d("filepath error",fileContentpath + " " + mYPubFilePath);
	    	throw ex;
	    }
    }

    /**
     * Resolves the shadow's manifest href and decodes the image in RGB_565. It returns 0 after
     * reporting error "E1503", and 1 otherwise, even if bmps[0] stayed null.
     */
    public int getPageshadowImageData(String shadowId, Bitmap[] bmps){
    	String filepath = mYPubContentInfo.getManifestItemHref(shadowId);
        String xhtmlFullPath = getFullPath(mContainerXml.FullPath, filepath);
        try {

        	byte[] image = getFileInZipshadow(xhtmlFullPath);
        	if ( image != null){
				opt = new BitmapFactory.Options();
				opt.inPreferredConfig = Bitmap.Config.RGB_565;
				bmps[0] = BitmapFactory.decodeByteArray(image, 0, image.length, opt);
				if(bmps[0] != null){
					mPageWidth = bmps[0].getWidth();
					mPageHeight = bmps[0].getHeight();
				}
				opt = null;
        	}
        } catch (Exception e) {
        	YErrorException ex = new YErrorException(e);
        	ex.setErrorNumber(mContext,"E1503");
        	ex.outputErrorInfo();
        	ex.showMessage(mContext);
            return 0;
        }
        return 1;
    
    }
    /**
     * The encryption marker is looked up by the exact path passed in. Markers "1" and "2" both go
     * on to AES decryption and inflation, but only "1" loads the common key and IV here. Any other
     * marker returns src unchanged.
     */
    public byte[] decryptFile(String contentpath,byte[] src) throws Exception{
    	byte[] decripted;
        String encryption = this.mYPubContentInfo.getEncryptionItem(contentpath);
        byte[] key = null;
        byte[] iv = null;
        if(encryption.equals("1")){
        	key = Const.getCOMMON_ContentsKEY();
        	iv = Const.getCOMMON_ContentsIV();
        }else if(encryption.equals("2")){
        }else{
        	return src;
        }
        try {
        	decripted = Utility.cryptAes(false,iv,key, src);
        } catch (Exception e) {
        	Log.e("aes",e.getMessage());
        	Log.e("aes",e.getLocalizedMessage());
        	throw e;
        }	    	
    	// With nowrap set to true the input is raw DEFLATE data with no zlib header or checksum,
    	// so the decrypted bytes must be in that format.
    	Inflater decompresser = new Inflater(true); 
        decompresser.setInput(decripted); 
        ByteArrayOutputStream decompos = new ByteArrayOutputStream(); 
        while(!decompresser.finished()){ 
            byte[] buf = new byte[80 * 1024];
            int count;
            try { 
                count = decompresser.inflate(buf); 
            } catch(Exception e) { 
                e.printStackTrace();
                throw e;
            } 
            // If no bytes came out while the inflater still needs input or a dictionary, the
            // stream is truncated; without this throw, finished() would never turn true and the
            // loop would not end.
            if (count == 0 && (decompresser.needsInput() || decompresser.needsDictionary())) {
                throw new DataFormatException("incomplete data");
            }
            decompos.write(buf, 0, count); 
        } 
        src = decompos.toByteArray();
    	return src;
    }
    /**
     * HTML内のlink要素を解析してreladtiveのfilepathリストを取得します<br>
     * @param xhtml xml形式の文字列
     * @return CSS Fileの情報リスト
     */
    public ArrayList<ContentsFile> parseCSS(String xhtml,String xhtmlpath){
    	// A parse failure is reported and yields an empty list. Only link elements that have both
    	// a rel attribute of "stylesheet" and a type attribute of "text/css", compared
    	// case-insensitively, are kept, and each href is resolved against xhtmlpath.
    	DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance(); 
    	DocumentBuilder builder = null; 
    	Document document = null;		
    	ArrayList<ContentsFile> cssfiles = new ArrayList<ContentsFile>();
    	
    	try{ 
    		builder = dbFactory.newDocumentBuilder(); 
    		document = builder.parse(new ByteArrayInputStream(xhtml.getBytes())); 
    	} catch(Exception e){
    		YErrorException ex = new YErrorException(e);
    		if(mUserBookFlg){
    			ex.setErrorNumber(mContext, "0115");
        	}else{
    			ex.setErrorNumber(mContext, "0116");
        	}
    		ex.outputErrorInfo();
    		return cssfiles;
    	} 
		NodeList linknodes = document.getElementsByTagName("link");
		
		for(int i = 0;i < linknodes.getLength();i++){
			Node linknode = linknodes.item(i);
			if(linknode.getAttributes().getLength() <= 0) continue;
			if(linknode.getAttributes().getNamedItem("rel") == null) continue;
			if(linknode.getAttributes().getNamedItem("type") == null) continue;
			if(	!linknode.getAttributes().getNamedItem("rel").getNodeValue().equalsIgnoreCase("stylesheet") || 
				!linknode.getAttributes().getNamedItem("type").getNodeValue().equalsIgnoreCase("text/css")) continue;
			ImageFile cssfile = new ImageFile();
			cssfile.RelativePath = linknode.getAttributes().getNamedItem("href").getNodeValue();
			cssfile.FullPath = getFullPath(xhtmlpath,cssfile.RelativePath);
			// AbsolutePath is the directory part of the resolved path; "OEBPS/css/a.css" gives
			// "OEBPS/css".
			cssfile.AbsolutePath = cssfile.FullPath.substring(0,cssfile.FullPath.lastIndexOf("/"));
			cssfile.FileName = cssfile.AbsolutePath.substring(cssfile.AbsolutePath.lastIndexOf("/") + 1);;
			cssfiles.add(cssfile);
		}	
    	return cssfiles;
    }


    /**
     * Describes one archive entry: FullPath is its path inside the archive, and AbsolutePath is
     * the directory part of that path.
     */
    public class ContentsFile{
    	public String RelativePath;
    	public String FullPath;
    	public String AbsolutePath;
    	public String FileName;
	}
    /**
     * Width and Height are never filled in by the parsers in this class.
     */
    public class ImageFile extends ContentsFile{
    	public String Width;
    	public String Height;
	}
    /**
     * HTML内のimg要素を解析してreladtiveのfilepathリストを取得します<br>
     * @param xhtml xml形式の文字列
     * @return 画像タグの情報リスト
     */
    public ArrayList<ImageFile> parseImageTag(String xhtml,String xhtmlpath){
    	// Each img src is resolved against xhtmlpath. An entry whose path handling throws is
    	// dropped, and the order follows the document, so callers take element 0 as the page's
    	// image.
    	DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance(); 
    	DocumentBuilder builder = null; 
    	Document document = null;
    	ArrayList<ImageFile> imagefiles = new ArrayList<ImageFile>();
    	
    	try{ 
    		builder = dbFactory.newDocumentBuilder(); 
    		document = builder.parse(new ByteArrayInputStream(xhtml.getBytes())); 
    	} catch(Exception e){
    		
    		YErrorException ex = new YErrorException(e);
    		if(mUserBookFlg){
    			ex.setErrorNumber(mContext, "0116");
        	}else{
    			ex.setErrorNumber(mContext, "0115");
        	}
    		ex.outputErrorInfo();
    		return imagefiles;
    	} 
		NodeList imagenodes = document.getElementsByTagName("img");
		
		for(int i = 0;i < imagenodes.getLength();i++){
			Node imagenode = imagenodes.item(i);
			ImageFile imagefile = new ImageFile();
			imagefile.RelativePath = imagenode.getAttributes().getNamedItem("src").getNodeValue();
			try{
				imagefile.FullPath = getFullPath(xhtmlpath,imagefile.RelativePath);
				imagefile.AbsolutePath = imagefile.FullPath.substring(0,imagefile.FullPath.lastIndexOf("/"));
				imagefile.FileName = imagefile.AbsolutePath.substring(imagefile.AbsolutePath.lastIndexOf("/") + 1);;
				imagefiles.add(imagefile);
			}catch (Exception e){
			}
		}	
    	return imagefiles;
    }
    /**
     * PUB内のcontainer情報を解析して情報の取得.<br>
     * @return コンテンツファイル情報
     */
    public ContentsFile  getContentsFilePath(){
 
    	// Pull-parses container.xml. Each rootfile element overwrites the fields, so the last one
    	// before </container> wins, and the method returns at that end tag. Parse errors are
    	// printed, and whatever has been filled in so far is returned.
    	String					strName=null;

    	ContentsFile contentsXml = new ContentsFile();
    	try{
	    	String containerXml = getTextFileInZip(mContainerPath);	    	
			XmlPullParser			pullparser;
			pullparser = Xml.newPullParser();
			StringReader sr = new StringReader(containerXml);
			pullparser.setInput(sr);
			int eventType =  pullparser.getEventType();
	
			while(eventType != XmlPullParser.END_DOCUMENT){
			    switch(eventType){
			        case XmlPullParser.START_TAG:
		
	                    //要素名を取得
	                    strName = pullparser.getName();
		
	                    //属性はgetAttribute()メソッドで取得
	                    String nameAttribute  = pullparser.getAttributeValue(null,"full-path");
		
	                    if(contentsXml != null)
	                    {
					         if (strName.equalsIgnoreCase("rootfile"))
					         {
	                        	contentsXml.FullPath = nameAttribute;
	                        	try{
		                        	// A path with no slash makes substring(0, -1) throw, and
		                        	// AbsolutePath then falls back to "".
		                        	contentsXml.AbsolutePath = nameAttribute.substring(0,nameAttribute.lastIndexOf("/"));
		                        }catch(Exception e){
		                        	contentsXml.AbsolutePath = "";
		                        }
        	                	contentsXml.FileName = contentsXml.FullPath.substring(contentsXml.AbsolutePath.length() + 1);
        		             }
	                    }
			    	break;
			
			        case XmlPullParser.END_TAG:
					    if(pullparser.getName().equalsIgnoreCase("container")){
			                return contentsXml;
			            }
					    break;
			
			        case XmlPullParser.TEXT:
					    break;
			
			    }		
			    eventType =  pullparser.next();
			}
    	} catch (Exception e) {
			e.printStackTrace();
		}
	    return contentsXml;
    	
    }
    /**
     * Resolves filepath as a URI against basepath, so it replaces basepath's last segment:
     * "OEBPS/content.opf" with "img/p1.jpg" gives "OEBPS/img/p1.jpg", and "../x.jpg" gives
     * "x.jpg". getPath returns the percent-decoded form.
     */
    public String getFullPath(String basepath, String filepath){

    	URI contentfileURI = null;
    	URI xhtmlfileURI = null;
    	try { 

    		contentfileURI = new URI(basepath); 
    		xhtmlfileURI = new URI(filepath); 

    	} catch (URISyntaxException e) { 

    		e.printStackTrace(); 

    	} catch(Exception e){
    		Log.d("getFullPath","basepath=" + basepath + " " + contentfileURI + " " + filepath);
    		e.printStackTrace();
    	}
    	return contentfileURI.resolve(xhtmlfileURI).getPath();
    }

    /**
     * 表紙イメージの取得
     * @return Bitmap 縮小した表紙画像
     */
    public Bitmap getCoverImage() throws YErrorException{
    	// Uses the manifest cover item directly when its media type is an image. Otherwise the
    	// first img of the cover page, after SVG conversion, is used. If neither yields a path,
    	// the first spine page is tried the same way. Read failures return null.
    	Bitmap bm = null;
    	try{
    		EPubContentInfo.ManifestItem item = mYPubContentInfo.getManifestItem(mYPubContentInfo.getCoverImage());
	    	String coverimagepath = "";
	    	if( item == null || item.MediaType == null){
		    }else if( item.MediaType.matches("image/.*")){
	    		coverimagepath = getFullPath(mContainerXml.FullPath,item.Href);
	    	}else{
	    		String coverpage = item.Href;
	        	String coverpagefullpath = getFullPath(mContainerXml.FullPath,coverpage);
	        	String coverpagexhtml;
				try {
					coverpagexhtml = getTextFileInZip(coverpagefullpath);
	            	coverpagexhtml = convertSvgXhtml(coverpagexhtml);
				} catch (YErrorException e) {
					return bm;
				}
	    		ArrayList<ImageFile> images = parseImageTag(coverpagexhtml,coverpagefullpath);
	    		if(images.size() > 0){
	    			coverimagepath = images.get(0).FullPath;
	    		}
	    	}
	    	if(coverimagepath.length() == 0){
	    		EPubContentInfo.ManifestItem firstpagepath = mYPubContentInfo.getManifestItem(mYPubContentInfo.getPageItem(0));
	    		// If the first spine id has no manifest item, the second id is checked instead.
	    		if(firstpagepath == null) firstpagepath = mYPubContentInfo.getManifestItem(mYPubContentInfo.getPageItem(1));
	    		if( !firstpagepath.MediaType.matches("image/.*")){
	        		String firstpage = mYPubContentInfo.getManifestItemHref(mYPubContentInfo.getPageItem(0));
	            	String firstpagefullpath = getFullPath(mContainerXml.FullPath,firstpage);
	            	String firstpagexhtml;
					try {
						firstpagexhtml = getTextFileInZip(firstpagefullpath);
		            	firstpagexhtml = convertSvgXhtml(firstpagexhtml);
					} catch (YErrorException e) {
						return bm;
					}
	        		ArrayList<ImageFile> images = parseImageTag(firstpagexhtml,firstpagefullpath);
	        		if(images.size() > 0){
	        			coverimagepath = images.get(0).FullPath;
	        		}
	        	}else{
	        		coverimagepath = getFullPath(mContainerXml.FullPath,firstpagepath.Href);
	        		
	        	}
	    	}
	    	if(coverimagepath == null || coverimagepath.equals("")) return bm;
			byte[] image;
			
			try {
				image = getFileInZip(coverimagepath);
			} catch (YErrorException e) {
				return bm;
			}
			bm = BitmapFactory.decodeByteArray(image, 0, image.length);
			if (bm == null) return bm;
 			
			Bitmap ret = null;
			int width = bm.getWidth();

			int height = bm.getHeight();

			float magnife;
			float ratio = (float)height / (float)width;
			// Landscape images are scaled to 128 wide and others to 184 high, keeping the aspect
			// ratio. 1600x1200 becomes 128x96, and 1000x1500 becomes 122x184, since
			// 1000*(184/1500)=122.67 is truncated.
			if(width > height){
				magnife = 128f / (float)width;
				width  = 128;
				height = (int)((float)height * magnife);
			}else{
				magnife = 184f / (float)height;
				height  = 184;
				width =  (int)((float)width * magnife);
            }
            try {
            	
    			// If the resize throws YErrorException, ret stays null and null is returned.
    			ret = Utility.CommonMethod.resizedBitmap(bm, width,height);
            	bm = null;
            	
            	
            	} catch (YErrorException e) {
			}

			return ret;
    	}catch(OutOfMemoryError e){
			e.printStackTrace();
			YErrorException error = new YErrorException(e);
			error.setMessage("表紙画像取得失敗");
			throw error;
    	}
    }
    
    /**
     * Codes: 0 when page is outside the zero-based range 0..count-1, 2 when a temp-mode file is
     * missing, 3 when an archive-mode RMC page has no href, and 1 otherwise. In temp mode the href
     * is used as given under the root path, not resolved.
     */
    public int isPageDataExist(int page){
    	int result = 0;
    	if(page < 0 || mYPubContentInfo.getPageCount()-1 < page) return result;
    	result = 1;
		String pageitem =  mYPubContentInfo.getPageItem(page);
        String filepath = mYPubContentInfo.getManifestItemHref(pageitem);
        if (!mTempMode && isRMCpub && filepath == null) result =3;
        else{
			String xhtmlFullPath = getFullPath(mContainerXml.FullPath, filepath);
	        if(mTempMode){
	        	xhtmlFullPath = filepath;
	        	String pageFilePath = MainApplication.getRootPathimj() + File.separator +
	           		xhtmlFullPath;
	            File pageFile = new File(pageFilePath);
	        	if(!pageFile.exists()) result = 2;
	        }
        }
    	return result;
    }

    /**
     * Checks only the range and a missing RMC href; here 3 applies in temp mode too, and no file
     * is checked.
     */
    public int cheackPageData(int page){
    	int result = 0;
    	if(page < 0 || mYPubContentInfo.getPageCount()-1 < page) return result;
    	result = 1;
		String pageitem =  mYPubContentInfo.getPageItem(page);
        String filepath = mYPubContentInfo.getManifestItemHref(pageitem);
        if (isRMCpub && filepath == null) result =3;
    	return result;
    }

    /**
     * Same codes as isPageDataExist, except that the missing-href check for RMC applies in temp
     * mode as well.
     */
    public int getPageData(int page,String[] pageXhtml){
    	int result = 0;
    	if(page < 0 || mYPubContentInfo.getPageCount()-1 < page) return result;
    	result = 1;
		String pageitem =  mYPubContentInfo.getPageItem(page);
        String filepath = mYPubContentInfo.getManifestItemHref(pageitem);
        if (isRMCpub && filepath == null) result =3;
        else{
 			String xhtmlFullPath = getFullPath(mContainerXml.FullPath, filepath);
	        if(mTempMode){
	        	xhtmlFullPath = filepath;
	        	String pageFilePath = MainApplication.getRootPathimj() + File.separator +
	           		xhtmlFullPath;
	            File pageFile = new File(pageFilePath);
	        	if(!pageFile.exists()) return 2;
	        }
        }
    	return result;
    }

    
    /**
     * For non-RMC content the page XHTML is read first. If the book is not one image per page, it
     * returns 1 with no bitmap; otherwise the first img after SVG conversion is decoded. For RMC
     * content the manifest entry is decoded directly as the image. Errors return 0 after showing
     * "E1598" for out-of-memory and "E1503" otherwise.
     */
    public int getPageImageData(int page,Bitmap[] bmps){
    	int result = 0;
    	if(page < 0 || mYPubContentInfo.getPageCount()-1 < page) return result;
    	result = 1;
		String pageitem =  mYPubContentInfo.getPageItem(page);
        String filepath = mYPubContentInfo.getManifestItemHref(pageitem);
        String xhtmlFullPath = getFullPath(mContainerXml.FullPath, filepath);
        try {
            if(mTempMode){
            	xhtmlFullPath = filepath;
	        	String pageFilePath = MainApplication.getRootPathimj() + File.separator +
	           		xhtmlFullPath;
	            File pageFile = new File(pageFilePath);
	        	if(!pageFile.exists()) return 2;
            }
            if(!isRMCpub){
	        	String xhtml = new String(getFile(xhtmlFullPath));
	            if(!mYPubContentInfo.isOneImagePerPage()) return 1;
	        	xhtml = convertSvgXhtml(xhtml);
	    		ArrayList<ImageFile> imagefiles = parseImageTag(xhtml,xhtmlFullPath);
		    	if(imagefiles.size() == 0){
		    		return 1;
		    	}
		    	filepath = imagefiles.get(0).FullPath;
	        	byte[] image = getFile(filepath);
	        	if ( image != null){
					opt = new BitmapFactory.Options();
					opt.inPreferredConfig = Bitmap.Config.RGB_565;
					bmps[0] = BitmapFactory.decodeByteArray(image, 0, image.length, opt);
					if(bmps[0] != null){
						mPageWidth = bmps[0].getWidth();
						mPageHeight = bmps[0].getHeight();
					}
					opt = null;
	        	}
            }else{
	        	byte[] image = getFile(xhtmlFullPath);
	        	if ( image != null){
					opt = new BitmapFactory.Options();
					opt.inPreferredConfig = Bitmap.Config.RGB_565;
					bmps[0] = BitmapFactory.decodeByteArray(image, 0, image.length, opt);
					if(bmps[0] != null){
						mPageWidth = bmps[0].getWidth();
						mPageHeight = bmps[0].getHeight();
					}
					opt = null;
	        	}
            }
        } catch(OutOfMemoryError e){
        	YErrorException ex = new YErrorException(e);
        	ex.setErrorNumber(mContext,"E1598");
        	ex.outputErrorInfo();
        	ex.showMessage(mContext);
            return 0;
        } catch (Exception e) {
        	YErrorException ex = new YErrorException(e);
        	ex.setErrorNumber(mContext,"E1503");
        	ex.outputErrorInfo();
        	ex.showMessage(mContext);
            return 0;
        }
        return 1;
    }


	/**
	 * SVGで画像を参照するページを、画像タグのテンプレートに置き換える
	 */
	private String convertSvgXhtml(String xhtml) {
		// If the page contains </svg>, the value of the first xlink:href="..." is put in place of
		// %imgsrc% in the raw svg_template resource, and the whole page is replaced by that
		// template, so that parseImageTag can find the image as an img element.
		String retxhtml = xhtml;
		String imgsrc = null;
		if(-1 < xhtml.indexOf("</svg>")){
			int start = 0;
			start = xhtml.indexOf("xlink:href=");
			start = xhtml.indexOf("\"", start) + 1;
	    	int last = xhtml.indexOf("\"", start);
	    	imgsrc = xhtml.substring(start, last);
			retxhtml = new String(Utility.getBytes(mContext.getResources().openRawResource(R.raw.svg_template))).replace("%imgsrc%", imgsrc);
		}
		
		return retxhtml;
	}
    public String getFirstPageHash(){
        // Returns the MD5 of the first spine page's text, or "" after logging any error.
        String bookdata = "";
        try {
			String id =  mYPubContentInfo.getPageItem(0);
	        String href = mYPubContentInfo.getManifestItemHref(id);
	        String pageFileRelativePath = getContentsRootPath() + "/" + href;
			String filedata = new String(getFile(pageFileRelativePath));
			bookdata = Utility.md5(filedata);
		} catch (Exception e) {
        	YErrorException ex = new YErrorException(e);
        	ex.outputErrorInfo();
		}
		return bookdata;
    }
    
    public boolean getisDummy(String metaposition){
    	return mYPubContentInfo.getisDummy(metaposition);
    }

    /**
     * Delegates to the content info, which supplies the spread value for the given page.
     */
    public int getpageSpread(String page){
    	return mYPubContentInfo.getPageSpread(page);
    }
}
