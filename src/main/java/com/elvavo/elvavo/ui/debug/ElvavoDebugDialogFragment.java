/*
 * Base for debug dialog fragments that ask "Are you sure?" before running an action picked by an
 * int id, which each subclass carries out in onConfirm. The prompt is kept in the dialog field, so
 * at most one is open at a time and onStop can close it.
 */
package com.elvavo.elvavo.ui.debug;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;

import com.elvavo.Log;
import com.elvavo.connect.ElvavoConnectMassMarket;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.dialog.ElvavoDialogFactory;
import com.elvavo.elvavo.main.ApplicationClass;

abstract class ElvavoDebugDialogFragment extends DialogFragment {
    private static final String logTag = ElvavoDebugDialogFragment.class.getSimpleName();
    /**
     * The confirm prompt most recently created, or null before the first showConfirmDialog call;
     * it is not cleared after being dismissed.
     */
    protected Dialog dialog;

    protected abstract void onConfirm(int confirmedId);

    public ElvavoConnectMassMarket getConnection() {
        return ApplicationClass.getInstance().getConnection();
    }

    protected void showConfirmDialog(final int confirmedId) {
        AlertDialog.Builder builder = ElvavoDialogFactory.createAlertDialogBuilder(getActivity());

        builder.setMessage("Are you sure?");
        builder.setTitle(R.string.PHONENUMBER_APPROVE);
        builder.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        builder.setPositiveButton(R.string.ALERT_POPUP_OK, new Dialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // confirmedId is handed through unchanged, so one prompt serves every action a
                // subclass offers.
                onConfirm(confirmedId);
            }
        });

        // A prompt still open from an earlier call is closed before the field is overwritten, so
        // no earlier prompt is left showing.
        if (dialog != null) {
            dialog.dismiss();
        }

        dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onStop() {
        super.onStop();

        Log.debug(logTag, "onStop");
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
