/*
 * Prepares a SQLite database file holding three tables, BookManage, GroupManage and
 * BookGroupRelation, and hands out connections to it. The constructor creates the parent
 * directory, opens or creates the file, creates any table not yet present, and then closes the
 * connection again, so no handle stays open after construction. Callers then get a fresh
 * connection from getReadableDatabase or getWritableDatabase. Each of these stores it in the
 * shared db field that close() closes.
 */
package jp.norvemex.sysalor.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.io.File;

import org.apache.log4j.Logger;

public class DatabaseHelper {
	
	private static Logger mLog = Logger.getLogger(DatabaseHelper.class);
	
	/**
	 * Close helpers that ignore a null argument, so callers can pass a handle that may never have
	 * been opened.
	 */
	public static class DBUtil {
		public static void safeCloseCursor(Cursor cursor) {
			if (cursor != null) {
				cursor.close();
			}
		}

		public static void safeCloseDataBase(SQLiteDatabase db) {
			if (db != null) {
				db.close();
			}
		}
	}
	private String mDbFileName = null;

	private static final String TAG = "DatabaseHelper";

	/**
	 * Holds whichever connection was opened last. Each open call overwrites it, so close() affects
	 * only the most recent one.
	 */
	private SQLiteDatabase db;

	/**
	 * Expects a path that has a parent directory. A SQLiteException from opening or from
	 * createTables is logged to both the Android log and log4j and not rethrown, so construction
	 * finishes even when the file could not be prepared.
	 */
	public DatabaseHelper(String dbFileName) {
		mDbFileName = dbFileName;
		try {
			if(!new File(new File(mDbFileName).getParent()).exists()){
				new File(new File(mDbFileName).getParent()).mkdirs();
			}
			db = SQLiteDatabase.openOrCreateDatabase(mDbFileName, null);
			createTables();
		} catch (SQLiteException ex) {
			Log.e(TAG, "error -- " + ex.getMessage(), ex);
			mLog.error(ex.getMessage());
		}finally{
			// the database is reopened later through getReadableDatabase / getWritableDatabase
			DBUtil.safeCloseDataBase(db);
		}
	}

	private void createTables(){
		
		// Each table is looked up in sqlite_master by tbl_name, and zero rows means it does not
		// exist yet. Constructing the helper again over the same file therefore leaves existing
		// tables and their data alone.
		Cursor cursor = db.rawQuery("select * from sqlite_master where tbl_name = 'BookManage'", null);
		if(cursor.getCount() == 0){
			String sql ="";
			sql = sql +  "create table BookManage(";
			sql = sql +  "BookId text primary key not null,";
			sql = sql +  "BookKind text not null,";
			sql = sql +  "BookFileName text null,";
			sql = sql +  "ThumbFileName text null,";
			sql = sql +  "ShopId text not null,";
			sql = sql +  "GoodsId text not null,";
			sql = sql +  "PackageType integer not null,";
			sql = sql +  "PackageId text null,";
			sql = sql +  "Title text null,";
			sql = sql +  "TitleKana text null,";
			sql = sql +  "Vol text null,";
			sql = sql +  "VolNum integer null,";
			sql = sql +  "VolTitle text null,";
			sql = sql +  "VolTitleKana text null,";
			sql = sql +  "Size integer null,";
			sql = sql +  "Version text null,";
			sql = sql +  "Url text null,";
			sql = sql +  "Device integer null,";
			sql = sql +  "RType integer null,";
			sql = sql +  "AuthorName text null,";
			sql = sql +  "AuthorNameKana text null,";
			sql = sql +  "DLFlag integer null,";
			sql = sql +  "DLDate text null, ";
			sql = sql +  "NextGoodsId text null,";
			sql = sql +  "NextGoodsUrl text null,";
			sql = sql +  "OrderId text null,";
			sql = sql +  "PurchaseDate text null,";
			sql = sql +  "DLAvalable text null,";
			sql = sql +  "EndOn text null,";
			sql = sql +  "CKData text,";
			sql = sql +  "DLInfo text null,";
			sql = sql +  "InsertDate text not null,";
			sql = sql +  "UpdateDate text not null ";
			sql = sql +  ");"; 
			db.execSQL(sql);
		}
		
		cursor = db.rawQuery("select * from sqlite_master where tbl_name = 'GroupManage'", null);
		if(cursor.getCount() == 0){
			String sql ="";
			sql = sql +  "create table GroupManage(";
			sql = sql +  "GroupId text primary key not null,";
			sql = sql +  "ShopId text not null,";
			sql = sql +  "OrderNo integer not null,";
			sql = sql +  "GroupName text not null,";
			sql = sql +  "Kind integer not null,";
			sql = sql +  "ParentId text null,";
			sql = sql +  "InsertDate text not null,";
			sql = sql +  "UpdateDate text not null ";
			sql = sql +  ");"; 
			
			db.execSQL(sql);
			
			// The index is created only together with the table. sqlite_master also lists index
			// rows under the table's tbl_name, and once the table exists this whole branch is
			// skipped.
			sql = "create index shopIdIndex on GroupManage(ShopId)";
			db.execSQL(sql);
		}

		cursor = db.rawQuery("select * from sqlite_master where tbl_name = 'BookGroupRelation'", null);
		if(cursor.getCount() == 0){
			String sql ="";
			sql = sql +  "create table BookGroupRelation(";
			sql = sql +  "BookGroupRelationId text primary key not null,";
			sql = sql +  "BookId text not null,";
			sql = sql +  "GroupId text not null,";
			sql = sql +  "OrderNo integer not null,";
			sql = sql +  "AddDate text not null,";
			sql = sql +  "InsertDate text not null,";
			sql = sql +  "UpdateDate text not null ";
			sql = sql +  ");"; 
			
			db.execSQL(sql);
			
			sql = "create index bookGroupIndex on BookGroupRelation(BookId, GroupId)";
			db.execSQL(sql);
		}
	}
	
	public void close() {
		DBUtil.safeCloseDataBase(db);
	}

	public SQLiteDatabase getReadableDatabase() {
		// Opens a new read-only connection on every call, so writes through the returned handle
		// fail.
		db = SQLiteDatabase.openDatabase(mDbFileName, null,
                SQLiteDatabase.OPEN_READONLY);
		return db;
	}
	
	public SQLiteDatabase getWritableDatabase() {
		db = SQLiteDatabase.openDatabase(mDbFileName, null,
                SQLiteDatabase.OPEN_READWRITE);
		return db;
	}
}
