// Stand-in for the host's user profile bean.
package com.yy.core.user.bean;

public class ZyUserInfo {

    public long uid;
    public String nick;
    public String avatar;

    public ZyUserInfo(long uid, String nick, String avatar) {
        this.uid = uid;
        this.nick = nick;
        this.avatar = avatar;
    }

    @Override
    public String toString() {
        return "ZyUserInfo{uid=" + uid + ", nick=" + nick + ", avatar=" + avatar + "}";
    }
}
