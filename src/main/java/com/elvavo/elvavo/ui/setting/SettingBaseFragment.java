/*
 * Provides the shared base for setting screens and a background task that applies one on/off
 * setting change. The base shows the title from titleResId in the action bar while the fragment is
 * the active one. A screen starts an IqAsyncTask with the new state and its checkbox. The task
 * shows a progress dialog, updates the matching client preference and commits it through the
 * fragment's connection. If the commit fails, it flips the checkbox back and shows a no-network
 * dialog.
 */
package com.elvavo.elvavo.ui.setting;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;

import com.elvavo.connect.ElvavoConnectMassMarket;
import com.elvavo.connect.impl.ClientPreference;
import com.elvavo.connect.impl.ClientPreferences;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.dialog.ElvavoDialogFactory;
import com.elvavo.elvavo.dialog.ElvavoProgressDialog;
import com.elvavo.elvavo.ui.fragmentbase.ElvavoFragmentBase;
import com.elvavo.utils.ElvavoRunnable;

import java.lang.ref.WeakReference;

public class SettingBaseFragment extends ElvavoFragmentBase {
    /**
     * Subclasses overwrite this in onCreate; it is read each time the options menu is prepared.
     */
    protected int titleResId = R.string.Settings;
    protected int iconResId = R.drawable.bar_icon_menu;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
        // Only the active fragment rewrites the menu and action bar, so a hidden setting screen
        // does not overwrite the visible one's title.
        if(isActiveFragment()) {
            menu.clear();
            ActionBar bar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            bar.setDisplayHomeAsUpEnabled(false);
            bar.setDisplayShowHomeEnabled(true);
            bar.setIcon(R.drawable.bar_icon_back);
            bar.setTitle(titleResId);
        }
	}

    /**
     * Each value selects which client preference, or pair of preferences, doInBackground changes.
     */
    protected enum SettingType{
        Recommendation, Location, PinAndPhone, NewJoiner, ElvavoUpdates,
        VoiceVideoMail, LastSeen, DisplayedReceipt
    }

    /**
     * Holds the fragment and checkbox only through weak references, so a pending commit does not
     * keep a closed screen alive; each use checks first that they still exist.
     */
    protected static class IqAsyncTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<SettingBaseFragment> fragmentRef;
        private final boolean enabled;
        private final SettingType settingType;
        private WeakReference<CheckBox> checkBoxRef;
        /**
         * One dialog per task; it is shown in onPreExecute and dismissed once, either after the
         * commit result or directly when no commit was sent.
         */
        private final ElvavoProgressDialog progressDialog;

        public IqAsyncTask(SettingBaseFragment fragment, boolean enabled, View checkbox,
                           SettingType settingType) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.checkBoxRef = new WeakReference<>((CheckBox)checkbox);
            progressDialog = new ElvavoProgressDialog();
            this.enabled = enabled;
            this.settingType = settingType;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            SettingBaseFragment fragment = fragmentRef.get();
            // The dialog is shown only while the host activity is alive; the dismiss calls later
            // run either way.
            if (isFragmentAlive()) {
                progressDialog.setFragmentManager(fragment.getFragmentManager());
                progressDialog.setMessageRes(R.string.PLEASE_WAIT);
                progressDialog.showProgress();
            }
        }

        @Override
        protected Void doInBackground(final Void... loc) {
            // Taken before any work so the dialog's minimum display time below is measured from
            // this point.
            final long startTime = SystemClock.elapsedRealtime();

            // Exclusion-style preferences take the inverse of the flag, so enabled true means
            // setExcluded(false). Notification preferences map true to BOTH and false to DISABLED.
            // PinAndPhone sets two preferences to the same value.
            switch (settingType) {
                case Recommendation:
                    ClientPreferences.excludeSearchContacts.setExcluded(!enabled);
                    break;
                case Location:
                    ClientPreferences.excludeSearchLocation.setExcluded(!enabled);
                    break;
                case PinAndPhone:
                    ClientPreferences.excludeSearchPin.setExcluded(!enabled);
                    ClientPreferences.excludeSearchPhone.setExcluded(!enabled);
                    break;
                case NewJoiner:
                    ClientPreferences.joinerNotification.setNotificationType(enabled ?
                            ClientPreference.Notification.NotificationType.BOTH :
                            ClientPreference.Notification.NotificationType.DISABLED);
                    break;
                case ElvavoUpdates:
                    ClientPreferences.promotionalNotification.setNotificationType(enabled ?
                            ClientPreference.Notification.NotificationType.BOTH :
                            ClientPreference.Notification.NotificationType.DISABLED);
                    break;
                case VoiceVideoMail:
                    ClientPreferences.voicemailNotification.setNotificationType(enabled ?
                            ClientPreference.Notification.NotificationType.BOTH :
                            ClientPreference.Notification.NotificationType.DISABLED);
                    break;
                case LastSeen:
                    ClientPreferences.lastSeenHidden.setExcluded(!enabled);
                    break;
                case DisplayedReceipt:
                    ClientPreferences.displayedReceiptDisabled.setExcluded(!enabled);
                    break;
            }

            SettingBaseFragment current = fragmentRef.get();
            boolean committed = false;
            // A commit needs a live fragment and a non-null connection; otherwise committed stays
            // false and the dialog is closed further down.
            if (isFragmentAlive()) {
                ElvavoConnectMassMarket m = current.getConnection();
                if (m != null) {
                    committed = true;
                    ClientPreference.commit(m,
                            new ClientPreference.ClientPreferenceCallback() {
                                @Override
                                public void onResult(final boolean result) {
                                    new ElvavoRunnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // keep the progress dialog up for at least minDisplayTime ms
                                                final long minDisplayTime = 150;
                                                // Example: if the result arrives 40 ms after
                                                // startTime, timeLeft is 110 and the thread sleeps
                                                // 110 ms; at 200 ms timeLeft is negative and there
                                                // is no wait. An interrupted sleep is ignored.
                                                final long timeLeft = minDisplayTime - (SystemClock.elapsedRealtime() - startTime);
                                                if (timeLeft > 0) {
                                                    Thread.sleep(timeLeft);
                                                }
                                            } catch (Exception ex) {}

                                            // On failure the checkbox is toggled back, which
                                            // undoes the click's change, and a no-network dialog
                                            // is shown if the fragment still has an activity.
                                            if (!result) {
                                                CheckBox checkBox = checkBoxRef.get();
                                                SettingBaseFragment fragment = fragmentRef.get();
                                                if (isFragmentAlive() && checkBox != null) {
                                                    // revert back
                                                    checkBox.setChecked(!checkBox.isChecked());

                                                    if (fragment.getActivity() != null) {
                                                        ElvavoDialogFactory.createNoNetworkDialog(fragment.getActivity()).show();
                                                    }
                                                }
                                            }

                                            progressDialog.dismiss();
                                        }
                                    }.execute();
                                }
                            });
                }
            }

            // Without this, a task that never reached the commit would leave the progress dialog
            // on screen.
            if (!committed) {
                new ElvavoRunnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                    }
                }.execute();
            }

            return null;
        }

        /**
         * Alive means the fragment is still referenced, is attached to an activity, and that
         * activity is not finishing.
         */
        private boolean isFragmentAlive() {
            SettingBaseFragment fragment = fragmentRef.get();
            return fragment != null && fragment.getActivity() != null && !fragment.getActivity().isFinishing();
        }
    }

}
