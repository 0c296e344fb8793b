/*
 * Opens the file read-only. query hands raw SQL and bound arguments to rawQuery, and the caller
 * closes each cursor and then calls close.
 */
package cn.eltalix.datarecovery.recovery;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * 以只读方式打开拷贝出来的数据库文件
 */
class Database {

    private SQLiteDatabase db;

    Database(String path) {
        db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
    }

    Cursor query(String sql, String[] args) {
        return db.rawQuery(sql, args);
    }

    void close() {
        db.close();
    }
}
