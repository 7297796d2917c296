/*
 * Gives one user's bookshelf screens typed access to two SQLite files: a book catalogue holding
 * BookManage, GroupManage and BookGroupRelation, and a history file holding ReadBookHistory. Query
 * and update methods open their own connection from one of two helpers. They build a SQL string
 * with text values quoted by cleanParam, then either copy rows into BookManageItem or
 * GroupManageItem objects or run writes inside one transaction, and close everything before
 * returning. Listing queries splice in the viewing filter from getRestrictViewingSqlParam, whose
 * ceiling is read from a shared preference on each call. Write methods catch exceptions from their
 * SQL, log them and return false. The read-history listing attaches the history file to a
 * catalogue connection so one query can join both.
 */
package jp.norvemex.sysalor.sqlite;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import jp.norvemex.sysalor.model.BookHistoryItem;
import jp.norvemex.sysalor.model.BookManageItem;
import jp.norvemex.sysalor.model.GroupManageItem;
import jp.norvemex.sysalor.util.Const;
import jp.norvemex.sysalor.util.CustomException;
import jp.norvemex.sysalor.util.Utility;

import org.apache.log4j.Logger;

/**
 * Holds no connection or cursor between calls; its whole state is the two helpers, the context
 * used for preferences and the user id, all fixed in the constructor.
 */
public class SQLiteManager{
	/**
	 * Helper for the catalogue file; every BookManage, GroupManage and BookGroupRelation statement
	 * in this class goes through it.
	 */
	private DatabaseHelper mHelper;								//Database接続用
	/**
	 * Helper for the history file holding ReadBookHistory; the read-history methods use it, while
	 * getBookHistoryItems reaches the same file by attaching it to a catalogue connection instead.
	 */
	private DatabaseHistoryHelper hHelper;					//HistoryDatabase接続用
	private Context mContext;
	/**
	 * Static, so every instance writes errors to the same log4j logger; each catch block passes it
	 * to CustomException.outputErrorInfo.
	 */
	private static Logger mLog = Logger.getLogger(SQLiteManager.class);	//ログ出力用
	/**
	 * Selects both database file names and, in getBookHistoryItems, the path of the attached
	 * history file.
	 */
	private String mUserId;


	/** restrict_view_key at default setting */
	private static final String RESTRICT_PREF_KEY = "restrictPref";

	/**
	 * コンストラクタ
	 * @param context
	 * @param userID
	 */
	public SQLiteManager(Context context, String userID)
	{
		// The context is used only by getUserAge, to reach the default shared preferences.
		this.mContext = context;
		this.mUserId = userID;

		// Both file names come from the same user id, so instances built with different ids work
		// on separate catalogues and histories.
		String bookshelfDbFileName = Const.FilePath.getBookshelfDb(mUserId);
		mHelper = new DatabaseHelper(bookshelfDbFileName);

		String bookshelfHistoryDbFileName = Const.FilePath.getHistoryDb(mUserId);
		hHelper = new DatabaseHistoryHelper(bookshelfHistoryDbFileName);
	}

	/***
	 *  Get User Id
	 *
	 *  @return Get User Id
	 */

	public String getUserId(){
		return(mUserId);
	}


	public int getUserAge()
    {
        // The preferences are read on every call, so a changed ceiling takes effect on the next
        // query without rebuilding this object.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Returns 0 when the key has never been stored, which limits the viewing filter to rows
        // whose RType is 0 or below.
        return sp.getInt(RESTRICT_PREF_KEY, 0);
    }


	 /*************************************
	  *
	  *	   select
	  */
    /** 閲覧制限用フィルタパラメータSQL　*/
	public String getRestrictViewingSqlParam(){
		// Evaluated anew by each query that uses the filter, so every listing reflects the
		// preference as it is at that moment.
		int age = getUserAge();

		// The surrounding brackets keep the OR from binding to neighbouring AND terms when callers
		// splice this text into a larger WHERE clause.
		String sqlQueryParam = "(" +
								"RType <= " + String.valueOf(age) +
								" OR RType = 0" +
								")";

		return sqlQueryParam;
	}

	/** 閲覧制限用フィルタパラメータSQL　*/
	public String getRestrictViewingForGetBookHistoryItemsSqlParam(){
		// Same filter with the column qualified by the BM alias, because getBookHistoryItems joins
		// ReadBookHistory, which also has an RType column, and an unqualified RType would be
		// ambiguous there.
		int age = getUserAge();

		// With a stored age of 12 this yields (BM.RType <= 12 OR BM.RType = 0).
		String sqlQueryParam = "(" +
								"BM.RType <= " + String.valueOf(age) +
								" OR BM.RType = 0" +
								")";

		return sqlQueryParam;
	}


	 /**
	  * BookIdをKeyにして一件だけ抽出するメソッド
	  * @param 書籍管理ID
	  * @return
	  */
	public BookManageItem getNowBookManageData(String BookId)
	{
		// A fresh readable connection per call; it and the cursor are closed before return, so the
		// item holds values already read, not a live cursor.
		SQLiteDatabase mdb = mHelper.getReadableDatabase();
		// cleanParam quotes the id, so abc becomes where BookId= 'abc'; a null id turns into where
		// BookId= null, which SQL never treats as true, so no row comes back.
		Cursor c = mdb.rawQuery("select * " +
						"from BookManage " +
						"where BookId= " +cleanParam(BookId), null);

		BookManageItem bmi = null;
		c.moveToFirst();
		// The item is created before the cursor is checked, so a missing BookId yields an empty
		// BookManageItem rather than null, and callers cannot use a null check to detect a missing
		// book.
		bmi = new BookManageItem();
		// moveToFirst returns false on an empty result, which skips the copy block and leaves
		// every field at its default.
		boolean isEOF = c.moveToFirst();
		if(isEOF){
			// Copies each BookManage column by name; the same column list repeats in every method
			// here that builds a BookManageItem, so a schema change must be made in all of them.
			bmi.setBookId(c.getString(c.getColumnIndex("BookId")));
			bmi.setBookKind(c.getString(c.getColumnIndex("BookKind")));
			bmi.setBookFileName(c.getString(c.getColumnIndex("BookFileName")));
			bmi.setThumbFileName(c.getString(c.getColumnIndex("ThumbFileName")));
			bmi.setShopId(c.getString(c.getColumnIndex("ShopId")));
			bmi.setGoodsId(c.getString(c.getColumnIndex("GoodsId")));
			bmi.setPackageType(c.getInt(c.getColumnIndex("PackageType")));
			bmi.setPackageId(c.getString(c.getColumnIndex("PackageId")));
			bmi.setTitle(c.getString(c.getColumnIndex("Title")));
			bmi.setTitleKana(c.getString(c.getColumnIndex("TitleKana")));
			bmi.setVol(c.getString(c.getColumnIndex("Vol")));
			bmi.setVolNum(c.getInt(c.getColumnIndex("VolNum")));
			bmi.setVolTitle(c.getString(c.getColumnIndex("VolTitle")));
			bmi.setVolTitleKana(c.getString(c.getColumnIndex("VolTitleKana")));
			bmi.setSize(c.getInt(c.getColumnIndex("Size")));
			bmi.setVersion(c.getString(c.getColumnIndex("Version")));
			bmi.setUrl(c.getString(c.getColumnIndex("Url")));
			bmi.setDevice(c.getInt(c.getColumnIndex("Device")));
			bmi.setRType(c.getInt(c.getColumnIndex("RType")));
			bmi.setAuthorName(c.getString(c.getColumnIndex("AuthorName")));
			bmi.setAuthorNameKana(c.getString(c.getColumnIndex("AuthorNameKana")));
			bmi.setDLFlag(c.getInt(c.getColumnIndex("DLFlag")));
			bmi.setDLDate(c.getString(c.getColumnIndex("DLDate")));
			bmi.setNextGoodsId(c.getString(c.getColumnIndex("NextGoodsId")));
			bmi.setNextGoodsUrl(c.getString(c.getColumnIndex("NextGoodsUrl")));
			bmi.setOrderId(c.getString(c.getColumnIndex("OrderId")));
			bmi.setPurchaseDate(c.getString(c.getColumnIndex("PurchaseDate")));
			// The column is spelled DLAvalable here and in the insert of insertNewBook while the
			// setter is named differently; renaming one side alone makes the name lookup fail.
			bmi.setDLAvailable(c.getString(c.getColumnIndex("DLAvalable")));
			bmi.setEndOn(c.getString(c.getColumnIndex("EndOn")));
			bmi.setCKData(c.getString(c.getColumnIndex("CKData")));
			bmi.setDLInfo(c.getString(c.getColumnIndex("DLInfo")));
			bmi.setInsertDate(c.getString(c.getColumnIndex("InsertDate")));
			bmi.setUpdateDate(c.getString(c.getColumnIndex("UpdateDate")));
			c.moveToNext();
		}
		// The connection is closed before the cursor; all values were already copied, so nothing
		// is read after this point.
		mdb.close();
		c.close();
		return bmi;
	}

	/**
	 * BookManageにすでに登録されている商品かどうかを調べるメソッド
	 * @param shopId
	 * @param goodsId
	 * @param packageType
	 * @return
	 */
	public boolean isExistDB(String shopId, String goodsId, int packageType){
		boolean result = false;
		SQLiteDatabase mdb = mHelper.getReadableDatabase();
		// A book is identified by the triple ShopId, GoodsId and PackageType; the same triple is
		// the duplicate key in insertNewBook and the update key in updateVersionInfo, updateDLInfo
		// and setContentsKey.
		Cursor c = mdb.rawQuery("select BookId " +
						"from BookManage " +
						"where GoodsId = " + cleanParam(goodsId) +
						" and ShopId = " + cleanParam(shopId) +
						" and PackageType = "+String.valueOf(packageType), null);
		boolean isEOF = c.moveToFirst();
		// The loop walks all rows though the first already settles the answer; result is true when
		// at least one row matches and false for none.
		while(isEOF){
			result = true;
			isEOF = c.moveToNext();
		}
		mdb.close();
		c.close();
		return result;
	}
	 /*************************************
	  *
	  *	 insert update delete
	  */

	/**
	 * バージョン情報を更新するメソッド
	 * @param bookManageItem
	 * @param version
	 * @return
	 */
	public boolean updateVersionInfo(BookManageItem bookManageItem, String version)
	{
		boolean result = true;
		SQLiteDatabase writableSdb = mHelper.getWritableDatabase();
		try
        {
			// Write methods here share one shape: begin a transaction, run the statement, mark
			// success, and in finally end the transaction and close the connection.
			writableSdb.beginTransaction();
			// Updates every row with this ShopId, GoodsId and PackageType, so all copies of the
			// triple get the version. A statement matching no rows still succeeds, so true does
			// not prove a row changed; UpdateDate is left as it was.
			writableSdb.execSQL("update BookManage set Version = " +cleanParam(version)+
					" where ShopId = "+cleanParam(bookManageItem.getShopId()) +" and "+
								"GoodsId = "+cleanParam(bookManageItem.getGoodsId())+" and "+
								"PackageType = "+String.valueOf(bookManageItem.getPackageType()));
			writableSdb.setTransactionSuccessful();

		} catch(Exception e){
        	CustomException error = new CustomException(e);
        	error.outputErrorInfo(mLog);
        	// The return inside catch still runs finally, where endTransaction, lacking the
        	// success mark, rolls the change back before the connection closes.
        	return false;
		} finally {
			writableSdb.endTransaction();
			writableSdb.close();
		}
		return result;
	}
	/**
	 * 書籍ファイル名を更新するメソッド
	 * @param bookId
	 * @param bookFileName
	 * @return
	 */
	public boolean updateBookFileName(String bookId, String bookFileName){
		boolean result = true;
		SQLiteDatabase writableSdb = mHelper.getWritableDatabase();
		try{
			writableSdb.beginTransaction();
			// Keyed by BookId alone, unlike updateVersionInfo, which keys by the shop, goods and
			// package triple; UpdateDate is not refreshed here either.
			writableSdb.execSQL("update BookManage set BookFileName = "+cleanParam(bookFileName)+" " +
					"where BookId = "+cleanParam(bookId));
			writableSdb.setTransactionSuccessful();
		} catch(Exception e){
        	CustomException error = new CustomException(e);
        	error.outputErrorInfo(mLog);
        	return false;
		} finally {
			writableSdb.endTransaction();
			writableSdb.close();
		}
		return result;
	}






	//--------------------------------------------------------------------------------
	//Group関係のメソッド
	//--------------------------------------------------------------------------------

	//新しくGroupの入れ物を作成する
	public boolean insertNewGroup(String groupName, String shopId){
		boolean result = true;
		SQLiteDatabase writableSdb = mHelper.getWritableDatabase();
		try{
			writableSdb.beginTransaction();
			// Timestamps use the fixed-width pattern yyyy-MM-dd HH:mm:ss, so comparing the stored
			// strings as text orders them by time; the date sorts and the ReadDate comparison in
			// this class depend on that.
			String dateNow = Utility.DateMethod.changeFormatDate("yyyy-MM-dd HH:mm:ss", new Date());

			// A random UUID becomes GroupId, so two groups may share a name; isExistSameNameGroup
			// is the separate check for that.
			String id = UUID.randomUUID().toString();
			// New groups start with OrderNo 0 and Kind 0. Concatenating Java null writes the bare
			// word null into the SQL, so ParentId is stored as SQL NULL.
			writableSdb.execSQL("insert into GroupManage(GroupId, ShopId, OrderNo, GroupName, Kind, ParentId, InsertDate, UpdateDate) " +
											  "values("+
											   cleanParam(id)+",  "+
											   cleanParam(shopId)+", "+
											   0+","+
											   cleanParam(groupName)+", "+
											   0+", "+
											   null+","+
											   cleanParam(dateNow)+", "+
											   cleanParam(dateNow)+
											   ")");

			writableSdb.setTransactionSuccessful();

		} catch(Exception e){
        	Log.d("insertNewGroup",e.toString());
        	CustomException error = new CustomException(e);
        	error.outputErrorInfo(mLog);
        	return false;
		} finally {
			writableSdb.endTransaction();
			writableSdb.close();
		}
		return result;
	}

	//Groupを削除する
	public boolean deleteGroup(ArrayList<String> groupId){
		boolean result = true;
		//まず Inしたい対象GroupIDをStringにする
		String inContents = "(";
		// Each escaped id gets a trailing comma and the substring call below drops the last one.
		// For ids g1 and g2 the text grows from ( to ('g1', to ('g1','g2', then loses the final
		// comma and gains the closing bracket: ('g1','g2').
		for(int i=0; i<groupId.size(); i++){
			inContents = inContents +cleanParam(groupId.get(i)) + ",";
		}
		inContents = inContents.substring(0, inContents.length() - 1);
		inContents = inContents + ")";

		// An empty list returns true before any connection is opened; the list text built above is
		// simply discarded in that case.
		if(groupId.size() <= 0){
			return result;
		}
		SQLiteDatabase writableSdb = mHelper.getWritableDatabase();
		try{
			writableSdb.beginTransaction();
			// Relation rows go first, then the groups, and both deletes share one transaction, so
			// either both tables lose the groups or, on an error, neither does. The books
			// themselves stay in BookManage.
			writableSdb.execSQL("delete from BookGroupRelation " +
								"where GroupId in " + inContents);
			writableSdb.execSQL("delete from GroupManage " +
								"where GroupId in " + inContents);

			writableSdb.setTransactionSuccessful();

		} catch(Exception e){
        	Log.d("deleteGroup",e.toString());
        	CustomException error = new CustomException(e);
        	error.outputErrorInfo(mLog);
        	return false;
		} finally {
			writableSdb.endTransaction();
			writableSdb.close();
		}
		return result;
	}

	//GroupからBookの紐づけを外す
	public boolean deleteContentsFromGroup(String groupId, ArrayList<String> bookId){
		boolean result = true;
		//まず Inしたい対象BookIDをStringにする
		String inContents = "(";
		// Same IN list construction as in deleteGroup, applied to book ids.
		for(int i=0; i<bookId.size(); i++){
			inContents = inContents +cleanParam(bookId.get(i)) + ",";
		}
		inContents = inContents.substring(0, inContents.length() - 1);
		inContents = inContents + ")";

		// An empty book list returns true without touching the database.
		if(bookId.size() <= 0){
			return result;
		}
		SQLiteDatabase writableSdb = mHelper.getWritableDatabase();
		try{
			writableSdb.beginTransaction();
			// Only the links between these books and this one group are removed; the books stay in
			// BookManage and in any other group they belong to.
			writableSdb.execSQL("delete from BookGroupRelation " +
								"where BookId in " + inContents + " and GroupId = "+cleanParam(groupId));
			writableSdb.setTransactionSuccessful();

		} catch(Exception e){
        	Log.d("deleteContentsFromGroup",e.toString());
        	CustomException error = new CustomException(e);
        	error.outputErrorInfo(mLog);
        	return false;
		} finally {
			writableSdb.endTransaction();
			writableSdb.close();
		}
		return result;
	}




	/**Groupの名前を変更する
	 *
	 * @param groupId
	 * @param changedName
	 */
	public boolean changeGroupName(String groupId, String changedName){
		boolean result = true;
		SQLiteDatabase writableSdb = mHelper.getWritableDatabase();
		try{
			writableSdb.beginTransaction();
			// Renames by GroupId without checking names; isExistSameNameGroup is the separate
			// test. A GroupId that matches nothing still returns true.
			writableSdb.execSQL("update GroupManage " +
					 			"set GroupName = " +cleanParam(changedName)+
					 			" where GroupId = "+cleanParam(groupId));
			writableSdb.setTransactionSuccessful();

		} catch(Exception e){
        	Log.d("changeGroupName",e.toString());
        	CustomException error = new CustomException(e);
        	error.outputErrorInfo(mLog);
        	return false;
		} finally {
			writableSdb.endTransaction();
			writableSdb.close();
		}
		return result;
	}


	/**同名のGroupがあるかを調べるメソッド
	 *
	 * @param groupName
	 * @return
	 */
	public boolean isExistSameNameGroup(String groupName){
		boolean result = false;
		SQLiteDatabase mdb = mHelper.getReadableDatabase();
		// Compares with SQLite's = across all shops, since GroupManage rows are not filtered by
		// ShopId here.
		Cursor c = mdb.rawQuery("select GroupName " +
						"from GroupManage " +
						"where GroupName = " + cleanParam(groupName), null);
		boolean isEOF = c.moveToFirst();
		while(isEOF){
			result = true;
			isEOF = c.moveToNext();
		}
		mdb.close();
		c.close();
		return result;
	}


	//Groupをまとめて受け取ってarrayにして返すメソッド
	public ArrayList<GroupManageItem> getGroupList(){
		SQLiteDatabase mdb = mHelper.getReadableDatabase();
		// No ORDER BY, so the list follows whatever order SQLite returns; getGroupItemsSortTitle
		// and getGroupItemsSortDate are the ordered variants.
		Cursor c = mdb.rawQuery("select * " +
						"from GroupManage", null);
		ArrayList<GroupManageItem> gmiArray = new ArrayList<GroupManageItem>();
		boolean isEOF = c.moveToFirst();
		while(isEOF){
			GroupManageItem gmi = new GroupManageItem();
			gmi.setGroupId(c.getString(c.getColumnIndex("GroupId")));
			gmi.setShopId(c.getString(c.getColumnIndex("ShopId")));
			gmi.setOrderNo(c.getInt(c.getColumnIndex("OrderNo")));
			gmi.setGroupName(c.getString(c.getColumnIndex("GroupName")));
			gmi.setKind(c.getInt(c.getColumnIndex("Kind")));
			gmi.setParentId(c.getString(c.getColumnIndex("ParentId")));
			gmi.setInsertDate(c.getString(c.getColumnIndex("InsertDate")));
			gmi.setUpdateDate(c.getString(c.getColumnIndex("UpdateDate")));

			// The cursor is advanced before the item is stored, but both happen on every pass, so
			// each row yields exactly one list entry.
			isEOF = c.moveToNext();

			gmiArray.add(gmi);
		}
		mdb.close();
		c.close();
		return gmiArray;
	}

	//所属しているBookを弾いて所属していないBookだけをグループと紐づけるメソッド
	public boolean insertBookToGroup(GroupManageItem targetGroup, ArrayList<BookManageItem> targetItemArray){
		//まず、対象のGroupIdを持つBookIdをすべて取り出す
		SQLiteDatabase readOnlySdb = mHelper.getReadableDatabase();
		boolean result = true;
		// Collects the BookIds already linked to the group; their number becomes the starting
		// OrderNo for the new links.
		Cursor c = readOnlySdb.rawQuery("select BookId from BookGroupRelation where GroupId = "+cleanParam(targetGroup.getGroupId()), null);

		ArrayList<String> existBookId = new ArrayList<String>();
		boolean isEOF = c.moveToFirst();
		// orderNo ends equal to the count of existing relation rows, e.g. 3 when the group already
		// holds three books, so new links receive OrderNo 3, 4 and onward.
		int orderNo = 0;
		while(isEOF){
			existBookId.add(c.getString(c.getColumnIndex("BookId")));

			isEOF = c.moveToNext();
			orderNo ++;
		}
		// The read connection is closed before the writable one is opened, so the membership read
		// and the inserts are separate steps, not one transaction.
		c.close();
		readOnlySdb.close();

		//弾き出したArrayに含まれていないものを調べる
		ArrayList<BookManageItem> addItems = new ArrayList<BookManageItem>();
		// Adding each accepted id back into existBookId also drops repeats inside the incoming
		// list. Example: stored {A}, incoming [A, B, B, C] gives addItems [B, C].
		for(int i=0; i<targetItemArray.size(); i++){
			if(existBookId.contains(targetItemArray.get(i).getBookId()) == false){
				addItems.add(targetItemArray.get(i));
				existBookId.add(targetItemArray.get(i).getBookId());
			}
		}
		//Groupに所属しているBookを弾いたのち、RelationにBookGroupをAddする
		SQLiteDatabase writableSdb = mHelper.getWritableDatabase();
		try{
			writableSdb.beginTransaction();

			// One timestamp for the whole batch, used alike for AddDate, InsertDate and UpdateDate
			// of every new link.
			String dateNow = Utility.DateMethod.changeFormatDate("yyyy-MM-dd HH:mm:ss", new Date());

			// Each new link gets its own UUID and the next OrderNo; if any insert throws, all
			// inserts of this batch roll back and false is returned.
			for(int i=0; i<addItems.size(); i++){
				String id = UUID.randomUUID().toString();
				writableSdb.execSQL("insert into BookGroupRelation(BookGroupRelationId, BookId,GroupId,OrderNo,AddDate,InsertDate, UpdateDate) " +
										"values ("+cleanParam(id)+",  "+
										cleanParam(addItems.get(i).getBookId())+", "+
										cleanParam(targetGroup.getGroupId())+", "+
										orderNo+", "+
										cleanParam(dateNow)+", "+
										cleanParam(dateNow)+", "+
										cleanParam(dateNow)+ //InsertDate, UpdateDateは両方ともAddDateと同じ値を使う
										")");
				orderNo ++;
			}
			// With nothing to add, the empty transaction still commits and the method returns
			// true.
			writableSdb.setTransactionSuccessful();

		} catch(Exception e){
        	Log.d("insertBookToGroup",e.toString());
        	CustomException error = new CustomException(e);
        	error.outputErrorInfo(mLog);
        	return false;
		} finally {
			writableSdb.endTransaction();
			writableSdb.close();
		}
		return result;
	}

	//Group表示の際に表示部分に使う本を一冊だけ選ぶ
	public BookManageItem getOneBookInfoForDispGroup(String GroupId){
		SQLiteDatabase sdb = mHelper.getReadableDatabase();
		// Newest links first by the AddDate text, so the first book found that passes the viewing
		// filter is the most recently added visible one.
		Cursor c = sdb.rawQuery("select BookId from BookGroupRelation where GroupId = "+cleanParam(GroupId)+" order by AddDate desc", null);
		ArrayList<String> lastBookId = new ArrayList<String>();
		boolean isEOF = c.moveToFirst();
		while(isEOF){
			lastBookId.add(c.getString(c.getColumnIndex("BookId")));
			isEOF = c.moveToNext();
		}
		// A group with no links goes to the else branch and returns an empty item.
		if(lastBookId.size()!=0){
			int i = 0;
			boolean isExistData = false; //閲覧制限内の本が見つからなかった場合はfalseのまま
			// Queries BookManage once per linked book until one row passes the filter; for links
			// [X, Y, Z] where X is above the age ceiling and Y is visible, the loop stops at Y and
			// c holds Y's row.
			for(i=0; i<lastBookId.size(); i++){
				c = sdb.rawQuery("select * from BookManage where BookId = "+cleanParam(lastBookId.get(i))+" AND ("+ getRestrictViewingSqlParam() + ")", null);
				// getCount is tested rather than moveToFirst; a BookId missing from BookManage
				// also counts 0 and is passed over like a restricted one.
				int count = c.getCount();
				if(count != 0){
					isExistData = true;
					break;
				}
			}
			// When every linked book is filtered out or missing, the caller gets an empty
			// BookManageItem, the same result as for an empty group.
			if(isExistData == false){
				c.close();
				sdb.close();
				BookManageItem bmi = new BookManageItem();
				return bmi;
			}
			BookManageItem bmi = new BookManageItem();
			c.moveToFirst();

			c.moveToFirst();
			// c now holds the single row for the chosen BookId, so only that row is copied.
			isEOF = c.moveToFirst();
			if(isEOF){
				bmi.setBookId(c.getString(c.getColumnIndex("BookId")));
				bmi.setBookKind(c.getString(c.getColumnIndex("BookKind")));
				bmi.setBookFileName(c.getString(c.getColumnIndex("BookFileName")));
				bmi.setThumbFileName(c.getString(c.getColumnIndex("ThumbFileName")));
				bmi.setShopId(c.getString(c.getColumnIndex("ShopId")));
				bmi.setGoodsId(c.getString(c.getColumnIndex("GoodsId")));
				bmi.setPackageType(c.getInt(c.getColumnIndex("PackageType")));
				bmi.setPackageId(c.getString(c.getColumnIndex("PackageId")));
				bmi.setTitle(c.getString(c.getColumnIndex("Title")));
				bmi.setTitleKana(c.getString(c.getColumnIndex("TitleKana")));
				bmi.setVol(c.getString(c.getColumnIndex("Vol")));
				bmi.setVolNum(c.getInt(c.getColumnIndex("VolNum")));
				bmi.setVolTitle(c.getString(c.getColumnIndex("VolTitle")));
				bmi.setVolTitleKana(c.getString(c.getColumnIndex("VolTitleKana")));
				bmi.setSize(c.getInt(c.getColumnIndex("Size")));
				bmi.setVersion(c.getString(c.getColumnIndex("Version")));
				bmi.setUrl(c.getString(c.getColumnIndex("Url")));
				bmi.setDevice(c.getInt(c.getColumnIndex("Device")));
				bmi.setRType(c.getInt(c.getColumnIndex("RType")));
				bmi.setAuthorName(c.getString(c.getColumnIndex("AuthorName")));
				bmi.setAuthorNameKana(c.getString(c.getColumnIndex("AuthorNameKana")));
				bmi.setDLFlag(c.getInt(c.getColumnIndex("DLFlag")));
				bmi.setDLDate(c.getString(c.getColumnIndex("DLDate")));
				bmi.setNextGoodsId(c.getString(c.getColumnIndex("NextGoodsId")));
				bmi.setNextGoodsUrl(c.getString(c.getColumnIndex("NextGoodsUrl")));
				bmi.setOrderId(c.getString(c.getColumnIndex("OrderId")));
				bmi.setPurchaseDate(c.getString(c.getColumnIndex("PurchaseDate")));
				bmi.setDLAvailable(c.getString(c.getColumnIndex("DLAvalable")));
				bmi.setEndOn(c.getString(c.getColumnIndex("EndOn")));
				bmi.setCKData(c.getString(c.getColumnIndex("CKData")));
				bmi.setDLInfo(c.getString(c.getColumnIndex("DLInfo")));
				bmi.setInsertDate(c.getString(c.getColumnIndex("InsertDate")));
				bmi.setUpdateDate(c.getString(c.getColumnIndex("UpdateDate")));
				c.moveToNext();
			}
			c.close();
			sdb.close();
			return bmi;
		}else{
			c.close();
			sdb.close();
			BookManageItem bmi = new BookManageItem();
			return bmi;
		}
	}

	//BookごとのAddDateを取って返すメソッド
	public String getAddDate(String GroupId, String BookId){
		SQLiteDatabase sdb = mHelper.getReadableDatabase();
		String result = null;
		// limit 1 picks one row if the same book was linked to the group more than once; with no
		// link the method returns null.
		Cursor c = sdb.rawQuery("select AddDate from BookGroupRelation where BookId = "+cleanParam(BookId)+" and GroupId = "+cleanParam(GroupId)+" limit 1", null);
		boolean isEOF = c.moveToFirst();
		if(isEOF){
			result = c.getString(c.getColumnIndex("AddDate"));
			c.moveToNext();
		}
		c.close();
		sdb.close();
		return result;
	}

	//GroupManage情報をsortして返すメソッド
	public ArrayList<GroupManageItem> getGroupItemsSortTitle(int sortDirection){
		SQLiteDatabase sdb = mHelper.getReadableDatabase();
		ArrayList<GroupManageItem> result = new ArrayList<GroupManageItem>();

		String sortStr;
		// Only 1 selects ascending; any other value, such as 0 or -1, sorts descending. Every sort
		// method in this class uses this same rule.
		if(sortDirection == 1){
			sortStr = "ASC";
		}else{
			sortStr = "DESC";
		}

		// Ordered by GroupName text with no second key, so groups with equal names keep SQLite's
		// order.
		Cursor c = sdb.rawQuery("select * " +
				"from GroupManage "+
				"order by GroupName " + sortStr
				,null);

		boolean isEOF = c.moveToFirst();

		while(isEOF){
			GroupManageItem gmi = new GroupManageItem();
			gmi.setGroupId(c.getString(c.getColumnIndex("GroupId")));
			gmi.setShopId(c.getString(c.getColumnIndex("ShopId")));
			gmi.setOrderNo(c.getInt(c.getColumnIndex("OrderNo")));
			gmi.setGroupName(c.getString(c.getColumnIndex("GroupName")));
			gmi.setKind(c.getInt(c.getColumnIndex("Kind")));
			gmi.setParentId(c.getString(c.getColumnIndex("ParentId")));
			gmi.setInsertDate(c.getString(c.getColumnIndex("InsertDate")));
			gmi.setUpdateDate(c.getString(c.getColumnIndex("UpdateDate")));

			isEOF = c.moveToNext();

			result.add(gmi);
		}
		c.close();
		sdb.close();
		return result;
	}

	//GroupList SortByDate
	public ArrayList<GroupManageItem> getGroupItemsSortDate(int sortDirection){
		SQLiteDatabase sdb = mHelper.getReadableDatabase();
		ArrayList<GroupManageItem> result = new ArrayList<GroupManageItem>();

		String sortStr;
		if(sortDirection == 1){
			sortStr = "ASC";
		}else{
			sortStr = "DESC";
		}

		// InsertDate holds the fixed-width creation time, so text order is creation order; with
		// sortDirection 1 the oldest group comes first.
		Cursor c = sdb.rawQuery("select * " +
				"from GroupManage "+
				"order by InsertDate " + sortStr
				,null);

		boolean isEOF = c.moveToFirst();

		while(isEOF){
			GroupManageItem gmi = new GroupManageItem();
			gmi.setGroupId(c.getString(c.getColumnIndex("GroupId")));
			gmi.setShopId(c.getString(c.getColumnIndex("ShopId")));
			gmi.setOrderNo(c.getInt(c.getColumnIndex("OrderNo")));
			gmi.setGroupName(c.getString(c.getColumnIndex("GroupName")));
			gmi.setKind(c.getInt(c.getColumnIndex("Kind")));
			gmi.setParentId(c.getString(c.getColumnIndex("ParentId")));
			gmi.setInsertDate(c.getString(c.getColumnIndex("InsertDate")));
			gmi.setUpdateDate(c.getString(c.getColumnIndex("UpdateDate")));

			isEOF = c.moveToNext();

			result.add(gmi);
		}
		c.close();
		sdb.close();
		return result;
	}

	//GroupManage内の本をsortして返すメソッド
	public ArrayList<BookManageItem> getEachGroupItemsSortBuy(String groupId, int sortDirection){
		SQLiteDatabase sdb = mHelper.getReadableDatabase();
		ArrayList<BookManageItem> result = new ArrayList<BookManageItem>();

		String sortStr;
		if(sortDirection == 1){
			sortStr = "ASC";
		}else{
			sortStr = "DESC";
		}

		// The WHERE test on GroupId keeps only books with a relation row for this group, so the
		// outer join acts like an inner join. Title and VolNum stay ascending whatever the
		// direction, so two volumes bought at the same moment list as volume 1 then volume 2.
		Cursor c = sdb.rawQuery("select * " +
				"from BookManage "+
				"left outer join BookGroupRelation on BookManage.BookId = BookGroupRelation.BookId "+
				"where GroupId = "+cleanParam(groupId) +
				" and ("+
				 getRestrictViewingSqlParam() +
				")"+
					"  order by PurchaseDate "+ sortStr +", Title ASC, VolNum ASC"
				,null);

		boolean isEOF = c.moveToFirst();

		while(isEOF){
			BookManageItem bmi = new BookManageItem();
			bmi.setBookId(c.getString(c.getColumnIndex("BookId")));
			bmi.setBookKind(c.getString(c.getColumnIndex("BookKind")));
			bmi.setBookFileName(c.getString(c.getColumnIndex("BookFileName")));
			bmi.setThumbFileName(c.getString(c.getColumnIndex("ThumbFileName")));
			bmi.setShopId(c.getString(c.getColumnIndex("ShopId")));
			bmi.setGoodsId(c.getString(c.getColumnIndex("GoodsId")));
			bmi.setPackageType(c.getInt(c.getColumnIndex("PackageType")));
			bmi.setPackageId(c.getString(c.getColumnIndex("PackageId")));
			bmi.setTitle(c.getString(c.getColumnIndex("Title")));
			bmi.setTitleKana(c.getString(c.getColumnIndex("TitleKana")));
			bmi.setVol(c.getString(c.getColumnIndex("Vol")));
			bmi.setVolNum(c.getInt(c.getColumnIndex("VolNum")));
			bmi.setVolTitle(c.getString(c.getColumnIndex("VolTitle")));
			bmi.setVolTitleKana(c.getString(c.getColumnIndex("VolTitleKana")));
			bmi.setSize(c.getInt(c.getColumnIndex("Size")));
			bmi.setVersion(c.getString(c.getColumnIndex("Version")));
			bmi.setUrl(c.getString(c.getColumnIndex("Url")));
			bmi.setDevice(c.getInt(c.getColumnIndex("Device")));
			bmi.setRType(c.getInt(c.getColumnIndex("RType")));
			bmi.setAuthorName(c.getString(c.getColumnIndex("AuthorName")));
			bmi.setAuthorNameKana(c.getString(c.getColumnIndex("AuthorNameKana")));
			bmi.setDLFlag(c.getInt(c.getColumnIndex("DLFlag")));
			bmi.setDLDate(c.getString(c.getColumnIndex("DLDate")));
			bmi.setNextGoodsId(c.getString(c.getColumnIndex("NextGoodsId")));
			bmi.setNextGoodsUrl(c.getString(c.getColumnIndex("NextGoodsUrl")));
			bmi.setOrderId(c.getString(c.getColumnIndex("OrderId")));
			bmi.setPurchaseDate(c.getString(c.getColumnIndex("PurchaseDate")));
			bmi.setDLAvailable(c.getString(c.getColumnIndex("DLAvalable")));
			bmi.setEndOn(c.getString(c.getColumnIndex("EndOn")));
			bmi.setCKData(c.getString(c.getColumnIndex("CKData")));
			bmi.setDLInfo(c.getString(c.getColumnIndex("DLInfo")));
			bmi.setInsertDate(c.getString(c.getColumnIndex("InsertDate")));
			bmi.setUpdateDate(c.getString(c.getColumnIndex("UpdateDate")));

			isEOF = c.moveToNext();

			result.add(bmi);
		}
		c.close();
		sdb.close();
		return result;
	}


	//GroupManage内の本をsortして返すメソッド
	public ArrayList<BookManageItem> getEachGroupItemsSortTitle(String groupId, int sortDirection){
		SQLiteDatabase sdb = mHelper.getReadableDatabase();
		ArrayList<BookManageItem> result = new ArrayList<BookManageItem>();

		String sortStr;
		if(sortDirection == 1){
			sortStr = "ASC";
		}else{
			sortStr = "DESC";
		}

		// Title follows the chosen direction while VolNum stays ascending, so with DESC series run
		// in reverse title order but their volumes still go 1, 2, 3.
		Cursor c = sdb.rawQuery("select * " +
				"from BookManage "+
				"left outer join BookGroupRelation on BookManage.BookId = BookGroupRelation.BookId "+
				"where GroupId = "+cleanParam(groupId) +
				" and ("+
				 getRestrictViewingSqlParam() +
				 ")"+
					"  order by Title "+ sortStr +", VolNum ASC"
				,null);

		boolean isEOF = c.moveToFirst();

		while(isEOF){
			BookManageItem bmi = new BookManageItem();
			bmi.setBookId(c.getString(c.getColumnIndex("BookId")));
			bmi.setBookKind(c.getString(c.getColumnIndex("BookKind")));
			bmi.setBookFileName(c.getString(c.getColumnIndex("BookFileName")));
			bmi.setThumbFileName(c.getString(c.getColumnIndex("ThumbFileName")));
			bmi.setShopId(c.getString(c.getColumnIndex("ShopId")));
			bmi.setGoodsId(c.getString(c.getColumnIndex("GoodsId")));
			bmi.setPackageType(c.getInt(c.getColumnIndex("PackageType")));
			bmi.setPackageId(c.getString(c.getColumnIndex("PackageId")));
			bmi.setTitle(c.getString(c.getColumnIndex("Title")));
			bmi.setTitleKana(c.getString(c.getColumnIndex("TitleKana")));
			bmi.setVol(c.getString(c.getColumnIndex("Vol")));
			bmi.setVolNum(c.getInt(c.getColumnIndex("VolNum")));
			bmi.setVolTitle(c.getString(c.getColumnIndex("VolTitle")));
			bmi.setVolTitleKana(c.getString(c.getColumnIndex("VolTitleKana")));
			bmi.setSize(c.getInt(c.getColumnIndex("Size")));
			bmi.setVersion(c.getString(c.getColumnIndex("Version")));
			bmi.setUrl(c.getString(c.getColumnIndex("Url")));
			bmi.setDevice(c.getInt(c.getColumnIndex("Device")));
			bmi.setRType(c.getInt(c.getColumnIndex("RType")));
			bmi.setAuthorName(c.getString(c.getColumnIndex("AuthorName")));
			bmi.setAuthorNameKana(c.getString(c.getColumnIndex("AuthorNameKana")));
			bmi.setDLFlag(c.getInt(c.getColumnIndex("DLFlag")));
			bmi.setDLDate(c.getString(c.getColumnIndex("DLDate")));
			bmi.setNextGoodsId(c.getString(c.getColumnIndex("NextGoodsId")));
			bmi.setNextGoodsUrl(c.getString(c.getColumnIndex("NextGoodsUrl")));
			bmi.setOrderId(c.getString(c.getColumnIndex("OrderId")));
			bmi.setPurchaseDate(c.getString(c.getColumnIndex("PurchaseDate")));
			bmi.setDLAvailable(c.getString(c.getColumnIndex("DLAvalable")));
			bmi.setEndOn(c.getString(c.getColumnIndex("EndOn")));
			bmi.setCKData(c.getString(c.getColumnIndex("CKData")));
			bmi.setDLInfo(c.getString(c.getColumnIndex("DLInfo")));
			bmi.setInsertDate(c.getString(c.getColumnIndex("InsertDate")));
			bmi.setUpdateDate(c.getString(c.getColumnIndex("UpdateDate")));

			isEOF = c.moveToNext();

			result.add(bmi);
		}
		c.close();
		sdb.close();
		return result;
	}

	//GroupManage内の本をsortして返すメソッド
	public ArrayList<BookManageItem> getEachGroupItemsSortAuthor(String groupId, int sortDirection){
		SQLiteDatabase sdb = mHelper.getReadableDatabase();
		ArrayList<BookManageItem> result = new ArrayList<BookManageItem>();

		String sortStr;
		if(sortDirection == 1){
			sortStr = "ASC";
		}else{
			sortStr = "DESC";
		}

		// AuthorName is compared as text in the chosen direction; books by one author fall back to
		// Title then VolNum, both ascending.
		Cursor c = sdb.rawQuery("select * " +
				"from BookManage "+
				"left outer join BookGroupRelation on BookManage.BookId = BookGroupRelation.BookId "+
				"where GroupId = "+cleanParam(groupId) +" " +
				"and ("+
				 getRestrictViewingSqlParam()+
				") order by AuthorName "+ sortStr +", Title ASC, VolNum ASC"
				,null);

		boolean isEOF = c.moveToFirst();

		while(isEOF){
			BookManageItem bmi = new BookManageItem();
			bmi.setBookId(c.getString(c.getColumnIndex("BookId")));
			bmi.setBookKind(c.getString(c.getColumnIndex("BookKind")));
			bmi.setBookFileName(c.getString(c.getColumnIndex("BookFileName")));
			bmi.setThumbFileName(c.getString(c.getColumnIndex("ThumbFileName")));
			bmi.setShopId(c.getString(c.getColumnIndex("ShopId")));
			bmi.setGoodsId(c.getString(c.getColumnIndex("GoodsId")));
			bmi.setPackageType(c.getInt(c.getColumnIndex("PackageType")));
			bmi.setPackageId(c.getString(c.getColumnIndex("PackageId")));
			bmi.setTitle(c.getString(c.getColumnIndex("Title")));
			bmi.setTitleKana(c.getString(c.getColumnIndex("TitleKana")));
			bmi.setVol(c.getString(c.getColumnIndex("Vol")));
			bmi.setVolNum(c.getInt(c.getColumnIndex("VolNum")));
			bmi.setVolTitle(c.getString(c.getColumnIndex("VolTitle")));
			bmi.setVolTitleKana(c.getString(c.getColumnIndex("VolTitleKana")));
			bmi.setSize(c.getInt(c.getColumnIndex("Size")));
			bmi.setVersion(c.getString(c.getColumnIndex("Version")));
			bmi.setUrl(c.getString(c.getColumnIndex("Url")));
			bmi.setDevice(c.getInt(c.getColumnIndex("Device")));
			bmi.setRType(c.getInt(c.getColumnIndex("RType")));
			bmi.setAuthorName(c.getString(c.getColumnIndex("AuthorName")));
			bmi.setAuthorNameKana(c.getString(c.getColumnIndex("AuthorNameKana")));
			bmi.setDLFlag(c.getInt(c.getColumnIndex("DLFlag")));
			bmi.setDLDate(c.getString(c.getColumnIndex("DLDate")));
			bmi.setNextGoodsId(c.getString(c.getColumnIndex("NextGoodsId")));
			bmi.setNextGoodsUrl(c.getString(c.getColumnIndex("NextGoodsUrl")));
			bmi.setOrderId(c.getString(c.getColumnIndex("OrderId")));
			bmi.setPurchaseDate(c.getString(c.getColumnIndex("PurchaseDate")));
			bmi.setDLAvailable(c.getString(c.getColumnIndex("DLAvalable")));
			bmi.setEndOn(c.getString(c.getColumnIndex("EndOn")));
			bmi.setCKData(c.getString(c.getColumnIndex("CKData")));
			bmi.setDLInfo(c.getString(c.getColumnIndex("DLInfo")));
			bmi.setInsertDate(c.getString(c.getColumnIndex("InsertDate")));
			bmi.setUpdateDate(c.getString(c.getColumnIndex("UpdateDate")));

			isEOF = c.moveToNext();

			result.add(bmi);
		}
		c.close();
		sdb.close();
		return result;
	}

	//GroupManage内の本をsortして返すメソッド AddDate用
	public ArrayList<BookManageItem> getEachGroupItemsSortAdd(String groupId, int sortDirection){
		SQLiteDatabase sdb = mHelper.getReadableDatabase();
		ArrayList<BookManageItem> result = new ArrayList<BookManageItem>();

		String sortStr;
		if(sortDirection == 1){
			sortStr = "ASC";
		}else{
			sortStr = "DESC";
		}

		// AddDate comes from the relation row, so this orders books by when they joined this
		// group, not by purchase; a book in two groups carries a separate AddDate in each.
		Cursor c = sdb.rawQuery("select * " +
				"from BookManage "+
				"left outer join BookGroupRelation on BookManage.BookId = BookGroupRelation.BookId "+
				"where GroupId = "+cleanParam(groupId) +" " +
				"and ("+
				 getRestrictViewingSqlParam()+
				") order by AddDate "+ sortStr +", Title ASC, VolNum ASC"
				,null);

		boolean isEOF = c.moveToFirst();

		while(isEOF){
			BookManageItem bmi = new BookManageItem();
			bmi.setBookId(c.getString(c.getColumnIndex("BookId")));
			bmi.setBookKind(c.getString(c.getColumnIndex("BookKind")));
			bmi.setBookFileName(c.getString(c.getColumnIndex("BookFileName")));
			bmi.setThumbFileName(c.getString(c.getColumnIndex("ThumbFileName")));
			bmi.setShopId(c.getString(c.getColumnIndex("ShopId")));
			bmi.setGoodsId(c.getString(c.getColumnIndex("GoodsId")));
			bmi.setPackageType(c.getInt(c.getColumnIndex("PackageType")));
			bmi.setPackageId(c.getString(c.getColumnIndex("PackageId")));
			bmi.setTitle(c.getString(c.getColumnIndex("Title")));
			bmi.setTitleKana(c.getString(c.getColumnIndex("TitleKana")));
			bmi.setVol(c.getString(c.getColumnIndex("Vol")));
			bmi.setVolNum(c.getInt(c.getColumnIndex("VolNum")));
			bmi.setVolTitle(c.getString(c.getColumnIndex("VolTitle")));
			bmi.setVolTitleKana(c.getString(c.getColumnIndex("VolTitleKana")));
			bmi.setSize(c.getInt(c.getColumnIndex("Size")));
			bmi.setVersion(c.getString(c.getColumnIndex("Version")));
			bmi.setUrl(c.getString(c.getColumnIndex("Url")));
			bmi.setDevice(c.getInt(c.getColumnIndex("Device")));
			bmi.setRType(c.getInt(c.getColumnIndex("RType")));
			bmi.setAuthorName(c.getString(c.getColumnIndex("AuthorName")));
			bmi.setAuthorNameKana(c.getString(c.getColumnIndex("AuthorNameKana")));
			bmi.setDLFlag(c.getInt(c.getColumnIndex("DLFlag")));
			bmi.setDLDate(c.getString(c.getColumnIndex("DLDate")));
			bmi.setNextGoodsId(c.getString(c.getColumnIndex("NextGoodsId")));
			bmi.setNextGoodsUrl(c.getString(c.getColumnIndex("NextGoodsUrl")));
			bmi.setOrderId(c.getString(c.getColumnIndex("OrderId")));
			bmi.setPurchaseDate(c.getString(c.getColumnIndex("PurchaseDate")));
			bmi.setDLAvailable(c.getString(c.getColumnIndex("DLAvalable")));
			bmi.setEndOn(c.getString(c.getColumnIndex("EndOn")));
			bmi.setCKData(c.getString(c.getColumnIndex("CKData")));
			bmi.setDLInfo(c.getString(c.getColumnIndex("DLInfo")));
			bmi.setInsertDate(c.getString(c.getColumnIndex("InsertDate")));
			bmi.setUpdateDate(c.getString(c.getColumnIndex("UpdateDate")));

			isEOF = c.moveToNext();

			result.add(bmi);
		}
		c.close();
		sdb.close();
		return result;
	}

	//*********************<BINDING/>*************************//

	/**
	 * 書籍に対して暗号解除鍵をセットする
	 * @param shopId
	 * @param goodsId
	 * @param packageType
	 * @param contentsKey
	 */
	public boolean setContentsKey(String shopId, String goodsId, int packageType, String contentsKey){
		boolean result = true;
		SQLiteDatabase writableSdb = mHelper.getWritableDatabase();
		try{
			writableSdb.beginTransaction();

			String dateNow = Utility.DateMethod.changeFormatDate("yyyy-MM-dd HH:mm:ss", new Date());
			// Writes the key into CKData for every row with this triple and refreshes UpdateDate;
			// a null key reaches the SQL as NULL because cleanParam passes null through.
			writableSdb.execSQL("update BookManage "+
					"set CKData = "+cleanParam(contentsKey)+", "+
					"UpdateDate = "+ cleanParam(dateNow) +" "+
					"where GoodsId = "+ cleanParam(goodsId) +" "+
					"and ShopId = " + cleanParam(shopId) + " "+
					"and PackageType = " + packageType + ";");
			writableSdb.setTransactionSuccessful();
		} catch(Exception e){
			Log.d("SQLiteManager#setContentsKey",e.toString());
        	CustomException error = new CustomException(e);
        	error.outputErrorInfo(mLog);
        	return false;
		} finally {
			writableSdb.endTransaction();
			writableSdb.close();
		}
		return result;
	}

	/**
	 * 書籍に対して暗号解除鍵を削除する
	 * @param shopId
	 * @param contentsId
	 */
	public boolean deleteContentsKey(String shopId, String contentsId){
		boolean result = true;
		SQLiteDatabase writableSdb = mHelper.getWritableDatabase();
		try{
			writableSdb.beginTransaction();
			String dateNow = Utility.DateMethod.changeFormatDate("yyyy-MM-dd HH:mm:ss", new Date());
			// Clears CKData by ShopId and GoodsId only, so every PackageType of that goods loses
			// its key, whereas setContentsKey also matches PackageType.
			writableSdb.execSQL("update BookManage "+
					"set CKData = null, "+
					"UpdateDate = "+ cleanParam(dateNow) +" "+
					"where GoodsId = "+ cleanParam(contentsId) +" "+
					"and ShopId = " + cleanParam(shopId) + ";");
			writableSdb.setTransactionSuccessful();
		} catch(Exception e){
			Log.d("SQLiteManager#deleteContentsKey",e.toString());
        	CustomException error = new CustomException(e);
        	error.outputErrorInfo(mLog);
        	return false;
		} finally {
			writableSdb.endTransaction();
			writableSdb.close();
		}
		return result;
	}

	/**
	 * 書籍に対して暗号解除鍵を取得する
	 * @param shopId
	 * @param contentsId
	 * @return
	 */
	public String getContentsKey(String shopId, String contentsId){
		String result = null;
		SQLiteDatabase sdb = mHelper.getReadableDatabase();
		// Matches by ShopId and GoodsId only and reads just the first row; null comes back both
		// when no row exists and when the stored key is NULL, so callers cannot tell these cases
		// apart.
		Cursor c = sdb.rawQuery("select CKData "+
				"from BookManage "+
				"where ShopId = "+ cleanParam(shopId) +" "+
				"and GoodsId = "+ cleanParam(contentsId) + ";"
		,null);
		boolean isEOF = c.moveToFirst();
		if(isEOF){
			result = c.getString(c.getColumnIndex("CKData"));
		}
		c.close();
		sdb.close();
		return result;
	}

	/**
	 * ダウンロード済みの書籍に対してコンテンツキーが保存されているかどうかを返す
	 * @param shopId
	 * @param goodsId
	 * @param packageType
	 * @return
	 */
	public boolean isDownloadedContentsKey(String shopId, String goodsId, int packageType){
		boolean result = false;
		SQLiteDatabase sdb = mHelper.getReadableDatabase();
		Cursor c = sdb.rawQuery("select CKData "+
				"from BookManage "+
				"where ShopId = "+ cleanParam(shopId) +" "+
				"and GoodsId = "+ cleanParam(goodsId) +" "+
				"and PackageType = "+ String.valueOf(packageType) +";"
		,null);
		// Only the first matching row is examined; true needs that row to exist and hold a
		// non-null CKData, which setContentsKey writes and deleteContentsKey clears.
		boolean isEOF = c.moveToFirst();
		if(isEOF){
			if(c.getString(c.getColumnIndex("CKData")) != null){
				result = true;
			}
		}

		c.close();
		sdb.close();
		return result;
	}



	//BookManage内の本をsortして返すメソッド
	public ArrayList<BookManageItem> getBookInfoSortBuy(int sortDirection){
		SQLiteDatabase sdb = mHelper.getReadableDatabase();
		ArrayList<BookManageItem> result = new ArrayList<BookManageItem>();

		String sortStr;
		if(sortDirection == 1){
			sortStr = "ASC";
		}else{
			sortStr = "DESC";
		}

		// The whole catalogue within the viewing filter, ordered by PurchaseDate text in the
		// chosen direction, then Title and VolNum ascending.
		Cursor c = sdb.rawQuery(
					"select * " +
					"from BookManage "+
					"WHERE "+
						getRestrictViewingSqlParam()+
					" ORDER BY PurchaseDate "+ sortStr +", Title ASC, VolNum ASC"
				,null);

		boolean isEOF = c.moveToFirst();

		while(isEOF){
			BookManageItem bmi = new BookManageItem();
			bmi.setBookId(c.getString(c.getColumnIndex("BookId")));
			bmi.setBookKind(c.getString(c.getColumnIndex("BookKind")));
			bmi.setBookFileName(c.getString(c.getColumnIndex("BookFileName")));
			bmi.setThumbFileName(c.getString(c.getColumnIndex("ThumbFileName")));
			bmi.setShopId(c.getString(c.getColumnIndex("ShopId")));
			bmi.setGoodsId(c.getString(c.getColumnIndex("GoodsId")));
			bmi.setPackageType(c.getInt(c.getColumnIndex("PackageType")));
			bmi.setPackageId(c.getString(c.getColumnIndex("PackageId")));
			bmi.setTitle(c.getString(c.getColumnIndex("Title")));
			bmi.setTitleKana(c.getString(c.getColumnIndex("TitleKana")));
			bmi.setVol(c.getString(c.getColumnIndex("Vol")));
			bmi.setVolNum(c.getInt(c.getColumnIndex("VolNum")));
			bmi.setVolTitle(c.getString(c.getColumnIndex("VolTitle")));
			bmi.setVolTitleKana(c.getString(c.getColumnIndex("VolTitleKana")));
			bmi.setSize(c.getInt(c.getColumnIndex("Size")));
			bmi.setVersion(c.getString(c.getColumnIndex("Version")));
			bmi.setUrl(c.getString(c.getColumnIndex("Url")));
			bmi.setDevice(c.getInt(c.getColumnIndex("Device")));
			bmi.setRType(c.getInt(c.getColumnIndex("RType")));
			bmi.setAuthorName(c.getString(c.getColumnIndex("AuthorName")));
			bmi.setAuthorNameKana(c.getString(c.getColumnIndex("AuthorNameKana")));
			bmi.setDLFlag(c.getInt(c.getColumnIndex("DLFlag")));
			bmi.setDLDate(c.getString(c.getColumnIndex("DLDate")));
			bmi.setNextGoodsId(c.getString(c.getColumnIndex("NextGoodsId")));
			bmi.setNextGoodsUrl(c.getString(c.getColumnIndex("NextGoodsUrl")));
			bmi.setOrderId(c.getString(c.getColumnIndex("OrderId")));
			bmi.setPurchaseDate(c.getString(c.getColumnIndex("PurchaseDate")));
			bmi.setDLAvailable(c.getString(c.getColumnIndex("DLAvalable")));
			bmi.setEndOn(c.getString(c.getColumnIndex("EndOn")));
			bmi.setCKData(c.getString(c.getColumnIndex("CKData")));
			bmi.setDLInfo(c.getString(c.getColumnIndex("DLInfo")));
			bmi.setInsertDate(c.getString(c.getColumnIndex("InsertDate")));
			bmi.setUpdateDate(c.getString(c.getColumnIndex("UpdateDate")));

			isEOF = c.moveToNext();

			result.add(bmi);
		}
		c.close();
		sdb.close();
		return result;
	}

	/**
	 *BookManage内の本をsortして返すメソッド
	 *PackageTypeが4と1のものを除く
	 */
	public ArrayList<BookManageItem> getBookInfoSortBuyExceptRecommend(int sortDirection){
		SQLiteDatabase sdb = mHelper.getReadableDatabase();
		ArrayList<BookManageItem> result = new ArrayList<BookManageItem>();

		String sortStr;
		if(sortDirection == 1){
			sortStr = "ASC";
		}else{
			sortStr = "DESC";
		}

		// Same listing as getBookInfoSortBuy without rows whose PackageType is 4 or 1; the filter
		// text comes first, and its own brackets keep its OR apart from these AND terms.
		Cursor c = sdb.rawQuery(
					"select * " +
					"from BookManage "+
					"WHERE "+
						getRestrictViewingSqlParam()+
					" AND PackageType != " + String.valueOf(4) +
					" AND PackageType != " + String.valueOf(1) +
					" ORDER BY PurchaseDate "+ sortStr +", Title ASC, VolNum ASC"
				,null);

		boolean isEOF = c.moveToFirst();

		while(isEOF){
			BookManageItem bmi = new BookManageItem();
			bmi.setBookId(c.getString(c.getColumnIndex("BookId")));
			bmi.setBookKind(c.getString(c.getColumnIndex("BookKind")));
			bmi.setBookFileName(c.getString(c.getColumnIndex("BookFileName")));
			bmi.setThumbFileName(c.getString(c.getColumnIndex("ThumbFileName")));
			bmi.setShopId(c.getString(c.getColumnIndex("ShopId")));
			bmi.setGoodsId(c.getString(c.getColumnIndex("GoodsId")));
			bmi.setPackageType(c.getInt(c.getColumnIndex("PackageType")));
			bmi.setPackageId(c.getString(c.getColumnIndex("PackageId")));
			bmi.setTitle(c.getString(c.getColumnIndex("Title")));
			bmi.setTitleKana(c.getString(c.getColumnIndex("TitleKana")));
			bmi.setVol(c.getString(c.getColumnIndex("Vol")));
			bmi.setVolNum(c.getInt(c.getColumnIndex("VolNum")));
			bmi.setVolTitle(c.getString(c.getColumnIndex("VolTitle")));
			bmi.setVolTitleKana(c.getString(c.getColumnIndex("VolTitleKana")));
			bmi.setSize(c.getInt(c.getColumnIndex("Size")));
			bmi.setVersion(c.getString(c.getColumnIndex("Version")));
			bmi.setUrl(c.getString(c.getColumnIndex("Url")));
			bmi.setDevice(c.getInt(c.getColumnIndex("Device")));
			bmi.setRType(c.getInt(c.getColumnIndex("RType")));
			bmi.setAuthorName(c.getString(c.getColumnIndex("AuthorName")));
			bmi.setAuthorNameKana(c.getString(c.getColumnIndex("AuthorNameKana")));
			bmi.setDLFlag(c.getInt(c.getColumnIndex("DLFlag")));
			bmi.setDLDate(c.getString(c.getColumnIndex("DLDate")));
			bmi.setNextGoodsId(c.getString(c.getColumnIndex("NextGoodsId")));
			bmi.setNextGoodsUrl(c.getString(c.getColumnIndex("NextGoodsUrl")));
			bmi.setOrderId(c.getString(c.getColumnIndex("OrderId")));
			bmi.setPurchaseDate(c.getString(c.getColumnIndex("PurchaseDate")));
			bmi.setDLAvailable(c.getString(c.getColumnIndex("DLAvalable")));
			bmi.setEndOn(c.getString(c.getColumnIndex("EndOn")));
			bmi.setCKData(c.getString(c.getColumnIndex("CKData")));
			bmi.setDLInfo(c.getString(c.getColumnIndex("DLInfo")));
			bmi.setInsertDate(c.getString(c.getColumnIndex("InsertDate")));
			bmi.setUpdateDate(c.getString(c.getColumnIndex("UpdateDate")));

			isEOF = c.moveToNext();

			result.add(bmi);
		}
		c.close();
		sdb.close();
		return result;
	}

	//BookManage内の本をsortして返すメソッド
	public ArrayList<BookManageItem> getBookInfoSortTitle(int sortDirection){
		SQLiteDatabase sdb = mHelper.getReadableDatabase();
		ArrayList<BookManageItem> result = new ArrayList<BookManageItem>();

		String sortStr;
		if(sortDirection == 1){
			sortStr = "ASC";
		}else{
			sortStr = "DESC";
		}

		// Title follows sortDirection, VolNum is always ascending, so with descending titles a
		// series still lists its volumes in rising order.
		Cursor c = sdb.rawQuery(
					"select * " +
					"from BookManage "+
					"WHERE "+
						getRestrictViewingSqlParam()+
					" ORDER BY Title "+ sortStr +", VolNum ASC"
				,null);

		boolean isEOF = c.moveToFirst();

		while(isEOF){
			BookManageItem bmi = new BookManageItem();
			bmi.setBookId(c.getString(c.getColumnIndex("BookId")));
			bmi.setBookKind(c.getString(c.getColumnIndex("BookKind")));
			bmi.setBookFileName(c.getString(c.getColumnIndex("BookFileName")));
			bmi.setThumbFileName(c.getString(c.getColumnIndex("ThumbFileName")));
			bmi.setShopId(c.getString(c.getColumnIndex("ShopId")));
			bmi.setGoodsId(c.getString(c.getColumnIndex("GoodsId")));
			bmi.setPackageType(c.getInt(c.getColumnIndex("PackageType")));
			bmi.setPackageId(c.getString(c.getColumnIndex("PackageId")));
			bmi.setTitle(c.getString(c.getColumnIndex("Title")));
			bmi.setTitleKana(c.getString(c.getColumnIndex("TitleKana")));
			bmi.setVol(c.getString(c.getColumnIndex("Vol")));
			bmi.setVolNum(c.getInt(c.getColumnIndex("VolNum")));
			bmi.setVolTitle(c.getString(c.getColumnIndex("VolTitle")));
			bmi.setVolTitleKana(c.getString(c.getColumnIndex("VolTitleKana")));
			bmi.setSize(c.getInt(c.getColumnIndex("Size")));
			bmi.setVersion(c.getString(c.getColumnIndex("Version")));
			bmi.setUrl(c.getString(c.getColumnIndex("Url")));
			bmi.setDevice(c.getInt(c.getColumnIndex("Device")));
			bmi.setRType(c.getInt(c.getColumnIndex("RType")));
			bmi.setAuthorName(c.getString(c.getColumnIndex("AuthorName")));
			bmi.setAuthorNameKana(c.getString(c.getColumnIndex("AuthorNameKana")));
			bmi.setDLFlag(c.getInt(c.getColumnIndex("DLFlag")));
			bmi.setDLDate(c.getString(c.getColumnIndex("DLDate")));
			bmi.setNextGoodsId(c.getString(c.getColumnIndex("NextGoodsId")));
			bmi.setNextGoodsUrl(c.getString(c.getColumnIndex("NextGoodsUrl")));
			bmi.setOrderId(c.getString(c.getColumnIndex("OrderId")));
			bmi.setPurchaseDate(c.getString(c.getColumnIndex("PurchaseDate")));
			bmi.setDLAvailable(c.getString(c.getColumnIndex("DLAvalable")));
			bmi.setEndOn(c.getString(c.getColumnIndex("EndOn")));
			bmi.setCKData(c.getString(c.getColumnIndex("CKData")));
			bmi.setDLInfo(c.getString(c.getColumnIndex("DLInfo")));
			bmi.setInsertDate(c.getString(c.getColumnIndex("InsertDate")));
			bmi.setUpdateDate(c.getString(c.getColumnIndex("UpdateDate")));

			isEOF = c.moveToNext();

			result.add(bmi);
		}
		c.close();
		sdb.close();
		return result;
	}

	/**
	 * BookManage内の本をsortして返すメソッド
	 * PackageTypeが4と1のものを除く
	 * @param sortDirection
	 * @return
	 */
	public ArrayList<BookManageItem> getBookInfoSortTitleExceptRecommend(int sortDirection){

		SQLiteDatabase sdb = mHelper.getReadableDatabase();
		ArrayList<BookManageItem> result = new ArrayList<BookManageItem>();

		String sortStr;
		if(sortDirection == 1){
			sortStr = "ASC";
		}else{
			sortStr = "DESC";
		}

		// Title order as in getBookInfoSortTitle, minus PackageType 4 and 1; the three conditions
		// are joined by AND, so a row must pass the age filter and both exclusions.
		Cursor c = sdb.rawQuery(
					"select * " +
					"from BookManage "+
					"WHERE "+
						getRestrictViewingSqlParam()+
						" AND PackageType != " + String.valueOf(4) +
						" AND PackageType != " + String.valueOf(1) +
					" ORDER BY Title "+ sortStr +", VolNum ASC"
				,null);

		boolean isEOF = c.moveToFirst();

		while(isEOF){
			BookManageItem bmi = new BookManageItem();
			bmi.setBookId(c.getString(c.getColumnIndex("BookId")));
			bmi.setBookKind(c.getString(c.getColumnIndex("BookKind")));
			bmi.setBookFileName(c.getString(c.getColumnIndex("BookFileName")));
			bmi.setThumbFileName(c.getString(c.getColumnIndex("ThumbFileName")));
			bmi.setShopId(c.getString(c.getColumnIndex("ShopId")));
			bmi.setGoodsId(c.getString(c.getColumnIndex("GoodsId")));
			bmi.setPackageType(c.getInt(c.getColumnIndex("PackageType")));
			bmi.setPackageId(c.getString(c.getColumnIndex("PackageId")));
			bmi.setTitle(c.getString(c.getColumnIndex("Title")));
			bmi.setTitleKana(c.getString(c.getColumnIndex("TitleKana")));
			bmi.setVol(c.getString(c.getColumnIndex("Vol")));
			bmi.setVolNum(c.getInt(c.getColumnIndex("VolNum")));
			bmi.setVolTitle(c.getString(c.getColumnIndex("VolTitle")));
			bmi.setVolTitleKana(c.getString(c.getColumnIndex("VolTitleKana")));
			bmi.setSize(c.getInt(c.getColumnIndex("Size")));
			bmi.setVersion(c.getString(c.getColumnIndex("Version")));
			bmi.setUrl(c.getString(c.getColumnIndex("Url")));
			bmi.setDevice(c.getInt(c.getColumnIndex("Device")));
			bmi.setRType(c.getInt(c.getColumnIndex("RType")));
			bmi.setAuthorName(c.getString(c.getColumnIndex("AuthorName")));
			bmi.setAuthorNameKana(c.getString(c.getColumnIndex("AuthorNameKana")));
			bmi.setDLFlag(c.getInt(c.getColumnIndex("DLFlag")));
			bmi.setDLDate(c.getString(c.getColumnIndex("DLDate")));
			bmi.setNextGoodsId(c.getString(c.getColumnIndex("NextGoodsId")));
			bmi.setNextGoodsUrl(c.getString(c.getColumnIndex("NextGoodsUrl")));
			bmi.setOrderId(c.getString(c.getColumnIndex("OrderId")));
			bmi.setPurchaseDate(c.getString(c.getColumnIndex("PurchaseDate")));
			bmi.setDLAvailable(c.getString(c.getColumnIndex("DLAvalable")));
			bmi.setEndOn(c.getString(c.getColumnIndex("EndOn")));
			bmi.setCKData(c.getString(c.getColumnIndex("CKData")));
			bmi.setDLInfo(c.getString(c.getColumnIndex("DLInfo")));
			bmi.setInsertDate(c.getString(c.getColumnIndex("InsertDate")));
			bmi.setUpdateDate(c.getString(c.getColumnIndex("UpdateDate")));

			isEOF = c.moveToNext();

			result.add(bmi);
		}
		c.close();
		sdb.close();
		return result;
	}

	//BookManage内の本をsortして返すメソッド
	public ArrayList<BookManageItem> getBookInfoSortAuthor(int sortDirection){
		SQLiteDatabase sdb = mHelper.getReadableDatabase();
		ArrayList<BookManageItem> result = new ArrayList<BookManageItem>();

		String sortStr;
		if(sortDirection == 1){
			sortStr = "ASC";
		}else{
			sortStr = "DESC";
		}

		// AuthorName in the chosen direction; books by the same author are ordered by Title then
		// VolNum, both ascending.
		Cursor c = sdb.rawQuery(
					"select * " +
					"from BookManage "+
					"WHERE "+
						getRestrictViewingSqlParam()+
					" ORDER BY AuthorName "+ sortStr +", Title ASC, VolNum ASC"
				,null);

		boolean isEOF = c.moveToFirst();

		while(isEOF){
			BookManageItem bmi = new BookManageItem();
			bmi.setBookId(c.getString(c.getColumnIndex("BookId")));
			bmi.setBookKind(c.getString(c.getColumnIndex("BookKind")));
			bmi.setBookFileName(c.getString(c.getColumnIndex("BookFileName")));
			bmi.setThumbFileName(c.getString(c.getColumnIndex("ThumbFileName")));
			bmi.setShopId(c.getString(c.getColumnIndex("ShopId")));
			bmi.setGoodsId(c.getString(c.getColumnIndex("GoodsId")));
			bmi.setPackageType(c.getInt(c.getColumnIndex("PackageType")));
			bmi.setPackageId(c.getString(c.getColumnIndex("PackageId")));
			bmi.setTitle(c.getString(c.getColumnIndex("Title")));
			bmi.setTitleKana(c.getString(c.getColumnIndex("TitleKana")));
			bmi.setVol(c.getString(c.getColumnIndex("Vol")));
			bmi.setVolNum(c.getInt(c.getColumnIndex("VolNum")));
			bmi.setVolTitle(c.getString(c.getColumnIndex("VolTitle")));
			bmi.setVolTitleKana(c.getString(c.getColumnIndex("VolTitleKana")));
			bmi.setSize(c.getInt(c.getColumnIndex("Size")));
			bmi.setVersion(c.getString(c.getColumnIndex("Version")));
			bmi.setUrl(c.getString(c.getColumnIndex("Url")));
			bmi.setDevice(c.getInt(c.getColumnIndex("Device")));
			bmi.setRType(c.getInt(c.getColumnIndex("RType")));
			bmi.setAuthorName(c.getString(c.getColumnIndex("AuthorName")));
			bmi.setAuthorNameKana(c.getString(c.getColumnIndex("AuthorNameKana")));
			bmi.setDLFlag(c.getInt(c.getColumnIndex("DLFlag")));
			bmi.setDLDate(c.getString(c.getColumnIndex("DLDate")));
			bmi.setNextGoodsId(c.getString(c.getColumnIndex("NextGoodsId")));
			bmi.setNextGoodsUrl(c.getString(c.getColumnIndex("NextGoodsUrl")));
			bmi.setOrderId(c.getString(c.getColumnIndex("OrderId")));
			bmi.setPurchaseDate(c.getString(c.getColumnIndex("PurchaseDate")));
			bmi.setDLAvailable(c.getString(c.getColumnIndex("DLAvalable")));
			bmi.setEndOn(c.getString(c.getColumnIndex("EndOn")));
			bmi.setCKData(c.getString(c.getColumnIndex("CKData")));
			bmi.setDLInfo(c.getString(c.getColumnIndex("DLInfo")));
			bmi.setInsertDate(c.getString(c.getColumnIndex("InsertDate")));
			bmi.setUpdateDate(c.getString(c.getColumnIndex("UpdateDate")));

			isEOF = c.moveToNext();

			result.add(bmi);
		}
		c.close();
		sdb.close();
		return result;
	}


	/**
	 * BookManage内の本をsortして返すメソッド
	 * PackageTypeが4と1のものを除く
	 * @param sortDirection
	 * @return
	 */
	public ArrayList<BookManageItem> getBookInfoSortAuthorExceptRecommend(int sortDirection){
		SQLiteDatabase sdb = mHelper.getReadableDatabase();
		ArrayList<BookManageItem> result = new ArrayList<BookManageItem>();

		String sortStr;
		if(sortDirection == 1){
			sortStr = "ASC";
		}else{
			sortStr = "DESC";
		}

		// Author order as in getBookInfoSortAuthor, with PackageType 4 and 1 excluded the same way
		// as the other ExceptRecommend variants.
		Cursor c = sdb.rawQuery(
					"select * " +
					"from BookManage "+
					"WHERE "+
						getRestrictViewingSqlParam()+
						" AND PackageType != " + String.valueOf(4) +
						" AND PackageType != " + String.valueOf(1) +
					" ORDER BY AuthorName "+ sortStr +", Title ASC, VolNum ASC"
				,null);

		boolean isEOF = c.moveToFirst();

		while(isEOF){
			BookManageItem bmi = new BookManageItem();
			bmi.setBookId(c.getString(c.getColumnIndex("BookId")));
			bmi.setBookKind(c.getString(c.getColumnIndex("BookKind")));
			bmi.setBookFileName(c.getString(c.getColumnIndex("BookFileName")));
			bmi.setThumbFileName(c.getString(c.getColumnIndex("ThumbFileName")));
			bmi.setShopId(c.getString(c.getColumnIndex("ShopId")));
			bmi.setGoodsId(c.getString(c.getColumnIndex("GoodsId")));
			bmi.setPackageType(c.getInt(c.getColumnIndex("PackageType")));
			bmi.setPackageId(c.getString(c.getColumnIndex("PackageId")));
			bmi.setTitle(c.getString(c.getColumnIndex("Title")));
			bmi.setTitleKana(c.getString(c.getColumnIndex("TitleKana")));
			bmi.setVol(c.getString(c.getColumnIndex("Vol")));
			bmi.setVolNum(c.getInt(c.getColumnIndex("VolNum")));
			bmi.setVolTitle(c.getString(c.getColumnIndex("VolTitle")));
			bmi.setVolTitleKana(c.getString(c.getColumnIndex("VolTitleKana")));
			bmi.setSize(c.getInt(c.getColumnIndex("Size")));
			bmi.setVersion(c.getString(c.getColumnIndex("Version")));
			bmi.setUrl(c.getString(c.getColumnIndex("Url")));
			bmi.setDevice(c.getInt(c.getColumnIndex("Device")));
			bmi.setRType(c.getInt(c.getColumnIndex("RType")));
			bmi.setAuthorName(c.getString(c.getColumnIndex("AuthorName")));
			bmi.setAuthorNameKana(c.getString(c.getColumnIndex("AuthorNameKana")));
			bmi.setDLFlag(c.getInt(c.getColumnIndex("DLFlag")));
			bmi.setDLDate(c.getString(c.getColumnIndex("DLDate")));
			bmi.setNextGoodsId(c.getString(c.getColumnIndex("NextGoodsId")));
			bmi.setNextGoodsUrl(c.getString(c.getColumnIndex("NextGoodsUrl")));
			bmi.setOrderId(c.getString(c.getColumnIndex("OrderId")));
			bmi.setPurchaseDate(c.getString(c.getColumnIndex("PurchaseDate")));
			bmi.setDLAvailable(c.getString(c.getColumnIndex("DLAvalable")));
			bmi.setEndOn(c.getString(c.getColumnIndex("EndOn")));
			bmi.setCKData(c.getString(c.getColumnIndex("CKData")));
			bmi.setDLInfo(c.getString(c.getColumnIndex("DLInfo")));
			bmi.setInsertDate(c.getString(c.getColumnIndex("InsertDate")));
			bmi.setUpdateDate(c.getString(c.getColumnIndex("UpdateDate")));

			isEOF = c.moveToNext();

			result.add(bmi);
		}
		c.close();
		sdb.close();
		return result;
	}


	/** IDを保持して一括insert処理 */
	public boolean insertNewBook(ArrayList<BookManageItem> items){
		SQLiteDatabase readOnlySdb = mHelper.getReadableDatabase();
		boolean result = true;
		// Loads the duplicate key and RType of every catalogue row into four parallel lists, where
		// index j in each list describes the same row.
		Cursor c = readOnlySdb.rawQuery("select ShopId, GoodsId, PackageType, RType from BookManage", null);
		ArrayList<String> existShopIds = new ArrayList<String>();
		ArrayList<String> existGoodsIds = new ArrayList<String>();
		ArrayList<Integer> existPackageTypes = new ArrayList<Integer>();
		ArrayList<Integer> existAgelimits = new ArrayList<Integer>();

		boolean isEOF = c.moveToFirst();

		while(isEOF){
			existShopIds.add(c.getString(c.getColumnIndex("ShopId")));
			existGoodsIds.add(c.getString(c.getColumnIndex("GoodsId")));
			existPackageTypes.add(c.getInt(c.getColumnIndex("PackageType")));
			existAgelimits.add(c.getInt(c.getColumnIndex("RType")));
			isEOF = c.moveToNext();
		}
		c.close();
		readOnlySdb.close();

		//insert処理のための配列
		ArrayList<BookManageItem> addItems = new ArrayList<BookManageItem>();
		//RType更新のための配列
		ArrayList<BookManageItem> needsUpdateRtypeItems = new ArrayList<BookManageItem>();
		// The duplicate check runs in memory, comparing each incoming item with each stored row,
		// so the work grows with incoming count times catalogue size.
		for(int i=0; i<items.size(); i++){
			boolean isExist = false;
			boolean isNeedUpdateAgelimit = false;

			for(int j=0; j<existShopIds.size(); j++){
				if(existShopIds.get(j).equals(items.get(i).getShopId())
					&&existGoodsIds.get(j).equals(items.get(i).getGoodsId())
					&&existPackageTypes.get(j) == items.get(i).getPackageType()){
					isExist = true;
				}
				//もしすでにdb登録されているitemのageLimitと処理しようとしているitemのageLimitが違う場合はupdateする.
				if(isExist == true){
					if(existAgelimits.get(j) != items.get(i).getRType()){
						isNeedUpdateAgelimit = true;
					}
				}
			}

			// Only items whose triple is not stored are queued for insert.
			if(isExist == false){
				addItems.add(items.get(i));
			}

			// Stored items whose RType differs are queued for the second transaction, which only
			// updates.
			if(isExist == true && isNeedUpdateAgelimit == true){
				needsUpdateRtypeItems.add(items.get(i));
			}

		}
		SQLiteDatabase writableSdb = mHelper.getWritableDatabase();

		//insert処理
		try{
			writableSdb.beginTransaction();

			String dateNow = Utility.DateMethod.changeFormatDate("yyyy-MM-dd HH:mm:ss", new Date());

			for(int i=0; i<addItems.size(); i++){
				BookManageItem addItem = addItems.get(i);
				// A caller-supplied BookId is kept and a UUID is made only when it is null; since
				// the id is set on the caller's object, the caller can read the new id afterwards.
				if(addItem.getBookId() == null){
					String id = UUID.randomUUID().toString();
					addItem.setBookId(id);
				}
				// Column names and values must match one-to-one in order; numeric fields are
				// concatenated bare, text fields go through cleanParam, and InsertDate and
				// UpdateDate both get the batch timestamp.
				writableSdb.execSQL("insert into BookManage (BookId,BookKind,BookFileName,ThumbFileName,ShopId,GoodsId,"+
														"PackageType,PackageId,Title,TitleKana,Vol,VolNum,"+
														"VolTitle,VolTitleKana,Size,Version,Url,Device,RType,"+
														"AuthorName,AuthorNameKana,DLFlag,DLDate,NextGoodsId,NextGoodsUrl,"+
														"OrderId,PurchaseDate,DLAvalable,EndOn,CKData,DLInfo,"+
														"InsertDate,UpdateDate)"+
														" values("+
														 cleanParam(addItem.getBookId()) + ", "+
														""+ cleanParam("") +", "+//BookKindの記載がないので、一旦空欄とする
														 cleanParam(addItem.getBookFileName()) + ", "+
														 cleanParam(addItem.getThumbFileName()) + ", "+
														 cleanParam(addItem.getShopId()) +", "+
														 cleanParam(addItem.getGoodsId()) +","+
														 addItem.getPackageType() +","+
														 cleanParam(addItem.getPackageId()) + ", "+
														 cleanParam(addItem.getTitle()) + ", "+
														 cleanParam(addItem.getTitleKana()) + ", "+
														 cleanParam(addItem.getVol()) + ", "+
														 addItem.getVolNum() + ", "+
														 cleanParam(addItem.getVolTitle()) + ", "+
														 cleanParam(addItem.getVolTitleKana()) +","+
														 addItem.getSize() + ", "+
														 cleanParam(addItem.getVersion()) + ", "+
														 cleanParam(addItem.getUrl()) +", "+
														 addItem.getDevice() +","+
														 addItem.getRType() + ", "+
														 cleanParam(addItem.getAuthorName()) +", "+
														 cleanParam(addItem.getAuthorNameKana()) +","+
														 addItem.getDLFlag() + ", "+
														 cleanParam(addItem.getDLDate()) +", "+
														 cleanParam(addItem.getNextGoodsId()) +", "+
														 cleanParam(addItem.getNextGoodsUrl()) + ", "+
														 cleanParam(addItem.getOrderId()) +", "+
														 cleanParam(addItem.getPurchaseDate()) + ", "+
														 cleanParam(addItem.getDLAvailable()) +", "+
														 cleanParam(addItem.getEndOn()) + ", "+
														 cleanParam(addItem.getCKData()) +", "+
														 cleanParam(addItem.getDLInfo()) +", "+
														 cleanParam(dateNow) + ", "+
														 cleanParam(dateNow)+
														 ")");
			}
			writableSdb.setTransactionSuccessful();

		} catch(Exception e){
        	Log.d("insertNewBook",e.toString());
        	CustomException error = new CustomException(e);
        	error.outputErrorInfo(mLog);
        	// A failed insert batch sets result to false but does not return, so the RType updates
        	// below still run in their own transaction.
        	result = false;
		} finally {
			writableSdb.endTransaction();
			writableSdb.close();
		}

		//reupdate処理
		writableSdb = mHelper.getWritableDatabase();
		try{
			writableSdb.beginTransaction();
			String dateNow = Utility.DateMethod.changeFormatDate("yyyy-MM-dd HH:mm:ss", new Date());
			BookManageItem updateItem = null;
			for(int i=0; i<needsUpdateRtypeItems.size(); i++){
				updateItem = needsUpdateRtypeItems.get(i);
				// Updates RType by the same triple that found the match and refreshes UpdateDate.
				writableSdb.execSQL("update BookManage "+
									"set RType = "+updateItem.getRType()+","+
									"UpdateDate = "+cleanParam(dateNow)+""+
									" where GoodsId = "+cleanParam(updateItem.getGoodsId())+""+
									" and ShopId = "+cleanParam(updateItem.getShopId())+""+
									" and PackageType = "+String.valueOf(updateItem.getPackageType()));
			}
			writableSdb.setTransactionSuccessful();
		} catch(Exception e){
        	Log.d("insertNewBook",e.toString());
        	CustomException error = new CustomException(e);
        	error.outputErrorInfo(mLog);
        	return false;
		} finally {
			writableSdb.endTransaction();
			writableSdb.close();
		}
		// true only when both transactions completed; with nothing to insert or update, both
		// commit empty and true is returned.
		return result;
	}

	/** BookManageデータベース内にこの本が存在すれば
	 * その本のBookIdを渡すメソッド
	 * 存在しなければ空文字を渡す */
	public String getBookId(BookManageItem target){


		SQLiteDatabase mdb = mHelper.getReadableDatabase();
		Cursor c = mdb.rawQuery("select BookId " +
						"from BookManage "+
						"where ShopId = " +cleanParam(target.getShopId())+" and "+
							"GoodsId = "+cleanParam(target.getGoodsId())+" and "+
							"PackageType = "+String.valueOf(target.getPackageType())
						, null);
		boolean isEOF = c.moveToFirst();
		// The empty string is the not-found signal; if several rows share the triple, the loop
		// leaves the last row's BookId.
		String result = "";
		while(isEOF){

			result = c.getString(c.getColumnIndex("BookId"));

			isEOF = c.moveToNext();

		}
		mdb.close();
		c.close();
		return result;
	}

	/** 書籍の削除を行うメソッド
	 *  BookManageからの消去とRelationからの消去
	 * @param bookId
	 * @return
	 */
	public boolean deleteBook(String bookId){
		SQLiteDatabase sdb = mHelper.getWritableDatabase();
		boolean result = true;
		try{
			sdb.beginTransaction();
			// Both deletes share one transaction, so the book and its group links go together or
			// not at all; the history file is not touched, so any ReadBookHistory row for the book
			// remains.
			sdb.execSQL(" delete from BookManage where BookId = " + cleanParam(bookId) + " ;");

			sdb.execSQL(" delete from BookGroupRelation where BookId = " + cleanParam(bookId) + " ;");


			sdb.setTransactionSuccessful();

		}catch(Exception e){
			CustomException error = new CustomException(e);
			error.outputErrorInfo(mLog);
			return false;
		}finally{
			sdb.endTransaction();
			sdb.close();
		}
		return result;
	}


	public String getResumeInfo(String bookId){
		SQLiteDatabase readOnlySdb = hHelper.getReadableDatabase();
		String result = "";
		// Reads the history file by BookId alone; the result is the empty string when no row
		// exists and the last row's value when several exist, which can happen because history
		// rows are keyed by BookId, ShopId and PackageType.
		Cursor c = readOnlySdb.rawQuery("select ResumeInfo from ReadBookHistory where BookId = "+cleanParam(bookId), null);
		boolean isEOF = c.moveToFirst();

		while(isEOF){
			result = c.getString(c.getColumnIndex("ResumeInfo"));
			isEOF = c.moveToNext();
		}
		readOnlySdb.close();
		c.close();
		return result;
	}

	/**
	 * 既読履歴を登録・更新する
	 * @param item
	 * @return
	 */
	public boolean markReadBook(BookHistoryItem item){
		SQLiteDatabase readOnlySdb = hHelper.getReadableDatabase();
		boolean isExistData = false;
		// count(*) always returns exactly one row, so moveToFirst and getInt(0) are valid even
		// when nothing matches.
		Cursor c = readOnlySdb.rawQuery("select count(*)  from ReadBookHistory where BookId = "+cleanParam(item.getBookId())+" and ShopId = "+cleanParam(item.getShopId())+" and PackageType = "+item.getPackageType(), null);
		c.moveToFirst();
		if(c.getInt(0) > 0){
			isExistData = true;
		}
		c.close();
		readOnlySdb.close();
		// The read connection is closed first; the chosen method then opens its own connections.
		if(isExistData){
			return updateReadBookHistory(item);
		}else{
			return insertReadBookHistory(item);
		}
	}

	/**
	 * 既読履歴を新規登録する
	 * @param item
	 * @return
	 */
	public boolean insertReadBookHistory(BookHistoryItem item){
		SQLiteDatabase writableSdb = hHelper.getWritableDatabase();
		boolean result = true;
		try{
			writableSdb.beginTransaction();
			// One timestamp serves ReadDate, InsertDate and UpdateDate of the new row.
			String dateNow = Utility.DateMethod.changeFormatDate("yyyy-MM-dd HH:mm:ss", new Date());
			// ReadCount starts at 0, so a book marked once has count 0 and after a second mark
			// count 1. Values pass through String.valueOf before cleanParam, so a null getter
			// result is stored as the text null, not SQL NULL.
			writableSdb.execSQL("insert into ReadBookHistory (BookId,ShopId,PackageType,"+
					"PackageId,RType,ReadDate,ReadCount,"+
					"ResumeInfo,BookmarkInfo,InsertDate,UpdateDate)"+
							  " values("+
							cleanParam(String.valueOf(item.getBookId()))+","+
							cleanParam(String.valueOf(item.getShopId()))+","+
							item.getPackageType()+","+
							cleanParam(String.valueOf(item.getPackageId()))+",'"+
							item.getRType() +"','"+
							dateNow +"', "+
							0 +", "+
							cleanParam(String.valueOf(item.getResumeInfo()))+", "+
							null +",'"+
							dateNow +"','"+
							dateNow +
							"')");
			writableSdb.setTransactionSuccessful();

		} catch(Exception e){
        	Log.d("insertReadBookHistory",e.toString());
        	CustomException error = new CustomException(e);
        	error.outputErrorInfo(mLog);
        	return false;
		} finally {
			writableSdb.endTransaction();
			writableSdb.close();
		}
		return result;
	}

	// readHistoryが存在していれば既読数を+1する
	public boolean updateReadBookHistory(BookHistoryItem item){
		SQLiteDatabase readOnlySdb = hHelper.getReadableDatabase();
		boolean result = true;
		int myReadCount = 0;
		//初回の既読登録ではない時
		Cursor c = readOnlySdb.rawQuery("select ReadCount from ReadBookHistory where BookId = "+cleanParam(item.getBookId())+"  and ShopId = "+cleanParam(item.getShopId())+" and PackageType = "+String.valueOf(item.getPackageType()), null);
		boolean isEOF = c.moveToFirst();

		while(isEOF){
			myReadCount = c.getInt(c.getColumnIndex("ReadCount"));
			isEOF = c.moveToNext();
		}
		c.close();
		readOnlySdb.close();

		//既読数を+1する
		myReadCount = myReadCount+1;
		// The increment happens in Java between a read connection and a separate write connection,
		// e.g. a stored 2 is written back as 3; the read and the write are not one transaction.
		SQLiteDatabase writableSdb = hHelper.getWritableDatabase();
		try{
			writableSdb.beginTransaction();
			String dateNow = Utility.DateMethod.changeFormatDate("yyyy-MM-dd HH:mm:ss", new Date());
			// ResumeInfo is overwritten too; cleanParam is applied directly here, so a null
			// ResumeInfo clears the column to SQL NULL.
			writableSdb.execSQL("update ReadBookHistory" +
							" set ReadDate = '"+dateNow+"',"+
							"ReadCount = "+myReadCount+","+
							"ResumeInfo = "+cleanParam(item.getResumeInfo())+","+
							"UpdateDate = '"+dateNow+"'"+
							" where BookId = "+cleanParam(item.getBookId())+""+
							" and ShopId = "+cleanParam(item.getShopId())+""+
							" and PackageType = "+String.valueOf(item.getPackageType()));
			writableSdb.setTransactionSuccessful();
		} catch(Exception e){
        	Log.d("updateReadBookHistory",e.toString());
        	CustomException error = new CustomException(e);
        	error.outputErrorInfo(mLog);
        	return false;
		} finally {
			writableSdb.endTransaction();
			writableSdb.close();
		}
		return result;
	}

	/**
	 * 既読履歴の件数を返す
	 * @return
	 */
	public int countReadBookHistory(){
		SQLiteDatabase readOnlySdb = hHelper.getReadableDatabase();
		// count(BookId) skips rows whose BookId is NULL; the aggregate always yields one row, so
		// getInt(0) needs no emptiness check.
		Cursor c = readOnlySdb.rawQuery("select count(BookId) from ReadBookHistory" , null);
		c.moveToFirst();
		int result = c.getInt(0);
		c.close();
		readOnlySdb.close();
		return result;
	}

	/**
	 * 既読履歴のうち一つを削除する
	 * @return
	 */
	public boolean deleteOneReadBookHistory(){
		boolean result = true;
		SQLiteDatabase writableSdb = hHelper.getWritableDatabase();

		try{
			// A row survives only if some other row has an earlier ReadDate, so every row holding
			// the minimum goes. With dates 10:00, 11:00 and 12:00 only the 10:00 row is removed;
			// two rows sharing the oldest time are both removed.
			writableSdb.beginTransaction();
			//ReadDateが最も古い履歴をdeleteする
			writableSdb.execSQL("delete from ReadBookHistory " +
					"where not exists( select * from ReadBookHistory as rbh where ReadBookHistory.ReadDate > rbh.ReadDate)");
			writableSdb.setTransactionSuccessful();

		} catch(Exception e){

        	CustomException error = new CustomException(e);
        	error.outputErrorInfo(mLog);
        	return false;
		} finally {
			writableSdb.endTransaction();
			writableSdb.close();
		}
		return result;
	}

	/**
	 * ReadHistory内の既読回数を調べるメソッド
	 * @param item
	 * @return
	 */
	public int getReadCount(BookManageItem item){
		SQLiteDatabase readOnlySdb = hHelper.getReadableDatabase();
		int readCount = 0;
		// Matches by BookId and ShopId without PackageType, so with several package types the last
		// row read supplies the count; 0 when the book has no history.
		Cursor c = readOnlySdb.rawQuery("select ReadCount from ReadBookHistory where BookId = "+cleanParam(item.getBookId())+"  and ShopId = "+cleanParam(item.getShopId()), null);
		boolean isEOF = c.moveToFirst();

		while(isEOF){
			readCount = c.getInt(c.getColumnIndex("ReadCount"));
			isEOF = c.moveToNext();
		}
		c.close();
		readOnlySdb.close();
		return readCount;
	}

	/**
	 * ダウンロード情報を更新するメソッド
	 * @param goodsId
	 * @param shopId
	 * @param packageType
	 * @param info
	 * @return
	 */
	public boolean updateDLInfo(String goodsId, String shopId, int packageType, String info){
		boolean result = true;
		SQLiteDatabase writableSdb = mHelper.getWritableDatabase();
		try{
			writableSdb.beginTransaction();

			String dateNow = Utility.DateMethod.changeFormatDate("yyyy-MM-dd HH:mm:ss", new Date());
			// Stores the text as given, keyed by the shop, goods and package triple, and refreshes
			// UpdateDate; getDLInfo reads it back with the same triple.
			writableSdb.execSQL("update BookManage set DLInfo = "+cleanParam(info)+","+
					 "UpdateDate = "+cleanParam(dateNow)+""+
					 " where GoodsId = "+cleanParam(goodsId)+""+
					 " and ShopId = "+cleanParam(shopId)+""+
					 " and PackageType = "+String.valueOf(packageType));
			writableSdb.setTransactionSuccessful();

		} catch(Exception e){
        	Log.d("updateDLInfo",e.toString());
        	CustomException error = new CustomException(e);
        	error.outputErrorInfo(mLog);

			return false;
		} finally {
			writableSdb.endTransaction();
			writableSdb.close();
		}
		return result;
	}

	/**
	 * ダウンロード情報を取得するメソッド
	 * @param goodsId
	 * @param shopId
	 * @param packageType
	 * @return
	 */
	public String getDLInfo(String goodsId, String shopId, int packageType){
		String result = null;
		SQLiteDatabase readOnlySdb = mHelper.getReadableDatabase();
		// null when no row matches; otherwise the last matching row's value, which may itself be
		// NULL.
		Cursor c = readOnlySdb.rawQuery("select DLInfo from BookManage where GoodsId = "+cleanParam(goodsId)+"  and ShopId = "+cleanParam(shopId)+" and PackageType = "+String.valueOf(packageType), null);
		boolean isEOF = c.moveToFirst();

		while(isEOF){
			result = c.getString(c.getColumnIndex("DLInfo"));
			isEOF = c.moveToNext();
		}
		readOnlySdb.close();
		c.close();
		return result;
	}

	/**
	 * BM・HistoryデータベースにまたがってRead
	 * 既読履歴のある本を読んだ日付の新しい順に取り出すメソッド
	 * 50冊まで
	 *
	 */
	public ArrayList<BookManageItem> getBookHistoryItems(String userID){
		//結果結合したカーソルを作成
		SQLiteDatabase mdb = mHelper.getReadableDatabase();

		// The attached path is the same history file that hHelper opens, derived from this
		// instance's user id.
		String subPath = Const.FilePath.getHistoryDb(mUserId);
		// ATTACH adds the history file to this connection under the schema name sub_db, so one
		// query can join across both files; the attachment belongs to this connection only.
		mdb.execSQL("attach database '"+subPath+"' as sub_db");

		// The inner join on BookId and ShopId keeps catalogue books with a history row; ReadDate
		// DESC with limit 50 returns at most the 50 most recently read. PackageType 1 and 4 are
		// excluded by the history row's value.
		Cursor c = mdb.rawQuery("select * "+
				"from BookManage as BM "+
				"inner join sub_db.ReadBookHistory as RBH "+
				"on  BM.BookId = RBH.BookId and BM.ShopId = RBH.ShopId "+
				"WHERE "+
					getRestrictViewingForGetBookHistoryItemsSqlParam()+
				" AND RBH.PackageType != 1"+
				" AND RBH.PackageType != 4"+
				" ORDER BY ReadDate DESC limit 50"
		, null);


		ArrayList<BookManageItem> bmiArry = new ArrayList<BookManageItem>();
		boolean isEOF = c.moveToFirst();
		while(isEOF)
		{
			BookManageItem bmi = new BookManageItem();
			// BookId, ShopId, PackageType, RType, PackageId, InsertDate and UpdateDate exist in
			// both joined tables, so each of these names appears twice in the row and the lookup
			// by name returns one of the two.
			bmi.setBookId(c.getString(c.getColumnIndex("BookId")));
			bmi.setBookKind(c.getString(c.getColumnIndex("BookKind")));
			bmi.setBookFileName(c.getString(c.getColumnIndex("BookFileName")));
			bmi.setThumbFileName(c.getString(c.getColumnIndex("ThumbFileName")));
			bmi.setShopId(c.getString(c.getColumnIndex("ShopId")));
			bmi.setGoodsId(c.getString(c.getColumnIndex("GoodsId")));
			bmi.setPackageType(c.getInt(c.getColumnIndex("PackageType")));
			bmi.setPackageId(c.getString(c.getColumnIndex("PackageId")));
			bmi.setTitle(c.getString(c.getColumnIndex("Title")));
			bmi.setTitleKana(c.getString(c.getColumnIndex("TitleKana")));
			bmi.setVol(c.getString(c.getColumnIndex("Vol")));
			bmi.setVolNum(c.getInt(c.getColumnIndex("VolNum")));
			bmi.setVolTitle(c.getString(c.getColumnIndex("VolTitle")));
			bmi.setVolTitleKana(c.getString(c.getColumnIndex("VolTitleKana")));
			bmi.setSize(c.getInt(c.getColumnIndex("Size")));
			bmi.setVersion(c.getString(c.getColumnIndex("Version")));
			bmi.setUrl(c.getString(c.getColumnIndex("Url")));
			bmi.setDevice(c.getInt(c.getColumnIndex("Device")));
			bmi.setRType(c.getInt(c.getColumnIndex("RType")));
			bmi.setAuthorName(c.getString(c.getColumnIndex("AuthorName")));
			bmi.setAuthorNameKana(c.getString(c.getColumnIndex("AuthorNameKana")));
			bmi.setDLFlag(c.getInt(c.getColumnIndex("DLFlag")));
			bmi.setDLDate(c.getString(c.getColumnIndex("DLDate")));
			bmi.setNextGoodsId(c.getString(c.getColumnIndex("NextGoodsId")));
			bmi.setNextGoodsUrl(c.getString(c.getColumnIndex("NextGoodsUrl")));
			bmi.setOrderId(c.getString(c.getColumnIndex("OrderId")));
			bmi.setPurchaseDate(c.getString(c.getColumnIndex("PurchaseDate")));
			bmi.setDLAvailable(c.getString(c.getColumnIndex("DLAvalable")));
			bmi.setEndOn(c.getString(c.getColumnIndex("EndOn")));
			bmi.setCKData(c.getString(c.getColumnIndex("CKData")));
			bmi.setDLInfo(c.getString(c.getColumnIndex("DLInfo")));
			bmi.setInsertDate(c.getString(c.getColumnIndex("InsertDate")));
			bmi.setUpdateDate(c.getString(c.getColumnIndex("UpdateDate")));
			isEOF = c.moveToNext();
			bmiArry.add(bmi);
		}
		mdb.close();
		c.close();
		return bmiArry;
	}


	/** this method UPDASTE the thubmnail name in BookManage. and UPDATE 'DLDate' 'UpdateDate'
	 *
	 * @param bookId The bookId of the book which was downloaded.
	 * @param thumbnailName The name of the thumbnail was downloaded / to be downloaded.
	 * @return if the update succeeded, return 'true'. Else return 'false'.
	 */
	public boolean updateThumbnailName(String bookId, String thumbnailName){
		boolean result = true;
		if(bookId == null){
			result = false;
		}
		SQLiteDatabase writableSdb = mHelper.getWritableDatabase();

		String dateNow = Utility.DateMethod.changeFormatDate("yyyy-MM-dd HH:mm:ss", new Date());
		try{
			writableSdb.beginTransaction();
			// Sets the thumbnail name and stamps DLDate and UpdateDate with one current time;
			// DLFlag is left unchanged, so a book can carry a DLDate while its DLFlag is still 0.
			writableSdb.execSQL("update BookManage set ThumbFileName = "+cleanParam(thumbnailName)+", DLDate = "+cleanParam(dateNow)+","+" UpdateDate = "+cleanParam(dateNow)+""+" where BookId = "+cleanParam(bookId));
			writableSdb.setTransactionSuccessful();
		} catch(Exception e){
        	Log.d("updateThumbnailName",e.toString());
        	CustomException error = new CustomException(e);
        	error.outputErrorInfo(mLog);
        	return false;
		} finally {
			writableSdb.endTransaction();
			writableSdb.close();
		}
		return result;
	}




	/** this method UPDATE DLFlag in BookManage. and UPDATE 'DLDate' 'UpdateDate'
	 *
	 * @param bookId
	 * @return if the update succeeded, return 'true'. Else return 'false'.
	 */
	public boolean updateStatusToDownloaded(String bookId){
		boolean result = true;
		if(bookId == null){
			result = false;
		}
		SQLiteDatabase writableSdb = mHelper.getWritableDatabase();

		String dateNow = Utility.DateMethod.changeFormatDate("yyyy-MM-dd HH:mm:ss", new Date());
		try{
			// DLFlag 1 is the value that isDownloaded and each downloaded-items query test; DLDate
			// gets the same timestamp, which getDownloadedItemsSortDLDate orders by.
			writableSdb.beginTransaction();
			//DLFlagの書き換え
			writableSdb.execSQL("update BookManage " +
					"set DLFlag = 1, "+
					"DLDate = "+cleanParam(dateNow)+", "+
					"UpdateDate = "+cleanParam(dateNow)+""+
					" where BookId = "+cleanParam(bookId));
			writableSdb.setTransactionSuccessful();
		} catch(Exception e){
        	Log.d("updateDownloaded",e.toString());
        	CustomException error = new CustomException(e);
        	error.outputErrorInfo(mLog);
        	return false;
		} finally {
			writableSdb.endTransaction();
			writableSdb.close();
		}
		return result;
	}


	/** this method UPDATE DLFlag in BookManage. and UPDATE 'DLDate' and 'UpdateDate'
	 *
	 * @param bookIds
	 * @return if the update succeeded, return 'true'. Else return 'false'.
	 */
	public boolean updateStatusToNotDownloaded(ArrayList<String> bookIds){
		boolean result = true;
		// A null list is treated as nothing to do and reported as success.
		if(bookIds == null){
			return result;
		}else{
			//INで同時に処理できる形にする
			String inContents = "(";
			// Same IN list construction as deleteGroup; ids a and b give ('a','b').
			for(int i=0; i<bookIds.size(); i++){
				inContents = inContents +cleanParam(bookIds.get(i)) + ",";
			}
			inContents = inContents.substring(0, inContents.length() - 1);
			inContents = inContents + ")";

			SQLiteDatabase writableSdb = mHelper.getWritableDatabase();
			String dateNow = Utility.DateMethod.changeFormatDate("yyyy-MM-dd HH:mm:ss", new Date());
			try{
				// Resets DLFlag to 0 and DLDate to NULL for all listed ids in one statement, so
				// these books drop out of every DLFlag = 1 listing together or, on error, none do.
				writableSdb.beginTransaction();
				//DLFlagの書き換え
				writableSdb.execSQL("update BookManage " +
						  "set DLFlag = 0, "+
						  "DLDate = null, "+
						  "UpdateDate = "+cleanParam(dateNow)+""+
						  " where BookId in " + inContents);

				writableSdb.setTransactionSuccessful();

			} catch(Exception e){
				Log.d("SQLiteManager.updateStatusToNotDownloaded", e.toString());
	        	CustomException error = new CustomException(e);
	        	error.outputErrorInfo(mLog);
	        	return false;
			} finally {
				writableSdb.endTransaction();
				writableSdb.close();
			}
		}
		return result;
	}




	/** 指定した本がダウンロード済みかどうかを返すメソッド.<br/>
	 *
	 * @param item The item to check if it is already downloaded. GoodsId and ShopId are used.
	 * @return <b>true</b> if the item is already downloaded. <b>false</b> if the item is not downloaded yet.
	 */
	public boolean isDownloaded(BookManageItem item){
		boolean result = false;
		SQLiteDatabase sdb = mHelper.getReadableDatabase();
		// Matches by GoodsId and ShopId only, so the item counts as downloaded when any package
		// type of that goods has DLFlag 1.
		Cursor c = sdb.rawQuery("select DLFlag " +
				"from BookManage " +
				"where GoodsId = " + cleanParam(item.getGoodsId()) +
				" and ShopId = "+cleanParam(item.getShopId()), null);
		boolean isEOF = c.moveToFirst();

		while(isEOF){

			if(c.getInt(c.getColumnIndex("DLFlag")) == 1){
				result = true;
			}
			isEOF = c.moveToNext();

		}
		sdb.close();
		c.close();
		return result;
	}


	 /** this method getDownloadBookInfo.
	  *
	  * @return An arrayList containing BookManageItem of all downloaded books within the viewing restriction.
	  */
	public ArrayList<BookManageItem> getDownloadedItems(){
		SQLiteDatabase sdb = mHelper.getReadableDatabase();

		// Downloaded books within the viewing filter, with no ORDER BY, so the list follows
		// SQLite's row order; the sorted variants below add ordering.
		Cursor c = sdb.rawQuery("select * from BookManage where DLFlag = 1 and ("+ getRestrictViewingSqlParam() +")", null);
		ArrayList<BookManageItem> bmiArry = new ArrayList<BookManageItem>();

		boolean isEOF = c.moveToFirst();
		while(isEOF)
		{
			BookManageItem bmi = new BookManageItem();
			bmi.setBookId(c.getString(c.getColumnIndex("BookId")));
			bmi.setBookKind(c.getString(c.getColumnIndex("BookKind")));
			bmi.setBookFileName(c.getString(c.getColumnIndex("BookFileName")));
			bmi.setThumbFileName(c.getString(c.getColumnIndex("ThumbFileName")));
			bmi.setShopId(c.getString(c.getColumnIndex("ShopId")));
			bmi.setGoodsId(c.getString(c.getColumnIndex("GoodsId")));
			bmi.setPackageType(c.getInt(c.getColumnIndex("PackageType")));
			bmi.setPackageId(c.getString(c.getColumnIndex("PackageId")));
			bmi.setTitle(c.getString(c.getColumnIndex("Title")));
			bmi.setTitleKana(c.getString(c.getColumnIndex("TitleKana")));
			bmi.setVol(c.getString(c.getColumnIndex("Vol")));
			bmi.setVolNum(c.getInt(c.getColumnIndex("VolNum")));
			bmi.setVolTitle(c.getString(c.getColumnIndex("VolTitle")));
			bmi.setVolTitleKana(c.getString(c.getColumnIndex("VolTitleKana")));
			bmi.setSize(c.getInt(c.getColumnIndex("Size")));
			bmi.setVersion(c.getString(c.getColumnIndex("Version")));
			bmi.setUrl(c.getString(c.getColumnIndex("Url")));
			bmi.setDevice(c.getInt(c.getColumnIndex("Device")));
			bmi.setRType(c.getInt(c.getColumnIndex("RType")));
			bmi.setAuthorName(c.getString(c.getColumnIndex("AuthorName")));
			bmi.setAuthorNameKana(c.getString(c.getColumnIndex("AuthorNameKana")));
			bmi.setDLFlag(c.getInt(c.getColumnIndex("DLFlag")));
			bmi.setDLDate(c.getString(c.getColumnIndex("DLDate")));
			bmi.setNextGoodsId(c.getString(c.getColumnIndex("NextGoodsId")));
			bmi.setNextGoodsUrl(c.getString(c.getColumnIndex("NextGoodsUrl")));
			bmi.setOrderId(c.getString(c.getColumnIndex("OrderId")));
			bmi.setPurchaseDate(c.getString(c.getColumnIndex("PurchaseDate")));
			bmi.setDLAvailable(c.getString(c.getColumnIndex("DLAvalable")));
			bmi.setEndOn(c.getString(c.getColumnIndex("EndOn")));
			bmi.setCKData(c.getString(c.getColumnIndex("CKData")));
			bmi.setDLInfo(c.getString(c.getColumnIndex("DLInfo")));
			bmi.setInsertDate(c.getString(c.getColumnIndex("InsertDate")));
			bmi.setUpdateDate(c.getString(c.getColumnIndex("UpdateDate")));
			isEOF = c.moveToNext();
			bmiArry.add(bmi);
		}
		sdb.close();
		c.close();
		return bmiArry;
	}



	//BookManage内の本をダウンロード済みのものだけsortして返すメソッド
	public ArrayList<BookManageItem> getDownloadedItemsSortBuy(int sortDirection){
		SQLiteDatabase sdb = mHelper.getReadableDatabase();
		ArrayList<BookManageItem> result = new ArrayList<BookManageItem>();

		String sortStr;
		if(sortDirection == 1){
			sortStr = "ASC";
		}else{
			sortStr = "DESC";
		}

		// Downloaded books within the filter, by PurchaseDate text in the chosen direction, ties
		// broken by Title then VolNum ascending.
		Cursor c = sdb.rawQuery("select * " +
				"from BookManage "+
				"where DLFlag = 1 AND "+
					"("+ getRestrictViewingSqlParam() +")"+
				" ORDER BY PurchaseDate "+ sortStr +", Title ASC, VolNum ASC"
				,null);

		boolean isEOF = c.moveToFirst();
		while(isEOF){
			BookManageItem bmi = new BookManageItem();
			bmi.setBookId(c.getString(c.getColumnIndex("BookId")));
			bmi.setBookKind(c.getString(c.getColumnIndex("BookKind")));
			bmi.setBookFileName(c.getString(c.getColumnIndex("BookFileName")));
			bmi.setThumbFileName(c.getString(c.getColumnIndex("ThumbFileName")));
			bmi.setShopId(c.getString(c.getColumnIndex("ShopId")));
			bmi.setGoodsId(c.getString(c.getColumnIndex("GoodsId")));
			bmi.setPackageType(c.getInt(c.getColumnIndex("PackageType")));
			bmi.setPackageId(c.getString(c.getColumnIndex("PackageId")));
			bmi.setTitle(c.getString(c.getColumnIndex("Title")));
			bmi.setTitleKana(c.getString(c.getColumnIndex("TitleKana")));
			bmi.setVol(c.getString(c.getColumnIndex("Vol")));
			bmi.setVolNum(c.getInt(c.getColumnIndex("VolNum")));
			bmi.setVolTitle(c.getString(c.getColumnIndex("VolTitle")));
			bmi.setVolTitleKana(c.getString(c.getColumnIndex("VolTitleKana")));
			bmi.setSize(c.getInt(c.getColumnIndex("Size")));
			bmi.setVersion(c.getString(c.getColumnIndex("Version")));
			bmi.setUrl(c.getString(c.getColumnIndex("Url")));
			bmi.setDevice(c.getInt(c.getColumnIndex("Device")));
			bmi.setRType(c.getInt(c.getColumnIndex("RType")));
			bmi.setAuthorName(c.getString(c.getColumnIndex("AuthorName")));
			bmi.setAuthorNameKana(c.getString(c.getColumnIndex("AuthorNameKana")));
			bmi.setDLFlag(c.getInt(c.getColumnIndex("DLFlag")));
			bmi.setDLDate(c.getString(c.getColumnIndex("DLDate")));
			bmi.setNextGoodsId(c.getString(c.getColumnIndex("NextGoodsId")));
			bmi.setNextGoodsUrl(c.getString(c.getColumnIndex("NextGoodsUrl")));
			bmi.setOrderId(c.getString(c.getColumnIndex("OrderId")));
			bmi.setPurchaseDate(c.getString(c.getColumnIndex("PurchaseDate")));
			bmi.setDLAvailable(c.getString(c.getColumnIndex("DLAvalable")));
			bmi.setEndOn(c.getString(c.getColumnIndex("EndOn")));
			bmi.setCKData(c.getString(c.getColumnIndex("CKData")));
			bmi.setDLInfo(c.getString(c.getColumnIndex("DLInfo")));
			bmi.setInsertDate(c.getString(c.getColumnIndex("InsertDate")));
			bmi.setUpdateDate(c.getString(c.getColumnIndex("UpdateDate")));

			isEOF = c.moveToNext();

			result.add(bmi);
		}
		c.close();
		sdb.close();
		return result;
	}


	//BookManage内の本をダウンロード済みのものだけsortして返すメソッド
	public ArrayList<BookManageItem> getDownloadedItemsSortTitle(int sortDirection){
		SQLiteDatabase sdb = mHelper.getReadableDatabase();
		ArrayList<BookManageItem> result = new ArrayList<BookManageItem>();
		String sortStr;
		if(sortDirection == 1){
			sortStr = "ASC";
		}else{
			sortStr = "DESC";
		}

		// Downloaded books by Title in the chosen direction, with VolNum ascending inside each
		// title.
		Cursor c = sdb.rawQuery("select * " +
								"from BookManage "+
								"where DLFlag = 1 AND "+
									"("+ getRestrictViewingSqlParam() +")"+
								" ORDER BY Title "+ sortStr +", VolNum ASC"
				,null);

		boolean isEOF = c.moveToFirst();
		while(isEOF){
			BookManageItem bmi = new BookManageItem();
			bmi.setBookId(c.getString(c.getColumnIndex("BookId")));
			bmi.setBookKind(c.getString(c.getColumnIndex("BookKind")));
			bmi.setBookFileName(c.getString(c.getColumnIndex("BookFileName")));
			bmi.setThumbFileName(c.getString(c.getColumnIndex("ThumbFileName")));
			bmi.setShopId(c.getString(c.getColumnIndex("ShopId")));
			bmi.setGoodsId(c.getString(c.getColumnIndex("GoodsId")));
			bmi.setPackageType(c.getInt(c.getColumnIndex("PackageType")));
			bmi.setPackageId(c.getString(c.getColumnIndex("PackageId")));
			bmi.setTitle(c.getString(c.getColumnIndex("Title")));
			bmi.setTitleKana(c.getString(c.getColumnIndex("TitleKana")));
			bmi.setVol(c.getString(c.getColumnIndex("Vol")));
			bmi.setVolNum(c.getInt(c.getColumnIndex("VolNum")));
			bmi.setVolTitle(c.getString(c.getColumnIndex("VolTitle")));
			bmi.setVolTitleKana(c.getString(c.getColumnIndex("VolTitleKana")));
			bmi.setSize(c.getInt(c.getColumnIndex("Size")));
			bmi.setVersion(c.getString(c.getColumnIndex("Version")));
			bmi.setUrl(c.getString(c.getColumnIndex("Url")));
			bmi.setDevice(c.getInt(c.getColumnIndex("Device")));
			bmi.setRType(c.getInt(c.getColumnIndex("RType")));
			bmi.setAuthorName(c.getString(c.getColumnIndex("AuthorName")));
			bmi.setAuthorNameKana(c.getString(c.getColumnIndex("AuthorNameKana")));
			bmi.setDLFlag(c.getInt(c.getColumnIndex("DLFlag")));
			bmi.setDLDate(c.getString(c.getColumnIndex("DLDate")));
			bmi.setNextGoodsId(c.getString(c.getColumnIndex("NextGoodsId")));
			bmi.setNextGoodsUrl(c.getString(c.getColumnIndex("NextGoodsUrl")));
			bmi.setOrderId(c.getString(c.getColumnIndex("OrderId")));
			bmi.setPurchaseDate(c.getString(c.getColumnIndex("PurchaseDate")));
			bmi.setDLAvailable(c.getString(c.getColumnIndex("DLAvalable")));
			bmi.setEndOn(c.getString(c.getColumnIndex("EndOn")));
			bmi.setCKData(c.getString(c.getColumnIndex("CKData")));
			bmi.setDLInfo(c.getString(c.getColumnIndex("DLInfo")));
			bmi.setInsertDate(c.getString(c.getColumnIndex("InsertDate")));
			bmi.setUpdateDate(c.getString(c.getColumnIndex("UpdateDate")));

			isEOF = c.moveToNext();

			result.add(bmi);
		}
		c.close();
		sdb.close();
		return result;
	}

	//BookManage内の本をダウンロード済みのものだけsortして返すメソッド
	public ArrayList<BookManageItem> getDownloadedItemsSortAuthor(int sortDirection){
		SQLiteDatabase sdb = mHelper.getReadableDatabase();
		ArrayList<BookManageItem> result = new ArrayList<BookManageItem>();

		String sortStr;
		if(sortDirection == 1){
			sortStr = "ASC";
		}else{
			sortStr = "DESC";
		}

		// Downloaded books by AuthorName in the chosen direction, then Title and VolNum ascending.
		Cursor c = sdb.rawQuery("select * " +
								"from BookManage "+
								"where DLFlag = 1 AND "+
									"("+ getRestrictViewingSqlParam() +")"+
								" ORDER BY AuthorName "+ sortStr +", Title ASC, VolNum ASC"
				,null);

		boolean isEOF = c.moveToFirst();
		while(isEOF){
			BookManageItem bmi = new BookManageItem();
			bmi.setBookId(c.getString(c.getColumnIndex("BookId")));
			bmi.setBookKind(c.getString(c.getColumnIndex("BookKind")));
			bmi.setBookFileName(c.getString(c.getColumnIndex("BookFileName")));
			bmi.setThumbFileName(c.getString(c.getColumnIndex("ThumbFileName")));
			bmi.setShopId(c.getString(c.getColumnIndex("ShopId")));
			bmi.setGoodsId(c.getString(c.getColumnIndex("GoodsId")));
			bmi.setPackageType(c.getInt(c.getColumnIndex("PackageType")));
			bmi.setPackageId(c.getString(c.getColumnIndex("PackageId")));
			bmi.setTitle(c.getString(c.getColumnIndex("Title")));
			bmi.setTitleKana(c.getString(c.getColumnIndex("TitleKana")));
			bmi.setVol(c.getString(c.getColumnIndex("Vol")));
			bmi.setVolNum(c.getInt(c.getColumnIndex("VolNum")));
			bmi.setVolTitle(c.getString(c.getColumnIndex("VolTitle")));
			bmi.setVolTitleKana(c.getString(c.getColumnIndex("VolTitleKana")));
			bmi.setSize(c.getInt(c.getColumnIndex("Size")));
			bmi.setVersion(c.getString(c.getColumnIndex("Version")));
			bmi.setUrl(c.getString(c.getColumnIndex("Url")));
			bmi.setDevice(c.getInt(c.getColumnIndex("Device")));
			bmi.setRType(c.getInt(c.getColumnIndex("RType")));
			bmi.setAuthorName(c.getString(c.getColumnIndex("AuthorName")));
			bmi.setAuthorNameKana(c.getString(c.getColumnIndex("AuthorNameKana")));
			bmi.setDLFlag(c.getInt(c.getColumnIndex("DLFlag")));
			bmi.setDLDate(c.getString(c.getColumnIndex("DLDate")));
			bmi.setNextGoodsId(c.getString(c.getColumnIndex("NextGoodsId")));
			bmi.setNextGoodsUrl(c.getString(c.getColumnIndex("NextGoodsUrl")));
			bmi.setOrderId(c.getString(c.getColumnIndex("OrderId")));
			bmi.setPurchaseDate(c.getString(c.getColumnIndex("PurchaseDate")));
			bmi.setDLAvailable(c.getString(c.getColumnIndex("DLAvalable")));
			bmi.setEndOn(c.getString(c.getColumnIndex("EndOn")));
			bmi.setCKData(c.getString(c.getColumnIndex("CKData")));
			bmi.setDLInfo(c.getString(c.getColumnIndex("DLInfo")));
			bmi.setInsertDate(c.getString(c.getColumnIndex("InsertDate")));
			bmi.setUpdateDate(c.getString(c.getColumnIndex("UpdateDate")));

			isEOF = c.moveToNext();

			result.add(bmi);
		}
		c.close();
		sdb.close();
		return result;
	}

	//BookManage内の本をダウンロード済みのものだけsortして返すメソッド
	public ArrayList<BookManageItem> getDownloadedItemsSortDLDate(int sortDirection){

		SQLiteDatabase sdb = mHelper.getReadableDatabase();
		ArrayList<BookManageItem> result = new ArrayList<BookManageItem>();

		String sortStr;
		if(sortDirection == 1){
			sortStr = "ASC";
		}else{
			sortStr = "DESC";
		}

		// DLDate is the time written by updateStatusToDownloaded or updateThumbnailName in the
		// fixed-width pattern, so with sortDirection 1 the earliest download comes first.
		Cursor c = sdb.rawQuery("select * " +
								"from BookManage "+
								"where DLFlag = 1 AND "+
									"("+ getRestrictViewingSqlParam() +")"+
								" ORDER BY DLDate "+ sortStr +", Title ASC, VolNum ASC"
				,null);

		boolean isEOF = c.moveToFirst();
		while(isEOF){
			BookManageItem bmi = new BookManageItem();
			bmi.setBookId(c.getString(c.getColumnIndex("BookId")));
			bmi.setBookKind(c.getString(c.getColumnIndex("BookKind")));
			bmi.setBookFileName(c.getString(c.getColumnIndex("BookFileName")));
			bmi.setThumbFileName(c.getString(c.getColumnIndex("ThumbFileName")));
			bmi.setShopId(c.getString(c.getColumnIndex("ShopId")));
			bmi.setGoodsId(c.getString(c.getColumnIndex("GoodsId")));
			bmi.setPackageType(c.getInt(c.getColumnIndex("PackageType")));
			bmi.setPackageId(c.getString(c.getColumnIndex("PackageId")));
			bmi.setTitle(c.getString(c.getColumnIndex("Title")));
			bmi.setTitleKana(c.getString(c.getColumnIndex("TitleKana")));
			bmi.setVol(c.getString(c.getColumnIndex("Vol")));
			bmi.setVolNum(c.getInt(c.getColumnIndex("VolNum")));
			bmi.setVolTitle(c.getString(c.getColumnIndex("VolTitle")));
			bmi.setVolTitleKana(c.getString(c.getColumnIndex("VolTitleKana")));
			bmi.setSize(c.getInt(c.getColumnIndex("Size")));
			bmi.setVersion(c.getString(c.getColumnIndex("Version")));
			bmi.setUrl(c.getString(c.getColumnIndex("Url")));
			bmi.setDevice(c.getInt(c.getColumnIndex("Device")));
			bmi.setRType(c.getInt(c.getColumnIndex("RType")));
			bmi.setAuthorName(c.getString(c.getColumnIndex("AuthorName")));
			bmi.setAuthorNameKana(c.getString(c.getColumnIndex("AuthorNameKana")));
			bmi.setDLFlag(c.getInt(c.getColumnIndex("DLFlag")));
			bmi.setDLDate(c.getString(c.getColumnIndex("DLDate")));
			bmi.setNextGoodsId(c.getString(c.getColumnIndex("NextGoodsId")));
			bmi.setNextGoodsUrl(c.getString(c.getColumnIndex("NextGoodsUrl")));
			bmi.setOrderId(c.getString(c.getColumnIndex("OrderId")));
			bmi.setPurchaseDate(c.getString(c.getColumnIndex("PurchaseDate")));
			bmi.setDLAvailable(c.getString(c.getColumnIndex("DLAvalable")));
			bmi.setEndOn(c.getString(c.getColumnIndex("EndOn")));
			bmi.setCKData(c.getString(c.getColumnIndex("CKData")));
			bmi.setDLInfo(c.getString(c.getColumnIndex("DLInfo")));
			bmi.setInsertDate(c.getString(c.getColumnIndex("InsertDate")));
			bmi.setUpdateDate(c.getString(c.getColumnIndex("UpdateDate")));

			isEOF = c.moveToNext();

			result.add(bmi);
		}
		c.close();
		sdb.close();
		return result;
	}

 /**
  * DBヘルパー::文字のエスケープ
  *
  * @param param エスケープ対象文字列
  * @return String
  */
 public String cleanParam(String param)
 {
	 // sqlEscapeString wraps the value in single quotes and doubles any quote inside, so O'Neil
	 // becomes 'O''Neil', a complete literal that must not be quoted again. null is returned
	 // unchanged; string concatenation then writes the word null, which SQL reads as NULL.
	 return (param == null) ? null :DatabaseUtils.sqlEscapeString(param);
 }




}
