/*
 * Debug dialog of voice and call options: checkboxes toggle call logging, auto-answer, automatic
 * call placing and a database-disable switch, and buttons open further debug dialogs. Checkbox
 * changes go through onCheckedChanged, which writes each one to DebugUtils or starts and stops
 * auto-calling. Every button click goes through onConfirm, keyed by view id. The ICE section is
 * made visible only when config enables ICE.
 */
package com.elvavo.elvavo.ui.debug;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.elvavo.Log;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.debug.AutoCallUtils;
import com.elvavo.elvavo.debug.DebugUtils;
import com.elvavo.elvavo.utils.ConfigUtils;

public class DebugVoiceFragment extends ElvavoDebugDialogFragment implements
        View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private static final String logTag = DebugVoiceFragment.class.getSimpleName();

    private Button sipRegistrationButton;
    private RadioGroup iceSettingRadioGroup;

    private boolean sipRegistrationOn = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.debug(logTag, "onCreateView");
        View rootView = inflater.inflate(R.layout.debug_voice_layout, container);
        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.debug(logTag, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);

        // Automatic call logging function (enable/disable)
        CheckBox logCheckBox = (CheckBox) view.findViewById(R.id.automatic_call_logging_checkbox);
        logCheckBox.setChecked(DebugUtils.isLogMode());
        logCheckBox.setOnCheckedChangeListener(this);

        // Automatic call answering function
        CheckBox answerCheckBox = (CheckBox) view.findViewById(R.id.automatic_call_answer_checkbox);
        // The answer and place boxes both start from isAutoCallLogMode; only the answer box writes
        // that mode back, while the place box starts or stops auto-calling instead.
        answerCheckBox.setChecked(DebugUtils.isAutoCallLogMode());
        answerCheckBox.setOnCheckedChangeListener(this);

        // Automatic call placing function
        CheckBox placeCheckBox = (CheckBox) view.findViewById(R.id.automatic_call_place_checkbox);
        placeCheckBox.setChecked(DebugUtils.isAutoCallLogMode());
        placeCheckBox.setOnCheckedChangeListener(this);

        // ICE
        CheckBox iceCheckBox = (CheckBox) view.findViewById(R.id.ice_checkbox);
        // The ICE divider and wrapper are shown only when config enables ICE; the checkbox below
        // is wired either way.
        if (ConfigUtils.isIceEnabled()) {
            View iceDividerView = view.findViewById(R.id.ice_divider);
            iceDividerView.setVisibility(View.VISIBLE);
            ViewGroup iceWrapperView = (ViewGroup) view.findViewById(R.id.ice_wrapper);
            iceWrapperView.setVisibility(View.VISIBLE);
        }

        // Voice Database log
        iceCheckBox.setChecked(DebugUtils.isDatabaseDisabled());
        iceCheckBox.setOnCheckedChangeListener(this);

        // MSME Setting Reset button
        Button msmeSettingResetButton = (Button) view.findViewById(R.id.mss_setting_reset_button);
        msmeSettingResetButton.setOnClickListener(this);

        // Connect SIP button
        Button connectSipButton = (Button) view.findViewById(R.id.connect_sip_button);
        connectSipButton.setOnClickListener(this);

        // SIP registration button
        sipRegistrationButton = (Button) view.findViewById(R.id.sip_registration_button);
        updateSipRegistrationButton();
        sipRegistrationButton.setOnClickListener(this);

        // Config Msme button
        Button configMsmeButton = (Button) view.findViewById(R.id.config_msme_button);
        configMsmeButton.setOnClickListener(this);

        iceSettingRadioGroup = (RadioGroup) view.findViewById(R.id.ice_setting_radiogroup);
        // The switch value is fixed at 2, so the default radio button is always the one checked.
        switch (2) {
            case 0:
                iceSettingRadioGroup.check(R.id.enable_radioButton);
                break;
            case 1:
                iceSettingRadioGroup.check(R.id.disable_radioButton);
                break;
            default:
                iceSettingRadioGroup.check(R.id.default_radioButton);
                break;
        }
        iceSettingRadioGroup
                .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // The chosen ICE setting is not applied
                        switch (checkedId) {
                            default:
                        }
                    }
                });
    }

    /**
     * sipRegistrationOn is set to false before the test, so the label is always "Off".
     */
    private void updateSipRegistrationButton() {
        sipRegistrationOn = false;
        if (!sipRegistrationOn) {
            sipRegistrationButton.setText("Off");
        } else {
            sipRegistrationButton.setText("On");
        }
    }

    @Override
    public void onClick(View v) {
        // Every button goes to onConfirm. Ids it does not list, such as the connect-SIP and
        // SIP-registration buttons, end in the default "Do nothing" toast.
        onConfirm(v.getId());
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Log.debug(logTag, "onCheckedChanged");
        final int viewId = buttonView.getId();
        switch (viewId) {

            case R.id.automatic_call_logging_checkbox:
                DebugUtils.setLogMode(isChecked);
                break;

            case R.id.automatic_call_answer_checkbox:
                DebugUtils.setAutoCallLogMode(isChecked);
                break;

            // Checking opens DebugAutoCallFragment to set up auto-calling; unchecking stops it
            // through AutoCallUtils.
            case R.id.automatic_call_place_checkbox:
                if (isChecked) {
                    DebugAutoCallFragment fragment = new DebugAutoCallFragment();
                    fragment.show(getFragmentManager(), DebugAutoCallFragment.class.getSimpleName());
                } else {
                    AutoCallUtils.stopAutoCall();
                }
                break;

            case R.id.ice_checkbox:
                DebugUtils.setDatabaseDisabled(isChecked);
                break;

            default:
                break;
        }
    }

    @Override
    protected void onConfirm(int viewId) {
        switch (viewId) {
            // The MSME reset button is matched here but performs no action.
            case R.id.mss_setting_reset_button:
                break;

            case R.id.config_msme_button:
                DebugConfigMsmeFragment fragment = new DebugConfigMsmeFragment();
                fragment.show(getFragmentManager(), DebugConfigMsmeFragment.class.getSimpleName());
                break;

            default:
                Toast.makeText(getActivity(), "Do nothing", Toast.LENGTH_LONG).show();
                break;
        }
    }

}
