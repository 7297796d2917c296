/*
 * Opens an OMF book held as a ZIP archive and serves its pages, images and cover. Each constructor
 * reads META-INF/container.xml through getContentsFilePath to find the package document, then
 * reads that document and META-INF/encryption.xml into an OmfContentInfo. These first reads happen
 * while mOmfContentInfo is still null, so getFileInZip returns them as stored; every later read is
 * passed through decryptFile, keyed by the entry's path. In temp mode, getFile reads loose page
 * files from a tmp folder instead of the archive. mCurrentPageNo and the spread settings drive
 * movePage, and the page loaders record the last decoded image size in mPageWidth and mPageHeight.
 */
package jp.norvemex.sysalor.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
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
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import jp.norvemex.sysalor.util.CustomException;
import jp.norvemex.sysalor.util.FileIO;
import jp.norvemex.sysalor.util.Utility;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.util.Zip4jUtil;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlPullParser;

/**
 * OMFのファイルを操作します。
 */
public class OmfManager {
	/**
	 * コンテンツ情報を格納します。
	 */
	public class ContentsFile {
		/**
		 * 絶対パス
		 */
		public String AbsolutePath;
		
		/**
		 * フルパス(OmfManager.this.mOmfFilePath内の当該ファイルまでのパス)
		 */
		public String FullPath;
		
		/**
		 * ファイル名
		 */
		public String FileName;

		/**
		 * 現在のxhtmlファイルからの相対パス
		 */
		public String RelativePath;
	}
	
	/**
	 * イメージファイルの情報を格納します。
	 */
	public class ImageFile extends ContentsFile {
		/**
		 * 幅
		 */
		public String Width;
		
		/**
		 * 高さ
		 */
		public String Height;
	}
	
	/**
	 * ログ
	 */
	private static Logger mLog = Logger.getLogger(OmfManager.class);

	/**
	 * context
	 */
	private Context mContext = null;

	/** 
	 * userId
	 */
	private String mUserId = null;
	
	/** 
	 * omh or omt ファイルパス（フルパス）
	 */
	private String mOmfFilePath;

	/**
	 * mOmfFilePath を一時ファイルとして扱う場合にtrue.
	 */
	private boolean mTempMode = false;

	/**
	 * tempファイルに格納されたユーザー登録書籍インスタンスを作る場合に true. 
	 */
	private boolean mUserBookFlg = false;
	
	/** 
	 * zipファイル 
	 */
	private ZipFile mZipFile = null;

	/**
	 * container.xmlのパス
	 */
	private String mContainerPath = "META-INF/container.xml";

	/** 
	 * container.xml 
	 */
	private ContentsFile mContainerXml;
	
	/** 
	 * 現在のページ番号 
	 */
	private int mCurrentPageNo;
	
	/** 
	 * OMFContentのインスタンス 
	 */
	public OmfContentInfo mOmfContentInfo;
	
    /** 
     * 見開きのページ方向. "ltr", "rtl", "default"
     */
	private String mPageProgressionDirection;
	
	/** 
	 * 開始ページの見開き指定
	 */
	private String mStartPageSpread;  
    
	/**
	 * 1ページに画像1枚の場合のフラグ
	 */
    private boolean mOneImagePerPage;

	// 書籍のページサイズ
	public int mPageWidth;
	/**
	 * Holds the page size from the last loaded page image: getPageImageData stores the exact
	 * decoded size, while getPageData stores a quarter-size decode multiplied by 4.
	 */
	public int mPageHeight;

	

	/**
	 * ユーザー登録書籍インスタンスを作る. 
	 * @param context context
	 * @param userid user id
	 * @param omhfullpath fullpath of temp omh file 
	 * @throws CustomException 例外
	 */
	public OmfManager(Context context, String userid, String omhfullpath) throws CustomException {
		String omhBookContentOpfFullPath;
		String omhBookEncryptOpfFullPath;
		String contentXML;
		String encryptionXML;

		this.mContext = context;
		this.mUserId = userid;
		this.mOmfFilePath = omhfullpath;
		this.mUserBookFlg = true;

		//container.xmlのパス取得
		this.mContainerXml = getContentsFilePath();
		omhBookContentOpfFullPath = this.mContainerXml.FullPath;

		// コンテンツデータ取得
		contentXML = this.getTextFileInZip(omhBookContentOpfFullPath);	

		// 暗号化データ取得
		omhBookEncryptOpfFullPath = "META-INF/encryption.xml";
		// The encryption table always comes from this fixed archive path. It is also read before
		// mOmfContentInfo is set, so it is returned as stored.
		encryptionXML = this.getTextFileInZip(omhBookEncryptOpfFullPath);

		// OMFコンテンツ情報初期化
		try {
			// Any failure while building the content info, whatever its type, is wrapped with
			// error number "0116" for a user-registered book.
			this.mOmfContentInfo = new OmfContentInfo(contentXML, encryptionXML);
			
		} catch (Exception e) {
			// リソースインスタンスに失敗した場合
			CustomException err = new CustomException(e);
			err.setErrorNumber(this.mContext, "0116");
			throw err;
		}
	}
	
	/**
	 *  コンストラクタ
	 * @param context context
	 * @param bookid 書籍ID
	 * @param userid userid
	 * @param userkey userkey
	 * @param flg 0:一時ファイル, 1:書籍ファイル, 2:ユーザー登録書籍
	 * @throws CustomException 例外
	 */
	public OmfManager(Context context, String bookid, String userid, String userkey, int flg) throws CustomException {
		
		String omfPath;
		String omhContentOpfFullPath;
		String omhEncryptOpfFullPath;
		String contentXML;
		String encryptionXML;

		this.mContext = context;
		this.mUserId = userid;
		// flg picks the archive location. Case 0 marks temp mode, so getFile later reads page
		// files from the tmp folder, while the container and package document are still read from
		// the archive at mOmfFilePath. Case 2 only sets the user-book flag. Any other value sets
		// neither the path nor the flags.
		switch (flg) {
			case 0: 
				//check book case
				omfPath = 
					String.format("%s/Android/data/jp.norvemex.sysalor.bookshelf/.Booky/%s/%s/tmp", OmfManager.getExternalStorageDirectory().getAbsoluteFile(), userid);

				omfPath += "/" + bookid; 
				this.mOmfFilePath = omfPath;
				this.mTempMode = true;
				break;
			case 1:
				omfPath = 
					String.format("%s/Android/data/jp.norvemex.sysalor.bookshelf/.Booky/%s/%s/book", OmfManager.getExternalStorageDirectory().getAbsoluteFile(), userid);
				omfPath += "/" + bookid; 
				this.mOmfFilePath = omfPath;
				break;
			case 2:
				this.mUserBookFlg = true;
				break;
		}
		
		//container.xmlのパス取得
		this.mContainerXml = getContentsFilePath();
		omhContentOpfFullPath = this.mContainerXml.FullPath;

		
		// コンテンツデータ取得
		contentXML = this.getTextFileInZip(omhContentOpfFullPath);	
		
		// 暗号化データ取得
		omhEncryptOpfFullPath = "META-INF/encryption.xml";
		encryptionXML = this.getTextFileInZip(omhEncryptOpfFullPath);

		// OMFコンテンツ情報初期化
		try {
			this.mOmfContentInfo = new OmfContentInfo(contentXML, encryptionXML);
			
		} catch (Exception e) {
			// リソースインスタンスに失敗した場合
			CustomException err = new CustomException(e);
			// The error number depends on the book kind: "0116" for a user-registered book and
			// "0115" otherwise.
			if (this.mUserBookFlg) {
				err.setErrorNumber(this.mContext, "0116");
			} else {
				err.setErrorNumber(this.mContext, "0115");
			}
			throw err;
		}
		// The spread settings are copied out of the content info, so the setters below change only
		// this manager's copies and leave mOmfContentInfo as it is.
		this.mPageProgressionDirection = this.mOmfContentInfo.getPageProgressionDirection();
		this.mStartPageSpread = this.mOmfContentInfo.getStartPageSpread();
		this.mOneImagePerPage = this.mOmfContentInfo.isOneImagePerPage();

		
		// 初期ページ番号
		this.mCurrentPageNo = 1;
	}
		
	/**
	 * ユーザIDを取得します。
	 * @return ユーザID
	 */
	public String getUserId() {
		return this.mUserId;
	}
	
	/**
	 * ページ進行方向を設定します。
	 * @param pageProgressionDirection ページ進行方向
	 */
	public void setPageProgressionDirection(String pageProgressionDirection) {
		this.mPageProgressionDirection = pageProgressionDirection;
	}

	
	/**
	 * ページ進行方向を取得します。
     * 見開きページ方向。"ltr", "rtl", "default"
	 * @return ページ進行方向
	 */
	public String getPageProgressionDirection() {
		return this.mPageProgressionDirection;
	}

	
	/**
	 * 開始ページを片側ページ("2"), 見開き("1")を設定します。
	 * @param startPageSpread 開始ページ見開き
	 */
	public void setStartPageSpread(String startPageSpread) {
		this.mStartPageSpread = startPageSpread;
	}

	/**
	 * 開始ページを見開き("1") or 片側ページ("2")を取得します。
	 * @return 開始ページ見開き
	 */
	public String getStartPageSpread() {
		return this.mStartPageSpread;
	}
	
	
	/**
	 * 1ページに画像1枚かどうかを設定します。
	 * @param oneImagePerPage 1ページに画像1枚の場合はtrue
	 */
	public void setOneImagePerPage(boolean oneImagePerPage) {
		this.mOneImagePerPage = oneImagePerPage;
	}

	/**
	 * 1ページに画像1枚かどうかを取得します。
	 * @return true:1ページに画像1枚の場合
	 */
	public boolean isOneImagePerPage() {
		return this.mOneImagePerPage;
	}

	
	/**
	 * 外部ストレージディレクトリを取得します。 
	 * @return 外部ストレージディレクトリ
	 */
	public static File getExternalStorageDirectory() {
		File file = Environment.getExternalStorageDirectory();
		return file;
	}
	
	/**
	 * コンテンツのルートパスを取得します。
	 * @return コンテンツのルートフルパス
	 */
	public String getContentsRootPath() {
		return this.mContainerXml.AbsolutePath;
	}
	
	
	/**
	 * container.xml のフルパスを取得します。
	 * @return container.xmlのフルパス
	 */
	public String getContainerXmlFullPath() {
		return this.mContainerXml.FullPath;
	}
	
	/**
	 * 現在のページ番号を取得します。
	 * @return 現在のページ番号
	 */
	public int getCurrentPageNo() {
		return this.mCurrentPageNo;
	}
	
	/**
	 * ページを移動します。
	 * @param pageno 移動するページ
	 * @param portrait 縦向きかどうか
	 * @return true if current page is changed 
	 */
	public boolean movePage(int pageno, boolean portrait) {
		// Clamps the request and reports whether the visible page changed. Below 1 becomes 1. With
		// start spread "2" and an even page count, one page past the end is allowed: with 10
		// pages, 11 stays 11 and 12 becomes 10. With an odd count such as 9, 10 becomes 9.
		// Otherwise anything past the count becomes the count. mCurrentPageNo is updated even when
		// false is returned.
		int oldPage = this.mCurrentPageNo;
		this.mCurrentPageNo = pageno;
		if (pageno < 1) {
			this.mCurrentPageNo = 1;
		}
		if ( this.mStartPageSpread.equalsIgnoreCase("2") ){ //片ページ
			if ( (this.mOmfContentInfo.getPageCount() % 2) == 0) {
				if ( (this.mOmfContentInfo.getPageCount() + 1) < pageno ) {
					this.mCurrentPageNo = this.mOmfContentInfo.getPageCount(); 
				}
			} else {
				if ( this.mOmfContentInfo.getPageCount() < pageno ) {
					this.mCurrentPageNo = this.mOmfContentInfo.getPageCount(); 
				}
			}
		} else {
			// 見開き
			if ( this.mOmfContentInfo.getPageCount() < pageno ) {
				this.mCurrentPageNo = this.mOmfContentInfo.getPageCount(); 
			}
		}
		
		// 横モード時
		if ( (portrait == false) && ((this.mCurrentPageNo % 2) == 0) ) 	{
			if ( (mStartPageSpread.equals("1")) && ((oldPage - 1) == this.mCurrentPageNo) ) {
				oldPage--;
			} else if ( (this.mStartPageSpread.equals("2")) && ((oldPage + 1) == this.mCurrentPageNo) ) {
				oldPage++;
			}
		}

		if (oldPage == this.mCurrentPageNo ) {
			// ページが変化していない場合
			return false;
		}
		return true;
	}
	
	/**
	 * ページを前方に移動します。
	 * @param portrait 縦向きかどうか
	 * @return true if current page is changed 
	 */
	public boolean movePrevPage(boolean portrait) {
		// Steps back one page and applies the same clamping and spread rules as movePage.
		return this.movePage(this.mCurrentPageNo - 1, portrait);
	}
	
	/**
	 * ページを後方に移動します。
	 * @param portrait 縦向きかどうか
	 * @return 変化したらtrue
	 */
	public boolean moveNextPage(boolean portrait) {
		// Steps forward one page. At the end, clamping can leave the page where it was, and then
		// this returns false.
		return this.movePage(this.mCurrentPageNo + 1, portrait);
	}
	
	/**
	 * ページのURLを取得します。
	 * @param pageno ページ番号 
	 * @return ページのURL
	 */
	public String getPageUrl(int pageno) {
		// A page number past the page count yields an empty string rather than an exception.
		String url = "";
		if (this.mOmfContentInfo.getPageCount() < pageno) {
			return url;
		}
		String pageItem = this.mOmfContentInfo.getPageItem(pageno - 1);
		
		url = this.mOmfContentInfo.getManifestItemHref(pageItem);
		// fullパスへ変換
		url = getFullPath(this.mContainerXml.FullPath, url);
		
		return url;
	}
	
	/**
	 * 最終ページかどうかを評価します。
	 * @return 最終ページの場合は true
	 */
	public boolean isLastPage() {
		// True only when the current page equals the page count. After the even-count overshoot
		// allowed in movePage, such as page 11 of 10, this is false.
		return (((int)this.mCurrentPageNo) == this.mOmfContentInfo.getPageCount());
	}
	
	/**
	 * ZIPファイル内からテキストファイルを取得します。
	 * @param fileContentPath テキストファイルのパス（zipファイル内におけるフルパス）
	 * @return テキストファイルの文字列
	 * @throws CustomException 例外
	 */
	public String getTextFileInZip(String fileContentPath) throws CustomException {
		byte[] bytes = this.getFileInZip(fileContentPath);
		// The bytes are decoded with the platform default charset.
		return new String(bytes);
	}
	

	/**
	 * ファイルを取得します。
	 * @param contentpath パス
	 * @return ファイルデータのバイト配列
	 * @throws Exception 例外
	 */
	public byte[] getFile(String contentpath) throws Exception {
		// In temp mode a missing loose file yields null instead of an exception, so callers
		// passing the result to new String or decodeByteArray must expect that.
		byte[] data;
		if (this.mTempMode == true) {
			data = this.getFileInTemp(contentpath);
		} else {
			data = this.getFileInZip(contentpath);
		}
		return data;
	}
	

	/**
	 * tempからファイルを取得します。
	 * @param contentpath ファイルパス（container.xmlのルートから）
	 * @return ファイルデータのバイト配列
	 * @throws Exception 例外
	 */
	public byte[] getFileInTemp(String contentpath) throws Exception {
		byte[] data = null;
		// mOmfFilePath は tempファイル名フルパスなので使わない。
		String pageFilePath = String.format("%s/Android/data/jp.norvemex.sysalor.bookshelf/.Booky/%s/%s/tmp", OmfManager.getExternalStorageDirectory().getAbsoluteFile(), this.mUserId);
		pageFilePath += "/" + contentpath;
		
		File pageFile = new File(pageFilePath);
		if(pageFile.exists()) {
			byte[] src = FileIO.readFile(pageFilePath);
			// The same content path that locates the file is the key into the encryption table, so
			// loose files are decrypted just like archive entries.
			byte[] decrypt = decryptFile(contentpath, src);
			data = decrypt;
		}

		return data;
	}

	/**
	 * zipファイル内からファイルを取得します。
	 * @param contentpath コンテンツのフルパス
	 * @return ファイルデータのバイト配列
	 * @throws CustomException 例外
	 */
	public byte[] getFileInZip(String contentpath) throws CustomException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		try {
			if (this.mZipFile == null) {
				// The ZipFile is opened once on first use and reused by later calls on this
				// instance.
				this.mZipFile = new ZipFile(this.mOmfFilePath);
			}
			
			FileHeader fileHeader = this.mZipFile.getFileHeader(contentpath);
			
			// If no header matches the path, nothing is written, and the empty buffer still goes
			// on to the decrypt step below.
			if (fileHeader != null) {
				InputStream input = this.mZipFile.getInputStream(fileHeader);
				OutputStream os = new BufferedOutputStream(out);
				int count;
				byte[] buff = new byte[81920];
				try {
					while((count = input.read(buff)) != -1){
						os.write(buff,0,count);
					}
				} catch (IOException e) {
					throw e;
				} finally {
					input.close();
					if (os != null) {
						try {
							// Flushing the buffered wrapper pushes its last bytes into out before
							// toByteArray reads it.
							os.flush();
							os.close();
						} catch (IOException e) {
							throw e;
						}
					}
				}
			}
			byte[] returnData = null;
			// This check makes call order matter. Files read while the content info is being built
			// come back as stored, and every later read passes through decryptFile.
			if (this.mOmfContentInfo == null) {
				// コンテンツ情報の初期化前は復号しない
				returnData = out.toByteArray();
			} else {
				returnData = this.decryptFile(contentpath, out.toByteArray());
			}
			return returnData;
		} catch (Exception e1){
			// Every failure here, whether zip, IO or decryption, is reported under error number
			// "0114".
			CustomException err = new CustomException(e1);
			err.setErrorNumber(this.mContext, "0114");
			throw err;
		}
	}

	
	/**
	 * zipファイル内からファイルのタイムスタンプを取得します。
	 * @param contentpath コンテンツのフルパス
	 * @return タイムスタンプ(ない場合は-1やエラーの場合は例外)
	 * @throws CustomException 例外
	 */
	public long getFileTimeInZip(String contentpath) throws CustomException {
		long time;
		try {
			// Opens its own ZipFile instead of reusing mZipFile. The DOS date and time from the
			// header are converted to epoch milliseconds by zip4j.
			ZipFile zipFile = new ZipFile(this.mOmfFilePath);

			FileHeader fileHeader = zipFile.getFileHeader(contentpath);
			if (fileHeader != null) {
				int t = fileHeader.getLastModFileTime();
				long tL = Zip4jUtil.dosToJavaTme(t);
				time = tL;
			} else {
				time = -1;
			}
			
		} catch (Exception e1){
			CustomException err = new CustomException(e1);
			err.setErrorNumber(this.mContext, "0114");
			throw err;
		}
		return time;
	}
	

	/**
	 * ユーザ版書籍内の暗号化されている最初ページのファイル更新日時を取得します。 
	 * @return  日時
	 * @throws CustomException 例外
	 */
	public Date getUserKeyFileTime() throws CustomException {
		int i;
		String filepath = null;
		// Walks pages in spine order and stops at the first one with encryption mode "2". If none
		// matches, filepath keeps the last page's path. With zero pages it stays null.
		for (i = 0; i < this.mOmfContentInfo.getPageCount(); i++) {
			// 暗号化されているページを返す
			String id = this.mOmfContentInfo.getPageItem(i);
			filepath = this.mOmfContentInfo.getManifestItemHref(id);
			filepath = getFullPath(this.mContainerXml.FullPath, filepath);
			String encryptionMode = this.mOmfContentInfo.getEncryptionItem(filepath);
			if (encryptionMode.equals("2") == true) {
				break;
			}
		}
		try {
			long time = getFileTimeInZip(filepath);
			// A missing entry gives time -1, which becomes a Date one millisecond before the
			// epoch.
			return new Date(time);	
		} catch (CustomException e)	{
			throw e;
		}
	}
	

	/**
	 * 先頭から、暗号化されているページの手前までのページを
	 * mOmfContentInfo.publicPageListとして設定します。 
	 */
	public void setPublicPages() {
		int i;
		ArrayList<String> pagelist = new ArrayList<String>();

		// Collects page ids up to, but not including, the first mode-"2" page. Pages with mode "1"
		// stay public. For modes "1","1","2","1", only the first two ids are kept.
		for (i = 0; i < this.mOmfContentInfo.getPageCount(); i++) {
			// 暗号化されているページで打ち切る
			String id = this.mOmfContentInfo.getPageItem(i);
			String filepath = this.mOmfContentInfo.getManifestItemHref(id);
			filepath = getFullPath(this.mContainerXml.FullPath, filepath);
			String encryptionMode = this.mOmfContentInfo.getEncryptionItem(filepath);
			if (encryptionMode.equals("2") == true) {
				break;
			}
			pagelist.add(id);
		}
		this.mOmfContentInfo.setPublicPageList(pagelist);
	}

	/**
	 * ファイルを復号します。
	 * @param contentpath ファイルパス
	 * @param src ファイルデータ
	 * @return 復号後データ
	 * @throws Exception 例外
	 */
	public byte[] decryptFile(String contentpath, byte[] src) throws Exception {
		byte[] result = src;
		// Only modes "1" and "2" are transformed. Any other value returns src itself, the same
		// array.
		String encryptionMode = this.mOmfContentInfo.getEncryptionItem(contentpath);
		if (encryptionMode.equals("1") || encryptionMode.equals("2")) {
			byte[] resultAes = null;
			byte[] iv = null;
			byte[] key = null;
			try {
				resultAes = Utility.cryptAes(false, iv, key, src);
			} catch (Exception e) {
				throw e;
			}

			// The nowrap flag makes Inflater expect raw deflate data, with no zlib header or
			// checksum, after the AES step.
			Inflater decompresser = new Inflater(true);
			decompresser.setInput(resultAes);

			ByteArrayOutputStream decompos = new ByteArrayOutputStream( );
			while(!decompresser.finished()) {
				byte[] buf = new byte[81920];
				
				try {
					int count = decompresser.inflate(buf);
					// A zero-byte inflate while the Inflater still wants input or a dictionary
					// means the data is truncated. Throwing here stops the loop from spinning
					// forever on finished() being false.
					if (count == 0 && (decompresser.needsInput() || decompresser.needsDictionary())) {
						throw new DataFormatException("incomplete data");
					}
					decompos.write(buf,0,count);
				} catch (Exception e) {
					throw e;
				}
			}

			result = decompos.toByteArray();
		}
		return result;
	}
	
	/**
	 * xhtml内からcssを取得します。
	 * @param xhtml xhtmlの文字列データ
	 * @param xhtmlpath xhtmlのパス
	 * @return ContentFileの配列
	 */
	public ArrayList<ContentsFile> parseCSS(String xhtml, String xhtmlpath){
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		Document document = null;
		ArrayList<ContentsFile> cssfiles = new ArrayList<ContentsFile>();

		try
		{
			DocumentBuilder builder = dbFactory.newDocumentBuilder();
			// The text is re-encoded with the platform default charset and parsed with DOM. A
			// parse failure is only logged, and an empty list is returned.
			document = builder.parse( new ByteArrayInputStream(xhtml.getBytes()));
		}catch(Exception e) {
			CustomException err = new CustomException(e);	
			if (this.mUserBookFlg) {
				err.setErrorNumber(this.mContext, "0115");
			} else {
				err.setErrorNumber(this.mContext, "0116");
			}
			err.outputErrorInfo(mLog);
			return cssfiles;
		}
		
		NodeList linknodes = document.getElementsByTagName("link");
		
		for(int i =0; i < linknodes.getLength(); i++) {
			Node linknode = linknodes.item(i);
			
			// Only link elements with both rel "stylesheet" and type "text/css", compared
			// case-insensitively, are taken.
			if((linknode.getAttributes().getLength() > 0) && (linknode.getAttributes().getNamedItem("rel") != null) && (linknode.getAttributes().getNamedItem("type") != null)){
				if((linknode.getAttributes().getNamedItem("rel").getNodeValue().equalsIgnoreCase("stylesheet")) && (linknode.getAttributes().getNamedItem("type").getNodeValue().equalsIgnoreCase("text/css"))) {
					ContentsFile cssfile = new ImageFile();
					cssfile.RelativePath = linknode.getAttributes().getNamedItem("href").getNodeValue();
					// href is resolved against the xhtml path, e.g. "OEBPS/text/p1.xhtml" with
					// "../css/a.css" gives "OEBPS/css/a.css", and AbsolutePath becomes
					// "OEBPS/css".
					cssfile.FullPath = getFullPath(xhtmlpath, cssfile.RelativePath);
					cssfile.AbsolutePath = cssfile.FullPath.substring(0, cssfile.FullPath.lastIndexOf("/"));
					cssfile.FileName = cssfile.AbsolutePath.substring(cssfile.AbsolutePath.lastIndexOf("/") + 1);
	
					cssfiles.add(cssfile);
				}
			}
		}
		return cssfiles;
	}
	
	/**
	 * xhtml内からimgタグを抜き出します。 
	 * @param xhtml xhtmlの文字列データ
	 * @param xhtmlpath xhtmlのパス
	 * @return ImageFileの配列
	 */
	public ArrayList<ImageFile> parseImageTag(String xhtml, String xhtmlpath){
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		Document document = null;
		ArrayList<ImageFile> imagefiles = new ArrayList<ImageFile>();

		try {
			DocumentBuilder builder = dbFactory.newDocumentBuilder();
			document = builder.parse( new ByteArrayInputStream(xhtml.getBytes()));
		} catch(Exception e) {
			CustomException err = new CustomException(e);
			if (this.mUserBookFlg) {
				err.setErrorNumber(this.mContext, "0116");
			} else {
				err.setErrorNumber(this.mContext, "0115");
			}
			err.outputErrorInfo(mLog);
			return imagefiles;
		}
		
		// img elements come back in document order, so callers that take index 0 get the first
		// image on the page.
		NodeList imagenodes = document.getElementsByTagName("img");
		
		for(int i =0; i < imagenodes.getLength(); i++) {
			Node imagenode =  imagenodes.item(i);

			ImageFile imagefile = new ImageFile();
			imagefile.RelativePath = imagenode.getAttributes().getNamedItem("src").getNodeValue();
			try {
				// A src that cannot be resolved or sliced throws inside this try, and that image
				// is skipped while the rest are kept.
				imagefile.FullPath = getFullPath(xhtmlpath, imagefile.RelativePath);
				imagefile.AbsolutePath = imagefile.FullPath.substring(0, imagefile.FullPath.lastIndexOf("/"));
				imagefile.FileName = imagefile.AbsolutePath.substring(imagefile.AbsolutePath.lastIndexOf("/") + 1);
				
				imagefiles.add(imagefile);
			} catch (Exception e1){
				// URLとして使えない場合などは無視する
				continue;
			}
		}
		
		return imagefiles;
	}

	/**
	 * container.xmlからコンテンツファイルのパスを取得します。
	 * @return rootfileのパス情報
	 */
	public ContentsFile getContentsFilePath() {
		ContentsFile contentsXml = new ContentsFile();
		try	{
			// Reads container.xml through getTextFileInZip. Any error, including a missing entry
			// or bad XML, lands in the empty catch below, and whatever fields were set by then are
			// returned.
			String containerXml = getTextFileInZip(this.mContainerPath);
			
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(containerXml));
			int eventType = parser.getEventType();
			String nameAttribute;
			while (eventType != XmlPullParser.END_DOCUMENT)	{
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					String name = parser.getName();
					
					// full-path is read on every start tag, but it is only used when the tag is
					// rootfile.
					nameAttribute = parser.getAttributeValue(null, "full-path");

					if (contentsXml == null) {
						break;

					} else if (name.equalsIgnoreCase("rootfile")) {
						// For "OEBPS/content.opf", AbsolutePath becomes "OEBPS" and FileName
						// becomes "content.opf". A path with no slash makes substring throw, so
						// the fields stay unset. If several rootfile tags appear, the last one
						// before the closing container tag wins.
						contentsXml.FullPath = nameAttribute;
						contentsXml.AbsolutePath = nameAttribute.substring(0,nameAttribute.lastIndexOf("/"));
						contentsXml.FileName = contentsXml.FullPath.substring(contentsXml.AbsolutePath.length() + 1);
					}
					break;
				case XmlPullParser.END_TAG:
					name = parser.getName();
					if (name.equalsIgnoreCase("container") == true) {
						// Stops at the closing container tag and returns without reading the rest
						// of the input.
						return contentsXml;
					}
					break;
				}

				eventType = parser.next();
			}
		} catch(Exception e) {		
		}
		return contentsXml;
	}
	
	/**
	 *  basepath と filepath からフルパスを取得します。
	 * @param basepath ベースとなるパス（現在処理しているファイルのフルパスとする）
	 * @param filepath 現在のxhtmlファイルからの相対パス
	 * @return 文字列
	 */
	public String getFullPath(String basepath, String filepath) {

		// basepathをもとにフルパスにする
		URI contentfileURI = null;
		URI xhtmlfileURI = null;

		try	{
			// URI.resolve replaces the base's last segment, so the base should be a file path, not
			// a folder: "OEBPS/content.opf" with "img/a.jpg" gives "OEBPS/img/a.jpg". getPath
			// returns the path with percent escapes decoded.
			contentfileURI = new URI(basepath);
			xhtmlfileURI= new URI(filepath);
		} catch (URISyntaxException e){
			e.printStackTrace();
		}
		
		// xhmlなどのベースパスとcontentなどの情報を元にフルパスを再生する

		String fullpath = contentfileURI.resolve(xhtmlfileURI).getPath();
		
		// 絶対パスを返す
		return fullpath;
	}
	
	/**
	 * カバー画像を取得します（サムネイル用）。
	 * @return カバー画像
	 * @throws CustomException 例外
	 */
	public Bitmap getCoverImage() throws CustomException {
		try {
			
			// The cover comes from the manifest item named as the cover. An image media type is
			// used directly. Anything else is read as xhtml, and its first img is taken after SVG
			// placeholder substitution.
			EPubContentInfo.ManifestItem item = this.mOmfContentInfo.getManifestItem(this.mOmfContentInfo.getCoverImage());
			
			String coverimagepath = "";
			
			if(item != null && item.MediaType != null){
				
				
				// coverimageが画像の場合はそのパスを代入
				if(item.MediaType.matches("image/.*")){
					//カバー画像のフルパスを作成
					coverimagepath = this.getFullPath(this.mContainerXml.FullPath, item.Href);
				
				}else{ // coverimageがxhtmlの場合
					// The cover page is treated as xhtml, and a read failure ends the whole lookup
					// with null, without falling back to the first page.
					String coverpage = item.Href;
					String coverpagefullpath = this.getFullPath(this.mContainerXml.FullPath, coverpage);
					
					String coverpagexhtml;
					try {
						// カバーのxhtmlを読み込む
						coverpagexhtml = this.getTextFileInZip(coverpagefullpath);
						// SVG形式のXhtmlを変換
						coverpagexhtml = convertSvgXhtml(coverpagexhtml);
							
					} catch (CustomException e) {
						return null;
					}
					
					//ファイル内の全てのimgタグを取得
					ArrayList<OmfManager.ImageFile> images = parseImageTag(coverpagexhtml, coverpagefullpath);
					
					if (images.size() > 0) {
						coverimagepath = images.get(0).FullPath;
					}
				}
			}
			
			// カバー画像が見つからない場合は1ページ目から取得
			if (coverimagepath.length() == 0) {
				
				// Fallback used when no cover path was found: the first spine page is handled with
				// the same image-or-xhtml rule.
				EPubContentInfo.ManifestItem firstpagepath = this.mOmfContentInfo.getManifestItem(this.mOmfContentInfo.getPageItem(0));
				
				if (firstpagepath.MediaType.matches("image/.*")) {
					coverimagepath = this.getFullPath(this.mContainerXml.FullPath, firstpagepath.Href);
				} else {
					String firstpage = this.mOmfContentInfo.getManifestItemHref(this.mOmfContentInfo.getPageItem(0));
					
					String firstpagefullpath = this.getFullPath(this.mContainerXml.FullPath, firstpage);

					String firstpagexhtml = null;
					
					try {
						firstpagexhtml = this.getTextFileInZip(firstpagefullpath);
						firstpagexhtml =  convertSvgXhtml(firstpagexhtml);
					} catch (CustomException e) {
						return null;
					}
					
					ArrayList<OmfManager.ImageFile> images = parseImageTag(firstpagexhtml, firstpagefullpath);
					
					if (images.size() > 0) {
						coverimagepath = images.get(0).FullPath;
					}
				}
			}
			// 取得していなかったら画像取得失敗
			if (coverimagepath == null || coverimagepath.equals("")) {
				return null;
			}
			
			byte[] image = null;
			try {
				image = this.getFileInZip(coverimagepath);
				
			} catch (CustomException e) {
				return null;
			}
	
			// decodeByteArray returns null for unreadable data, and the method then falls through
			// to return null.
			Bitmap bm = BitmapFactory.decodeByteArray(image, 0, image.length);
	
			if (bm != null) {
				int width = bm.getWidth();
				int  height = bm.getHeight();
				
				float aspect = (float)height/(float)width;
								
				// Scales to a thumbnail box. Landscape images get width 128, e.g. 1000x500 becomes
				// 128x64. Others get height 184, e.g. 600x800 becomes 138x184.
				if (width > height) {
					float ratio = 128f/width;
					width = (int) 128;
					height = (int)(height * ratio);
					
				} else {
					float ratio = 184f/height;
					height = (int) 184;
					width = (int)(width * ratio);
				}
				Bitmap ret;
		
				try {
					ret = Utility.CommonMethod.resizedBitmap(bm, width, height);
				} catch (CustomException e) {
					return null;
				}
				return ret;
			}
		} catch(OutOfMemoryError e) {
			// Running out of memory while decoding is turned into a CustomException, so callers
			// handle it like other failures.
			e.printStackTrace();
			CustomException error = new CustomException(e);
			error.setMessage("表紙画像取得失敗");
			throw error;
		}
		return null;
	}
	

	
	/**
	 * 指定ページファイルの有無を返します。 
	 * @param page ページ番号
	 * @return 0:失敗、1:ファイルあり、2:ファイルなし
	 */
	public int isPageDataExist(int page) {
		String filepath;
		int result = 0;

		// Returns 0 for page numbers outside 1 to the page count.
		if ((page < 1) || !(this.mOmfContentInfo.getPageCount() >= page)) {
			return result;
		}

		filepath = this.mOmfContentInfo.getManifestItemHref(this.mOmfContentInfo.getPageItem(page - 1));
		String xhtmlFullPath = getFullPath(this.mContainerXml.FullPath, filepath);

		// Outside temp mode the answer is 1 without checking the archive. Only temp mode looks for
		// the loose file and returns 2 when it is absent.
		result = 1;

		if (this.mTempMode == true) {
			// mOmfFilePath は tempファイル名フルパスなので使わない。
			String pageFilePath = String.format("%s/Android/data/jp.norvemex.sysalor.bookshelf/.Booky/%s/%s/tmp", OmfManager.getExternalStorageDirectory().getAbsoluteFile(), this.mUserId);
			pageFilePath += "/" + xhtmlFullPath;
			
			File pageFile = new File(pageFilePath);
			if(!pageFile.exists()) {
				result = 2;
			} else {
				result = 1;
			}
		}
		return result;
	}

	
	/**
	 *  指定ページのデータを文字列で取得します。 
	 * @param page ページ
	 * @param pageXhtml ページのxhtml
	 * @return 0:失敗、1:ファイルあり、2:ファイルなし
	 */
	public int getPageData(int page, String pageXhtml[]) {
		// pageXhtml must have room for two entries. Slot 0 receives the page markup, and slot 1 is
		// always set to an empty string.
		int result = 0;
		String filepath;
		
		if ((page < 1) || !(this.mOmfContentInfo.getPageCount() >= page)) {
			return result;
		}
		
		filepath = this.mOmfContentInfo.getManifestItemHref(this.mOmfContentInfo.getPageItem(page - 1));
		String xhtmlFullPath = getFullPath(this.mContainerXml.FullPath, filepath);

		try {
			if (this.mTempMode == true) {
				// mOmfFilePath は tempファイル名フルパスなので使わない。
				String pageFilePath = String.format("%s/Android/data/jp.norvemex.sysalor.bookshelf/.Booky/%s/%s/tmp", OmfManager.getExternalStorageDirectory().getAbsoluteFile(), this.mUserId);
				pageFilePath += "/" + xhtmlFullPath;
				
				File pageFile = new File(pageFilePath);
				if(!pageFile.exists()) {
					return 2;
				}
			}
			
			String xhtml = new String(getFile(xhtmlFullPath));
			// This branch reads the flag stored in mOmfContentInfo, so setOneImagePerPage on this
			// manager does not change it. Without that flag, the raw xhtml is returned and no
			// image size is measured.
			if (!this.mOmfContentInfo.mOneImagePerPage) {
				pageXhtml[0] = xhtml;
				pageXhtml[1] = "";
				return 1;
			}
			
			xhtml =  convertSvgXhtml(xhtml);
		
			ArrayList<OmfManager.ImageFile> imagefiles = parseImageTag(xhtml, xhtmlFullPath);
		
			if (imagefiles.size() ==  0) {
				// 画像なし
				pageXhtml[0] = xhtml;
				pageXhtml[1] = "";
				return 1;
			}
			
			byte[] image = getFile(imagefiles.get(0).FullPath);
			String imageRelativePath = imagefiles.get(0).RelativePath;
				
			if (image != null) {
				BitmapFactory.Options opt = new BitmapFactory.Options();
				// Decoding at one quarter of the width and height keeps memory low. Multiplying by
				// 4 then estimates the full size, e.g. a 1200x1600 image decodes near 300x400 and
				// is recorded as about 1200x1600.
				opt.inSampleSize = 4;
				Bitmap bmp = BitmapFactory.decodeByteArray(image, 0, image.length, opt);
				
				if (bmp != null) {
					this.mPageWidth = bmp.getWidth() * 4; 
					this.mPageHeight = bmp.getHeight() * 4;
				}
			}
			pageXhtml[0] = xhtml;
			pageXhtml[1] = "";
			return 1;


		} catch (Exception e1){
			// On failure the error is logged and shown to the user, and 0 is returned.
			CustomException err = new CustomException(e1);
			err.setErrorNumber(this.mContext, "0114");
			err.outputErrorInfo(mLog);
			err.showMessage(this.mContext);
			return 0;
		}
	}


	
	/**
	 *  指定ページの画像データを取得します。
	 * @param page ページ番号
	 * @param image ビットマップの配列
	 * @return 0:失敗、1:成功、2:ファイルなし
	 */
	public int getPageImageData(int page, Bitmap image[]) {
		// image must have at least one slot. image[0] is filled only in one-image-per-page mode
		// when the page has an img, so a return of 1 can still leave it empty.
		int result = 0;
		String filepath;
		
		if ((page < 1) || !(this.mOmfContentInfo.getPageCount() >= page)) {
			return result;
		}
		
		filepath = this.mOmfContentInfo.getManifestItemHref(this.mOmfContentInfo.getPageItem(page - 1));
		String xhtmlFullPath = getFullPath(this.mContainerXml.FullPath, filepath);

		try {
			if (this.mTempMode == true) {
				// mOmfFilePath は tempファイル名フルパスなので使わない。
				String pageFilePath = String.format("%s/Android/data/jp.norvemex.sysalor.bookshelf/.Booky/%s/%s/tmp", OmfManager.getExternalStorageDirectory().getAbsoluteFile(), this.mUserId);
				pageFilePath += "/" + xhtmlFullPath;
				
				File pageFile = new File(pageFilePath);
				if(!pageFile.exists()) {
					return 2;
				}
			}
			
			String xhtml = new String(getFile(xhtmlFullPath));
			if (!this.mOmfContentInfo.mOneImagePerPage) {
				return 1;
			}
			
			xhtml =  convertSvgXhtml(xhtml);
		
			ArrayList<OmfManager.ImageFile> imagefiles = parseImageTag(xhtml, xhtmlFullPath);
		
			if (imagefiles.size() ==  0) {
				// 画像なし
				return 1;
			}
			
			byte[] imagedata = getFile(imagefiles.get(0).FullPath);
			String imageRelativePath = imagefiles.get(0).RelativePath;
				
			if (imagedata != null) {
				// Decodes at full size, so mPageWidth and mPageHeight hold the exact pixel size,
				// unlike the quarter-size estimate in getPageData.
				image[0] = BitmapFactory.decodeByteArray(imagedata, 0, imagedata.length);
				
				if (image[0] != null) {
					this.mPageWidth = image[0].getWidth(); 
					this.mPageHeight = image[0].getHeight();
				}
			}
			return 1;
		} catch (Exception e1){
			CustomException err = new CustomException(e1);
			err.setErrorNumber(this.mContext, "0114");
			err.outputErrorInfo(mLog);
			err.showMessage(this.mContext);
			return 0;
		}
	}
	
	
	/**
	 * SVG形式のXhtml内の%imgsrc%を最初のxlink:hrefの値に置き換えます。
	 * @param xhtml 変換前Xhtml
	 * @return 変換後Xhtml
	 */
	private String convertSvgXhtml(String xhtml) {
		String imgsrc;
		
		// Only markup containing a closing svg tag is changed. The text between the quotes after
		// the first "xlink:href=" replaces every "%imgsrc%", e.g. xlink:href="p1.jpg" turns
		// "%imgsrc%" into "p1.jpg".
		if (-1 < xhtml.indexOf("</svg>")) {
			int    iPos1;
			int    iPos2;
			
			iPos1 = xhtml.indexOf("xlink:href=");
			iPos1 = xhtml.indexOf("\"",iPos1)+1;
			iPos2 = xhtml.indexOf("\"",iPos1);
			imgsrc = xhtml.substring(iPos1, iPos2);
			xhtml = xhtml.replace( "%imgsrc%", imgsrc );
		}

		return xhtml;
	}
	
	/**
	 * 1ページ目のファイルのMD5ハッシュを取得します。
	 * @return ハッシュ文字列(失敗時は空文字)
	 */
	public String getFirstPageHash() {
		String bookdata = "";

		try {
			String id = this.mOmfContentInfo.getPageItem(0);
			String href = this.mOmfContentInfo.getManifestItemHref(id);
			// The path is built from the package document's folder plus the href with a slash,
			// rather than through getFullPath. It is read through getFile, so temp mode applies.
			String pageFileRelativePath = this.getContentsRootPath() + "/" + href;
			
			String filedata = new String(this.getFile(pageFileRelativePath));
			// Any failure, including a null file in temp mode, is logged, and the empty string is
			// returned.
			bookdata = Utility.md5(filedata);
		} catch (Exception e) {
			CustomException ex =  new CustomException(e);
			ex.outputErrorInfo(mLog);
		}
		
		return bookdata;
	}

}
