/*
 * Keeps one single-thread executor per name for the process and runs tasks on it.
 */
package cn.jpush.android.helper;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class JCoreHelper {
    private static final Map<String, ExecutorService> executors = new ConcurrentHashMap<>();

    /**
     * Runs the task on the background executor kept for this name: tasks of one name run one after
     * another, in the order given.
     */
    public static void majorExecutor(Context context, String name, Runnable task) {
        // ConcurrentHashMap.computeIfAbsent creates at most one executor per name even when
        // callers race; nothing here shuts them down.
        executors.computeIfAbsent(name, key -> Executors.newSingleThreadExecutor()).execute(task);
    }
}
