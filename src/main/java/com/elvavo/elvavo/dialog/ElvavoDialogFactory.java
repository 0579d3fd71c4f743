/*
 * Builds the app's standard dialogs on a custom dialog theme. Most methods go through
 * createAlertDialogBuilder, which returns null when the builder constructor throws
 * NullPointerException. Each builder method then returns null, and the Dialog-returning wrappers
 * turn a null builder into a null Dialog, so callers must check for null before calling show.
 * Builders are returned unshown, and the ready-made error, network and service dialogs are created
 * but not shown.
 */
package com.elvavo.elvavo.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.view.Window;

import com.elvavo.Log;
import com.elvavo.elvavo.R;
import com.elvavo.type.ElvavoError;

import java.util.Locale;

/**
 * Factory class to create specific default dialogs
 */
public class ElvavoDialogFactory {
    private static final String tag = ElvavoDialogFactory.class.getSimpleName();

    /**
     * Create a simple dialog with title and message and OK btn.
     */
    public static AlertDialog.Builder createOkDialogBuilder(
            final Context context, int titleId, int messageId) {
        // Passes a null listener, so the OK button only dismisses the dialog.
        return createOkDialogBuilderWithListener(context, titleId, messageId, null);
    }

    /**
     * To display the dialog, call the show() method on the AlertDialog.Builder
     * object, or call create() to get the AlertDialog, then call show().
     */
    public static AlertDialog.Builder createOkDialogBuilderWithListener(
            final Context context, int titleId, int messageId, final DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = createAlertDialogBuilder(context);
        if (builder == null) return null;
        // A resource id of 0 means none, so that title or message is left unset instead of being
        // looked up.
        if (titleId != 0)
            builder.setTitle(titleId);
        if (messageId != 0)
            builder.setMessage(messageId);
        // The caller's listener runs before the dismiss, so it runs while the dialog is still
        // open.
        builder.setNeutralButton(R.string.ALERT_POPUP_OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null)
                    listener.onClick(dialog, which);
                // Dismisses only an AlertDialog that is still showing, so a listener that already
                // dismissed it does not cause a second dismiss.
                if (dialog instanceof AlertDialog) {
                    if (((AlertDialog) dialog).isShowing()) {
                        dialog.dismiss();
                    }
                }
            }
        });
        return builder;
    }

    /**
     * The custom dialog theme is applied only here. A NullPointerException thrown while
     * constructing the builder is logged and turned into a null result, which each builder method
     * here passes on.
     */
    public static AlertDialog.Builder createAlertDialogBuilder(Context context) {
        try {
            return new AlertDialog.Builder(context, R.style.Theme_CustomDefaultDialog);
        } catch (NullPointerException npe) {
            Log.error(tag, "NPE possibly comes from createAlertDialogBuilder");
            return null;
        }
    }

    public static AlertDialog.Builder createTextDialogBuilder(final Context context, String titleText,
                                                              String messageText) {
        return createTextDialogBuilderWithListener(context, titleText, messageText, null);
    }

    public static AlertDialog.Builder createTextDialogBuilderWithListener(final Context context, String titleText,
                                                              String messageText, final DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = createAlertDialogBuilder(context);
        if (builder == null) return null;
        // Unlike the id-based builder, the title and message are set even when they are null.
        builder.setTitle(titleText);
        builder.setMessage(messageText);
        builder.setNeutralButton(R.string.ALERT_POPUP_OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (listener != null)
                    listener.onClick(dialog, id);
                // Dismisses unconditionally after the listener, unlike the OK builder above, which
                // checks isShowing first.
                dialog.dismiss();
            }
        });

        return builder;
    }

    /**
     * Skips the shared builder and its theme and returns a plain Dialog without a title bar. The
     * no-title feature is requested first because requestWindowFeature must come before any
     * content is added.
     */
    public static Dialog createLayoutDialog(final Context context, int layoutResID) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layoutResID);
        return dialog;
    }

    public static AlertDialog.Builder createIconDialogBuilder(final Context context,
                                                              int titleId, int messageId, int iconId) {
        AlertDialog.Builder builder = createAlertDialogBuilder(context);
        if (builder == null) return null;
        // Each zero id is skipped, so createIconDialogBuilder(context, 0, 0, 0) returns a themed
        // builder with nothing set.
        if (iconId != 0)
            builder.setIcon(iconId);
        if (titleId != 0)
            builder.setTitle(titleId);
        if (messageId != 0)
            builder.setMessage(messageId);
        return builder;
    }

    public static AlertDialog.Builder createIconTextDialogBuilder(Context context, CharSequence titlebar, CharSequence message, int iconId) {
        AlertDialog.Builder builder = createAlertDialogBuilder(context);
        if (builder == null) return null;

        if (iconId != 0)
            builder.setIcon(iconId);
        // A null text and a zero icon are skipped here, matching the id checks in
        // createIconDialogBuilder.
        if (titlebar != null)
            builder.setTitle(titlebar);
        if (message != null)
            builder.setMessage(message);

        return builder;
    }

    public static Dialog createNoNetworkDialog(Context context) {
        // Returns null for a null context before logging. createOnlyOneCallDialog has no such
        // check and passes a null context on to the builder.
        if (context == null) return null;
        Log.error(tag, "No network available");
        AlertDialog.Builder builder = createOkDialogBuilder(context, R.string.reminder, R.string.CONNECTION_REQUIRED_MESSAGE);
        return (builder != null) ? builder.create() : null;
    }

    public static Dialog createOnlyOneCallDialog(Context context){
        Log.error(tag, "Only one call!");
        AlertDialog.Builder builder = createOkDialogBuilder(context, R.string.reminder, R.string.ONLY_ONE_CALL);
        return (builder == null) ? null : builder.create();
    }

    public static Dialog createErrorDialog(Context context, int code){
        return createErrorDialogWithListener(context, code, null);
    }

    /**
     * The context must be non-null, because it is used to build the message before any builder
     * check. The ElvavoError text is appended to the user-visible message only when logging is
     * enabled, for example code 5 gives the generic text formatted with 5, then " - " and the
     * error.
     */
    public static Dialog createErrorDialogWithListener(Context context, int code, DialogInterface.OnClickListener listener){
        Log.error(tag, String.format(Locale.US, "Request Error! Error code : %d ,Description : %s ", code, ElvavoError.fromCode(code).getDescription()));
        String errMsg = (Log.isLogEnabled()) ?
                context.getString(R.string.error_generic_dynamic,code) + " - " + ElvavoError.fromCode(code)
                : context.getString(R.string.error_generic_dynamic,code);
        // The title is the shared reminder string, the same title used by createNoNetworkDialog
        // and createOnlyOneCallDialog.
        AlertDialog.Builder builder = createTextDialogBuilderWithListener(context,
                context.getResources().getString(R.string.reminder),
                errMsg,
                listener);
        return (builder == null) ? null : builder.create();
    }

    public static AlertDialog.Builder createTitledDialogBuilder(Context context, String message){
        // A null context yields null here before getResources is reached.
        if (context == null) return null;
        return createTextDialogBuilder(context,
                context.getResources().getString(R.string.reminder),
                message);
    }

    /**
     * A progress dialog bound to the activity's fragment manager; showProgress() shows it.
     */
    public static ElvavoProgressDialog createElvavoProgressDialog(FragmentActivity activity) {
        ElvavoProgressDialog dialog = new ElvavoProgressDialog();
        // Binds the dialog to this activity's support fragment manager. Without one, showProgress
        // does nothing.
        dialog.setFragmentManager(activity.getSupportFragmentManager());
        return dialog;
    }

    public static Dialog createServiceUnavailableDialog(Context context){
        Log.error(tag, "Elvavo Services not available");
        // A title id of 0 leaves this dialog with no title, only the message and the OK button.
        AlertDialog.Builder builder = createOkDialogBuilder(context, 0, R.string.SERVICE_NOT_AVAIlABLE);
        return (builder == null) ? null : builder.create();
    }
}
