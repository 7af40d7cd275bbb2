/*
 * Picks the view binding for an in-app message. Only a BannerMessage has one; any other type, and
 * null, gives null, and the caller has nothing to inflate.
 */
package cn.jpush.android.inapp;

import android.content.Context;

import cn.jpush.android.binding.BannerBindingWrapper;
import cn.jpush.android.binding.BindingWrapper;
import cn.jpush.android.model.BannerMessage;
import cn.jpush.android.model.InAppMessage;

public class BindingWrapperFactory {
    /** Null when the message is not a banner. */
    public static BindingWrapper createBannerBindingWrapper(Context context, InAppLayoutConfig layoutConfig,
                                                            InAppMessage message) {
        if (!(message instanceof BannerMessage)) {
            return null;
        }
        return new BannerBindingWrapper(layoutConfig, (BannerMessage) message);
    }
}
