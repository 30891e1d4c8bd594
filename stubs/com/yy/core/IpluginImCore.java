// Stand-in for the host's interface of the IM plug-in core, found through Darts.
package com.yy.core;

import android.app.Activity;

import io.reactivex.Observable;

public interface IpluginImCore {

    void openPersonalChat(Activity activity, long uid, int type);

    void openBlackList(Activity activity);

    void openSysNotification(Activity activity, long uid, String officialName, String app);

    void openOfficialActivityMsgCenter(Activity activity, long uid, String officialName, String app);

    boolean isImOpened();

    void initChatService();

    Observable<Boolean> isBlocked(long uid);
}
