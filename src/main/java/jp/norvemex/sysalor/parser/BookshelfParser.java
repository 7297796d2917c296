/*
 * Turns a bookshelf response into a BookshelfParentItem through SAX callbacks. startElement either
 * opens a container (shop message, bookshelf item, image, author, next-goods info) by creating a
 * new object, or marks a leaf tag so that characters() collects its text into strBuffer.
 * endElement stores that text on the object the tag belongs to and appends finished containers to
 * their lists. When the result element closes, it hands the shop-message and bookshelf lists to
 * result. The current objects and the isIn flags are shared state, so a leaf's container must have
 * started before the leaf closes.
 */
package jp.norvemex.sysalor.parser;

import java.util.ArrayList;

import jp.norvemex.sysalor.model.AuthorItem;
import jp.norvemex.sysalor.model.BookshelfItem;
import jp.norvemex.sysalor.model.BookshelfParentItem;
import jp.norvemex.sysalor.model.ImageItem;
import jp.norvemex.sysalor.model.NextGoodsInfoItem;
import jp.norvemex.sysalor.model.ShopMessageItem;
import jp.norvemex.sysalor.util.Utility;

import org.xml.sax.Attributes;

public class BookshelfParser extends BasicParser {
	/**
	 * Output object that the caller reads after parsing; its lists are set only when the result
	 * element ends.
	 */
	public BookshelfParentItem result = new BookshelfParentItem();
	/**
	 * Holds the text of the current leaf element; characters() may deliver one text node in
	 * several chunks, so the chunks are joined here until endElement reads them.
	 */
	private StringBuffer strBuffer = new StringBuffer();
	private static final String TAG_SHOPID = "shopid";
	private static final String TAG_STATUS = "status";
	private static final String TAG_ERRORCODE = "errorcode";
	private static final String TAG_API_VERSION = "api-version";
	private static final String TAG_TOTAL_RESULTS = "totalResults";
	private static final String TAG_START_INDEX = "startIndex";
	private static final String TAG_TOTALBOOKS = "totalBooks";
	private static final String TAG_DEVICE = "device";
	private static final String TAG_SEARCHSTRING = "searchstring";
	private static final String TAG_SHOPMESSAGE = "shopmessage";
	private static final String TAG_URL = "url";
	private static final String TAG_BOOKSHELFITEM = "bookshelfitem";
	private static final String TAG_GOODSID = "goodsid";
	private static final String TAG_PACKAGETYPE = "packagetype";
	private static final String TAG_PACKAGEID = "packageid";
	private static final String TAG_TITLE = "title";
	private static final String TAG_TITLEKANA = "titlekana";
	private static final String TAG_VOL = "vol";
	private static final String TAG_VOLNUM = "volnum";
	private static final String TAG_VOLTITLE = "voltitle";
	private static final String TAG_VOLTITLEKANA = "voltitlekana";
	private static final String TAG_VERSION = "version";
	private static final String TAG_AGELIMIT = "agelimit";
	private static final String TAG_UPDATED = "updated";
	private static final String TAG_IMAGE = "image";
	private static final String TAG_SIZEHEIGHT = "sizeheight";
	private static final String TAG_SIZEWIDTH = "sizewidth";
	private static final String TAG_AUTHOR = "author";
	private static final String TAG_NAME = "name";
	private static final String TAG_KANA = "kana";
	private static final String TAG_NEXTGOODSINFO = "nextgoodsinfo";
	private static final String TAG_NEXTGOODSID = "nextgoodsid";
	private static final String TAG_NEXTGOODSURL = "nextgoodsurl";
	private static final String TAG_ORDERID = "orderid";
	private static final String TAG_PURCHASEDATE = "purchasedate";
	private static final String TAG_DLAVALABLE = "dlavalable";
	private static final String TAG_ENDON = "endon";
	private static final String TAG_RESULT = "result";
	private static final String TAG_MESSAGETEXT = "massagetext";
	/**
	 * True only between a leaf tag's start and its end, so whitespace between container tags is
	 * not collected. Example: in "<title>A</title>\n<vol>" the newline arrives after endElement
	 * has reset the flag, so it is dropped.
	 */
	private boolean contentFlg = false;
	/**
	 * The container objects currently being filled; each is replaced when its start tag is seen,
	 * and leaf tags write to whichever one is current.
	 */
	ShopMessageItem shopMessageItem;
	BookshelfItem item;
	ImageItem imageItem;
	AuthorItem authorItem;
	NextGoodsInfoItem nextGoodsInfoItem;
	/**
	 * Document-wide lists, created once per parser and filled in document order.
	 */
	ArrayList<BookshelfItem> items = new ArrayList<BookshelfItem>();
	ArrayList<ShopMessageItem> shopMessageItems = new ArrayList<ShopMessageItem>();
	/**
	 * Per-item lists, created anew at each bookshelfitem start so that every item gets its own
	 * lists.
	 */
	ArrayList<ImageItem> imageItems;
	ArrayList<AuthorItem> authorItems;
	ArrayList<NextGoodsInfoItem> nextGoodsInfoItems;
	

	@Override
	public void startElement(String namespace, String localname, String qname,
			Attributes attr) {
		// Tags are compared by local name, ignoring case.
		if (localname.equalsIgnoreCase(TAG_SHOPID)) {
			contentFlg = true;
		} else if (localname.equalsIgnoreCase(TAG_STATUS)) {
			contentFlg = true;
		} else if (localname.equalsIgnoreCase(TAG_ERRORCODE)) {
			contentFlg = true;
		} else if (localname.equalsIgnoreCase(TAG_API_VERSION)) {
			contentFlg = true;
		} else if (localname.equalsIgnoreCase(TAG_TOTAL_RESULTS)) {
			contentFlg = true;
		} else if (localname.equalsIgnoreCase(TAG_START_INDEX)) {
			contentFlg = true;
		} else if (localname.equalsIgnoreCase(TAG_TOTALBOOKS)) {
			contentFlg = true;
		} else if (localname.equalsIgnoreCase(TAG_DEVICE)) {
			contentFlg = true;
		} else if (localname.equalsIgnoreCase(TAG_SEARCHSTRING)) {
			contentFlg = true;
		} else if (localname.equalsIgnoreCase(TAG_SHOPMESSAGE)) {
			// Container tags create a new object and leave contentFlg unset, so text directly
			// inside them is not buffered.
			shopMessageItem = new ShopMessageItem();
			isInShopMessage = true;
		} else if (localname.equalsIgnoreCase(TAG_MESSAGETEXT)) {
			contentFlg = true;
		} else if (localname.equalsIgnoreCase(TAG_URL)) {
			contentFlg = true;
		} else if (localname.equalsIgnoreCase(TAG_BOOKSHELFITEM)) {
			// Fresh lists here keep one item's images, authors and next-goods entries out of the
			// next item's lists.
			imageItems = new ArrayList<ImageItem>();
			authorItems = new ArrayList<AuthorItem>();
			nextGoodsInfoItems = new ArrayList<NextGoodsInfoItem>();
			item = new BookshelfItem();
			isInBookshelfItem = true;
		} else if (localname.equalsIgnoreCase(TAG_GOODSID)) {
			contentFlg = true;
		} else if (localname.equalsIgnoreCase(TAG_PACKAGETYPE)) {
			contentFlg = true;
		} else if (localname.equalsIgnoreCase(TAG_PACKAGEID)) {
			contentFlg = true;
		} else if (localname.equalsIgnoreCase(TAG_TITLE)) {
			contentFlg = true;
		} else if (localname.equalsIgnoreCase(TAG_TITLEKANA)) {
			contentFlg = true;
		} else if (localname.equalsIgnoreCase(TAG_VOL)) {
			contentFlg = true;
		} else if (localname.equalsIgnoreCase(TAG_VOLNUM)) {
			contentFlg = true;
		} else if (localname.equalsIgnoreCase(TAG_VOLTITLE)) {
			contentFlg = true;
		} else if (localname.equalsIgnoreCase(TAG_VOLTITLEKANA)) {
			contentFlg = true;
		} else if (localname.equalsIgnoreCase(TAG_VERSION)) {
			contentFlg = true;
		} else if (localname.equalsIgnoreCase(TAG_AGELIMIT)) {
			contentFlg = true;
		} else if (localname.equalsIgnoreCase(TAG_UPDATED)) {
			contentFlg = true;
		} else if (localname.equalsIgnoreCase(TAG_IMAGE)) {
			imageItem = new ImageItem();
			isInImage = true;
		} else if (localname.equalsIgnoreCase(TAG_SIZEHEIGHT)) {
			contentFlg = true;
		} else if (localname.equalsIgnoreCase(TAG_SIZEWIDTH)) {
			contentFlg = true;
		} else if (localname.equalsIgnoreCase(TAG_AUTHOR)) {
			// Author and next-goods info set no context flag; name, kana, nextgoodsid and
			// nextgoodsurl are written to the most recently created author or next-goods object.
			authorItem = new AuthorItem();
		} else if (localname.equalsIgnoreCase(TAG_NAME)) {
			contentFlg = true;
		} else if (localname.equalsIgnoreCase(TAG_KANA)) {
			contentFlg = true;
		} else if (localname.equalsIgnoreCase(TAG_NEXTGOODSINFO)) {
			nextGoodsInfoItem = new NextGoodsInfoItem();
		} else if (localname.equalsIgnoreCase(TAG_NEXTGOODSURL)) {
			contentFlg = true;
		} else if (localname.equalsIgnoreCase(TAG_NEXTGOODSID)) {
			contentFlg = true;
		} else if (localname.equalsIgnoreCase(TAG_ORDERID)) {
			contentFlg = true;
		} else if (localname.equalsIgnoreCase(TAG_PURCHASEDATE)) {
			contentFlg = true;
		} else if (localname.equalsIgnoreCase(TAG_DLAVALABLE)) {
			contentFlg = true;
		} else if (localname.equalsIgnoreCase(TAG_ENDON)) {
			contentFlg = true;
		}
	}

	/**
	 * Context flags that route shared tags in endElement: device goes to the item while
	 * isInBookshelfItem is set, and url goes to the shop message, the image or the item, in that
	 * order of priority.
	 */
	private boolean isInShopMessage = false;
	private boolean isInBookshelfItem = false;
	private boolean isInImage = false;

	@Override
	public void characters(char[] ch, int start, int length) {
		// Text outside marked leaf tags is ignored.
		if (contentFlg)
			strBuffer.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localname, String qname) {
		// Each branch reads the text gathered since the leaf started; numeric fields go through
		// Utility.CommonMethod.tryParseInt.
		if (localname.equalsIgnoreCase(TAG_SHOPID)) {
			result.setShopid(strBuffer.toString());
		} else if (localname.equalsIgnoreCase(TAG_ERRORCODE)) {
			// Setting errorCode makes hasError() true for the caller.
			errorCode = strBuffer.toString();
		} else if (localname.equalsIgnoreCase(TAG_API_VERSION)) {
			result.setApiVersion(strBuffer.toString());
		} else if (localname.equalsIgnoreCase(TAG_TOTAL_RESULTS)) {
			result.setSearchTotalResult(Utility.CommonMethod.tryParseInt(strBuffer.toString()));
		} else if (localname.equalsIgnoreCase(TAG_START_INDEX)) {
			result.setSearchStartIndex(Utility.CommonMethod.tryParseInt(strBuffer.toString()));
		} else if (localname.equalsIgnoreCase(TAG_TOTALBOOKS)) {
			result.setTotalBooks(Utility.CommonMethod.tryParseInt(strBuffer.toString()));
		} else if (localname.equalsIgnoreCase(TAG_DEVICE)) {
			// device appears both at top level and inside a bookshelf item, and the flag decides
			// which object receives it. For example, <bookshelfitem><device>2</device> sets the
			// item's device and leaves result's device unchanged.
			if (isInBookshelfItem)
				item.setDevice(Utility.CommonMethod.tryParseInt(strBuffer.toString()));
			else
				result.setDevice(Utility.CommonMethod.tryParseInt(strBuffer.toString()));
		} else if (localname.equalsIgnoreCase(TAG_SEARCHSTRING)) {
			result.setSearchString(strBuffer.toString());
		} else if (localname.equalsIgnoreCase(TAG_SHOPMESSAGE)) {
			shopMessageItems.add(shopMessageItem);
			isInShopMessage = false;
		} else if (localname.equalsIgnoreCase(TAG_MESSAGETEXT)) {
			shopMessageItem.setMessageText(strBuffer.toString());
		} else if (localname.equalsIgnoreCase(TAG_URL)) {
			// A shop message wins over an image, and an image over the item, so a url inside an
			// image inside a bookshelf item sets only the image's url.
			if (isInShopMessage) {
				shopMessageItem.setUrl(strBuffer.toString());
			} else if (isInImage) {
				imageItem.setUrl(strBuffer.toString());
			} else {
				item.setUrl(strBuffer.toString());
			}
		} else if (localname.equalsIgnoreCase(TAG_BOOKSHELFITEM)) {
			// Attaches this item's lists and appends the item to items; clearing isInBookshelfItem
			// sends later device tags back to result.
			item.setImageItems(imageItems);
			item.setAuthorItems(authorItems);
			item.setNextGoodsInfoItems(nextGoodsInfoItems);
			items.add(item);
			isInBookshelfItem = false;
		} else if (localname.equalsIgnoreCase(TAG_GOODSID)) {
			item.setGoodsid(strBuffer.toString());
		} else if (localname.equalsIgnoreCase(TAG_PACKAGETYPE)) {
			item.setPackagetype(Utility.CommonMethod.tryParseInt(strBuffer.toString()));
		} else if (localname.equalsIgnoreCase(TAG_PACKAGEID)) {
			item.setPackageid(strBuffer.toString());
		} else if (localname.equalsIgnoreCase(TAG_TITLE)) {
			item.setTitle(strBuffer.toString());
		} else if (localname.equalsIgnoreCase(TAG_TITLEKANA)) {
			item.setTitlekana(strBuffer.toString());
		} else if (localname.equalsIgnoreCase(TAG_VOL)) {
			item.setVol(strBuffer.toString());
		} else if (localname.equalsIgnoreCase(TAG_VOLNUM)) {
			item.setVolnum(Utility.CommonMethod.tryParseInt(strBuffer.toString()));
		} else if (localname.equalsIgnoreCase(TAG_VOLTITLE)) {
			item.setVoltitle(strBuffer.toString());
		} else if (localname.equalsIgnoreCase(TAG_VOLTITLEKANA)) {
			item.setVoltitlekana(strBuffer.toString());
		} else if (localname.equalsIgnoreCase(TAG_VERSION)) {
			item.setVersion(strBuffer.toString());
		} else if (localname.equalsIgnoreCase(TAG_AGELIMIT)) {
			item.setAgelimit(Utility.CommonMethod.tryParseInt(strBuffer.toString()));
		} else if (localname.equalsIgnoreCase(TAG_UPDATED)) {
			item.setUpdated(strBuffer.toString());
		} else if (localname.equalsIgnoreCase(TAG_IMAGE)) {
			// Adds the finished image to the current item's list and clears isInImage, so
			// following url tags go to the item.
			imageItems.add(imageItem);
			isInImage = false;
		} else if (localname.equalsIgnoreCase(TAG_SIZEHEIGHT)) {
			imageItem.setSizeHeight(strBuffer.toString());
		} else if (localname.equalsIgnoreCase(TAG_SIZEWIDTH)) {
			imageItem.setSizeWidth(strBuffer.toString());
		} else if (localname.equalsIgnoreCase(TAG_AUTHOR)) {
			// Finished author and next-goods objects join the current item's lists; there is no
			// flag to clear, because their children are routed by the current object alone.
			authorItems.add(authorItem);
		} else if (localname.equalsIgnoreCase(TAG_NAME)) {
			authorItem.setName(strBuffer.toString());
		} else if (localname.equalsIgnoreCase(TAG_KANA)) {
			authorItem.setKana(strBuffer.toString());
		} else if (localname.equalsIgnoreCase(TAG_NEXTGOODSINFO)) {
			nextGoodsInfoItems.add(nextGoodsInfoItem);
		} else if (localname.equalsIgnoreCase(TAG_NEXTGOODSURL)) {
			nextGoodsInfoItem.setNextGoodsUrl(strBuffer.toString());
		} else if (localname.equalsIgnoreCase(TAG_NEXTGOODSID)) {
			nextGoodsInfoItem.setNextGoodsId(strBuffer.toString());
		} else if (localname.equalsIgnoreCase(TAG_ORDERID)) {
			item.setOrderid(strBuffer.toString());
		} else if (localname.equalsIgnoreCase(TAG_PURCHASEDATE)) {
			item.setPurchasedate(strBuffer.toString());
		} else if (localname.equalsIgnoreCase(TAG_DLAVALABLE)) {
			item.setDlavailable(strBuffer.toString());
		} else if (localname.equalsIgnoreCase(TAG_ENDON)) {
			item.setEndon(strBuffer.toString());
		} else if (localname.equalsIgnoreCase(TAG_RESULT)) {
			// The lists are passed when result closes, so the items and shop messages read before
			// this point are included; result receives no lists if the document has no result
			// element.
			result.setShopMessageItems(shopMessageItems);
			result.setBookshelfItems(items);
		}

		// Runs for every end tag, container or leaf, so the next leaf starts with an empty buffer.
		if (strBuffer.length() > 0) {
			strBuffer.delete(0, strBuffer.length());
		}
		// Resetting here stops text collection until the next marked start tag.
		contentFlg = false;
	}

}
