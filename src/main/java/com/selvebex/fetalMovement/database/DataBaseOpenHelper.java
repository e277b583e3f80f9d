/*
 * SQLiteOpenHelper for the adding.db file at schema version 11. onCreate and onUpgrade run the
 * same CREATE TABLE IF NOT EXISTS statements for six tables: fm_table, userinfo, extra_table,
 * webViewCfg, Uterine and jsrecord. Because of IF NOT EXISTS, an upgrade adds tables that are
 * missing from an older file but leaves existing tables with their old columns. Every statement
 * runs inside one try block, so a failure stops the remaining statements without making the open
 * fail.
 */
package com.selvebex.fetalMovement.database;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DataBaseOpenHelper extends SQLiteOpenHelper {
	public static final String TABLE = "table";
	private static String dbname = ADDBConfig.FM_DB;
	/**
	 * Schema version passed to SQLiteOpenHelper; raising it makes the next open of an existing
	 * file call onUpgrade with the stored and new numbers.
	 */
	private static int version = 11;

	/**
	 * Opens the default file adding.db at the fixed version, with no custom cursor factory.
	 */
	public DataBaseOpenHelper(Context context) {
		
		super(context, dbname, null, version);

	}

	/**
	 * Lets the caller choose the file name, cursor factory and version, plus the handler the
	 * platform calls when it finds the database corrupt.
	 */
	public DataBaseOpenHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version, DatabaseErrorHandler errorHandler) {
		super(context, name, factory, version, errorHandler);

	}

	public DataBaseOpenHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);

	}

	/**
	 * Runs only when the file has no schema yet. The IF NOT EXISTS clauses make each statement a
	 * no-op for a table that is already there.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		try{
			// fm_table has no primary key, so two rows with the same fm_key are both kept.
			db.execSQL("CREATE TABLE if not exists "+ ADDBConfig.QUICKENING_TABLE+"("+ADDBConfig.ACTION_TIME+" BIGINT,"+ADDBConfig.ACTION_VALUE+" TEXT)");
			db.execSQL("CREATE TABLE if not exists userinfo (iadding_id INTEGER PRIMARY KEY, "
                    + "cadding_token VARCHAR, "
                    + "cnickname VARCHAR, "
                    + "cweibo_token VARCHAR, "
                    + "cweiboname VARCHAR, "
                    + "isweibo_bind INTEGER, "
                    + "cbaidu_token VARCHAR, "
                    + "cbaiduname VARCHAR, "
                    + "isbaidu_bind INTEGER, "
                    + "cqq_token VARCHAR, "
                    + "cqqname VARCHAR, "
                    + "isqq_bind INTEGER, "
                    + "cphone VARCHAR, "
                    + "cemail VARCHAR,  "
                    + "islogin INTEGER, "
                    + "duedate VARCHAR,"
					+ "lduedate_sync_time NUMBER,"
					+ "lbasedue_sync_time NUMBER"
                    + ")");

			// extra_key is an INTEGER PRIMARY KEY, so it aliases the rowid, and a plain insert of
			// an existing key is rejected instead of adding a second row.
			db.execSQL("CREATE TABLE  if not exists "+ADDBConfig.EXTRA_TABLE+"("+ADDBConfig.EXTRA_KEY+" INTEGER PRIMARY KEY, "
					+ ADDBConfig.EXTRA_VALUE+" NUMBER)");
			
			db.execSQL("CREATE TABLE  if not exists webViewCfg (name VARCHAR PRIMARY KEY,"
					+ "value NUMBER)");
					
			//宫缩信息表
			db.execSQL("CREATE TABLE  if not exists Uterine  (" +
					"id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,startTime NUMBER , "
					+ "endTime NUMBER , " + "inte VARCHAR(255), "+
					"dura VARCHAR(255) ,"+
					"IMEI VARCHAR(255),"+
					"DEF1 VARCHAR(255) ,"+
					"DEF2 VARCHAR(255))");

			//零散数据表
			db.execSQL("CREATE TABLE IF NOT EXISTS jsrecord "+"(KEY VARCHAR(255),VALUE nvarchar)");



		}catch(Exception e){
			// The error is only printed. Statements after the failing one are skipped, and the
			// helper still returns the database, so a missing table shows up later as a query
			// error.
			e.printStackTrace();
		}
        
	}
	/**
	 * Repeats the onCreate statements instead of migrating. Tables absent from the old file are
	 * created, but an existing table keeps its columns whatever oldVersion and newVersion are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try{
			db.execSQL("CREATE TABLE if not exists "+ ADDBConfig.QUICKENING_TABLE+"("+ADDBConfig.ACTION_TIME+" BIGINT,"+ADDBConfig.ACTION_VALUE+" TEXT)");
			db.execSQL("CREATE TABLE if not exists userinfo (iadding_id INTEGER PRIMARY KEY, "
                    + "cadding_token VARCHAR, "
                    + "cnickname VARCHAR, "
                    + "cweibo_token VARCHAR, "
                    + "cweiboname VARCHAR, "
                    + "isweibo_bind INTEGER, "
                    + "cbaidu_token VARCHAR, "
                    + "cbaiduname VARCHAR, "
                    + "isbaidu_bind INTEGER, "
                    + "cqq_token VARCHAR, "
                    + "cqqname VARCHAR, "
                    + "isqq_bind INTEGER, "
                    + "cphone VARCHAR, "
                    + "cemail VARCHAR,  "
                    + "islogin INTEGER, "
                    + "duedate VARCHAR,"
					+ "lduedate_sync_time NUMBER,"
					+ "lbasedue_sync_time NUMBER"
                    + ")");

			db.execSQL("CREATE TABLE  if not exists "+ADDBConfig.EXTRA_TABLE+"("+ADDBConfig.EXTRA_KEY+" INTEGER PRIMARY KEY, "
					+ ADDBConfig.EXTRA_VALUE+" NUMBER)");
			
			db.execSQL("CREATE TABLE  if not exists webViewCfg (name VARCHAR PRIMARY KEY,"
					+ "value NUMBER)");
					
			//宫缩信息表
			db.execSQL("CREATE TABLE  if not exists Uterine  (" +
					"id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,startTime NUMBER , "
					+ "endTime NUMBER , " + "inte VARCHAR(255), "+
					"dura VARCHAR(255) ,"+
					"IMEI VARCHAR(255),"+
					"DEF1 VARCHAR(255) ,"+
					"DEF2 VARCHAR(255))");

			//零散数据表
			db.execSQL("CREATE TABLE IF NOT EXISTS jsrecord "+"(KEY VARCHAR(255),VALUE nvarchar)");



		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	

}
