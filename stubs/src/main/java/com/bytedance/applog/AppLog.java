// Stand-in for the analytics service (not served here): after init each event is written to the
// log, tag "AppLog", with the app id, channel, event name and parameters, while logging is on.
package com.bytedance.applog;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public class AppLog {
    private static final String TAG = "AppLog";
    private static boolean enableLog;
    private static InitConfig config;

    public static void setEnableLog(boolean enable) {
        enableLog = enable;
    }

    public static void init(Context context, InitConfig initConfig) {
        config = initConfig;
        if (enableLog) {
            Log.i(TAG, "init appId=" + config.appId + " channel=" + config.channel
                    + " uriConfig=" + config.uriConfig + " enablePlay=" + config.enablePlay);
        }
    }

    public static void onEventV3(String event, JSONObject params) {
        if (config == null) {
            Log.w(TAG, "event " + event + " dropped: init was not called");
        } else if (enableLog) {
            Log.i(TAG, "appId=" + config.appId + " channel=" + config.channel
                    + " event=" + event + " params=" + params);
        }
    }
}
