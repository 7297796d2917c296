/*
 * Prepares a separate SQLite database file with one table, ReadBookHistory, keyed by BookId. It
 * follows the same lifecycle as DatabaseHelper: the constructor creates the parent directory and
 * the file, adds the table if sqlite_master lacks it, logs any SQLiteException without rethrowing,
 * and closes the connection before returning. Later reads and writes use connections from
 * getReadableDatabase or getWritableDatabase. Each of these replaces the db field that close()
 * closes.
 */
package jp.norvemex.sysalor.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.io.File;

import org.apache.log4j.Logger;

public class DatabaseHistoryHelper {
	private static Logger mLog = Logger.getLogger(DatabaseHistoryHelper.class);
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
	private static final String TAG = "DatabaseHistoryHelper";

	private String mDbFileName = null;

	private SQLiteDatabase db;

	public DatabaseHistoryHelper(String dbFileName) {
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
		// A zero row count for the name means the table is missing; otherwise the existing table
		// and its rows are kept as they are.
		Cursor cursor = db.rawQuery("select * from sqlite_master where tbl_name = 'ReadBookHistory'", null);
		if(cursor.getCount() == 0){
			String sql ="";
			sql = sql +  "create table ReadBookHistory(";
			sql = sql +  "BookId text primary key not null,";
			sql = sql +  "ShopId text not null,";
			sql = sql +  "PackageType integer not null,";
			sql = sql +  "PackageId text null,";
			sql = sql +  "RType integer null,";
			sql = sql +  "ReadDate text not null,";
			sql = sql +  "ReadCount integer null,";
			sql = sql +  "ResumeInfo text null,";
			sql = sql +  "BookmarkInfo text null,";
			sql = sql +  "InsertDate text not null,";
			sql = sql +  "UpdateDate text not null ";
			sql = sql +  ");"; 
			db.execSQL(sql);
		}
	}

	public void close() {
		DBUtil.safeCloseDataBase(db);
	}

	public SQLiteDatabase getReadableDatabase() {
		db = SQLiteDatabase.openDatabase(mDbFileName, null,
                SQLiteDatabase.OPEN_READONLY);
		return db;
	}
	
	public SQLiteDatabase getWritableDatabase() {
		// Each call opens another read-write connection and overwrites db, so close() closes only
		// the one opened last.
		db = SQLiteDatabase.openDatabase(mDbFileName, null,
                SQLiteDatabase.OPEN_READWRITE);
		return db;
	}
}
