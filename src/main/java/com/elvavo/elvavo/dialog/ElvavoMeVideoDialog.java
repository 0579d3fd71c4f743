package com.elvavo.elvavo.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * The dialog body and dismiss handling are delegated to the host activity.
 */
public class ElvavoMeVideoDialog extends DialogFragment {

    private ElvavoMeDialogCallBack callBack;

    /**
     * The host context must implement ElvavoMeDialogCallBack; otherwise attaching fails with a
     * ClassCastException naming the host.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            callBack = (ElvavoMeDialogCallBack) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement ElvavoMeDialogCallBack");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Requires an arguments bundle. A missing "elvavoMeVideoState" key reads as 0.
        int state = getArguments().getInt("elvavoMeVideoState");
        return callBack.createDialog(state);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The host is told after every dismissal, including cancel.
        callBack.onDialogDismissed();
    }


    public interface ElvavoMeDialogCallBack {
        void onDialogDismissed();

        Dialog createDialog(int state);
    }
}
