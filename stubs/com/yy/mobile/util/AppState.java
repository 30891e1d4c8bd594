// Stand-in for the host's privacy-policy flag AppState.privacyAgreed (whether the user agreed); the host sets it.
package com.yy.mobile.util;

public class AppState {

    public static volatile boolean privacyAgreed = true;
}
