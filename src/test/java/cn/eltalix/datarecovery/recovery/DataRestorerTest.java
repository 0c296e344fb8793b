/*
 * Tests DataRestorer under Robolectric, with PhoneProvider registered for the contacts and
 * call_log authorities in place of the system providers. recoverCalls builds a contacts2.db, adds
 * one phone contact, scans the folder with SmsParser and passes the records to recoverCallLogs.
 * The tests then check which calls remain and their names, and what insertCallLogs writes to the
 * call log. They also check how readDeletedContacts pairs names with numbers, and how
 * containsContact compares contacts.
 */
package cn.eltalix.datarecovery.recovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;

import cn.eltalix.datarecovery.TestDatabases;
import cn.eltalix.datarecovery.jni.CallEntity;
import cn.eltalix.datarecovery.jni.SmsParser;
import cn.eltalix.datarecovery.model.CallTreeElement;
import cn.eltalix.datarecovery.model.Contact;
import cn.eltalix.datarecovery.stubs.PhoneProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class DataRestorerTest {

    /**
     * These equal the ContactsContract item types for a structured name row and a phone row. They
     * are kept as plain strings so the stub and the hand-built mimetypes table store the same
     * text.
     */
    private static final String NAME = "vnd.android.cursor.item/name";
    private static final String PHONE = "vnd.android.cursor.item/phone_v2";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Context context;
    private String path;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Both authorities are served by PhoneProvider, so DataRestorer's contact lookups and its
        // call log writes land in the stub.
        Robolectric.setupContentProvider(PhoneProvider.class, "com.android.contacts");
        Robolectric.setupContentProvider(PhoneProvider.class, "call_log");
        path = new File(folder.getRoot(), "contacts2.db").getPath();
    }

    /**
     * Takes alternating key and value arguments, so pairs must have an even length. Every value is
     * stored as a String, and SQLite's INTEGER affinity turns numeric text such as "5" back into
     * the integer 5.
     */
    private static ContentValues values(Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        return values;
    }

    /** 通话记录: 一条未删除, 一条mark_deleted=1, 一条被彻底删除; 扫描后恢复 */
    private ArrayList recoverCalls() {
        SQLiteDatabase db = TestDatabases.create(new File(path), TestDatabases.CALLS_TABLE);
        TestDatabases.insertCall(db, "10086", 1600000000000L, 60, CallLog.Calls.INCOMING_TYPE, "客服", 0);
        TestDatabases.insertCall(db, "13800138000", 1600000100000L, 125, CallLog.Calls.OUTGOING_TYPE, null, 1);
        // This call gets an unknown type, 9, and an old date, and its row is then deleted. It
        // exists only as freed bytes for the scan to find.
        long deleted = TestDatabases.insertCall(db, "13900139000", 1200000000000L, 30, 9, "李四", 0);
        db.delete("calls", "_id=?", new String[]{String.valueOf(deleted)});
        db.close();
        //手机通讯录中的联系人
        ContentResolver resolver = context.getContentResolver();
        // The new contact's row id becomes contact_id for one name row and one phone row.
        Uri contact = resolver.insert(ContactsContract.Contacts.CONTENT_URI, new ContentValues());
        String id = contact.getLastPathSegment();
        resolver.insert(Uri.parse("content://com.android.contacts/data"), values("contact_id", id, "mimetype", NAME, "data1", "张三"));
        resolver.insert(Uri.parse("content://com.android.contacts/data"), values("contact_id", id, "mimetype", PHONE, "data1", "13800138000"));

        ArrayList calls = new ArrayList();
        // The parser takes the folder, but recoverCallLogs below takes the database file path. The
        // list is edited in place.
        new SmsParser().getContacts(folder.getRoot().getPath(), calls, CallEntity.class);
        DataRestorer.recoverCallLogs(calls, path, context);
        return calls;
    }

    @Test
    public void recoverCallLogsKeepsDeletedCallsOnceWithContactNames() {
        ArrayList calls = recoverCalls();
        HashMap names = new HashMap();
        for (Object o : calls) {
            CallEntity call = (CallEntity) o;
            names.put(call.getNumber(), call.getName());
        }
        // The live call is dropped. The flagged call and the wiped call each stay once.
        assertEquals(2, calls.size());
        // The flagged call had no name in its row, so it takes the name of the phone contact whose
        // number matches.
        assertEquals("张三", names.get("13800138000"));
        // The wiped call keeps the name stored in its own row.
        assertEquals("李四", names.get("13900139000"));
    }

    @Test
    public void insertCallLogsWritesToPhoneCallLog() {
        ArrayList elements = new ArrayList();
        for (Object o : recoverCalls()) {
            elements.add(new CallTreeElement(0, new ArrayList(), (CallEntity) o, false, 0, 0, 0, true));
        }
        // Taken before the insert, so a date that is replaced by the current time must be at least
        // this value.
        long before = System.currentTimeMillis();
        assertEquals(2, DataRestorer.insertCallLogs(elements, context).size());

        Cursor cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                new String[]{"number", "duration", "date", "type"}, null, null, "number");
        assertEquals(2, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("13800138000", cursor.getString(0));
        assertEquals(125, cursor.getLong(1));
        assertEquals(1600000100000L, cursor.getLong(2));
        assertEquals(CallLog.Calls.OUTGOING_TYPE, cursor.getInt(3));
        //2010年以前的日期换为当前时间, 未知类型记为未接来电
        cursor.moveToNext();
        assertEquals("13900139000", cursor.getString(0));
        assertEquals(30, cursor.getLong(1));
        assertTrue(cursor.getLong(2) >= before);
        assertEquals(CallLog.Calls.MISSED_TYPE, cursor.getInt(3));
        cursor.close();
    }

    @Test
    public void readDeletedContactsFindsDeletedOnes() {
        assertNull(DataRestorer.readDeletedContacts(""));

        // A minimal contacts2 layout. mimetypes maps ids to type strings, raw_contacts carries the
        // deleted flag, and data holds one data1 value per row for each raw contact.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(path), null);
        db.execSQL("CREATE TABLE mimetypes (_id INTEGER PRIMARY KEY AUTOINCREMENT,mimetype TEXT NOT NULL)");
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,deleted INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,mimetype_id INTEGER NOT NULL,"
                + "raw_contact_id INTEGER NOT NULL,data1 TEXT)");
        // Explicit ids let the data rows below point at each type through mimetype_id.
        db.insert("mimetypes", null, values("_id", 5, "mimetype", PHONE));
        db.insert("mimetypes", null, values("_id", 7, "mimetype", NAME));
        db.insert("raw_contacts", null, values("_id", 1, "deleted", 0));
        db.insert("raw_contacts", null, values("_id", 2, "deleted", 1));
        db.insert("raw_contacts", null, values("_id", 3, "deleted", 1));
        db.insert("data", null, values("raw_contact_id", 1, "mimetype_id", 7, "data1", "王五"));
        db.insert("data", null, values("raw_contact_id", 1, "mimetype_id", 5, "data1", "13700137000"));
        db.insert("data", null, values("raw_contact_id", 2, "mimetype_id", 7, "data1", "赵六"));
        db.insert("data", null, values("raw_contact_id", 2, "mimetype_id", 5, "data1", "13600136000"));
        // Raw contact 3 is deleted and has only a phone row, with no name row.
        db.insert("data", null, values("raw_contact_id", 3, "mimetype_id", 5, "data1", "13500135000"));
        db.close();

        HashSet found = new HashSet();
        for (Object o : DataRestorer.readDeletedContacts(path)) {
            found.add(o.toString());
        }
        // Only deleted raw contacts 2 and 3 appear, as name:number. Contact 3 has no name row, so
        // its number also stands in for the name.
        assertEquals(new HashSet(Arrays.asList("赵六:13600136000", "13500135000:13500135000")), found);
    }

    @Test
    public void containsContactComparesNameAndNumber() {
        Contact a = new Contact();
        a.setName("张三");
        a.setNumber("13800138000");
        Contact b = new Contact();
        b.setName("张三");
        b.setNumber("13800138000");
        Contact c = new Contact();
        c.setName("张三");
        c.setNumber("13900139000");
        // The list holds a only. b is a separate object with the same name and number, so a match
        // means the comparison is by value. c shares the name but not the number.
        ArrayList contacts = new ArrayList(Arrays.asList(a));
        assertTrue(DataRestorer.containsContact(b, contacts));
        assertFalse(DataRestorer.containsContact(c, contacts));
    }
}
