// Stand-in for the host RPC framework's factory (generated per module) that creates proxies of @SmartUri interfaces.
package com.yy.core.yyp.smart;

public interface SmartFlyperFactory {

    /** A proxy implementing api, or null when this factory serves no such interface. */
    Object create(Class<?> api);
}
