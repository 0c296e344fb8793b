/*
 * Binds two native methods, each given a folder path, a list and a class, to the "recovery" native
 * library.
 */
package cn.eltalix.datarecovery.jni;

import java.util.ArrayList;

public class SmsParser {

    static {
        // Runs once at class initialization, so the library is loaded before either native method
        // can be called.
        System.loadLibrary("recovery");
    }

    public native String getSms(String folder, ArrayList results, Class smsClass);

    public native String getContacts(String folder, ArrayList results, Class contactsClass);
}
