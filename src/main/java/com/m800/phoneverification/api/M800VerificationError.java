/*
 * Errors of the earlier verification API. startMTVerification returns some of them directly.
 * Others come from the current manager's codes or from the local MT call timeout and are set on
 * the finished record.
 */
package com.m800.phoneverification.api;

/**
 * Why a verification could not be started or did not succeed.
 */
public enum M800VerificationError {
    NotInitialized,
    VerificationInProgress,
    NoVerificationIsProcessing,
    NoNetwork,
    NoMobileNetwork,
    NoSIMCard,
    DualSIMCardIsNotAvailableForMO,
    PhoneNumberLengthInvalid,
    InvalidCountryCodeCallCode,
    PermissionMissing_Internet,
    PermissionMissing_AccessNetworkState,
    PermissionMissing_CallPhone,
    PermissionMissing_ReadPhoneState,
    PermissionMissing_ReceiveSMS,
    ConnectionError,
    CannotGetAuthToken,
    CannotGetAccessNumber,
    FailToSendCodeToDevice,
    FailedToMakeMOOutgoingCall,
    MOCallTimeout,
    MTCallTimeout,
    VerificationTimeout,
    VerificationAbortedManually
}
