/*
 * Turns the JSON reply to a report post into a listener outcome. A code of 1 sends the server's
 * message to the listener as a failure; any other code takes the object field as the log id,
 * starts uploadLogs for the scope with it, and signals success. Listener callbacks are posted to
 * Logger.mainHandler, and scope and reportListener must be set before the post, as Logger.report
 * does.
 */
package com.yy.yylogger;

import android.util.Log;

import com.yy.yylogger.scope.IScope;

import org.json.JSONException;
import org.json.JSONObject;

final class ReportResponse implements Logger.HttpResponse {
    @Override
    public void onSuccess(String result) {
        try {
            JSONObject json = new JSONObject(result);
            // getInt throws if code is missing or not numeric, which lands in the catch below.
            int code = json.getInt("code");
            if (code == 1) {
                final String errorMessage = json.getString("message");
                Logger.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        reportListener.onReportFailure(errorMessage);
                    }
                });
            } else {
                // The upload is only queued before success is posted, so success does not mean the
                // upload finished.
                String logId = json.getString("object");
                Logger.uploadLogs(scope, logId);
                Logger.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        reportListener.onReportSuccess();
                    }
                });
            }
        } catch (JSONException e) {
            // If the reply cannot be parsed, the listener hears it as a failure.
            e.printStackTrace();
            onFailure(String.valueOf(e.getMessage()));
        }
    }

    @Override
    public void onFailure(final String errorMessage) {
        Log.d("Logger", "report failure: " + errorMessage);
        Logger.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                reportListener.onReportFailure(errorMessage);
            }
        });
    }

    IScope scope;
    Logger.ReportListener reportListener;
}
