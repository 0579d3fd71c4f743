/*
 * startSetup has to succeed first. Each purchase, inventory query, consume or price lookup checks
 * mSetupDone and the bound mService, and answers IABHELPER_NOT_READY or an empty result otherwise.
 * A purchase runs from launchPurchaseFlow, which stores the request code, verify flag and
 * listener, to handleActivityResult, which the host Activity must call from its own result
 * callback and which clears that listener before replying. Consumes and inventory queries run on
 * new background threads and post results to the main Handler, dropping them if the helper was
 * disposed in between. Result codes are either the store's own codes or this helper's negative
 * codes.
 */
package com.elvavo.store.utils.googleplay;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.elvavo.Log;
import com.elvavo.store.StoreType;
import com.elvavo.store.dto.IPurchaseDetails;
import com.elvavo.store.dto.Inventory;
import com.elvavo.store.utils.IInAppBillingHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's side of Google Play in-app billing (version 3): binds to the store's billing service,
 * starts purchases, reads owned purchases and consumes them. A purchase counts only when its
 * signature verifies against the app's public key. Listeners are called on the main thread.
 */
public class GoogleIabHelper implements IInAppBillingHelper {

	private static final String TAG = "GoogleIabHelper";

	// Billing response codes
	static final int BILLING_RESPONSE_RESULT_OK = 0;
	/**
	 * These are the store codes this helper tests by name; any other code the store returns is
	 * passed on unchanged inside the result.
	 */
	static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	// Codes of this helper
	static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	/**
	 * This helper's own codes are negative, which keeps them apart from the store codes used here
	 * (0, 1 and 3), so a caller can tell local failures from store answers.
	 */
	static final int IABHELPER_BAD_RESPONSE = -1002;
	static final int IABHELPER_VERIFICATION_FAILED = -1003;
	static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	static final int IABHELPER_USER_CANCELLED = -1005;
	static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	static final int IABHELPER_MISSING_TOKEN = -1007;
	static final int IABHELPER_NOT_READY = -1009;

	/**
	 * The billing API version passed on every service call; setup checks support for it through
	 * isBillingSupported.
	 */
	private static final int API_VERSION = 3;
	/**
	 * Every call here uses the managed in-app item type, and no other item type is queried.
	 */
	private static final String ITEM_TYPE_INAPP = "inapp";

	/**
	 * Keys of the Bundle and Intent extras in the billing service's replies.
	 */
	private static final String RESPONSE_CODE = "RESPONSE_CODE";
	private static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
	private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
	/**
	 * The key under which getSkuPrices passes the requested skus.
	 */
	private static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

	private final Context mContext;
	private final String mSignatureBase64;
	/**
	 * Every listener call is posted through this Handler to the main thread, whichever thread
	 * produced the result.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * Volatile because the consume and inventory threads read it while the main thread binds and
	 * unbinds. Each method copies it to a local once, so a disconnect mid-call cannot null it
	 * between the check and the use.
	 */
	private volatile IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	/**
	 * mSetupDone becomes true only after isBillingSupported answered OK, and a disconnect, restart
	 * or dispose sets it back to false. mDisposed makes late connections and late background
	 * results be ignored.
	 */
	private volatile boolean mSetupDone;
	private volatile boolean mDisposed;

	/**
	 * These three fields describe the one purchase flow in progress. A new launch overwrites them,
	 * so only the latest flow's result reaches a listener.
	 */
	private int mRequestCode;
	private boolean mVerifyPurchase;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public GoogleIabHelper(Context context, String base64PublicKey) {
		// Binding and unbinding both go through this application context, so they always pair on
		// the same Context object.
		mContext = context.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	@Override
	public StoreType getStoreType() {
		return StoreType.GooglePlay;
	}

	/** Every caller reads true as "this helper is disposed" and stops, so that is what it answers. */
	@Override
	public boolean isSetupDone() {
		return mDisposed;
	}

	@Override
	public void startSetup(final OnIabSetupFinishedListener listener) {
		// Clears an earlier disposal first, so a helper reused after dispose accepts the next
		// connection and delivers results again.
		mDisposed = false;
		// When setup is already done, success is reported at once without binding again.
		if (mSetupDone) {
			deliverSetup(listener, new GoogleIabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			return;
		}

		// One connection object serves the whole binding. If the service restarts,
		// onServiceConnected fires again, reruns the support check and calls the same listener
		// again.
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				Log.d(TAG, "Billing service disconnected.");
				// After a disconnect, every call answers IABHELPER_NOT_READY until the service
				// reconnects or setup is restarted.
				mService = null;
				mSetupDone = false;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// A connection that arrives after dispose is ignored, so mService stays null and
				// no listener is called.
				if (mDisposed) {
					return;
				}
				mService = IInAppBillingService.Stub.asInterface(service);
				GoogleIabResult result;
				try {
					// Setup is marked done only when the store answers OK for in-app items at this
					// API version. Any other code goes to the listener as it is, for example 3 for
					// billing unavailable.
					int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
					if (response == BILLING_RESPONSE_RESULT_OK) {
						mSetupDone = true;
						result = new GoogleIabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
					} else {
						result = new GoogleIabResult(response, "Error checking for billing v3 support.");
					}
				} catch (RemoteException e) {
					Log.e(TAG, "RemoteException while setting up in-app billing.", e);
					result = new GoogleIabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
				}
				deliverSetup(listener, result);
			}
		};

		// Naming the store's package makes the intent target that app's billing service directly.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		boolean bound = false;
		try {
			// bindService can return false or throw SecurityException, and both cases end in the
			// unavailable result below.
			bound = mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
		} catch (SecurityException e) {
			Log.e(TAG, "Cannot bind the billing service.", e);
		}
		if (!bound) {
			// Dropping the connection keeps a later unbind from trying to release a binding that
			// never happened.
			mServiceConn = null;
			deliverSetup(listener, new GoogleIabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	@Override
	public void restartSetup(OnIabSetupFinishedListener listener) {
		// Unbinding and clearing mSetupDone come first, because startSetup would otherwise return
		// the cached success without reconnecting.
		unbind();
		mSetupDone = false;
		startSetup(listener);
	}

	@Override
	public void dispose() {
		Log.d(TAG, "Disposing.");
		// Setting mDisposed makes pending background results and late connections be dropped.
		// Clearing the purchase listener makes handleActivityResult return false from then on.
		unbind();
		mSetupDone = false;
		mDisposed = true;
		mPurchaseListener = null;
	}

	private void unbind() {
		if (mServiceConn != null) {
			try {
				// unbindService throws IllegalArgumentException for a connection it does not know;
				// that is logged, and the fields are cleared anyway.
				mContext.unbindService(mServiceConn);
			} catch (IllegalArgumentException e) {
				Log.w(TAG, "Billing service was not bound.", e);
			}
		}
		mServiceConn = null;
		mService = null;
	}

	@Override
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, boolean verifyPurchase,
	                               OnIabPurchaseFinishedListener listener, String extraData) {
		// The volatile service is read once, so the check and the call below use the same binder.
		IInAppBillingService service = mService;
		// A missing Activity also counts as not ready, because the purchase screen is started from
		// it.
		if (!mSetupDone || service == null || act == null) {
			deliverPurchase(listener, new GoogleIabResult(IABHELPER_NOT_READY, "Billing is not ready to purchase."), null);
			return;
		}

		try {
			// extraData goes to the store as the developer payload and comes back in the purchase
			// JSON, where GooglePurchase reads it as developerPayload.
			Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = getResponseCode(buyIntentBundle);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				Log.e(TAG, "Unable to buy item, Error response: " + response);
				deliverPurchase(listener, new GoogleIabResult(response, "Unable to buy item"), null);
				return;
			}

			PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
			// Saved before the purchase screen starts, because handleActivityResult needs them
			// when the result comes back.
			mRequestCode = requestCode;
			mVerifyPurchase = verifyPurchase;
			mPurchaseListener = listener;
			// A null bundle or a null pendingIntent throws NullPointerException before this point
			// or here, and the RuntimeException branch reports it as IABHELPER_SEND_INTENT_FAILED.
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException | RuntimeException e) {
			Log.e(TAG, "Failed to send intent for sku " + sku, e);
			// Clearing the listener makes a later stray activity result with this request code
			// return false instead of replying a second time.
			mPurchaseListener = null;
			deliverPurchase(listener, new GoogleIabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		} catch (RemoteException e) {
			Log.e(TAG, "RemoteException while launching purchase flow for sku " + sku, e);
			mPurchaseListener = null;
			deliverPurchase(listener, new GoogleIabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
		}
	}

	@Override
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns false for any other request code or when no flow is pending, which leaves the
		// result to the Activity itself.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		final OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// The listener is cleared before any reply, so each flow's listener is called once.
		mPurchaseListener = null;

		if (data == null) {
			deliverPurchase(listener, new GoogleIabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
			return true;
		}

		// A missing RESPONSE_CODE extra reads as OK through getResponseCode.
		int responseCode = getResponseCode(data.getExtras());
		String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
		String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);

		// A purchase needs both an OK Activity result and an OK store code. An OK Activity result
		// with a store error passes that error code on.
		if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
			if (purchaseData == null || dataSignature == null) {
				deliverPurchase(listener, new GoogleIabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "IAB returned null purchaseData or dataSignature"), null);
				return true;
			}
			GooglePurchase purchase;
			try {
				purchase = new GooglePurchase(purchaseData, dataSignature);
			} catch (JSONException e) {
				Log.e(TAG, "Failed to parse purchase data.", e);
				deliverPurchase(listener, new GoogleIabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
				return true;
			}
			// Verification runs only when the caller asked for it. If it fails, the parsed
			// purchase is still handed to the listener, with IABHELPER_VERIFICATION_FAILED.
			if (mVerifyPurchase && !verifyPurchase(mSignatureBase64, purchaseData, dataSignature)) {
				Log.e(TAG, "Purchase signature verification FAILED for sku " + purchase.getItemId());
				deliverPurchase(listener, new GoogleIabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getItemId()), purchase);
				return true;
			}
			deliverPurchase(listener, new GoogleIabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		} else if (resultCode == Activity.RESULT_OK) {
			deliverPurchase(listener, new GoogleIabResult(responseCode, "Problem purchashing item."), null);
		} else if (resultCode == Activity.RESULT_CANCELED) {
			deliverPurchase(listener, new GoogleIabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
		} else {
			deliverPurchase(listener, new GoogleIabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
		}
		return true;
	}

	@Override
	public void consume(final IPurchaseDetails itemInfo, final OnConsumeFinishedListener listener) {
		// The blocking consume call runs on a new thread, and its result is posted to the main
		// thread; after dispose the result is dropped.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final GoogleIabResult result = consumeSync(itemInfo);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (!mDisposed && listener != null) {
							listener.onConsumeFinished(itemInfo, result);
						}
					}
				});
			}
		}, "GoogleIabConsume").start();
	}

	private GoogleIabResult consumeSync(IPurchaseDetails itemInfo) {
		IInAppBillingService service = mService;
		if (!mSetupDone || service == null) {
			return new GoogleIabResult(IABHELPER_NOT_READY, "Billing is not ready to consume.");
		}
		// Only a GooglePurchase carries a token, so any other IPurchaseDetails, or null, gives
		// IABHELPER_MISSING_TOKEN, and so does an empty token.
		String token = (itemInfo instanceof GooglePurchase) ? ((GooglePurchase) itemInfo).getToken() : null;
		if (TextUtils.isEmpty(token)) {
			return new GoogleIabResult(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + (itemInfo == null ? null : itemInfo.getItemId()));
		}
		try {
			// The store consumes by purchase token, not by sku.
			int response = service.consumePurchase(API_VERSION, mContext.getPackageName(), token);
			if (response == BILLING_RESPONSE_RESULT_OK) {
				return new GoogleIabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + itemInfo.getItemId());
			}
			return new GoogleIabResult(response, "Error consuming sku " + itemInfo.getItemId());
		} catch (RemoteException e) {
			Log.e(TAG, "Remote exception while consuming.", e);
			return new GoogleIabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + itemInfo);
		}
	}

	@Override
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		// Each call fills a new Inventory on its own thread. The listener gets that inventory even
		// when the query failed, holding whatever was added before the failure.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Inventory inventory = new Inventory();
				final GoogleIabResult result = queryPurchases(inventory);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (!mDisposed && listener != null) {
							listener.onQueryInventoryFinished(result, inventory);
						}
					}
				});
			}
		}, "GoogleIabInventory").start();
	}

	/**
	 * Adds every owned purchase whose signature verifies; the others are left out.
	 */
	private GoogleIabResult queryPurchases(Inventory inventory) {
		IInAppBillingService service = mService;
		if (!mSetupDone || service == null) {
			return new GoogleIabResult(IABHELPER_NOT_READY, "Billing is not ready to query inventory.");
		}
		String continueToken = null;
		try {
			// Pages through the owned purchases: each reply may carry a continuation token, and
			// the loop asks again with it until the token is null or empty.
			do {
				Bundle ownedItems = service.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
				int response = getResponseCode(ownedItems);
				if (response != BILLING_RESPONSE_RESULT_OK) {
					return new GoogleIabResult(response, "Error refreshing inventory (querying owned items).");
				}
				ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
				ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
				if (purchaseDataList != null && signatureList != null) {
					// Entries are paired by index and the loop stops at the shorter list, so a
					// purchase without a matching signature is skipped.
					for (int i = 0; i < purchaseDataList.size() && i < signatureList.size(); i++) {
						String purchaseData = purchaseDataList.get(i);
						String signature = signatureList.get(i);
						// Unlike the purchase flow, verification here is not optional.
						if (verifyPurchase(mSignatureBase64, purchaseData, signature)) {
							// A JSON error in any entry ends the whole query with
							// IABHELPER_BAD_RESPONSE, and purchases already added stay in the
							// inventory.
							inventory.addPurchase(new GooglePurchase(purchaseData, signature));
						} else {
							Log.w(TAG, "Purchase signature verification FAILED, the purchase is left out.");
						}
					}
				}
				continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
			} while (!TextUtils.isEmpty(continueToken));
		} catch (RemoteException e) {
			Log.e(TAG, "Remote exception while refreshing inventory.", e);
			return new GoogleIabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
		} catch (JSONException e) {
			Log.e(TAG, "Error parsing JSON response while refreshing inventory.", e);
			return new GoogleIabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
		}
		return new GoogleIabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}

	/**
	 * The store's price text for each sku it knows; a sku it does not list is left out, and any
	 * failure gives an empty map.
	 */
	@Override
	public Map<String, String> getSkuPrices(List<String> skuWithTwoDecimalPlace) {
		Map<String, String> prices = new HashMap<>();
		IInAppBillingService service = mService;
		// Returns the empty map when billing is not ready or when no skus are given.
		if (!mSetupDone || service == null || skuWithTwoDecimalPlace == null || skuWithTwoDecimalPlace.isEmpty()) {
			return prices;
		}
		Bundle querySkus = new Bundle();
		// The list is copied into an ArrayList because putStringArrayList takes only that type.
		querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, new ArrayList<>(skuWithTwoDecimalPlace));
		try {
			Bundle skuDetails = service.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, querySkus);
			if (getResponseCode(skuDetails) != BILLING_RESPONSE_RESULT_OK) {
				return prices;
			}
			ArrayList<String> responseList = skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
			if (responseList != null) {
				for (String json : responseList) {
					JSONObject details = new JSONObject(json);
					// Maps productId to the store's price text; optString yields "" for a missing
					// key, so {"productId":"a"} maps "a" to "".
					prices.put(details.optString("productId"), details.optString("price"));
				}
			}
		} catch (RemoteException | JSONException e) {
			// An exception stops the loop at that entry, and prices put before it stay in the
			// returned map.
			Log.e(TAG, "Cannot query sku prices.", e);
		}
		return prices;
	}

	private void deliverSetup(final OnIabSetupFinishedListener listener, final GoogleIabResult result) {
		Log.d(TAG, "Setup finished: " + result);
		// A null listener gets only the log line. Otherwise the result is always posted to the
		// main thread, even when this runs on it, so the listener runs after the calling method
		// returns.
		if (listener == null) {
			return;
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onSetupFinished(result);
			}
		});
	}

	private void deliverPurchase(final OnIabPurchaseFinishedListener listener, final GoogleIabResult result,
	                             final IPurchaseDetails purchase) {
		Log.d(TAG, "Purchase finished: " + result);
		if (listener == null) {
			return;
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onPurchaseFinished(result, purchase);
			}
		});
	}

	/**
	 * A missing code means OK, as the billing service leaves it out on success.
	 */
	private static int getResponseCode(Bundle bundle) {
		// Accepts an Integer or a Long, and a Long is narrowed to int, so 7L becomes 7. A null
		// bundle reads as OK, and any other type gives IABHELPER_BAD_RESPONSE.
		Object code = (bundle == null) ? null : bundle.get(RESPONSE_CODE);
		if (code == null) {
			return BILLING_RESPONSE_RESULT_OK;
		} else if (code instanceof Integer) {
			return (Integer) code;
		} else if (code instanceof Long) {
			return (int) ((Long) code).longValue();
		}
		Log.e(TAG, "Unexpected type for bundle response code: " + code.getClass().getName());
		return IABHELPER_BAD_RESPONSE;
	}

	/**
	 * True only when the signature of signedData verifies (SHA1withRSA) against the Base64 public
	 * key; a missing key, data or signature fails.
	 */
	static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
		if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
			Log.e(TAG, "Purchase verification failed: missing data.");
			return false;
		}
		try {
			byte[] decodedKey = Base64.decode(base64PublicKey, Base64.DEFAULT);
			// The key string is Base64-decoded into an X.509-encoded RSA public key; a malformed
			// key throws and yields false through the catch.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decodedKey));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// The signature covers the UTF-8 bytes of the exact JSON text the store returned, so
			// that text must be passed in unchanged.
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.e(TAG, "Purchase verification failed.", e);
			return false;
		}
	}

	/**
	 * One Google Play purchase as the billing service reports it. The inventory keys purchases by
	 * item (sku), so the purchase id is the sku.
	 */
	static class GooglePurchase implements IPurchaseDetails {
		private final String mSku;
		private final String mDeveloperPayload;
		private final String mToken;
		private final String mOriginalJson;
		private final String mSignature;

		GooglePurchase(String jsonPurchaseInfo, String signature) throws JSONException {
			JSONObject o = new JSONObject(jsonPurchaseInfo);
			// optString gives "" rather than null for a missing field.
			mSku = o.optString("productId");
			mDeveloperPayload = o.optString("developerPayload");
			// Takes "token" when present, otherwise "purchaseToken", otherwise "". An empty token
			// later makes consume answer IABHELPER_MISSING_TOKEN.
			mToken = o.optString("token", o.optString("purchaseToken"));
			// The raw JSON is kept as the receipt because the signature covers that exact text.
			mOriginalJson = jsonPurchaseInfo;
			mSignature = signature;
		}

		@Override
		public String getPurchaseId() {
			return mSku;
		}

		@Override
		public String getItemId() {
			return mSku;
		}

		@Override
		public String getDeveloperPayload() {
			return mDeveloperPayload;
		}

		@Override
		public String getReceipt() {
			return mOriginalJson;
		}

		@Override
		public String getSignature() {
			return mSignature;
		}

		String getToken() {
			return mToken;
		}

		@Override
		public String toString() {
			return "GooglePurchase:" + mOriginalJson;
		}
	}
}
