/*
 * Reads contacts and call records from the phone's providers and from copied SQLite files, and
 * writes recovered call records back. readDeletedContacts looks up the name and phone mimetype ids
 * in a contacts database, finds raw_contacts rows flagged deleted and rebuilds a Contact from each
 * one's data rows. recoverCallLogs drops scanned CallEntity objects whose dates match live rows in
 * a calls table, fills in missing names from the live contact list and leaves the survivors in the
 * caller's list; insertCallLogs then writes chosen entries to the CallLog provider. Every method
 * is static and opens and closes its own cursors and Database.
 */
package cn.eltalix.datarecovery.recovery;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;

import cn.eltalix.datarecovery.jni.CallEntity;
import cn.eltalix.datarecovery.model.CallTreeElement;
import cn.eltalix.datarecovery.model.Contact;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * 数据恢复类
 *
 */
public class DataRestorer {

    /**
     * 从contacts2.db中获取mimeTypeId
     */
    private static int getMimeTypeId(Database database, String mimeType) {
        // -1 means the mimetype was not found; readDeletedContacts treats that as failure and
        // returns null.
        int index = -1;
        Cursor cursor = database.query("select * from mimetypes where mimetype=?", new String[]{mimeType});
        //若该表数据有效
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            // Only the first matching row is used.
            index = cursor.getInt(cursor.getColumnIndex("_id"));
        }
        cursor.close();
        return index;
    }

    /**
     * 获取一个联系人对象
     */
    private static Contact readContact(Database database, int rawContactId, int mimeTypeId_name, int mimeTypeId_phone) {
        // Stays null when the raw contact has no data rows, and the caller skips null.
        Contact contact = null;
        //根据raw_id 查询contacts2所有属性(有效属性)
        Cursor cursor = database.query("SELECT * FROM DATA WHERE raw_contact_id=?", new String[]{String.valueOf(rawContactId)});
        if (cursor != null && cursor.getCount() > 0) {
            //初始化
            contact = new Contact();
            // Rows of other mimetypes are ignored; if several name or phone rows exist, the last
            // one read wins.
            while (cursor.moveToNext()) {
                int mimeTypeId = cursor.getInt(cursor.getColumnIndex("mimetype_id"));
                //为当前联系人对象设置名字
                if (mimeTypeId == mimeTypeId_name) {
                    String name = cursor.getString(cursor.getColumnIndex("data1"));
                    contact.setName(name);
                    //为当前对象设置电话
                } else if (mimeTypeId == mimeTypeId_phone) {
                    String number = cursor.getString(cursor.getColumnIndex("data1"));
                    contact.setNumber(number);
                }
            }
        }
        cursor.close();
        return contact;
    }

    /**
     * 手机正常通讯录
     */
    public static ArrayList readContacts(Context context) {
        // Builds one Contact per live contact id by querying that contact's data sub-URI and
        // picking out the name and phone rows.
        ContentResolver resolver = context.getContentResolver();
        //1.从联系人表中获取Id
        Cursor cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI, new String[]{"_id"}, null, null, null);
        //存储所有联系人对象
        ArrayList contacts = new ArrayList();
        //2.根据Id获取data表中的一个联系人的信息
        while (cursor.moveToNext()) {
            //2.1获取一个联系人Id
            int contact_id = cursor.getInt(0);
            //2.2 获取该联系人对应的data数据
            Cursor dataCursor = resolver.query(Uri.parse(ContactsContract.Contacts.CONTENT_URI + "/" + contact_id + "/data"), new String[]{"mimetype", "data1"}, null, null, null);
            //根据上面的数据，创建一个联系人对象
            Contact contact = new Contact();
            //2.3 根据数据类型取得联系人的详细信息
            while (dataCursor.moveToNext()) {
                String data = dataCursor.getString(dataCursor.getColumnIndex("data1"));
                String type = dataCursor.getString(dataCursor.getColumnIndex("mimetype"));
                //联系人姓名
                if ("vnd.android.cursor.item/name".equals(type)) {
                    contact.setName(data);
                    //通讯信箱
                } else if ("vnd.android.cursor.item/email_v2".equals(type)) {
                    // Email rows are recognised but nothing is stored.
                    ;
                    //电话
                } else if ("vnd.android.cursor.item/phone_v2".equals(type)) {
                    contact.setNumber(data);
                }
            }
            //添加联系人到集合
            dataCursor.close();
            String number = contact.getNumber();
            // Contacts without a phone number are dropped; one without a name takes its number as
            // the name.
            if (number != null && !"".equals(number)) {
                String name = contact.getName();
                //如果用户没有设置联系人名称
                if (name == null || "".equals(name)) {
                    //用手机号码替代用户名
                    contact.setName(contact.getNumber());
                }
                contacts.add(contact);
            }

        }
        cursor.close();
        return contacts;
    }

    /**
     * 手机已删除的联系人
     */
    public static ArrayList readDeletedContacts(String path) {
        // Returns null rather than an empty list for a missing path, unknown mimetypes or no
        // deleted rows, so callers must check for null.
        if (path == null || "".equals(path)) {
            return null;
        }
        Database database = new Database(path);
        //1.查询所有为name的mimetype_id 2.查询所有电话电话的mimetype_id
        int mimeTypeId_name = getMimeTypeId(database, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);//"vnd.android.cursor.item/name";
        // Mimetype ids are specific to each database, so they are looked up before matching data
        // rows.
        int mimeTypeId_phone = getMimeTypeId(database, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);//"vnd.android.cursor.item/phone_v2";

        //2.1查找所有已删除的联系人ID
        List raw_contact_ids = queryDeletedRawContactIds(database);

        //异常处理
        if (mimeTypeId_name == -1 || mimeTypeId_phone == -1) {
            // The deleted-id query has already run, so the Database is closed on every early
            // return.
            database.close();
            return null;
        }

        // queryDeletedRawContactIds returns null when no row is flagged deleted.
        if (raw_contact_ids == null || raw_contact_ids.size() == 0) {
            database.close();
            return null;
        }

        //2.遍历所有已删除联系人的raw_contact_id，分别取得相应的联系人信息
        ArrayList arrayList = new ArrayList();

        Iterator iterator = raw_contact_ids.iterator();

        while (iterator.hasNext()) {
            // Unboxes the Integer ids added in queryDeletedRawContactIds.
            int id = (int) iterator.next();
            //调用联系人查询方法
            Contact contact = readContact(database, id, mimeTypeId_name, mimeTypeId_phone);

            if (contact != null) {
                String name = contact.getName();
                String number = contact.getNumber();
                // Same rule as readContacts: keep only contacts with a number, and use the number
                // as the name when the name is missing.
                if (number != null && !"".equals(number)) {
                    if (name == null || "".equals(name)) {
                        name = number;
                        contact.setName(name);
                    }
                    arrayList.add(contact);
                }
            }
        }

        database.close();
        return arrayList;
    }

    /**
     * Returns the _id of every raw_contacts row with deleted = 1, or null instead of an empty list
     * when there is none.
     */
    private static List queryDeletedRawContactIds(Database database) {
        //deleted = int 1代表已经被删除,默认为0
        Cursor cursor = database.query("SELECT * FROM raw_contacts WHERE deleted=?", new String[]{String.valueOf(1)});
        if (cursor.getCount() <= 0) {
            cursor.close();
            return null;
        }
        ArrayList raw_contact_ids = new ArrayList();
        while (cursor.moveToNext()) {
            int id = cursor.getInt(cursor.getColumnIndex("_id"));
            raw_contact_ids.add(id);
        }
        cursor.close();
        return raw_contact_ids;
    }

    /**
     * 恢复通话记录
     *
     * @param callEntities 扫描提取出来的通话记录集合
     * @param path         Database的路径
     */
    public static void recoverCallLogs(ArrayList callEntities, String path, Context context) {
        //从数据库中获取所有未删除通话记录的日期
        HashSet dateSet = readCallDates(context, path);
        //通过HashSet去除重复元素
        HashSet entitySet = new HashSet();
        // Copying into a HashSet drops duplicates according to CallEntity's equals and hashCode,
        // and the original order is lost.
        entitySet.addAll(callEntities);
        Iterator iterator = entitySet.iterator();
        // The caller's list is cleared and refilled, so it serves as both input and output.
        callEntities.clear();
        // Live contacts are read once and reused for every entity.
        ArrayList contacts = readContacts(context);

        while (iterator.hasNext()) {
            CallEntity callEntity = (CallEntity) iterator.next();
            long date = callEntity.getDate();
            //通话记录未被删除，剔除
            if (dateSet.contains(date)) {
                // An entity whose date exactly matches a live row in the calls table counts as not
                // deleted and is removed; dates are compared to the millisecond and nothing else
                // is matched.
                iterator.remove();
            } else {
                //更新姓名数据,如果记录中姓名为空
                String name = callEntity.getName();
                // Only entities without a name are filled; when several contacts have the exact
                // same number, the last one with a non-null name wins.
                if (name == null || "".equals(name)) {
                    Iterator contactIterator = contacts.iterator();
                    while (contactIterator.hasNext()) {
                        Contact contact = (Contact) contactIterator.next();
                        if (contact.getNumber() != null) {
                            if (contact.getNumber().equals(callEntity.getNumber())) {
                                if (contact.getName() != null) {
                                    callEntity.setName(contact.getName());
                                }
                            }

                        }
                    }

                }
                //为callEntities装填剩余的有效数据
                callEntities.add(callEntity);
            }
        }

    }

    /**
     * Accepts times strictly after the start of the fixed cutoff day parsed below, in the default
     * time zone, and no later than now; a parse failure returns false.
     */
    public static boolean isValidDate(long datetime) {
        // Read before parsing, so the upper bound is the moment of the call.
        long currentTime = System.currentTimeMillis();
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date date = sdf.parse("2010-01-01");
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            // e.g. 0 or a timestamp in the future returns false.
            return (datetime > cal.getTimeInMillis() && datetime <= currentTime);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 恢复至手机通话记录
     */
    private static boolean insertCallLog(Context context, CallEntity callEntity) {
        // Only number, duration, date and type are written; other CallLog columns are left to the
        // provider.
        ContentValues values = new ContentValues();
        values.put("number", callEntity.getNumber());//电话
        values.put("duration", callEntity.getDuration());//持续时间

        // An implausible date such as 0 is replaced with the current time so the entry is still
        // inserted.
        if (isValidDate(callEntity.getDate())) {
            values.put("date", callEntity.getDate());//日期
        } else {
            values.put("date", System.currentTimeMillis());//日期
        }

        //设置类型
        long type = callEntity.getType();
        // Any type other than outgoing, incoming or missed is stored as missed.
        if (type == CallLog.Calls.OUTGOING_TYPE || type == CallLog.Calls.INCOMING_TYPE || type == CallLog.Calls.MISSED_TYPE) {
            values.put("type", type);//类型
        } else {
            values.put("type", (long) CallLog.Calls.MISSED_TYPE);//错过的通话类型
        }

        //判断WRITE_CALL_LOG是否开启
        if (context.checkSelfPermission("android.permission.WRITE_CALL_LOG") != PackageManager.PERMISSION_GRANTED) {
        }

        // insert returns null when the provider rejects the row, which the caller sees as false.
        Uri uri = context.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
        if (uri == null || "".equals(uri)) {
            return false;
        }

        return true;
    }

    /**
     * 将扫描到的记录插入到手机中
     */
    public static ArrayList insertCallLogs(ArrayList callTreeElements, Context context) {
        // Only entities whose insert produced a Uri are returned, so the result may be shorter
        // than the input and keeps its order.
        ArrayList<CallEntity> recoveredCallEntity=new ArrayList<>();
        // The raw list is cast, so every element must be a CallTreeElement.
        for (CallTreeElement e : (ArrayList<CallTreeElement>) callTreeElements) {
            if (insertCallLog(context, e.getCallEntity())) {
                recoveredCallEntity.add(e.getCallEntity());
            }
        }
        return recoveredCallEntity;
    }

    /**
     * 判断该联系人是否存在
     */
    public static boolean containsContact(Contact contact, ArrayList contacts) {
        // Linear scan using Contact.equals, so a contact with a null name or number only matches
        // its own instance.
        boolean isContained = false;
        Iterator iterator = contacts.iterator();
        while (iterator.hasNext()) {
            Contact c = (Contact) iterator.next();
            if (contact.equals(c)) {
                isContained = true;
                break;
            }
        }
        return isContained;
    }

    /**
     * 读取通话记录中所有的数据日期
     */
    private static HashSet readCallDates(Context context, String path) {
        // Collects the dates of rows not marked deleted; recoverCallLogs treats entities with
        // these dates as still present on the phone.
        HashSet dateSet = new HashSet();
        //READ_CALL_LOG 权限是否开启
        if (context.checkSelfPermission("android.permission.READ_CALL_LOG") != PackageManager.PERMISSION_GRANTED) {
        }
        Database database = new Database(path);
        // Reads every row of the calls table in the copied database at path.
        Cursor cursor = database.query("select * from calls", null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                long date = cursor.getLong(cursor.getColumnIndex("date"));
                // If reading mark_deleted fails, the row is counted as live and its date is kept.
                try {
                    //mark_delete :0 false  1 true
                    int markDeleted = cursor.getInt(cursor.getColumnIndex("mark_deleted"));
                    if (markDeleted == 0) {
                        dateSet.add(date);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    dateSet.add(date);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        database.close();
        return dateSet;
    }
}
