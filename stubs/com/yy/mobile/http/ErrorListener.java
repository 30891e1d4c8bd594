// Stand-in for the host http library's failure callback.
package com.yy.mobile.http;

public interface ErrorListener {
    void onErrorResponse(RequestError error);
}
