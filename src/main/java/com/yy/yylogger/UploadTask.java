package com.yy.yylogger;

import com.yy.yylogger.utils.HttpUtils;

final class UploadTask implements Runnable {
    Logger.HttpResponse callback;
    String params;

    @Override
    public void run() {
        // Sends params and callback to Logger.addLogUrl through HttpUtils.post, unchanged.
        HttpUtils.post(Logger.addLogUrl, params, callback);
    }
}
