/*
 * Shows the detail screen for free store items and wires the gift, cancel and download controls.
 * setupPreview picks the visible controls from whether the item is stored, downloading or neither.
 * The gift button disables itself and starts SendGiftActivity with the item. onActivityResult
 * re-enables it and turns the returned extras into a dialog, or into share data for a Facebook
 * beneficiary. The extra keys used here match those that SendGiftActivity reads and writes.
 */
package com.elvavo.elvavo.store.fragment;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.collect.Maps;
import com.elvavo.Log;
import com.elvavo.database.DBStoreTransaction;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.json.ElvavoJson;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.dialog.ElvavoDialogFactory;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.store.SendGiftActivity;
import com.elvavo.elvavo.utils.store.ServerItemUtils;

import java.io.Serializable;
import java.util.Map;

/**
 * Detail view for free store items, with download, cancel and gift buttons.
 */
public class FreeItemDetailFragment extends PreviewableDetailFragment implements View.OnClickListener {

    private final static String TAG = "FreeItemDetailFragment";

    @Override
    protected void setupButtons() {
        // Runs the parent's button setup before attaching this fragment's click handling.
        super.setupButtons();
        giftButton.setOnClickListener(this);
        cancelView.setOnClickListener(this);
        downloadButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.store_detail_gift:
                // The gift button stays disabled until onActivityResult re-enables it.
                v.setEnabled(false);
                // Leads to restoreProgressListener, which starts the gift picker once the fragment
                // is confirmed to be attached.
                attachProgressListener();
                break;
            case R.id.store_detail_cancel:
                cancelDownload();
                break;
            case R.id.store_detail_download:
                startDownload();
                break;
        }
    }

    @Override
    protected void setupPreview() {
        giftButton.setVisibility(View.VISIBLE);
        purchaseButton.setVisibility(View.GONE);

        // Three states: a stored item shows the installed button; a downloading item shows only
        // the progress layout and also hides the gift button; any other item shows the download
        // button.
        if (ServerItemUtils.isItemStored(item)) {
            downloadButton.setVisibility(View.GONE);
            installedButton.setVisibility(View.VISIBLE);
            progressLayout.setVisibility(View.GONE);
            buttonLayout.setVisibility(View.VISIBLE);
        } else if (ServerItemUtils.isDownloading(item)) {
            downloadButton.setVisibility(View.GONE);
            installedButton.setVisibility(View.GONE);
            giftButton.setVisibility(View.GONE);
            progressLayout.setVisibility(View.VISIBLE);
            buttonLayout.setVisibility(View.GONE);
        } else {
            downloadButton.setVisibility(View.VISIBLE);
            installedButton.setVisibility(View.GONE);
            progressLayout.setVisibility(View.GONE);
            buttonLayout.setVisibility(View.VISIBLE);
        }
    }

    private void attachProgressListener() {
        if (getActivity() == null || !isAdded()) {
            Log.verbose(TAG, "FreeItemDetailFragment has been released or not added.");
            return;
        }
        restoreProgressListener();
    }

    private void restoreProgressListener() {
        // The cast requires the host activity to be MainActivity.
        MainActivity ma = (MainActivity) getActivity();
        if (ma == null) {
            Log.wtf("Cannot get MainActivity!!!");
            return;
        }
        Intent intent = new Intent(ma, SendGiftActivity.class);
        // SendGiftActivity reads the item under this key and finishes at once if it is missing.
        intent.putExtra("extra_server_item", (Serializable) item);
        // Neither requestCode nor resultCode is checked on return, so any result re-enables the
        // gift button and any non-null data is handled.
        startActivityForResult(intent, 10100);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.debug(TAG, "onActivityResult requestCode: " + requestCode + " resultCode: " + resultCode + " data: " + data);
        super.onActivityResult(requestCode, resultCode, data);
        giftButton.setEnabled(true);
        if (data != null) {
            // Read as a Serializable because the sender stored a Boolean object, which may be null
            // when the outcome is unknown.
            Boolean isSuccess = (Boolean) data.getSerializableExtra("extra_is_success");
            String transactionId = data.getStringExtra("extra_transaction_id");
            String message = data.getStringExtra("extra_message");
            // The already-bought case is recognised from the message text returned by the
            // purchase.
            boolean isAlreadyBought = StoreFragmentPurchaseFinishedListener.isAlreadyBoughtMessage(message);

            handleGiftResult(isAlreadyBought, isSuccess, transactionId);
        }
    }

    @Override
    public void onDestroy() {
        Log.debug("FreeItem", "FreeItemDetailFragment onDestroy");
        super.onDestroy();
    }

    /**
     * Handle gift result
     *
     * @param isSuccess     result of the gift purchase, or null if unknown
     */
    private void handleGiftResult(boolean isAlreadyBought, Boolean isSuccess, String transactionId) {

        // Worked example of the branches: null or false-and-already-bought shows GIFT_ERROR; false
        // otherwise shows the generic error; true with an id looks up the transaction; true with a
        // null id is only logged.
        if (isSuccess == null) {

            AlertDialog.Builder builder = ElvavoDialogFactory.createOkDialogBuilder(getActivity(), 0, R.string.GIFT_ERROR);
            if (builder == null) {
                Log.e("Cannot create dialog!");
            } else {
                builder.show();
            }

        } else if (!isSuccess) {         // Failed

            if (isAlreadyBought) {

                AlertDialog.Builder builder = ElvavoDialogFactory.createOkDialogBuilder(getActivity(), 0, R.string.GIFT_ERROR);
                if (builder == null) {
                    Log.e("Cannot create dialog!");
                } else {
                    builder.show();
                }

            } else {

                AlertDialog.Builder builder = ElvavoDialogFactory.createOkDialogBuilder(getActivity(), R.string.ERROR, R.string.error_generic);
                if (builder == null) {
                    Log.e("Cannot create dialog!");
                } else {
                    builder.show();
                }
            }

        } else if (transactionId != null) {      // Success

            DBStoreTransaction transaction = ManagedObjectFactory.StoreTransaction.findTransaction(transactionId, new ManagedObjectContext(), false);

            // Without a transaction or complete beneficiary data, a plain gift-sent dialog is
            // shown and nothing else happens.
            if (transaction == null || !transaction.hasBeneficiar() || transaction.getBeneficiaryType() == null) {
                AlertDialog.Builder builder
                        = ElvavoDialogFactory.createOkDialogBuilder(getActivity(), 0, R.string.GIFT_SENT_NOTIFICATION);
                if (builder == null) {
                    Log.e("Cannot create dialog!");
                } else {
                    builder.show();
                }
                return;
            }

            // Only a Facebook beneficiary leads to further work; other beneficiary types show no
            // dialog.
            switch (transaction.getBeneficiaryType()) {
                case FACEBOOK:
                    shareGiftOnFacebook(transaction);
                    break;
                default:
                    break;
            }

        } else {                        // Unknown stage, please check!

            Log.e("mGiftPurchaseFinishedListener unknown stage! Please check!");
        }
    }

    private void shareGiftOnFacebook(DBStoreTransaction transaction) {

        String appName = getString(R.string.app_name);
        String title = getString(R.string.FB_GIFT_TITLE, appName);
        String message = getString(R.string.FB_GIFT_RECEIVED_CAPTION, appName);

        // The map is turned into JSON for the bundle's "data" entry, identifying the sender by jid
        // and Facebook id.
        Map<String, String> map = Maps.newHashMap();
        map.put("type", "gift");
        map.put("jid", ElvavoDatabase.User.getCurrentUser());
        map.put("social_id", ElvavoDatabase.Social.facebookId.getString());

        Bundle bundle = new Bundle();
        // The recipient is the beneficiary id recorded on the transaction.
        bundle.putString("to", transaction.getBeneficiarId());
        bundle.putString("message", message);
        bundle.putString("title", title);
        try {
            String data = ElvavoJson.objectMapperWithNonNull().writeValueAsString(map);
            bundle.putString("data", data);
        } catch (JsonProcessingException e) {
            // If serialization fails, the bundle is left without a "data" entry.
            Log.wtf("How come map cannot be converted as JSON!!!");
        }
    }
}
