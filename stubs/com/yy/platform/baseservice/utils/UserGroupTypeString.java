// Stand-in for the network-service SDK's string group name (com.yy.platform.baseservice.utils).
package com.yy.platform.baseservice.utils;

public class UserGroupTypeString {
    public final String group;

    public UserGroupTypeString(String group) {
        this.group = group;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UserGroupTypeString && group.equals(((UserGroupTypeString) o).group);
    }

    @Override
    public int hashCode() {
        return group.hashCode();
    }
}
