/*
 * Fixed destinations for copied SMS and contacts databases at the external storage root, computed
 * once when the class loads; DatabaseLoader uses them when external storage is mounted.
 */
package cn.eltalix.datarecovery.recovery;

import android.os.Environment;

/**
 * 路径配置
 */
public class PathConfig {
    public static final String smsDbPath = Environment.getExternalStorageDirectory() + "/mmssms.db";
    public static final String contactsDbPath = Environment.getExternalStorageDirectory() + "/contacts2.db";
}
