/*
 * Copies each packaged archive listed under the "asset_content" assets into a temporary cache
 * folder and has ElvavoStorefrontManager import it into the "resources" asset folder. A version
 * number in PrefStore lets later calls skip the work, and it is written only when every asset both
 * copied and imported, so any failure makes the next call try again. Emoticon caches are reset
 * before a reinstall. Both entry points are static synchronized, so concurrent installs run one
 * after another.
 */
package com.elvavo.elvavo.utils.store;

import android.content.Context;
import android.content.res.AssetManager;

import com.elvavo.Log;
import com.elvavo.elvavo.im.emoticon.ElvavoEmoticonUtils;
import com.elvavo.elvavo.utils.FileUtil;
import com.elvavo.elvavo.utils.PrefStore;
import com.elvavo.store.ElvavoStorefrontManager;

import java.io.File;
import java.io.IOException;

public class ElvavoStoreDefaultPackageLoader {

    private ElvavoStoreDefaultPackageLoader() {}

    /**
     * Once this is above the version stored in PrefStore, the next non-forced call reinstalls
     * every default package.
     */
    private static final int DefaultPackageVersion = 101;

    public static synchronized void installDefaultPackages(Context context) {
        installDefaultPackages(context, false);
    }

    /**
     * With forceInstall true the version and folder check is skipped and all packages are
     * reinstalled.
     */
    public static synchronized void installDefaultPackages(Context context, boolean forceInstall) {
        assert (context != null);

        File resourceDir = FileUtil.getFile(FileUtil.FileType.Asset, "resources");
        // Skipping needs all three to hold; for example a stored 100 against 101, or an existing
        // but empty resources folder, leads to a full reinstall.
        if (!forceInstall &&
                PrefStore.getInt("com.elvavo.store.defaultpackage.version", 0) >= DefaultPackageVersion &&
                resourceDir.isDirectory() &&
                resourceDir.list().length > 0) {
            Log.debug("Default packages has been imported before.");
            return;
        }

        // Removed all cache of emoticons as we are going to re-install all packages
        ElvavoEmoticonUtils.reset();

        File tmpFolder = FileUtil.getFile(FileUtil.FileType.Cache, "default_asset");
        // An existing directory is reused, otherwise it is created; a null folder or a failed
        // mkdirs aborts before any import and leaves the version unrecorded.
        if (tmpFolder == null || ( !tmpFolder.isDirectory() && !tmpFolder.mkdirs())) {
            Log.error("Cannot get a temp folder for extracting default packages!");
            return;
        }

        AssetManager am = context.getAssets();
        String [] assetList;

        try {
            assetList = am.list("asset_content");
        } catch (IOException e) {
            Log.error("Error on listing asset files!", e);
            return;
        }

        boolean allSuccess = true;
        // Walks the asset names from last to first; a failure on one asset clears allSuccess but
        // does not stop the rest.
        for (int i=assetList.length-1; i>=0; i--) {
            String filename = assetList[i];
            File packageImportFile = new File(tmpFolder, filename);

            // A failed copy deletes its partial file; a failed import leaves the copied file in
            // the temp folder.
            if (FileUtil.copyAsset("asset_content" + File.separator + filename, packageImportFile)) {
                if (!ElvavoStorefrontManager.importDefaultPackage(filename, packageImportFile, resourceDir)) {
                    allSuccess = false;
                }
            } else {
                allSuccess = false;
                packageImportFile.delete();
            }
        }

        // The temp folder is deleted and the version saved only on full success.
        if (allSuccess) {
            tmpFolder.delete();
            PrefStore.putInt("com.elvavo.store.defaultpackage.version", DefaultPackageVersion);
        }
    }
}
