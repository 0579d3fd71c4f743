/*
 * Shows the ElvavoMe settings and saves the user's changes to them. onViewCreated fills the views
 * from PrefStore. If show-to-friends has no cached value, the checkbox is replaced by a progress
 * bar and the connection is asked to fetch it. Clicking that checkbox sends the toggled value
 * through the same shared listener. The listener caches the confirmed result and posts SUCCESS or
 * FAILURE to the fragment's handler, which shows the box again. The receive and Wi-Fi clicks each
 * store a mode of 0, 1 or 2, and both boxes are then redrawn from that mode.
 */
package com.elvavo.elvavo.ui.setting;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvavo.Log;
import com.elvavo.connect.IElvavoConnect;
import com.elvavo.connect.impl.ElvavoConnectImpl;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.ui.fragmentbase.ElvavoFragmentBase;
import com.elvavo.elvavo.utils.PrefStore;
import com.elvavo.elvavo.utils.SettingUtil;
import com.elvavo.elvavo.widget.NonToggleCheckbox;

import java.lang.ref.WeakReference;

/**
 * Holds three ElvavoMe settings. "Show to friends" is confirmed remotely and cached in
 * "c.m.m.maaiime.dm" (1 = on, 0 = off, -1 = unknown). Receiving is stored locally in
 * "c.m.m.maaiime.vm" as mode 0, 1 or 2.
 */
public class SettingElvavoMeFragment extends ElvavoFragmentBase implements View.OnClickListener {
    private static String logTag = "SettingElvavoMeFragment";
    /**
     * Static, so one listener serves every instance of this fragment. onCreate points its weak
     * reference at the newest instance, so a result arriving later goes to whichever fragment was
     * created last.
     */
    private static MToggleUserElvavoMeListener toggleListener;
    /**
     * Listener callbacks post messages here instead of touching views themselves. Handler() binds
     * to the Looper of the thread that constructs the fragment.
     */
    public MHandler handler = new MHandler(this);
    private NonToggleCheckbox showToFriendsCheckbox;
    private NonToggleCheckbox receiveFromCheckbox;
    private NonToggleCheckbox limitToWifiCheckbox;
    private TextView limitToWifiTextView;
    private TextView noteTextView;
    private TextView receiveNoteTextView;
    /**
     * Last confirmed show-to-friends value. onClick requests its negation, and only a SUCCESS
     * message or a cached preference sets it.
     */
    private boolean showToFriends;
    private View showToFriendsProgressBar;


    /**
     * Creates the shared listener on first use. Later calls return the same object.
     */
    private MToggleUserElvavoMeListener getToggleListener() {
        if (toggleListener == null) {
            toggleListener = new MToggleUserElvavoMeListener();
        }
        return toggleListener;
    }


    /**
     * Mode 0 unchecks both boxes, disables the Wi-Fi box and greys its label. Mode 1 checks both
     * boxes. Mode 2 checks receive and unchecks Wi-Fi. In modes 1 and 2 the Wi-Fi box is enabled.
     * Any other value leaves the views as they are.
     */
    private void setViewElvavoMeMode(int elvavoMeMode) {
        Log.debug(logTag, "setViewElvavoMeMode " + elvavoMeMode);
        switch (elvavoMeMode) {
            case 0:
                receiveFromCheckbox.setChecked(false);
                limitToWifiCheckbox.setChecked(false);
                limitToWifiCheckbox.setEnabled(false);
                limitToWifiTextView.setTextColor(getResources().getColor(R.color.secondary_text_color));
                break;
            case 1:
                receiveFromCheckbox.setChecked(true);
                limitToWifiCheckbox.setChecked(true);
                limitToWifiCheckbox.setEnabled(true);
                limitToWifiTextView.setTextColor(getResources().getColor(R.color.primary_text_color));
                break;
            case 2:
                receiveFromCheckbox.setChecked(true);
                limitToWifiCheckbox.setChecked(false);
                limitToWifiCheckbox.setEnabled(true);
                limitToWifiTextView.setTextColor(getResources().getColor(R.color.primary_text_color));
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.debug(logTag, "onCreate");
        // This must run before onViewCreated issues a fetch, so that the result is delivered to
        // this instance.
        MToggleUserElvavoMeListener listener = getToggleListener();
        listener.setFragment(this);
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        if (isActiveFragment()) {
            ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
            ab.setDisplayShowCustomEnabled(false);
            ab.setDisplayShowTitleEnabled(true);
            ab.setHomeAsUpIndicator(R.drawable.bar_icon_back);

            ab.setTitle(R.string.video_id_name);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.settings_maaiime, container, false);

        showToFriendsCheckbox = (NonToggleCheckbox) v.findViewById(R.id.setting_maaiime_show_to_friends_checkbox);
        showToFriendsCheckbox.setOnClickListener(this);

        showToFriendsProgressBar = v.findViewById(R.id.setting_maaiime_show_to_friends_progressbar);
        // Hidden at first. onViewCreated shows it again only when the value has to be fetched.
        showToFriendsProgressBar.setVisibility(View.GONE);

        receiveFromCheckbox = (NonToggleCheckbox) v.findViewById(R.id.setting_maaiime_rcv_from_checkbox);
        receiveFromCheckbox.setOnClickListener(this);

        limitToWifiCheckbox = (NonToggleCheckbox) v.findViewById(R.id.setting_maaiime_limit_to_wifi_checkbox);
        limitToWifiCheckbox.setOnClickListener(this);

        limitToWifiTextView = (TextView) v.findViewById(R.id.setting_maaiime_limit_to_wifi_textview);

        noteTextView = (TextView) v.findViewById(R.id.setting_maaiime_note);
        receiveNoteTextView = (TextView) v.findViewById(R.id.setting_maaiime_receive_note);

        // Both notes take the video_id_name string as their format argument.
        noteTextView.setText(getResources().getString(R.string.maaiime_settings_note, getResources().getString(R.string.video_id_name)));
        receiveNoteTextView.setText(getResources().getString(R.string.maaiime_settings_receive_note, getResources().getString(R.string.video_id_name)));
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.debug(logTag, "onViewCreated");

        // -1 means no confirmed result has been cached yet. The listener only ever writes 1 or 0.
        int preferenceStoredDisplayMode = PrefStore.getInt("c.m.m.maaiime.dm", -1);

        final boolean isElvavoMeDisplayPreferenceSaved = preferenceStoredDisplayMode != -1;

        // The checkbox stays disabled and hidden until the handler gets a result. If
        // getConnection() returns null, no fetch is sent and the progress bar stays up.
        if (!isElvavoMeDisplayPreferenceSaved) {
            showToFriendsCheckbox.setEnabled(false);
            showToFriendsProgressBar.setVisibility(View.VISIBLE);
            showToFriendsCheckbox.setVisibility(View.GONE);

            IElvavoConnect elvavoService = getConnection();
            if (elvavoService != null)
                elvavoService.fetchAccessElvavoMeSetting(getToggleListener());
        } else {
            showToFriendsCheckbox.setEnabled(true);
            // Any stored value other than 0 counts as on. For example, 1 gives true.
            boolean displayValue = (preferenceStoredDisplayMode == 0) ? false : true;
            Log.debug(logTag, "Display mode already saved in preference store. Current Value: " + displayValue);
            showToFriends = displayValue;
            showToFriendsCheckbox.setChecked(displayValue);
        }

        // If nothing is saved, the default comes from SettingUtil.getElvavoMeSupportLevel(). A
        // value outside 0 to 2 leaves the boxes as inflated.
        int currentElvavoMeMode = PrefStore.getInt("c.m.m.maaiime.vm", SettingUtil.getElvavoMeSupportLevel());
        setViewElvavoMeMode(currentElvavoMeMode);

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        Log.debug(logTag, "onCheckedChanged");

        switch (v.getId()) {
            case R.id.setting_maaiime_show_to_friends_checkbox:
                // The box is not toggled here. It is hidden until the handler sets it from the
                // confirmed value. If getConnection() returns null, the progress bar stays and the
                // box stays hidden.
                v.setVisibility(View.GONE);
                showToFriendsProgressBar.setVisibility(View.VISIBLE);

                // Toggle the value
                boolean requestDisplayValue = (showToFriends) ? false : true;
                Log.debug(logTag, "Show to friends. Requesting new value: " + requestDisplayValue);

                IElvavoConnect elvavoService = getConnection();
                if (elvavoService != null)
                    elvavoService.setAccessElvavoMeSetting(requestDisplayValue, getToggleListener());
                break;

            case R.id.setting_maaiime_rcv_from_checkbox:
                NonToggleCheckbox receiveFromCheckbox = (NonToggleCheckbox) v;
                receiveFromCheckbox.toggle();
                boolean currentChkBoxValue = !receiveFromCheckbox.isChecked();
                receiveFromCheckbox.setChecked(currentChkBoxValue);
                // true stores mode 2 (receive, no Wi-Fi limit) and false stores mode 0.
                // setViewElvavoMeMode then redraws both boxes from that mode.
                Log.debug(logTag, "Receive ElvavoMe from friends: " + currentChkBoxValue);
                if (currentChkBoxValue == true) {
                    // Receive ElvavoMe from friends
                    PrefStore.putInt("c.m.m.maaiime.vm", 2);
                    setViewElvavoMeMode(2);
                } else {
                    // Receive no ElvavoMe
                    PrefStore.putInt("c.m.m.maaiime.vm", 0);
                    setViewElvavoMeMode(0);
                }
                break;

            case R.id.setting_maaiime_limit_to_wifi_checkbox:
                NonToggleCheckbox limitToWifiCheckbox = (NonToggleCheckbox) v;
                limitToWifiCheckbox.toggle();
                // true stores mode 1 and false stores mode 2. In mode 0 this box is disabled, so a
                // disabled view gets no click and this branch cannot turn receiving back on.
                boolean currentWifiSettingValue = !limitToWifiCheckbox.isChecked();
                limitToWifiCheckbox.setChecked(currentWifiSettingValue);
                Log.debug(logTag, "Limit elvavoMe to wifi only: " + currentWifiSettingValue);
                if (currentWifiSettingValue == true) {
                    // Limit elvavoMe to wifi only
                    PrefStore.putInt("c.m.m.maaiime.vm", 1);
                    setViewElvavoMeMode(1);
                } else {
                    PrefStore.putInt("c.m.m.maaiime.vm", 2);
                    setViewElvavoMeMode(2);
                }
                break;
        }
    }


    /**
     * Handles the results of both the fetch and the set requests. The weak reference keeps a
     * pending request from holding the fragment in memory.
     */
    private static class MToggleUserElvavoMeListener implements ElvavoConnectImpl.AccessElvavoMeSettingListener {
        private WeakReference<SettingElvavoMeFragment> fragmentRef;

        public void setFragment(SettingElvavoMeFragment fragment) {
            fragmentRef = new WeakReference<SettingElvavoMeFragment>(fragment);
        }

        @Override
        public void onSettingResult(boolean showElvavoMeToFriends) {
            Log.debug(logTag, "Show to friends. Set/Retrieve userElvavoMeDisplayPreference SUCCESS. Current value: " + showElvavoMeToFriends);
            // The result is cached before the fragment is checked. It is kept even if the fragment
            // is gone, so the next onViewCreated reads it without fetching.
            PrefStore.putInt("c.m.m.maaiime.dm", (showElvavoMeToFriends ? 1 : 0));
            SettingElvavoMeFragment fragment = fragmentRef.get();

            if (fragment == null)
                return;

            // The enum ordinal is used as the message's what. handleMessage maps it back with
            // values(), so the order of MHandlerEnum must not change.
            Message msg = fragment.handler.obtainMessage(MHandlerEnum.SUCCESS.ordinal());
            msg.obj = (Boolean) showElvavoMeToFriends;
            fragment.handler.sendMessage(msg);
        }

        @Override
        public void onSettingError(int errorCode) {
            // Nothing is written to PrefStore here, so the cached value keeps its earlier state,
            // which may be -1.
            Log.e(logTag, "Show to friends. Set/Retrieve userElvavoMeDisplayPreference FAILED");
            SettingElvavoMeFragment fragment = fragmentRef.get();

            if (fragment == null)
                return;

            fragment.handler.sendEmptyMessage(MHandlerEnum.FAILURE.ordinal());
        }
    }


    /**
     * The ordinal of each constant is sent as Message.what. SUCCESS is 0 and FAILURE is 1.
     */
    private enum MHandlerEnum {
        SUCCESS, FAILURE
    }

    private static class MHandler extends Handler {
        private WeakReference<SettingElvavoMeFragment> fragmentRef;

        public MHandler(SettingElvavoMeFragment fragment) {
            fragmentRef = new WeakReference<SettingElvavoMeFragment>(fragment);
        }


        @Override
        public void handleMessage(Message msg) {
            SettingElvavoMeFragment fragment = fragmentRef.get();

            if (fragment == null)
                return;

            // A message whose what is outside 0 to 1 would throw here.
            MHandlerEnum e = MHandlerEnum.values()[msg.what];
            switch (e) {
                case SUCCESS:
                    // Unboxes the Boolean that onSettingResult put into msg.obj.
                    fragment.showToFriends = (Boolean) msg.obj;
                    fragment.showToFriendsProgressBar.setVisibility(View.GONE);
                    fragment.showToFriendsCheckbox.setVisibility(View.VISIBLE);
                    fragment.showToFriendsCheckbox.setChecked(fragment.showToFriends);
                    fragment.showToFriendsCheckbox.setEnabled(true);
                    break;

                case FAILURE:
                    // The display preference is only stored after a successful result,
                    // so without a stored value the progress bar is kept
                    if (PrefStore.getInt("c.m.m.maaiime.dm", -1) != -1) {
                        // The box shows the last confirmed showToFriends again. After a failed
                        // toggle it therefore looks the same as before the click.
                        fragment.showToFriendsProgressBar.setVisibility(View.GONE);
                        fragment.showToFriendsCheckbox.setVisibility(View.VISIBLE);
                        fragment.showToFriendsCheckbox.setChecked(fragment.showToFriends);
                        fragment.showToFriendsCheckbox.setEnabled(true);
                    }
                    break;
            }
        }
    }
}
