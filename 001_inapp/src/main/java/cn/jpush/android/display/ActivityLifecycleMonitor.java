/*
 * Keeps, for the whole process, a weak handle on the resumed activity and the wall-clock time of
 * the last resume, read through static getters from any thread. The app subclasses it and
 * registers it with its Application; only resume and pause change state, and all other callbacks
 * do nothing.
 */
package cn.jpush.android.display;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * Registered by the app as its ActivityLifecycleCallbacks: tracks, for the whole process, the
 * resumed activity and when an activity was last resumed.
 */
public abstract class ActivityLifecycleMonitor implements Application.ActivityLifecycleCallbacks {
    /**
     * Weak, so tracking an activity does not keep it alive; the reference is replaced rather than
     * changed, and volatile makes the new one visible to other threads.
     */
    private static volatile WeakReference<Activity> currentActivity = new WeakReference<>(null);
    private static volatile long lastActivityResumeTime;

    /** The resumed activity, or null when none is. */
    public static Activity getCurrentActivity() {
        return currentActivity.get();
    }

    public static long getLastActivityResumeTime() {
        return lastActivityResumeTime;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = new WeakReference<>(activity);
        // Milliseconds from System.currentTimeMillis.
        lastActivityResumeTime = System.currentTimeMillis();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Clears only when the paused activity is the tracked one, so a pause of another activity
        // leaves the current one in place.
        if (currentActivity.get() == activity) {
            currentActivity = new WeakReference<>(null);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
