/*
 * Shows four notification switches as rows. Tapping a row saves the change and then flips the
 * matching checkbox. Chat and call alerts are stored locally through SettingUtil, where 0 means on
 * and 2 means off. New-friends and app-update alerts are sent through IqAsyncTask. Those two rows
 * are hidden when ConfigUtils reports the feature disabled. The boxes are filled once, in
 * onCreateView.
 */
package com.elvavo.elvavo.ui.setting;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.m800.sdk.call.M800CallSessionManager;
import com.elvavo.connect.impl.ClientPreference;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.utils.ConfigUtils;
import com.elvavo.elvavo.utils.PrefStore;
import com.elvavo.elvavo.utils.SettingUtil;

@Keep
public class SettingNotificationFragment extends SettingBaseFragment implements View.OnClickListener {

    private CheckBox newChatCheckBox;
    private CheckBox incomingCallCheckBox;
    private CheckBox newFriendsCheckBox;
    private CheckBox appUpdateCheckBox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleResId = R.string.notifications;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings_notification, container, false);

        newChatCheckBox = (CheckBox) view.findViewById(R.id.new_chat_checkBox);
        incomingCallCheckBox = (CheckBox) view.findViewById(R.id.incoming_call_checkBox);
        newFriendsCheckBox = (CheckBox) view.findViewById(R.id.new_friends_checkBox);
        appUpdateCheckBox = (CheckBox) view.findViewById(R.id.app_update_checkBox);

        TextView pushNotificationOthersTextView = (TextView) view.findViewById(R.id.push_notification_others_text_view);
        pushNotificationOthersTextView.setText(getString(R.string.push_notification_others, getString(R.string.app_name)));

        view.findViewById(R.id.new_chat_row).setOnClickListener(this);
        view.findViewById(R.id.incoming_call_row).setOnClickListener(this);
        view.findViewById(R.id.new_friends_alert_row).setOnClickListener(this);
        view.findViewById(R.id.app_update_row).setOnClickListener(this);

        if (!ConfigUtils.isNewFriendsNotificationEnabled()) {
            view.findViewById(R.id.new_friends_alert_row).setVisibility(View.GONE);
        }

        if (!ConfigUtils.isElvavoUpdateNotificationEnabled()) {
            view.findViewById(R.id.app_update_row).setVisibility(View.GONE);
        }

        refreshCheckBoxes();

        return view;
    }

    private void refreshCheckBoxes() {
        FragmentActivity activity = getActivity();

        if (activity != null) {
            // A stored value of 0 checks the box. Any other value unchecks it.
            newChatCheckBox.setChecked(SettingUtil.getChatNotification(activity) == 0);
            incomingCallCheckBox.setChecked(SettingUtil.getCallNotification(activity) == 0);
            // Each of these two boxes is checked only when the stored type equals the ordinal of
            // NotificationType.BOTH.
            newFriendsCheckBox.setChecked(SettingUtil.getCallNotificationType() == ClientPreference.Notification.NotificationType.BOTH.ordinal());
            appUpdateCheckBox.setChecked(SettingUtil.getChatNotificationType() == ClientPreference.Notification.NotificationType.BOTH.ordinal());
        }
    }

    @Override
    public void onClick(View v) {
        FragmentActivity activity = getActivity();

        // Without an activity the tap is ignored and nothing is saved.
        if (activity == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.new_chat_row:
                toggleNewChat(activity);
                break;

            case R.id.incoming_call_row:
                toggleIncomingCall(activity);
                break;

            case R.id.new_friends_alert_row:
                toggleNewFriends();
                break;

            case R.id.app_update_row:
                toggleAppUpdate();
                break;
        }
    }

    private void toggleNewChat(Context activity) {
        // The value written comes from the state before the toggle. A checked box stores 2, then
        // becomes unchecked. An unchecked box stores 0, then becomes checked.
        SettingUtil.setChatNotification(activity, newChatCheckBox.isChecked() ? 2 : 0);
        newChatCheckBox.toggle();
    }

    private void toggleIncomingCall(Context activity) {
        // Ringtone and vibration follow the new state, which is the negation of the current box.
        // Vibration is enabled only when the app_setting_call_vibration preference is also true,
        // and that preference defaults to true.
        M800CallSessionManager.getInstance().setRingtoneEnabled(!incomingCallCheckBox.isChecked());
        M800CallSessionManager.getInstance().setVibrateEnabled(!incomingCallCheckBox.isChecked() && PrefStore.getBoolean("app_setting_call_vibration", true));
        SettingUtil.setCallNotification(activity, incomingCallCheckBox.isChecked() ? 2 : 0);
        incomingCallCheckBox.toggle();
    }

    private void toggleNewFriends() {
        // The new value goes to the task together with the box. The box is flipped at once,
        // without waiting for the task.
        boolean enable = !newFriendsCheckBox.isChecked();
        new IqAsyncTask(SettingNotificationFragment.this, enable, newFriendsCheckBox, SettingType.NewJoiner).execute();
        newFriendsCheckBox.toggle();
    }

    private void toggleAppUpdate() {
        boolean enable = !appUpdateCheckBox.isChecked();
        new IqAsyncTask(SettingNotificationFragment.this, enable, appUpdateCheckBox, SettingType.ElvavoUpdates).execute();
        appUpdateCheckBox.toggle();
    }
}
