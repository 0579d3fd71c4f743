/*
 * Manages installed asset packages as database records plus extracted files. installPackage unzips
 * a content zip, then extractPackage validates its manifest.json and icons and writes the package
 * record and one asset record per resource in a single managed context; a failed extraction
 * removes the folder again. listPackages and getPackage wrap records as ElvavoAssetPackage and
 * delete any package found without assets. deletePackage removes the records and then the files
 * and folders they pointed to, and reorderPackages rewrites the stored order from list position.
 */
package com.elvavo.asset.utils;

import com.google.common.collect.Lists;
import com.elvavo.Log;
import com.elvavo.asset.dto.IAssetPackage;
import com.elvavo.asset.dto.ElvavoAssetPackage;
import com.elvavo.asset.dto.ElvavoAssetPackageJson;
import com.elvavo.database.DBStoreItemAsset;
import com.elvavo.database.DBStoreItemPackage;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.json.ElvavoJson;
import com.elvavo.utils.ElvavoFileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

public class ElvavoAssetPackageManager implements IAssetPackageManager {
    private static final String TAG = ElvavoAssetPackageManager.class.getSimpleName();

    @Override
    public List<IAssetPackage> listPackages(final String type) {
        final List<IAssetPackage> packageList = Lists.newArrayList();

        final ManagedObjectContext context = new ManagedObjectContext();
        // A package for which toPackage returns null, because it has a null item id or no assets,
        // is left out of the result.
        final List<DBStoreItemPackage> itemPackageList = ManagedObjectFactory.StoreAssetManagement.listPackagesByCategory(type, context);

        for (final DBStoreItemPackage itemPackage : itemPackageList) {
            final IAssetPackage assetPackage = toPackage(itemPackage);

            if (assetPackage != null) {
                packageList.add(assetPackage);
            }
        }

        return packageList;
    }

    @Override
    public IAssetPackage getPackage(final String packageId) {
        if (packageId == null) {
            return null;
        } else {
            final ManagedObjectContext managedObjectContext = new ManagedObjectContext();
            // A missing record returns null. Otherwise the record goes through toPackage and may
            // itself be deleted if it has no assets.
            final DBStoreItemPackage dbStoreItemPackage = ManagedObjectFactory.StoreAssetManagement.findStoreItemPackage(packageId, managedObjectContext, false);

            return dbStoreItemPackage == null ? null : toPackage(dbStoreItemPackage);
        }
    }

    private IAssetPackage toPackage(final DBStoreItemPackage itemPackage) {
        final String packageId = itemPackage.getItemId();

        if (packageId == null) {
            Log.wtf("Got a store package with item id null!!! " + itemPackage);
        } else {
            final List<DBStoreItemAsset> itemAssetList = ManagedObjectFactory.StoreAssetManagement.listPackageAssets(packageId);

            // A package with no asset records is deleted as a side effect of listing or fetching
            // it, and null is returned.
            if (itemAssetList.isEmpty()) {
                deletePackage(packageId);
            } else {
                return new ElvavoAssetPackage(itemPackage, itemAssetList);
            }
        }

        return null;
    }

    @Override
    public boolean installPackage(String packageId, File contentZipFile, File destFolder, boolean isDefault, Map<String, String> packageNameMap, String iconUri) {
        if (ElvavoFileUtil.unzipFile(contentZipFile, destFolder, 5)) {
            final boolean extractResult = extractPackage(packageId, destFolder, isDefault, packageNameMap, iconUri);

            // A failed extraction deletes the whole destFolder; a failed unzip only logs and
            // leaves destFolder as it is.
            if (!extractResult) {
                ElvavoFileUtil.deleteRecursively(destFolder);
            }

            return extractResult;
        } else {
            Log.error("Failed to unzip : " + contentZipFile.getAbsolutePath());
            return false;
        }
    }

    /**
     * The folder and manifest must exist, and the manifest must name an icon, a type and a
     * non-empty resource list. Each icon must resolve inside the folder and be a file. Any failed
     * check returns false before managedObjectContext.save() is reached.
     */
    private boolean extractPackage(final String itemId, final File extractFolder, final boolean isDefault, final Map<String, String> packageNameMap, final String iconUri) {
        if (extractFolder.isDirectory() == false) {
            Log.error(TAG, "extractFolder is not a directory! : " + extractFolder.getAbsolutePath());
            return false;
        }

        final File manifestJsonFile = new File(extractFolder, "manifest.json");
        if (manifestJsonFile.isFile() == false) {
            Log.error(TAG, "manifestJsonFile is not a file! : " + manifestJsonFile.getAbsolutePath());
            return false;
        }

        final ElvavoAssetPackageJson json = readManifest(manifestJsonFile);
        // The manifest is deleted right after reading, whether or not parsing succeeded, so it is
        // gone from the folder even when extraction fails.
        final boolean jsonDelResult = manifestJsonFile.delete();
        Log.debug(TAG, "json deletion success ? " + jsonDelResult);
        Log.debug(TAG, "json: " + json);

        if (json == null) {
            Log.error(TAG, "ElvavoAssetPackageJson is null!");
            return false;
        }

        // A mismatch is only logged; the package record below is keyed by the manifest's product
        // id, not by itemId.
        if (itemId.equals(json.getProductId()) == false) {
            Log.debug(TAG, "itemId not equal to product id");
        }

        if (json.getIcon() == null) {
            Log.debug(TAG, "itemIcon is null");
        }

        final List<Map<String, String>> assetResourceList = json.getResources();

        if (assetResourceList == null) {
            Log.debug(TAG, "assetResourceList is null");
        } else if (assetResourceList.isEmpty()) {
            Log.debug("assetResourceList is empty");
        }

        final String packageIcon = json.getIcon();
        final String type = json.getType();

        if (packageIcon == null || type == null || assetResourceList == null || assetResourceList.isEmpty()) {
            Log.error(TAG, "parseAssetContent some of the value is missing or incorrect in the content zip.");
            return false;
        }

        final File packageIconFile;

        // An empty icon string is accepted and leaves the tab icon path null; a non-empty one must
        // pass both checks.
        if (packageIcon.length() == 0) {
            packageIconFile = null;
        } else {
            packageIconFile = new File(extractFolder, packageIcon);
            // Rejects icon paths such as "../icon.png" that canonically resolve outside
            // extractFolder.
            if (isInFolder(extractFolder, packageIconFile) == false) {
                Log.error("packageIcon is outside the extract folder! : " + packageIcon);
                return false;
            }
            if (packageIconFile.isFile() == false) {
                Log.error("packageIcon is not a file! : " + packageIconFile.getAbsolutePath());
                return false;
            }
        }

        final ManagedObjectContext managedObjectContext = new ManagedObjectContext();
        final DBStoreItemPackage dbStoreItemPackage = ManagedObjectFactory.StoreAssetManagement.findStoreItemPackage(json.getProductId(), managedObjectContext, true);

        if (dbStoreItemPackage == null) {
            Log.error(TAG, "DBStoreItemPackage is null!");
            return false;
        }

        dbStoreItemPackage.setCategoryId(type);
        dbStoreItemPackage.setTabIconPath(packageIconFile == null ? null : packageIconFile.getAbsolutePath());
        dbStoreItemPackage.setTypeFlag(isDefault);

        // Caller-supplied names replace the manifest's localized names entirely rather than being
        // merged.
        if (packageNameMap == null) {
            dbStoreItemPackage.setNames(json.getLocalizedName());
        } else {
            dbStoreItemPackage.setNames(packageNameMap);
        }

        // Every install resets the order to 0; reorderPackages assigns list positions later.
        dbStoreItemPackage.setPackageOrder(0);

        // A null iconUri keeps whatever icon URI the record already has.
        if (iconUri != null) {
            dbStoreItemPackage.setPackageIconUri(iconUri);
        }

        final List<String> assetIdList = Lists.newArrayList();

        for (final Map<String, String> assetJson : assetResourceList) {
            // Each resource map gives the asset id under "resource" and its icon under "image"; a
            // missing image aborts the whole install.
            final String assetId = assetJson.get("resource");
            final String assetIconPath = assetJson.get("image");

            if (assetIconPath == null) {
                Log.error("assetIconPath is null for asset : " + assetId);
                return false;
            }
            final File assetIconFile = new File(extractFolder, assetIconPath);
            if (isInFolder(extractFolder, assetIconFile) == false) {
                Log.error("assetIconFile is outside the extract folder! : " + assetIconPath);
                return false;
            }
            if (assetIconFile.isFile() == false) {
                Log.error("assetIconFile is not a file! : " + assetIconFile.getAbsolutePath());
                return false;
            }

            // The record is found by the manifest type and the asset id, not by the package.
            DBStoreItemAsset dbStoreItemAsset = ManagedObjectFactory.StoreAssetManagement.findStoreItemAsset(type, assetId, managedObjectContext, true);

            if (dbStoreItemAsset == null) {
                Log.error(TAG, "DBStoreItemAsset is null!");
                return false;
            } else if (dbStoreItemAsset.getImagePath() == null) {
                dbStoreItemAsset.setImagePath(assetIconFile.getAbsolutePath());
            } else {
                final String assetTabIconPath = dbStoreItemAsset.getImagePath();
                final File oldAsset = new File(assetTabIconPath);

                // If the stored icon file is gone, the new one replaces it. If the stored file
                // still exists at a different path, the freshly extracted icon is deleted and the
                // stored one is kept. For example, if /old/a.png exists, /new/a.png is deleted.
                if (oldAsset.isFile() == false) {
                    dbStoreItemAsset.setImagePath(assetIconFile.getAbsolutePath());
                } else if (assetTabIconPath.equals(assetIconFile.getAbsolutePath()) == false) {
                    final boolean assetIsDelResult = assetIconFile.delete();
                    Log.debug(TAG, "assetIconFile deletion result : " + assetIsDelResult);
                }
            }

            assetIdList.add(assetId);
        }


        // Links the package record to the collected asset ids, in manifest order, before the
        // single save, whose result becomes the method's result.
        ManagedObjectFactory.StoreAssetManagement.saveStorePackageAssets(dbStoreItemPackage, assetIdList, managedObjectContext);

        return managedObjectContext.save();
    }

    @Override
    public boolean deletePackage(String packageId) {
        boolean deleteResult = true;
        // Records are deleted first, returning the file paths to remove; null entries are skipped.
        final List<String> deleteList = ManagedObjectFactory.StoreAssetManagement.deletePackageAndAssets(packageId);

        File packageFolderFile = null;

        for (final String packageFilePath : deleteList) {
            if (packageFilePath == null) {
                continue;
            }

            final File packageFile = new File(packageFilePath);
            final File parentFolderFile = packageFile.getParentFile();

            final boolean packageFileDelResult = packageFile.delete();
            deleteResult &= packageFileDelResult;

            // A folder is removed when the parent changes between consecutive paths, so paths in
            // one folder need to be adjacent. For example, /p/a.png, /p/b.png, /q/c.png deletes a
            // and b, deletes /p when c arrives, and deletes /q after the loop. File.delete removes
            // a folder only when it is empty.
            if (packageFolderFile != null && packageFolderFile.equals(parentFolderFile) == false) {
                final boolean previewFolderDelResult = packageFolderFile.delete();
                deleteResult &= previewFolderDelResult;
            }

            packageFolderFile = parentFolderFile;
        }

        // The method returns true whenever at least one non-null path was processed and false
        // otherwise; the combined deletion result is only logged.
        if (packageFolderFile != null) {
            final boolean fileDeletionResult = packageFolderFile.delete();
            deleteResult &= fileDeletionResult;
            Log.debug(TAG, "deleteAssetPackage result is " + deleteResult);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean reorderPackages(final List<IAssetPackage> assetPackageList) {
        // A null or empty list returns false without touching the database.
        if (assetPackageList == null || assetPackageList.isEmpty()) {
            return false;
        }

        final ManagedObjectContext context = new ManagedObjectContext();

        for (int i = 0; i < assetPackageList.size(); i++) {
            final IAssetPackage assetPackage = assetPackageList.get(i);

            if (assetPackage instanceof ElvavoAssetPackage) {
                final DBStoreItemPackage dbStoreItemPackage = ((ElvavoAssetPackage) assetPackage).getDbStoreItemPackage();

                // Order is the 0-based list position. Any package that is not a ElvavoAssetPackage
                // aborts with false before saving.
                dbStoreItemPackage.setPackageOrder(i);
                // Each record is registered with this context, so the one save below covers every
                // new order.
                context.register(dbStoreItemPackage);
            } else {
                Log.error("Unsupported package type pass to reorder! " + assetPackage.getClass());
                // Records before this entry already carry their new order in memory, but the
                // context is not saved.
                return false;
            }
        }

        return context.save();
    }

    private static boolean isInFolder(final File folder, final File file) {
        try {
            final String folderPath = folder.getCanonicalPath();
            // The same containment test as ElvavoAssetPackagePreviews, except that a path that
            // cannot be resolved counts as outside instead of throwing.
            final String prefix = folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator;
            return file.getCanonicalPath().startsWith(prefix);
        } catch (IOException e) {
            Log.warn(TAG, "Resolve path Failed", e);
            return false;
        }
    }

    private ElvavoAssetPackageJson readManifest(final File manifestJsonFile) {
        if (manifestJsonFile.isFile() == false) {
            Log.error("manifestJsonFile is not a file! : " + manifestJsonFile.getAbsolutePath());
            return null;
        }
        InputStream fis = null;
        try {
            fis = new FileInputStream(manifestJsonFile);
            // The whole file is read in one call into a buffer sized by available(), and the bytes
            // become a String in the platform default charset.
            byte[] buffer = new byte[fis.available()];
            int numberOfReadBytes = fis.read(buffer);
            fis.close();
            // A read of zero bytes yields an empty string. Any exception from reading or parsing
            // is logged and returns null, which extractPackage treats as a failed install.
            final String jsonString = numberOfReadBytes <= 0 ? "" : (new String(buffer));
            return ElvavoJson.objectMapperWithNonNull().readValue(jsonString, ElvavoAssetPackageJson.class);
        } catch (Exception e) {
            Log.warn(TAG, "Read \"manifest.json\" Failed", e);
            return null;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    Log.warn(TAG, "Close \"manifest.json\" Failed", e);
                }
            }
        }
    }
}
