/*
 * Each report becomes one debug line under the tag ReportHelper, made of the message id and the
 * code.
 */
package cn.jpush.android.helper;

import android.content.Context;

/**
 * Writes each report (message id and code) to the log: there is no report server here.
 */
public class ReportHelper {
    public static void report(String msgId, int code, Context context) {
        Logger.d("ReportHelper", "report msgId=" + msgId + " code=" + code);
    }
}
