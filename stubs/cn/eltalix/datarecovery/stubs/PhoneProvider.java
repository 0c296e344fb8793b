/*
 * Serves the contacts, data and calls tables from one in-memory SQLite database.
 */
package cn.eltalix.datarecovery.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.List;

/**
 * 测试用替身: 代替手机系统的联系人提供者(com.android.contacts)与通话记录提供者(call_log),
 * Robolectric中没有这两个系统应用. 数据存在内存中的SQLite数据库里, 只做DataRestorer与测试用到的:
 * 查询 contacts, contacts/<id>/data; 插入与查询 contacts, data, calls.
 */
public class PhoneProvider extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT, data1 TEXT)");
        db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, date INTEGER, duration INTEGER, type INTEGER, name TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List segments = uri.getPathSegments();
        //contacts/<id>/data: 该联系人的数据
        if (segments.size() == 3 && "data".equals(segments.get(2))) {
            return db.query("data", projection, "contact_id=?", new String[]{(String) segments.get(1)}, null, null, sortOrder);
        }
        return db.query((String) segments.get(0), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insert(uri.getPathSegments().get(0), "_id", values);
        return id == -1 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * In this stub, delete changes nothing and returns 0, whereas the system contacts and call log
     * providers remove matching rows.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
