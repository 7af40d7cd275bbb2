/*
 * Sends one message action to the app's own broadcast receiver, the one JPushConstants finds for
 * RECEIVER_MESSAGE, with the PushEntity attached. When the app declares no such receiver it logs a
 * warning and sends nothing.
 */
package cn.jpush.android.dispatch;

import android.content.Context;
import android.content.Intent;

import cn.jpush.android.data.PushEntity;
import cn.jpush.android.helper.Logger;
import cn.jpush.android.local.JPushConstants;

public class MessageDispatcher {
    /**
     * Broadcasts the action, with the entity, to the app's own receiver by its class name.
     */
    public static void sendToUser(Context context, String action, PushEntity entity, Intent intent) {
        // Looked up again on every call through the package manager.
        String receiver = JPushConstants.getMessageReceiverClass(context);
        if (receiver == null) {
            Logger.w("MessageDispatcher", "no receiver for cn.jpush.android.intent.RECEIVER_MESSAGE, " + action + " not sent");
            return;
        }
        // A caller's intent keeps its extras, but its action and component are overwritten below.
        if (intent == null) {
            intent = new Intent();
        }
        intent.setAction(action);
        // An explicit component, so the broadcast goes only to that receiver class in this
        // package.
        intent.setClassName(context.getPackageName(), receiver);
        intent.putExtra(JPushConstants.EXTRA_PUSH_ENTITY, entity);
        context.sendBroadcast(intent);
    }
}
