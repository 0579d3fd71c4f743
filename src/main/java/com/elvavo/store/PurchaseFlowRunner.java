/*
 * Drives one purchase of a single server item through checkout, payment, claim and consume, and
 * resumes from the locally stored transaction state when one exists. start picks the beneficiary
 * target, then either dispatches by the saved state or sends a checkout request. Server and
 * billing callbacks then post numbered messages to an Android Handler, whose cases continue with
 * the payment launch, the claim or the consume. The shared transaction field is replaced as each
 * step finds, creates or restores database records. Ending outcomes go through finish, which runs
 * once, drops callbacks and the billing helper, and posts the result to the finished listener.
 */
package com.elvavo.store;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.elvavo.Log;
import com.elvavo.channel.ElvavoJid;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.channel.packet.store.CheckoutResponse;
import com.elvavo.channel.packet.store.ClaimResponse;
import com.elvavo.channel.packet.store.dto.ServerApplying;
import com.elvavo.channel.packet.store.dto.ServerItem;
import com.elvavo.channel.packet.store.enums.PaymentType;
import com.elvavo.channel.packet.store.enums.SocialType;
import com.elvavo.connect.task.ElvavoStoreTaskProvider;
import com.elvavo.database.DBProcessingPurchaseTask;
import com.elvavo.database.DBStoreTransaction;
import com.elvavo.database.DBStoreTransaction.TransactionState;
import com.elvavo.database.ElvavoDatabase.Social;
import com.elvavo.database.ElvavoDatabase.Store;
import com.elvavo.database.ElvavoDatabase.Store.PurchaseFlowDebugFlag;
import com.elvavo.database.ElvavoTable;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.store.dto.IPurchaseDetails;
import com.elvavo.store.dto.IabResult;
import com.elvavo.store.dto.Inventory;
import com.elvavo.store.utils.IInAppBillingHelper;
import com.elvavo.type.ElvavoError;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

import static com.elvavo.database.DBStoreTransaction.TransactionState.CheckedOut;
import static com.elvavo.database.DBStoreTransaction.TransactionState.Claimed;
import static com.elvavo.database.DBStoreTransaction.TransactionState.Paid;
import static com.elvavo.database.ElvavoDatabase.Store.PurchaseFlowDebugFlag.Normal;

/**
 * A runner can be used once. finished moves from null (never started) to false (running) to true
 * (finished), and start accepts only the null state.
 */
class PurchaseFlowRunner {

    /**
     * Chosen by loadTransaction from which beneficiary fields are set. startCheckout and
     * checkoutCallback both switch on it, so it must be set before either runs.
     */
    private static enum PurchaseTarget {
        CurrentUser, ElvavoFriends, SocialFriends
    }

    private final ServerItem serverItem;

    /**
     * Full JID as given to setBeneficiaryJid, used as a key in the pending purchase task table.
     * The bare form below is the username part of it, and checkout and transaction lookups use
     * that form.
     */
    private String beneficiaryJid;
    private String beneficiaryBareJid;

    /**
     * Social beneficiary data. start fails the flow when socialType is set but the id or the token
     * is missing.
     */
    private String socialId;
    private String socialToken;
    private SocialType socialType;

    /**
     * Held weakly so the runner does not keep the Activity alive. Both the alert dialog and the
     * purchase launch allow the referent to be cleared.
     */
    private WeakReference<Activity> activityRef = null;

    /**
     * May be null for free items. finish clears it, and removePurchaseHistory reads it before that
     * happens.
     */
    private IInAppBillingHelper billingHelper;

    /**
     * Current local transaction record. Lookups, checkout, restored purchases and claim responses
     * replace it. The final listener call reads its ID.
     */
    DBStoreTransaction transaction;

    private PurchaseTarget target;

    /**
     * Tri-state: null before start, false while running, true once finish has run.
     */
    private Boolean finished = null;

    /**
     * Passed to the billing helper when the purchase is launched. It also gates the alert dialog
     * that finish posts.
     */
    private boolean retryEnabled = true; // Default to true

    private ElvavoStorefrontManager storefrontManager;

    /**
     * Flag to indicate the purchase flow is in a state to debug (inject error)
     */
    private final PurchaseFlowDebugFlag debugFlag;

    /**
     * Invoked once from finish, through a post to the handler, with the success flag, the
     * transaction ID if there is one, and the message.
     */
    final ElvavoStorefrontManager.OnPurchaseFinishedListener onFinishedListener;

    /**
     * Moves steps onto the handler's thread by message code: 100 shows an alert, 200 continues
     * after checkout, 201 resumes the claim of a paid item, and 202 consumes a claimed paid item.
     * It is created with the no-arg constructor, so it is bound to the looper of the thread that
     * builds the runner.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.debug("msg:  " + msg);
            switch (msg.what) {
            case 100:
                String message = (String) msg.obj;
                showAlertDialog(message);
                break;
            case 200:
                String transactionId = (String) msg.obj;
                afterCheckoutAction(transactionId);
                break;
            case 201:
                resumeClaimActionForPaidItem((IInAppBillingHelper) msg.obj);
                break;
            case 202:
                // Code 202 consumes by the current transaction's ID, so the claim response or the
                // state dispatch must have set transaction first.
                if (transaction == null) {
                    Log.error("mTransaction is null!!! It cannot be consumed!!!");
                    break;
                }
                consumePaidTransaction(transaction.getTransactionId(), (IInAppBillingHelper) msg.obj);
                break;
            }
        }

        // Reloads the transaction by ID without creating one, then consumes the store purchase for
        // its item. consumeFinishedListener then marks the record Claimed and finishes.
        private void consumePaidTransaction(String transactionId, IInAppBillingHelper iabHelper) {
            // A null helper, or one whose isSetupDone returns true, ends the flow as failed before
            // any consume is attempted.
            if (iabHelper == null || iabHelper.isSetupDone()) {
                Log.error("consumePaidTransaction : iabHelper is disposed!!");
                // Clean up
                finish(false, "iabHelper is disposed!!");
                return;
            }

            // Debug hook: reports a store consume failure without contacting the store.
            if (debugFlag == PurchaseFlowDebugFlag.FailOnConsumeOnGooglePlay) {
                finish(false, "Debug Error : " + debugFlag.name());
                return;
            }

            // If no record is found, itemId is null and consumeItem finishes the flow with a
            // failure.
            transaction = ManagedObjectFactory.StoreTransaction.findTransaction(transactionId,
                    new ManagedObjectContext(), false);
            String itemId = transaction == null ? null : transaction.getItemId();
            consumeItem(billingHelper, itemId, consumeFinishedListener);
        }

        // Used when the local transaction is already Paid. It finds this item's purchase in a
        // fresh store inventory and sends that purchase's receipt with the claim.
        private void resumeClaimActionForPaidItem(IInAppBillingHelper iabHelper) {
            if (iabHelper == null || iabHelper.isSetupDone()) {
                Log.error("resumeClaimActionForPaidItem : iabHelper is disposed!!");
                return;
            }

            iabHelper.queryInventoryAsync(new MyQueryInventoryFinishedListener() {
                @Override
                public void onInventoryReady(Inventory inventory) {
                    int result;
                    // The item identifier is the inventory key. A null result means the store
                    // holds no purchase for this item.
                    IPurchaseDetails purchaseDetails = inventory.getPurchase(serverItem.getIdentifier());

                    if (debugFlag == PurchaseFlowDebugFlag.FailOnClaim) {
                        result = ElvavoError.UNKNOWN.getCode();
                    }
                    else if (purchaseDetails == null) {
                        result = ElvavoError.UNKNOWN.getCode();

                        ManagedObjectFactory.StoreTransaction
                                .hasTransactionRecord(transaction.getTransactionId());
                        // The transaction field is cleared, so the final listener call reports a
                        // null transaction ID.
                        transaction = null;

                        Log.error("purchaseDetails = null!");
                    }
                    else {
                        // claim returns a send status code, not the server's answer. The answer
                        // arrives later in claimCallback.
                        result = storefrontManager.getConnect().claim(transaction.getTransactionId(),
                                claimCallback, buildReceiptMap(purchaseDetails));
                    }

                    // Any code other than NO_ERROR ends the flow as failed. This includes the
                    // debug case and the missing-purchase case, which both set UNKNOWN.
                    if (result != ElvavoError.NO_ERROR.getCode()) {
                        finish(false, "ElvavoConnect send IQ with error!");
                    }
                }
            });
        }

        // Free items are claimed at once with no receipt. Paid items open the store purchase UI
        // with the transaction ID attached; purchaseFinishedListener gets that ID back as the
        // developer payload and checks it.
        private void afterCheckoutAction(String transactionId) {
            if (serverItem.isFreeItem()) {
                final int resultCode = storefrontManager.getConnect()
                        .claim(transactionId, claimCallback, null);

                if (resultCode != ElvavoError.NO_ERROR.getCode()) {
                    finish(false, "ElvavoConnect send IQ with error!");
                }
            }
            else {
                try {
                    // Thrown only to reach the catch below, which clears the purchasing flag and
                    // finishes the flow.
                    if (transactionId == null) {
                        throw new NullPointerException("afterCheckoutAction - transactionId is null!!");
                    }

                    // Set before the launch. It is cleared in the catch below or when
                    // purchaseFinishedListener runs.
                    storefrontManager.getConnect().setPurchasing(true);

                    // Request code handed to the billing helper for the purchase launch.
                    int RC_REQUEST = 10000;
                    billingHelper.launchPurchaseFlow(
                            (activityRef != null) ? activityRef.get() : null,
                            serverItem.getIdentifier(), RC_REQUEST,
                            isRetryEnabled(), purchaseFinishedListener,
                            transactionId);

                } catch (Exception e) {
                    // Reset so the connection is not left in purchasing mode when the launch
                    // throws.
                    storefrontManager.getConnect().setPurchasing(false);

                    Log.error("mHelper.launchPurchaseFlow:" + e.toString());
                    finish(false,
                            "mHelper.launchPurchaseFlow: " + e.getMessage());
                }
            }
        }

        // Does nothing when the Activity reference was never set or its Activity has been
        // collected.
        private void showAlertDialog(String message) {
            Log.debug("Showing alert dialog: " + message);

            if (activityRef != null) {
                Context context = activityRef.get();

                if (context != null) {
                    AlertDialog.Builder bld = new AlertDialog.Builder(context);
                    bld.setMessage(message);
                    bld.setNeutralButton("OK", null);
                    bld.create().show();
                }
            }
        }
    };

    /**
     * Handles the checkout answer. It finds or creates the local transaction, fills it as
     * CheckedOut with item, icon, beneficiary and store type, saves it with its categories, then
     * posts code 200 to continue.
     */
    private IElvavoStorefrontIQCallback<CheckoutResponse> checkoutCallback = new IElvavoStorefrontIQCallback<CheckoutResponse>() {

        @Override
        public void onResponse(final CheckoutResponse checkout) {
            final String transactionId = checkout.getTransactionId();

            // An empty ID cannot key a local transaction, so the flow stops here.
            if (Strings.isNullOrEmpty(transactionId)) {
                final String message = "Error on check out! Got empty transaction ID : "
                        + transactionId;
                Log.debug(message);
                showMessage(message);
                finish(false, message);
                return;
            }

            // One context holds the transaction, its fields and its categories, so they are all
            // written by the single save below.
            ManagedObjectContext managedObjectContext = new ManagedObjectContext();
            // true lets the lookup create the record. A null result is therefore treated as a
            // failure to create it.
            transaction = ManagedObjectFactory.StoreTransaction.findTransaction(transactionId,
                    managedObjectContext, true);

            if (transaction == null) {
                final String message = "Cannot create a transaction for transactionId: "
                        + transactionId;
                Log.debug(message);
                showMessage(message);
                finish(false, message);
                return;
            }

            transaction.setTransactionState(DBStoreTransaction.TransactionState.CheckedOut);
            transaction.setItemId(serverItem.getIdentifier());
            transaction.setIconUrl(serverItem.getIcon());

            // CurrentUser leaves the beneficiary fields unset. SocialFriends stores both the
            // social id and its type.
            switch (target) {
            case ElvavoFriends:
                transaction.setBeneficiarId(beneficiaryBareJid);
                break;
            case SocialFriends:
                transaction.setBeneficiarId(socialId);
                transaction.setBeneficiaryType(socialType);
                break;
            default:
                break;
            }

            if (!serverItem.isFreeItem()) {
                // Paid items need a usable billing helper, both to record the store type here and
                // to launch the purchase later.
                if (billingHelper == null || billingHelper.isSetupDone()) {
                    finish(false, "IAB helper disposed");
                    showMessage("IabHelper disposed");
                    return;
                }

                transaction.setStoreType(billingHelper.getStoreType());
            }

            ManagedObjectFactory.StoreTransaction.saveTransactionCategories(transactionId,
                    serverItem.getCategories(), managedObjectContext);

            // The flow continues only after a successful save. Code 200 carries the transaction ID
            // to afterCheckoutAction on the handler.
            if (managedObjectContext.save()) {
                Message msg = handler.obtainMessage(200, 0, 0, transactionId);
                handler.sendMessage(msg);
                return;
            }

            finish(false, "DB error!!! Cannot check out transaction.");
        }

        @Override
        public void onError(ElvavoIQ error) {
            // Only for the current user, and only for this exact server text, is the error treated
            // as resumable. Any other error, or the same text for a gift, fails the flow with the
            // server's message.
            if (target == PurchaseTarget.CurrentUser &&
                    "The item is already bought for the beneficiary.".equalsIgnoreCase(error.getError().getMessage())) {
                /*
                 * The store server already has this item for the user: refresh the applyings
                 * from the server, then resume from the local transaction state.
                 */
                storefrontManager
                        .queryMyApplyingsAsync(
                                new ElvavoStorefrontManager.OnGetMyApplyingFinishedListener() {
                                    @Override
                                    public void onMyApplyingsFinished(
                                            boolean success) {
                                        // loadTransaction also resets target and transaction from
                                        // the refreshed local data. A failed refresh or no local
                                        // record fails the flow.
                                        if (!success || !loadTransaction()) {
                                            final String message = "Check Out Request Failed! Get transactionID error! item: "
                                                    + serverItem.getIdentifier();
                                            showMessage(message);
                                            finish(false, message);
                                            return;
                                        }

                                        // A claimed item needs no more steps, so the resume counts
                                        // as a success.
                                        if (transaction.isClaimed()) {

                                            // Item is claimed
                                            finish(true,
                                                    "Resumed purchased item : " + serverItem.getIdentifier());
                                        }
                                        else {
                                            // Move to next step (Claim, whatever)
                                            dispatchByTransactionState();
                                        }
                                    }
                                }, true);
            } else {
                showMessage(error.getError().getMessage());
                finish(false, error.getError().getMessage());
            }
        }
    };

    /**
     * Result of the store purchase UI. On failure the local records are handled and the flow
     * fails. On success the developer payload is checked against the current transaction, the
     * record is marked Paid, and the claim is sent with the receipt.
     */
    private IInAppBillingHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IInAppBillingHelper.OnIabPurchaseFinishedListener() {

        @Override
        public void onPurchaseFinished(final IabResult result, IPurchaseDetails purchaseDetails) {
            Log.debug("Purchase finished: " + result + ", purchase: " + purchaseDetails);
            // Cleared first so every outcome below leaves the connection out of purchasing mode.
            storefrontManager.getConnect().setPurchasing(false);

            String transactionId;

            // For a failed or canceled payment, the record of the current transaction is handled,
            // and so is the record named by the payload when purchase details came back. Each
            // result is only logged before the flow fails.
            if (result.isFailure()) {

                if (transaction != null) {
                    transactionId = transaction.getTransactionId();
                    boolean res = ManagedObjectFactory.StoreTransaction.hasTransactionRecord(transactionId);
                    // Cleared so the final listener call reports no transaction ID.
                    transaction = null;
                    Log.error("Deleted transaction as canceled payment : " + transactionId + "->" + res);
                }

                if (purchaseDetails != null) {
                    transactionId =  purchaseDetails.getDeveloperPayload();
                    boolean res = ManagedObjectFactory.StoreTransaction.hasTransactionRecord(transactionId);
                    Log.error("Deleted transaction as canceled payment : " + transactionId + "->" + res);
                }

                String message = "Error purchasing: " + result;
                finish(false, message);

                return;
            }

            // A purchase whose payload names another transaction is accepted only when it is for
            // the same item as the current transaction. Otherwise the flow fails as unidentified.
            if (!isTransactionMatch(purchaseDetails)) {
                // The purchase belongs to an earlier transaction of the same item: move it over to a restored transaction.
                if (purchaseDetails != null && purchaseDetails.getItemId() != null && transaction != null && purchaseDetails.getItemId().equals(transaction.getItemId())) {
                    Log.warn("Cannot verify purchase: " + purchaseDetails.getItemId() + "|" + purchaseDetails.getDeveloperPayload() + " which should be purchased before");

                    ManagedObjectContext managedObjectContext = new ManagedObjectContext();
                    // The payload becomes the ID of a restored transaction, created if needed. It
                    // takes over the icon, names and store type of the current transaction.
                    DBStoreTransaction restoredTransaction = ManagedObjectFactory.StoreTransaction.findTransaction(purchaseDetails.getDeveloperPayload(), managedObjectContext, true);

                    if (restoredTransaction == null) {
                        Log.debug("[mPurchaseFinishedListener] - Cannot resume the purchase transaction for transactionId:"
                                + purchaseDetails.getDeveloperPayload());
                        Log.warn("Maybe the device memory is full.");
                        finish(false, "DB error cannot resume the purchase transaction: " + purchaseDetails.getDeveloperPayload());
                        return;

                    }
                    restoredTransaction.setItemId(purchaseDetails.getItemId());
                    restoredTransaction.setIconUrl(transaction.getIconUrl());
                    restoredTransaction.setNames(transaction.getNames());
                    restoredTransaction.setStoreType(transaction.getStoreType());
                    // Set to CheckedOut so the Paid update below treats it like a fresh
                    // transaction.
                    restoredTransaction.setTransactionState(DBStoreTransaction.TransactionState.CheckedOut);
                    ManagedObjectFactory.StoreTransaction.saveTransactionCategories(restoredTransaction.getTransactionId(), serverItem.getCategories(), managedObjectContext);
                    // Only after the restored record is saved is the current record handled and
                    // the field switched to the restored transaction.
                    if (managedObjectContext.save()) {
                        ManagedObjectFactory.StoreTransaction.hasTransactionRecord(transaction.getTransactionId());
                        transaction = restoredTransaction;
                    } else {
                        Log.error("DB error cannot save the restored transaction!");
                        finish(false, "DB error cannot save the restored transaction!");
                        return;
                    }
                }
                else {
                    String message = "Error purchasing. purchase cannot be identified.";
                    finish(false, message);
                    return;
                }
            }

            Log.debug("Purchase successful.");
            // purchaseDetails cannot be null here, because a null purchase fails both the match
            // and the restore condition. The payload therefore names the transaction to mark Paid.
            transactionId = purchaseDetails.getDeveloperPayload();
            // The record is Paid before the claim is sent, so an interrupted flow resumes at code
            // 201 on the next start.
            boolean updateDbSuccess = updateTransactionState(transactionId, Paid);

            if (updateDbSuccess) {
                // Receipt and signature are sent to the server, which decides whether the payment
                // is valid.
                Map<String, String> receipt = buildReceiptMap(purchaseDetails);

                final int resultCode;
                // Debug hook: skips sending the claim and reports it as failed.
                if (debugFlag == PurchaseFlowDebugFlag.FailOnClaim) {
                    resultCode = ElvavoError.UNKNOWN.getCode();
                }
                else
                    resultCode = storefrontManager.getConnect().claim(transactionId, claimCallback, receipt);

                if (resultCode != ElvavoError.NO_ERROR.getCode()) {
                    finish(false, "ElvavoConnect send IQ with error!");
                }
            }
            else {
                finish(false, "Failed to update purchased transaction!");
            }
        }
    };

    /**
     * Server answer to a claim. Free items are stored as Claimed and finish with success. Paid
     * items are stored as ClaimedNotConsumed and passed to code 202 for consuming.
     */
    private IElvavoStorefrontIQCallback<ClaimResponse> claimCallback = new IElvavoStorefrontIQCallback<ClaimResponse>() {

        @Override
        public void onResponse(final ClaimResponse claim) {
            final ServerApplying applying = claim.getApplying();

            // saveServerApplying replaces the transaction field. A null result means the record
            // could not be stored.
            if (serverItem.isFreeItem()) {
                transaction = ManagedObjectFactory.StoreTransaction.saveServerApplying(applying,
                        DBStoreTransaction.TransactionState.Claimed, false);

                if (transaction == null) {
                    finish(false, "Failed to update claim free transaction!");
                } else {
                    finish(true, "Finished the free item purchase : " + serverItem.getIdentifier());
                }
            }
            else {
                transaction = ManagedObjectFactory.StoreTransaction.saveServerApplying(applying,
                        DBStoreTransaction.TransactionState.ClaimedNotConsumed, false);

                if (transaction == null) {
                    finish(false, "Failed to update claim paid transaction!");
                } else {
                    Message msg = handler.obtainMessage(202, 0, 0, billingHelper);
                    handler.sendMessage(msg);
                }
            }

            // Runs after every response, including the cases where saving failed.
            ElvavoStoreTaskProvider.getInstance().resetDelay();
        }

        @Override
        public void onError(ElvavoIQ error) {

            // The exact server message text decides between the illegal-receipt branch and the
            // retry-delay branch.
            String errorString = error.getError().getMessage();

            if ("Transaction's receipt is illegal.".equalsIgnoreCase(errorString)) {
                Log.error("Got an illegal transaction!!");

                // The record is marked Illegal and consumable first. For a paid item the store
                // purchase is still consumed afterwards.
                markTransactionIllegal(transaction);

                if (!serverItem.isFreeItem()) {
                    Log.error("Got an illegal transaction for paid item! Don't try to make a fake transaction!");
                    // Consumes by the item identifier rather than the transaction, and finishes
                    // only from the consume callback. The return below therefore skips the shared
                    // finish.
                    consumeItem(billingHelper,serverItem.getIdentifier(), new IInAppBillingHelper.OnConsumeFinishedListener() {
                        @Override
                        public void onConsumeFinished(IPurchaseDetails purchaseDetails, IabResult consumeResult) {
                            if (consumeResult.isFailure()) {
                                Log.warn("Failed transaction consumed with result failed!");
                            }
                            else {
                                Log.debug("Failed transaction consumed.");
                            }
                            finish(false, "Error transaction: " + purchaseDetails.getDeveloperPayload());
                        }
                    });
                    return;
                }
            }
            else {
                // Increase delay between the repeating store tasks
                ElvavoStoreTaskProvider taskProvider = ElvavoStoreTaskProvider.getInstance();
                // The delay between repeating store tasks grows only when the task provider is not
                // active.
                if (!taskProvider.isActive()) {
                    Log.debug("Error on sending claim request. Increase Store task delay");
                    taskProvider.nextDelay();
                }
            }

            // Reached for free items with an illegal receipt and for every other claim error.
            finish(false, "Claim Request Failed!\n" + errorString);
        }
    };

    /**
     * Last step for paid items. After a successful consume, it marks the transaction named by the
     * payload as Claimed and reports success.
     */
    private IInAppBillingHelper.OnConsumeFinishedListener consumeFinishedListener = new IInAppBillingHelper.OnConsumeFinishedListener() {

        @Override
        public void onConsumeFinished(IPurchaseDetails purchase,
                IabResult result) {
            boolean success;

            if (result.isFailure()) {
                success = false;

                finish(success, "Failed to consume purchase: " + result);
            }
            else {
                // updateTransactionState may finish the flow itself when it finds the record still
                // Paid. The second finish call below then only logs a warning.
                success = updateTransactionState(purchase.getDeveloperPayload(), Claimed);

                if (success) {
                    // Finish the item purchase process
                    finish(true, "Finished the purchase : " + serverItem.getIdentifier());
                }
                else {
                    finish(false, "Failed to update consumed transaction!");
                }
            }
        }

    };

    /**
     * Reads the debug flag once. An empty or unknown stored name leaves it Normal, because valueOf
     * throws on unknown names and the exception is only logged.
     */
    protected PurchaseFlowRunner(ServerItem serverItem, ElvavoStorefrontManager storefrontManager, ElvavoStorefrontManager.OnPurchaseFinishedListener finishedListener) {
        this.serverItem = serverItem;
        this.storefrontManager = storefrontManager;
        this.onFinishedListener = finishedListener;
        PurchaseFlowDebugFlag f = Normal;
        String dbFlag = Store.debugPurchaseFlag.getString();
        try {
            if (!Strings.isNullOrEmpty(dbFlag))
                f = PurchaseFlowDebugFlag.valueOf(dbFlag);
        }
        catch(Exception e) {
            Log.error("Error on getting debug flag.", e);
        }

        debugFlag = f;
    }

    /**
     * Must be called before start for paid items, which fail the argument check when there is no
     * helper.
     */
    protected void attach(Activity activity, IInAppBillingHelper helper) {
        activityRef = new WeakReference<Activity>(activity);
        this.billingHelper = helper;
    }

    protected void setBeneficiaryJid(String beneficiaryJid) {
        this.beneficiaryJid = beneficiaryJid;
        // Keeps the full JID for the pending-task table and its username for checkout and
        // transaction lookups.
        this.beneficiaryBareJid = new ElvavoJid(beneficiaryJid).getUsername();
    }

    protected void setSocialInfo(String socialId, String socialToken, SocialType socialType) {
        this.socialId = socialId;
        this.socialToken = socialToken;
        this.socialType = socialType;
    }

    /**
     * Set to disable automatic error retry.
     */
    public void setRetryEnabled(boolean enabled) {
        this.retryEnabled = enabled;
    }

    /**
     * @return <code>false</code> if automatic error retry is disabled
     */
    public boolean isRetryEnabled() {
        return retryEnabled;
    }

    /**
     * Can run only once. The order matters: the argument check comes first, then the running mark,
     * then loadTransaction, which also sets the target that startCheckout needs.
     */
    public void start() {
        if (isFinished()) {
            throw new IllegalStateException(PurchaseFlowRunner.class.getSimpleName() + " has finished, so it cannot be used.");
        }

        if (isRunning()) {
            throw new IllegalStateException(PurchaseFlowRunner.class.getSimpleName() + " is runnig already. No mutiple run is allowed.");
        }

        // A missing argument finishes the flow without it having run, so a later start throws as
        // finished.
        if (storefrontManager == null ||
                (!serverItem.isFreeItem() && billingHelper == null) ||
                (socialType != null && (socialId == null || socialToken == null))) {
            finish(false, "Some argument is not provided");
            return;
        }

        // From here on isRunning is true, and any finish below moves the state from running to
        // finished.
        finished = false;

        //Check the transaction status in local DB
        if (loadTransaction()) {
            if (transaction.isClaimed()) {
                // A null success tells the listener that nothing new was bought, because the item
                // had already completed the flow.
                finish(null, "The item : " + transaction.getItemId() + " finished the whole purchase flow before.");
                return;
            }

            dispatchByTransactionState();
            return;
        }

        // Record the transaction
        recordPurchaseHistory();

        // The pending task is recorded before checkout so it exists while the flow runs. finish
        // removes it.
        int resultCode = startCheckout();
        if (resultCode != ElvavoError.NO_ERROR.getCode()) {
            finish(false, "ElvavoConnect send IQ with error!");
        }
    }

    /**
     * A Elvavo friend takes precedence over a social friend, and a purchase with neither is for the
     * current user. This also sets target, which checkout and the checkout callbacks rely on.
     */
    private boolean loadTransaction() {
        //Check the transaction status in local DB
        ManagedObjectContext managedObjectContext = new ManagedObjectContext();
        // The branches are checked in order. For example, a set JID together with a set socialType
        // still targets ElvavoFriends and uses the JID lookup.
        if (beneficiaryBareJid != null) {
            transaction = ManagedObjectFactory.StoreTransaction.findTransactionForBeneficiary(serverItem.getIdentifier(), managedObjectContext, beneficiaryBareJid);
            target = PurchaseTarget.ElvavoFriends;
        }
        else if (socialType != null) {
            transaction = ManagedObjectFactory.StoreTransaction.findTransactionByBeneficiary(serverItem.getIdentifier(), managedObjectContext, socialType, socialId);
            target = PurchaseTarget.SocialFriends;
        }
        else {
            transaction = ManagedObjectFactory.StoreTransaction.getTransaction(serverItem.getIdentifier(), managedObjectContext);
            target = PurchaseTarget.CurrentUser;
        }

        return transaction != null;
    }

    /**
     * Resumes from the saved state. CheckedOut goes to the purchase launch (200), Paid goes to
     * claiming with a fresh inventory receipt (201), and ClaimedNotConsumed goes to consuming
     * (202). Any other state fails the flow.
     */
    private void dispatchByTransactionState() {
        Message msg;
        switch (transaction.getTransactionState()) {
            case CheckedOut:
                msg = handler.obtainMessage(200, 0, 0, transaction.getTransactionId());
                handler.sendMessage(msg);
                break;
            case Paid:
                msg = handler.obtainMessage(201, 0, 0, billingHelper);
                handler.sendMessage(msg);
                break;
            case ClaimedNotConsumed:
                msg = handler.obtainMessage(202, 0, 0, billingHelper);
                handler.sendMessage(msg);
                break;
            default:
                finish(false, "Unhandled transaction state: " + transaction.getTransactionState());
                break;
        }
    }

    /**
     * Both this and isFinished return false before start, while finished is still null.
     */
    public boolean isRunning() {
        return finished != null && !finished;
    }

    public boolean isFinished() {
        return finished != null && finished;
    }

    /**
     * Runs at most once, and a second call only logs. It removes the pending task, may show the
     * message, drops the helper, manager and all callbacks, then posts the listener call and drops
     * the handler.
     */
    private void finish(Boolean success, String message) {
        if (isFinished()) {
            Log.warn("The runner is end already.");
            return;
        }

        // Must run before billingHelper is cleared below, because it reads the helper's store type
        // and does nothing without a helper.
        removePurchaseHistory();

        if (message != null) {
            Log.debug("**** " + PurchaseFlowRunner.class.getSimpleName() + " Message: " + message);

            // The alert is shown only when logging is on and retry is enabled.
            if (Log.isLogEnabled() && isRetryEnabled()) {
                Message msg = handler.obtainMessage(100, 0, 0, message);
                handler.sendMessage(msg);
            }
        }

        // Clean up members
        billingHelper = null;
        storefrontManager = null;
        checkoutCallback = null;
        purchaseFinishedListener = null;
        claimCallback = null;
        consumeFinishedListener = null;

        // Set before the listener is posted, so any callback arriving later sees the runner as
        // finished and returns early.
        finished = true;

        if (this.onFinishedListener != null) {
            // The Runnable is queued on the handler before the field is cleared. Clearing the
            // field does not remove it, so the listener still runs after the current step.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Reads transaction when the Runnable runs, so it reports whichever
                    // transaction the field holds at that moment.
                    onFinishedListener.onPurchaseFinished(success, (transaction == null) ? null : transaction.getTransactionId(), message);
                }
            });
        }
        handler = null;
    }

    /**
     * Consumes through a fresh inventory query, because consume needs the store's purchase details
     * and not only the item ID. A null helper, a null item ID or no purchase for the item finishes
     * the flow as failed.
     */
    private void consumeItem(final IInAppBillingHelper helper, final String itemId, final IInAppBillingHelper.OnConsumeFinishedListener consumeFinishedListener) {
        Log.debug("itemId: " + itemId);

        if (helper == null) {
            finish(false, "iabHelper is null !!");
            return;
        }

        helper.queryInventoryAsync(new MyQueryInventoryFinishedListener() {

            @Override
            public void onInventoryReady(Inventory inventory) {
                if (itemId != null) {
                    IPurchaseDetails purchaseInfo = inventory.getPurchase(itemId);
                    if (purchaseInfo != null)
                        helper.consume(purchaseInfo, consumeFinishedListener);
                    else
                        finish(false, "Cannot consume null item info - " + itemId);
                }
                else {
                    finish(false, "Cannot consume null itemId !");
                }
            }
        });
    }

    /**
     * Returns a send status that defaults to UNKNOWN. The checkout answer comes later in
     * checkoutCallback. Each target uses its own checkout call, all with Free or Android payment
     * by item type.
     */
    private int startCheckout() {
        int result = ElvavoError.UNKNOWN.getCode();

        if (debugFlag == PurchaseFlowDebugFlag.FailOnCheckOut) {
            return result;
        }

        switch (target) {
        case CurrentUser:
            result = storefrontManager.getConnect().checkout(serverItem.getIdentifier(),
                    serverItem.isFreeItem() ? PaymentType.Free : PaymentType.Android,
                    checkoutCallback);
            break;
        case ElvavoFriends:
            result = storefrontManager.getConnect().checkoutForBeneficiary(serverItem.getIdentifier(),
                    beneficiaryBareJid,
                    serverItem.isFreeItem() ? PaymentType.Free : PaymentType.Android,
                    checkoutCallback);
            break;
        case SocialFriends:
            String socialIdKey, socialNameKey;
            // Only FACEBOOK is handled. Other social types leave both keys null, so UNKNOWN is
            // returned and start fails the flow.
            switch (socialType) {
            case FACEBOOK:
                // These are the current user's own stored social ID and display name. They are
                // sent alongside the beneficiary's id and token.
                socialIdKey = Social.facebookId.getString();
                socialNameKey = Social.facebookDisplayName.getString();
                break;
            default:
                socialIdKey = null;
                socialNameKey = null;
            }

            if (socialIdKey == null || socialNameKey == null) {
                Log.error("Current user social information is missing!");
                break;
            }

            result = storefrontManager.getConnect().checkoutWithSocial(serverItem.getIdentifier(), socialType, socialIdKey, socialNameKey, socialId, socialToken,
                    serverItem.isFreeItem() ? PaymentType.Free : PaymentType.Android,
                    checkoutCallback);
            break;
        }

        return result;
    }

    /**
     * True only when the purchase's developer payload equals the current transaction's ID. A null
     * purchase or a null transaction gives false, and an exception during the comparison is logged
     * and also gives false.
     */
    private boolean isTransactionMatch(IPurchaseDetails purchase) {

        if (purchase == null)
            return false;

        String savedTransactionId = purchase.getDeveloperPayload();

        try {
            // Match transaction and reset expected item purchase details info
            if (transaction != null &&
                    transaction.getTransactionId().equals(savedTransactionId)) {
                return true;
            }
        } catch (Exception e) {
            Log.error("verifyDeveloperPayload", e);
        }

        return false;
    }

    /**
     * Builds the two-entry map sent with claim requests, keyed receipt and signature, from the
     * store purchase.
     */
    private static Map<String, String> buildReceiptMap(IPurchaseDetails purchase) {
        String receipt = purchase.getReceipt();
        String signature = purchase.getSignature();

        Map<String, String> receiptMap = Maps.newHashMap();
        receiptMap.put("receipt", receipt);
        receiptMap.put("signature", signature);

        return receiptMap;
    }

    /**
     * Uses the in-memory transaction when its ID matches. Otherwise it loads the record without
     * creating one, and a missing record returns false.
     */
    private boolean updateTransactionState(String transactionId, TransactionState transactionState) {
        ManagedObjectContext managedObjectContext = new ManagedObjectContext();

        if (transaction != null && transaction.getTransactionId().equals(transactionId)) {
            managedObjectContext.register(transaction);

        }
        // If transaction cannot be found, fail claim process immediately
        else {
            transaction = ManagedObjectFactory.StoreTransaction.findTransaction(transactionId, managedObjectContext, false);

            if (transaction == null) {
                return false;
            }
        }

        // Moving a Paid record straight to Claimed is refused. The record is put back to
        // CheckedOut and saved, and the flow fails, so the next start dispatches code 200 and
        // launches the purchase again.
        if (transaction.getTransactionState() == Paid && transactionState == Claimed) {
            transaction.setTransactionState(CheckedOut);
            managedObjectContext.save();
            finish(false, "Server cannot verify the payment!");
            return false;
        }

        transaction.setTransactionState(transactionState);
        // Returns the save result, so callers treat a failed write as a failed step.
        return managedObjectContext.save();
    }

    /**
     * Stores a pending purchase task for this item and beneficiary, unless one exists already.
     */
    private void recordPurchaseHistory() {
        // Nothing is recorded without a billing helper.
        if (billingHelper == null) {
            Log.info("recordPurchaseFlowHistory, this is free item.");
            return;
        }

        try {
            // A null store type is stored as an empty string, so it matches the same empty value
            // in later queries.
            StoreType t = billingHelper.getStoreType();
            String storeType = (t != null) ? t.name() : "";
            ManagedObjectContext managedObjectContext = new ManagedObjectContext();
            String where;
            String[] selectionArgs;

            // A JID beneficiary takes precedence over a social one here as well. A purchase for
            // the current user matches only rows with both beneficiary columns empty.
            if (!TextUtils.isEmpty(beneficiaryJid)) {
                where = "storeType=? AND serverItemId=? AND beneficiaryJid=?";
                selectionArgs = new String[]{storeType, serverItem.getIdentifier(), beneficiaryJid};
            }
            else if (!TextUtils.isEmpty(socialId)) {
                where = "storeType=? AND serverItemId=? AND beneficiarySocialId=?";
                selectionArgs = new String[]{storeType, serverItem.getIdentifier(), socialId};
            }
            else {
                where = "storeType=? AND serverItemId=? AND beneficiaryJid=? AND beneficiarySocialId=?";
                selectionArgs = new String[]{storeType, serverItem.getIdentifier(), "", ""};
            }

            List dbtasks = managedObjectContext.query(ElvavoTable.ProcessingPurchaseTask, where, selectionArgs);

            // At most one pending task is added per store type, item and beneficiary, because an
            // existing match skips the insert.
            if (dbtasks.size() == 0) {
                DBProcessingPurchaseTask task = ManagedObjectFactory.newProcessingPurchaseTask();
                task.setServerItemId(serverItem.getIdentifier());
                task.setServerItemData(serverItem.toData());
                task.setBeneficiaryJid(!TextUtils.isEmpty(beneficiaryJid)?beneficiaryJid:"");
                task.setBeneficiarySocialId(!TextUtils.isEmpty(socialId)?socialId:"");
                task.setBeneficiarySocialName(!TextUtils.isEmpty(socialToken)?socialToken:"");
                task.setBeneficiarySocialType((socialType != null) ? socialType.name():"");
                task.setStoreType(storeType);
                task.setCreateTime(System.currentTimeMillis());
                managedObjectContext.register(task);
                if (managedObjectContext.save(true)) {
                    Log.info("recordPurchaseFlowHistory item:" + serverItem.getIdentifier() + " mElvavoJid:" + beneficiaryJid + " mSocialId:" + socialId
                            + " storeType:" + storeType);
                }
            }
        } catch (Exception e) {
            // Errors are only logged, so a failure to record does not stop the purchase.
            Log.error("error on recordPurchaseFlowHistory", e);
        }
    }

    /**
     * Deletes every pending task that matches the keys recordPurchaseHistory uses. Both methods
     * must build the same query for the task to be found.
     */
    private void removePurchaseHistory() {
        if (billingHelper == null) {
            return;
        }

        try {
            StoreType t = billingHelper.getStoreType();
            String storeType = (t != null) ? t.name() : "";
            ManagedObjectContext managedObjectContext = new ManagedObjectContext();

            String where;
            String[] selectArg;
            if (!TextUtils.isEmpty(beneficiaryJid)) {
                where = "storeType=? AND serverItemId=? AND beneficiaryJid=?";
                selectArg = new String[]{storeType, serverItem.getIdentifier(), beneficiaryJid};
            }
            else if (!TextUtils.isEmpty(socialId)) {
                where = "storeType=? AND serverItemId=? AND beneficiarySocialId=?";
                selectArg = new String[]{storeType, serverItem.getIdentifier(), socialId};
            }
            else {
                where = "storeType=? AND serverItemId=? AND beneficiaryJid=? AND beneficiarySocialId=?";
                selectArg = new String[]{storeType, serverItem.getIdentifier(), "", ""};
            }
            List dbtasks = managedObjectContext.query(ElvavoTable.ProcessingPurchaseTask, where, selectArg);

            if (dbtasks.size() > 0) {
                for (DBProcessingPurchaseTask task : (List<DBProcessingPurchaseTask>) dbtasks) {
                    managedObjectContext.deleteById(ElvavoTable.ProcessingPurchaseTask, task.getId());
                }

                if (managedObjectContext.save(true)) {
                    Log.info("removePurchaseFlowHistory item:" + serverItem.getIdentifier() + " mElvavoJid:" + beneficiaryJid + " mSocialId:" + socialId
                            + " storeType:" + storeType);
                }
            }
        } catch (Exception e) {
            // Errors are only logged, so finish still completes its cleanup.
            Log.error("error on removePurchaseFlowHistory", e);
        }
    }

    /**
     * Called on several failure paths before or after finish; the body has no effect.
     */
    private void showMessage(String message) {
        // No message is shown to the user.
    }

    /**
     * Static and takes the record as an argument, so it updates the object passed in even if the
     * field is replaced later. A null record is only logged.
     */
    private static void markTransactionIllegal(DBStoreTransaction transaction) {
        if (transaction != null) {
            Log.warn("markTransactionIllegal : " + transaction.getTransactionId());

            ManagedObjectContext managedObjectContext = new ManagedObjectContext();
            managedObjectContext.register(transaction);
            // Illegal state and the consumable mark are saved together in one context.
            transaction.setTransactionState(TransactionState.Illegal);
            transaction.setConsumable(true);
            managedObjectContext.save();
        }
        else {
            Log.wtf("Who removed the transaction instance. I can't update it... - Sam");
        }

        Log.error("Got an illegal transaction! Don't try to make a fake transaction!");
    }

    /**
     * Turns any failed inventory query into a failed finish, so subclasses handle only a ready
     * inventory.
     */
    abstract class MyQueryInventoryFinishedListener implements IInAppBillingHelper.QueryInventoryFinishedListener {

        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // Is it a failure?
            if (result.isFailure()) {
                finish(false, "Failed to query inventory: " + result);
                return;
            }

            onInventoryReady(inventory);
        }

        public abstract void onInventoryReady(Inventory inventory);
    }
}
