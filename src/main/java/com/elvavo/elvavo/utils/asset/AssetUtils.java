package com.elvavo.elvavo.utils.asset;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.elvavo.Log;
import com.elvavo.asset.ElvavoAssetManager;
import com.elvavo.asset.dto.IAssetPackage;
import com.elvavo.database.DBStoreItemAsset;
import com.elvavo.database.DBStoreItemPackage;
import com.elvavo.database.DBStorePackageAssetRelationship;
import com.elvavo.database.DBStoreTransaction;
import com.elvavo.database.ElvavoDB;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.elvavo.im.emoticon.ElvavoEmoticonUtils;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.elvavo.utils.FileUtil;
import com.elvavo.elvavo.utils.store.ElvavoStoreDefaultPackageLoader;
import com.elvavo.filetransfer.ProgressListener;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Store assets: the installed packages, and the assets of a package (stickers, animations,
 * voice stickers, chat themes), each downloaded once into its own folder under the asset
 * directory's "resources" folder and recorded on its asset row.
 */
public class AssetUtils {

    private static final String TAG = "AssetUtils";

    private static final String EDGE_INCLUDES = "edge_includes";

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The category of an asset, as the store and the package manifests name it.
     */
    public enum AssetType {
        Sticker("sticker", Sticker.class),
        Animation("animation", Asset.class),
        VoiceSticker("voice_sticker", VoiceSticker.class),
        Theme("theme", Theme.class);

        private final String category;
        private final Class<? extends Asset> assetClass;

        AssetType(String category, Class<? extends Asset> assetClass) {
            this.category = category;
            this.assetClass = assetClass;
        }

        @Override
        public String toString() {
            return category;
        }
    }

    /**
     * Installs the packages bundled with the app and the files the animations include.
     */
    public static void initAssets(Context context) {
        ElvavoStoreDefaultPackageLoader.installDefaultPackages(context);
        extractEdgeIncludes();
    }

    /**
     * Copies the scripts that the animation pages include from the app's assets, once.
     */
    public static synchronized void extractEdgeIncludes() {
        File includesDir = FileUtil.getFile(FileUtil.FileType.Asset, EDGE_INCLUDES);
        if (includesDir == null) {
            Log.error(TAG, "No asset directory for " + EDGE_INCLUDES);
            return;
        }
        String[] names;
        try {
            names = ApplicationClass.getInstance().getAssets().list(EDGE_INCLUDES);
        } catch (IOException e) {
            Log.error(TAG, "Cannot list " + EDGE_INCLUDES, e);
            return;
        }
        if (names == null || names.length == 0) {
            return;
        }
        if (!includesDir.isDirectory() && !includesDir.mkdirs()) {
            Log.error(TAG, "Cannot create " + includesDir);
            return;
        }
        for (String name : names) {
            File target = new File(includesDir, name);
            if (!target.isFile()) {
                FileUtil.copyAsset(EDGE_INCLUDES + File.separator + name, target);
            }
        }
    }

    public static IAssetPackage getPackage(String packageId) {
        return ElvavoAssetManager.getInstance().getPackage(packageId);
    }

    public static List<IAssetPackage> getPackages(AssetType type) {
        return ElvavoAssetManager.getInstance().listPackages(type.toString());
    }

    public static List<IAssetPackage> getPackagesForCategory(String category) {
        return ElvavoAssetManager.getInstance().listPackages(category);
    }

    /**
     * The drawable bundled for a default package or item, named after its id; -1 when there is
     * none.
     */
    public static int getDefaultDrawableId(Context context, String itemId) {
        if (context == null || itemId == null) {
            return -1;
        }
        String name = itemId.toLowerCase(Locale.US).replaceAll("[^a-z0-9_]", "_");
        int resId = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        return resId != 0 ? resId : -1;
    }

    /**
     * Downloads and installs the package a store transaction bought.
     */
    public static void downloadTransactionAssets(DBStoreTransaction transaction, ProgressListener listener) {
        ApplicationClass.getInstance().getStorefrontManager().downloadPackage(transaction.getTransactionId(), null,
                getResourceDirectory(), listener);
    }

    /**
     * Gets the asset to the listener, downloading it first when needed.
     *
     * @return true when the asset was already there and has been handed to the listener; false
     * when a download has started
     */
    public static boolean downloadAsset(AssetType type, String assetId, IAssetDownloadListener<? extends Asset> listener) {
        return ElvavoAssetManager.getInstance().fetchAsset(type.toString(), assetId, getResourceDirectory(),
                new AssetProgressListener(type, assetId, listener), false);
    }

    /**
     * Gets the chat theme to the listener, downloading it first when needed.
     */
    public static boolean downloadTheme(String themeId, IAssetDownloadListener<Theme> listener) {
        return downloadAsset(AssetType.Theme, themeId, listener);
    }

    /**
     * The listener of the download of the asset now running, if it is of the given class.
     */
    public static <L extends IAssetDownloadListener<?>> L getDownloadListener(AssetType type, String assetId, Class<L> listenerClass) {
        ProgressListener progressListener = ElvavoAssetManager.getInstance().getProgressListener(type.toString(), assetId);
        if (progressListener instanceof AssetProgressListener) {
            IAssetDownloadListener<?> listener = ((AssetProgressListener) progressListener).listener;
            if (listenerClass.isInstance(listener)) {
                return listenerClass.cast(listener);
            }
        }
        return null;
    }

    /**
     * True while the asset is being downloaded.
     */
    public static boolean hasAsset(AssetType type, String assetId) {
        return ElvavoAssetManager.getInstance().hasAsset(type.toString(), assetId);
    }

    public static void deleteTheme(String themeId) {
        ManagedObjectContext context = new ManagedObjectContext();
        DBStoreItemAsset asset = ManagedObjectFactory.StoreAssetManagement.findStoreItemAsset(AssetType.Theme.toString(),
                themeId, context, false);
        if (asset != null) {
            File folder = asset.getFile(true);
            asset.setFile(null);
            context.save();
            FileUtil.deleteRecursively2(folder);
        }
        FileUtil.deleteRecursively2(new File(getResourceDirectory(), themeId));
    }

    /**
     * Deletes every downloaded asset and package with their records; the bundled packages are
     * installed again on next use.
     */
    public static void deleteAllAssets() {
        FileUtil.deleteRecursively2(getResourceDirectory());
        DBStoreItemPackage.recreate(ElvavoDB.getDatabase());
        DBStorePackageAssetRelationship.recreate(ElvavoDB.getDatabase());
        DBStoreItemAsset.recreate(ElvavoDB.getDatabase());
        ElvavoEmoticonUtils.reset();
    }

    private static File getResourceDirectory() {
        return FileUtil.getFile(FileUtil.FileType.Asset, "resources");
    }

    /**
     * Turns the download of an asset into the asset listener's calls, on the main thread.
     */
    private static class AssetProgressListener implements ProgressListener {

        private final AssetType type;
        private final String assetId;
        private final IAssetDownloadListener<? extends Asset> listener;

        AssetProgressListener(AssetType type, String assetId, IAssetDownloadListener<? extends Asset> listener) {
            this.type = type;
            this.assetId = assetId;
            this.listener = listener;
        }

        @Override
        public void onStarted(final String path, final long contentSize) {
            if (listener != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFileProgress(path, contentSize);
                    }
                });
            }
        }

        @Override
        public void onProgress(final long totalBytes) {
            if (listener != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDownloadProgress(totalBytes);
                    }
                });
            }
        }

        /**
         * The asset data manager ends a fetch here, with the unpacked folder as the detail.
         */
        @Override
        public void onFailed(final int errorCode, String errorMessage, String detail) {
            final Asset asset = detail == null ? null : loadAsset(new File(detail));
            if (listener != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    @SuppressWarnings("unchecked")
                    public void run() {
                        if (asset != null) {
                            ((IAssetDownloadListener<Asset>) listener).onAssetLoaded(asset);
                        } else {
                            listener.onError(errorCode, assetId);
                        }
                    }
                });
            }
        }

        @Override
        public void onError(final int errorCode, String errorMessage) {
            Log.error(TAG, "Download of " + type + " " + assetId + " failed: " + errorCode + " " + errorMessage);
            if (listener != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError(errorCode, assetId);
                    }
                });
            }
        }

        private Asset loadAsset(File folder) {
            if (!folder.isDirectory()) {
                return null;
            }
            DBStoreItemAsset row = ManagedObjectFactory.StoreAssetManagement.findStoreItemAsset(type.toString(), assetId,
                    new ManagedObjectContext(), false);
            try {
                Asset asset = type.assetClass.newInstance();
                asset.load(assetId, folder, row == null ? null : row.getImagePath());
                return asset;
            } catch (Exception e) {
                Log.error(TAG, "Cannot create " + type.assetClass, e);
                return null;
            }
        }
    }
}
