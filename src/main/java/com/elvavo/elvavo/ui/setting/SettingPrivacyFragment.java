/*
 * Shows two privacy switches, last seen and displayed receipts. Each change is sent through
 * IqAsyncTask with its SettingType and the checkbox it belongs to. A switch can be changed by
 * tapping the box itself or its surrounding row. Both paths send the box's state after it has
 * flipped.
 */
package com.elvavo.elvavo.ui.setting;

import android.os.Bundle;
import android.support.annotation.Keep;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.elvavo.connect.impl.ClientPreferences;
import com.elvavo.elvavo.R;

@Keep
public class SettingPrivacyFragment extends SettingBaseFragment {

    private CheckBox lastSeenCheckBox;
    private CheckBox displayedReceiptCheckBox;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings_privacy, container, false);

        setupViews(view);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        titleResId = R.string.setting_privacy;
        iconResId = R.drawable.bar_icon_back;
    }

    private void setupViews(View view) {
        lastSeenCheckBox = (CheckBox) view.findViewById(R.id.checkBox_last_seen_hidden);
        View layoutLastSeen = view.findViewById(R.id.layout_last_seen);

        displayedReceiptCheckBox = (CheckBox) view.findViewById(R.id.checkBox_displayed_receipt);
        View layoutDisplayedReceipt = view.findViewById(R.id.layout_displayed_receipt);

        // Each box shows the negation of its preference's isExcluded().
        lastSeenCheckBox.setChecked(!ClientPreferences.lastSeenHidden.isExcluded());
        displayedReceiptCheckBox.setChecked(!ClientPreferences.displayedReceiptDisabled.isExcluded());

        // The CheckBox has already flipped itself by the time this click listener runs, so
        // isChecked() is already the new value.
        lastSeenCheckBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                new IqAsyncTask(SettingPrivacyFragment.this, lastSeenCheckBox.isChecked(),
                        lastSeenCheckBox, SettingType.LastSeen).execute();
            }
        });

        layoutLastSeen.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A row tap does not reach the box, so the box is flipped by hand first. The same
                // request as a direct tap is then sent with the new state.
                lastSeenCheckBox.setChecked(!lastSeenCheckBox.isChecked());
                new IqAsyncTask(SettingPrivacyFragment.this, lastSeenCheckBox.isChecked(),
                        lastSeenCheckBox, SettingType.LastSeen).execute();
            }
        });

        displayedReceiptCheckBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same as for last seen: the box has already flipped, and its new state is sent as
                // SettingType.DisplayedReceipt.
                new IqAsyncTask(SettingPrivacyFragment.this, displayedReceiptCheckBox.isChecked(),
                        displayedReceiptCheckBox, SettingType.DisplayedReceipt).execute();
            }
        });

        layoutDisplayedReceipt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Flipped by hand before sending, as for the last-seen row.
                displayedReceiptCheckBox.setChecked(!displayedReceiptCheckBox.isChecked());
                new IqAsyncTask(SettingPrivacyFragment.this, displayedReceiptCheckBox.isChecked(),
                        displayedReceiptCheckBox, SettingType.DisplayedReceipt).execute();
            }
        });
    }
}
