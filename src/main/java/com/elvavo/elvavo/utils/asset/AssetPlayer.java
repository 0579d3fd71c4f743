/*
 * Each player holds at most one progress dialog and one animation view for its context.
 * playAnimation and playVoiceSticker ask AssetUtils.downloadAsset for the asset, showing the
 * progress dialog when that call returns false; the download listener hides the dialog on load or
 * error. An animation is a WebView added over the given layer that loads the first .html file in
 * the asset folder and is removed from the layer when playback finishes. A non-null animationView
 * marks an animation as showing and blocks a second one.
 */
package com.elvavo.elvavo.utils.asset;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.elvavo.Log;
import com.elvavo.elvavo.utils.media.audio.AudioPlayer;
import com.elvavo.elvavo.widget.AnimationWebView;

import java.io.File;

/**
 * Plays an animation over a layer of the screen, or a voice sticker, downloading the asset
 * first; a progress dialog shows while it downloads.
 */
public class AssetPlayer {

    private static final String TAG = "AssetPlayer";

    /**
     * Used to build the progress dialog and the animation view.
     */
    private final Context context;
    private ProgressDialog progressDialog;
    private AnimationWebView animationView;

    public AssetPlayer(Context context) {
        this.context = context;
    }

    public boolean isAnimationShowing() {
        return animationView != null;
    }

    /**
     * Dropping the reference makes the next showProgress build a new dialog.
     */
    public void hideProgress() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
    }

    private void showProgress() {
        // While not hidden, the same dialog is reused, so repeated requests show one dialog.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setIndeterminate(true);
            // Cancelling closes only the dialog; nothing here stops the pending listener from
            // playing the asset later.
            progressDialog.setCancelable(true);
        }
        progressDialog.show();
    }

    /**
     * Shows the animation's page over the layer until it finishes.
     */
    public void playAnimation(final ViewGroup layer, String assetId) {
        // A second animation is ignored while one is on screen.
        if (isAnimationShowing()) {
            return;
        }
        if (!AssetUtils.downloadAsset(AssetUtils.AssetType.Animation, assetId, new PlayerDownloadListener() {
            @Override
            public void onAssetLoaded(Asset asset) {
                hideProgress();
                showAnimation(layer, asset);
            }
        })) {
            showProgress();
        }
    }

    private void showAnimation(final ViewGroup layer, Asset asset) {
        File page = findAnimationPage(new File(asset.getBasePath()));
        // The recheck covers an animation started while this download was pending.
        if (page == null || isAnimationShowing()) {
            Log.error(TAG, "No animation page for " + asset.getAssetId());
            return;
        }
        animationView = new AnimationWebView(context, new AnimationWebView.AnimationPlayBackListener() {
            @Override
            public void onPlaybackFinished() {
                // The field is cleared first so isAnimationShowing turns false at once; the
                // removal is posted to the view's queue so it runs on the UI thread after this
                // callback.
                final View view = animationView;
                animationView = null;
                if (view != null) {
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            layer.removeView(view);
                        }
                    });
                }
            }
        });
        // A tap ends the animation.
        animationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AnimationWebView) v).stopAnimation();
            }
        });
        // Covers the whole layer, which also makes the whole area tappable to stop it.
        layer.addView(animationView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        animationView.loadUrl("file://" + page.getAbsolutePath());
    }

    /**
     * Returns the first .html file in listFiles order, matching case-insensitively (Index.HTML
     * counts), or null when the folder is missing, unreadable or has none.
     */
    private static File findAnimationPage(File folder) {
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && file.getName().toLowerCase().endsWith(".html")) {
                    return file;
                }
            }
        }
        return null;
    }

    public void playVoiceSticker(String assetId) {
        playVoiceSticker(assetId, null);
    }

    public void playVoiceSticker(final String assetId, final AudioPlayer.AudioPlayerEventListener listener) {
        if (!AssetUtils.downloadAsset(AssetUtils.AssetType.VoiceSticker, assetId, new PlayerDownloadListener() {
            @Override
            public void onAssetLoaded(Asset asset) {
                hideProgress();
                // The cast relies on VoiceSticker downloads delivering a VoiceSticker.
                AudioPlayer.getDefaultInstance().play(((VoiceSticker) asset).getAudioFilePath(), assetId, listener);
            }
        })) {
            showProgress();
        }
    }

    /**
     * An inner class so it can reach hideProgress; gives both players the same error handling and
     * ignores progress reports.
     */
    private abstract class PlayerDownloadListener implements IAssetDownloadListener<Asset> {

        @Override
        public void onError(int errorCode, String assetId) {
            // Hides the dialog on failure too, so it does not stay up after a failed download.
            hideProgress();
            Log.error(TAG, "Cannot get asset " + assetId + ", error " + errorCode);
        }

        @Override
        public void onDownloadProgress(long progress) {
        }

        @Override
        public void onFileProgress(String filePath, long progress) {
        }
    }
}
