/*
 * Holds the extra key under which MessageDispatcher attaches the PushEntity, and finds the
 * receiver class that gets it. The lookup asks the package manager each time for receivers of
 * RECEIVER_MESSAGE inside this app.
 */
package cn.jpush.android.local;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

public class JPushConstants {
    /** The PushEntity that MessageDispatcher hands to the app's receiver. */
    public static final String EXTRA_PUSH_ENTITY = "cn.jpush.android.PUSH_ENTITY";

    /**
     * The class name of the app's receiver for RECEIVER_MESSAGE, or null when the app declares none.
     */
    public static String getMessageReceiverClass(Context context) {
        Intent intent = new Intent("cn.jpush.android.intent.RECEIVER_MESSAGE");
        // Limiting the query to this package keeps other apps' receivers out of the result.
        intent.setPackage(context.getPackageName());
        List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(intent, 0);
        if (receivers == null || receivers.isEmpty()) {
            return null;
        }
        // When several receivers match, the first the package manager lists is taken; its name is
        // the receiver's class name.
        return receivers.get(0).activityInfo.name;
    }
}
