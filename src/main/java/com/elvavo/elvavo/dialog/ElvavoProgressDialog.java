/*
 * Shows a translucent, centred progress dialog with an optional message, as a fragment under a
 * fixed tag. setFragmentManager must be called before showProgress, which replaces any fragment
 * already under that tag. The dialog is built later in onCreateDialog, so messages set before then
 * are held as pending and applied when it is built. dismiss and the static forceDismiss both close
 * the dialog and remove the fragment, allowing state loss.
 */
package com.elvavo.elvavo.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.TextView;

import com.elvavo.Log;
import com.elvavo.elvavo.R;

public class ElvavoProgressDialog extends DialogFragment {

    /**
     * Serves as both the log tag and the fragment tag, so all instances share one fragment tag.
     * showProgress and forceDismiss act on whichever fragment currently holds it.
     */
    private final static String tag = ElvavoProgressDialog.class.getSimpleName();

    private FragmentManager fragmentManager;
    private DialogInterface.OnCancelListener cancelListener;
    private Dialog progressDialog;
    private TextView messageView;
    private String pendingMessage;
    /**
     * -1 means no resource is pending. setMessage and setMessageRes clear each other's pending
     * value, so the later call wins.
     */
    private int pendingMessageRes = -1;

    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        progressDialog = new Dialog(getContext(), android.R.style.Theme_Translucent_NoTitleBar);
        progressDialog.setContentView(
                R.layout.elvavo_progress_dialog_layout);
        // Can be cancelled with back or by touching outside, and a tap on the body view dismisses
        // it too.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(true);
        Window window = progressDialog.getWindow();
        window.setLayout(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        View body = progressDialog.findViewById(
                R.id.elvavo_progress_dialog_body);
        messageView = (TextView) progressDialog.findViewById(
                R.id.elvavo_progress_dialog_tv);
        if (body != null) {
            body.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(
                        View v) {
                    dismiss();
                }
            });
        }

        if (pendingMessageRes != -1) {
            messageView.setText(pendingMessageRes);
        } else if (pendingMessage != null) {
            messageView.setText(pendingMessage);
        }

        return progressDialog;
    }

    public void showProgress() {
        // After the host's state is saved, the commit inside show would throw, so nothing is shown
        // then and the caller gets no indication.
        if (fragmentManager != null && !fragmentManager.isStateSaved()) {
            Fragment f = fragmentManager.findFragmentByTag(tag);
            // An earlier fragment under the tag is removed first, so repeated calls leave one
            // dialog instead of stacking them.
            if (f != null) {
                if (f instanceof ElvavoProgressDialog) {
                    ((ElvavoProgressDialog) f).dismissAllowingStateLoss();
                } else {
                    fragmentManager.beginTransaction().remove(f).commit();
                }
            }
            show(fragmentManager, tag);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        if (cancelListener != null) {
            cancelListener.onCancel(dialog);
        }
    }

    public boolean isShowing() {
        Dialog dialog = getDialog();
        return dialog != null && dialog.isShowing();
    }

    @Override
    public void dismiss() {
        if (progressDialog != null)
            progressDialog.dismiss();

        if (fragmentManager != null) {
            // Also removes the fragment, allowing state loss, so dismissing after the host saved
            // its state does not throw. Without a fragment manager, only the dialog window is
            // closed.
            fragmentManager.beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }

    public void setMessage(String s) {
        // Before onCreateDialog has run there is no view, so the text is kept and applied when the
        // dialog is built.
        if (messageView != null) {
            messageView.setText(s);
        } else {
            pendingMessage = s;
            pendingMessageRes = -1;
        }
    }

    public void setMessageRes(int res) {
        if (messageView != null) {
            messageView.setText(res);
        } else {
            pendingMessage = null;
            pendingMessageRes = res;
        }
    }

    /**
     * Assumes any fragment under this tag is a ElvavoProgressDialog; another type would throw
     * ClassCastException.
     */
    public static void forceDismiss(FragmentManager fragmentManager) {
        if (fragmentManager != null) {
            Fragment f = fragmentManager.findFragmentByTag(tag);

            if (f != null) {
                Log.info(tag, "Force Terminate");
                ((ElvavoProgressDialog) f).dismiss();
            }
        }
    }
}
