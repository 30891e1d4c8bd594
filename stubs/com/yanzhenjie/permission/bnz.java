// Stands in for AndPermission's has-permissions check under the name the plug-in calls.
package com.yanzhenjie.permission;

import android.content.Context;

public class bnz {
    public static boolean ozk(Context context, String[] permissions) {
        return AndPermission.hasPermissions(context, permissions);
    }
}
