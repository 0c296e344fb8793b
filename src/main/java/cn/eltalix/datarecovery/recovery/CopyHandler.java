/*
 * Receives the result codes posted by CopyThread and forwards each to the DatabaseLoader's
 * listener. Because DatabaseLoader creates this Handler during its own construction, onResult runs
 * on that thread's Looper rather than on the copy thread.
 */
package cn.eltalix.datarecovery.recovery;

import android.os.Handler;
import android.os.Message;

/**
 * 拷贝结果Handler
 */
class CopyHandler extends Handler {

    private final DatabaseLoader loader;

    CopyHandler(DatabaseLoader loader) {
        this.loader = loader;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        // Codes 1 to 6 are passed through unchanged; any other what value is ignored.
        switch (msg.what) {
            case 1:
                loader.listener.onResult(1);
                break;
            case 2:
                loader.listener.onResult(2);
                break;
            case 3:
                loader.listener.onResult(3);
                break;
            case 4:
                loader.listener.onResult(4);
                break;
            case 5:
                loader.listener.onResult(5);
                break;
            case 6:
                loader.listener.onResult(6);
                break;
        }
    }
}
