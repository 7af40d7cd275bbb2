/*
 * Slides a view on or off screen along one axis with a ViewPropertyAnimator and calls back when
 * the animation ends. The offset is always a full screen width or height, so the view starts or
 * ends completely outside the display whatever its position. Any type other than 0 to 2 counts as
 * top.
 */
package cn.jpush.android.display;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewPropertyAnimator;

/**
 * Slides a view in or out across a screen edge: type 0 bottom, 1 right, 2 left, 3 top.
 */
public class InAppAnimator {
    public interface AnimationCallback {
        void onAnimationEnd();
    }

    public static void startShowAnimation(Context context, View view, int type, long duration, AnimationCallback callback) {
        // The view first jumps to the off-screen offset, then animates back to its laid-out place.
        float[] offset = offscreen(context, type);
        view.setTranslationX(offset[0]);
        view.setTranslationY(offset[1]);
        run(view.animate().translationX(0).translationY(0), duration, callback);
    }

    public static void startDismissAnimation(Context context, View view, int type, long duration, AnimationCallback callback) {
        float[] offset = offscreen(context, type);
        // Starts from wherever the view is and leaves it translated off screen when done.
        run(view.animate().translationX(offset[0]).translationY(offset[1]), duration, callback);
    }

    private static float[] offscreen(Context context, int type) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        switch (type) {
            case 0:
                // Type 0 on a 2000 px tall screen gives (0, 2000), one screen height below.
                return new float[]{0, metrics.heightPixels};
            case 1:
                return new float[]{metrics.widthPixels, 0};
            case 2:
                return new float[]{-metrics.widthPixels, 0};
            default:
                return new float[]{0, -metrics.heightPixels};
        }
    }

    private static void run(ViewPropertyAnimator animator, long duration, final AnimationCallback callback) {
        // The end action runs when the animation finishes, not when it is cancelled.
        animator.setDuration(duration).withEndAction(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onAnimationEnd();
                }
            }
        }).start();
    }
}
