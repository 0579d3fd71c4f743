/*
 * Every path that finds an error throws, so a method returns normally only for
 * ElvavoError.NO_ERROR. handleErrorCode and handlePacketError both end in handleError, which maps
 * each listed ElvavoError to a fixed code and string resource. handlePacketError may first pick a
 * more specific code from the XMPP condition. Code 10 with error_undefined is the fallback for
 * null input and unlisted errors.
 */
package com.m800.sdk.conference.internal.service;

import android.content.res.Resources;
import android.text.TextUtils;

import com.m800.sdk.conference.R;
import com.m800.sdk.conference.internal.M800ConferenceException;
import com.m800.sdk.conference.internal.factory.ConferenceExceptionFactory;
import com.m800.sdk.conference.internal.util.Logger;
import com.elvavo.channel.packet.ElvavoPacketError;
import com.elvavo.type.ElvavoError;

import org.jivesoftware.smack.packet.XMPPError;

/**
 * Turns Elvavo errors into M800ConferenceException, each with a numeric code and a message
 * resource.
 */
public class MimsErrorHandler {

    private static final String TAG = MimsErrorHandler.class.getSimpleName();

    private ConferenceExceptionFactory exceptionFactory;
    private Resources resources;
    private Logger logger;

    public MimsErrorHandler(ConferenceExceptionFactory exceptionFactory, Resources resources, Logger logger) {
        this.exceptionFactory = exceptionFactory;
        this.resources = resources;
        this.logger = logger;
    }

    /**
     * Maps the raw code through ElvavoError.fromCode, then applies the same rules as handleError.
     */
    public void handleErrorCode(int errorCode) throws M800ConferenceException {
        ElvavoError elvavoError = ElvavoError.fromCode(errorCode);
        handleError(elvavoError);
    }

    /**
     * Each case calls throwException, which always throws, so control never runs on into the
     * following case. Only NO_ERROR returns normally.
     */
    public void handleError(ElvavoError error) throws M800ConferenceException {
        // A null error throws code 10 here, before the switch is reached.
        if (error == null) {
            throwException(10, R.string.error_undefined);
            logger.logError(TAG, "null error");
        }

        // For example, SDK_TIMEOUT throws code 31 with error_sdk_timeout, and GROUPCHAT_NO_MEMBER
        // throws 2070.
        switch (error) {
            case NETWORK_NOT_AVAILABLE:
                throwException(30, R.string.error_network_not_available);
            case SDK_TIMEOUT:
                throwException(31, R.string.error_sdk_timeout);
            case BAD_REQUEST:
                throwException(70, R.string.error_bad_request);
            case NOT_CONNECTED_SERVER:
                throwException(90, R.string.error_not_connected_server);
            case GROUPCHAT_STATE_NOT_CURRENT:
                throwException(2010, R.string.error_muc_state_not_current);
            case GROUPCHAT_NOT_PERMITTED_MODIFY_GROUP:
                throwException(2020, R.string.error_muc_not_permitted_modify_group);
            case GROUPCHAT_NOT_PERMITTED_CHANGE_ADMIN:
                throwException(2030, R.string.error_muc_not_permitted_change_admin);
            case GROUPCHAT_SUBJECT_EMPTY:
                throwException(2040, R.string.error_muc_subject_empty);
            case GROUPCHAT_SUBJECT_LONG:
                throwException(2050, R.string.error_muc_subject_long);
            case GROUPCHAT_ITEM_NOT_FOUND:
                throwException(2060, R.string.error_muc_item_not_found);
            case GROUPCHAT_NO_MEMBER:
                throwException(2070, R.string.error_muc_no_member);
                break;
            case NO_ERROR:
                logger.logInfo(TAG, "no error");
                break;
            // Covers every constant not listed above, including UNKNOWN, with code 10.
            default:
                throwException(10, R.string.error_undefined);
                logger.logError(TAG, "undefined error");
                break;
        }
    }

    /**
     * Packet errors whose ElvavoError is UNKNOWN or BAD_REQUEST are first refined by their XMPP
     * condition. Everything else goes straight to handleError.
     */
    public void handlePacketError(ElvavoPacketError elvavoPacketError) throws M800ConferenceException {
        // A null packet error throws code 10 before getElvavoError is called.
        if (elvavoPacketError == null) {
            throwException(10, R.string.error_undefined);
            logger.logError(TAG, "null elvavoPacketError");
        }

        // Code 10 means no specific code has been found yet, which the check after the switch
        // relies on.
        int errorCode = 10;
        int errorMessageRes = R.string.error_undefined;

        ElvavoError elvavoError = elvavoPacketError.getElvavoError();

        if (elvavoError == ElvavoError.UNKNOWN || elvavoError == ElvavoError.BAD_REQUEST) {
            String text = elvavoPacketError.getMessage();
            String condition = elvavoPacketError.getCondition();
            XMPPError.Type errorType = elvavoPacketError.getType();

            // Text, condition and type are all required. If any is empty or null, the switch is
            // skipped and the code stays 10.
            if (!TextUtils.isEmpty(text) && !TextUtils.isEmpty(condition) && errorType != null) {
                switch (condition) {
                    case "bad-request":
                        // The text is compared with a localized string resource, so this matches
                        // only when the server text equals that string exactly and the type is
                        // MODIFY.
                        if (text.equals(resources.getString(R.string.error_kicked_users_not_members))
                                && errorType == XMPPError.Type.MODIFY) {
                            errorCode = 2000;
                            errorMessageRes = R.string.error_kicked_users_not_members;
                        } else {
                            // Any other bad-request text keeps the error_undefined message but
                            // gets code 70.
                            errorCode = 70;
                        }
                        break;
                    // Once all three fields are present, forbidden and internal-server-error
                    // ignore text and type. For example, a forbidden condition throws 71 with
                    // error_forbidden_request.
                    case "forbidden":
                        errorCode = 71;
                        errorMessageRes = R.string.error_forbidden_request;
                        break;
                    case "internal-server-error":
                        errorCode = 80;
                        errorMessageRes = R.string.error_internal_server_error;
                        break;
                }
            }

            // An unrecognised condition leaves code 10, so handleError decides from the
            // ElvavoError. For example, BAD_REQUEST then gives 70 with its own message.
            if (errorCode != 10) {
                throwException(errorCode, errorMessageRes);
            }
        }

        // Reached for every ElvavoError other than UNKNOWN and BAD_REQUEST, and for those two when
        // no condition matched. UNKNOWN then falls to the default case and throws 10.
        handleError(elvavoError);
    }

    /**
     * Always throws the factory's exception, so a call ends the caller's path.
     */
    private void throwException(int errorCode, int messageRes) throws M800ConferenceException {
        throw exceptionFactory.createException(errorCode, messageRes);
    }
}
