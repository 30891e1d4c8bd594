// Stand-in for the host http library's per-request settings (read and connect timeout, ms).
package com.yy.mobile.http;

public class RequestConfig {

    public int timeoutMs = 10000;
}
