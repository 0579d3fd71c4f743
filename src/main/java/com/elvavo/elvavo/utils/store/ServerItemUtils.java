/*
 * Static helpers that answer questions about a store ServerItem by its identifier. Purchase and
 * stored state come from database records read through a new ManagedObjectContext on each call,
 * while download state and cancelling go to the storefront manager held by ApplicationClass. An
 * item counts as downloading exactly while that manager returns a progress listener for its
 * identifier.
 */
package com.elvavo.elvavo.utils.store;

import com.elvavo.Log;
import com.elvavo.channel.packet.store.dto.ServerItem;
import com.elvavo.database.DBStoreItemPackage;
import com.elvavo.database.DBStoreTransaction;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.filetransfer.ProgressListener;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.store.ElvavoStorefrontManager;

public class ServerItemUtils {

    /**
     * A null item gives false; otherwise true only when a transaction exists for the identifier
     * and it reports being claimed.
     */
    public static boolean hasCompletedTransaction(ServerItem item) {
        if (item == null) {
            return false;
        }

        ManagedObjectContext moc  = new ManagedObjectContext();
        DBStoreTransaction transaction;
        boolean completed = false;

        transaction = ManagedObjectFactory.StoreTransaction.getTransaction(item.getIdentifier(), moc);

        if (transaction != null && transaction.isClaimed()) {
            completed = true;
        }
        return completed;
    }

    public static boolean isDownloading(ServerItem item) {
        return getProgressListener(item) != null;
    }

    /**
     * The item must be non-null, since its identifier is read without a check; it counts as stored
     * if its transaction says it was downloaded before or a package record is found, either one
     * being enough.
     */
    public static boolean isItemStored(ServerItem item) {
        ManagedObjectContext moc = new ManagedObjectContext();
        DBStoreTransaction transaction =  ManagedObjectFactory.StoreTransaction.getTransaction(item.getIdentifier(), moc);
        boolean isPreviouslyDownloaded = transaction != null && transaction.isDownloadAlready();

        DBStoreItemPackage storeItemPackage = ManagedObjectFactory.StoreAssetManagement.findStoreItemPackage(item.getIdentifier(), moc, false);

        return isPreviouslyDownloaded || storeItemPackage != null;
    }

    /**
     * A null item or a missing storefront manager makes this a no-op.
     */
    public static void cancelItem(ServerItem item) {
        if (item == null) {
            return;
        }
        ElvavoStorefrontManager storefrontManager = ApplicationClass.getInstance().getStorefrontManager();
        if (storefrontManager != null) {
            storefrontManager.cancelDownload(item.getIdentifier());
        }
    }

    /**
     * Returns null, with a log line, for a null item or a missing storefront manager; otherwise
     * returns whatever listener the manager holds for the identifier, which is null when none is
     * registered.
     */
    public static ProgressListener getProgressListener(ServerItem item) {
        if (item == null) {
            Log.error("Provided an null item!!!");
            return null;
        }
        ElvavoStorefrontManager storefrontManager = ApplicationClass.getInstance().getStorefrontManager();
        if (storefrontManager == null) {
            Log.warn("storefrontManager is null.");
            return null;
        }
        return storefrontManager.getDownloadListener(item.getIdentifier());

    }
}
