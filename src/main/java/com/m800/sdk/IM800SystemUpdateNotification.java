package com.m800.sdk;

/**
 * Versions come as three ints in the same major, minor, patch order that ignoreSystemVersionUpdate
 * takes them.
 */
public interface IM800SystemUpdateNotification {

    /**
     * @return major version code.
     */
    int getMajorVersion();

    /**
     * @return minor version code.
     */
    int getMinorVersion();

    /**
     * @return patch version code.
     */
    int getPatchVersion();

    /**
     * notify release note about software update
     * @return String formatted release notes for this current update or upgrade.
     */
    String getReleaseNote();

    /**
     * The User should be reminded ONCE if there is a new version. But if flagged as critical,
     * a new version should always be reminded to user.
     * @return true if the upgrade is critical, otherwise false.
     */
    boolean isCritical();

    /**
     * @return url where used can download the new version.
     */
    String getUpdateURL();
}
