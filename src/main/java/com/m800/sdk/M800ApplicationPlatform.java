package com.m800.sdk;

import android.text.TextUtils;

public enum M800ApplicationPlatform {
    /**
     * Identifiers must stay distinct. fromIdentifier returns the first constant whose string
     * equals the input exactly.
     */
    iOSPhone("com.elvavo.platform.ios"),
    iOSPad("com.elvavo.platform.ios.ipad"),
    AndroidPhone("com.elvavo.platform.android"),
    AndroidTablet("com.elvavo.platform.android.tablet"),
    WindowsPhone("com.elvavo.platform.windows.phone"),
    Windows("com.elvavo.platform.windows"),
    Web("com.elvavo.platform.web");

    /**
     * Fixed at construction. This is the string fromIdentifier compares against.
     */
    private final String platformIdentifier;

    private M800ApplicationPlatform(String identifier){
        this.platformIdentifier = identifier;
    }

    public String getPlatformIdentifier() {
        return platformIdentifier;
    }

    /**
     *
     * @param identifier Identifier string of this platform. (e.g. "com.elvavo.platform.ios")
     * @return Platform corresponding to the specified identifier string. Or NULL if no corresponding platform found.
     */
    public static M800ApplicationPlatform fromIdentifier(String identifier) {
        // Both null and "" return null before the scan.
        if(TextUtils.isEmpty(identifier)) return null;
        for(M800ApplicationPlatform platform : M800ApplicationPlatform.values()){
            // A whole-string, case-sensitive match. "com.elvavo.platform.ios" gives iOSPhone, never
            // iOSPad, even though the iPad identifier starts with it.
            if(TextUtils.equals(platform.getPlatformIdentifier(), identifier)){
                return platform;
            }
        }
        return null;
    }
}
