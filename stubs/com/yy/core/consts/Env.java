// Stand-in for the host's environment settings (which IM environment the app talks to).
package com.yy.core.consts;

public class Env {

    public enum ImSetting {
        Product
    }

    private static final Env INSTANCE = new Env();

    private final ImSetting imSetting = ImSetting.Product;

    public static Env getInstance() {
        return INSTANCE;
    }

    public ImSetting getImSetting() {
        return imSetting;
    }
}
