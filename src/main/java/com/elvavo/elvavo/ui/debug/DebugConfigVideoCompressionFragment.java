/*
 * Provides a debug dialog for overriding three video compression values (bitrate, frame rate and
 * I-frame interval), each kept as an int in PrefStore. When the view is created, loadSettings
 * fills three EditText fields from the stored keys, showing -1 for any key that was never written.
 * OK parses all three fields and stores them only if every one parses, then closes the dialog.
 * Reset writes -1 to all three keys, refreshes the fields and closes. Save, reset and load each
 * spell out the same three key strings, so renaming a key means editing it in all three places.
 */
package com.elvavo.elvavo.ui.debug;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;

import com.elvavo.Log;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.utils.PrefStore;

public class DebugConfigVideoCompressionFragment extends ElvavoDebugDialogFragment implements View.OnClickListener {
    @Override
    protected void onConfirm(final int id) {
        //Do nothing
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.debug("onCreateView");
        return inflater.inflate(R.layout.debug_config_video_compression_layout, container);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title bar is dropped here because a window feature must be requested before content
        // is set, which happens after onCreateDialog returns.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.debug("onViewCreated");
        super.onViewCreated(view, savedInstanceState);
        loadSettings(view);
        view.findViewById(R.id.msme_ok_but).setOnClickListener(this);
        view.findViewById(R.id.msme_reset_but).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the OK and Reset ids are handled; a click from any other view does nothing.
        switch (v.getId()) {
            case R.id.msme_ok_but:
                // getView() returns null once the fragment's view is gone, which saveSettings
                // checks for.
                saveSettings(getView());
                dismiss();
                break;
            case R.id.msme_reset_but:
                resetSettings();
                // Reloading before dismissing rewrites the fields to "-1" so they match what was
                // just stored.
                loadSettings(getView());
                dismiss();
                break;
        }
    }

    private void saveSettings(View rootView) {
        if (rootView == null) {
            Log.warn("Fragment released!");
            return;
        }

        // Each field must hold a decimal int. Integer.valueOf throws NumberFormatException on
        // empty or non-numeric text, in which case nothing is stored.
        final int bitrate;
        final int framerate;
        final int iframeInterval;
        try {
            bitrate = Integer.valueOf(((EditText) rootView.findViewById(R.id.video_compression_bitrate)).getText().toString());
            framerate = Integer.valueOf(((EditText) rootView.findViewById(R.id.video_compression_framerate)).getText().toString());
            iframeInterval = Integer.valueOf(((EditText) rootView.findViewById(R.id.compression_iframe_interval)).getText().toString());
        } catch (NumberFormatException e) {
            Log.warn("Invalid video compression value, settings not saved");
            return;
        }

        // The writes happen only after all three parses succeed. For example, "800000", "" and "2"
        // store nothing at all, and the old bitrate is kept as well.
        PrefStore.putInt("pref_store_debug_backdoor_video_compression_bitrate", bitrate);

        PrefStore.putInt("pref_store_debug_backdoor_video_compression_framerate", framerate);

        PrefStore.putInt("pref_store_debug_backdoor_video_compression_iframe_interval", iframeInterval);
    }

    /**
     * -1 is also the default that loadSettings reads for a missing key, so after a reset the
     * fields look the same as for values that were never set.
     */
    private void resetSettings() {
        PrefStore.putInt("pref_store_debug_backdoor_video_compression_bitrate", -1);

        PrefStore.putInt("pref_store_debug_backdoor_video_compression_framerate", -1);

        PrefStore.putInt("pref_store_debug_backdoor_video_compression_iframe_interval", -1);
    }

    /**
     * Each field shows String.valueOf of the stored int, so a stored 30 displays as "30". The null
     * check covers calls made after the view has been destroyed.
     */
    private void loadSettings(View rootView) {
        if (rootView == null) {
            Log.warn("Fragment released!");
            return;
        }

        ((EditText) rootView.findViewById(R.id.video_compression_bitrate)).setText(String.valueOf(
                PrefStore.getInt("pref_store_debug_backdoor_video_compression_bitrate",
                        -1)));
        ((EditText) rootView.findViewById(R.id.video_compression_framerate)).setText(String.valueOf(
                PrefStore.getInt("pref_store_debug_backdoor_video_compression_framerate",
                        -1)));
        ((EditText) rootView.findViewById(R.id.compression_iframe_interval)).setText(String.valueOf(
                PrefStore.getInt("pref_store_debug_backdoor_video_compression_iframe_interval",
                        -1)));
    }
}
