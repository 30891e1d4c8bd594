/*
 * Forwards each get() to the host bus's getInstance(). @JvmStatic lets Java call PluginBus.get()
 * without going through INSTANCE.
 */
package com.yy.mobile.plugin.dreamerim

/**
 * The plug-in's handle on the host's plug-in bus. Screens post on the host bus directly
 * (com.yy.mobile.PluginBus.getInstance()); this hands out that same bus.
 */
object PluginBus {

    @JvmStatic
    fun get(): com.yy.mobile.PluginBus {
        return com.yy.mobile.PluginBus.getInstance()
    }
}
