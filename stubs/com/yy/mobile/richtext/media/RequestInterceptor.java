// Stand-in for the host rich-text media request interceptor; the stand-in http stack sends requests unchanged.
package com.yy.mobile.richtext.media;

public class RequestInterceptor {
}
