/*
 * Passes messages to android.util.Log with the caller's tag: d and dd at debug level, w at warning
 * level.
 */
package cn.jpush.android.helper;

import android.util.Log;

public class Logger {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    /**
     * Debug lines that tell the app's developer what happened to its message.
     */
    public static void dd(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }
}
