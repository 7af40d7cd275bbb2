/*
 * Flat, serializable record of one pushed message as the push core parses it, with every in-app
 * field public and set directly by that parser. It travels to the app's receiver as an Intent
 * extra, and toNotificationMessage cuts it down to the id, title, content and extras the app's
 * callbacks see.
 */
package cn.jpush.android.data;

import java.io.Serializable;

import cn.jpush.android.api.NotificationMessage;

/**
 * A push message as parsed by the push core. Flags are ints, 1 meaning on; colours are "#RRGGBB";
 * inAppLimitInterval, inAppDuration and inAppDisplayTime are seconds.
 */
public class PushEntity implements Serializable {
    public String messageId;
    public String notificationExtra;

    /** 1 banner; a negative type is dropped. */
    public int inAppType;
    /** 0 image only, 1 text only, 2 image and text. */
    public int inAppShowType;
    /** 0 top of the screen, 1 bottom. */
    public int inAppShowPos;
    /**
     * Flags such as this one follow the class rule: 1 on, anything else off.
     */
    public int inAppDispatchToUser;
    public int inAppInterceptable;
    public int inAppShowInBackground;
    public int inAppSspFilter;
    /**
     * A limit of 0 or less turns that limit off in InAppShowHistory.checkFrequency.
     */
    public int inAppLimitCount;
    public long inAppLimitInterval;
    public long inAppDisplayTime;

    public String inAppTitle;
    public String inAppTitleColor;
    public int inAppTitleSize;
    public String inAppContent;
    public String inAppContentColor;
    public int inAppContentSize;
    public String inAppImageUrl;
    public String inAppBackgroundColor;
    public String inAppBorderColor;
    public int inAppCornerRadius;
    public int inAppElevation;
    public int inAppShowAnimation;
    public int inAppAutoDismiss;
    public long inAppDuration;

    public String targetPkgName;
    public String deeplink;
    /** When targetPkgName is not installed: 0 and 2 drop the message. */
    public int failedType;

    public String wxAppId;
    public String wxOriginId;
    public boolean wxMiniProgramLink;

    /**
     * Reads the fields at call time: inAppTitle becomes the title, inAppContent the content and
     * notificationExtra the extras.
     */
    public NotificationMessage toNotificationMessage() {
        return new NotificationMessage(messageId, inAppTitle, inAppContent, notificationExtra);
    }

    @Override
    public String toString() {
        // Only ids, type, text, image and targets go into the log line; colours, sizes and flags
        // are left out.
        return "PushEntity{messageId=" + messageId + ", inAppType=" + inAppType + ", inAppShowType="
                + inAppShowType + ", inAppTitle=" + inAppTitle + ", inAppContent=" + inAppContent
                + ", inAppImageUrl=" + inAppImageUrl + ", targetPkgName=" + targetPkgName
                + ", deeplink=" + deeplink + "}";
    }
}
