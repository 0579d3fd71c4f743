/*
 * Checks, in a fixed order, that a phone call can be made: the phone-state permission (error 133),
 * the call permission (132), a ready SIM (103) and a network operator (102). The first failed
 * check reports its code and resolved message through the given PhoneVerification and skips the
 * rest, so each call reports at most one error.
 */
package com.m800.verification.internal;

import com.m800.verification.R;

class CallRequirementChecker {
    private PhoneVerification phoneVerification;

    public CallRequirementChecker(PhoneVerification phoneVerification) {
        this.phoneVerification = phoneVerification;
    }

    private String getString(int resId) {
        return phoneVerification.messageResolver.getErrorMessage(resId);
    }

    private void reportError(int errorCode, int errorMsgId) {
        phoneVerification.notifyError(errorCode, getString(errorMsgId));
    }

    /**
     * Returns whether the permission is held and reports the given error only when it is missing,
     * so callers can return false at once.
     */
    private boolean checkPermission(String permission, int errorCode, int errorMsgId) {
        boolean hasPermission = phoneVerification.permissionChecker.hasPermission(permission);
        if (!hasPermission) {
            reportError(errorCode, errorMsgId);
        }
        return hasPermission;
    }

    public boolean checkPermissions() {
        if (!checkPermission("android.permission.READ_PHONE_STATE", 133,
                R.string.missing_permission_read_phone_state)) {
            return false;
        }

        if (!checkPermission("android.permission.CALL_PHONE", 132,
                R.string.missing_permission_call_phone)) {
            return false;
        }

        if (!phoneVerification.phoneInterface.hasAnySimReady()) {
            reportError(103, R.string.no_sim_card);
            return false;
        }

        if (!phoneVerification.phoneInterface.hasNetworkOperator()) {
            reportError(102, R.string.no_mobile_network);
            return false;
        }

        return true;
    }
}
