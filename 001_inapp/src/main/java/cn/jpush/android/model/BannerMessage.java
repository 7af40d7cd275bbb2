/*
 * A banner in-app message, built through its Builder from a PushEntity's fields; the private
 * constructor sets the inherited message type to 1. Each Builder setter writes straight into the
 * one instance the Builder holds, so build returns that same object and later setter calls still
 * change it. Fields never set stay at 0 or null. BannerBindingWrapper reads the texts, colours,
 * sizes, style and action to lay it out.
 */
package cn.jpush.android.model;

import java.util.Map;

import cn.jpush.android.data.PushEntity;

/**
 * A banner (message type 1).
 */
public class BannerMessage extends InAppMessage {
    /**
     * Null here makes BannerBindingWrapper.inflate throw and return 1228.
     */
    private TextStyle title;
    private TextStyle content;
    private float cornerRadius;
    private float elevation;
    private String backgroundColor;
    private String borderColor;
    private long duration;
    private int showType;
    private int showAnimation;
    private int showPos;
    private int autoDismiss;
    /**
     * Used as the key into the click listener map when the banner is laid out.
     */
    private InAppAction action;

    private BannerMessage() {
        messageType = 1;
    }

    public static Builder builder() {
        return new Builder();
    }

    public TextStyle getTitle() {
        return title;
    }

    public TextStyle getContent() {
        return content;
    }

    /** In dp. */
    public float getCornerRadius() {
        return cornerRadius;
    }

    /** In dp. */
    public float getElevation() {
        return elevation;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public String getBorderColor() {
        return borderColor;
    }

    /** Seconds shown before an auto dismiss. */
    public long getDuration() {
        return duration;
    }

    /** The show type: 0 image only, 1 text only, 2 both. */
    public int getBannerStyle() {
        return showType;
    }

    public int getShowAnimation() {
        return showAnimation;
    }

    /** 0 top, 1 bottom. */
    public int getShowPos() {
        return showPos;
    }

    public int getAutoDismiss() {
        return autoDismiss;
    }

    public InAppAction getAction() {
        return action;
    }

    public static class Builder {
        /**
         * One banner per Builder: every setter writes to it, so calling build twice gives the same
         * object.
         */
        private final BannerMessage banner = new BannerMessage();

        public Builder setTitle(TextStyle title) {
            banner.title = title;
            return this;
        }

        public Builder setContent(TextStyle content) {
            banner.content = content;
            return this;
        }

        public Builder setImage(ImageStyle image) {
            // imageStyle and pushEntity are fields inherited from InAppMessage.
            banner.imageStyle = image;
            return this;
        }

        public Builder setCornerRadius(float cornerRadius) {
            banner.cornerRadius = cornerRadius;
            return this;
        }

        public Builder setElevation(float elevation) {
            banner.elevation = elevation;
            return this;
        }

        public Builder setBackgroundColor(String backgroundColor) {
            banner.backgroundColor = backgroundColor;
            return this;
        }

        public Builder setBorderColor(String borderColor) {
            banner.borderColor = borderColor;
            return this;
        }

        public Builder setDuration(long duration) {
            banner.duration = duration;
            return this;
        }

        public Builder setShowType(int showType) {
            banner.showType = showType;
            return this;
        }

        public Builder setShowAnimation(int showAnimation) {
            banner.showAnimation = showAnimation;
            return this;
        }

        public Builder setShowPos(int showPos) {
            banner.showPos = showPos;
            return this;
        }

        public Builder setAutoDismiss(int autoDismiss) {
            banner.autoDismiss = autoDismiss;
            return this;
        }

        public Builder setAction(InAppAction action) {
            banner.action = action;
            return this;
        }

        public Builder setPushEntity(PushEntity pushEntity) {
            banner.pushEntity = pushEntity;
            return this;
        }

        /**
         * data holds a message's extra key-values; a banner takes none of them.
         */
        public BannerMessage build(Map data) {
            return banner;
        }
    }
}
