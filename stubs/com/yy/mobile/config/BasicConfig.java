// Stand-in for the host's basic config: holds the application context the host sets at start.
package com.yy.mobile.config;

import android.content.Context;

public class BasicConfig {

    private static final BasicConfig INSTANCE = new BasicConfig();

    private volatile Context appContext;

    public static BasicConfig getInstance() {
        return INSTANCE;
    }

    public void setAppContext(Context context) {
        appContext = context.getApplicationContext();
    }

    /** The application; before the host sets it, the running process's application. */
    public Context getAppContext() {
        if (appContext == null) {
            try {
                appContext = (Context) Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication").invoke(null);
            } catch (ReflectiveOperationException e) {
                return null;
            }
        }
        return appContext;
    }
}
