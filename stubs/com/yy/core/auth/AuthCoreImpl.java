// Stand-in for the host's auth core: uid and tokens; login, kick-off and logout notified to IAuthNotify observers.
package com.yy.core.auth;

import com.yy.common.notification.NotificationCenter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import backend.Backend;

public class AuthCoreImpl implements IAuthCore {

    private volatile long userId;
    private final Map<String, byte[]> tokens = new ConcurrentHashMap<>();

    @Override
    public byte[] getToken(String key) {
        return tokens.get(key);
    }

    @Override
    public long getUserId() {
        return userId;
    }

    /** Logs uid in with the "linkd" token the backend issues for it, then notifies onLoginSucceed(uid). */
    public void login(long uid) {
        login(uid, Backend.issueToken(uid));
    }

    /** Logs uid in with the given "linkd" token (null: none), then notifies onLoginSucceed(uid). */
    public void login(long uid, byte[] linkdToken) {
        userId = uid;
        tokens.clear();
        if (linkdToken != null) {
            tokens.put("linkd", linkdToken);
        }
        NotificationCenter.INSTANCE.notifyClients(IAuthNotify.class, "onLoginSucceed", uid);
    }

    public void logout() {
        userId = 0;
        tokens.clear();
        NotificationCenter.INSTANCE.notifyClients(IAuthNotify.class, "onLogout");
    }

    /** The account logged in elsewhere: the session ends and onKickOff(reason, reasonCode) is notified. */
    public void kickOff(byte[] reason, int reasonCode) {
        userId = 0;
        tokens.clear();
        NotificationCenter.INSTANCE.notifyClients(IAuthNotify.class, "onKickOff", reason, reasonCode);
    }
}
