/*
 * Looks up another user by phone number or PIN over the app connection and reports each outcome to
 * one ISearchCallback. findFriend checks the network, turns full-width characters into ASCII,
 * strips separators, decides between a phone search (with the own calling code added) and a PIN
 * search, and refuses to search for the user's own number or the given contact. sendSearch then
 * issues the request asynchronously, and its reply is routed to handleSearchResponse or
 * handleSearchError. After a user is found, openFoundUser opens that user's info screen in
 * MainActivity. release() clears the context and callback, after which late replies are dropped.
 */
package com.elvavo.elvavo.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Patterns;

import com.elvavo.Log;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.channel.packet.ElvavoResponse;
import com.elvavo.connect.ElvavoConnectMassMarket;
import com.elvavo.connect.object.ElvavoIQCallback;
import com.elvavo.database.DBElvavoUser;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.dialog.ElvavoDialogFactory;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.management.messages.MUSSFindSingleUserRequest;
import com.elvavo.management.messages.MUSSFindSingleUserResponse;
import com.elvavo.management.messages.dto.MUMSAttribute;
import com.elvavo.management.messages.dto.UserDetails;
import com.elvavo.type.ElvavoError;
import com.elvavo.type.UserProfile;
import com.elvavo.utils.ElvavoNetworkUtil;
import com.elvavo.utils.ElvavoStringUtils;

import java.util.Collection;

public class SearchFriendHelper {
    private static final String logTag = SearchFriendHelper.class.getSimpleName();

    private Context context;
    private ISearchCallback callback;

    /**
     * onError gets a type code (1 no network, 2 own number or contact, 3 no such user, 4 any other
     * failure) with string resource ids for title and message; onStatus gets a nonzero code
     * returned by searchUser.
     */
    public interface ISearchCallback {

        public void onSearching();

        public void onStatus(int error);

        public void onError(int type, int title, int message);

        public void onUserFound(UserDetails userDetails);
    }

    public void setCallback(ISearchCallback callback) {
        this.callback = callback;
    }

    public SearchFriendHelper(Context context) {
        this.context = context;
    }

    /**
     * After this every notify method does nothing, handleSearchError returns early and
     * openFoundUser returns false.
     */
    public void release() {
        this.context = null;
        this.callback = null;
    }

    //*********************************
    // Utilities
    //*********************************

    private static String convertSBCToDBC(String input) {
        if (input == null) {
            return null;
        }

        // U+3000 becomes an ASCII space and U+FF01 to U+FF5E shift down by 65248 to ASCII 0x21 to
        // 0x7E; e.g. the full-width digit one, U+FF11, becomes '1', U+0031.
        char[] payload = input.toCharArray();
        for (int i = 0; i < payload.length; i++) {
            if (payload[i] == '\u3000') {
                payload[i] = ' ';
            }
            else if (payload[i] > '\uff00' && payload[i] < '\uff5f') {
                payload[i] -= 65248;
            }
        }

        return new String(payload);
    }

    private static String stripSeparators(String phoneNumber) {
        // Removes hyphens and whitespace anywhere, e.g. "090-1234 5678" becomes "09012345678".
        String num = phoneNumber.replaceAll("[\\-\\s ]+", "");
        return num;
    }

    private static boolean isPhoneNumber(String phoneNumber) {
        // The whole string must match Android's phone pattern; findFriend searches by PIN only
        // when this fails.
        return (phoneNumber != null && phoneNumber.matches(Patterns.PHONE.toString()));
    }

    private boolean isNetworkAvailable() {
        if (!ElvavoNetworkUtil.isNetworkConnected(context)) {
            notifyError(1, R.string.reminder, R.string.CONNECTION_REQUIRED_MESSAGE);
            return false;
        }
        return true;
    }

    /**
     * Returns null on any exception and for null input. findFriend then does nothing.
     */
    private static String convertSBCToDBCSafe(String input) {
        String output = null;

        try {
            output = convertSBCToDBC(input);
        } catch (Exception e) {
            Log.w(logTag, "Failed convertSBCToDBC", e);
        }

        return output;
    }

    private static String normalizePhoneNumber(String phoneNumber) {
        // A number with + is kept; otherwise the own calling code is added unless the digits
        // already start with it. With code 81, "819012345678" becomes "+819012345678" and
        // "09012345678" becomes "+8109012345678", the leading zero kept.
        if (!phoneNumber.startsWith("+")) {
            String selfCallCode = "+" + ElvavoDatabase.User.getCallCode();
            String normalized = "+" + phoneNumber;

            if (normalized.startsWith(selfCallCode)) {
                return normalized;
            } else {
                return selfCallCode + phoneNumber;
            }
        } else {
            return phoneNumber;
        }
    }

    private static ElvavoConnectMassMarket getMassMarket() {
        return ApplicationClass.getInstance().getConnection();
    }

    private void notifyStatus(int error) {
        if (callback != null) {
            callback.onStatus(error);
        }
    }

    private void notifyError(int type, int title, int message) {
        if (callback != null) {
            callback.onError(type, title, message);
        }
    }

    private void notifySearching() {
        if (callback != null) {
            callback.onSearching();
        }
    }

    private void notifyUserFound(UserDetails userDetails) {
        if (callback != null) {
            callback.onUserFound(userDetails);
        }
    }

    //*********************************
    // Core functions
    //*********************************

    public void findFriend(String contactNumber, String pinOrPhoneNumber) {
        if (!isNetworkAvailable()) {
            Log.e(logTag, "findFriend() : Network unavailable!");
            return;
        }

        // Convert full-width characters to half-width ones
        String enterValue = convertSBCToDBCSafe(pinOrPhoneNumber);

        String self = ElvavoDatabase.User.getCurrentUser();
        String selfNumber = ElvavoDatabase.User.getPhoneNumber();

        // Null input, including a failed conversion, or empty input ends the call without any
        // callback.
        if (!TextUtils.isEmpty(enterValue)) {
            MUSSFindSingleUserRequest.SearchAttributeType mustSearchType = MUSSFindSingleUserRequest.SearchAttributeType.PIN;
            String stripped = stripSeparators(enterValue);
            if (isPhoneNumber(stripped)) {
                stripped = normalizePhoneNumber(stripped);
                mustSearchType = MUSSFindSingleUserRequest.SearchAttributeType.PHONE_NUMBER;
            }

            // The normalized value is compared with the contact number ignoring case, with the
            // user's own number and with the name part of the current user id; any match reports
            // type 2 and sends nothing.
            if (!stripped.equalsIgnoreCase(contactNumber)
                    && !stripped.equals(selfNumber)
                    && !stripped.equals(ElvavoStringUtils.parseName(self))) {
                notifySearching();
                sendSearch(mustSearchType, stripped);
            } else {
                notifyError(2, R.string.reminder, R.string.ADD_SELF_ERROR);
            }
        }
    }

    private void sendSearch(MUSSFindSingleUserRequest.SearchAttributeType mustSearchType, String searchString) {
        // onIQResultForId is handled as a reply carrying a result, and onIQError as the error
        // path.
        ElvavoIQCallback elvavoIQCallback = new ElvavoIQCallback() {

            @Override
            public void onIQResultForId(String sId, ElvavoIQ result) {
                handleSearchResponse(result);
            }

            @Override
            public void onIQError(ElvavoIQ result) {
                handleSearchError(result);
            }
        };

        ElvavoConnectMassMarket massMarket = getMassMarket();
        if (null != massMarket) {
            // A code other than NO_ERROR is passed to onStatus; on success the outcome arrives
            // later through elvavoIQCallback.
            int resultCode = massMarket.searchUser(mustSearchType, searchString, elvavoIQCallback);
            if (resultCode != ElvavoError.NO_ERROR.getCode()) {
                Log.w(logTag, "findSingleUser() : Error on findSingleUser");
                notifyStatus(resultCode);
            }
        } else {
            Log.e(logTag, "findSingleUser() : ElvavoConnectMassMarket is null!");
            notifyError(4, R.string.reminder, R.string.error_generic);
        }
    }

    private void handleSearchResponse(ElvavoIQ result) {
        ElvavoResponse response = (ElvavoResponse) result;
        if (null != response) {
            MUSSFindSingleUserResponse body = response.getBodyAs(MUSSFindSingleUserResponse.class);
            // A reply without user details means no such user and reports type 3.
            UserDetails userDetails = body.getResult();

            if (null != userDetails) {
                notifyUserFound(userDetails);
            } else {
                notifyError(3, R.string.reminder, R.string.add_friends_not_found_error);
            }
        } else {
            notifyError(4, R.string.reminder, R.string.error_generic);
        }
    }

    public boolean openFoundUser(UserDetails mUserDetails) {
        // Without attributes there is no profile name, so nothing opens and false is returned.
        final Collection<MUMSAttribute> attributes = mUserDetails.getAttributes();
        if (attributes != null && attributes.size() > 0) {
            UserProfile userProfile = new UserProfile();
            userProfile.addAttributes(attributes);

            // The address is username@carrierName, the form openUserActivity passes to
            // findElvavoUserByJid.
            String mToJid = mUserDetails.getUsername() + "@" + mUserDetails.getCarrierName();

            String userName = userProfile.getName();
            if (context != null) {
                openUserActivity(context, mToJid, userName);
                return true;
            }
        }

        return false;
    }

    private void handleSearchError(ElvavoIQ result) {
        if (context == null) {
            return;
        }
        // Error conditions are compared ignoring case with localized string resources; anything
        // else, including a null condition, reports the generic message.
        String condition = result.getError().getCondition();

        if (condition != null && condition.equalsIgnoreCase(context.getString(R.string.malformed_request_error))) {
            notifyError(4, R.string.reminder, R.string.invalid_number_or_pin);
        } else if (condition != null && condition.equalsIgnoreCase(context.getString(R.string.packet_not_valid_xml_error))) {
            notifyError(4, R.string.reminder, R.string.no_user_for_this_number);
        } else {
            notifyError(4, R.string.reminder, R.string.error_generic);
        }
    }

    private void openUserActivity(Context context, String jid, String userName) {

        DBElvavoUser dbElvavoUser = ManagedObjectFactory.ElvavoUser.findElvavoUserByJid(jid);
        Intent intent = new Intent(context, MainActivity.class);
        // A stored user with a contact id above 0 opens the contact's info by id; anyone else
        // opens the unknown-user view with the profile name. The option travels as its enum
        // ordinal.
        if (dbElvavoUser != null
                && dbElvavoUser.getContactId() > 0) {
            intent.putExtra("com.elvavo.elvavo.open_slide_menu", MainActivity.SwitchContentOptions.OPEN_USER_INFO.ordinal());
            intent.putExtra("key_contact_id", dbElvavoUser.getContactId());
            intent.putExtra("key_jid", jid);
            context.startActivity(intent);
        } else {
            intent.putExtra("com.elvavo.elvavo.open_slide_menu", MainActivity.SwitchContentOptions.OPEN_UNKNOWN_USER_INFO.ordinal());
            intent.putExtra("key_user_name", userName);
            intent.putExtra("key_jid", jid);
            context.startActivity(intent);
        }
    }

    public static AlertDialog createDialog(Context activity, int titleResId, int messageResId,
                                           DialogInterface.OnClickListener okClickListener) {
        AlertDialog.Builder builder = ElvavoDialogFactory
                .createOkDialogBuilderWithListener(activity, titleResId,
                        messageResId, okClickListener);
        // Returns null when the factory gives no builder.
        return (builder != null) ? builder.create() : null;
    }
}
