/*
 * Provides the single plugin entry object that the plugin manager calls to start and stop the IM
 * plugin. initialize brackets its work with StartupMonitor start and end marks under one label.
 * Between them it touches PluginBus, registers the Darts factory, adds the message tab factory to
 * SmartFlyper and starts the IM SDK with the application context. terminate does nothing, and
 * mainEntry only logs the intent action.
 */
package com.yy.mobile.plugin.dreamerim

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.view.ViewGroup

import com.yy.android.small.pluginbase.IPluginEntryPoint
import com.yy.android.small.pluginbase.IPluginManager
import com.yy.android.sniper.annotation.sneak.DartsInitialize
import com.yy.android.sniper.api.darts.DartsApi
import com.yy.android.sniper.api.darts.DartsFactory
import com.yy.android.sniper.apt.darts.`dreamerim$$$DartsFactory$$$13a4d6e3dcdd60a8f64d3b6dc0cf9a0c`
import com.yy.core.yyp.smart.SmartFlyper
import com.yy.core.yyp.smart.`SmartFlyperFactory$$MessageTab`
import com.yy.mobile.config.BasicConfig
import com.yy.mobile.plugin.dreamerim.ui.im.ImSdkManager
import com.yy.mobile.rapidboot.StartupMonitor
import com.yy.mobile.util.log.Logger

enum class PluginEntryPoint : IPluginEntryPoint {
    INSTANCE;

    override fun initialize(manager: IPluginManager) {
        StartupMonitor.instance.markStart("@PluginInitialize_dreamerim")
        // The returned instance is discarded; the call runs before Darts and SDK setup.
        PluginBus.get()
        // markEnd is reached only if dartsInitialize and doInit both return without throwing.
        dartsInitialize()
        doInit()
        StartupMonitor.instance.markEnd("@PluginInitialize_dreamerim")
    }

    private fun doInit() {
        SmartFlyper.getInstance().addFactory(`SmartFlyperFactory$$MessageTab`())
        // The cast throws if the configured app context is not an Application.
        ImSdkManager.getInstance().init(BasicConfig.getInstance().getAppContext() as Application)
    }

    override fun terminate(manager: IPluginManager) {
    }

    @DartsInitialize
    fun dartsInitialize() {
        DartsApi.init(arrayOf<DartsFactory>(`dreamerim$$$DartsFactory$$$13a4d6e3dcdd60a8f64d3b6dc0cf9a0c`()))
    }

    override fun mainEntry(intent: Intent, activity: Activity, parentView: ViewGroup) {
        // 主工程启动入口
        intent.action?.let {
            // Nothing is logged when the intent has no action.
            Logger.info("dreamerimEntry", "main entry action: %s", it)
        }
    }
}
