/*
 * Re-sends a stored purchase transaction when it is in the Paid state, as a channel task. run()
 * reads the transaction's state and id and takes the storefront manager singleton. It sets up the
 * Google Play store asynchronously, and only when that setup succeeds does it issue a purchase for
 * an item built from the transaction's item id. Any other state, a missing manager or a failed
 * setup is logged and the task ends without retrying.
 */
package com.elvavo.store;

import com.elvavo.Log;
import com.elvavo.NewLog;
import com.elvavo.channel.packet.store.dto.ServerItem;
import com.elvavo.connect.task.ElvavoChannelTask;
import com.elvavo.database.DBStoreTransaction;
import com.elvavo.store.dto.IabResult;
import com.elvavo.store.utils.IInAppBillingHelper;

public class ElvavoStoreClaimTransactionTask implements ElvavoChannelTask {
    private final DBStoreTransaction mFailedTransaction;

    public ElvavoStoreClaimTransactionTask(DBStoreTransaction failedTransaction) {
        this.mFailedTransaction = failedTransaction;
    }

    @Override
    public void run() {
        NewLog.d("method_only");
        final DBStoreTransaction.TransactionState state = mFailedTransaction.getTransactionState();
        final String transactionId = mFailedTransaction.getTransactionId();

        // Only Paid transactions are re-sent; every other state falls to the else branch and is
        // only logged.
        if (state == DBStoreTransaction.TransactionState.Paid) {
            Log.d("Resend paid transaction" + transactionId);
            final ElvavoStorefrontManager storefrontManager = ElvavoStorefrontManager.getInstance();
            if (storefrontManager == null) {
                Log.d("Skip. storefrontManager is not ready. " + transactionId);
            } else {
                // Setup completes through the listener, so run() can return before the purchase is
                // issued; the purchase step runs wherever the helper delivers onSetupFinished.
                storefrontManager.setupStore(StoreType.GooglePlay, new IInAppBillingHelper.OnIabSetupFinishedListener() {
                    @Override
                    public void onSetupFinished(IabResult result) {
                        if (result.isSuccess()) {
                            // The item carries only the stored item id and a fixed price string,
                            // and purchaseItem receives null for both of its other arguments.
                            final ServerItem mockPurchaseItem = new ServerItem();
                            mockPurchaseItem.setIdentifier(mFailedTransaction.getItemId());
                            mockPurchaseItem.setPrice("$1");
                            storefrontManager.purchaseItem(mockPurchaseItem, null, null);
                        } else {
                            Log.d("Skip. storefrontManager is not ready. " + transactionId);
                        }
                    }
                });
            }
        } else {
            Log.d("Skip. Transaction " + transactionId + " already is : " + state);
        }
    }
}
