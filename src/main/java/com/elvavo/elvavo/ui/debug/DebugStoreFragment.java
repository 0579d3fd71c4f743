/*
 * Debug dialog of store maintenance actions: a purchase-flow debug flag picker and buttons that
 * clear previews, caches, transaction tables, asset data and sync or default-package markers.
 * Every button shares this fragment as its click listener. onClick runs the two lighter clean-ups
 * at once through onConfirm and sends the rest to showConfirmDialog, while onConfirm holds the
 * action for each button id and reports the result with a toast.
 */
package com.elvavo.elvavo.ui.debug;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.elvavo.Log;
import com.elvavo.database.DBStoreItemPackage;
import com.elvavo.database.DBStorePackageAssetRelationship;
import com.elvavo.database.DBStoreTransaction;
import com.elvavo.database.DBStoreTransactionCategory;
import com.elvavo.database.ElvavoDB;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.dialog.ElvavoDialogFactory;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.elvavo.utils.FileUtil;
import com.elvavo.elvavo.utils.PrefStore;
import com.elvavo.elvavo.utils.asset.AssetUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DebugStoreFragment extends ElvavoDebugDialogFragment implements
        View.OnClickListener {

    private static final String logTag = DebugStoreFragment.class.getSimpleName();

    private Button flagButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.debug(logTag, "onCreateView");
        View rootView = inflater.inflate(R.layout.debug_store_layout, container);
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

        // Store debug flag button
        flagButton = (Button) view.findViewById(R.id.store_debug_flag_button);
        flagButton.setOnClickListener(this);
        // A stored null flag is shown as the name of the Normal flag.
        String flagName = ElvavoDatabase.Store.debugPurchaseFlag.getString();
        if (flagName == null) {
            flagName = ElvavoDatabase.Store.PurchaseFlowDebugFlag.Normal.name();
        }
        flagButton.setText(flagName);

        // Clear previews
        view.findViewById(R.id.delete_store_preview_button).setOnClickListener(this);

        // All store dangerous function buttons
        view.findViewById(R.id.clear_store_memory_cache_button).setOnClickListener(this);
        view.findViewById(R.id.clear_all_transactions_button).setOnClickListener(this);
        view.findViewById(R.id.reset_get_my_applying_sync_button).setOnClickListener(this);
        view.findViewById(R.id.clear_store_asset_db_button).setOnClickListener(this);
        view.findViewById(R.id.clear_store_asset_files_button).setOnClickListener(this);
        view.findViewById(R.id.reset_loaded_default_package_flag_button).setOnClickListener(this);
    }

    @Override
    public void onDestroyView() {
        // The listener is cleared before the reference is dropped, so the button stops holding
        // this fragment.
        flagButton.setOnClickListener(null);
        flagButton = null;
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        final int viewId = v.getId();

        switch (viewId) {
            case R.id.store_debug_flag_button:
                showDebugFlagPicker();
                break;
            // The preview and memory-cache clears run without confirmation.
            case R.id.delete_store_preview_button:
            case R.id.clear_store_memory_cache_button:
                onConfirm(viewId);
                break;
            // These change database tables, stored flags or files, so they go through
            // showConfirmDialog instead of running directly.
            case R.id.clear_all_transactions_button:
            case R.id.reset_get_my_applying_sync_button:
            case R.id.clear_store_asset_db_button:
            case R.id.clear_store_asset_files_button:
            case R.id.reset_loaded_default_package_flag_button:
                showConfirmDialog(viewId);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onConfirm(int viewId) {
        switch (viewId) {
            case R.id.delete_store_preview_button:
                clearStorePreviews();
                break;
            case R.id.clear_store_memory_cache_button:
                ApplicationClass.getInstance().getStorefrontManager().clearCache();
                Toast.makeText(ApplicationClass.getInstance(), "Cleared Elvavo store memory caches", Toast.LENGTH_SHORT).show();
                break;

            case R.id.clear_all_transactions_button:
                // Recreating both tables empties the transactions and their categories together.
                DBStoreTransaction.recreateTable(ElvavoDB.getDatabase());
                DBStoreTransactionCategory.recreateTable(ElvavoDB.getDatabase());
                Toast.makeText(ApplicationClass.getInstance(), "Cleared all Transaction records", Toast.LENGTH_SHORT).show();
                break;

            case R.id.reset_get_my_applying_sync_button:
                ElvavoDatabase.Store.getMyApplyingSynced.setBoolean(false);
                Toast.makeText(ApplicationClass.getInstance(), "Reset GetMyApplyingSynced", Toast.LENGTH_SHORT).show();
                break;

            case R.id.clear_store_asset_db_button:
                // The item-package and package-asset relationship tables are recreated together,
                // so neither keeps rows referring to the other.
                DBStoreItemPackage.recreate(ElvavoDB.getDatabase());
                DBStorePackageAssetRelationship.recreate(ElvavoDB.getDatabase());
                Toast.makeText(ApplicationClass.getInstance(), "Cleared all Asset data from DB", Toast.LENGTH_SHORT).show();
                break;

            case R.id.clear_store_asset_files_button:
                AssetUtils.deleteAllAssets();
                Toast.makeText(ApplicationClass.getInstance(), "Cleared all Asset files and DB data", Toast.LENGTH_SHORT).show();
                break;

            case R.id.reset_loaded_default_package_flag_button:
                // Writes version 0 under the default-package key; the toast reports this as
                // resetting the loaded flag.
                PrefStore.putInt("com.elvavo.store.defaultpackage.version", 0);
                Toast.makeText(ApplicationClass.getInstance(), "Reset default packages loaded flag.", Toast.LENGTH_SHORT).show();
                break;

            default:
                break;
        }
    }

    /**
     * Deletes each top-level entry of the asset previews directory, files singly and directories
     * recursively, and counts them; entries that are neither are skipped and not counted.
     * listFiles gives null when the directory is missing or unreadable, and the toast then shows
     * 0.
     */
    private void clearStorePreviews() {
        File previewDir = FileUtil.getFile(FileUtil.FileType.Asset, "previews");
        File[] files = previewDir.listFiles();
        int count = 0;
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    FileUtil.deleteFile(file);
                    count++;
                } else if (file.isDirectory()) {
                    FileUtil.deleteRecursively2(file);
                    count++;
                }
            }
        }
        Toast.makeText(ApplicationClass.getInstance(), "Cleared Elvavo store item previews caches - " + count, Toast.LENGTH_SHORT).show();
    }

    /**
     * Lists the flag names in enum declaration order, so the tapped index maps straight back
     * through values()[which]; for example, tapping the second row picks the second constant. The
     * choice is stored and shown on the button at once.
     */
    private void showDebugFlagPicker() {
        List<String> debugFlagNames = new ArrayList<String>();

        for (ElvavoDatabase.Store.PurchaseFlowDebugFlag flagId : ElvavoDatabase.Store.PurchaseFlowDebugFlag.values()) {
            debugFlagNames.add(flagId.name());
        }

        ElvavoDialogFactory.createAlertDialogBuilder(getActivity())
                .setTitle("IAB debug flag")
                .setItems(debugFlagNames.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ElvavoDatabase.Store.PurchaseFlowDebugFlag newFlag = ElvavoDatabase.Store.PurchaseFlowDebugFlag.values()[which];
                        ElvavoDatabase.Store.debugPurchaseFlag.setString(newFlag.name());
                        flagButton.setText(newFlag.name());
                    }
                })
                .show();
    }
}
