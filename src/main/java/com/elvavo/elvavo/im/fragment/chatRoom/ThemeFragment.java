/*
 * Lets chat room fragments download a room theme and be told when it arrives. Listeners are kept
 * in a static map keyed by asset id, so every fragment registered for an asset is notified by
 * whichever fragment started the download. loadTheme starts at most one download per room and
 * asset id, and its callbacks fan the result out to the registered listeners. Each listener holds
 * its fragment weakly, stores the theme on success, and calls onThemeUpdated only while the
 * fragment is added.
 */
package com.elvavo.elvavo.im.fragment.chatRoom;

import com.elvavo.Log;
import com.elvavo.elvavo.ui.fragmentbase.ElvavoFragmentBase;
import com.elvavo.elvavo.utils.asset.AssetUtils;
import com.elvavo.elvavo.utils.asset.IAssetDownloadListener;
import com.elvavo.elvavo.utils.asset.Theme;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fragment that loads a chat room theme asset and gets notified when it is ready.
 */
public abstract class ThemeFragment extends ElvavoFragmentBase
{
    private static final String logTag = ThemeFragment.class.getSimpleName();

    //listeners waiting for a theme asset, by asset id
    private static final Map<String, List<ThemeListener>> listenersByAsset = new ConcurrentHashMap<>();

    //downloads already in progress, so the same one is not started twice
    private static final List<String> loadingAssets = new ArrayList<>();

    /**
     * One listener per fragment, so register and unregister act on the same object; registering
     * twice adds it twice and unregistering removes one copy.
     */
    private ThemeListener listener = new ThemeListener(this);

    private Theme theme = null;

    protected final void registerListener(String assetId)
    {
        if (assetId != null) {
            List<ThemeListener> listeners = listenersByAsset.get(assetId);
            if (listeners == null) {
                listeners = new ArrayList<>();
                listenersByAsset.put(assetId, listeners);
            }
            listeners.add(listener);
        }
    }

    protected final void unregisterListener(String assetId)
    {
        if (assetId != null) {
            List<ThemeListener> listeners = listenersByAsset.get(assetId);
            if (listeners != null) {
                listeners.remove(listener);
            }
        }
    }

    /**
     * Returns false when the same room and asset are already loading or when assetId is null;
     * otherwise it returns what downloadTheme returns.
     */
    protected boolean loadTheme(String room, final String assetId)
    {
        //do not reload when there is already one running progress
        final String key = room + assetId;
        if (loadingAssets.contains(key)) return false;
        loadingAssets.add(key);
        // The download is requested for the room, while the listeners notified on completion are
        // those registered under assetId.
        return assetId != null &&
            AssetUtils.downloadTheme(room, new IAssetDownloadListener<Theme>()
            {
                @Override
                public void onAssetLoaded(Theme asset)
                {
                    // The key is cleared on both success and error, so loadTheme can start again
                    // afterwards.
                    loadingAssets.remove(key);
                    List<ThemeListener> listeners = listenersByAsset.get(assetId);
                    if (listeners != null) {
                        for (ThemeListener listener : listeners) {
                            listener.onAssetLoaded(asset);
                        }
                    }
                }

                @Override
                public void onError(int requestId, String failedAssetId)
                {
                    loadingAssets.remove(key);
                    List<ThemeListener> listeners = listenersByAsset.get(assetId);
                    if (listeners != null) {
                        for (ThemeListener listener : listeners) {
                            listener.onError(requestId, failedAssetId);
                        }
                    }
                }

                @Override
                public void onDownloadProgress(long l)
                {
                }

                @Override
                public void onFileProgress(String s, long l)
                {
                }
            });
    }

    protected Theme getTheme()
    {
        return theme;
    }

    protected abstract void onThemeUpdated();

    protected static class ThemeListener implements IAssetDownloadListener<Theme>
    {
        public final WeakReference<ThemeFragment> fragmentRef;

        public ThemeListener(ThemeFragment inChatRoomFragment)
        {
            fragmentRef = new WeakReference<>(inChatRoomFragment);
        }

        @Override
        public void onAssetLoaded(Theme asset)
        {
            Log.debug(logTag, "transferFinished");

            ThemeFragment fragment = fragmentRef.get();
            if (fragment == null) {
                Log.verbose(logTag, "ChatRoomFragment has been released");
                return;
            }

            // The theme is kept even when the fragment is not added, so getTheme returns it once
            // the fragment is back.
            fragment.theme = asset;

            if (!fragment.isAdded()) return;

            // Rebuilds the options menu so it reflects the new theme, then lets the subclass apply
            // it.
            fragment.getActivity().invalidateOptionsMenu();
            fragment.onThemeUpdated();
        }

        @Override
        public void onError(int requestId, String assetId)
        {
            Log.error(logTag, "transferFailed assetId=" + assetId);

            ThemeFragment fragment = fragmentRef.get();
            if (fragment == null) {
                Log.verbose(logTag, "ChatRoomFragment has been released");
                return;
            }

            if (!fragment.isAdded()) return;

            // The theme is left unchanged on error; onThemeUpdated still runs so the subclass can
            // react.
            fragment.onThemeUpdated();
        }

        @Override
        public void onDownloadProgress(long l)
        {
        }

        @Override
        public void onFileProgress(String s, long l)
        {
        }
    }
}
