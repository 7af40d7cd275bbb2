/*
 * Turns a banner message and the screen's metrics into an InAppLayoutConfig holding the banner
 * width, edge gravity, image size, auto-dismiss flag, duration in milliseconds and animation flag.
 * getConfigKey names the config for a message type and orientation. The two public create methods
 * differ only in the width they start from, and both hand off to create for the rest.
 */
package cn.jpush.android.model;

import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.Gravity;

import cn.jpush.android.inapp.InAppLayoutConfig;

public class LayoutConfigFactory {
    private static final int MARGIN_DP = 8;
    private static final int ICON_DP = 48;

    /**
     * The key of the layout config for a message type (1 banner) in an orientation
     * (Configuration.orientation), or null for an unknown one.
     */
    public static String getConfigKey(int messageType, int orientation) {
        // Only type 1 gets a key, and only in portrait or landscape; any other type or orientation
        // value gives null.
        if (messageType != 1 || (orientation != Configuration.ORIENTATION_PORTRAIT
                && orientation != Configuration.ORIENTATION_LANDSCAPE)) {
            return null;
        }
        return "banner_" + (orientation == Configuration.ORIENTATION_PORTRAIT ? "portrait" : "landscape");
    }

    /** A banner across the screen's width, less its margins. */
    public InAppLayoutConfig createPortraitConfig(DisplayMetrics metrics, BannerMessage banner) {
        return create(metrics, banner, metrics.widthPixels);
    }

    /** A banner as wide as the screen's shorter side, centred. */
    public InAppLayoutConfig createLandscapeConfig(DisplayMetrics metrics, BannerMessage banner) {
        // On a 2400×1080 landscape screen the width starts from 1080, so the banner is as wide as
        // it would be in portrait.
        return create(metrics, banner, Math.min(metrics.widthPixels, metrics.heightPixels));
    }

    private InAppLayoutConfig create(DisplayMetrics metrics, BannerMessage banner, int availableWidth) {
        // Margins are in dp scaled by density: on a 1080-pixel-wide portrait screen at density 3,
        // 2 × 8 × 3 = 48, so width = 1032.
        int width = availableWidth - Math.round(2 * MARGIN_DP * metrics.density);
        // An image-only banner fills the banner's width; beside text it is an icon.
        int imageSize = banner.getBannerStyle() == 0 ? width : Math.round(ICON_DP * metrics.density);
        // Show position 1 puts the banner at the bottom and any other value at the top. Duration
        // is in seconds, so 3 becomes 3000 ms, and the long literal keeps the product from
        // overflowing int.
        return new InAppLayoutConfig(width, banner.getShowPos() == 1 ? Gravity.BOTTOM : Gravity.TOP, imageSize,
                banner.getAutoDismiss() == 1, banner.getDuration() * 1000L, banner.getShowAnimation() == 1);
    }
}
