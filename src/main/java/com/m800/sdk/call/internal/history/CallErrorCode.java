/*
 * Maps integer call failure codes to named constants: general SDK codes at or below zero,
 * SIP-style statuses from 400 to 606, and call engine codes from 20001. getCode gives a constant's
 * number, and fromCode turns a number back into its constant. When nothing matches, fromCode logs
 * an error and falls back to UNDEFINED.
 */
package com.m800.sdk.call.internal.history;

import com.elvavo.Log;

public enum CallErrorCode {
    //General error define begin:
    UNDEFINED(-1000),
    CALLER_HANG_UP_AFTER_5SEC(-1001),
    NO_ERROR(0),
    //SIP error define begin:
    Bad_request(400),
    Unauthorized(401),
    Payment_required (402),
    /**
     * Negative numbers add a second constant beside a positive status, as 402 and -402 here, so
     * lookups must use the exact signed value.
     */
    Payment_required_Credit_Expired (-402),
    Diameter_Rating_Failed (-1000402),
    Forbidden_Invite(403),
    User_not_found(404),
    Method_not_allowed(405),
    Not_acceptable(406),
    Proxy_authentication_required(407),
    Request_timeout_CANNOT_FIND_USER(408),
    Request_timeout_CANNOT_ANSWER_CALL (-408),
    Conflict(409),
    Outgoing_call_Application_uninstalled (410),
    Outgoing_call_Application_uninstalled_not_native(-4100),
    Incoming_call_Caller_has_gone(-410),
    Request_entity_too_large(413),
    Request_uri_too_long(414),
    Unsupported_media_type(415),
    Unsupported_uri_type(416),
    Bad_extension(420),
    Extension_required(421),
    Session_interval_too_small(422),
    Interval_too_brief(423),
    Temporarily_unavailable(480),
    Call_doest_not_exist(481),
    Loop_detected(482),
    Too_many_hops(483),
    Incomplete_number(484),
    Ambiguous(485),
    The_number_was_busy (486),
    Request_terminated_outgoing(487),
    Request_terminated_incoming(-487),
    Not_acceptable_606(488),
    Request_pending(491),
    Undecipherable(493),
    Server_internal_error(500),
    Remote_party_has_disabled_push_notification(501),
    Bad_gateway(502),
    Service_unavailable(503),
    Service_unavailable_not_supported_destination(-503),
    Server_timeout(504),
    New_Elvavo_version_is_available(505),
    Message_too_large(513),
    Busy_everywhere(600),
    Declined(603),

    Not_an_authorised_number(604),
    Not_acceptable_CALLEE_CONTACTED(606),

    //SIP error define end.

    //call engine error define begin:
    CallEngineRecipient_Not_Valid(20001),
    CallEngineNot_Initialized(20002),
    CallEngineNot_Ready(20003),
    CallEngineNot_Registered(20004),
    CallEngineConfiguration_Not_Support(20005),
    CallEngineFailed_Register(20006),
    CallEngineBusy(20007),
    CallEngineMissed(20008),
    CallEngineNoNetwork(20009),
    CallEnginePoorNetwork(20010),
    CallEngineNetworkChangedToCellular(20011),
    CallEngineNetworkChangedToWiFi(20012),
    CallEngineNetworkChangedToUnknown(20013),
    M800CallEndedCauseCallReconnectionFailed(20027),
    CallEngineIncomingCallRejected(20022),

    E_702(702),
    E_703(703),

    E_951(951),
    E_952(952),
    E_953(953);

    private static final String logTag = CallErrorCode.class.getSimpleName();

    private final int code;

    CallErrorCode(int inCode) {
        code = inCode;
    }

    public int getCode() {
        return code;
    }

    /**
     * Scans values() in declaration order and returns the first constant whose code equals the
     * argument; each code is declared once, so at most one can match. For example fromCode(486)
     * gives The_number_was_busy, while fromCode(999) logs an error and gives UNDEFINED, the same
     * result as fromCode(-1000).
     */
    public static CallErrorCode fromCode(int code) {
        for (CallErrorCode callErrorCode : values()) {
            if (callErrorCode.getCode() == code) {
                return callErrorCode;
            }
        }
        Log.e(logTag,"Undefined error code : " + code);
        return UNDEFINED;
    }
}
