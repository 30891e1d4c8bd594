// Stand-in for the host http library's dispatcher: hands each request to its queue.
package com.yy.mobile.http;

public class RequestDispatcher {

    private static final RequestDispatcher INSTANCE = new RequestDispatcher();

    public static RequestDispatcher getInstance() {
        return INSTANCE;
    }

    public void add(Request request) {
        request.getQueue().add(request);
    }
}
