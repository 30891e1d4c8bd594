// Stand-in for the host's task executor: runs posted tasks on the main thread.
package com.yy.mobile.util.taskexecutor;

import android.os.Handler;
import android.os.Looper;

public class TaskExecutor {

    public static void postDelayed(Runnable task, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(task, delayMillis);
    }

    /** A task that shows its result to the user. */
    public abstract static class TipRunnable implements Runnable {
    }

    /** A plain task. */
    public abstract static class TaskRunnable implements Runnable {
    }
}
