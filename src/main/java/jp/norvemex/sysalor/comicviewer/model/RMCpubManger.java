/*
 * Opens a zipped comic book file and serves its pages, cover and content files. The constructor
 * first reads META-INF/container.xml raw to find the package document, parses that document into
 * mRMCpubContentsInfo, and then measures the manifest's shadow01 image. Once mRMCpubContentsInfo
 * is set, entries read through getFileInZip are AES-decrypted and then raw-inflated by
 * decryptFile. The page methods map a 1-based page number to a spine item, then to a manifest
 * href, then to an archive path resolved against the package document. Those page methods also
 * update the shared mPageWidth and mPageHeight fields from the last image they decode.
 */
package jp.norvemex.sysalor.comicviewer.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import jp.norvemex.sysalor.AppSettings;
import jp.norvemex.sysalor.bookshelf.R;
import jp.norvemex.sysalor.comicviewer.util.Const;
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
 * 電子書籍を操作するためのクラス
 * 
 */
public class RMCpubManger {
	/**
	 * 画像ファイルクラス
	 */
	public class ImageFile extends ContentsFile {
		/**
		 * Height and Width are declared as strings and are not assigned anywhere in this class.
		 */
		public String Height;
		public String Width;
	}

	// コンテンツファイルクラス
	public class ContentsFile {
		/**
		 * FullPath holds the entry path inside the archive, AbsolutePath holds the directory part
		 * of that path, and RelativePath holds the reference as written in the referring document.
		 */
		public String FileName;
		public String FullPath;
		public String AbsolutePath;
		public String RelativePath;
	}

	/**
	 * デジタルブック操作管理クラス
	 * 
	 * @param filename
	 *            ePub格納フルパス
	 * @throws YErrorException 
	 */
	public RMCpubManger(Context context, String filename, String yid,
			String userkey, int status, String contentOpf) throws YErrorException {
		// The userkey, status and contentOpf arguments are not read by this constructor, which
		// always loads the package document from the archive itself.
		mContext = context;
		mYId = yid;
		mYPubFilePath = filename;

		try {
			File file = new File(mYPubFilePath);
			// Integer division happens before widening to double, so the size is truncated to
			// whole megabytes: 5,500,000 bytes gives 5 and the string "5.0".
			mYPubFilesize = Double.toString(file.length() / 1024 / 1024);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// container.xmlからコンテンツ情報ファイルのパスを取得
		mContainerXml = getContentsFilePath();
		// コンテンツ情報ファイルを読み取る
		String data = getTextFileInZip(mContainerXml.FullPath);
		// getContentsFilePath and getTextFileInZip run while mRMCpubContentsInfo is still null, so
		// getFileInZip returns their bytes undecrypted; every read after this point goes through
		// decryptFile.
		try {
			// コンテンツ情報ファイルをパースし、情報取得
			mRMCpubContentsInfo = new RMCpubContentsInfo(data);
			loadPageData("");
		} catch (Exception ex) {
			YErrorException e = new YErrorException(ex);
			if (mUserBookFlg) {
				e.setErrorNumber(mContext, "0116");
			} else {
				e.setErrorNumber(mContext, "0115");
			}
			throw e;
		}

		// The reading settings are copied from the parsed package document only after parsing
		// succeeds, because a failed parse throws before reaching here.
		mPageProgressionDirection = mRMCpubContentsInfo.getPageProgressionDirection();
		mStartPageSpread = mRMCpubContentsInfo.getStartPageSpread();
		mOneImagePerPage = mRMCpubContentsInfo.isOneImagePerPage();

		// Page numbers are 1-based, so a freshly opened book starts on the first page.
		mCurrentPageNo = 1;
	}

	/**
	 * 現在ページを設定
	 */
	public void setmCurrentPageNo(int mCurrentPageNo) {
		// No range check is made here, unlike movePage, which clamps the value.
		this.mCurrentPageNo = mCurrentPageNo;
	}

	// PAGE
	private int mCurrentPageNo; // 表示ページ番号(1, 2, 3, ...)

	/**
	 * YIDを取得
	 * 
	 * @return YID
	 */
	public String getYId() {
		return mYId;
	}

	/**
	 * pageProgressionDirection
	 * 
	 * @param pageProgressionDirection
	 */
	public void setPageProgressionDirection(String pageProgressionDirection) {
		mPageProgressionDirection = pageProgressionDirection;
	}

	/**
	 * pageProgressionDirection
	 * 
	 * @return pageProgressionDirection
	 */
	public String getPageProgressionDirection() {
		return mPageProgressionDirection;
	}

	/**
	 * start page spread
	 * 
	 * @param startPageSpread
	 */
	public void setStartPageSpread(String startPageSpread) {
		mStartPageSpread = startPageSpread;
	}

	/**
	 * start page spread
	 * 
	 * @return spread
	 */
	public String getStartPageSpread() {
		return mStartPageSpread;
	}

	// 1ファイル1ページ
	private boolean mOneImagePerPage = false;

	/**
	 * isOneImagePerPage
	 * 
	 * @param isOneImagePerPage
	 */
	public void setOneImagePerPage(boolean isOneImagePerPage) {
		mOneImagePerPage = isOneImagePerPage;
	}

	/**
	 * isOneImagePerPage
	 * 
	 * @return isOneImagePerPage
	 */
	public boolean isOneImagePerPage() {
		return mOneImagePerPage;
	}

	// 縦or横
	private String mPageProgressionDirection;
	private String mStartPageSpread;

	private String mYPubFilesize;

	public String getmYPubFilesize() {
		return mYPubFilesize;
	}

	/**
	 * RootPathを取得メソッド
	 */
	public String getContentsRootPath() {
		return mContainerXml.AbsolutePath;
	}

	/**
	 * container.xmlに記述されたコンテンツ情報ファイルのフルパスを取得
	 * 
	 * @return コンテンツ情報ファイルのフルパス
	 */
	public String getContainerXmlFullPath() {
		return mContainerXml.FullPath;
	}

	private Context mContext;
	private String mYId;
	private String mYPubFilePath;
	/**
	 * This is the fixed archive entry that getContentsFilePath parses to find the package
	 * document.
	 */
	private final String mContainerPath = "META-INF" + "/" + "container.xml";
	private ContentsFile mContainerXml;

	public RMCpubContentsInfo mRMCpubContentsInfo; // コンテンツ情報
	private boolean mTempMode = false;
	private boolean mUserBookFlg = false;

	/**
	 * Opened lazily by the first getFileInZip call and then reused for every later read from the
	 * archive.
	 */
	private ZipFile mZipFile = null;
	/**
	 * Set to fresh decode options just before each RGB_565 decode, then cleared again after that
	 * decode.
	 */
	private static BitmapFactory.Options opt;
	/**
	 * Holds the pixel size of the most recently decoded page or shadow image; loadPageData resets
	 * both to 0 when the shadow image cannot be read.
	 */
	public int mPageWidth;
	public int mPageHeight;

	public RMCpubManger(Context context, String yid, String filepath, String contentOpf) throws YErrorException {
		mContext = context;
		mYId = yid;
		mYPubFilePath = filepath;
		// Marks a user-supplied book, which changes the error numbers chosen in parseCSS and
		// parseImageTag; the package document text comes from the caller rather than from the
		// archive.
		mUserBookFlg = true;

		mContainerXml = getContentsFilePath();
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		try {
			mRMCpubContentsInfo = new RMCpubContentsInfo(contentOpf);
			loadPageData("");
		} catch (Exception ex) {
			YErrorException e = new YErrorException(ex);
			e.setErrorNumber(mContext, "0116");
			throw e;
		}
	}

	/**
	 * movePage<br/>
	 * 
	 * @param pageno
	 *            ページ番号
	 * @param portrait
	 *            is Portrait?(縦表示)
	 * @return ページが移動したかどうか
	 */
	public boolean movePage(int pageno, boolean portrait) {
		// The old page is kept so the method can report whether the visible position actually
		// changed.
		int oldPage = mCurrentPageNo;

		mCurrentPageNo = pageno;

		// 最初と最後のページを超えないように設定
		if (pageno < 1) {
			mCurrentPageNo = 1;
		}

		// With spread "2" and an even page count, one page past the end is allowed: with 10 pages,
		// 11 is kept, but 12 is clamped to 10. Odd counts and other spreads clamp straight to the
		// page count.
		if (mStartPageSpread.equalsIgnoreCase("2")) {
			if (mRMCpubContentsInfo.getPageCount() % 2 == 0) {
				if (mRMCpubContentsInfo.getPageCount() + 1 < pageno) {
					mCurrentPageNo = mRMCpubContentsInfo.getPageCount();
				}
			} else {
				if (mRMCpubContentsInfo.getPageCount() < pageno) {
					mCurrentPageNo = mRMCpubContentsInfo.getPageCount();
				}
			}
		} else {
			if (mRMCpubContentsInfo.getPageCount() < pageno) {
				mCurrentPageNo = mRMCpubContentsInfo.getPageCount();
			}
		}

		// 横長の場合に戻す
		if (!portrait && mCurrentPageNo % 2 == 0) {
			// In landscape, stepping onto an even page that shares a spread with the old page
			// counts as no move. For example, with spread "1", a move from 5 to 4 lowers oldPage
			// to 4 and returns false, although mCurrentPageNo is still 4.
			if ("1".equals(mStartPageSpread) && (oldPage - 1) == mCurrentPageNo) {
				oldPage--;
			} else if ("2".equals(mStartPageSpread) && (oldPage + 1) == mCurrentPageNo) {
				oldPage++;
			}
		}

		if (oldPage == mCurrentPageNo) {
			return false;
		}

		return true;
	}

	/**
	 * movePrevPage
	 * 
	 * @return ページが移動したかどうか
	 */
	public boolean movePrevPage(boolean portrait) {

		// Bounds and spread handling are left to movePage.
		return movePage(mCurrentPageNo - 1, portrait);
	}

	/**
	 * moveNextPage
	 * 
	 * @return ページが移動したかどうか
	 */
	public boolean moveNextPage(boolean portrait) {

		return movePage(mCurrentPageNo + 1, portrait);
	}

	/**
	 * 指定ページpageにおけるコンテンツのURLを取得(page is 1 or 2 or ...)
	 * 
	 * @param pageno
	 * @return コンテンツのパス
	 */
	public String getPageUrl(int pageno) {
		// Page numbers past the spine return an empty string; the spine index is pageno minus one.
		if (mRMCpubContentsInfo.getPageCount() < pageno) {
			return "";
		}

		return getFullPath(mContainerXml.FullPath, mRMCpubContentsInfo
				.getManifestItemHref(mRMCpubContentsInfo.getPageItem(pageno - 1)));
	}

	/**
	 * 最終ページかどうかチェック
	 * 
	 * @return 最終ページならtrue
	 */
	public boolean isLastPage() {
		// This is true only when the current page exactly equals the spine page count, so the
		// extra page allowed by spread "2" is not treated as last.
		return (mCurrentPageNo == mRMCpubContentsInfo.getPageCount());
	}

	// -----------------------------------------------
	// ファイル取得
	// -----------------------------------------------

	/**
	 * ePubファイルの中身を文字で取得するメソッド
	 * 
	 * @param fileContentpath
	 *            ePubファイルの中身のフルパス
	 * @return 文字型のePubファイル中身
	 * @throws YErrorException
	 */
	public String getTextFileInZip(String fileContentpath)
			throws YErrorException {
		// The bytes are decoded with the platform default charset.
		return new String(getFileInZip(fileContentpath));
	}

	/**
	 * ePubファイルの中身をバイト型で取得するメソッド
	 * 
	 * @param fileContentpath
	 *            ePubファイルの中身のフルパス
	 * @return バイト型のePubファイル中身
	 * @throws Exception
	 */
	public byte[] getFile(String fileContentpath) throws Exception {
		return getFileInZip(fileContentpath);
	}

	/**
	 * Zipファイルの中身をバイト型で取得するメソッド
	 * 
	 * @param fileContentpath
	 *            ePubファイルの中身のフルパス
	 * @return  バイト型のZipファイルの中身
	 * @throws YErrorException
	 */
	public byte[] getFileInZip(String fileContentpath) throws YErrorException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
		// The archive handle is created once per instance and kept open for later calls.
		if (mZipFile == null) {
			mZipFile = new ZipFile(mYPubFilePath);
		}
		// If the entry is missing, nothing is copied and the empty buffer continues down the same
		// path as a found entry.
		FileHeader fileHeader = mZipFile.getFileHeader(fileContentpath);
		if (fileHeader != null) {
			InputStream input = mZipFile.getInputStream(fileHeader);
			OutputStream output = new BufferedOutputStream(out);

			// Entries are copied in 80 KB chunks into an in-memory buffer, so each whole entry is
			// held in memory.
			byte[] buffer = new byte[81920];
			try {
				int readbyte;
				while ((readbyte = input.read(buffer)) != -1) {
					output.write(buffer, 0, readbyte);
				}
			} catch (IOException e) {
				throw e;
			} finally {
				// Flushing before close is needed because out only holds the bytes that
				// BufferedOutputStream has passed on.
				if (output != null) {
					try {
						output.flush();
						output.close();
					} catch (IOException e) {
						throw e;
					}
				}
				input.close();
			}
		}

		// While the package document is still unparsed (during construction), raw bytes are
		// returned without decryption.
		if (mRMCpubContentsInfo == null) {
			return out.toByteArray();
		}
		
		if (fileContentpath.indexOf(".xhtml") != 0) {
			return decryptFile(fileContentpath, out.toByteArray());
		} else {
			return out.toByteArray();
		}
		} catch (Exception e) {
			 // Every failure, including one inside decryptFile, reaches the caller as error E1501.
			 YErrorException ex = new YErrorException(e);
			 ex.setErrorNumber(mContext, "E1501");
			 throw ex;
		}
	}

	public long getFileTimeInZip(String fileContentpath)
			throws YErrorException {
		try {
			// Opens a separate archive handle instead of using the cached mZipFile.
			ZipFile zipfile = new ZipFile(mYPubFilePath);

			FileHeader fileHeader = zipfile.getFileHeader(fileContentpath);

			if (fileHeader != null) {
				// Zip headers store DOS date and time, which Zip4jUtil converts to epoch
				// milliseconds; a missing entry gives -1.
				int time = fileHeader.getLastModFileTime();

				return Zip4jUtil.dosToJavaTme(time);
			}
		} catch (Exception e) {
			YErrorException ex = new YErrorException(e);
			ex.setErrorNumber(mContext, "E1501");
			throw ex;
		}
		return -1;
	}

	public Date getUserKeyFileTime() throws YErrorException {
		String fileContentpath = null;
		// Only the last iteration's path survives, so the result is the modification time of the
		// final spine page's entry.
		for (int i = 0; i < mRMCpubContentsInfo.getPageCount(); i++) {
			String key = mRMCpubContentsInfo.getPageItem(i);
			String href = mRMCpubContentsInfo.getManifestItemHref(key);
			fileContentpath = getFullPath(mContainerXml.FullPath, href);
		}
		
		try {
			return new Date(getFileTimeInZip(fileContentpath));
		} catch (YErrorException e) {
			throw e;
		}
	}

	// -----------------------------------------------
	// 復号
	// -----------------------------------------------

	/**
	 * コンテンツファイルの復号化と解凍
	 * 
	 * @param contentpath
	 *            コンテンツファイルのファイルパス
	 * @return 復号化データ
	 * @throws Exception
	 */
	public byte[] decryptFile(String contentpath,
			byte[] src) throws Exception {

		// The same application-wide key and IV from Const are used for every content file.
		byte[] key = Const.getCOMMON_ContentsKEY();
		byte[] iv = Const.getCOMMON_ContentsIV();

		byte[] d = null; // decoded data
		try {
			// The cryptAes call is passed false as its first argument; any exception is logged and
			// rethrown unchanged.
			d = Utility.cryptAes(false, iv, key, src);
		} catch (Exception e) {
			// デコードに失敗
			Log.e("aes", e.getMessage());
			Log.e("aes", e.getLocalizedMessage());
			throw e;
		}
		// 解凍処理
		Inflater decompresser = new Inflater(true);
		// The decrypted data is raw deflate data, so the Inflater is created with nowrap true and
		// expects no zlib header.
		decompresser.setInput(d);
		ByteArrayOutputStream decompos = new ByteArrayOutputStream();

		while (!decompresser.finished()) {
			byte[] buf = new byte[81920];
			try {
				int count = decompresser.inflate(buf);
				// If no output is produced while more input or a dictionary is needed, the stream
				// is truncated; the exception stops what would otherwise be an endless loop.
				if (count == 0 && (decompresser.needsInput() || decompresser.needsDictionary())) {
					throw new DataFormatException("incomplete data");
				}
				decompos.write(buf, 0, count);
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
		}

		// Output is collected in 80 KB chunks until the inflater reports the end of the deflate
		// stream.
		return decompos.toByteArray();
	}

	// -----------------------------------------------
	// パース
	// -----------------------------------------------

	/**
	 * css情報を取得
	 * 
	 * @param xhtml
	 * @param xhtmlpath
	 * @return cssファイル一覧
	 */
	public ArrayList<ContentsFile> parseCSS(String xhtml, String xhtmlpath) {
		// DocumentBuilderのファクトリを生成
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		ArrayList<ContentsFile> cssfiles = new ArrayList<ContentsFile>();
		// DocumentBuilderを生成
		DocumentBuilder builder;
		Document document = null;
		// If parsing fails, the error is logged and an empty list is returned, so callers cannot
		// tell a bad document from one with no stylesheets.
		try {
			builder = dbFactory.newDocumentBuilder();
			// Documentを生成
			document = builder.parse(new ByteArrayInputStream(xhtml.getBytes()));
		} catch (Exception e) {
			YErrorException ex = new YErrorException(e);
			if (mUserBookFlg) {
				ex.setErrorNumber(mContext, "0115");
			} else {
				ex.setErrorNumber(mContext, "0116");
			}
			ex.outputErrorInfo();
			return cssfiles;
		}

		NodeList linknodes = document.getElementsByTagName("link");
		for (int i = 0; i < linknodes.getLength(); i++) {
			Node linknode = linknodes.item(i);
			// スタイルシートの場合のみ取得
			if (linknode.getAttributes().getLength() > 0
					&& linknode.getAttributes().getNamedItem("rel") != null
					&& linknode.getAttributes().getNamedItem("type") != null
					&& linknode.getAttributes().getNamedItem("rel")
							.getNodeValue().equalsIgnoreCase("stylesheet")
					&& linknode.getAttributes().getNamedItem("type")
							.getNodeValue().equalsIgnoreCase("text/css")) {
				// Only link elements whose rel is "stylesheet" and whose type is "text/css"
				// (ignoring case) are collected, and the href is resolved against the XHTML file's
				// path.
				ImageFile cssfile = new ImageFile();
				cssfile.RelativePath = linknode.getAttributes()
						.getNamedItem("href").getNodeValue();
				cssfile.FullPath = getFullPath(xhtmlpath, cssfile.RelativePath);
				// AbsolutePath is the resolved path up to its last slash.
				cssfile.AbsolutePath = cssfile.FullPath.substring(0,
						cssfile.FullPath.lastIndexOf("/"));
				cssfile.FileName = cssfile.AbsolutePath
						.substring(cssfile.AbsolutePath.lastIndexOf("/") + 1);
				cssfiles.add(cssfile);
			}
		}
		return cssfiles;
	}

	/**
	 * The page argument is ignored; this method only measures the manifest image with id shadow01
	 * to set the default page size.
	 */
	public void loadPageData(String page) throws Exception{

		Bitmap[] bmps = new Bitmap[1];
		int result = getPageshadowImageData("shadow01", bmps);

		// A result of 0 means reading failed; the page size is then reset instead of keeping stale
		// values.
		if (result == 0) {
			mPageWidth = 0;
			mPageHeight = 0;
		}
	}

	// shadow01データ取得
	public int getPageshadowImageData(String shadowid, Bitmap[] bmps) {
		int result = 0;

		// The image href in the manifest is resolved against the package document path.
		String imageName = mRMCpubContentsInfo.getManifestItemHref(shadowid);

		// 画像ファイルURL取得
		String imageUrl = getFullPath(mContainerXml.FullPath, imageName);
		byte[] image;
		try {
			image = getFile(imageUrl);
			if (image != null) {
				opt = new BitmapFactory.Options();
				opt.inPreferredConfig = Bitmap.Config.RGB_565;
				// The image is decoded as RGB_565, and the bitmap is handed back through bmps[0].
				bmps[0] = BitmapFactory.decodeByteArray(image, 0, image.length, opt);

				if (bmps[0] != null) {
					mPageWidth = bmps[0].getWidth();
					mPageHeight = bmps[0].getHeight();
				}
				opt = null;
			}
			// The result is 1 even when decoding gave no bitmap; in that case bmps[0] is null and
			// the page size keeps its previous value.
			result = 1;
		} catch (Exception ex) {
			YErrorException e = new YErrorException(ex);
			e.setErrorNumber(mContext, "E1503");
			e.outputErrorInfo();
			// A read or decrypt failure is logged and shown to the user rather than thrown.
			e.showMessage(mContext);
			result = 0;
		}
		return result;
	}

	/**
	 * ImageTag情報を取得
	 * 
	 * @param xhtml
	 * @param xhtmlpath
	 * @return 画像ファイル一覧
	 */
	public ArrayList<ImageFile> parseImageTag(String xhtml, String xhtmlpath) {
		// DocumentBuilderのファクトリを生成
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		ArrayList<ImageFile> imagefiles = new ArrayList<ImageFile>();
		// DocumentBuilderを生成
		DocumentBuilder builder;
		Document document = null;
		// If the XHTML will not parse, an empty list is returned after logging.
		try {
			builder = dbFactory.newDocumentBuilder();
			// Documentを生成
			document = builder.parse(new ByteArrayInputStream(xhtml.getBytes()));
		} catch (Exception e) {
			YErrorException ex = new YErrorException(e);
			if (mUserBookFlg) {
				ex.setErrorNumber(mContext, "0116");
			} else {
				ex.setErrorNumber(mContext, "0115");
			}
			ex.outputErrorInfo();
			return imagefiles;
		}

		NodeList imagenodes = document.getElementsByTagName("img");
		for (int i = 0; i < imagenodes.getLength(); i++) {
			Node imagenode = imagenodes.item(i);
			ImageFile imagefile = new ImageFile();
			// Each img element needs a src attribute; this path is then resolved against the XHTML
			// file's own archive path.
			imagefile.RelativePath = imagenode.getAttributes()
					.getNamedItem("src").getNodeValue();
			try {
				imagefile.FullPath = getFullPath(xhtmlpath,
						imagefile.RelativePath);
				try {
					// A path without a slash leaves the directory part empty.
					imagefile.AbsolutePath = imagefile.FullPath.substring(0,
							imagefile.FullPath.lastIndexOf("/"));
				} catch (Exception e) {
					imagefile.AbsolutePath = "";
				}
				imagefile.FileName = imagefile.AbsolutePath
						.substring(imagefile.AbsolutePath.lastIndexOf("/") + 1);
				imagefiles.add(imagefile);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		return imagefiles;
	}

	// -----------------------------------------------
	// ファイルパス処理
	// -----------------------------------------------

	/**
	 * container.xmlをPULLパーサーで解析し、rootfileのパスを取得するメソッド
	 * 
	 * @return ContentsFile(ContentsFile.FullPath::rootfileのパス
	 *         ;ContentsFile.FileName::rootfileのファイル名)失敗時は空のContentsFile
	 */
	public ContentsFile getContentsFilePath() {
		// If the container cannot be read or parsed, the error is swallowed and the returned
		// object keeps null fields.
		String fileName = null;
		ContentsFile contentsXml = new ContentsFile();
		try {
			String containerXml = getTextFileInZip(mContainerPath);
			XmlPullParser xpp = Xml.newPullParser();
			xpp.setInput(new StringReader(containerXml));

			int eventType = xpp.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					fileName = xpp.getName();
					// Every rootfile element overwrites the result, so the last one before
					// </container> wins. Example: "item/standard.opf" gives AbsolutePath "item"
					// and FileName "standard.opf".
					String path = xpp.getAttributeValue(null, "full-path");
					if (contentsXml != null
							&& fileName.equalsIgnoreCase("rootfile")) {
						contentsXml.FullPath = path;
						try {
							contentsXml.AbsolutePath = path.substring(0,
									path.lastIndexOf("/"));
						} catch (Exception e) {
							contentsXml.AbsolutePath = "";
						}
						contentsXml.FileName = contentsXml.FullPath
								.substring(contentsXml.AbsolutePath.length() + 1);
					}
					break;
				// The closing container tag ends parsing early; any other end tag falls through to
				// the TEXT case and continues.
				case XmlPullParser.END_TAG:
					if (xpp.getName().equalsIgnoreCase("container"))
						return contentsXml;
				case XmlPullParser.TEXT:
					break;
				}
				eventType = xpp.next();
			}
		} catch (Exception e) {
		}
		return contentsXml;
	}

	/**
	 * フルパス作成 例："item/xhtml/p-0001.xhtml"
	 * 
	 * @param basepath
	 *            XHTMLファイルパス
	 * @param filepath
	 *            xhtml相對path
	 * @return 作成されたフルパス
	 */
	public String getFullPath(String basepath, String filepath) {
		URI contentfileURI = null;
		URI xhtmlfileURI = null;
		try {
			// Resolution follows java.net.URI rules, including normalisation of dot segments.
			// Example: "../image/i.jpg" against "item/xhtml/p.xhtml" gives "item/image/i.jpg";
			// getPath also decodes percent escapes.
			contentfileURI = new URI(basepath);
			xhtmlfileURI = new URI(filepath);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		return contentfileURI.resolve(xhtmlfileURI).getPath();
	}

	/**
	 * 表紙画像を取得する
	 * 
	 * @return 表紙画像
	 * @throws YErrorException
	 */
	public Bitmap getCoverImage() throws YErrorException {

		try {

		Bitmap bm = null;

		String coverimagepath = "";

		// The cover manifest item may be an image itself, or a page whose first img (after SVG
		// wrapping is converted) is the cover.
		EPubContentInfo.ManifestItem item = mRMCpubContentsInfo
				.getManifestItem(mRMCpubContentsInfo.getCoverImage());
		if (item != null && item.MediaType != null) {
			if (item.MediaType.matches("image/.*")) {
				coverimagepath = getFullPath(mContainerXml.FullPath, item.Href);
			} else {
				String coverpage = item.Href;
				String coverpagefullpath = getFullPath(mContainerXml.FullPath,
						coverpage);
				String coverpagexhtml;
				try {
					coverpagexhtml = getTextFileInZip(coverpagefullpath);
					coverpagexhtml = convertSvgXhtml(coverpagexhtml);
				} catch (YErrorException e) {
					return bm;
				}

				ArrayList<ImageFile> images = parseImageTag(coverpagexhtml,
						coverpagefullpath);
				if (images.size() > 0)
					coverimagepath = images.get(0).FullPath;
			}
		}

		// With no cover image path, the first spine page is used the same way: directly if it is
		// an image, or via its first img otherwise.
		if (coverimagepath.length() == 0) {// 表紙のイメージパスがない場合は最初のページを使う
			EPubContentInfo.ManifestItem firstpagepath = mRMCpubContentsInfo
					.getManifestItem(mRMCpubContentsInfo.getPageItem(0));
			if (!firstpagepath.MediaType.matches("image/.*")) {
				String firstpage = mRMCpubContentsInfo
						.getManifestItemHref(mRMCpubContentsInfo.getPageItem(0));
				String firstpagefullpath = getFullPath(
						mContainerXml.FullPath, firstpage);
				String firstpagexhtml;
				try {
					firstpagexhtml = getTextFileInZip(firstpagefullpath);
					firstpagexhtml = convertSvgXhtml(firstpagexhtml);
				} catch (YErrorException e) {
					return bm;
				}

				ArrayList<ImageFile> images = parseImageTag(firstpagexhtml,
						firstpagefullpath);
				if (images.size() > 0)
					coverimagepath = images.get(0).FullPath;
			} else {
				coverimagepath = getFullPath(mContainerXml.FullPath,
						firstpagepath.Href);
			}
		}
		byte[] image;
		// A missing path, an unreadable file or undecodable bytes all give null rather than an
		// exception.
		if (coverimagepath == null || coverimagepath.equals("")) {
			return bm;
		}

		try {
			image = getFileInZip(coverimagepath);
		} catch (YErrorException e) {
			return bm;
		}

		bm = BitmapFactory.decodeByteArray(image, 0, image.length);
		if (bm == null) {
			return bm;
		}

		int width = bm.getWidth();
		int height = bm.getHeight();
		float rate = (float) height / (float) width;
		// The cover is scaled to fit a 128 by 184 box, keeping its aspect ratio. For example,
		// 1200x800 becomes 128x85, and 1000x1500 becomes 122x184.
		if (width > height) {
			float hruatio = 128 / (float) width;
			height = (int) (height * hruatio);
			width = 128;
		} else {
			float wratio = 184 / (float) height;
			width = (int) (width * wratio);
			height = 184;
		}

		try {
			bm = Utility.CommonMethod.resizedBitmap(bm, width, height);
		} catch (YErrorException e) {
			return null;
		}
		return bm;
		} catch (OutOfMemoryError oom) {
			oom.printStackTrace();
			YErrorException e = new YErrorException(oom);
			e.setMessage("表紙画像取得失敗");
			throw e;
		}
	}

	/**
	 * 指定ページXHTMLページデータの存在チェック
	 * 
	 * @param page
	 *            ページ（１開始）
	 * @return 0:エラー
	 * @return 1:ダウンロード済み（存在）
	 * @return 2:未ダウンロード（未存在）
	 */
	public int isPageDataExist(int page) {
		// Outside temp mode, any in-range page counts as present, because the archive holds every
		// page.
		int result = 1;

		if (page < 1 || mRMCpubContentsInfo.getPageCount() < page) {
			return 0;
		}

		String pageItem = mRMCpubContentsInfo.getPageItem(page - 1);
		String pageFileName = mRMCpubContentsInfo.getManifestItemHref(pageItem);
		String pageFileRelativePath = getFullPath(mContainerXml.FullPath,
				pageFileName);

		if (mTempMode) {
			// In temp mode, the page must already exist as a file under the book's temp directory,
			// built from the external storage root and the YID.
			String pageFilePath = String.format(Const.FilePath.TempDirectory,
					AppSettings.getExternalStorageDirectory()
							.getAbsoluteFile(), mYId)
					+ "/" + pageFileRelativePath;

			File pageFile = new File(pageFilePath);
			if (!pageFile.exists()) {
				result = 2;
			}
		}
		return result;
	}

	/**
	 * 指定ページXHTMLを取得
	 * 
	 * @param page
	 *            ページ（１開始）
	 * @param pageXhtml
	 *            ページデータを格納する変数。サイズは２以上指定のこと。
	 * @return 0:エラー
	 * @return 1:ダウンロード済み（存在）
	 * @return 2:未ダウンロード（未存在）
	 */
	public int getPageData(int page, String[] pageXhtml) {

		// The caller's array must hold at least two elements, because index 1 is always cleared.
		int result = 1;
		Bitmap bmp = null;

		if (page < 1 || mRMCpubContentsInfo.getPageCount() < page) {
			return 0;
		}
		String pageItem = mRMCpubContentsInfo.getPageItem(page - 1);
		String pageFileName = mRMCpubContentsInfo.getManifestItemHref(pageItem);
		String pageFileRelativePath = getFullPath(mContainerXml.FullPath,
				pageFileName);

		if (mTempMode) {
			String pageFilePath = String.format(Const.FilePath.TempDirectory,
					AppSettings.getExternalStorageDirectory()
							.getAbsoluteFile(), mYId)
					+ "/" + pageFileRelativePath;

			File pageFile = new File(pageFilePath);
			if (pageFile.exists()) {

			} else {
				return 2;
			}
		}

		byte[] image;
		try {
			String sxhtml;

			sxhtml = new String(getFile(pageFileRelativePath));

			// ページ表示モード設定取得
			if (!mRMCpubContentsInfo.mOneImagePerPage) {
				// In multi-image mode, the page XHTML is passed through unchanged.
				pageXhtml[0] = sxhtml;
				pageXhtml[1] = "";
			} else {
				// In one-image mode, SVG-wrapped pages are first converted to the template markup
				// so the img can be found.
				sxhtml = convertSvgXhtml(sxhtml);

				// XHTML
				ArrayList<ImageFile> imagefiles = parseImageTag(sxhtml,
						pageFileRelativePath);
				if (imagefiles.size() == 0) {
					// 画像がない場合
					pageXhtml[0] = sxhtml;
					pageXhtml[1] = "";
					return 1;
				}

				String imageUrl = imagefiles.get(0).FullPath;
				image = getFile(imageUrl);
				String imageFileName = imagefiles.get(0).RelativePath;

				if (image != null) {
					BitmapFactory.Options opt = new BitmapFactory.Options();
					// The image is decoded at one quarter size only to learn its dimensions, which
					// are then multiplied by 4. For example, 1600x2400 decodes as 400x600 and is
					// stored as 1600x2400, with the last pixel or so lost to rounding.
					opt.inSampleSize = 4;
					bmp = BitmapFactory.decodeByteArray(image, 0, image.length,
							opt);
					if (bmp != null) {
						mPageWidth = bmp.getWidth() * 4;
						mPageHeight = bmp.getHeight() * 4;
					}
				}

				pageXhtml[0] = sxhtml;
				pageXhtml[1] = "";
				// immediately return 1 because there's only one image in
				// single image pages
				return 1;
			}
		} catch (Exception ex) {
			YErrorException e = new YErrorException(ex);
			e.setErrorNumber(mContext, "E1503");
			e.outputErrorInfo();
			e.showMessage(mContext);
			result = 0;
		}
		return result;
	}

	/**
	 * PAGEを取得
	 * 
	 * @param page
	 * @return 0:エラー 1:成功 2:未ダウンロード
	 */
	public int getPageImageData(int page, Bitmap[] bmps) {
		int result = 1;
		if (page < 1 || mRMCpubContentsInfo.getPageCount() < page) {
			return 0;
		}

		String pageItem = mRMCpubContentsInfo.getPageItem(page - 1); // xhtml
		String pageFileName = mRMCpubContentsInfo.getManifestItemHref(pageItem);
		String pageFileRelativePath = getFullPath(mContainerXml.FullPath,
				pageFileName);
		if (mTempMode) {
			String pageFilePath = String.format(Const.FilePath.TempDirectory,
					AppSettings.getExternalStorageDirectory()
							.getAbsoluteFile(), mYId)
					+ "/" + pageFileRelativePath;

			File pageFile = new File(pageFilePath);
			if (pageFile.exists()) {

			} else {
				return 2;
			}
		}
		byte[] image;
		try {
			String sxhtml = new String(getFile(pageFileRelativePath));
			// ページ表示モード設定取得
			if (!mRMCpubContentsInfo.mOneImagePerPage) {
				// Outside one-image mode, bmps is left untouched and the result is still 1.
				return 1;
			} else {
				sxhtml = convertSvgXhtml(sxhtml);

				// XHTML
				ArrayList<ImageFile> imagefiles = parseImageTag(sxhtml,
						pageFileRelativePath);
				if (imagefiles.size() == 0) {
					return 1;
				}

				String imageUrl = imagefiles.get(0).FullPath;
				image = getFile(imageUrl);
				String imageFileName = imagefiles.get(0).RelativePath;

				if (image != null) {
					opt = new BitmapFactory.Options();
					opt.inPreferredConfig = Bitmap.Config.RGB_565;
					// Unlike getPageData, this decodes the first image at full size as RGB_565 and
					// returns it in bmps[0], with the page size taken from that bitmap.
					bmps[0] = BitmapFactory.decodeByteArray(
							image, 0, image.length, opt);

					if (bmps[0] != null) {
						mPageWidth = bmps[0].getWidth();
						mPageHeight = bmps[0].getHeight();
					}

					opt = null;
				}

			}
		} catch (Exception ex) {
			YErrorException e = new YErrorException(ex);
			e.setErrorNumber(mContext, "E1503");
			e.outputErrorInfo();
			e.showMessage(mContext);
			result = 0;
		}
		return result;

	}


	/**
	 * convert svg to xhtml
	 * 
	 * @param xhtml
	 * @return 変換後のxhtml
	 */
	private String convertSvgXhtml(String xhtml) {
		// Only the first xlink:href value is kept: the text between the quotes after it is put
		// into the bundled svg_template resource in place of %imgsrc%, and the rest of the
		// original page is discarded. For example, xlink:href="../image/i-001.jpg" gives src
		// ../image/i-001.jpg.
		if (-1 < xhtml.indexOf("</svg>")) {
			int start;
			int end;
			int index = xhtml.indexOf("xlink:href=");

			start = xhtml.indexOf("\"", index) + 1;
			end = xhtml.indexOf("\"", start);
			String src = xhtml.substring(start, end);
			xhtml = new String(Utility.getBytes(mContext.getResources()
					.openRawResource(R.raw.svg_template)));
			xhtml = xhtml.replace("%imgsrc%", src);
		}

		return xhtml;
	}
	
	public String getFirstPageHash() {
		String bookdata = "";
		try {
			String id = mRMCpubContentsInfo.getPageItem(0);
			String href = mRMCpubContentsInfo.getManifestItemHref(id);
			// The path is built by joining the package directory and the href with a slash, not
			// through getFullPath.
			String pageFileRelativePath = getContentsRootPath() + "/" + href;
			String filedata = new String(getFile(pageFileRelativePath));
			// The hash is taken over the decrypted page text, so it stays the same whatever the
			// encryption; any failure is logged and an empty string is returned.
			bookdata = Utility.md5(filedata); // ビューアで表す形のデータをMD5してハッシュをとる。
		} catch (Exception ex) {
			YErrorException e = new YErrorException(ex);
			e.outputErrorInfo();
		}
		return bookdata;
	}
}
