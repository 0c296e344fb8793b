/*
 * Robolectric tests that run MainActivity on database files built in a temporary folder, passing
 * each file's path through the path extra. start waits until the copy's result has been handled.
 * The success test checks grouping, recovery of a deleted row, and the three checkbox states. The
 * error test checks that each copy failure shows its toast and leaves the list without an adapter.
 */
package cn.eltalix.datarecovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.eltalix.datarecovery.adapter.SmsExpandableAdapter;
import cn.eltalix.datarecovery.jni.SMSEntity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** 启动页面, 等拷贝线程发出结果后处理主线程消息 */
    private MainActivity start(String path) throws Exception {
        // setup() runs onCreate, which starts the copy at once.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("path", path)).setup().get();
        ExpandableListView list = activity.findViewById(R.id.elv_sms);
        // The result arrives from another thread. This loop polls up to 500 rounds of 10 ms, about
        // 5 s in all, and idles the main looper each round so queued callbacks run. It stops as
        // soon as the list has an adapter or any toast exists.
        for (int i = 0; i < 500 && list.getExpandableListAdapter() == null && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    private static int imageOf(View view) {
        // Reads the resource id the checkbox drawable was made from, so the assertions can compare
        // it with R.mipmap ids.
        return shadowOf(((ImageView) view.findViewById(R.id.cb_state)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void showsRecoveredSmsGroupedByAddress() throws Exception {
        File file = new File(folder.getRoot(), "phone/mmssms.db");
        SQLiteDatabase db = TestDatabases.create(file, TestDatabases.SMS_TABLE);
        TestDatabases.insertSms(db, "10086", 1600000000000L, 1, "余额不足");
        // This row is deleted below. With secure_delete off, it survives only as freed bytes in
        // the file, so finding it proves the scan reads deleted data.
        long deleted = TestDatabases.insertSms(db, "10086", 1600000100000L, 1, "已删除的短信");
        TestDatabases.insertSms(db, "13800138000", 1600000200000L, 2, "晚上吃饭");
        db.delete("sms", "_id=?", new String[]{String.valueOf(deleted)});
        db.close();

        MainActivity activity = start(file.getPath());
        ExpandableListView list = activity.findViewById(R.id.elv_sms);
        SmsExpandableAdapter adapter = (SmsExpandableAdapter) list.getExpandableListAdapter();
        assertEquals(2, adapter.getGroupCount());
        // Group order is not fixed, so big picks whichever group has two children, that is, the
        // address with two messages.
        int big = adapter.getChildrenCount(0) == 2 ? 0 : 1;
        View group = adapter.getGroupView(big, false, null, list);
        assertEquals("(10086)共2条信息", ((TextView) group.findViewById(R.id.tv_count)).getText().toString());
        assertEquals("(13800138000)共1条信息", ((TextView) adapter.getGroupView(1 - big, false, null, list)
                .findViewById(R.id.tv_count)).getText().toString());
        boolean found = false;
        for (int i = 0; i < 2; i++) {
            found |= "已删除的短信".equals(((SMSEntity) adapter.getChild(big, i)).getBody());
        }
        assertTrue(found);

        //点击组复选框: 全选该组
        group.findViewById(R.id.cb_state).performClick();
        assertEquals(2, adapter.getSelectedEntities().size());
        assertTrue(adapter.getSelectedEntities().contains(adapter.getChild(big, 0)));
        assertTrue(adapter.getSelectedEntities().contains(adapter.getChild(big, 1)));
        assertEquals(R.mipmap.checked_all, imageOf(adapter.getGroupView(big, false, null, list)));
        //再点击一个子项: 该组部分选中
        adapter.getChildView(big, 0, false, null, list).findViewById(R.id.cb_state).performClick();
        // Clicking one selected child unselects it, leaving 1 of 2 selected.
        assertEquals(1, adapter.getSelectedEntities().size());
        assertEquals(R.mipmap.checked_some, imageOf(adapter.getGroupView(big, false, null, list)));
        //全选按钮
        activity.findViewById(R.id.btn_select_all).performClick();
        // Select all covers every message in every group: 2 + 1 = 3.
        assertEquals(3, adapter.getSelectedEntities().size());
    }

    @Test
    public void copyErrorsShowReasonAndNoList() throws Exception {
        // The source file does not exist.
        MainActivity activity = start(new File(folder.getRoot(), "none/mmssms.db").getPath());
        assertEquals("源文件不存在", ShadowToast.getTextOfLatestToast());
        assertNull(((ExpandableListView) activity.findViewById(R.id.elv_sms)).getExpandableListAdapter());

        // Reset is needed because start stops at the first toast it sees. Without it, the earlier
        // toast would end the next wait at once.
        ShadowToast.reset();
        // The folder itself is passed, a directory rather than a file.
        activity = start(folder.getRoot().getPath());
        assertEquals("源路径不是文件", ShadowToast.getTextOfLatestToast());
        assertNull(((ExpandableListView) activity.findViewById(R.id.elv_sms)).getExpandableListAdapter());

        //拷贝时写目标文件出错: 只报告失败, 不再接着按成功扫描
        ShadowToast.reset();
        // With external storage reported as removed and a directory occupying cacheDir/mmssms.db,
        // writing the copy fails while the source file exists.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        new File(RuntimeEnvironment.getApplication().getCacheDir(), "mmssms.db").mkdirs();
        activity = start(folder.newFile("mmssms.db").getPath());
        // start returns at the first toast. Waiting and idling once more lets any later callback
        // run, so the last toast and the null adapter show that no scan followed the failure.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("拷贝失败", ShadowToast.getTextOfLatestToast());
        assertNull(((ExpandableListView) activity.findViewById(R.id.elv_sms)).getExpandableListAdapter());
    }
}
