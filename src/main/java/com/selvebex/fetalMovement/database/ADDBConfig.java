/*
 * String constants for the database file name and for the table and column names that
 * DataBaseOpenHelper puts into its CREATE TABLE statements. PATH and FM_DB hold the same file
 * name.
 */
package com.selvebex.fetalMovement.database;

public class ADDBConfig {
	/**
	 * 数据库文件路径
	 */
	public static final String PATH = "adding.db";
	public static final String FM_DB = "adding.db";
	/**
	 * Names the BIGINT key column of fm_table, which is paired with the TEXT column below.
	 */
	public static final String ACTION_TIME="fm_key";
	public static final String ACTION_VALUE = "fm_value";
	public static final String QUICKENING_TABLE = "fm_table";//胎动数据
	
	public static final String EXTRA_KEY = "extra_key";
	public static final String EXTRA_VALUE = "extra_value";
	public static final String EXTRA_TABLE = "extra_table";//额外数据
}
