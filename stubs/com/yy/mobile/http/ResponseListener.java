// Stand-in for the host http library's success callback.
package com.yy.mobile.http;

public interface ResponseListener {
    void onResponse(Object response);
}
