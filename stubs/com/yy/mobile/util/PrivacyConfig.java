// Stand-in for the host's privacy-policy flag PrivacyConfig.privacyAgreed (whether the user agreed); the host sets it.
package com.yy.mobile.util;

public class PrivacyConfig {

    public static volatile boolean privacyAgreed = true;
}
