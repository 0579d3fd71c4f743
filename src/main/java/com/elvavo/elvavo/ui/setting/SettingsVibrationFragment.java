/*
 * Settings screen with two checkboxes that turn call vibration and message vibration on or off.
 * Each box is loaded from PrefStore and saved back under its own key. Ticking the call box also
 * passes the setting to the call SDK, but the SDK is only told to vibrate when the call
 * notification setting reads 0. Tapping a whole row flips its checkbox, which runs the same change
 * listener as tapping the box itself.
 */
package com.elvavo.elvavo.ui.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.m800.sdk.call.M800CallSessionManager;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.utils.PrefStore;
import com.elvavo.elvavo.utils.SettingUtil;

public class SettingsVibrationFragment extends SettingBaseFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Sets the inherited titleResId to this screen's title string.
        titleResId = R.string.vibration_option_shatel;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings_vibration_option, container, false);

        final CheckBox callVibrationCB = (CheckBox) view.findViewById(R.id.checkBox_call_vibration);
        // Call vibration counts as on when nothing is stored yet, while message vibration below
        // counts as off.
        callVibrationCB.setChecked(PrefStore.getBoolean("app_setting_call_vibration", true));
        callVibrationCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // When the fragment is detached, both the SDK update and the save are skipped,
                // because getCallNotification needs the activity as its Context.
                if (getActivity() != null) {
                    // The SDK vibrates only if the box is ticked and the notification setting is
                    // 0. For example, ticking the box while the setting is 1 sends false to the
                    // SDK but still stores true.
                    M800CallSessionManager.getInstance().setVibrateEnabled(isChecked && SettingUtil.getCallNotification(getActivity()) == 0);
                    PrefStore.putBoolean("app_setting_call_vibration", isChecked);
                }
            }
        });

        view.findViewById(R.id.call_vibration_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setChecked fires the listener above, so a row click saves and applies the
                // setting exactly like a tap on the box.
                callVibrationCB.setChecked(!callVibrationCB
                        .isChecked());
            }
        });

        final CheckBox messageVibrationCB = (CheckBox) view.findViewById(R.id.checkBox_message_vibration);
        messageVibrationCB.setChecked(PrefStore.getBoolean("app_setting_msg_vibration", false));
        messageVibrationCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Message vibration is only stored; nothing is sent to the call SDK.
                PrefStore.putBoolean("app_setting_msg_vibration", isChecked);
            }
        });

        view.findViewById(R.id.message_vibration_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                messageVibrationCB.setChecked(!messageVibrationCB
                        .isChecked());
            }
        });
        return view;
    }
}
