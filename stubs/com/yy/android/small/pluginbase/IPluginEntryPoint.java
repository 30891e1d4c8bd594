// Stand-in for the host plug-in framework's entry point interface that a plug-in implements.
package com.yy.android.small.pluginbase;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

public interface IPluginEntryPoint {

    void initialize(IPluginManager manager);

    void terminate(IPluginManager manager);

    void mainEntry(Intent intent, Activity activity, ViewGroup parentView);
}
