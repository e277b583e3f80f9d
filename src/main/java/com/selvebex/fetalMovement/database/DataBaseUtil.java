/*
 * Stores and reads the app's local SQLite data: timestamped fm_table rows marked 'fm' or 'delete',
 * numbered settings in extra_table, userinfo account rows, uterine records, webViewCfg values and
 * jsrecord key/value strings. Every public method locks on dbOpenHelper and reopens the shared db
 * handle if it is null or closed. It then wraps its work in a transaction and closes the handle
 * again in finally, so the handle never stays open between calls. Day queries turn a date string
 * into start and end timestamps with TimeTransfer and compare fm_key against them. Exceptions
 * caught inside the try blocks are printed and swallowed, so the method returns its default value.
 */
package com.selvebex.fetalMovement.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selvebex.fetalMovement.utils.TimeHelper;
import com.selvebex.fetalMovement.utils.TimeTransfer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class DataBaseUtil {
    /**
     * Builds the database handle and also serves as the monitor every method synchronizes on, so
     * calls on this instance from different threads run one at a time.
     */
    private DataBaseOpenHelper dbOpenHelper;
    /**
     * Handle shared by all methods. Each call reopens it with getWritableDatabase when it is null
     * or closed, and closes it again in its finally block.
     */
    private SQLiteDatabase db;

    public DataBaseUtil(Context context) {
        // Only the helper is created here; the database itself is opened lazily by the first
        // method call.
        this.dbOpenHelper = new DataBaseOpenHelper(context);
    }
    //add方法
    public void addFm(Fm_Table_Pojo mPojo) {
        // Collects every fm_key whose row is still marked 'fm'; the new tap is checked against
        // this list to skip duplicates.
        List<Long> mLongs = new ArrayList<>();
        try {
            // The outer try also catches failures from opening the database or starting the
            // transaction, which happen before the inner try begins.
            synchronized (dbOpenHelper) {
                if (db == null || !db.isOpen()) {
                    db = dbOpenHelper.getWritableDatabase();
                }

                String sql = "insert into fm_table (fm_key,fm_value) values (?,?)";
                db.beginTransaction();
                Cursor cursor = null;
                try {
                    // Only rows marked 'fm' are gathered. A key whose row deleteLastRecord
                    // switched to 'delete' is therefore absent, and inserting it again is
                    // attempted.
                    String checkSql = "select fm_key from fm_table where fm_value = 'fm';";
                    cursor = db.rawQuery(checkSql, null);
                    while (cursor.moveToNext()) {
                        mLongs.add(cursor.getLong(cursor.getColumnIndex("fm_key")));
                    }
                    // Duplicate taps are dropped. With keys 1000 and 2000 stored, a pojo keyed
                    // 2000 writes nothing and one keyed 3000 is inserted. The key is bound as its
                    // decimal string.
                    if (!mLongs.contains(mPojo.getFm_key())) {
                        db.execSQL(sql, new Object[]{String.valueOf(mPojo.getFm_key()), mPojo.getFm_value()});
                    }

                    // Reached whether or not the insert ran, so the transaction commits in both
                    // cases.
                    db.setTransactionSuccessful();

                } catch (Exception e) {
                    e.printStackTrace();

                } finally {
                    // The cursor and transaction are finished before the handle closes; closing
                    // the database first would leave them tied to a closed connection.
                    cursor.close();
                    db.endTransaction();
                    db.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    //查找fm最后记录的时间
    public long findLastFm_time() {
        // Stays 0 when no 'fm' row exists or the query throws.
        long lasttime = 0;
        synchronized (dbOpenHelper) {
            if (db == null || !db.isOpen()) {
                db = dbOpenHelper.getWritableDatabase();
            }
            db.beginTransaction();
            // Descending order puts the largest fm_key first, so moveToFirst reads the newest
            // timestamp. Rows marked 'delete' are excluded.
            String sql = "select fm_key from fm_table where fm_value = 'fm'  order by fm_key desc ";
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(sql, null);
                if (cursor.moveToFirst()) {
                    lasttime = cursor.getLong(cursor.getColumnIndex("fm_key"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // No setTransactionSuccessful is called here; this transaction only reads, so
                // ending it changes nothing.
                db.endTransaction();
                cursor.close();
                db.close();
            }
            return lasttime;
        }

    }
    //增加


    public void addDuedate(ExtraInfo mExtraInfo) {
        synchronized (dbOpenHelper) {
            if (db == null || !db.isOpen()) {
                db = dbOpenHelper.getWritableDatabase();
            }
            // Plain insert of one extra_table row, with the key bound as a string. There is no
            // existence check; addDueDate does that check before choosing between this method and
            // updateExtraTable.
            String sql = "insert into extra_table (extra_key,extra_value) values (?,?)";
            db.beginTransaction();
            try {
                db.execSQL(sql, new Object[]{String.valueOf(mExtraInfo.getExtra_key()), mExtraInfo.getExtra_value()});

                db.setTransactionSuccessful();

            } catch (Exception e) {
                e.printStackTrace();

            } finally {
                db.endTransaction();
                db.close();
            }

        }
    }

    /**
     * Overwrites extra_value for one extra_key. Both values are appended to the statement text in
     * their string form rather than bound, so addDueDate's key 2 and long timestamp appear as bare
     * numbers.
     */
    public void updateExtraTable(ExtraInfo mExtraInfo) {
        synchronized (dbOpenHelper) {
            if (db == null || !db.isOpen()) {
                db = dbOpenHelper.getWritableDatabase();
            }
            db.beginTransaction();
            StringBuffer sql = new StringBuffer();
            sql.append("update extra_table set extra_value = ");
            sql.append(mExtraInfo.getExtra_value());
            sql.append(" where extra_key = ");
            sql.append(mExtraInfo.getExtra_key());
            try {
                // When the key has no row yet, this changes no rows and raises no error.
                db.execSQL(sql.toString());
                db.setTransactionSuccessful();

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
                db.close();
            }

        }
    }

    /**
     * Inserts or updates the due-date row at extra_key 2. The argument must be a date in
     * yyyy-MM-dd form, because " 00:00:00" is appended before parsing with the pattern "yyyy-MM-dd
     * HH:mm:ss".
     */
    public void addDueDate(String duedate) {
        boolean flag = false;
        // A value "yyyy-MM-dd" becomes "yyyy-MM-dd 00:00:00", so the stored timestamp is midnight
        // at the start of that day.
        duedate = duedate + " 00:00:00";
        ExtraInfo extraInfo = new ExtraInfo();
        synchronized (dbOpenHelper) {
            if (db == null || !db.isOpen()) {
                db = dbOpenHelper.getWritableDatabase();
            }
            db.beginTransaction();
            StringBuffer sb = new StringBuffer();
            sb.append("select * from extra_table  e  where e.extra_key  = 2 ");
            Cursor cursor = null;
            try {

                // This step only learns whether a key-2 row exists. flag keeps the answer after
                // the handle is closed in finally.
                cursor = db.rawQuery(sb.toString(), null);
                if (cursor.moveToNext()) {
                    flag = true;
                }

                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
                cursor.close();
                db.close();
            }
            // The write still runs inside this synchronized block. Java monitors are reentrant, so
            // updateExtraTable and addDuedate take the same lock again without blocking, and each
            // reopens the handle closed just above.
            if (flag) {
                try {
                    extraInfo.setExtra_key(2);
                    // If the date cannot be parsed, stringToLong throws before any write; the
                    // exception is caught here and the stored due date is left as it was.
                    extraInfo.setExtra_value(TimeTransfer.stringToLong(duedate, "yyyy-MM-dd HH:mm:ss"));
                    updateExtraTable(extraInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    extraInfo.setExtra_key(2);
                    extraInfo.setExtra_value(TimeTransfer.stringToLong(duedate, "yyyy-MM-dd HH:mm:ss"));
                    addDuedate(extraInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


        }
    }

    /**
     * Returns the stored key-2 timestamp as a yyyy-MM-dd string, or today's date in the same form
     * when no row exists. The empty string remains only if the query or the formatting fails.
     */
    public String findDueDate() {
        String dueDate = "";
        synchronized (dbOpenHelper) {
            if (db == null || !db.isOpen()) {
                db = dbOpenHelper.getWritableDatabase();
            }
            db.beginTransaction();
            StringBuffer sb = new StringBuffer();
            sb.append("select * from extra_table  e  where e.extra_key  = 2");
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(sb.toString(), null);
                if (cursor.moveToNext()) {
                    long duedatetime = cursor.getLong(cursor.getColumnIndex("extra_value"));
                    // Cutting "yyyy-MM-dd HH:mm:ss" to its first 10 characters keeps only
                    // "yyyy-MM-dd" and drops the time of day.
                    dueDate = TimeTransfer.longToString(duedatetime, "yyyy-MM-dd HH:mm:ss").substring(0, 10);
                } else {
                    // With no stored due date, the current time is formatted instead, so callers
                    // always get a date-shaped string on success.
                    long duedatetime = System.currentTimeMillis();

                    dueDate = TimeTransfer.longToString(duedatetime, "yyyy-MM-dd HH:mm:ss").substring(0, 10);
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
                db.close();
                cursor.close();
            }

        }

        return dueDate;
    }

    /**
     * True when any extra_table row has extra_key 1, whatever its value. getPushTime reads that
     * value and updatePushTime overwrites it.
     */
    public boolean isHaspush() {
        boolean flag = false;
        synchronized (dbOpenHelper) {
            if (db == null || !db.isOpen()) {
                db = dbOpenHelper.getWritableDatabase();
            }
            db.beginTransaction();
            String sql = "select extra_value from extra_table where extra_key = 1 ";
            Cursor cursor = null;
            try {

                cursor = db.rawQuery(sql, null);
                if (cursor.moveToNext()) {
                    flag = true;
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
                cursor.close();
                db.close();
            }
        }

        return flag;
    }

    /**
     * Inserts a row whose key and value are written into the statement as text, with no check for
     * an existing key. addDueDate shows the check-then-update pattern for keys that may already be
     * present.
     */
    public void addExtraInfo(ExtraInfo ex) {
        synchronized (dbOpenHelper) {
            if (db == null || !db.isOpen()) {
                db = dbOpenHelper.getWritableDatabase();
            }
            db.beginTransaction();
            try {
                StringBuffer sb = new StringBuffer();
                sb.append("Insert into extra_table (");
                sb.append("extra_key");
                sb.append(",");
                sb.append("extra_value");
                sb.append(") values (");
                sb.append(ex.getExtra_key());
                sb.append(",");
                sb.append(ex.getExtra_value());
                sb.append(");");
                db.execSQL(sb.toString());
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
                db.close();
            }

        }
    }

    /**
     * Returns the key-1 value as a long, or 0 when no row exists or the query fails.
     */
    public long getPushTime() {
        long time = 0;
        synchronized (dbOpenHelper) {
            if (db == null || !db.isOpen()) {
                db = dbOpenHelper.getWritableDatabase();
            }
            db.beginTransaction();
            Cursor cursor = null;
            try {
                String sql = "select extra_value from extra_table where extra_key = 1";


                cursor = db.rawQuery(sql, null);
                if (cursor.moveToNext()) {
                    time = cursor.getLong(cursor.getColumnIndex("extra_value"));
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
                cursor.close();
                db.close();
            }

        }
        return time;
    }

    /**
     * Only updates the row; if no key-1 row exists, nothing is written. The row must first be
     * created, for example through addExtraInfo; isHaspush reports whether it exists.
     */
    public void updatePushTime() {
        synchronized (dbOpenHelper) {
            if (db == null || !db.isOpen()) {
                db = dbOpenHelper.getWritableDatabase();
            }
            db.beginTransaction();
            try {
                String sql = "update extra_table set extra_value = ? where extra_key = 1";
                // Stores whole seconds, not milliseconds: a currentTimeMillis of 1234567 is saved
                // as 1234.
                db.execSQL(sql, new String[]{String.valueOf(System.currentTimeMillis() / 1000)});

                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
                db.close();
            }

        }
    }

    /**
     * Soft-deletes the newest tap: the row with the largest 'fm' fm_key gets fm_value 'delete'.
     * Queries filtering on fm_value = 'fm' then skip it, while findDayFocusOneHour, which has no
     * such filter, still returns it.
     */
    public String deleteLastRecord() {
        // 1.从最新的数据在表中找到，value为'fm' 时间最晚的时间
        // 2.update fm_value = 'delete'
        synchronized (dbOpenHelper) {
            if (db == null || !db.isOpen()) {
                db = dbOpenHelper.getWritableDatabase();
            }
            db.beginTransaction();
            String sql = "select *  from fm_table where fm_value = 'fm'  order by fm_key desc ";
            String sql_update;
            Cursor cursor = null;
            String resultString = "";
            try {
                cursor = db.rawQuery(sql, null);
                if (cursor.moveToFirst()) {
                    long fmkey = cursor.getLong(cursor.getColumnIndex("fm_key"));
                    sql_update = "update fm_table set fm_value = ? where fm_key = ? ";
                    // Only the single newest row changes, so repeated calls step back through the
                    // taps one at a time.
                    db.execSQL(sql_update, new Object[]{"delete", fmkey});
                    db.setTransactionSuccessful();
                    // The result string is "success" here, "noresult" when no 'fm' row exists, and
                    // "error" when an exception was caught.
                    resultString = "success";

                } else {
                    // No commit is made on this path because nothing was written.
                    resultString = "noresult";
                }
            } catch (Exception e) {
                e.printStackTrace();
                resultString = "error";
            } finally {
                db.endTransaction();
                db.close();
                cursor.close();
            }
            return resultString;
        }

    }

    /**
     * True when at least one 'fm' row falls inside the calendar day given by the first characters
     * of dateString.
     */
    public boolean IshasFetalMovement(String dateString) {
        Cursor cursor = null;
        boolean flag = false;
        try {

            synchronized (dbOpenHelper) {
                if (db == null || !db.isOpen()) {
                    db = dbOpenHelper.getWritableDatabase();
                }
                db.beginTransaction();

                String sql = "select *  from fm_table where fm_value = 'fm' and fm_key >= ? and fm_key <= ?  ";
                try {
                    // substring(0, 11) keeps "yyyy-MM-dd " including its separator, so appending
                    // "00:00:00" yields "yyyy-MM-dd 00:00:00". A string shorter than 11 characters
                    // throws here, is caught below, and the result stays false.
                    String dateStart = dateString.substring(0, 11) + "00:00:00";
                    String dateEnd = dateString.substring(0, 11) + "23:59:59";

                    long start = TimeTransfer.stringToLong(dateStart, "yyyy-MM-dd HH:mm:ss");
                    // Adding 999 extends the inclusive end through the fraction of the day's last
                    // second, the same bounds getDayData and allUseData use.
                    long end = TimeTransfer.stringToLong(dateEnd, "yyyy-MM-dd HH:mm:ss") + 999;
                    cursor = db.rawQuery(sql, new String[]{String.valueOf(start), String.valueOf(end)});
                    if (cursor.moveToNext()) {
                        flag = true;
                    }
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    db.endTransaction();
                    db.close();
                    cursor.close();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * Counts one day's 'fm' taps per hour. Only the first 10 characters of date are used, and they
     * must read yyyy-MM-dd.
     */
    public ArrayList<DataInfo> getDayData(String date) {
        ArrayList<DataInfo> DataInfos = new ArrayList<DataInfo>();
        HashMap<String, Integer> hashMap = new HashMap<String, Integer>();
        synchronized (dbOpenHelper) {

            if (db == null || !db.isOpen()) {
                db = dbOpenHelper.getWritableDatabase();
            }
            db.beginTransaction();

            Cursor cursor = null;
            try {

                long Strattime = TimeTransfer.stringToLong(date.substring(0, 10) + " " + "00:00:00", "yyyy-MM-dd HH:mm:ss");
                long endtime = TimeTransfer.stringToLong(date.substring(0, 10) + " " + "23:59:59", "yyyy-MM-dd HH:mm:ss") + 999;
                // Both bounds are inclusive, from 00:00:00.000 to 23:59:59.999.
                String sql = "select *  from fm_table where fm_value = 'fm' and fm_key >= ? and fm_key <= ? ";
                cursor = db.rawQuery(sql, new String[]{String.valueOf(Strattime), String.valueOf(endtime)});

                while (cursor.moveToNext()) {
                    long fm_key = cursor.getLong(cursor.getColumnIndex("fm_key"));
                    // Cutting the formatted time to 13 characters keeps "yyyy-MM-dd HH" as the
                    // bucket key. Taps at 09:05 and 09:50 share one key, and a tap at 10:01 gets
                    // another.
                    String hour = TimeTransfer.longToString(fm_key, "yyyy-MM-dd HH:mm:ss").substring(0, 13);
                    // The first tap in an hour starts its count at 1, and each later tap in the
                    // same hour adds 1.
                    if (hashMap.get(hour) == null) {
                        hashMap.put(hour, 1);
                    } else {
                        hashMap.put(hour, hashMap.get(hour) + 1);
                    }
                }
                // HashMap iteration order is unspecified, so the list is not sorted by hour, and
                // hours without taps get no entry. Three taps in one hour yield one DataInfo with
                // ivalue 3.
                for (Map.Entry<String, Integer> entry : hashMap.entrySet()) {
                    DataInfo dataInfo = new DataInfo();

                    String key = entry.getKey();
                    int val = entry.getValue();
                    dataInfo.setLtime(key);
                    dataInfo.setIvalue(val);
                    DataInfos.add(dataInfo);
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
                db.close();
                cursor.close();
            }

        }

        return DataInfos;
    }

    /**
     * Returns the fm_key of each 'fm' tap on the given day, newest first. The list is empty when
     * there are none or the date cannot be parsed.
     */
    public List<Long> allUseData(String date) {
        Cursor cursor = null;
        List<Long> userdata = new ArrayList<Long>();
        try {
            synchronized (dbOpenHelper) {
                if (db == null || !db.isOpen()) {
                    db = dbOpenHelper.getWritableDatabase();
                }
                db.beginTransaction();

                // Trimming to 10 characters ignores any time part the caller passes, so
                // "yyyy-MM-dd HH:mm:ss" and "yyyy-MM-dd" select the same day.
                String dateCom = date.substring(0, 10);

                String sql = "select *  from fm_table where fm_value = 'fm' and fm_key >= ?  and fm_key <= ? order by fm_key desc";


                try {

                    cursor = db.rawQuery(sql, new String[]{String.valueOf(TimeTransfer.stringToLong(dateCom + " 00:00:00", "yyyy-MM-dd HH:mm:ss")), String.valueOf(TimeTransfer.stringToLong(dateCom + " 23:59:59", "yyyy-MM-dd HH:mm:ss") + 999)});
                    while (cursor.moveToNext()) {
                        userdata.add(cursor.getLong(cursor.getColumnIndex("fm_key")));

                    }
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    db.endTransaction();
                    db.close();
                    cursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return userdata;
    }

    /**
     * Returns every fm_table row, whatever its fm_value, that lies strictly between one
     * TimeHelper.HOUR before the day's midnight and 23:59:59 of that day, newest first.
     */
    public List<Fm_Table_Pojo> findDayFocusOneHour(String date) {
        List<Fm_Table_Pojo> result = new ArrayList<Fm_Table_Pojo>();
        Cursor cursor = null;
        try {
            synchronized (dbOpenHelper) {
                if (db == null || !db.isOpen()) {
                    db = dbOpenHelper.getWritableDatabase();
                }


                db.beginTransaction();
                try {
                    // date is used whole, without the substring trimming of the other day queries,
                    // so it must be exactly yyyy-MM-dd for the appended time to parse.
                    long timeStart = TimeTransfer.stringToLong(date + " 00:00:00", "yyyy-MM-dd HH:mm:ss") - TimeHelper.HOUR;//当天0点时间往前移动一小时
                    long timeEnd = TimeTransfer.stringToLong(date + " " + "23:59:59", "yyyy-MM-dd HH:mm:ss");

                    // Strict > and < comparisons are used here, with no 999 added to the end. Rows
                    // marked 'delete' are included and carry their fm_value, so callers can tell
                    // them apart.
                    String sql = "select *  from fm_table where  fm_key > ?  and fm_key < ? order by fm_key desc";
                    cursor = db.rawQuery(sql, new String[]{String.valueOf(timeStart), String.valueOf(timeEnd)});
                    while (cursor.moveToNext()) {

                        Fm_Table_Pojo fm_Table_Pojo = new Fm_Table_Pojo();
                        fm_Table_Pojo.setFm_key(cursor.getLong(cursor.getColumnIndex("fm_key")));
                        fm_Table_Pojo.setFm_value(cursor.getString(cursor.getColumnIndex("fm_value")));
                        result.add(fm_Table_Pojo);

                    }
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    db.endTransaction();
                    db.close();
                    cursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Reads the value column for the given name as a long; returns 0 when the name has no row.
     */
    public long findWebViewCfg(String type) {
        long time = 0;
        synchronized (dbOpenHelper) {
            if (db == null || !db.isOpen()) {
                db = dbOpenHelper.getWritableDatabase();
            }
            db.beginTransaction();
            Cursor cursor = null;
            String sql = "select * from webViewCfg where name = ? ";
            try {
                cursor = db.rawQuery(sql, new String[]{type});
                if (cursor.moveToNext()) {
                    time = cursor.getLong(cursor.getColumnIndex("value"));

                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
                db.close();
                cursor.close();
            }
            return time;
        }

    }

    /**
     * Upsert by name: an existing row is updated and a missing one inserted. The check and the
     * write share one transaction and the helper lock, so no other method of this instance can add
     * the same name in between.
     */
    public void updateWebViewCfg(WebViewCfgVO mCfgVO) {

        synchronized (dbOpenHelper) {
            if (db == null || !db.isOpen()) {
                db = dbOpenHelper.getWritableDatabase();
            }
            db.beginTransaction();
            Cursor cursor = null;
            String sql = "select * from webViewCfg where name = ? ";
            try {
                cursor = db.rawQuery(sql, new String[]{mCfgVO.getName()});
                if (cursor.moveToFirst()) {

                    String sqlUpdate = "update webViewCfg set value = ? where name = ? ";
                    db.execSQL(sqlUpdate, new Object[]{mCfgVO.getValue(), mCfgVO.getName()});
                    db.setTransactionSuccessful();
                } else {
                    String sqlInsert = "insert into webViewCfg  (name,value) values (?,?)";
                    db.execSQL(sqlInsert, new Object[]{mCfgVO.getName(), mCfgVO.getValue()});
                    db.setTransactionSuccessful();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
                db.close();
                cursor.close();
            }
        }
    }

    /**
     * True when a key-2 due-date row exists. When this is false, findDueDate returns today's date
     * instead.
     */
    public boolean isHasDuedate() {
        boolean flag = false;
        synchronized (dbOpenHelper) {
            if (db == null || !db.isOpen()) {
                db = dbOpenHelper.getWritableDatabase();
            }
            db.beginTransaction();
            String sql = "select extra_value from extra_table where extra_key = 2 ";
            Cursor cursor = null;
            try {

                cursor = db.rawQuery(sql, null);
                if (cursor.moveToNext()) {
                    flag = true;
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
                cursor.close();
                db.close();
            }
        }

        return flag;
    }

    /**
     * True when an extra_table row with extra_key 3 exists; its value is not read.
     */
    public boolean isHasInter() {
        boolean flag = false;
        synchronized (dbOpenHelper) {
            if (db == null || !db.isOpen()) {
                db = dbOpenHelper.getWritableDatabase();
            }
            db.beginTransaction();
            String sql = "select extra_value from extra_table where extra_key = 3 ";
            Cursor cursor = null;
            try {

                cursor = db.rawQuery(sql, null);
                if (cursor.moveToNext()) {
                    flag = true;
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
                cursor.close();
                db.close();
            }
        }

        return flag;
    }

    /**
     * Clears islogin on every userinfo row. findLoginUserInfo and the sync-time updates select
     * rows with islogin = 1, so clearing first and then calling updateUserInfoisLogin leaves one
     * logged-in row.
     */
    public void updateAllUserStatus() {
        synchronized (dbOpenHelper) {
            if (db == null || !db.isOpen()) {
                db = dbOpenHelper.getWritableDatabase();
            }
            try {
                db.beginTransaction();
                String sql = "update userinfo set islogin = 0";
                db.execSQL(sql);
                db.setTransactionSuccessful();

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
                db.close();
            }

        }

    }

    /**
     * Inserts a new account row with five columns bound from userinfo. The other columns get
     * whatever the table defines for them.
     */
    public void addUserInfochr(UserInfo userinfo) {
        synchronized (dbOpenHelper) {
            if (db == null || !db.isOpen()) {
                db = dbOpenHelper.getWritableDatabase();
            }
            try {
                db.beginTransaction();
                String sql = "insert into userinfo (iadding_id,cadding_token,cnickname,cphone,islogin) values (?,?,?,?,?)";
                db.execSQL(sql, new Object[]{userinfo.getIadding_id(), userinfo.getCadding_token(), userinfo.getCnickname(), userinfo.getCphone(), userinfo.getIslogin()});
                db.setTransactionSuccessful();

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
                db.close();
            }

        }
    }

    /**
     * Marks the row with this id as logged in and stores the new token. Both statements share one
     * transaction, so either both change or neither does. Other rows keep their islogin value, so
     * call updateAllUserStatus first to clear them.
     */
    public void updateUserInfoisLogin(int addingid, String token) {
        synchronized (dbOpenHelper) {
            if (db == null || !db.isOpen()) {
                db = dbOpenHelper.getWritableDatabase();
            }
            try {
                db.beginTransaction();
                String sql = "update userinfo set islogin = 1 where iadding_id = " + addingid;
                db.execSQL(sql);
                // a new log-in brings a new token; the stored one is no longer the account's
                db.execSQL("update userinfo set cadding_token = ? where iadding_id = ?", new Object[]{token, addingid});
                db.setTransactionSuccessful();

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
                db.close();
            }

        }
    }

    /**
     * Builds a UserInfo from rows with islogin = 1. With several such rows, each overwrites the
     * previous one and the last row read wins. With none, the freshly constructed UserInfo is
     * returned.
     */
    public UserInfo findLoginUserInfo() {
        synchronized (dbOpenHelper) {
            if (db == null || !db.isOpen()) {
                db = dbOpenHelper.getWritableDatabase();
            }
            UserInfo userinfo = new UserInfo();
            String sql = "select * from userinfo where islogin = 1";
            Cursor cursor = null;
            try {
                db.beginTransaction();
                cursor = db.rawQuery(sql, null);

                while (cursor.moveToNext()) {
                    userinfo.setIadding_id(cursor.getInt(cursor.getColumnIndex("iadding_id")));
                    userinfo.setCadding_token(cursor.getString(cursor.getColumnIndex("cadding_token")));
                    // A null or empty nickname leaves the nickname unset.
                    if (cursor.getString(cursor.getColumnIndex("cnickname")) != null && cursor.getString(cursor.getColumnIndex("cnickname")).length() != 0) {
                        userinfo.setCnickname(cursor.getString(cursor.getColumnIndex("cnickname")));
                    }

                    userinfo.setCphone(cursor.getString(cursor.getColumnIndex("cphone")));
                    userinfo.setIslogin(cursor.getInt(cursor.getColumnIndex("islogin")));
                    // Optional columns are copied only when not NULL, so absent fields keep the
                    // values a new UserInfo starts with.
                    if (cursor.getString(cursor.getColumnIndex("cweibo_token")) != null) {
                        userinfo.setCweibo_token(cursor.getString(cursor.getColumnIndex("cweibo_token")));
                    }
                    if (cursor.getString(cursor.getColumnIndex("cweiboname")) != null) {
                        userinfo.setCweiboname(cursor.getString(cursor.getColumnIndex("cweiboname")));
                    }
                    if (cursor.getString(cursor.getColumnIndex("cbaidu_token")) != null) {
                        userinfo.setCbaidu_token(cursor.getString(cursor.getColumnIndex("cbaidu_token")));
                    }
                    if (cursor.getString(cursor.getColumnIndex("cbaiduname")) != null) {
                        userinfo.setCbaiduname(cursor.getString(cursor.getColumnIndex("cbaiduname")));
                    }
                    if (cursor.getString(cursor.getColumnIndex("cqq_token")) != null) {
                        userinfo.setCqq_token(cursor.getString(cursor.getColumnIndex("cqq_token")));
                    }
                    if (cursor.getString(cursor.getColumnIndex("cqqname")) != null) {
                        userinfo.setCqqname(cursor.getString(cursor.getColumnIndex("cqqname")));
                    }
                    if (cursor.getString(cursor.getColumnIndex("cemail")) != null) {
                        userinfo.setCemail(cursor.getString(cursor.getColumnIndex("cemail")));
                    }
                    if (cursor.getString(cursor.getColumnIndex("duedate")) != null) {
                        userinfo.setDuedate(cursor.getString(cursor.getColumnIndex("duedate")));
                    }
                    // The NULL test reads each bind flag as a string, but the value itself is then
                    // taken with getInt.
                    if (cursor.getString(cursor.getColumnIndex("isweibo_bind")) != null) {
                        userinfo.setIsweibo_bind(cursor.getInt(cursor.getColumnIndex("isweibo_bind")));
                    }
                    if (cursor.getString(cursor.getColumnIndex("isqq_bind")) != null) {
                        userinfo.setIsqq_bind(cursor.getInt(cursor.getColumnIndex("isqq_bind")));
                    }
                    if (cursor.getString(cursor.getColumnIndex("isbaidu_bind")) != null) {
                        userinfo.setIsbaidu_bind(cursor.getInt(cursor.getColumnIndex("isbaidu_bind")));
                    }
                    // Both sync times are copied without a NULL check, unlike the optional columns
                    // above.
                    userinfo.setLduedate_sync_time(cursor.getLong(cursor.getColumnIndex("lduedate_sync_time")));
                    userinfo.setLbasedue_sync_time(cursor.getLong(cursor.getColumnIndex("lbasedue_sync_time")));
                    // Runs only when at least one row was read; with no rows, this read-only
                    // transaction just ends.
                    db.setTransactionSuccessful();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                db.endTransaction();
                db.close();
            }
            return userinfo;
        }
    }

    /**
     * Updates, rather than inserts, twelve profile and binding columns of the row whose iadding_id
     * is userid. A missing row means nothing changes, and each null getter result is written as
     * NULL.
     */
    public void addUserInfobyid(UserInfo userinfo, int userid) {
        synchronized (dbOpenHelper) {
            if (db == null || !db.isOpen()) {
                db = dbOpenHelper.getWritableDatabase();
            }
            try {
                db.beginTransaction();
                String sql = "update userinfo set cnickname =?, cphone =?, cemail =?, cweibo_token =?, cweiboname=?, isweibo_bind=?, cqq_token=?, cqqname=?, isqq_bind=?, cbaidu_token=?, cbaiduname=?, isbaidu_bind=?  where iadding_id =?";
                db.execSQL(sql, new Object[]{userinfo.getCnickname(), userinfo.getCphone(), userinfo.getCemail(), userinfo.getCweibo_token(), userinfo.getCweiboname(), userinfo.getIsweibo_bind(), userinfo.getCqq_token(), userinfo.getCqqname(), userinfo.getIsqq_bind(), userinfo.getCbaidu_token(), userinfo.getCbaiduname(), userinfo.getIsbaidu_bind(), userid});
                db.setTransactionSuccessful();

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
                db.close();
            }
        }
    }

    /**
     * Changes only the three cqq_* and isqq_bind columns of one row, leaving the rest of the
     * account untouched.
     */
    public void updateQQBindInfobyid(UserInfo userinfo, int userid) {
        synchronized (dbOpenHelper) {
            if (db == null || !db.isOpen()) {
                db = dbOpenHelper.getWritableDatabase();
            }
            try {
                db.beginTransaction();
                String sql = "update userinfo set cqq_token=?, cqqname=?, isqq_bind=? where iadding_id =?";
                db.execSQL(sql, new Object[]{userinfo.getCqq_token(), userinfo.getCqqname(), userinfo.getIsqq_bind(), userid});
                db.setTransactionSuccessful();

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
                db.close();
            }
        }
    }

    /**
     * Same pattern as updateQQBindInfobyid, applied to the cbaidu_* and isbaidu_bind columns.
     */
    public void updateBDBindInfobyid(UserInfo userinfo, int userid) {
        synchronized (dbOpenHelper) {
            if (db == null || !db.isOpen()) {
                db = dbOpenHelper.getWritableDatabase();
            }
            try {
                db.beginTransaction();
                String sql = "update userinfo set  cbaidu_token=?, cbaiduname=?, isbaidu_bind=?  where iadding_id =?";
                db.execSQL(sql, new Object[]{userinfo.getCbaidu_token(), userinfo.getCbaiduname(), userinfo.getIsbaidu_bind(), userid});
                db.setTransactionSuccessful();

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
                db.close();
            }
        }
    }

    /**
     * Same pattern again, applied to the cweibo_* and isweibo_bind columns.
     */
    public void updateXLBindInfobyid(UserInfo userinfo, int userid) {
        synchronized (dbOpenHelper) {
            if (db == null || !db.isOpen()) {
                db = dbOpenHelper.getWritableDatabase();
            }
            try {
                db.beginTransaction();
                String sql = "update userinfo set cweibo_token =?, cweiboname=?, isweibo_bind=? where iadding_id =?";
                db.execSQL(sql, new Object[]{userinfo.getCweibo_token(), userinfo.getCweiboname(), userinfo.getIsweibo_bind(), userid});
                db.setTransactionSuccessful();

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
                db.close();
            }
        }
    }

    /**
     * True when a row with islogin = 1 exists and its iadding_id, read as text, is non-empty. A
     * NULL id counts as not logged in.
     */
    public boolean IsHasLogin() {
        boolean flag = false;
        synchronized (dbOpenHelper) {
            if (db == null || !db.isOpen()) {
                db = dbOpenHelper.getWritableDatabase();
            }

            Cursor cursor = null;
            try {
                db.beginTransaction();
                String sql = "select iadding_id from userinfo where islogin = 1 ";
                cursor = db.rawQuery(sql, null);
                if (cursor.moveToNext()) {
                    // Only the first matching row is examined.
                    if (cursor.getString(0) != null && cursor.getString(0).length() > 0) {
                        flag = true;
                    }
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                db.endTransaction();
                db.close();

            }
            return flag;
        }
    }


    // 更新用户中的预产期同步时间
    public void updateUserInfoDuedateSyncTime(Integer time) {
        synchronized (dbOpenHelper) {
            if (db == null || !db.isOpen()) {
                db = dbOpenHelper.getWritableDatabase();
            }

            try {
                db.beginTransaction();
                // Affects every row with islogin = 1; if no row is logged in, nothing changes.
                String sql = "update userinfo  set lduedate_sync_time = ? where  islogin = 1";
                db.execSQL(sql, new Object[]{time});
                db.setTransactionSuccessful();

            } catch (Exception e) {
                e.printStackTrace();

            } finally {
                db.endTransaction();
                db.close();

            }
        }
    }

    public void updateUserInfoBaseDueSyncTime(Integer time) {
        synchronized (dbOpenHelper) {
            if (db == null || !db.isOpen()) {
                db = dbOpenHelper.getWritableDatabase();
            }
            try {
                db.beginTransaction();
                // Same rule as updateUserInfoDuedateSyncTime, but for lbasedue_sync_time: only
                // rows with islogin = 1 are written.
                String sql = "update userinfo  set lbasedue_sync_time = ? where  islogin = 1";
                db.execSQL(sql, new Object[]{time});
                db.setTransactionSuccessful();

            } catch (Exception e) {
                e.printStackTrace();

            } finally {
                db.endTransaction();
                db.close();

            }
        }
    }

    public void updateUserInfoDueinfo(UserInfo userinfo) {
        synchronized (dbOpenHelper) {
            if (db == null || !db.isOpen()) {
                db = dbOpenHelper.getWritableDatabase();
            }
            try {
                db.beginTransaction();
                // duedate and imode change together, in one statement, on the logged-in rows only.
                String sql = "update userinfo  set duedate = ? ,imode = ? where  islogin = 1";
                db.execSQL(sql, new Object[]{userinfo.getDuedate(), userinfo.getImode()});
                db.setTransactionSuccessful();

            } catch (Exception e) {
                e.printStackTrace();

            } finally {
                db.endTransaction();
                db.close();

            }
        }
    }

    /**
     * True when any userinfo row has this iadding_id, whether logged in or not; islogin is not
     * examined.
     */
    public boolean isLoginedByid(int iadding_id) {
        synchronized (dbOpenHelper) {
            if (db == null || !db.isOpen()) {
                db = dbOpenHelper.getWritableDatabase();
            }

            boolean flag = false;
            db.beginTransaction();

            Cursor cursor = null;
            try {
                cursor = db.rawQuery("select * from userinfo where iadding_id=?", new String[]{String.valueOf(iadding_id)});
                if (cursor.moveToNext()) {
                    flag = true;
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                db.endTransaction();
                db.close();

            }
            return flag;
        }

    }

    /**
     * Loads every 'fm' row of fm_table. No ORDER BY is given, so the order is whatever SQLite
     * returns.
     */
    public ArrayList<Fm_Table_Pojo> findDatas() {
        ArrayList<Fm_Table_Pojo> dataInfos = new ArrayList<Fm_Table_Pojo>();
        synchronized (dbOpenHelper) {
            if (db == null || !db.isOpen()) {
                db = dbOpenHelper.getWritableDatabase();
            }

            Cursor cursor = null;
            try {
                db.beginTransaction();
                String sql = "select * from fm_table where fm_value  = 'fm';";
                cursor = db.rawQuery(sql, null);
                while (cursor.moveToNext()) {
                    Fm_Table_Pojo fm_Table_Pojo = new Fm_Table_Pojo();
                    fm_Table_Pojo.setFm_key(cursor.getLong(cursor.getColumnIndex("fm_key")));
                    fm_Table_Pojo.setFm_value(cursor.getString(cursor.getColumnIndex("fm_value")));
                    dataInfos.add(fm_Table_Pojo);
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
                cursor.close();
                db.close();
            }

        }
        return dataInfos;
    }

    public void saveUterineVo(UterineVo mUterineVo) {
        synchronized (dbOpenHelper) {
            if (db == null || !db.isOpen()) {
                db = dbOpenHelper.getWritableDatabase();
            }
            db.beginTransaction();
            try {
                String sql = "insert into  uterine (startTime,endTime,inte,dura,imei,def1,def2) values (?,?,?,?,?,?,?)";
                // startTime is bound as its decimal string and the other fields as their own
                // types. No id is supplied; findUterineVo and findUterineVos order by that id.
                db.execSQL(sql, new Object[]{String.valueOf(mUterineVo.getStartTime()), mUterineVo.getEndTime(), mUterineVo.getInte(), mUterineVo.getDura(), mUterineVo.getIMEI(), mUterineVo.getDef1(), mUterineVo.getDef2()});
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
                db.close();
            }

        }
    }

    /**
     * Returns the uterine row with the highest id, or an empty UterineVo when the table has none.
     */
    public UterineVo findUterineVo() {
        UterineVo mVo = new UterineVo();
        synchronized (dbOpenHelper) {
            if (db == null || !db.isOpen()) {
                db = dbOpenHelper.getWritableDatabase();
            }
            db.beginTransaction();
            Cursor cursor = null;
            try {

                String sql = "select * from uterine order by id desc ";
                cursor = db.rawQuery(sql,null);
                if(cursor.moveToNext()){
                    mVo.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    mVo.setStartTime(cursor.getLong(cursor.getColumnIndex("startTime")));
                    mVo.setEndTime(cursor.getLong(cursor.getColumnIndex("endTime")));
                    mVo.setInte(cursor.getString(cursor.getColumnIndex("inte")));
                    mVo.setDura(cursor.getString(cursor.getColumnIndex("dura")));
                    mVo.setIMEI(cursor.getString(cursor.getColumnIndex("IMEI")));
                    // def1 and def2 are copied only when not NULL, so the VO keeps its initial
                    // values otherwise.
                    if(cursor.getString(cursor.getColumnIndex("def1")) !=null){
                        mVo.setDef1(cursor.getString(cursor.getColumnIndex("def1")));
                    }
                    if(cursor.getString(cursor.getColumnIndex("def2"))!=null){
                        mVo.setDef2(cursor.getString(cursor.getColumnIndex("def2")));
                    }
                }

                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
                db.endTransaction();
                db.close();
            }


        }
        return mVo;
    }

    /**
     * Returns all uterine rows, highest id first. Unlike findUterineVo, def1 and def2 are not read
     * here.
     */
    public ArrayList<UterineVo> findUterineVos() {
        ArrayList<UterineVo> mVos = new ArrayList<UterineVo>();
        synchronized (dbOpenHelper) {
            if (db == null || !db.isOpen()) {
                db = dbOpenHelper.getWritableDatabase();
            }
            db.beginTransaction();
            Cursor cursor = null;
            try {

                String sql = "select * from uterine order by id desc ";
                cursor = db.rawQuery(sql,null);
                while(cursor.moveToNext()){
                    UterineVo mVo = new UterineVo();
                    mVo.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    mVo.setStartTime(cursor.getLong(cursor.getColumnIndex("startTime")));
                    mVo.setEndTime(cursor.getLong(cursor.getColumnIndex("endTime")));
                    mVo.setInte(cursor.getString(cursor.getColumnIndex("inte")));
                    mVo.setDura(cursor.getString(cursor.getColumnIndex("dura")));
                    mVo.setIMEI(cursor.getString(cursor.getColumnIndex("IMEI")));
                    mVos.add(mVo);
                }

                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
                db.endTransaction();
                db.close();
            }


        }
        return mVos;
    }

    public void deleteUterineVoByid(String string) {
        synchronized (dbOpenHelper) {
            if (db == null || !db.isOpen()) {
                db = dbOpenHelper.getWritableDatabase();
            }
            db.beginTransaction();
            try {

                String sql = "delete  from uterine where id = ? ";
                // The id string is parsed inside the try, so a non-numeric id such as "abc" throws
                // NumberFormatException, is caught, and deletes nothing.
                db.execSQL(sql,new Object[]{Integer.valueOf(string)});
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
                db.close();
            }


        }
    }

    /**
     * Expects JSON text with fields "key" and "value". Bad JSON or a missing field throws
     * JSONException before any write, and the exception is caught.
     */
    public void saveRecord(String recordJson) {
        synchronized (dbOpenHelper) {
            if (db == null || !db.isOpen()) {
                db = dbOpenHelper.getWritableDatabase();
            }
            db.beginTransaction();

            Cursor cursor = null;
            try {
                String selectSql = "select * from jsrecord where key = ? ";

                JSONObject mObject = new JSONObject(recordJson);
                String key = mObject.getString("key");
                String value = mObject.getString("value");

                String sqlInsert = "insert into  jsrecord (key,value) values (?,?)";
                String updateSql = "update jsrecord set value = ? where key = ? ";

                cursor = db.rawQuery(selectSql, new String[]{key});

                // Upsert by key: an existing row gets the new value and a missing one is inserted.
                // Both cases happen inside the same transaction as the lookup.
                if(cursor.moveToNext()){
                    db.execSQL(updateSql,new Object[]{value,key});
                }else{
                    db.execSQL(sqlInsert,new Object[]{key,value});
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                db.endTransaction();
                db.close();
            }


        }
    }

    public void deleteRecord(String params) {
        synchronized (dbOpenHelper) {
            if (db == null || !db.isOpen()) {
                db = dbOpenHelper.getWritableDatabase();
            }
            db.beginTransaction();


            try {
                // An absent key deletes nothing and is not reported to the caller.
                String sql = "delete from jsrecord where key = ? ";

                db.execSQL(sql,new Object[]{params});

                db.setTransactionSuccessful();

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
                db.close();
            }


        }
    }

    public String findRecordByKey(String mKey) {

        // Stays empty when no row matches mKey or the query fails.
        String result = "";
        synchronized (dbOpenHelper) {
            if (db == null || !db.isOpen()) {
                db = dbOpenHelper.getWritableDatabase();
            }
            db.beginTransaction();

            Cursor cursor = null;
            try {
                String sql = "select value from jsrecord where key = ? ";
                cursor = db.rawQuery(sql, new String[]{mKey});

                if(cursor.moveToNext()){
                    // Column 0 is value, the only column the query selects.
                    result = cursor.getString(0);
                }

                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
                db.endTransaction();
                db.close();
            }


        }
        return result;
    }


}
