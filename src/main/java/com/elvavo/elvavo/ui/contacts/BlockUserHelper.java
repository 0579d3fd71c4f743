/*
 * Lets the user block or unblock contacts, either several at once from a multi-choice dialog or
 * one at a time after a confirmation, and sends one block IQ per changed contact over the
 * mass-market channel. The Confirm button hands the edited checkbox array to applyBlockChanges,
 * which sets the inherited requestCount and then calls sendBlockRequest for each changed row. A
 * failed send is recorded through recordResult. onFailure shows a generic error dialog, and
 * onSuccess does nothing.
 */
package com.elvavo.elvavo.ui.contacts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;

import com.elvavo.Log;
import com.elvavo.channel.ElvavoChannel;
import com.elvavo.channel.packet.ElvavoBlockIQ;
import com.elvavo.connect.ElvavoConnectMassMarket;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.dialog.ElvavoDialogFactory;
import com.elvavo.type.ElvavoError;

import java.util.List;
import java.util.Stack;

public class BlockUserHelper extends MultiSelectUserDialogHelper {
    private static final String TAG = "BlockUserHelper";

    /**
     * Constructor.
     *
     * @param fragment    The reference to current fragment.
     * @param massMarket  The reference to massMarket.
     */
    public BlockUserHelper(Fragment fragment, ElvavoConnectMassMarket massMarket) {
        super(fragment, massMarket);
    }

    /**
     * Shows the user selection for blocking or unblocking the given users
     */
    public void blockSelectedUsers(final List<UserPhoneNumberAdapter.Info> rawInfos, final String title) {
        super.showUserSelection(rawInfos, title, true);
    }

    /**
     * Sends requests only for rows whose new checkbox state differs from the stored checked flag:
     * a row turned on is blocked, and a row turned off is unblocked. For example, stored {true,
     * false, false} and new {true, true, false} mark only index 1, so requestCount becomes 1 and
     * one block request goes out. With no changes, requestCount is 0 and nothing is sent.
     */
    private void applyBlockChanges(List<Info> wrappedInfos, boolean[] newlyCheckedItems) {
        Stack<Integer> stack = new Stack<Integer>();
        for (int i = 0; i < wrappedInfos.size(); i++) {
            if (wrappedInfos.get(i).checked != newlyCheckedItems[i]) {
                stack.push(i);
            }
        }
        // This is set before the loop because a failed send records its result right away inside
        // sendBlockRequest.
        requestCount = stack.size();

        // Iterating a Stack starts from the bottom, so requests go out in ascending index order.
        for (Integer i : stack) {
            sendBlockRequest(wrappedInfos.get(i).phoneNumber, newlyCheckedItems[i]);
        }
    }

    private void sendBlockRequest(final String phoneNumber, boolean block) {
        final ElvavoBlockIQ iq;
        ElvavoChannel channel = massMarket == null ? null : massMarket.getChannel();
        IqErrorCallbackHandler iqErrorHandler = new IqErrorCallbackHandler();
        // Without a channel, the error handler is called with null and nothing is sent.
        if (channel == null) {
            iqErrorHandler.onIQError(null);
            return;
        }
        if (!block) {
            Log.debug(TAG, "ElvavoBlockIQ.createUnblock() " + phoneNumber);
            iq = ElvavoBlockIQ.createUnblock();
        } else {
            Log.debug(TAG, "ElvavoBlockIQ.createBlock() " + phoneNumber);
            iq = ElvavoBlockIQ.createBlock();
        }
        iq.addJid(phoneNumber);
        //Handle error cases only
        if (ElvavoError.NO_ERROR.getCode() != channel.sendIQ(iq, iqErrorHandler)) {
            // Manual insert result here
            boolean allDone = recordResult(false);
            // A failed send counts as one finished request, and notifyResults runs only when
            // recordResult returns true.
            if (allDone) {
                notifyResults();
            }
        }
    }

    @Override
    protected void confirmReport(final String phoneNumber, boolean isBlocked) {
        final Activity activity = getActivity();
        if (activity == null) return;

        // An already blocked number is unblocked at once without asking, while blocking waits for
        // the approve button. Both paths set requestCount to 1 because exactly one request is
        // sent.
        if (isBlocked) {
            requestCount = 1;
            sendBlockRequest(phoneNumber, false);
        } else {
            AlertDialog.Builder builder = ElvavoDialogFactory.createIconDialogBuilder(activity, R.string.profile_block, R.string.profile_friend_block, 0);
            builder.setPositiveButton(activity.getString(R.string.PHONENUMBER_APPROVE), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    requestCount = 1;
                    sendBlockRequest(phoneNumber, true);
                }
            });

            builder.setNegativeButton(activity.getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    @Override
    protected void showChoiceDialog(final List<Info> wrappedInfos, final String[] namesOfWrappedInfos, final boolean[] checked) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        AlertDialog.Builder alertDialog = ElvavoDialogFactory.createAlertDialogBuilder(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        View CustomAlertDialogView = inflater.inflate(R.layout.custom_dialog_title, null);
        alertDialog.setCustomTitle(CustomAlertDialogView);
        // Each toggle is written back into the caller's checked array, which Confirm passes on.
        // There is no cancel button, so dismissing the dialog sends nothing.
        alertDialog.setMultiChoiceItems(namesOfWrappedInfos, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    public void onClick(DialogInterface dialogInterface, int item, boolean clicked) {
                        checked[item] = clicked;
                    }
        }).setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int id) {
                        applyBlockChanges(wrappedInfos, checked);
                    }
                });
        alertDialog.create().show();
    }

    @Override
    protected void onFailure() {
        final Activity activity = getActivity();
        final Fragment fragment = getFragment();

        if ((fragment == null) || (activity == null)) {
            Log.debug( "The fragment has been released.");
            return;
        }
        // Posting to the UI thread lets onFailure be called from any thread. Nothing is shown once
        // the fragment is detached.
        if (fragment.isAdded()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ElvavoDialogFactory.createErrorDialog(activity, -1).show();
                }
            });
        }
    }

    @Override
    protected void onSuccess() {
    }
}
