/*
 * Builds SQLite files with the phone's sms and calls table layouts, so tests can feed them to the
 * scanner and the activity. create makes the parent folders, opens or creates the file, switches
 * secure_delete off and runs the given CREATE TABLE. The insert helpers fill only the columns the
 * entities read and return the new row id, which tests then pass to delete.
 */
package cn.eltalix.datarecovery;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/**
 * 测试用的手机数据库: 按手机上的表结构建库, 关闭secure_delete, 删除的数据留在文件中
 */
public class TestDatabases {

    public static final String SMS_TABLE = "CREATE TABLE sms (_id INTEGER PRIMARY KEY,thread_id INTEGER,address TEXT,"
            + "person INTEGER,date INTEGER,date_sent INTEGER DEFAULT 0,protocol INTEGER,read INTEGER DEFAULT 0,"
            + "status INTEGER DEFAULT -1,type INTEGER,reply_path_present INTEGER,subject TEXT,body TEXT,service_center TEXT,"
            + "locked INTEGER DEFAULT 0,sub_id INTEGER DEFAULT -1,error_code INTEGER DEFAULT 0,creator TEXT,seen INTEGER DEFAULT 0)";

    public static final String CALLS_TABLE = "CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT,number TEXT,"
            + "presentation INTEGER NOT NULL DEFAULT 1,date INTEGER,duration INTEGER,type INTEGER,new INTEGER,name TEXT,"
            + "numbertype INTEGER,numberlabel TEXT,countryiso TEXT,is_read INTEGER,mark_deleted INTEGER DEFAULT 0)";

    public static SQLiteDatabase create(File file, String table) {
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        // This must run before rows are written and deleted. With secure_delete off, SQLite does
        // not zero the bytes of deleted rows, which is what the recovery tests depend on.
        DatabaseUtils.stringForQuery(db, "PRAGMA secure_delete=0", null);
        db.execSQL(table);
        return db;
    }

    public static long insertSms(SQLiteDatabase db, String address, long date, long type, String body) {
        ContentValues values = new ContentValues();
        // The address hash masked to 0..255 gives every message of one address the same thread_id.
        values.put("thread_id", address.hashCode() & 0xff);
        values.put("address", address);
        values.put("date", date);
        values.put("type", type);
        values.put("body", body);
        // Returns the new row id, or -1 if the insert fails.
        return db.insert("sms", null, values);
    }

    public static long insertCall(SQLiteDatabase db, String number, long date, long duration, long type, String name, int markDeleted) {
        ContentValues values = new ContentValues();
        values.put("number", number);
        values.put("date", date);
        values.put("duration", duration);
        values.put("type", type);
        values.put("name", name);
        // markDeleted is stored as given. Tests use 1 for a call that is flagged while its row
        // stays live, and 0 otherwise.
        values.put("mark_deleted", markDeleted);
        return db.insert("calls", null, values);
    }
}
