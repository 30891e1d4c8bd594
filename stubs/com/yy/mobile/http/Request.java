// Stand-in for the host http library's request base: URL, queue, priority, retry policy, settings.
package com.yy.mobile.http;

import com.yy.mobile.richtext.media.RequestInterceptor;

public abstract class Request {

    public enum Priority {
        LOW
    }

    protected final RequestQueue queue;
    protected final String url;
    protected Priority priority;
    protected DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(10000, 0, 1f);
    protected RequestInterceptor interceptor;

    protected Request(RequestQueue queue, String url) {
        this.queue = queue;
        this.url = url;
    }

    public RequestQueue getQueue() {
        return queue;
    }

    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    public void setRetryPolicy(DefaultRetryPolicy policy) {
        retryPolicy = policy;
    }

    public void setRequestInterceptor(RequestInterceptor interceptor) {
        this.interceptor = interceptor;
    }

    public void applyRequestConfig(RequestConfig config) {
        retryPolicy = new DefaultRetryPolicy(config.timeoutMs, retryPolicy.maxRetries, retryPolicy.backoffMultiplier);
    }

    /** Performs the request on a worker thread; results go back through the queue to the main thread. */
    abstract void perform();
}
