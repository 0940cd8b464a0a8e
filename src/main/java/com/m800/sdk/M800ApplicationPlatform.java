package com.m800.sdk;

import android.text.TextUtils;

public enum M800ApplicationPlatform {
    iOSPhone("com.elvavo.platform.ios"),
    iOSPad("com.elvavo.platform.ios.ipad"),
    AndroidPhone("com.elvavo.platform.android"),
    AndroidTablet("com.elvavo.platform.android.tablet"),
    WindowsPhone("com.elvavo.platform.windows.phone"),
    Windows("com.elvavo.platform.windows"),
    Web("com.elvavo.platform.web");

    private final String platformIdentifier;

    M800ApplicationPlatform(String identifier) {
        platformIdentifier = identifier;
    }

    public String getPlatformIdentifier() {
        return platformIdentifier;
    }

    /**
     * Exact, case-sensitive match on the whole identifier. Null, empty or unknown identifiers
     * return null. Identifiers nest, as with "com.elvavo.platform.ios" and its ".ipad" form, so a
     * prefix match would pick the wrong platform.
     */
    public static M800ApplicationPlatform fromIdentifier(String identifier) {
        M800ApplicationPlatform result = null;

        if (!TextUtils.isEmpty(identifier)) {
            for (M800ApplicationPlatform platform: values()) {
                if (TextUtils.equals(platform.getPlatformIdentifier(), identifier)) {
                    result = platform;
                    break;
                }
            }
        }

        return result;
    }
}
