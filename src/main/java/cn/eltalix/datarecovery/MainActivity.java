/*
 * onCreate hands the source path to DatabaseLoader and starts the copy, and the loader answers
 * through onResult with a status code, where 5 means the copy succeeded. On success, the folder
 * holding the copy goes to SmsParser, and its records feed SmsExpandableAdapter. loader is kept as
 * a field because onResult still needs its target path after onCreate has returned.
 */
package cn.eltalix.datarecovery;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Toast;

import cn.eltalix.datarecovery.adapter.SmsExpandableAdapter;
import cn.eltalix.datarecovery.jni.SMSEntity;
import cn.eltalix.datarecovery.jni.SmsParser;
import cn.eltalix.datarecovery.recovery.DatabaseLoader;
import cn.eltalix.datarecovery.recovery.LoadListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * 短信恢复页面: 拷贝短信数据库, 扫描出短信(包括已删除的), 按号码分组显示
 */
public class MainActivity extends Activity implements LoadListener {

    //手机短信数据库
    private static final String SMS_DB_PATH = "/data/data/com.android.providers.telephony/databases/mmssms.db";

    private DatabaseLoader loader;
    private SmsExpandableAdapter adapter;
    private ExpandableListView elv_sms;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        elv_sms = findViewById(R.id.elv_sms);
        findViewById(R.id.btn_select_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //列表加载完成后才能全选
                if (adapter != null) {
                    adapter.selectAll();
                }
            }
        });
        //启动时可用path指定其他数据库文件
        String path = getIntent().getStringExtra("path");
        if (path == null) {
            path = SMS_DB_PATH;
        }
        loader = new DatabaseLoader(this, path);
        loader.startCopy();
    }

    @Override
    public void onResult(int result) {
        //拷贝失败,显示原因
        if (result != 5) {
            // Codes count from 1, so code 1 shows the first copy_results string. The list keeps no
            // adapter in this case.
            Toast.makeText(this, getResources().getStringArray(R.array.copy_results)[result - 1], Toast.LENGTH_SHORT).show();
            return;
        }
        //扫描拷贝出来的数据库
        ArrayList list = new ArrayList();
        // The parser gets the copy's folder, not the file. It fills list, then returns null on
        // success or a message text on failure.
        String message = new SmsParser().getSms(new File(loader.getTargetPath()).getParent(), list, SMSEntity.class);
        if (message != null) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
        // The HashSet drops records that are equal under SMSEntity.equals. The adapter is set even
        // when a parser message was shown, possibly with an empty set.
        adapter = new SmsExpandableAdapter(new HashSet(list), this);
        elv_sms.setAdapter(adapter);
    }
}
