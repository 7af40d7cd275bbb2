/*
 * Immutable, serializable value holding one message's id, title, content and extras as the app's
 * receiver sees them. PushEntity.toNotificationMessage builds it, and every field is final, so it
 * is fixed once the constructor has run.
 */
package cn.jpush.android.api;

import java.io.Serializable;

/**
 * The message as the app's receiver callbacks get it.
 */
public class NotificationMessage implements Serializable {
    public final String msgId;
    public final String notificationTitle;
    public final String notificationContent;
    public final String notificationExtras;

    public NotificationMessage(String msgId, String notificationTitle, String notificationContent,
                               String notificationExtras) {
        this.msgId = msgId;
        this.notificationTitle = notificationTitle;
        this.notificationContent = notificationContent;
        this.notificationExtras = notificationExtras;
    }
}
