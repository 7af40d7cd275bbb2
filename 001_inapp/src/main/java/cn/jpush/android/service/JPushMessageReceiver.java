/*
 * Receives the SDK's in-app broadcasts, each carrying a PushEntity extra, and routes them by
 * action. A newly arrived message goes to InAppMessagingHelper to be shown. Show, click, dismiss
 * and not-shown events become NotificationMessage hook calls. The hooks do nothing by default, and
 * isNeedShowInAppMessage allows every show, so a subclass overrides only what it needs.
 */
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.data.PushEntity;
import cn.jpush.android.inapp.InAppMessagingHelper;
import cn.jpush.android.local.JPushConstants;

/**
 * The app declares its own subclass for action cn.jpush.android.intent.RECEIVER_MESSAGE and
 * overrides the hooks it wants.
 */
public abstract class JPushMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        PushEntity entity = (PushEntity) intent.getSerializableExtra(JPushConstants.EXTRA_PUSH_ENTITY);
        // A broadcast without the entity extra or without an action is ignored, so no hook is ever
        // called with a null message.
        if (entity == null || intent.getAction() == null) {
            return;
        }
        switch (intent.getAction()) {
            case "cn.jpush.android.intent.INAPP_MESSAGE_ARRIVED":
                // An arriving message goes to the shared helper rather than to a hook.
                InAppMessagingHelper.getInstance().showInAppMessage(context, entity);
                break;
            case "cn.jpush.android.intent.IN_APP_MSG_ARRIVED_INTERVAL":
                // Each interval event converts the entity to a NotificationMessage before calling
                // its hook; any other action falls to default and does nothing.
                onInAppMessageShow(context, entity.toNotificationMessage());
                break;
            case "cn.jpush.android.intent.IN_APP_MSG_CLICK_INTERVAL":
                onInAppMessageClick(context, entity.toNotificationMessage());
                break;
            case "cn.jpush.android.intent.IN_APP_MSG_DISMISS_INTERVAL":
                onInAppMessageDismiss(context, entity.toNotificationMessage());
                break;
            case "cn.jpush.android.intent.IN_APP_MSG_UN_SHOW_INTERVAL":
                onInAppMessageUnShow(context, entity.toNotificationMessage());
                break;
            default:
                break;
        }
    }

    /**
     * Asked before a message is shown over the activity of that name; false stops it.
     */
    public boolean isNeedShowInAppMessage(Context context, NotificationMessage message, String activityName) {
        return true;
    }

    public void onInAppMessageShow(Context context, NotificationMessage message) {
    }

    public void onInAppMessageClick(Context context, NotificationMessage message) {
    }

    public void onInAppMessageDismiss(Context context, NotificationMessage message) {
    }

    public void onInAppMessageUnShow(Context context, NotificationMessage message) {
    }
}
