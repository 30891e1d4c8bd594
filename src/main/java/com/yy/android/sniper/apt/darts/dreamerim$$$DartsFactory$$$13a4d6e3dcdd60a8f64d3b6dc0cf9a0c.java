/*
 * Answers class lookups for one module. Asking for IpluginImCore gives a new PluginCoreImpl on
 * every call, so callers share an instance only if they keep one. Any other class gives null.
 */
package com.yy.android.sniper.apt.darts;

import com.yy.android.sniper.api.darts.DartsFactory;
import com.yy.core.IpluginImCore;
import com.yy.mobile.plugin.dreamerim.core.PluginCoreImpl;

/**
 * Darts factory of the dreamerim module (the code generated from its @DartsRegister classes):
 * PluginCoreImpl implements IpluginImCore.
 */
public final class dreamerim$$$DartsFactory$$$13a4d6e3dcdd60a8f64d3b6dc0cf9a0c implements DartsFactory {

    public dreamerim$$$DartsFactory$$$13a4d6e3dcdd60a8f64d3b6dc0cf9a0c() {
    }

    @Override
    public Object create(Class<?> api) {
        if (api == IpluginImCore.class) {
            return new PluginCoreImpl();
        }
        return null;
    }
}
