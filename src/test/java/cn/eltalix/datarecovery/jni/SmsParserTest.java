/*
 * Checks SmsParser directly on databases made by TestDatabases. getSms must return both live and
 * deleted messages, and getContacts must recover a wiped call. Either method must return a message
 * instead of null when the database is missing, unreadable or lacks its table. Each call gets the
 * folder, with the file named mmssms.db or contacts2.db inside it.
 */
package cn.eltalix.datarecovery.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import cn.eltalix.datarecovery.TestDatabases;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class SmsParserTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void getSmsFindsLiveAndDeletedMessages() throws Exception {
        SQLiteDatabase db = TestDatabases.create(new File(folder.getRoot(), "mmssms.db"), TestDatabases.SMS_TABLE);
        TestDatabases.insertSms(db, "10086", 1600000000000L, 1, "您的话费余额为10元");
        // The emoji lies outside the Basic Multilingual Plane, so this checks that such text
        // decodes intact from the file.
        long second = TestDatabases.insertSms(db, "13800138000", 1600000100000L, 2, "明天见 😀");
        TestDatabases.insertSms(db, "10086", 1600000200000L, 1, "流量已用完");
        long fourth = TestDatabases.insertSms(db, "13800138000", 1600000300000L, 1, "好的");
        //第二条删除后成为空闲块, 第四条(最后插入)删除后并入空隙
        db.delete("sms", "_id=?", new String[]{String.valueOf(second)});
        db.delete("sms", "_id=?", new String[]{String.valueOf(fourth)});
        db.close();

        ArrayList results = new ArrayList();
        // null means the scan succeeded. results then holds SMSEntity objects.
        assertNull(new SmsParser().getSms(folder.getRoot().getPath(), results, SMSEntity.class));
        HashSet found = new HashSet();
        // Results are compared as a set of joined strings, so their order and any repeated copies
        // of one message do not matter.
        for (Object o : results) {
            SMSEntity sms = (SMSEntity) o;
            found.add(sms.getAddress() + "|" + sms.getDate() + "|" + sms.getType() + "|" + sms.getBody());
        }
        // All four must come back, including the two deleted ones.
        assertEquals(new HashSet(Arrays.asList(
                "10086|1600000000000|1|您的话费余额为10元",
                "13800138000|1600000100000|2|明天见 😀",
                "10086|1600000200000|1|流量已用完",
                "13800138000|1600000300000|1|好的")), found);
    }

    @Test
    public void getContactsFindsDeletedCall() {
        SQLiteDatabase db = TestDatabases.create(new File(folder.getRoot(), "contacts2.db"), TestDatabases.CALLS_TABLE);
        TestDatabases.insertCall(db, "10086", 1600000000000L, 60, 1, "客服", 0);
        // This row is wiped from the file. Its null name must come back as null, not as text.
        long deleted = TestDatabases.insertCall(db, "13900139000", 1600000500000L, 3725, 2, null, 0);
        db.delete("calls", "_id=?", new String[]{String.valueOf(deleted)});
        db.close();

        ArrayList results = new ArrayList();
        assertNull(new SmsParser().getContacts(folder.getRoot().getPath(), results, CallEntity.class));
        boolean found = false;
        for (Object o : results) {
            CallEntity call = (CallEntity) o;
            // One matching record is enough. The list may also hold other records.
            found |= "13900139000".equals(call.getNumber()) && call.getDate() == 1600000500000L
                    && call.getDuration() == 3725 && call.getType() == 2 && call.getName() == null;
        }
        // On failure, the message lists everything found, through CallEntity.toString.
        assertTrue(results.toString(), found);
    }

    @Test
    public void unreadableDatabasesGiveMessage() throws Exception {
        ArrayList results = new ArrayList();
        //没有数据库文件
        assertNotNull(new SmsParser().getSms(folder.getRoot().getPath(), results, SMSEntity.class));
        //不是SQLite数据库
        FileOutputStream out = new FileOutputStream(new File(folder.getRoot(), "mmssms.db"));
        out.write(new byte[4096]);
        out.close();
        assertNotNull(new SmsParser().getSms(folder.getRoot().getPath(), results, SMSEntity.class));
        //没有calls表
        TestDatabases.create(new File(folder.getRoot(), "contacts2.db"), "CREATE TABLE sms (_id INTEGER PRIMARY KEY)").close();
        assertNotNull(new SmsParser().getContacts(folder.getRoot().getPath(), results, CallEntity.class));
        // results is shared by all three calls, so size 0 shows that none of the failures added
        // records.
        assertEquals(0, results.size());
    }
}
