/*
 * Subclasses put their work in execute; run renames the current thread to taskName for the call
 * and then restores the previous name.
 */
package cn.jpush.android.util;

import android.text.TextUtils;

/**
 * A task whose thread carries the task's name while execute runs.
 */
public abstract class NamedRunnable implements Runnable {
    protected String taskName;

    public NamedRunnable() {
    }

    public NamedRunnable(String taskName) {
        this.taskName = taskName;
    }

    public abstract void execute();

    @Override
    public void run() {
        // A null or empty name skips the rename, so unnamed tasks leave the thread's name alone.
        if (TextUtils.isEmpty(taskName)) {
            execute();
            return;
        }
        Thread thread = Thread.currentThread();
        String oldName = thread.getName();
        thread.setName(taskName);
        try {
            execute();
        } finally {
            thread.setName(oldName);
        }
    }
}
