/*
 * Base for purchase callbacks from a store detail screen: it holds the screen weakly and drops the
 * result if the screen is gone. Otherwise it hides the progress dialog and hands the outcome to
 * handlePurchaseResult. The final onPurchaseFinished fixes that order, so subclasses decide only
 * how to react.
 */
package com.elvavo.elvavo.store.fragment;

import com.elvavo.Log;
import com.elvavo.store.ElvavoStorefrontManager;

import java.lang.ref.WeakReference;

abstract class StoreFragmentPurchaseFinishedListener implements ElvavoStorefrontManager.OnPurchaseFinishedListener {
    protected final  WeakReference<StoreDetailFragmentBase> baseRef;

    public StoreFragmentPurchaseFinishedListener(StoreDetailFragmentBase base) {
        this.baseRef = new WeakReference<StoreDetailFragmentBase>(base);
    }

    public abstract void handlePurchaseResult(boolean ifAlreadyBought, Boolean result, String message);

    @Override
    public final void onPurchaseFinished(Boolean result, String message, String orderId) {
        StoreDetailFragmentBase base = baseRef.get();
        if (base == null) {
            Log.verbose("StoreDetailFragmentBase has been released.");
            return;
        }

        Log.verbose("StoreFragmentPurchaseFinishedListener buy " + result + "-" + message + ":" + orderId);
        base.hideProgressDialog();
        // The orderId argument is what gets compared with the already-bought text.
        handlePurchaseResult(isAlreadyBoughtMessage(orderId), result, message);
    }

    /**
     * Case-insensitive match on the exact phrase; null gives false.
     */
    public static boolean isAlreadyBoughtMessage(String message){
        return "The item is already bought for the beneficiary.".equalsIgnoreCase(message);
    }
}
