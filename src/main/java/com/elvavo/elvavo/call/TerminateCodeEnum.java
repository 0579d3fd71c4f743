/*
 * Maps numeric call-end codes to the string resource shown to the user, with a lookup back from
 * code to constant. Each constructor records its constant in a shared SparseArray keyed by code
 * while the enum class loads, so fromCode works once any constant has been touched. Codes not in
 * that table fall back to UNDEFINED. A constant can also carry a reason text and a separate
 * terminate code that differs from its lookup code.
 */
package com.elvavo.elvavo.call;

import android.util.SparseArray;

import com.elvavo.Log;
import com.elvavo.elvavo.R;

/**
 * Call termination code
 */
public enum TerminateCodeEnum {

    /**
     * Most codes are SIP-style numbers, but many constants use small or negative codes. Only the
     * first argument is ever looked up, so a constant can be found only by that exact value.
     */
    UNDEFINED(6, R.string.CLIENT_CALL_FAILED),
    CALLER_HANG_UP_AFTER_5SEC(-1001, R.string.VOICEMAIL_DEFAULT),
    NO_ERROR(0, R.string.CALL_ENDED),

    Bad_request(400, R.string.VOIP_ERROR_400),
    Unauthorized(17, R.string.VOIP_ERROR_401),
    Payment_required(20, R.string.VOIP_ERROR_402, "DIAMETER_CREDIT_LIMIT_REACHED 4012"),
    Payment_required_Credit_Expired(-402, R.string.VOIP_ERROR_402_CREDIT_EXPIRED),
    Diameter_Rating_Failed(-1000402, R.string.VOIP_ERROR_402_RATING_FAILED, "DIAMETER_RATING_FAILED 5031", 402),
    Forbidden_Invite(3, R.string.VOIP_ERROR_403_INVITE),
    User_not_found(404, R.string.VOIP_ERROR_404),
    Method_not_allowed(405, R.string.VOIP_ERROR_405),
    Not_acceptable(406, R.string.VOIP_ERROR_406),
    Proxy_authentication_required(407, R.string.VOIP_ERROR_407),
    Request_timeout_CANNOT_FIND_USER(11, R.string.VOIP_ERROR_408),
    Request_timeout_CANNOT_ANSWER_CALL(-408, R.string.VOIP_ERROR_408_CALLEE),
    Conflict(409, R.string.VOIP_ERROR_409),
    Outgoing_call_Application_uninstalled(12, R.string.VOIP_ERROR_410),
    Outgoing_call_Application_uninstalled_not_native(-4100, R.string.VOIP_ERROR_410_NOT_NATIVE),
    Incoming_call_Caller_has_gone(7, R.string.VOIP_ERROR_410_CALLEE),
    Request_entity_too_large(413, R.string.VOIP_ERROR_413),
    Request_uri_too_long(414, R.string.VOIP_ERROR_414),
    Unsupported_media_type(415, R.string.VOIP_ERROR_415),
    Unsupported_uri_type(416, R.string.VOIP_ERROR_416),
    Bad_extension(420, R.string.VOIP_ERROR_420),
    Extension_required(421, R.string.VOIP_ERROR_421),
    Session_interval_too_small(422, R.string.VOIP_ERROR_422),
    Interval_too_brief(423, R.string.VOIP_ERROR_423),
    Temporarily_unavailable(480, R.string.VOIP_ERROR_480),
    Call_doest_not_exist(2, R.string.VOIP_ERROR_481),
    Loop_detected(482, R.string.VOIP_ERROR_482),
    Too_many_hops(483, R.string.VOIP_ERROR_483),
    Incomplete_number(13, R.string.VOIP_ERROR_484),
    Ambiguous(485, R.string.VOIP_ERROR_485),
    The_number_was_busy(14, R.string.VOIP_ERROR_486),
    Request_terminated_outgoing(487, R.string.VOIP_ERROR_487),
    Request_terminated_incoming(-487, R.string.VOIP_ERROR_487_CALLEE),
    Not_acceptable_606(488, R.string.VOIP_ERROR_488),
    Request_pending(491, R.string.VOIP_ERROR_491),
    Undecipherable(493, R.string.VOIP_ERROR_483),
    Server_internal_error(500, R.string.VOIP_ERROR_500),
    Remote_party_has_disabled_push_notification(15, R.string.VOIP_ERROR_PUSH_OFF),
    Bad_gateway(502, R.string.VOIP_ERROR_502),
    Service_unavailable(4, R.string.VOIP_ERROR_503_UNAVAILABLE),
    Service_unavailable_not_supported_destination(18, R.string.VOIP_ERROR_503_NOT_SUPPORTED_DESTINATION),
    Server_timeout(504, R.string.VOIP_ERROR_504),
    New_Elvavo_version_is_available(5, R.string.VOIP_ERROR_505),
    Message_too_large(513, R.string.VOIP_ERROR_513),
    Busy_everywhere(600, R.string.VOIP_ERROR_600),
    Declined(16, R.string.VOIP_ERROR_603),
    Not_an_authorised_number(10, R.string.VOIP_ERROR_604),
    Not_acceptable_CALLEE_CONTACTED(606, R.string.VOIP_ERROR_606),
    CallEngineRecipient_Not_Valid(20001, R.string.MSME_ERROR_20001),
    CallEngineNot_Initialized(20002, R.string.MSME_ERROR_20002),
    CallEngineNot_Ready(20003, R.string.MSME_ERROR_20003),
    CallEngineNot_Registered(20004, R.string.MSME_ERROR_20004),
    CallEngineConfiguration_Not_Support(20005, R.string.MSME_ERROR_20005),
    CallEngineFailed_Register(20006, R.string.MSME_ERROR_20006),
    CallEngineBusy(20007, R.string.MSME_ERROR_20007),
    /**
     * CallEngineMissed carries 0, and the E_ constants and CallEngineIncomingCallRejected carry
     * -1, in place of an R.string id.
     */
    CallEngineMissed(20008, 0),
    CallEngineNoNetwork(20009, R.string.MSME_ERROR_20009),
    CallEnginePoorNetwork(1, R.string.MSME_ERROR_20010),
    CallEngineNetworkChangedToCellular(20011, R.string.MSME_ERROR_20011),
    CallEngineNetworkChangedToWiFi(20012, R.string.MSME_ERROR_20012),
    CallEngineNetworkChangedToUnknown(20013, R.string.MSME_ERROR_20013),
    M800CallEndedCauseCallReconnectionFailed(20027, R.string.MSME_ERROR_20027),
    CallEngineIncomingCallRejected(20022, -1),
    E_702(702, -1),
    E_703(703, -1),
    E_951(951, -1),
    E_952(952, -1),
    E_953(953, -1);

    private final int mCode;
    private final int mMessageResourcesId;
    /**
     * Equal to mCode except when the four-argument constructor sets it: Diameter_Rating_Failed has
     * code -1000402 but terminate code 402.
     */
    private final int mTerminateCode;
    /**
     * Never null: constructors store "" for a missing reason, so callers can test it with isEmpty.
     */
    private final String mTerminateReason;

    TerminateCodeEnum(int code, int id)
    {
        mCode = code;
        mMessageResourcesId = id;
        mTerminateCode = code;
        mTerminateReason = "";

        // A repeated code is only logged, not rejected. The put below then replaces the earlier
        // constant, and because constants are built in declaration order, fromCode returns the
        // later one.
        if (TerminateHelper.codeMap.get(code) != null) {
            Log.wtf("Same error code defined here! - Pat : " + code + "-" + name());
        }
        TerminateHelper.codeMap.put(code, this);
    }

    TerminateCodeEnum(int code, int id, String reason)
    {
        mCode = code;
        mMessageResourcesId = id;
        mTerminateCode = code;
        mTerminateReason = reason == null ? "" : reason;

        if (TerminateHelper.codeMap.get(code) != null) {
            Log.wtf("Same error code defined here! - Pat : " + code + "-" + name());
        }
        TerminateHelper.codeMap.put(code, this);
    }

    /**
     * Used when the lookup key must differ from the reported code, for example so that it does not
     * clash with another constant's key.
     */
    TerminateCodeEnum(int code, int id, String reason, int terminateCode) {
        mCode = code;
        mMessageResourcesId = id;
        mTerminateCode = terminateCode;
        mTerminateReason = reason == null ? "" : reason;

        if (TerminateHelper.codeMap.get(code) != null) {
            Log.wtf("Same error code defined here! - Pat : " + code + "-" + name());
        }
        TerminateHelper.codeMap.put(code, this);
    }

    public int getCode() {
        return mCode;
    }

    public int getMessageResourcesId() {
        return mMessageResourcesId;
    }

    /**
     * Returns the constant that registered this code, or UNDEFINED after an error log. For
     * example, fromCode(402) gives UNDEFINED, because Diameter_Rating_Failed is registered under
     * -1000402, not under its terminate code 402.
     */
    public static TerminateCodeEnum fromCode(int value) {
        TerminateCodeEnum terminateCodeEnum = TerminateHelper.codeMap.get(value);

        if (terminateCodeEnum != null) {
            return terminateCodeEnum;
        } else {
            Log.e("Undefined error code : " + String.valueOf(value));
            return UNDEFINED;
        }
    }

    public String getTerminateReason()
    {
        return mTerminateReason;
    }

    public int getTerminateCode()
    {
        return mTerminateCode;
    }

    /**
     * Only NO_ERROR and CALLER_HANG_UP_AFTER_5SEC count as non-failures. Every other constant,
     * UNDEFINED included, returns true.
     */
    public boolean isFailure() {
        switch (this) {
            case NO_ERROR:
            case CALLER_HANG_UP_AFTER_5SEC:
                return false;
            default:
                return true;
        }
    }

    //Holds the code lookup, since enum constructors cannot reach the enum's own static fields
    private static final class TerminateHelper {
        /**
         * SparseArray maps int keys to objects without boxing. It is written only while the
         * constants are built and read by fromCode afterwards.
         */
        static SparseArray<TerminateCodeEnum> codeMap = new SparseArray<>();
    }
}
