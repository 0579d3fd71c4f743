/*
 * Shows a store item's preview assets and runs its download, leaving setupPreview, which sets the
 * visible buttons, to subclasses. setupButtons restores any progress listener the item already
 * has, binds it to the progress views with a weakly held download callback, and loads previews.
 * The asset manager's result arrives through GetItemPreviewsListener, is cached in previews and
 * rendered into gridContent in rows through a Handler post, while a failure posts a retry dialog.
 * Tapping a non-sticker preview plays it with an AssetPlayer. A finished download opens
 * EditModeFragment; a failed one shows a toast and cancels.
 */
package com.elvavo.elvavo.store.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Strings;
import com.elvavo.Log;
import com.elvavo.asset.IGetItemPreviewsListener;
import com.elvavo.asset.ElvavoAssetManager;
import com.elvavo.asset.dto.IAssetPackagePreviews;
import com.elvavo.filetransfer.ProgressListener;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.call.helper.CallHelper;
import com.elvavo.elvavo.dialog.ElvavoDialogFactory;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.store.fragment.ui.ResponsiveUiHelper;
import com.elvavo.elvavo.store.fragment.ui.StorefrontMediaAdapter;
import com.elvavo.elvavo.store.utils.StorefrontProgressListener;
import com.elvavo.elvavo.utils.FileUtil;
import com.elvavo.elvavo.utils.asset.AssetPlayer;
import com.elvavo.elvavo.utils.store.ServerItemUtils;
import com.elvavo.store.ElvavoStorefrontManager;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Base fragment used for download-able and preview-able via media Elvavo Store assets. Fragment allows users
 * to download the asset, and preview the asset.
 */
public abstract class PreviewableDetailFragment extends StoreDetailFragmentBase {
    private static final String TAG = "PreviewableDetailFragment";

    /**
     * Cached once loaded; loadPreviews re-renders from it instead of fetching again, and onDestroy
     * clears it.
     */
    private IAssetPackagePreviews previews = null;
    /**
     * Created with the fragment, on the looper of the constructing thread; showPreviews and
     * showPreviewError post to it so listener callbacks touch views there.
     */
    private Handler handler = new Handler();
    /**
     * Either restored from the item's existing listener or created by startDownload;
     * cancelDownload and onDestroy drop it.
     */
    private StorefrontProgressListener progressListener;
    private AssetPlayer assetPlayer = null;
    private AlertDialog retryDialog;

    /**
     * One instance is set on every progress listener attached here; it reaches the fragment only
     * through a weak reference.
     */
    private final StorefrontProgressListener.ServerItemDownloadInterface downloadInterface = new MyServerItemDownloadInterface(this);

    /**
     * Uses the clicked view's tag as an Integer index into the loaded previews to find the asset
     * id and type to play.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Integer index = (Integer) view.getTag();
            final String assetId = previews.getAssetId(index);
            final String type = previews.getType();
            playPreview(type, assetId);
        }
    };

    protected void startDownload() {
        // A fresh listener per download, bound to the progress views before the request. If the
        // storefront manager or the resources folder is missing, the failure is reported on that
        // listener with onError(-1, null) instead of starting a download.
        progressListener = new StorefrontProgressListener();
        final ElvavoStorefrontManager elvavoStore = ApplicationClass.getInstance().getStorefrontManager();
        File filePathForItem = FileUtil.getFile(FileUtil.FileType.Asset, "resources");
        attachProgressListener();
        if (elvavoStore != null && filePathForItem != null) {
            elvavoStore.downloadItem(item, filePathForItem, progressListener);
        } else {
            Log.error("Error on start download : elvavoStore or filePathForItem is null.");
            progressListener.onError(-1, null);
        }
        // Refreshes the subclass's buttons for the new download state.
        setupPreview();
    }

    @Override
    protected void setupButtons() {
        // Restore must come before attach so a download already running for the item reports into
        // this fragment's progress views.
        restoreProgressListener();
        attachProgressListener();
        loadPreviews();
    }

    private void attachProgressListener() {
        // No-op when no listener exists, for example when nothing is downloading.
        if (progressListener != null) {
            progressListener.bindViews(progressBar, progressText, null);
            progressListener.setDownloadListener(downloadInterface);
        }
    }

    private void restoreProgressListener() {
        ProgressListener progressListener = ServerItemUtils.getProgressListener(item);

        // Only a StorefrontProgressListener is taken over; any other listener type leaves the
        // field as it was.
        if (progressListener instanceof StorefrontProgressListener) {
            this.progressListener = (StorefrontProgressListener) progressListener;
        }
    }

    /**
     * Called when a download finishes: refreshes the buttons, then opens the EditModeFragment for
     * the item's tab type with setChanged(true). Nothing opens when the host is not a MainActivity
     * or the fragment is detached.
     */
    private void showEditMode() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            Log.error("Activity is null.");
            return;
        }
        if (isAdded() && activity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) activity;
            setupPreview();
            EditModeFragment fragment = mainActivity.findOrCreateFragment(EditModeFragment.class, true);
            if (fragment != null) {
                fragment.setTabType(StorefrontUtils.getTabType(item));
                fragment.setChanged(true);
                openFragment(fragment);
            }
        } else {
            Log.error("This fragment has been released.");
        }
    }

    /**
     * Shows a generic toast, then, if still added, cancels the item so the buttons return to the
     * not-downloading state.
     */
    private void showDownloadError() {
        if (getActivity() == null) {
            Log.error("Activity is null.");
            return;
        }
        Toast.makeText(getActivity(), getString(R.string.error_generic), Toast.LENGTH_SHORT).show();

        if (isAdded()) {
            cancelDownload();
        }
    }

    protected void cancelDownload() {
        ServerItemUtils.cancelItem(item);
        // Dropping the listener keeps attachProgressListener from binding a cancelled download
        // again.
        progressListener = null;
        setupPreview();
    }

    private void playPreview(final String type, final String assetId) {
        if (getActivity() == null) {
            return;
        }
        // Player created lazily on the first preview tap and reused for later ones.
        if (assetPlayer == null) {
            assetPlayer = new AssetPlayer(getActivity());
        }
        // Type is compared case-insensitively against the VOICE name; any other type is played as
        // an animation inside previewLayer.
        if (StorefrontTabObject.Type.VOICE.toString().equalsIgnoreCase(type)) {
            // Check phone call
            if (CallHelper.isPhoneCallActive(getContext())) {
                // While a phone call is active, voice previews are refused with a dialog and
                // nothing plays.
                AlertDialog.Builder dialogBuilder = ElvavoDialogFactory.createTextDialogBuilder(getActivity(), "", getActivity().getString(R.string.CALL_ACTIVE_RESTRICTION));
                if (dialogBuilder != null) {
                    dialogBuilder.show();
                } else {
                    Log.error("Cannot create dialog builder");
                }
                return;
            }

            assetPlayer.playVoiceSticker(assetId);
        } else {
            assetPlayer.playAnimation(previewLayer, assetId);
        }
    }

    private void loadPreviews() {
        // Does nothing without an item. The first call fetches previews into the previews folder
        // through the asset manager; later calls, such as a retry after a success, render the
        // cached set.
        if (item == null) {
            return;
        }
        final StorefrontTabObject.Type type = StorefrontUtils.getTabType(item);
        File absoluteFolderPathForItem = FileUtil.getFile(FileUtil.FileType.Asset, "previews");
        if (absoluteFolderPathForItem == null) {
            Log.wtf("Cannot create path for asset preview.");
            return;
        }
        if (previews == null) {
            // The listener captures the tab type now, so rendering uses the type computed at
            // request time.
            ElvavoAssetManager.getInstance().loadItemPreviews(item, absoluteFolderPathForItem.getAbsolutePath(), new GetItemPreviewsListener(type, this));
        } else {
            showPreviews(type);
        }
    }

    private void showPreviews(final StorefrontTabObject.Type type) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // gridContent is nulled in onDestroy, so a post that runs after destroy renders
                // nothing.
                if (gridContent != null) {
                    gridContent.setVisibility(View.VISIBLE);
                    renderPreviews(type, previews);
                }
            }
        });
    }

    private void renderPreviews(final StorefrontTabObject.Type type, final IAssetPackagePreviews previews) {
        final FragmentActivity activity = getActivity();

        if (activity == null) {
            Log.debug("The fragment has been released!");
            return;
        }

        final StorefrontMediaAdapter adapter;

        // Sticker previews get no click listener, so they do not play on tap.
        if (type == StorefrontTabObject.Type.STICKER) {
            adapter = new StorefrontMediaAdapter(activity, type, previews, null);
        } else {
            adapter = new StorefrontMediaAdapter(activity, type, previews, clickListener);
        }

        // items per row based on the type
        final int rowSize;
        // Example: 10 sticker previews give rows of 4, 4 and 2; 10 animation previews give five
        // rows of 2.
        if (type == StorefrontTabObject.Type.STICKER) {
            rowSize = 4;
        } else {
            rowSize = 2;
        }

        LinearLayout content = (LinearLayout) LinearLayout.inflate(getActivity(), R.layout.store_preview_row, null);
        // Setup the padding for ResponsiveUi
        ResponsiveUiHelper.setItemPadding(content, type);
        // For non-stickers the grid reads separator, row, separator, row and ends with a
        // separator; for stickers addSeparator adds nothing. Example: 3 animation previews give
        // separator, row of 2, separator, row of 1, separator.
        addSeparator();

        for (int i = 0; i < previews.size(); i++) {
            // A new row starts at every multiple of rowSize after the first; the filled row is
            // added to the grid just before it.
            if ((i % rowSize) == 0 && i > 0) {
                gridContent.addView(content);
                content = (LinearLayout) LinearLayout.inflate(getActivity(), R.layout.store_preview_row, null);
                ResponsiveUiHelper.setItemPadding(content, type);
                addSeparator();
            }
            final View view = adapter.getView(i, null, null);
            content.addView(view);
        }
        // The last row is added after the loop, even as an empty row when there are no previews.
        gridContent.addView(content);
        addSeparator();

        if (item.getCopyright() != null && !Strings.isNullOrEmpty(item.getCopyright())) {
            addCopyright();
        }
    }

    private void addSeparator() {
        final FragmentActivity activity = getActivity();

        if (activity == null) {
            Log.debug("The fragment has been released!");
            return;
        }

        if (StorefrontUtils.getTabType(item) == StorefrontTabObject.Type.STICKER) {
            return;
        }
        final View horizontalRule = View.inflate(activity, R.layout.store_preview_item_seperator, null);
        ResponsiveUiHelper.layoutFullWidthSpacer(horizontalRule);
        gridContent.addView(horizontalRule);
    }

    private void addCopyright() {
        if (getActivity() == null) {
            Log.debug("The fragment has been released!");
            return;
        }
        RelativeLayout content = (RelativeLayout) RelativeLayout.inflate(getActivity(), R.layout.copyright, null);

        TextView tv = (TextView) content.findViewById(R.id.copyright);
        tv.setText(item.getCopyright());
        tv.setVisibility(View.VISIBLE);

        gridContent.addView(content);
    }

    private void onPreviewsLoaded(final StorefrontTabObject.Type type, final IAssetPackagePreviews packagePreviews) {
        // Cached before showing so later loadPreviews calls reuse it.
        this.previews = packagePreviews;
        showPreviews(type);
    }

    private void showPreviewError(final String message) {
        // Posted to the handler so the dialog is built on its thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Log.warn(TAG, message);
                showRetryDialog();
            }
        });
    }

    private void showRetryDialog() {
        if (!isAdded()) {
            return;
        }

        // At most one retry dialog is shown at a time.
        if (retryDialog != null && retryDialog.isShowing()) {
            return;
        }

        // The grid stays hidden after a failed load; Retry reloads previews and the icon, and a
        // successful load makes the grid visible again in showPreviews.
        gridContent.setVisibility(View.GONE);

        if (getActivity() != null) {
            // The title formats the app name into the STORE string.
            String title = getString(R.string.STORE, getString(R.string.app_name));
            String message = getString(R.string.PLEASE_TRY_AGAIN);
            AlertDialog.Builder builder = ElvavoDialogFactory.createIconTextDialogBuilder(getActivity(), title, message, 0);
            builder.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            }).setPositiveButton(R.string.Retry, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    loadPreviews();
                    loadIcon(getView());
                }
            });
            retryDialog = builder.create();
            retryDialog.show();
        }
    }

    @Override
    public void onDestroy() {
        // References are dropped and the retry dialog cancelled; a showPreviews runnable still
        // queued then finds gridContent null and skips rendering.
        super.onDestroy();
        progressListener = null;
        previews = null;
        if (retryDialog != null) {
            retryDialog.cancel();
            retryDialog = null;
        }
        if (previewLayer != null) {
            previewLayer.removeAllViews();
            previewLayer = null;
        }

        if (gridContent != null) {
            gridContent.removeAllViews();
            gridContent = null;
        }

        if (assetPlayer != null) {
            assetPlayer.hideProgress();
            assetPlayer = null;
        }
    }

    /**
     * Each callback is ignored when the fragment is collected or no longer added; otherwise a
     * finished download opens edit mode and a failure shows the error and cancels.
     */
    private static class MyServerItemDownloadInterface implements StorefrontProgressListener.ServerItemDownloadInterface {
        private final WeakReference<PreviewableDetailFragment> fragmentRef;

        public MyServerItemDownloadInterface(PreviewableDetailFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onDownloadFinished() {
            PreviewableDetailFragment thizFragment = fragmentRef.get();

            if (thizFragment == null || !thizFragment.isAdded()) {
                Log.info("PreviewableDetailFragment has been released.");
            } else {
                thizFragment.showEditMode();
            }
        }

        @Override
        public void onDownloadFailed(int errorCode) {
            PreviewableDetailFragment thizFragment = fragmentRef.get();

            if (thizFragment == null || !thizFragment.isAdded()) {
                Log.info("PreviewableDetailFragment has been released.");
            } else {
                thizFragment.showDownloadError();
            }
        }
    }

    /**
     * Carries the requested type with the result; delivery is dropped when the fragment is gone or
     * detached, otherwise success caches and shows the previews and failure offers a retry.
     */
    private static class GetItemPreviewsListener implements IGetItemPreviewsListener {
        private final StorefrontTabObject.Type type;
        private final WeakReference<PreviewableDetailFragment> fragmentRef;

        public GetItemPreviewsListener(StorefrontTabObject.Type type, PreviewableDetailFragment fragment) {
            this.type = type;
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onPreviewsLoaded(IAssetPackagePreviews packagePreviews) {
            PreviewableDetailFragment thizFragment = fragmentRef.get();

            if (thizFragment == null || !thizFragment.isAdded()) {
                Log.info("PreviewableDetailFragment has been released.");
            } else {
                thizFragment.onPreviewsLoaded(type, packagePreviews);
            }
        }

        @Override
        public void onPreviewsFailed(String error) {
            PreviewableDetailFragment thizFragment = fragmentRef.get();

            if (thizFragment == null || !thizFragment.isAdded()) {
                Log.info("PreviewableDetailFragment has been released.");
            } else {
                thizFragment.showPreviewError(error);
            }
        }
    }
}
