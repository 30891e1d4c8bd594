/*
 * Runs tasks one at a time in submission order. The shared main queue posts each task to the main
 * Looper through a Handler. Every named queue owns a single-thread executor whose daemon thread is
 * named after the queue.
 */
package com.syroren.im._internals.shared;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * A serial queue: main runs on the main Looper, others on their own background thread.
 */
public final class DispatchQueue {

    /**
     * The only queue without an executor, so async sends its tasks to the main thread.
     */
    public static final DispatchQueue main = new DispatchQueue();

    private final ExecutorService executor;

    private DispatchQueue() {
        this.executor = null;
    }

    public DispatchQueue(final String name) {
        this.executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, name);
                // Daemon, so a waiting queue thread does not keep the process alive.
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    public void async(Runnable runnable) {
        if (executor == null) {
            // A fresh Handler per call. Posts to the main Looper still run in posting order.
            new Handler(Looper.getMainLooper()).post(runnable);
        } else {
            executor.execute(runnable);
        }
    }
}
