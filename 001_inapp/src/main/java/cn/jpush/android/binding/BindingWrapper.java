/*
 * Base of the per-message view bindings: it holds the layout config and the message, and
 * subclasses build the views in inflate. A caller inflates first, then reads getRootView to add it
 * to a window and getImageView to load the picture into.
 */
package cn.jpush.android.binding;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import java.util.Map;

import cn.jpush.android.inapp.InAppLayoutConfig;
import cn.jpush.android.model.InAppAction;
import cn.jpush.android.model.InAppMessage;

/**
 * The views of one in-app message, bound to its data.
 */
public abstract class BindingWrapper {
    protected final InAppLayoutConfig layoutConfig;
    protected final InAppMessage message;

    protected BindingWrapper(InAppLayoutConfig layoutConfig, InAppMessage message) {
        this.layoutConfig = layoutConfig;
        this.message = message;
    }

    /**
     * Builds the views and binds the message and listeners: 0 when done, a negative value when
     * there is nothing to bind, 1228 when the message cannot be laid out.
     */
    public abstract int inflate(Context context, Map<InAppAction, View.OnClickListener> actionListeners,
                                View.OnClickListener dismissListener);

    /**
     * The built root; valid only after inflate has returned 0.
     */
    public abstract View getRootView();

    /**
     * The view the downloaded image goes into; it can be GONE when the message shows text only.
     */
    public abstract ImageView getImageView();

    /**
     * Taken from the layout config, in px.
     */
    public int getImageSize() {
        return layoutConfig.getImageSize();
    }

    public InAppLayoutConfig getLayoutConfig() {
        return layoutConfig;
    }
}
