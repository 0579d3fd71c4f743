/*
 * Holds one system update notice: whether it is critical, a release note, an update URL and a
 * three-part version number. Package-private setters let code in this package fill it in, while
 * the public getters expose it through the IM800SystemUpdateNotification interface. Nothing is
 * validated, and fields never set read as false, null or zero.
 */
package com.m800.sdk.common;

import com.m800.sdk.IM800SystemUpdateNotification;

class M800SystemUpdateNotificationImpl implements IM800SystemUpdateNotification {

    private boolean critical;

    private String releaseNote;

    private String updateUrl;

    /**
     * Major, minor and patch parts are stored separately with no range check, so a version 2.5.1
     * is kept as major 2, minor 5 and patch 1.
     */
    private int majorVersion;

    private int minorVersion;

    private int patchVersion;

    /* (non-Javadoc)
     *
     * @see com.m800.sdk.IM800SystemUpdateNotification#isCritical() */
    @Override
    public boolean isCritical() {
        return critical;
    }

    void setCritical(boolean critical) {
        this.critical = critical;
    }

    /* (non-Javadoc)
     *
     * @see com.m800.sdk.IM800SystemUpdateNotification#getReleaseNote() */
    @Override
    public String getReleaseNote() {
        return releaseNote;
    }

    void setReleaseNote(String releaseNote) {
        this.releaseNote = releaseNote;
    }

    /* (non-Javadoc)
     *
     * @see com.m800.sdk.IM800SystemUpdateNotification#getUpdateURL() */
    @Override
    public String getUpdateURL() {
        return updateUrl;
    }

    /**
     * The setter spells Url while the public getter spells URL; both read and write this same
     * field.
     */
    void setUpdateUrl(String updateUrl) {
        this.updateUrl = updateUrl;
    }

    /* (non-Javadoc)
     *
     * @see com.m800.sdk.IM800SystemUpdateNotification#getMajorVersion() */
    @Override
    public int getMajorVersion() {
        return majorVersion;
    }

    void setMajorVersion(int majorVersion) {
        this.majorVersion = majorVersion;
    }

    /* (non-Javadoc)
     *
     * @see com.m800.sdk.IM800SystemUpdateNotification#getMinorVersion() */
    @Override
    public int getMinorVersion() {
        return minorVersion;
    }

    void setMinorVersion(int minorVersion) {
        this.minorVersion = minorVersion;
    }

    /* (non-Javadoc)
     *
     * @see com.m800.sdk.IM800SystemUpdateNotification#getPatchVersion() */
    @Override
    public int getPatchVersion() {
        return patchVersion;
    }

    void setPatchVersion(int patchVersion) {
        this.patchVersion = patchVersion;
    }
}
