// Stand-in for the host http library's request failure.
package com.yy.mobile.http;

public class RequestError extends Exception {

    public RequestError(String message, Throwable cause) {
        super(message, cause);
    }
}
