// Stand-in for the host home plug-in's link constants holder.
package com.yy.mobile.plugin.dreamerhome.skip;

public class LinkConstant {

    public static final LinkConstant INSTANCE = new LinkConstant();
}
