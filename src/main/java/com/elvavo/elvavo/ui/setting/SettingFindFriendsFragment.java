/*
 * Shows three find-friends toggles, for contact recommendations, location search, and
 * PIN-and-phone search. The checkboxes are set from SettingUtil state when the view is built.
 * After that, each toggle starts an IqAsyncTask with the new state, whether it is tapped on its
 * row or on the box itself. The task commits the change and flips the box back if the commit
 * fails.
 */
package com.elvavo.elvavo.ui.setting;

import android.os.Bundle;
import android.support.annotation.Keep;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.elvavo.elvavo.R;
import com.elvavo.elvavo.utils.SettingUtil;

@Keep
public class SettingFindFriendsFragment extends SettingBaseFragment {

    /**
     * Assigned in onCreateView and read by the click listeners and syncCheckBoxes, so they always
     * refer to the current view.
     */
    private CheckBox recommendationCheckBox;
    private CheckBox locationCheckBox;
    private CheckBox pinCheckBox;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings_find_friends, container, false);

        recommendationCheckBox = (CheckBox) view.findViewById(R.id.setting_find_friend_recommendation_checkbox);
        locationCheckBox = (CheckBox) view.findViewById(R.id.setting_find_friend_location_checkbox);
        pinCheckBox = (CheckBox) view.findViewById(R.id.setting_find_friend_pin_checkbox);

        // Runs before any listener is attached; setChecked does not fire click listeners either,
        // so syncing sends no setting change.
        syncCheckBoxes();

        View recommendationLayout = view.findViewById(R.id.setting_find_friend_recommendation_layout);
        // Tapping the row does not toggle the box, so the listener flips it first and passes the
        // new state; for example, unchecked becomes checked and the task gets enabled true.
        recommendationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recommendationCheckBox.setChecked(!recommendationCheckBox.isChecked());
                new IqAsyncTask(SettingFindFriendsFragment.this,
                        recommendationCheckBox.isChecked(), recommendationCheckBox,
                        SettingType.Recommendation)
                        .execute();
            }
        });
        // A direct tap on the box has already toggled it, so only the task is started, with the
        // box's current state.
        recommendationCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new IqAsyncTask(SettingFindFriendsFragment.this,
                        recommendationCheckBox.isChecked(), recommendationCheckBox,
                        SettingType.Recommendation)
                        .execute();
            }
        });

        View locationLayout = view.findViewById(R.id.setting_find_friend_location_layout);
        locationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                locationCheckBox.setChecked(!locationCheckBox.isChecked());
                new IqAsyncTask(SettingFindFriendsFragment.this,
                        locationCheckBox.isChecked(), locationCheckBox,
                        SettingType.Location)
                        .execute();
            }
        });
        locationCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new IqAsyncTask(SettingFindFriendsFragment.this,
                        locationCheckBox.isChecked(), locationCheckBox,
                        SettingType.Location)
                        .execute();
            }
        });

        View pinLayout = view.findViewById(R.id.setting_find_friend_pin_layout);
        pinLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same row-then-task path as above; the PinAndPhone type makes the task set the
                // PIN and phone exclusions together.
                pinCheckBox.setChecked(!pinCheckBox.isChecked());
                new IqAsyncTask(SettingFindFriendsFragment.this,
                        pinCheckBox.isChecked(), pinCheckBox,
                        SettingType.PinAndPhone)
                        .execute();
            }
        });

        pinCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new IqAsyncTask(SettingFindFriendsFragment.this,
                        pinCheckBox.isChecked(), pinCheckBox,
                        SettingType.PinAndPhone)
                        .execute();
            }
        });

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the base class's default title, which the base reads when it prepares the
        // action bar.
        titleResId = R.string.add_friends_title;
        iconResId = R.drawable.bar_icon_back;
    }

    /**
     * Each box takes its value from one SettingUtil query: contacts search for the recommendation
     * box, location search for the location box, and isAnyNotificationDisabled for the PIN box.
     */
    private void syncCheckBoxes() {
        if (SettingUtil.isContactsSearchEnabled()) {
            recommendationCheckBox.setChecked(true);
        } else {
            recommendationCheckBox.setChecked(false);
        }

        if (SettingUtil.isLocationSearchEnabled()) {
            locationCheckBox.setChecked(true);
        } else {
            locationCheckBox.setChecked(false);
        }

        if (SettingUtil.isAnyNotificationDisabled()) {
            pinCheckBox.setChecked(true);
        } else {
            pinCheckBox.setChecked(false);
        }
    }
}
