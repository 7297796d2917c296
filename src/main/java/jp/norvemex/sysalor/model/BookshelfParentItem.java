/*
 * Turns a bookshelf XML response into one BookshelfParentItem that holds header values, shop
 * messages and bookshelf entries, and each entry holds its image, author and next-goods lists. The
 * String overload builds an Android pull parser over the text and hands it to the parser overload,
 * and any failure comes back as a CustomException. The parser overload walks the events once. It
 * keeps the objects under construction in local variables, and three flags record whether it is
 * inside a shop message, a bookshelf entry or an image. Each child object is added to its list
 * when that child's end tag arrives. Tag names are matched case-insensitively, and tags with no
 * branch are skipped.
 */
package jp.norvemex.sysalor.model;

import android.util.Xml;

import java.io.StringReader;
import java.util.ArrayList;

import jp.norvemex.sysalor.util.CustomException;

import org.xmlpull.v1.XmlPullParser;

/**
 * Holds the decoded bookshelf response; the two static fromResponse methods are what fill it from
 * XML, and the setters let other code build or change it directly.
 */
public class BookshelfParentItem {
    //書籍情報のattributes
    private String shopid;//[H]ショップID
    private String apiVersion;//[H]APIバージョン
    /**
     * Set from the Results tag; like the other int fields here it keeps the int default 0 when the
     * response has no such tag.
     */
    private int results;//[H]書籍数
    /**
     * Read from the totalResults tag.
     */
    private int searchTotalResult;//書籍総数
    /**
     * Read from the startIndex tag.
     */
    private int searchStartIndex;//開始表示位置
    private int totalBooks;//[A]全検索対象の書籍数
    /**
     * Only a device tag outside any bookshelfItem lands here; a device tag inside an entry goes to
     * that BookshelfItem instead.
     */
    private int device;//[M]デバイス区分
    /**
     * Read from the searchstring tag.
     */
    private String searchString;//[H]クライアントから送られてきた検索文字列
    //本棚共通のelements
    private ArrayList<ShopMessageItem> shopMessageItems;//新着図書お知らせメッセージ
    /**
     * Stays null until the closing result tag is parsed, then holds every bookshelfItem in
     * document order, or an empty list if there were none.
     */
    private ArrayList<BookshelfItem> bookshelfItems;//本棚表示用子要素
    /**
     * Read from an errorcode tag at any depth after the result start tag, including one inside an
     * entry.
     */
    private String errorCode;//エラーコード
    private String status;//ステータス
    
    /** ショップIDの取得処理 */
    public String getShopid() {
        return shopid;
    }

    /** ショップIDの設定処理 */
    public void setShopid(String shopid) {
        this.shopid = shopid;
    }
    
    /** APIバージョンの取得処理 */
    public String getApiVersion() {
        return apiVersion;
    }

    /** APIバージョンの設定処理 */
    public void setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
    }
    
    /** データ数の取得処理 */
    public int getResults() {
        return results;
    }

    /** データ数の設定処理 */
    public void setResults(int results) {
        this.results = results;
    }
    
    /** 書籍総数の取得処理 */
    public int getSearchTotalResult() {
        return searchTotalResult;
    }
    
    /** 書籍総数の設定処理 */
    public void setSearchTotalResult(int searchTotalResult){
        this.searchTotalResult = searchTotalResult;
    }
    
    /** 開始表示位置の取得処理 */
    public int getSearchStartIndex() {
        return searchStartIndex;
    }
    
    /** 開始表示位置の設定処理 */
    public void setSearchStartIndex(int searchStartIndex){
        this.searchStartIndex = searchStartIndex;
    }
    
    /** 全書籍数の取得処理 */
    public int getTotalBooks() {
        return totalBooks;
    }

    /** 全書籍数の設定処理 */
    public void setTotalBooks(int totalBooks) {
        this.totalBooks = totalBooks;
    }
    
    /** デバイス区分の取得処理 */
    public int getDevice() {
        return device;
    }

    /** デバイス区分の設定処理 */
    public void setDevice(int device) {
        this.device = device;
    }
    
    /** 書籍名検索の取得処理 */
    public String getSearchString() {
        return searchString;
    }

    /** 書籍名検索の設定処理 */
    public void setSearchString(String searchString) {
        this.searchString = searchString;
    }
    
    /** ショップメッセージ要素の取得処理 */
    public ArrayList<ShopMessageItem> getShopMessageItems() {
        // Returns the stored list itself, not a copy, so a caller that modifies it changes this
        // object.
        return shopMessageItems;
    }

    /** ショップメッセージ要素の設定処理 */
    public void setShopMessageItems(ArrayList<ShopMessageItem> shopMessageItems) {
        this.shopMessageItems = shopMessageItems;
    }
    
    /** 本棚表示用子要素の取得処理 */
    public ArrayList<BookshelfItem> getBookshelfItems() {
        return bookshelfItems;
    }

    /** 本棚表示用子要素の設定処理 */
    public void setBookshelfItems(ArrayList<BookshelfItem> bookshelfItems) {
        this.bookshelfItems = bookshelfItems;
    }
    
    /** エラーコードの取得処理 */
    public String getErrorCode() {
        return errorCode;
    }

    /** エラーコードの設定処理 */
    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }
    
    /** ステータスの取得処理 */
    public String getStatus() {
        return status;
    }

    /** ステータスの設定処理 */
    public void setStatus(String status) {
        this.status = status;
    }
    
    /**
     * 本棚一覧情報のパース
     * @param response レスポンスデータ
     * @return 本棚一覧情報
     */
    public static BookshelfParentItem fromResponse(String response) throws CustomException {
        // create parser
        XmlPullParser parser = Xml.newPullParser();

        // parser initialize
        try {
            // StringReader rejects a null response with a NullPointerException, which the catch
            // below turns into a CustomException like any other setup failure.
            parser.setInput(new StringReader(response));
        } catch (Exception e) {
            // The CustomException is built with its no-argument constructor, so the caught
            // exception's message and stack are not carried along.
            CustomException ex = new CustomException();                
            throw ex;
        }

        BookshelfParentItem result;
        try {
            // A null result, meaning no result tag was found, is returned as is and is not turned
            // into an exception.
            result = fromResponse(parser);
            return result;
        } catch (Exception cex) {
            CustomException ex = new CustomException();                
            throw ex;
        }
    }
    
    /**
     * Reads from the parser's current event through END_DOCUMENT, so the parser must not already
     * be past the result start tag; it returns null if no result start tag is seen.
     */
    public static BookshelfParentItem fromResponse(XmlPullParser parser) throws Exception{

        // Stays null until a result start tag arrives, and the current != null check makes every
        // other tag before that a no-op.
        BookshelfParentItem current = null;
        ArrayList<ShopMessageItem> shopMessageItems = new ArrayList<ShopMessageItem>();
        // Unlike the child objects below it starts as null, so a massagetext tag relies on a
        // shopmessage start tag having come first.
        ShopMessageItem shopMessageItem = null;
        ArrayList<BookshelfItem> items = new ArrayList<BookshelfItem>();
        // These objects start as non-null, so a field tag met before its container's start tag
        // writes into a spare object that is never added to a list.
        BookshelfItem item = new BookshelfItem();
        ArrayList<ImageItem> imageItems = new ArrayList<ImageItem>();
        ImageItem imageItem  = new ImageItem();
        ArrayList<AuthorItem> authorItems = new ArrayList<AuthorItem>();
        AuthorItem authorItem = new AuthorItem();
        ArrayList<NextGoodsInfoItem> nextGoodsInfoItems = new ArrayList<NextGoodsInfoItem>();
        NextGoodsInfoItem nextGoodsInfoItem = new NextGoodsInfoItem();

        // The flags steer the tags whose names are shared: device checks isInBookshelfItem, and
        // url checks isInShopMessage first and then isInImage.
        boolean isInBookshelfItem = false;
        boolean isInShopMessage = false;
        boolean isInImage = false;
        try{
            // loop
            int eventType = parser.getEventType();
            // Each pass handles the current event and then advances with parser.next(); events
            // other than start and end tags fall through the switch untouched.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                case XmlPullParser.START_TAG:
                    String tagName = parser.getName();
                    // A result start tag creates a fresh object and replaces any earlier one. The
                    // lists declared above are not reset here.
                    if (tagName.equalsIgnoreCase("result")) {
                        current = new BookshelfParentItem();
                        
                    } else if (current != null) {
                        if (tagName.equalsIgnoreCase("shopid")) {
                            current.setShopid(ModelBase.getNextString(parser));

                        } else if (tagName.equalsIgnoreCase("api-version")) {
                            current.setApiVersion(ModelBase.getNextString(parser));

                        } else if (tagName.equalsIgnoreCase("Results")) {
                            current.setResults(ModelBase.getNextInt(parser, 0));
                            
                        } else if (tagName.equalsIgnoreCase("totalResults")) {
                            current.setSearchTotalResult(ModelBase.getNextInt(parser,0));
                            
                        } else if (tagName.equalsIgnoreCase("startIndex")) {
                            current.setSearchStartIndex(ModelBase.getNextInt(parser,0));
                                        
                        } else if (tagName.equalsIgnoreCase("totalBooks")) {
                            current.setTotalBooks(ModelBase.getNextInt(parser, 0));

                        } else if (tagName.equalsIgnoreCase("device")) {
                            // Example: in <bookshelfItem><device>2</device></bookshelfItem> the
                            // entry's device is set through getNextInt(parser, 1), while a device
                            // tag outside an entry sets this object's device through
                            // getNextInt(parser, 0).
                            if (isInBookshelfItem) {
                                item.setDevice(ModelBase.getNextInt(parser, 1));
                            } else {
                                current.setDevice(ModelBase.getNextInt(parser, 0));
                            }
                        } else if (tagName.equalsIgnoreCase("searchstring")) {
                            current.setSearchString(ModelBase.getNextString(parser));
                                
                        } else if (tagName.equalsIgnoreCase("shopmessage")) {
                            shopMessageItem = new ShopMessageItem();
                            isInShopMessage = true;
                            
                        } else if (tagName.equalsIgnoreCase("massagetext")) {
                            shopMessageItem.setMessageText(ModelBase.getNextString(parser));
                            
                        } else if (tagName.equalsIgnoreCase("url")) {
                            // Example: for
                            // <bookshelfItem><image><url>a</url></image><url>b</url></bookshelfItem>,
                            // a goes to the ImageItem and b goes to the BookshelfItem, because the
                            // image end tag clears isInImage before the second url is seen.
                            if (isInShopMessage) {
                                shopMessageItem.setUrl(ModelBase.getNextString(parser));
                            } else if (isInImage) {
                                imageItem.setUrl(ModelBase.getNextString(parser));
                            } else {
                                item.setUrl(ModelBase.getNextString(parser));
                            }
                        
                        } else if (tagName.equalsIgnoreCase("bookshelfItem")) {
                            // Each entry gets fresh lists and a fresh BookshelfItem, so the
                            // previous entry, which already stores its lists by reference, is not
                            // touched by later tags.
                            imageItems = new ArrayList<ImageItem>();
                            authorItems = new ArrayList<AuthorItem>();
                            nextGoodsInfoItems = new ArrayList<NextGoodsInfoItem>();
                            item = new BookshelfItem();
                            isInBookshelfItem = true;
                        
                        } else if (tagName.equalsIgnoreCase("goodsid")) {
                            item.setGoodsid(ModelBase.getNextString(parser));
                            
                        } else if (tagName.equalsIgnoreCase("packagetype")) {
                            item.setPackagetype(ModelBase.getNextInt(parser, 0));
                            
                        } else if (tagName.equalsIgnoreCase("packageId")) {
                            item.setPackageid(ModelBase.getNextString(parser));

                        } else if (tagName.equalsIgnoreCase("title")) {
                            item.setTitle(ModelBase.getNextString(parser));

                        } else if (tagName.equalsIgnoreCase("titlekana")) {
                            item.setTitlekana(ModelBase.getNextString(parser));

                        } else if (tagName.equalsIgnoreCase("vol")) {
                            item.setVol(ModelBase.getNextString(parser));

                        } else if (tagName.equalsIgnoreCase("volNum")) {
                            item.setVolnum(ModelBase.getNextInt(parser, 0));

                        } else if (tagName.equalsIgnoreCase("voltitle")) {
                            item.setVoltitle(ModelBase.getNextString(parser));

                        } else if (tagName.equalsIgnoreCase("voltitlekana")) {
                            item.setVoltitlekana(ModelBase.getNextString(parser));

                        } else if (tagName.equalsIgnoreCase("size")) {
                            item.setSize(ModelBase.getNextInt(parser, 0));

                        } else if (tagName.equalsIgnoreCase("version")) {
                            item.setVersion(ModelBase.getNextString(parser));

                        } else if (tagName.equalsIgnoreCase("agelimit")) {
                            item.setAgelimit(ModelBase.getNextInt(parser, 0));

                        } else if (tagName.equalsIgnoreCase("updated")) {
                            item.setUpdated(ModelBase.getNextString(parser));

                        } else if (tagName.equalsIgnoreCase("image")) {
                            // A new ImageItem for every image start tag keeps the one already
                            // added to imageItems from being overwritten.
                            imageItem = new ImageItem();
                            isInImage = true;

                        } else if (tagName.equalsIgnoreCase("sizeheight")) {
                            imageItem.setSizeHeight(ModelBase.getNextString(parser));
  
                        } else if (tagName.equalsIgnoreCase("sizewidth")) {
                            imageItem.setSizeWidth(ModelBase.getNextString(parser));

                        } else if (tagName.equalsIgnoreCase("author")) {
                            // Author and nextgoodsinfo follow the same pattern as image: a new
                            // object at the start tag, which is added to its list at the matching
                            // end tag.
                            authorItem = new AuthorItem();

                        } else if (tagName.equalsIgnoreCase("name")) {
                            // name and kana always write to the latest AuthorItem, whatever
                            // element they sit in.
                            authorItem.setName(ModelBase.getNextString(parser));

                        } else if (tagName.equalsIgnoreCase("kana")) {
                            authorItem.setKana(ModelBase.getNextString(parser));
                            
                        } else if (tagName.equalsIgnoreCase("nextgoodsinfo")) {
                            nextGoodsInfoItem = new NextGoodsInfoItem();

                        } else if (tagName.equalsIgnoreCase("nextgoodsurl")) {
                            nextGoodsInfoItem.setNextGoodsUrl(ModelBase.getNextString(parser));

                        } else if (tagName.equalsIgnoreCase("nextgoodsid")) {
                            nextGoodsInfoItem.setNextGoodsId(ModelBase.getNextString(parser));

                        } else if (tagName.equalsIgnoreCase("orderid")) {
                            item.setOrderid(ModelBase.getNextString(parser));

                        } else if (tagName.equalsIgnoreCase("purchasedate")) {
                            item.setPurchasedate(ModelBase.getNextString(parser));

                        } else if (tagName.equalsIgnoreCase("dlavalable")) {
                            item.setDlavailable(ModelBase.getNextString(parser));

                        } else if (tagName.equalsIgnoreCase("endon")) {
                            item.setEndon(ModelBase.getNextString(parser));
                            
                        } else if (tagName.equalsIgnoreCase("errorcode")) {
                            current.setErrorCode(ModelBase.getNextString(parser));
                            
                        } else if (tagName.equalsIgnoreCase("status")) {
                            current.setStatus(ModelBase.getNextString(parser));

                        }
                    }
                    break;
                    
                // End tags commit finished children to their lists, while start tags only create
                // and fill them.
                case XmlPullParser.END_TAG:
                    
                    tagName = parser.getName();
                    if (tagName.equalsIgnoreCase("shopmessage")) {
                        // The message is added by reference, and the next shopmessage start tag
                        // makes a new object, so this one stays as stored.
                        shopMessageItems.add(shopMessageItem);
                        isInShopMessage = false;
                        
                    } else if (tagName.equalsIgnoreCase("bookshelfitem") ) {
                        // The entry receives the lists built since its start tag; those lists are
                        // replaced at the next bookshelfItem start.
                        item.setImageItems(imageItems);
                        item.setAuthorItems(authorItems);
                        item.setNextGoodsInfoItems(nextGoodsInfoItems);
                        items.add(item);
                        // Clearing the flag sends later device tags back to the parent object.
                        isInBookshelfItem = false;
                        
                    } else if (tagName.equalsIgnoreCase("image") ) {
                        imageItems.add(imageItem);
                        isInImage = false;
                        
                    } else if (tagName.equalsIgnoreCase("author") ) {
                        authorItems.add(authorItem);

                    } else if (tagName.equalsIgnoreCase("nextgoodsinfo") ) {
                        nextGoodsInfoItems.add(nextGoodsInfoItem);

                    } else if (tagName.equalsIgnoreCase("result")) {
                        // The lists reach the result object only here, when the closing result tag
                        // is reached.
                        current.setShopMessageItems(shopMessageItems);
                        current.setBookshelfItems(items);
                        
                    }
                    
                    break;
                }
                eventType = parser.next();
            }
        } catch(Exception ex) {
            throw ex;
        }
        // Null when the document had no result element.
        return current;
    }
}
