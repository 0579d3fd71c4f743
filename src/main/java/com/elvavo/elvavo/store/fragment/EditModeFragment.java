/*
 * Shows the asset packages of one storefront category in a drag-to-reorder list, with an icon and
 * a name in the connection's language for each row. A drop moves the package inside the adapter
 * and marks the list as changed. When the view is destroyed, the current order is handed to the
 * asset manager, and a local broadcast is sent if anything moved. setTabType must be called before
 * onViewCreated, because the tab type picks both the packages loaded and the action bar title.
 */
package com.elvavo.elvavo.store.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvavo.Log;
import com.elvavo.asset.ElvavoAssetManager;
import com.elvavo.asset.dto.IAssetPackage;
import com.elvavo.connect.IElvavoConnect;
import com.elvavo.connect.impl.ElvavoConnectConfiguration;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.store.fragment.ui.ResponsiveUiHelper;
import com.elvavo.elvavo.ui.fragmentbase.ElvavoFragmentBase;
import com.elvavo.elvavo.utils.ImageUtils;
import com.elvavo.elvavo.utils.asset.AssetUtils;
import com.elvavo.elvavo.widget.ReorderListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class EditModeFragment extends ElvavoFragmentBase {
	private final static String TAG = "EditModeFragment";

    private MyAdapter adapter;
    /**
     * The adapter wraps this same list object, so its remove and insert calls reorder the list
     * that saveAssets later passes to the asset manager.
     */
    private List<IAssetPackage> assetPackages = new ArrayList<>();
    private StorefrontTabObject.Type tabType;
    /**
     * Set by a drop that moves an item or by setChanged; read in onDestroyView to decide on the
     * broadcast.
     */
    private boolean isChanged;

    /**
     * A no-op, because the list view only needs the final drop to reorder.
     */
    private ReorderListView.DragListener dragListener = new ReorderListView.DragListener() {
        @Override
        public void drag(final int from, final int to) {
            // Nothing to do while dragging
        }
    };

    private ReorderListView.DropListener dropListener = new ReorderListView.DropListener() {
        @Override
        public void drop(final int from, final int to) {

            // Worked example: list [A, B, C], drop from 0 to 2: removing A gives [B, C], then
            // inserting at 2 gives [B, C, A], so "to" counts positions after the removal.
            IAssetPackage item = adapter.getItem(from);
            Log.verbose(TAG, String.format(Locale.US, "insert item %s from %d to %d", item, from, to));
            adapter.remove(item);
            adapter.insert(item, to);
            adapter.notifyDataSetChanged();
            // Dropping an item where it started leaves the change flag as it was.
            if (from != to) {
                isChanged = true;
            }
        }
    };

    public void setTabType(StorefrontTabObject.Type tabType) {
        this.tabType = tabType;
    }

    public void setChanged(boolean changed) {
        isChanged = changed;
    }

    private class MyAdapter extends ArrayAdapter<IAssetPackage> {

        public MyAdapter() {
            // Binds to whatever list assetPackages refers to at construction, so the field must
            // already hold the loaded packages.
            super(getActivity(), R.layout.edit_mode_cell, assetPackages);
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {

            View view = convertView;
            // A new cell is inflated and laid out only when there is no recycled view and the
            // fragment still has an activity; otherwise a null view is returned.
            if (view == null && getActivity() != null) {
                view = RelativeLayout.inflate(getActivity(), R.layout.edit_mode_cell, null);
                ResponsiveUiHelper.layoutEditModeCell(view);
            }
            if (view == null) {
                return null;
            }

            IElvavoConnect connection = getConnection();
            ElvavoConnectConfiguration configuration = connection == null ? null : connection.getConfiguration();
            // Each step yields null when the previous one is missing, so getName may receive a
            // null language.
            String language = configuration == null ? null : configuration.getLanguage();

            IAssetPackage assetPackage = assetPackages.get(position);
            ImageView ivThumbnail = (ImageView) view.findViewById(R.id.edit_mode_thumbnail);

            if (assetPackage.isDefaultPackage()) {
                int drawableId = AssetUtils.getDefaultDrawableId(getContext(), assetPackage.getPackageId());
                // A negative id means no bundled icon was found; resource id 0 is used instead and
                // the miss is logged.
                if (drawableId < 0) {
                    drawableId = 0;
                    Log.warn("Cannot get icon for default package: " + assetPackage.getPackageId());
                }
                ivThumbnail.setImageResource(drawableId);
            } else {
                ImageUtils.setImage(assetPackage.getPackageIconUri(),ivThumbnail);
                Log.verbose(TAG, assetPackage.getPackageIconUri());
            }

            TextView tvName = (TextView) view.findViewById(R.id.edit_mode_name);
            tvName.setText(assetPackage.getName(language));

            return view;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so the host calls onPrepareOptionsMenu for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.edit_mode, container, false);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        if (isActiveFragment()) {
            Log.verbose(TAG, "Displaying options Menu");

            // The cast requires the host to be an AppCompatActivity.
            final ActionBar abar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            abar.setDisplayShowCustomEnabled(false);
            abar.setDisplayShowTitleEnabled(true);
            abar.setHomeAsUpIndicator(R.drawable.bar_icon_back);
            if (tabType != null) {
                int id = R.string.STORE;
                // Tab types other than these three keep the plain STORE title.
                switch (tabType) {
                    case STICKER:
                        id = R.string.ss_sharing_stickerLabel;
                        break;
                    case VOICE:
                        id = R.string.ss_sharing_audio;
                        break;
                    case ANIMATION:
                        id = R.string.ss_sharing_animationLabel;
                        break;
                }
                abar.setTitle(id);
            } else {
                // Without a tab type, STORE is formatted with the app name.
                abar.setTitle(getString(R.string.STORE, getString(R.string.app_name)));
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        if (tabType != null) {
            // The category key is the tab type's string form; the field is replaced before
            // setupList, so the adapter wraps the loaded list.
            assetPackages = AssetUtils.getPackagesForCategory(tabType.toString());
        }

        setupList(getView());
    }

    private void setupList(View view) {

        ReorderListView listView = (ReorderListView) view.findViewById(R.id.reorder_list);
        adapter = new MyAdapter();
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        listView.setDragListener(dragListener);
        listView.setDropListener(dropListener);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The order is saved on every view destroy, whether or not anything moved; only the
        // broadcast depends on isChanged.
        saveAssets();
        // Broadcast that the asset order has changed
        if (getActivity() != null && isChanged) {
            final LocalBroadcastManager bManager = LocalBroadcastManager.getInstance(getActivity());
            Intent intent = new Intent("com.elvavo.elvavo.event.asset_changed");
            bManager.sendBroadcast(intent);
        }
    }

    private void saveAssets() {

        if (Log.isLogEnabled()) {
            // log reorder list
            Log.verbose(TAG, "onDestroyView");
            if (assetPackages != null) {
                for (IAssetPackage iap : assetPackages) {
                    // Names are logged in English regardless of the connection language.
                    Log.verbose(TAG, iap.getName("en"));
                }
            }
        }

        ElvavoAssetManager.getInstance().reorderPackages(assetPackages);
    }

}
