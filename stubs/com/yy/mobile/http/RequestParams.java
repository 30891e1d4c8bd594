// Stand-in for the host http library's request parameters.
package com.yy.mobile.http;

public class RequestParams {

    private RequestConfig requestConfig;

    public void setRequestConfig(RequestConfig config) {
        requestConfig = config;
    }

    public RequestConfig getRequestConfig() {
        return requestConfig;
    }
}
