/*
 * Static helpers that the in-app checks draw on: MD5 hashing, package lookups (version code,
 * installed state, signing-certificate hash), the app's WX_APPID meta-data, foreground state and
 * the current activity's name. The package-manager lookups catch every exception and return null
 * or -1 instead. Callers therefore test the result rather than handle errors. A version code of -1
 * doubles as "not installed", which both isAppInstalled and the mini-program check rely on.
 */
package cn.jpush.android.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;

import cn.jpush.android.display.ActivityLifecycleMonitor;

public class CommonUtils {
    private static final String WECHAT_PACKAGE = "com.tencent.mm";
    /** The lowest WeChat version code that this SDK opens mini programs in. */
    private static final int WECHAT_MINI_PROGRAM_MIN_VERSION_CODE = 1000;

    /** Lower-case hex MD5 of the text's UTF-8 bytes, or null. */
    public static String md5(String text) {
        return text == null ? null : md5(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                // %02x keeps each byte's leading zero, so 0x0A becomes 0a and the 16-byte digest
                // always gives 32 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        return getVersionCode(context, packageName) >= 0;
    }

    /** The installed package's version code, or -1 when it is not installed. */
    public static int getVersionCode(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (Exception e) {
            return -1;
        }
    }

    public static boolean isWechatInstalled(Context context) {
        return isAppInstalled(context, WECHAT_PACKAGE);
    }

    public static boolean isWechatSupportMiniProgram(Context context) {
        // A missing package gives -1, which is below the minimum, so this is false both when the
        // app is absent and when it is too old; a version of 2000 passes.
        return getVersionCode(context, WECHAT_PACKAGE) >= WECHAT_MINI_PROGRAM_MIN_VERSION_CODE;
    }

    /** The app's manifest meta-data WX_APPID, or null. */
    public static String getLocalWxAppId(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // The value is read as an Object and passed through String.valueOf, so a numeric
            // meta-data value still comes back as text.
            return metaData == null || metaData.get("WX_APPID") == null ? null : String.valueOf(metaData.get("WX_APPID"));
        } catch (Exception e) {
            return null;
        }
    }

    /** Hex MD5 of the package's signing certificate, or null. */
    public static String getAppSignMd5(Context context, String packageName) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            // Only the first signature is hashed, and the hex is lower case; an empty signatures
            // array throws and so also yields null.
            return md5(info.signatures[0].toByteArray());
        } catch (Exception e) {
            return null;
        }
    }

    /** Whether the app's own process is in the foreground. */
    public static boolean isAppForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // The entry whose process name equals the package name decides. Any other
                // importance, such as cached, counts as background. A null list or no matching
                // entry also gives false.
                if (context.getPackageName().equals(process.processName)) {
                    return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return false;
    }

    /** The class name of the resumed activity, or "" when there is none. */
    public static String getCurrentActivityName(Context context) {
        Activity activity = ActivityLifecycleMonitor.getCurrentActivity();
        return activity == null ? "" : activity.getClass().getName();
    }
}
