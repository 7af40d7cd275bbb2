/*
 * Immutable layout settings for one banner: window width, top or bottom gravity, image size, auto
 * dismiss and whether to animate. Everything is set in the constructor; the animation direction
 * and both animation durations are constants.
 */
package cn.jpush.android.inapp;

/**
 * Size and position of a banner's window and image, and how it comes and goes.
 */
public class InAppLayoutConfig {
    /**
     * Used for both the show and the dismiss animation, 300 ms each.
     */
    private static final long ANIMATION_DURATION_MILLIS = 300L;

    private final int windowWidth;
    private final int gravity;
    private final int imageSize;
    private final boolean autoDismiss;
    private final long dismissTime;
    private final boolean showAnimation;

    public InAppLayoutConfig(int windowWidth, int gravity, int imageSize, boolean autoDismiss, long dismissTime,
                             boolean showAnimation) {
        this.windowWidth = windowWidth;
        this.gravity = gravity;
        this.imageSize = imageSize;
        this.autoDismiss = autoDismiss;
        this.dismissTime = dismissTime;
        this.showAnimation = showAnimation;
    }

    /** In px; the window's height wraps its content. */
    public int getWindowWidth() {
        return windowWidth;
    }

    /** Gravity.TOP or Gravity.BOTTOM. */
    public int getGravity() {
        return gravity;
    }

    /** The longer side of the image in px. */
    public int getImageSize() {
        return imageSize;
    }

    public boolean isAutoDismiss() {
        return autoDismiss;
    }

    /** In ms. */
    public long getDismissTime() {
        return dismissTime;
    }

    public boolean isShowAnimation() {
        return showAnimation;
    }

    /** 0: banners slide in and out across the edge they stand at. */
    public int getAnimationDirection() {
        // A constant 0, not taken from the constructor; InAppAnimator reads 0 as one screen height
        // below.
        return 0;
    }

    public long getShowAnimationDuration() {
        return ANIMATION_DURATION_MILLIS;
    }

    public long getDismissAnimationDuration() {
        return ANIMATION_DURATION_MILLIS;
    }
}
