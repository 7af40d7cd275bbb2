/*
 * Base for in-app messages: subclasses fill the protected type, source push payload and image
 * style, and callers read them through the getters.
 */
package cn.jpush.android.model;

import cn.jpush.android.data.PushEntity;

public abstract class InAppMessage {
    protected int messageType;
    protected PushEntity pushEntity;
    protected ImageStyle imageStyle;

    /** 1 banner. */
    public int getMessageType() {
        return messageType;
    }

    public PushEntity getPushEntity() {
        return pushEntity;
    }

    public ImageStyle getImageStyle() {
        return imageStyle;
    }
}
