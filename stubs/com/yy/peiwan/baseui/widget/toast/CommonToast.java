// Stand-in for the host's toast helper: android.widget.Toast on the main thread, with the app context.
package com.yy.peiwan.baseui.widget.toast;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.yy.mobile.config.BasicConfig;

public class CommonToast {

    public static void show(String text) {
        toast(text);
    }

    public static void showToast(String text) {
        toast(text);
    }

    public static void showToast(int resId) {
        toast(BasicConfig.getInstance().getAppContext().getString(resId));
    }

    public static void showToastRes(int resId) {
        showToast(resId);
    }

    private static void toast(final CharSequence text) {
        final Context context = BasicConfig.getInstance().getAppContext();
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, text, Toast.LENGTH_SHORT).show());
        }
    }
}
