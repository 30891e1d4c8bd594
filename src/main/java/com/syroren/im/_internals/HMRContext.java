/*
 * Static holder for what the SDK was given, readable from anywhere in it: HMR.init sets the
 * application context and app id, and HMR.open parses and stores the region. All fields are plain
 * statics with no synchronization.
 */
package com.syroren.im._internals;

import android.content.Context;

import com.syroren.im._internals.shared.DispatchQueue;

/**
 * What the SDK was set up with: app context, app id, region, and the work queue.
 */
public final class HMRContext {

    /**
     * Region given as "area/type/name".
     */
    public static final class Region {
        public final String area;
        public final String type;
        public final String name;

        private Region(String area, String type, String name) {
            this.area = area;
            this.type = type;
            this.name = name;
        }

        /**
         * Null unless the text has exactly three non-empty parts.
         */
        public static Region make(String text) {
            // split drops trailing empty parts, so "a/b/" yields two parts and fails, "/a/b" fails
            // on its empty first part, and null text yields zero parts.
            String[] parts = text == null ? new String[0] : text.split("/");
            if (parts.length != 3 || parts[0].isEmpty() || parts[1].isEmpty() || parts[2].isEmpty()) {
                return null;
            }
            return new Region(parts[0], parts[1], parts[2]);
        }

        @Override
        public String toString() {
            return area + "/" + type + "/" + name;
        }
    }

    private static Context appContext;
    public static long appId;
    public static Region region;
    public static final DispatchQueue work = new DispatchQueue("hmr.work");

    private HMRContext() {
    }

    public static void init(Context context, long appId) {
        // Keeps the application context rather than the caller's, so an Activity passed in is not
        // held.
        HMRContext.appContext = context.getApplicationContext();
        HMRContext.appId = appId;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static long getAppId() {
        return appId;
    }
}
