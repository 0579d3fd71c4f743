package com.elvavo.elvavo.ui.contacts;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.google.common.base.Strings;
import com.elvavo.Log;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.connect.ElvavoConnectMassMarket;
import com.elvavo.connect.object.ElvavoIQCallback;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.elvavo.utils.call.PhoneUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

/**
 * Base for choosing among a user's phone numbers and sending one server request per chosen number.
 * The outcome of each request is collected in requestResults until requestCount results have
 * arrived.
 */
public abstract class MultiSelectUserDialogHelper {
    private static final String TAG = "MultiSelectUserDialogHelper";
    // The fragment in which the selection will be performed
    protected WeakReference<Fragment> fragmentRef;
    // The stack of request results
    protected Stack<Boolean> requestResults;
    // The amount of requests that has been made.
    protected int requestCount;
    // The ElvavoConnectMassMarket for performing the operation in the server.
    protected ElvavoConnectMassMarket massMarket;

    /**
     * @param fragment   The fragment in which the selection will be performed
     */
    MultiSelectUserDialogHelper(Fragment fragment, ElvavoConnectMassMarket massMarket) {
        // fragmentRef belongs to this helper only. The weak reference does not keep the fragment
        // alive, and get() returns null
        // once it has been collected.
        fragmentRef = new WeakReference<Fragment>(fragment);
        this.massMarket = massMarket;
        requestResults = new Stack<>();
        requestCount = 0;
    }

    /**
     * Return the fragment reference.
     * @return fragment. Null if fragment is destroyed
     */
    protected Fragment getFragment() {
        return fragmentRef.get();
    }

    protected Activity getActivity() {
        Fragment fragment = getFragment();
        return (fragment == null) ? null : fragment.getActivity();
    }

    /**
     * This method checks for duplicated numbers, and build Info objects.
     */
    protected List<Info> buildInfos(List<UserPhoneNumberAdapter.Info> userPhoneNumberInfos, String unknownUser) {
        // An entry without a number (a stranger's card holds only the user id) goes by its user
        // id. Skips null or empty ones, and skips any containing an already added one. For
        // example, "85212345678" is dropped if "12345678" came first, but both are kept in the
        // reverse order. The display name is the formatted number when displayNumber is non-empty,
        // otherwise unknownUser. The checked flag comes from blocked.
        List<Info> infos = new ArrayList<>();
        Stack<String> added = new Stack<>();
        Iterator<UserPhoneNumberAdapter.Info> it = userPhoneNumberInfos.iterator();
        while (it.hasNext()) {
            UserPhoneNumberAdapter.Info userInfo = it.next();
            String displayName;
            String number = Strings.isNullOrEmpty(userInfo.phoneNumber) ? userInfo.userId : userInfo.phoneNumber;
            if (!Strings.isNullOrEmpty(number) && !isAlreadyAdded(number, added)) {
                if (!Strings.isNullOrEmpty(userInfo.displayNumber)) {
                    displayName = formatPhoneNumber(userInfo.phoneNumber);
                } else {
                    displayName = unknownUser;
                }
                Info info = new Info(number, displayName, userInfo.blocked);
                infos.add(info);

                added.push(info.phoneNumber);
            }
        }

        return infos;
    }

    public void showUserSelection(List<UserPhoneNumberAdapter.Info> userPhoneNumberInfos, String unknownUser, boolean isSelectAll) {
        // Without an activity no dialog can be shown, so nothing happens.
        if (getActivity() == null) {
            return;
        }
        // Each selection starts a new round, so results of an earlier round are not counted.
        requestResults.clear();

        List<Info> infos = buildInfos(userPhoneNumberInfos, unknownUser);
        if (infos.isEmpty()) {
            return;
        }

        // This tests the input size, not infos. Two inputs reduced to one entry therefore still
        // get the choice dialog.
        if (userPhoneNumberInfos.size() == 1) {
            Info info = infos.get(0);
            // An entry starts ticked only when isSelectAll is set and the entry itself is checked.
            confirmReport(info.phoneNumber, isSelectAll && info.checked);
            return;
        }

        String[] items = new String[infos.size()];
        boolean[] checkedStates = new boolean[infos.size()];

        for (int i = 0; i < infos.size(); i++) {
            Info info = infos.get(i);
            items[i] = info.displayName;
            checkedStates[i] = isSelectAll && info.checked;
        }

        showChoiceDialog(infos, items, checkedStates);
    }

    protected abstract void showChoiceDialog(
            final List<Info> infos, final String[] items, final boolean[] checkedStates);

    protected abstract void confirmReport(final String number, final boolean preselected);

    // Returns true once all expected results have been collected
    protected boolean recordResult(boolean result) {
        if (requestResults != null) {
            requestResults.push(result);
            // Returns true once the collected results reach requestCount. With requestCount at 0
            // the first result already returns true. showUserSelection empties the results when a
            // round starts.
            return requestCount <= requestResults.size();
        } else {
            Log.e(TAG, "mRequestResults should not be null!");
            return false;
        }
    }

    protected void notifyResults() {
        // A single false result means failure, while an empty stack counts as success.
        boolean allSuccess = true;
        for (Boolean result : requestResults) {
            if (!result.booleanValue()) {
                allSuccess = false;
                break;
            }
        }

        if (allSuccess) {
            onSuccess();
        } else {
            onFailure();
        }
    }

    protected abstract void onSuccess();
    protected abstract void onFailure();

    /**
     * onIQResultForId is recorded as a success and onIQError as a failure.
     */
    protected class IqErrorCallbackHandler implements ElvavoIQCallback {
        @Override
        public void onIQResultForId(String id, ElvavoIQ iq) {
            if (recordResult(true)) {
                notifyResults();
            }
        }

        @Override
        public void onIQError(ElvavoIQ iq) {
            if (recordResult(false)) {
                notifyResults();
            }
        }
    }

    private boolean isAlreadyAdded(String phoneNumber, Stack<String> added) {
        for (int i = 0; i< added.size(); i++) {
            // This is a substring match, not equality.
            if (phoneNumber.contains(added.elementAt(i))) {
                return true;
            }
        }
        return false;
    }

    private String formatPhoneNumber(String phoneNumber) {
        return PhoneUtil.formatPhoneNumber(PhoneUtil.normalizePhoneNumber(phoneNumber, ElvavoDatabase.User.getIsoCountryCode()), true);
    }

    /**
     * Class for holding the information of a user.
     */
    protected class Info {
        Info(String number, String displayName, boolean checked) {
            this.checked = checked;
            phoneNumber = number;
            this.displayName = displayName;
        }

        boolean checked;
        String phoneNumber;
        String displayName;
    }
}
