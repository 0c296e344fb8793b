/*
 * Chooses where to copy an SMS or contacts database file and starts CopyThread to copy it, with
 * the result reaching the listener through CopyHandler. startCopy is called after construction;
 * getTargetPath gives the destination the copy writes to.
 */
package cn.eltalix.datarecovery.recovery;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;

/**
 * 作用：拷贝短信数据库或者联系人数据库至内存卡或应用缓存目录
 */
public class DatabaseLoader {

    LoadListener listener;
    String sourcePath;//源文件路径
    String targetPath;//目标文件路径

    /**
     * Created during construction, so it binds to the constructing thread's Looper, which must
     * exist; results are delivered on that thread.
     */
    Handler handler = new CopyHandler(this);

    /**
     * 构造函数
     * @param listener 监听器对象
     * @param sourcePath 源文件路径
     */
    public DatabaseLoader(LoadListener listener, String sourcePath) {
        this.listener = listener;
        this.sourcePath = sourcePath;
        // The listener must also be a Context, used for the cache directory; the cast fails
        // otherwise.
        Context context = (Context) listener;
            //如果是联系人
        if (sourcePath.contains("contacts2.db")) {
            //内存卡有读写权限
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                // With external storage mounted, the fixed PathConfig path is used; otherwise the
                // file goes to the app cache directory.
                targetPath = PathConfig.contactsDbPath;
            //内存卡无读写权限
            } else {
                targetPath = context.getCacheDir().getAbsolutePath() + "/contacts2.db";
            }
            //如果是短信
        } else {
            //内存卡读写权限
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                // Every source path without contacts2.db in it gets the SMS target.
                targetPath = PathConfig.smsDbPath;
            //应用程序缓存目录
            } else {
                targetPath = context.getCacheDir().getAbsolutePath() + "/mmssms.db";
            }
        }
    }

    public String getTargetPath() {
        return targetPath;
    }

    /**
     * 实例并开启线程
     */
    public void startCopy() {
        // Each call starts a new thread, so two calls run two copies to the same target at once.
        CopyThread copyThread = new CopyThread(this);
        copyThread.start();
    }


}
