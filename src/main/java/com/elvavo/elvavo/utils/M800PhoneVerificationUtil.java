/*
 * Translates a phone-verification library error into the app's own error enum, so callers handle a
 * single error type. The one static method has no state. A switch maps each listed library
 * constant to a matching PHONE_VERIFICATION_ constant. A null input, or any library constant not
 * named in a case, yields UNKNOWN.
 */
package com.elvavo.elvavo.utils;

import com.m800.phoneverification.api.M800VerificationError;
import com.elvavo.type.ElvavoError;

/**
 * Util for parsing m800phoneverification related operations
 */
public class M800PhoneVerificationUtil {

    /**
     * Convert M800VerificationError to ElvavoError.
     * @param error M800VerificationError
     * @return Corresponding {@link com.elvavo.type.ElvavoError}
     */
    public static ElvavoError convertToElvavoError(M800VerificationError error) {
        // Starting from UNKNOWN gives one fallback for two paths: a null argument skips the
        // switch, and the switch has no default branch. In either case this initial value is
        // returned unchanged.
        ElvavoError elvavoError = ElvavoError.UNKNOWN;
        // The check is required because switching on a null enum reference throws
        // NullPointerException in Java. With it, a null error maps to UNKNOWN instead of crashing.
        if (error != null) {
            // Each case assigns exactly one constant and then breaks, so no case falls through
            // into the next. For example, NoSIMCard ends as PHONE_VERIFICATION_NO_SIM_CARD. The
            // mapping is written by hand rather than derived from names, so a new library constant
            // needs its own case here, or it silently becomes UNKNOWN.
            switch (error) {
                case NoNetwork:
                    elvavoError = ElvavoError.PHONE_VERIFICATION_NO_NETWORK;
                    break;
                case PhoneNumberLengthInvalid:
                    elvavoError = ElvavoError.PHONE_VERIFICATION_PHONE_NUMBER_LENGTH_INVALID;
                    break;
                case NoMobileNetwork:
                    elvavoError = ElvavoError.PHONE_VERIFICATION_NO_MOBILE_NETWORK;
                    break;
                case NoSIMCard:
                    elvavoError = ElvavoError.PHONE_VERIFICATION_NO_SIM_CARD;
                    break;
                // The library's underscored permission names become
                // PHONE_VERIFICATION_PERMISSION_MISSING_ plus the permission, so
                // PermissionMissing_ReceiveSMS pairs with
                // PHONE_VERIFICATION_PERMISSION_MISSING_RECEIVE_SMS.
                case PermissionMissing_Internet:
                    elvavoError = ElvavoError.PHONE_VERIFICATION_PERMISSION_MISSING_INTERNET;
                    break;
                case FailToSendCodeToDevice:
                    elvavoError = ElvavoError.PHONE_VERIFICATION_FAIL_TO_SEND_CODE_TO_DEVICE;
                    break;
                case PermissionMissing_AccessNetworkState:
                    elvavoError = ElvavoError.PHONE_VERIFICATION_PERMISSION_MISSING_ACCESS_NETWORK_STATE;
                    break;
                case PermissionMissing_CallPhone:
                    elvavoError = ElvavoError.PHONE_VERIFICATION_PERMISSION_MISSING_CALL_PHONE;
                    break;
                case PermissionMissing_ReadPhoneState:
                    elvavoError = ElvavoError.PHONE_VERIFICATION_PERMISSION_MISSING_READ_PHONE_STATE;
                    break;
                case PermissionMissing_ReceiveSMS:
                    elvavoError = ElvavoError.PHONE_VERIFICATION_PERMISSION_MISSING_RECEIVE_SMS;
                    break;
                case NotInitialized:
                    elvavoError = ElvavoError.PHONE_VERIFICATION_NOT_INITIALIZED;
                    break;
                case VerificationInProgress:
                    elvavoError = ElvavoError.PHONE_VERIFICATION_VERIFICATION_IN_PROGRESS;
                    break;
                case CannotGetAccessNumber:
                    elvavoError = ElvavoError.PHONE_VERIFICATION_CANNOT_GET_ACCESS_NUMBER;
                    break;
                case VerificationTimeout:
                    elvavoError = ElvavoError.PHONE_VERIFICATION_VERIFICATION_TIMEOUT;
                    break;
                case VerificationAbortedManually:
                    elvavoError = ElvavoError.PHONE_VERIFICATION_VERIFICATION_ABORTED_MANUALLY;
                    break;
                case CannotGetAuthToken:
                    elvavoError = ElvavoError.PHONE_VERIFICATION_CANNOT_GET_AUTH_TOKEN;
                    break;
                // The target constant here is spelled with OUT_GOING, which differs from the
                // library's Outgoing. Any code that looks it up by name must use this exact
                // spelling.
                case FailedToMakeMOOutgoingCall:
                    elvavoError = ElvavoError.PHONE_VERIFICATION_FAILED_TO_MAKE_MO_OUT_GOING_CALL;
                    break;
                case MOCallTimeout:
                    elvavoError = ElvavoError.PHONE_VERIFICATION_MO_CALL_TIMEOUT;
                    break;
                case MTCallTimeout:
                    elvavoError = ElvavoError.PHONE_VERIFICATION_MT_CALL_TIMEOUT;
                    break;
                case DualSIMCardIsNotAvailableForMO:
                    elvavoError = ElvavoError.PHONE_VERIFICATION_DUAL_SIM_CARD_IS_NOT_AVAILABLE_FOR_MO;
                    break;
                case NoVerificationIsProcessing:
                    elvavoError = ElvavoError.PHONE_VERIFICATION_NO_VERIFICATION_IS_PROCESSING;
                    break;
                case ConnectionError:
                    elvavoError = ElvavoError.PHONE_VERIFICATION_CONNECTION_ERROR;
                    break;
                case InvalidCountryCodeCallCode:
                    elvavoError = ElvavoError.PHONE_VERIFICATION_INVALID_COUNTRY_CODE_CALL_CODE;
                    break;
            }
        }

        // Enum constants are never null, and every branch assigns one. Callers therefore always
        // receive a non-null ElvavoError.
        return elvavoError;
    }
}
