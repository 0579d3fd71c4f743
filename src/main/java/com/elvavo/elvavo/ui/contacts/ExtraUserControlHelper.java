/*
 * Builds and shows a dialog of per-user actions (block or unblock, report, remove) and routes the
 * picked entry to an EventListener. Options go into parallel label and action lists, so a dialog
 * row index maps straight to its action. Block and report appear only when boolean resources
 * enable them. An empty info list yields no options and no dialog. The two builders differ only in
 * how removal is allowed: by contact type and existence, or by an explicit flag.
 */
package com.elvavo.elvavo.ui.contacts;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.google.common.collect.Lists;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.dialog.ElvavoDialogFactory;
import com.elvavo.elvavo.main.ApplicationClass;

import java.util.ArrayList;
import java.util.List;

public class ExtraUserControlHelper {
    public enum Action {
        Block_Or_Unblock_User, Report_User, Remove_User
    }

    public interface EventListener {
        void onBlockOrUnblock();

        void onReport();

        void onRemove();
    }

    /**
     * Keeps labels and actions at matching indexes. addOption is the only way entries are added,
     * so both lists always have the same length.
     */
    public static class UserControlOptions {
        private ArrayList<CharSequence> labels = Lists.newArrayList();
        private ArrayList<Action> actions = Lists.newArrayList();

        UserControlOptions() {
        }

        void addOption(CharSequence label, Action action) {
            this.labels.add(label);
            this.actions.add(action);
        }

        public int getCount() {
            return this.labels.size();
        }

        CharSequence[] getLabels() {
            return this.labels.toArray(new CharSequence[0]);
        }

        /**
         * Returns a new array on each call.
         */
        public Action[] getActions() {
            return this.actions.toArray(new Action[0]);
        }
    }

    private static class MyDialogOnClickListener implements DialogInterface.OnClickListener {
        private UserControlOptions options;
        private EventListener listener;

        MyDialogOnClickListener(UserControlOptions options, EventListener listener) {
            this.options = options;
            this.listener = listener;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Indexes outside the option list are ignored, so only real list rows trigger a
            // callback.
            if (which >= 0 && which < this.options.getCount()) {
                Action action = this.options.getActions()[which];
                switch (action) {
                    case Block_Or_Unblock_User:
                        this.listener.onBlockOrUnblock();
                        break;
                    case Report_User:
                        this.listener.onReport();
                        break;
                    case Remove_User:
                        this.listener.onRemove();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    static void showUserControlsForType(Context context,
                                        List<UserPhoneNumberAdapter.Info> infos,
                                        boolean isContactExist,
                                        boolean isSpecial,
                                        ContactType contactType,
                                        EventListener listener) {
        UserControlOptions infoOptions = buildOptionsForType(infos, isContactExist, isSpecial, contactType);
        showOptionsDialog(context, infoOptions, listener);
    }

    static void showUserControls(Context context, List<UserPhoneNumberAdapter.Info> infos, boolean canRemove, boolean isSpecial, EventListener listener) {
        UserControlOptions infoOptions = buildOptions(infos, canRemove, isSpecial);
        showOptionsDialog(context, infoOptions, listener);
    }

    /**
     * With no options the dialog is skipped and the listener is never called.
     */
    private static void showOptionsDialog(Context context, UserControlOptions options, EventListener listener) {
        if (options.getCount() > 0) {
            AlertDialog.Builder builder = ElvavoDialogFactory.createIconDialogBuilder(context, R.string.SELECT_ACTION, 0, 0);
            builder.setItems(options.getLabels(),
                    new MyDialogOnClickListener(options, listener));
            builder.show();
        }
    }

    static UserControlOptions buildOptionsForType(List<UserPhoneNumberAdapter.Info> infos,
                                                  boolean isContactExist,
                                                  boolean isSpecial,
                                                  ContactType contactType) {
        // Option order is block, report, remove, each only when allowed. For example, with both
        // resource flags on, one info and an ELVAVO type whose isContactExist is false, the dialog
        // lists three rows.
        UserControlOptions options = new UserControlOptions();

        if (infos.size() > 0) {
            Context context = ApplicationClass.getInstance();
            boolean blockAllowed = context.getResources().getBoolean(R.bool.block_user);
            boolean reportAllowed = context.getResources().getBoolean(R.bool.report_user);

            if (blockAllowed) {
                // A single user gets a plain block or unblock label, chosen by isSpecial. Several
                // users share one combined label, and the action is the same either way.
                String label = infos.size() == 1 ? context.getString(isSpecial ? R.string.profile_unblock : R.string.profile_block) : context.getString(R.string.BLOCK_UNBLOCK);
                options.addOption(label, ExtraUserControlHelper.Action.Block_Or_Unblock_User);
            }
            if (reportAllowed) {
                String label = context.getString(R.string.ss_report);
                options.addOption(label, ExtraUserControlHelper.Action.Report_User);
            }
            // Remove is offered only for ELVAVO when isContactExist is false.
            if (contactType.equals(ContactType.ELVAVO) && !isContactExist) {
                String label = context.getString(R.string.REMOVE);
                options.addOption(label, ExtraUserControlHelper.Action.Remove_User);
            }
        }
        return options;
    }

    static UserControlOptions buildOptions(List<UserPhoneNumberAdapter.Info> infos, boolean canRemove, boolean isSpecial) {
        UserControlOptions options = new UserControlOptions();

        // Empty infos give an options object with a count of 0.
        if (infos.size() > 0) {
            Context context = ApplicationClass.getInstance();
            boolean blockAllowed = context.getResources().getBoolean(R.bool.block_user);
            boolean reportAllowed = context.getResources().getBoolean(R.bool.report_user);

            if (blockAllowed) {
                String label = infos.size() == 1 ? context.getString(isSpecial ? R.string.profile_unblock : R.string.profile_block) : context.getString(R.string.BLOCK_UNBLOCK);
                options.addOption(label, Action.Block_Or_Unblock_User);
            }
            if (reportAllowed) {
                String label = context.getString(R.string.ss_report);
                options.addOption(label, Action.Report_User);
            }
            // Unlike buildOptionsForType, removal here depends only on canRemove and not on the
            // contact type.
            if (canRemove) {
                String label = context.getString(R.string.REMOVE);
                options.addOption(label, Action.Remove_User);
            }
        }
        return options;
    }
}
