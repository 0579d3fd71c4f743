/*
 * Reports one or more numbers of a user to the server. reportUsers hands the list to the base
 * showUserSelection with nothing preselected. A single entry leads to confirmReport's yes/no
 * dialog, and several entries lead to a multi-choice dialog whose approval calls reportSelected.
 * Each path sets requestCount and then sends one reportUser request per number. Every outcome,
 * whether from the IQ callback or an immediate failure, goes to recordResult. Once all outcomes
 * are in, notifyResults shows either the submitted dialog or an error dialog.
 */
package com.elvavo.elvavo.ui.contacts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.elvavo.Log;
import com.elvavo.connect.ElvavoConnectMassMarket;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.dialog.ElvavoDialogFactory;
import com.elvavo.type.ElvavoError;
import com.elvavo.utils.ElvavoStringUtils;

import java.util.List;
import java.util.Stack;

public class ReportUserHelper extends MultiSelectUserDialogHelper {
    private static final String TAG = "ReportUserHelper";

    public ReportUserHelper(Fragment fragment, ElvavoConnectMassMarket massMarket) {
        super(fragment, massMarket);
    }

    public void reportUsers(List<UserPhoneNumberAdapter.Info> userPhoneNumberInfos, String names) {
        // With isSelectAll false every checkbox starts unchecked, and a lone entry reaches
        // confirmReport with preselected false.
        super.showUserSelection(userPhoneNumberInfos, names, false);
    }

    /**
     * Collects the indexes of checked entries. For example, checkedStates {true, false, true}
     * gives indexes 0 and 2, so requestCount becomes 2 and two reports are sent.
     */
    private void reportSelected(final List<Info> infos, final boolean[] checkedStates) {
        Stack<Integer> selected = new Stack<>();
        for (int i = 0; i < infos.size(); i++) {
            if (checkedStates[i]) {
                selected.push(i);
            }
        }

        // Must be set before the first reportUser call, because a failure recorded at once inside
        // reportUser is compared against requestCount. If nothing is checked, requestCount is 0
        // and no request is sent, so neither onSuccess nor onFailure runs.
        requestCount = selected.size();

        for (Integer index : selected) {
            reportUser(infos.get(index).phoneNumber);
        }
    }

    private void reportUser(String number) {
        // A new handler for each request; every handler records into this helper's shared
        // requestResults.
        final IqErrorCallbackHandler reportCallback = new IqErrorCallbackHandler();

        // With no connection object the request counts as a failure immediately, so the round can
        // still complete.
        if (massMarket == null) {
            if (recordResult(false)) {
                notifyResults();
            }
        } else {
            final String userName = ElvavoStringUtils.parseName(number);
            final String domain = ElvavoStringUtils.parseServer(number);

            Log.info(TAG, "ChannelMassMarket.reportUser " + number);
            // A return code other than NO_ERROR is recorded as a failure here. With NO_ERROR, the
            // outcome is left to reportCallback.
            if (ElvavoError.NO_ERROR.getCode() != massMarket.reportUser(userName, domain, "", reportCallback)) {
                if (recordResult(false)) {
                    notifyResults();
                }
            }
        }
    }

    @Override
    protected void confirmReport(final String number, boolean preselected) {
        final Activity activity = getActivity();
        if(activity != null) {
            AlertDialog.Builder builder = ElvavoDialogFactory.createIconDialogBuilder(activity,
                    R.string.ss_report, R.string.report_confirmation, 0);
            builder.setPositiveButton(activity.getString(R.string.PHONENUMBER_APPROVE), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // One number means exactly one expected result.
                    requestCount = 1;
                    reportUser(number);
                }
            });
            builder.setNegativeButton(activity.getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Cancelling sends nothing and records nothing.
                    dialog.dismiss();
                }
            });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    @Override
    protected void showChoiceDialog(final List<Info> infos, final String[] items, final boolean[] selected) {
        final Activity activity = getActivity();
        if(activity != null) {
            AlertDialog.Builder builder = ElvavoDialogFactory.createAlertDialogBuilder(activity);

            final LayoutInflater inflater = LayoutInflater.from(activity);
            final View view = inflater.inflate(R.layout.custom_dialog_title, null);
            final TextView title = (TextView) view.findViewById(R.id.title);
            final TextView message = (TextView) view.findViewById(R.id.message);
            if(title != null) {
                title.setText(activity.getString(R.string.ss_report));
            }
            if (message != null) {
                message.setText(activity.getString(R.string.REPORT_MULTIPLE_NUMBER));
            }
            builder.setCustomTitle(view);

            // The listener writes into the same checkedStates array that showUserSelection built,
            // so reportSelected sees the final choices when the user approves.
            builder.setMultiChoiceItems(items, selected, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    selected[which] = isChecked;
                }
            }).setPositiveButton(getActivity().getString(R.string.PHONENUMBER_APPROVE), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    reportSelected(infos, selected);
                }
            });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    @Override
    protected void onSuccess() {
        final Activity activity = getActivity();
        final Fragment fragment = getFragment();

        // Results can arrive after the fragment has gone. In that case nothing is shown, and the
        // dialog appears only while the fragment is still added.
        if (fragment == null || activity == null) {
            Log.info("The fragment has been released.");
            return;
        }

        if (fragment.isAdded()) {
            // Posting through runOnUiThread lets this run from a callback's thread as well as from
            // the UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder alert = ElvavoDialogFactory.createOkDialogBuilder(activity,
                            R.string.ss_report, R.string.report_submitted);

                    if (alert == null) {
                        Log.e("Cannot show an alert dialog!!!");
                        return;
                    }
                    alert.show();
                }
            });
        }
    }

    @Override
    protected void onFailure() {
        final Activity activity = getActivity();
        final Fragment fragment = getFragment();

        if (fragment == null || activity == null) {
            Log.info("The fragment has been released.");
            return;
        }

        // Same guards as onSuccess: nothing is shown once the fragment is released or detached.
        if (fragment.isAdded()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ElvavoDialogFactory.createErrorDialog(activity, -1).show();
                }
            });
        }
    }

}
