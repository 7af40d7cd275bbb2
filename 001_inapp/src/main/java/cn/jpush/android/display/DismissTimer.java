/*
 * Wraps one CountDownTimer that calls back once when its time runs out and ignores every tick.
 * Starting again cancels any pending timer first, so at most one countdown is live per instance.
 */
package cn.jpush.android.display;

import android.os.CountDownTimer;

/**
 * Calls back once the time is up; start it on a thread with a looper.
 */
public class DismissTimer {
    public interface Callback {
        void onTimeUp();
    }

    private CountDownTimer timer;

    public void start(final Callback callback, long millis, long interval) {
        // A restart resets the countdown instead of adding a second callback.
        cancel();
        timer = new CountDownTimer(millis, interval) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // Runs on the looper thread that called start, so the callback may touch views
                // owned by it.
                callback.onTimeUp();
            }
        }.start();
    }

    public void cancel() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
