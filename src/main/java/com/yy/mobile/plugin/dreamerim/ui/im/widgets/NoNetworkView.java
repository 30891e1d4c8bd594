/*
 * A text view that opens the system wireless settings screen when tapped. It falls back to the
 * general settings screen when that component can't be resolved. Each constructor registers the
 * view as its own click listener, so any instance, whether inflated or built in code, responds to
 * taps.
 */
package com.yy.mobile.plugin.dreamerim.ui.im.widgets;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.View;

import com.yy.mobile.util.log.Logger;

public class NoNetworkView extends AppCompatTextView implements View.OnClickListener {

    public NoNetworkView(Context context) {
        super(context);
        setOnClickListener(this);
    }

    public NoNetworkView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    public NoNetworkView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent();
        // Targets the wireless settings activity by explicit component. Where that activity is
        // absent, resolveActivity returns null.
        ComponentName cn = new ComponentName("com.android.settings", "com.android.settings.WirelessSettings");
        intent.setComponent(cn);
        intent.setAction("android.intent.action.VIEW");

        PackageManager pm = getContext().getPackageManager();
        ResolveInfo resolveInfo = pm.resolveActivity(intent, 0);
        if (resolveInfo == null) {
            // Replacing the intent drops the explicit component, so the fallback opens the generic
            // settings screen.
            intent = new Intent(Settings.ACTION_SETTINGS);
        }

        // startActivity can still throw if no activity handles the fallback either. The error is
        // logged and the tap does nothing.
        try {
            view.getContext().startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            Logger.logError(this, anfe);
        }
    }

}
