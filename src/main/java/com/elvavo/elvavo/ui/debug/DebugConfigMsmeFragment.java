/*
 * Shows a title-less debug dialog with one text view holding the stored VoIP default settings
 * string, plus OK and Reset buttons. The text is loaded when the view is created, with the
 * layout's own text as the fallback, and loaded again on Reset; both buttons then dismiss the
 * dialog.
 */
package com.elvavo.elvavo.ui.debug;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.elvavo.Log;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.elvavo.R;

public class DebugConfigMsmeFragment extends ElvavoDebugDialogFragment implements View.OnClickListener {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.info("onCreateView");
        return inflater.inflate(R.layout.debug_config_msme_layout, container);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.info("onViewCreated");
        super.onViewCreated(view, savedInstanceState);

        loadServerSettings(view);

        // Both buttons go to onClick, which tells them apart by view id.
        view.findViewById(R.id.msme_ok_but).setOnClickListener(this);
        view.findViewById(R.id.msme_reset_but).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.msme_ok_but) {
            // check the view
            View view = getView();
            // Only logs when the view is gone; the dialog is dismissed either way.
            checkView(view);
            dismiss();
        } else if (id == R.id.msme_reset_but) {
            // reset the settings
            resetSettings();
            View view = getView();
            // The reload uses the text now shown as its fallback, so a missing stored value leaves
            // the field unchanged.
            loadServerSettings(view);
            dismiss();
        }
    }

    private void checkView(View view) {
        if (view == null) {
            Log.warn("Fragment released!");
        }
    }

    private void loadServerSettings(View view) {
        if (view == null) {
            Log.warn("Fragment released!");
            return;
        }

        TextView tv = (TextView) view.findViewById(R.id.msme_elvavo_server_settings);
        // The text currently shown is the default, and the stored settings replace it.
        tv.setText(ElvavoDatabase.System.voipDefaultSettings.getStringOrDefault(tv.getText().toString()));
    }

    private void resetSettings() {}

    @Override
    protected void onConfirm(int id) {}
}
