// Stand-in for the host's login notification client: the methods NotificationCenter calls on @CoreEvent observers.
package com.yy.core.auth;

public interface IAuthNotify {

    void onLoginSucceed(long userId);

    void onKickOff(byte[] reason, int reasonCode);

    void onLogout();
}
