// Stand-in for the host home plug-in's interface of a fragment shown as a home tab.
package com.yy.mobile.plugin.dreamerhome.widget.tab;

import android.support.v4.app.Fragment;

public interface ITabFragment {

    Fragment asFragment();
}
