// Stand-in for the host's login (auth) core interface.
package com.yy.core.auth;

public interface IAuthCore {

    /** The token the login server issued under key (e.g. "linkd"), or null when not logged in. */
    byte[] getToken(String key);

    long getUserId();
}
