/*
 * A voice-sticker panel: eight SfxButtons show one package of stickers per page, the center view
 * moves to the next page, and tapping a button downloads that sticker and plays it into the call.
 * Each tap creates an AssetDownloadListener kept in pendingDownloads. Its callbacks post
 * PROGRESS_FINISHED or PROGRESS_ERROR to MHandler, which finds the button by the asset id in its
 * tag, clears the button's spinner and, on success, calls playSfx. A button does nothing on tap
 * until fillPage has given it a tag. destroy clears all state, and a null sfxButtons marks the
 * controller as destroyed.
 */
package com.elvavo.elvavo.ui.call;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.m800.sdk.call.IM800CallSession;
import com.m800.sdk.call.IM800MergedCallSession;
import com.m800.sdk.call.M800CallSessionManager;
import com.elvavo.Log;
import com.elvavo.asset.dto.IAssetPackage;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.call.helper.CallHelper;
import com.elvavo.elvavo.store.fragment.ui.ResponsiveUiHelper;
import com.elvavo.elvavo.utils.ImageUtils;
import com.elvavo.elvavo.utils.asset.AssetUtils;
import com.elvavo.elvavo.utils.asset.IAssetDownloadListener;
import com.elvavo.elvavo.utils.asset.VoiceSticker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SfxPanelController implements View.OnClickListener
{
    private View centerView;
    private SfxButton sfxButton1;
    private SfxButton sfxButton2;
    private SfxButton sfxButton3;
    private SfxButton sfxButton4;
    private SfxButton sfxButton5;
    private SfxButton sfxButton6;
    private SfxButton sfxButton7;
    private SfxButton sfxButton8;
    private TextView pagesView;

    /**
     * Index of the next page to show; nextPage wraps it modulo the package count before using it.
     */
    private int pageIndex = 0;
    private List<IAssetPackage> packages = Lists.newArrayList();
    /**
     * Kept in the order sfx_1 to sfx_8, so list position i shows asset i of the current package.
     */
    private List<SfxButton> sfxButtons = Lists.newArrayList();
    /**
     * Downloads started by taps that have not finished yet; fillPage reads this list to show
     * spinners again when their page comes back.
     */
    private List<AssetDownloadListener> pendingDownloads = new ArrayList<>();

    /**
     * Built with the no-argument Handler constructor, so it uses the Looper of the thread that
     * creates the controller, and download callbacks are handled on that thread.
     */
    public MHandler handler = new MHandler(this);

    /**
     * Passed to ImageUtils.setTintedImage for every preview icon.
     */
    public int placeholderResId = -1;

    /**
     * Messages carry these constants' ordinals, and MHandler maps them back through values(), so
     * both sides depend on this order.
     */
    private enum MHandlerEnum
    {
        PROGRESS_FINISHED,
        PROGRESS_ERROR;
    }

    /**
     * One listener per tapped sticker. It holds the sticker's asset id and, once the sticker is
     * loaded, its local audio path. It reaches the controller only through a weak reference, so a
     * pending download does not keep the controller alive.
     */
    private static class AssetDownloadListener implements IAssetDownloadListener<VoiceSticker>
    {
        private String localPath = null;
        private long durationMillis = 1000;
        private final WeakReference<SfxPanelController> controllerRef;
        private final String assetId;

        AssetDownloadListener(SfxPanelController controller, String assetId)
        {
            controllerRef = new WeakReference<>(controller);
            this.assetId = assetId;
        }

        @Override
        public void onDownloadProgress(long percentage)
        {

        }

        @Override
        public void onFileProgress(String filePath, long percentage)
        {

        }

        @Override
        public void onAssetLoaded(VoiceSticker voiceSticker)
        {
            Log.debug("SfxPanelController", "toggleFinished");
            SfxPanelController controller = controllerRef.get();
            if(controller != null && controller.handler != null)
            {
                // The path is stored on this listener before posting, because the handler reads
                // localPath from the listener carried in message.obj.
                localPath = voiceSticker.getAudioFilePath();
                durationMillis = voiceSticker.getAudioDuration() == null
                        ? 1000 : (long) (voiceSticker.getAudioDuration() * 1000);

                Message message = controller.handler.obtainMessage(MHandlerEnum.PROGRESS_FINISHED.ordinal());
                // The listener itself travels in the message; MHandler uses its assetId to find
                // the button and then removes it from pendingDownloads.
                message.obj = this;

                controller.handler.sendMessage(message);
            }
        }

        @Override
        public void onError(int errorCode, String assetId)
        {
            Log.debug("SfxPanelController", "transferFailed");
            SfxPanelController controller = controllerRef.get();
            if(controller != null && controller.handler != null)
            {
                // Only the asset id passed to this callback travels in the message; the listener
                // is taken out of pendingDownloads here instead of in the handler.
                Message message = controller.handler.obtainMessage(MHandlerEnum.PROGRESS_ERROR.ordinal());
                message.obj = assetId;

                controller.handler.sendMessage(message);
                controller.pendingDownloads.remove(this);
            }
        }
    }

    /**
     * Finds the eight buttons and the center view, sizes the buttons, registers itself as the
     * click listener of all nine views, loads the voice-sticker packages and shows the first page.
     */
    public SfxPanelController(View panelView)
    {
        centerView = panelView.findViewById(R.id.iv_effect_center);
        sfxButton1 = (SfxButton) panelView.findViewById(R.id.sfx_1);
        sfxButton2 = (SfxButton) panelView.findViewById(R.id.sfx_2);
        sfxButton3 = (SfxButton) panelView.findViewById(R.id.sfx_3);
        sfxButton4 = (SfxButton) panelView.findViewById(R.id.sfx_4);
        sfxButton5 = (SfxButton) panelView.findViewById(R.id.sfx_5);
        sfxButton6 = (SfxButton) panelView.findViewById(R.id.sfx_6);
        sfxButton7 = (SfxButton) panelView.findViewById(R.id.sfx_7);
        sfxButton8 = (SfxButton) panelView.findViewById(R.id.sfx_8);
        pagesView = (TextView) panelView.findViewById(R.id.sfx_pages);

        ResponsiveUiHelper.setIconSize(sfxButton1);
        ResponsiveUiHelper.setIconSize(sfxButton2);
        ResponsiveUiHelper.setIconSize(sfxButton3);
        ResponsiveUiHelper.setIconSize(sfxButton4);
        ResponsiveUiHelper.setIconSize(sfxButton5);
        ResponsiveUiHelper.setIconSize(sfxButton6);
        ResponsiveUiHelper.setIconSize(sfxButton7);
        ResponsiveUiHelper.setIconSize(sfxButton8);

        centerView.setOnClickListener(this);
        sfxButton1.setOnClickListener(this);
        sfxButton2.setOnClickListener(this);
        sfxButton3.setOnClickListener(this);
        sfxButton4.setOnClickListener(this);
        sfxButton5.setOnClickListener(this);
        sfxButton6.setOnClickListener(this);
        sfxButton7.setOnClickListener(this);
        sfxButton8.setOnClickListener(this);

        sfxButtons.add(sfxButton1);
        sfxButtons.add(sfxButton2);
        sfxButtons.add(sfxButton3);
        sfxButtons.add(sfxButton4);
        sfxButtons.add(sfxButton5);
        sfxButtons.add(sfxButton6);
        sfxButtons.add(sfxButton7);
        sfxButtons.add(sfxButton8);

        // With no packages, nextPage returns early and the buttons never get tags, so taps on them
        // do nothing.
        packages = AssetUtils.getPackages(AssetUtils.AssetType.VoiceSticker);
        nextPage();
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.iv_effect_center:
                nextPage();
                break;
            case R.id.sfx_1:
                sendSfx(sfxButton1);
                break;
            case R.id.sfx_2:
                sendSfx(sfxButton2);
                break;
            case R.id.sfx_3:
                sendSfx(sfxButton3);
                break;
            case R.id.sfx_4:
                sendSfx(sfxButton4);
                break;
            case R.id.sfx_5:
                sendSfx(sfxButton5);
                break;
            case R.id.sfx_6:
                sendSfx(sfxButton6);
                break;
            case R.id.sfx_7:
                sendSfx(sfxButton7);
                break;
            case R.id.sfx_8:
                sendSfx(sfxButton8);
                break;
        }
    }

    //--[end] OnClickListener----------------------------------------------------------------------------------------

    //--[begin] private implementation-------------------------------------------------------------------------------
    private void nextPage()
    {
        Log.debug("SfxPanelController", "toggleSFXPage");
        if (packages == null || packages.size() < 1)
            return;

        // Wraps the counter, shows it one-based, then advances it. Example with 3 packages:
        // pageIndex 2 shows "3/3" and becomes 3; the next call wraps 3 to 0 and shows "1/3".
        pageIndex %= packages.size();

        pagesView.setText((pageIndex + 1) + "/" + packages.size());
        fillPage(pageIndex++);
    }

    private void fillPage(int index)
    {
        Log.debug("SfxPanelController", "fillSFXPage " + index);
        if (packages == null || packages.size() < 1)
            return;

        IAssetPackage pkg = packages.get(index);

        // Any exception while filling a slot hides it and clears its tag, so sendSfx ignores a tap
        // on it. A hidden slot reappears only when a later page fills it without an error.
        for (int i = 0; i < sfxButtons.size(); i++)
        {
            SfxButton sfxButton = sfxButtons.get(i);

            try
            {
                ImageUtils.setTintedImage(pkg.getPreviewIconPath(i), sfxButton.getImageView(), placeholderResId);
                // Shows the spinner again for assets still downloading from an earlier visit to
                // this page.
                sfxButton.setLoading(isPending(pkg.getAssetId(i)));
                sfxButton.setTag(pkg.getAssetId(i));
                sfxButton.setVisibility(View.VISIBLE);
            }
            catch (Exception e)
            {
                sfxButton.setVisibility(View.GONE);
                sfxButton.setImage(null);
                sfxButton.setLoading(false);
                sfxButton.setTag(null);
            }
        }
    }

    private boolean isPending(String assetId)
    {
        for (AssetDownloadListener listener : pendingDownloads)
        {
            if (listener.assetId.equals(assetId))
                return true;
        }

        return false;
    }

    /**
     * Acts only when the tag holds an asset id and a call is in progress; otherwise the tap is
     * dropped.
     */
    private void sendSfx(SfxButton sfxButton)
    {
        Log.debug("SfxPanelController", "sendSFX");
        String assetId = (String) sfxButton.getTag();

        if (assetId == null)
            return;

        if (CallHelper.isCallInProgress())
        {
            // Skips the tap when AssetUtils reports that it already holds the asset. Otherwise the
            // listener is added to pendingDownloads before the download starts, so any callback
            // finds it already listed.
            if(isLoading(assetId))
                Log.debug("SfxPanelController", "SFX is loading , will not start again.");
            else
            {
                AssetDownloadListener listener = new AssetDownloadListener(this, assetId);
                pendingDownloads.add(listener);

                // The spinner is turned on only when downloadAsset returns false.
                if(!AssetUtils.downloadAsset(AssetUtils.AssetType.VoiceSticker, assetId, listener))
                    sfxButton.setLoading(true);
            }
        }
    }

    //--[end] private implementation------------------------------------------------------------------------------------

    private static class MHandler extends Handler
    {
        private WeakReference<SfxPanelController> controllerRef;

        public MHandler(SfxPanelController controller)
        {
            super();
            controllerRef = new WeakReference<>(controller);
        }

        @Override
        public void handleMessage(Message msg)
        {
            // The weak reference lets late messages be dropped once the controller has been
            // collected.
            SfxPanelController controller = controllerRef.get();
            if(controller == null)
                return;

            switch (MHandlerEnum.values()[msg.what])
            {
                case PROGRESS_FINISHED:
                {
                    // sfxButtons is null only after destroy.
                    if(controller.sfxButtons == null)
                    {
                        Log.error("SfxPanelController is released.");
                        msg.obj = null;
                        return;
                    }

                    // Find the button showing the loaded asset and play it.
                    AssetDownloadListener listener = (AssetDownloadListener) msg.obj;

                    // If the user has paged away and no button's tag matches the loaded asset id,
                    // nothing plays, but the listener is still removed below.
                    for(SfxButton sfxButton : controller.sfxButtons)
                    {
                        Object tag = sfxButton.getTag();
                        if(tag == null)
                            continue;

                        String assetId = (String) tag;

                        if(listener == null)
                        {
                            Log.wtf("AssetDownloadListener is null!!!");
                            continue;
                        }

                        if(listener.assetId.equals(assetId))
                        {
                            controller.playSfx(listener.localPath);
                            sfxButton.setLoading(false);
                            break;
                        }
                    }

                    // Removing the listener ends its pending state, so revisiting the page no
                    // longer shows a spinner for it.
                    controller.pendingDownloads.remove(listener);
                    break;
                }
                case PROGRESS_ERROR:
                {
                    String assetId = (String) msg.obj;
                    Log.verbose("SFX Panel", "Download Asset Error, ID:" + assetId);

                    for (SfxButton sfxButton : controller.sfxButtons)
                    {
                        Object tag = sfxButton.getTag();
                        if (tag == null)
                        {
                            continue;
                        }

                        String id = (String) tag;

                        // A null id matches no button, so no spinner changes.
                        if (assetId != null && assetId.equals(id))
                        {
                            sfxButton.setLoading(false);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Reloads the voice sticker packages, which the store may have changed while the panel was
     * out of sight, and shows the first page again. Does nothing after destroy.
     */
    public void checkPackagesValidation()
    {
        if (sfxButtons == null)
            return;

        packages = AssetUtils.getPackages(AssetUtils.AssetType.VoiceSticker);
        // Resetting to 0 makes nextPage show "1/n" again.
        pageIndex = 0;
        nextPage();
    }

    /**
     * Drops every view and list reference. Clearing the handler's queued messages and setting it
     * to null makes later listener callbacks skip posting, and the null sfxButtons makes
     * checkPackagesValidation do nothing.
     */
    public void destroy()
    {
        Log.debug("SfxPanelController", "onDestroy");

        centerView = null;

        if (packages != null)
        {
            packages.clear();
            packages = null;
        }

        if (sfxButtons != null)
        {
            for (SfxButton button : sfxButtons)
            {
                button.setImage(null);
            }
            sfxButtons.clear();
            sfxButtons = null;
        }

        sfxButton1 = null;
        sfxButton2 = null;
        sfxButton3 = null;
        sfxButton4 = null;
        sfxButton5 = null;
        sfxButton6 = null;
        sfxButton7 = null;
        sfxButton8 = null;
        pagesView = null;

        if (pendingDownloads != null)
        {
            pendingDownloads.clear();
            pendingDownloads = null;
        }

        if(handler != null)
        {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    public void playSfx(String fileName)
    {
        Log.debug("SfxPanelController", "Requesting play sfx for: " +fileName);

        // Both values are passed unchanged to every playback call.
        int PLAY_COUNT = 1;
        int PLAY_REPEAT_AUDIO_INTERVAL = 1;

        // Plays into the active call if it is talking; otherwise into every talking session of a
        // merged call. With neither, nothing plays.
        IM800CallSession activeCall = M800CallSessionManager.getInstance().getActiveCall();
        IM800MergedCallSession mergedCall = M800CallSessionManager.getInstance().getMergedCall();

        if ( activeCall != null && activeCall.getState() == IM800CallSession.State.Talking)
        {
            // Playback is started twice for each session, and the two calls differ only in the
            // boolean after the file name.
            activeCall.startFilePlayback(fileName, true, PLAY_COUNT, false, PLAY_REPEAT_AUDIO_INTERVAL);
            activeCall.startFilePlayback(fileName, false, PLAY_COUNT, false, PLAY_REPEAT_AUDIO_INTERVAL);
        }
        else if (mergedCall != null)
        {
            for(IM800CallSession session : mergedCall.getCallSessions())
            {
                if (session.getState() == IM800CallSession.State.Talking)
                {
                    session.startFilePlayback(fileName, true, PLAY_COUNT, false, PLAY_REPEAT_AUDIO_INTERVAL);
                    session.startFilePlayback(fileName, false, PLAY_COUNT, false, PLAY_REPEAT_AUDIO_INTERVAL);
                }
            }
        }
    }

    /**
     * True when AssetUtils.hasAsset reports the voice sticker as present; sendSfx uses this to
     * skip starting a new download.
     */
    public boolean isLoading(String assetId)
    {
        return AssetUtils.hasAsset(AssetUtils.AssetType.VoiceSticker, assetId);
    }
}
