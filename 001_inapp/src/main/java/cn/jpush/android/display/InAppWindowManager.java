/*
 * Adds a bound banner's root view as a separate panel to an activity's window, placed by the
 * layout config, and removes it again. Only the last view shown is remembered, so show should be
 * followed by destroy before the next one. isShowing reads the same field that show sets and
 * destroy clears.
 */
package cn.jpush.android.display;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import cn.jpush.android.binding.BindingWrapper;
import cn.jpush.android.inapp.InAppLayoutConfig;

/**
 * Adds one banner at a time to an activity's window, and removes it.
 */
public class InAppWindowManager {
    /**
     * Volatile so isShowing on another thread sees show and destroy; shownIn is the window manager
     * destroy removes from.
     */
    private volatile View shownView;
    private WindowManager shownIn;

    /** False when the activity is going away and nothing was added. */
    public boolean show(BindingWrapper wrapper, Activity activity) {
        // Returns false without adding a view or changing state.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return false;
        }
        InAppLayoutConfig config = wrapper.getLayoutConfig();
        // Width from the config and height wrapping the banner. Not focusable keeps input focus in
        // the activity, and not touch modal passes touches outside the banner on to it.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(config.getWindowWidth(),
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        // Top or bottom from the config, always centred across.
        params.gravity = config.getGravity() | Gravity.CENTER_HORIZONTAL;
        WindowManager windowManager = activity.getWindowManager();
        windowManager.addView(wrapper.getRootView(), params);
        shownIn = windowManager;
        shownView = wrapper.getRootView();
        return true;
    }

    public boolean isShowing() {
        return shownView != null;
    }

    public void destroy(Context context) {
        // The field is cleared before the view is removed, so a second destroy does nothing;
        // removeViewImmediate removes it at once.
        View view = shownView;
        shownView = null;
        if (view != null) {
            shownIn.removeViewImmediate(view);
        }
    }
}
