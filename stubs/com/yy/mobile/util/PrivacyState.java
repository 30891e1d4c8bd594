// Stand-in for the host's privacy-policy flag PrivacyState.agreed (whether the user agreed); the host sets it.
package com.yy.mobile.util;

public class PrivacyState {

    public static volatile boolean agreed = true;
}
