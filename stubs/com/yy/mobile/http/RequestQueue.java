// Stand-in for the host http library's queue: runs requests on worker threads, delivers on the main thread.
package com.yy.mobile.http;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RequestQueue {

    private final ExecutorService workers = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "http-request");
        t.setDaemon(true);
        return t;
    });

    public void add(final Request request) {
        workers.execute(request::perform);
    }

    void deliver(Runnable result) {
        new Handler(Looper.getMainLooper()).post(result);
    }
}
