// Stand-in for the host injection framework's Darts factory (generated per module) that creates implementations.
package com.yy.android.sniper.api.darts;

public interface DartsFactory {

    /** A new implementation of api, or null when this factory registers none for it. */
    Object create(Class<?> api);
}
