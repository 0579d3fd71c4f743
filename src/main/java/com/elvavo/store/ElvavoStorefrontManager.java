/*
 * Runs the app's storefront as a singleton: it fetches categories, items and item details through
 * a connection wrapper and keeps the replies in an in-memory cache keyed by request type. Before
 * caching, it overlays prices from the in-app billing helper and sorts the results. setupStore
 * first syncs the user's server-side applyings into the local database on a worker thread, guarded
 * by a one-permit semaphore, and then builds the billing helper. Purchases run through
 * PurchaseFlowRunner, and the manager refuses a new paid one while the previous paid runner is
 * unfinished. Static helpers import bundled packages, claim downloaded transactions and replay
 * purchases recorded as unfinished.
 */
package com.elvavo.store;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.text.TextUtils;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.elvavo.Log;
import com.elvavo.asset.ElvavoAssetManager;
import com.elvavo.asset.dto.IAssetPackage;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.channel.packet.store.GetCategoriesResponse;
import com.elvavo.channel.packet.store.GetItemDetailsResponse;
import com.elvavo.channel.packet.store.GetItemsResponse;
import com.elvavo.channel.packet.store.GetMyApplyingsResponse;
import com.elvavo.channel.packet.store.dto.ServerApplying;
import com.elvavo.channel.packet.store.dto.ServerCategory;
import com.elvavo.channel.packet.store.dto.ServerItem;
import com.elvavo.channel.packet.store.enums.SocialType;
import com.elvavo.connect.IElvavoConnect;
import com.elvavo.connect.impl.ElvavoConnectConfiguration;
import com.elvavo.database.DBProcessingPurchaseTask;
import com.elvavo.database.DBStoreTransaction;
import com.elvavo.database.DBStoreTransaction.TransactionState;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ElvavoTable;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.filetransfer.ProgressListener;
import com.elvavo.store.dto.IabResult;
import com.elvavo.store.utils.IInAppBillingHelper;
import com.elvavo.store.utils.ServerCategoryComparator;
import com.elvavo.store.utils.ServerItemComparator;
import com.elvavo.type.ElvavoError;
import com.elvavo.utils.ElvavoRunnable;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

public class ElvavoStorefrontManager {
	/**
	 * Holds the manager built by the latest create(). It is null before that and after destroy().
	 * getInstance() reads it without the class lock.
	 */
	private static ElvavoStorefrontManager instance;
	private final ElvavoStorefrontConnect connect;
	private final ElvavoStoreDownloader downloader;
	private final Context context;
	/**
	 * The values are a sorted category list, a sorted item list or a single ServerItem, depending
	 * on the key prefix. ConcurrentHashMap lets query callbacks write it without taking the
	 * manager's lock.
	 */
	private final Map<String, CacheObject> cache = new ConcurrentHashMap<String, CacheObject>();
	/**
	 * Stays null until setupBilling builds it. It goes back to null after a failed setup or after
	 * exitPaymentService. isBillingReady tests only this field.
	 */
	private IInAppBillingHelper billingHelper = null;
	/**
	 * The runner of the latest paid purchase. Free-item runners are never stored here, so they
	 * neither block nor are blocked by it.
	 */
	private PurchaseFlowRunner purchaseRunner = null;
	/**
	 * A single permit, so at most one syncMyApplyings does its check, query and save at a time.
	 * Each path in syncMyApplyings that got the permit releases it.
	 */
	private final Semaphore applyingSync = new Semaphore(1);

	/**
	 * Wraps the raw connection. It builds the downloader from the application identifier and the
	 * unique identifier in that connection's configuration.
	 */
	private ElvavoStorefrontManager(IElvavoConnect connect, Context context) {
		this.connect = new ElvavoStorefrontConnect(connect);
		final ElvavoConnectConfiguration configuration = connect.getConfiguration();
		downloader = new ElvavoStoreDownloader(configuration.getApplication().getIdentifier(),
		                                      configuration.getUniqueIdentifier(), this);
		this.context = context;
	}

	/**
	 * Replaces any earlier instance without disposing its billing helper. Call destroy() first if
	 * one exists.
	 */
	public static synchronized ElvavoStorefrontManager create(IElvavoConnect connect, Context context) {
		instance = new ElvavoStorefrontManager(connect, context);

		return instance;
	}

	/**
	 * The singleton is cleared even when exitPaymentService skips disposal because a purchase is
	 * running.
	 */
	public static synchronized void destroy() {
		if (instance != null) {
			instance.exitPaymentService();
			instance = null;
		}
	}

	public static ElvavoStorefrontManager getInstance() {
		return instance;
	}

	/**
	 * The key is stored on the enum constant itself, so it is shared across manager instances and
	 * stays until it is set again.
	 */
	public void setPublicKey(final StoreType type, final String publicKey) {
		type.setPublicKey(publicKey);
	}

	/**
	 * Setup IabHelper (in-app billing helper) which is required to do in-app billing.
	 */
	public synchronized void setupStore(final StoreType type, final IInAppBillingHelper.OnIabSetupFinishedListener listener) {
		// Sync my applyings first, then set up billing.
		queryMyApplyings(new OnGetMyApplyingFinishedListener() {
			// The synced flag is ignored, so billing setup goes ahead whether the applyings sync
			// succeeded or failed.
			@Override
			public void onMyApplyingsFinished(boolean synced) {
				// Setup runs through ElvavoRunnable instead of on the sync worker thread that
				// delivered this callback.
				new ElvavoRunnable() {
					@Override
					public void run() {
						setupBilling(type, listener);
					}
				}.execute();
			}
		});
	}

	/**
	 * This will release used resources. Should call setupStore() to re-new it for store service.
	 */
	public synchronized void exitPaymentService() {
		// Disposal is skipped while a purchase is running, so the runner keeps a live helper. A
		// later call is then needed to release it.
		if (purchaseRunner != null && purchaseRunner.isRunning()) {
			Log.warn("A purchase for payment is running. exitPaymentService do nothing.");
		} else {
			if (billingHelper != null) {
				billingHelper.dispose();
				billingHelper = null;
			}
		}
	}

	/**
	 * Queries my applyings from the server and stores them locally, unless they were synced before.
	 */
	protected void queryMyApplyings(OnGetMyApplyingFinishedListener listener) {
		// With force false, a persisted synced flag short-circuits the server query.
		queryMyApplyingsAsync(listener, false);
	}

	/**
	 * A new thread is used because syncMyApplyings can block on the semaphore. The listener is
	 * called from that thread or from the connection's callback.
	 */
	protected void queryMyApplyingsAsync(final OnGetMyApplyingFinishedListener listener,
	                                     final boolean force) {
		// a none UI thread
		new Thread(new Runnable() {
			@Override
			public void run() {
				syncMyApplyings(listener, force);
			}
		}).start();
	}

	private void syncMyApplyings(final OnGetMyApplyingFinishedListener listener,
	                             final boolean force) {
		try {
			// Blocks until any earlier sync releases the permit, which serialises overlapping
			// calls.
			applyingSync.acquire();
		}
		catch (InterruptedException e) {
			// No permit was taken on this path, so none is released.
			Log.error("Get my applying sync with interruption!");
			if (listener != null) {
				listener.onMyApplyingsFinished(false);
			}
			return;
		}

		if (force) {
			// Clearing the persisted flag makes the check below fail, which forces a server query
			// even after an earlier successful sync.
			ElvavoDatabase.Store.getMyApplyingSynced.setBoolean(false);
		}
		final boolean synced = ElvavoDatabase.Store.getMyApplyingSynced.getBooleanOrDefault(false);
		if (synced) {
			Log.debug("Get my applying synced before.");
			// Released before the listener runs, so a listener that starts another sync does not
			// deadlock.
			applyingSync.release();
			if (listener != null) {
				listener.onMyApplyingsFinished(true);
			}
			return;
		}

		// Once the request is accepted, the callback, not this method, releases the permit and
		// notifies the listener.
		final int callResult = connect.getMyApplyings(new IElvavoStorefrontIQCallback<GetMyApplyingsResponse>() {

			@Override
			public void onResponse(GetMyApplyingsResponse response) {
				Log.debug("response: " + response);
				List<ServerApplying> applyings = response.getApplyings();
				ManagedObjectContext dbMoc = null;
				if (applyings != null) {
					dbMoc = new ManagedObjectContext();
					Set<String> queriedItemIds = Sets.newHashSet();
					// Consumable applyings are always applied. A non-consumable one is applied
					// only for the first occurrence of its item id, and only when no local
					// transaction exists. Two applyings for item "x" with no local row therefore
					// produce one apply.
					for (ServerApplying applying : applyings) {
						boolean needApply = false;
						if (applying.isConsumable()) {
							needApply = true;
						}
						else {
							String itemId = applying.getItem();
							if (!queriedItemIds.contains(itemId)) {
								queriedItemIds.add(itemId);
								// The lookup uses its own fresh context, so it sees only saved
								// rows and not the rows pending in dbMoc.
								DBStoreTransaction transaction = ManagedObjectFactory.StoreTransaction.getTransaction(itemId, new ManagedObjectContext());
								if (transaction == null) {
									needApply = true;
								}
							}
						}
						if (needApply) {
							ManagedObjectFactory.StoreTransaction.applyServerApplying(applying, null, dbMoc, true);
						}
					}
				}
				// The flag is set only when the reply had a list, possibly empty, and the save
				// succeeded. A null list leaves it unset, so the next call queries again. The
				// listener still gets true in both cases.
				if (dbMoc != null && dbMoc.save()) {
					ElvavoDatabase.Store.getMyApplyingSynced.setBoolean(true);
				}
				applyingSync.release();
				if (listener != null) {
					listener.onMyApplyingsFinished(true);
				}
			}

			@Override
			public void onError(ElvavoIQ errorIQ) {
				Log.error(errorIQ.toString());
				applyingSync.release();
				if (listener != null) {
					listener.onMyApplyingsFinished(false);
				}
			}
		});
		// A code other than NO_ERROR means the request was not accepted. The failure is reported
		// and the permit released here.
		if (callResult != ElvavoError.NO_ERROR.getCode()) {
			if (listener != null) {
				listener.onMyApplyingsFinished(false);
			}
			applyingSync.release();
		}
	}

	/**
	 * Its name is the prefix of every cache key built by buildCacheKey.
	 */
	private enum RequestType {
		GetCategory,
		GetItems,
		GetItemDetails,
	}

	/**
	 * On a cache hit the listener is called before this method returns. A stale entry is removed
	 * and a fresh request is sent.
	 */
	public int queryCategories(final IElvavoStoreQueryFinishedListener<List<ServerCategory>> listener,
	                           final long maxCacheAgeInMillis) {
		String cacheKey = buildCacheKey(RequestType.GetCategory, null);
		List<ServerCategory> cachedCategories = (List<ServerCategory>) getCached(cacheKey, maxCacheAgeInMillis);
		if (cachedCategories != null) {
			listener.onQueryFinished(cachedCategories);
			return ElvavoError.NO_ERROR.getCode();
		}
		final int callResult = connect.getCategories(new
				                                             IElvavoStorefrontIQCallback<GetCategoriesResponse>() {
					                                             @Override
					                                             public void onResponse(GetCategoriesResponse response) {
						                                             Log.debug("response: " + response);
						                                             List<ServerCategory> categories = response.getCategories();
						                                             // The list is sorted in place before caching, so
						                                             // cache hits return the same order as the first
						                                             // reply.
						                                             Collections.sort(categories, new ServerCategoryComparator());
						                                             String key = cacheKey;
						                                             cache.put(key, new CacheObject(categories));
						                                             listener.onQueryFinished(categories);
					                                             }

					                                             @Override
					                                             public void onError(ElvavoIQ error) {
						                                             listener.onQueryFailed(error);
					                                             }
				                                             });
		return callResult;
	}

	/**
	 * Passes an age of 0. Whether a zero age ever counts as fresh is decided by
	 * CacheObject.isFresh.
	 */
	public int queryItemDetails(final String itemId,
	                            final IElvavoStoreQueryFinishedListener<ServerItem> listener) {
		return queryItemDetails(itemId, listener, 0);
	}

	public int queryItemDetails(final String itemId,
	                            final IElvavoStoreQueryFinishedListener<ServerItem> listener,
	                            final long maxCacheAgeInMillis) {
		String cacheKey = buildCacheKey(RequestType.GetItemDetails, itemId);
		ServerItem item = (ServerItem) getCached(cacheKey, maxCacheAgeInMillis);
		if (item != null) {
			listener.onQueryFinished(item);
			return ElvavoError.NO_ERROR.getCode();
		}
		final int callResult = connect.getItemDetails(itemId,
		                                              new IElvavoStorefrontIQCallback<GetItemDetailsResponse>() {
			                                              @Override
			                                              public void onResponse(GetItemDetailsResponse response) {
				                                              ServerItem item = response.getItem();
				                                              Log.debug("before price: " + item.getIdentifier() + "-" + item.getPrice());
				                                              // For a paid item, the store's price for its
				                                              // identifier replaces the server price. If the store
				                                              // has no entry, or there is no billing helper, the
				                                              // server price stays.
				                                              if (billingHelper != null) {
					                                              if (!item.isFreeItem()) {
						                                              List<String> onePaidItemId = Lists.newArrayList();
						                                              onePaidItemId.add(item.getIdentifier());
						                                              Map<String, String> newPrices = billingHelper.getSkuPrices(onePaidItemId);
						                                              String newPrice = newPrices.get(item.getIdentifier());
						                                              if (newPrice != null) {
							                                              item.setPrice(newPrice);
						                                              }
						                                              Log.debug("after price: " + item.getIdentifier() + "-" + item.getPrice());
					                                              }
				                                              }
				                                              else {
					                                              Log.error("mIabHelper is null!!!");
				                                              }
				                                              // Builds the same key as the one checked before the
				                                              // request.
				                                              String key = buildCacheKey(RequestType.GetItemDetails, itemId);
				                                              cache.put(key, new CacheObject(item));
				                                              listener.onQueryFinished(item);
			                                              }

			                                              @Override
			                                              public void onError(ElvavoIQ error) {
				                                              listener.onQueryFailed(error);
			                                              }
		                                              });
		return callResult;
	}

	/**
	 * @param page --  startit no
	 * @param rows -- number of element
	 */
	public int queryItems(String categoryId,
	                      int page,
	                      int rows,
	                      final IElvavoStoreQueryFinishedListener<List<ServerItem>> listener,
	                      final long maxCacheAgeInMillis) {
		// The key joins category, page and rows. For example, category "c1", page 2 and rows 10
		// give "GetItemsc12:10".
		String cacheKey = buildCacheKey(RequestType.GetItems,
		                                categoryId + page + ":" + rows);
		List<ServerItem> items = (List<ServerItem>) getCached(cacheKey, maxCacheAgeInMillis);
		if (items != null) {
			listener.onQueryFinished(items);
			return ElvavoError.NO_ERROR.getCode();
		}
		final int callResult;
		callResult = connect.getItems(categoryId, page, rows,
		                              new IElvavoStorefrontIQCallback<GetItemsResponse>() {
			                              @Override
			                              public void onResponse(GetItemsResponse response) {
				                              List<ServerItem> items = response.getItems();
				                              List<String> paidIdentifiers = Lists.newArrayList();
				                              // Each listed item also fills the item-details
				                              // cache. The same object is stored, so the price
				                              // updates below also reach those cached entries.
				                              for (ServerItem item : items) {
					                              String key = buildCacheKey(RequestType.GetItemDetails, item.getIdentifier());
					                              cache.put(key, new CacheObject(item));
					                              Log.debug("before price: " + item.getIdentifier() + "-" + item.getPrice());
					                              if (!item.isFreeItem()) {
						                              paidIdentifiers.add(item.getIdentifier());
					                              }
				                              }
				                              if (billingHelper != null) {
					                              int fromIndex = 0;
					                              // Prices are requested in chunks of at most 20
					                              // identifiers. With 45 paid items the chunks are
					                              // 0-20, 20-40 and 40-45.
					                              int maxNumberOfQueryItems = 20;
					                              while (fromIndex < paidIdentifiers.size()) {
						                              int endIndex = fromIndex + maxNumberOfQueryItems;
						                              if (endIndex > paidIdentifiers.size()) {
							                              endIndex = paidIdentifiers.size();
						                              }
						                              Log.debug("Query item prices for "
								                                        + fromIndex + "-" + endIndex);
						                              List<String> subPaidItemId = paidIdentifiers.subList(fromIndex, endIndex);
						                              Map<String, String> itemPrices = billingHelper.getSkuPrices(subPaidItemId);
						                              // Each chunk's price map is applied to the whole
						                              // list. Items outside the chunk get null and keep
						                              // their current price.
						                              for (ServerItem item : items) {
							                              String newPrice = itemPrices.get(item.getIdentifier());
							                              if (newPrice != null) {
								                              item.setPrice(newPrice);
							                              }
							                              Log.debug("after price: " + item.getIdentifier() + "-" + item.getPrice());
						                              }
						                              fromIndex = endIndex;
					                              }
				                              }
				                              else {
					                              Log.error("mIabHelper is null!!!");
				                              }
				                              // Sorting happens after the price update, so the
				                              // comparator sees store prices.
				                              Collections.sort(items,
				                                               new ServerItemComparator());
				                              cache.put(cacheKey, new CacheObject(items));
				                              listener.onQueryFinished(items);
			                              }

			                              @Override
			                              public void onError(ElvavoIQ error) {
				                              listener.onQueryFailed(error);
			                              }
		                              });
		return callResult;
	}

	/**
	 * success is a boxed Boolean. On early failures itemId is passed as null.
	 */
	public static interface OnPurchaseFinishedListener {

		void onPurchaseFinished(Boolean success,
		                        String itemId,
		                        String message);
	}

	/**
	 * Defaults shouldSaveForReplay to true.
	 */
	public void purchaseItemForElvavoFriend(String beneficiaryJid,
	                                       ServerItem item,
	                                       Activity activity,
	                                       OnPurchaseFinishedListener listener) {
		purchaseItemForElvavoFriend(beneficiaryJid, item, activity, true, listener);
	}

	public void purchaseItemForElvavoFriend(String beneficiaryJid,
	                                       ServerItem item,
	                                       Activity activity,
	                                       boolean shouldSaveForReplay,
	                                       OnPurchaseFinishedListener listener) {
		// The listener is called directly here, with no null check on this path.
		if (beneficiaryJid == null || item == null) {
			Log.error("purchaseItemForElvavoFriend() missing needed parameters");
			listener.onPurchaseFinished(false, null, "Some parameters is not provided!");
			return;
		}
		PurchaseFlowRunner prunner = preparePurchaseFlowRunner(item, activity, listener);
		if (prunner != null) {
			// The recipient and retry flag must be set before start(), which begins the flow.
			prunner.setBeneficiaryJid(beneficiaryJid);
			prunner.setRetryEnabled(shouldSaveForReplay);
			prunner.start();
		}
	}

	/**
	 * Requires both the social id and the display name of the recipient.
	 */
	public void purchaseItemForSocialFriend(String beneficiarySocialId,
	                                        String beneficiarySocialName,
	                                        SocialType socialType,
	                                        ServerItem item,
	                                        Activity activity,
											boolean shouldSaveForReplay,
	                                        OnPurchaseFinishedListener listener) {
		if (beneficiarySocialId == null || beneficiarySocialName == null || item == null) {
			Log.error("purchaseItemForSocialFriend() missing needed parameters");
			listener.onPurchaseFinished(false, null, "Some parameters is not provided!");
			return;
		}
		PurchaseFlowRunner prunner = preparePurchaseFlowRunner(item, activity, listener);
		if (prunner != null) {
			prunner.setSocialInfo(beneficiarySocialId, beneficiarySocialName, socialType);
			prunner.setRetryEnabled(shouldSaveForReplay);
			prunner.start();
		}
	}

	/**
	 * Defaults shouldSaveForReplay to true.
	 */
	public void purchaseItem(ServerItem item,
	                         Activity activity,
	                         OnPurchaseFinishedListener listener) {
		purchaseItem(item, activity, true, listener);
	}

	public void purchaseItem(ServerItem item,
	                         Activity activity,
	                         boolean shouldSaveForReplay,
	                         OnPurchaseFinishedListener listener) {
		PurchaseFlowRunner prunner = preparePurchaseFlowRunner(item, activity, listener);
		if (prunner != null) {
			prunner.setRetryEnabled(shouldSaveForReplay);
			prunner.start();
		}
	}

	/**
	 * Returns null when no purchase can start, after reporting the failure to the listener if
	 * there is one. A free item gets a runner with no activity or billing helper and skips the
	 * one-at-a-time check. A paid item gets the current billingHelper, which may be null before
	 * setup, and becomes purchaseRunner.
	 */
	private PurchaseFlowRunner preparePurchaseFlowRunner(ServerItem item,
	                                                     Activity activity,
	                                                     OnPurchaseFinishedListener listener) {
		PurchaseFlowRunner prunner = null;
		if (item == null) {
			Log.error("preparePurchaseFlowRunner() purchaseItem is null");
			if (listener != null) {
				listener.onPurchaseFinished(false, null, "purchaseItem is null!");
			}
		}
		else if (item.isFreeItem()) {
			prunner = new PurchaseFlowRunner(item, this, listener);
			prunner.attach(null, null);
		}
		else if (purchaseRunner != null && !purchaseRunner.isFinished()) {
			Log.error("preparePurchaseFlowRunner() Another purchase is under progress!");
			if (listener != null) {
				listener.onPurchaseFinished(false, null, "Another purchase is under progress!");
			}
		}
		else {
			prunner = new PurchaseFlowRunner(item, this, listener);
			prunner.attach(activity, billingHelper);
			purchaseRunner = prunner;
		}

		return prunner;
	}

	public void downloadItem(ServerItem item,
	                         File file,
	                         ProgressListener listener) {
		downloader.requestDownload(item, file, listener);
	}

	/**
	 * Passes false to findTransaction, whereas importDefaultPackage passes true and then handles a
	 * record reporting isNew(). The result goes to the downloader as returned.
	 */
	public void downloadPackage(final String packageId,
	                            final String type,
	                            final File destinationDir,
	                            final ProgressListener listener) {
		DBStoreTransaction dbTransaction = ManagedObjectFactory.StoreTransaction.findTransaction(packageId, new ManagedObjectContext(), false);
		downloader.downloadTransaction(dbTransaction, destinationDir, listener);
	}

	/**
	 * Installs a bundled package into targetStoreDir/packageId and records it as a downloaded
	 * transaction. Any null argument returns false at once.
	 */
	public static boolean importDefaultPackage(final String packageId,
	                                           final File sourceStoreDir,
	                                           final File targetStoreDir) {
		if (packageId == null || sourceStoreDir == null || targetStoreDir == null) {
			Log.error("importDefaultPackage failed as there is something not given!");
			return false;
		}

		ManagedObjectContext moc = new ManagedObjectContext();
		DBStoreTransaction dbTransaction = ManagedObjectFactory.StoreTransaction.findTransaction(packageId, moc, true);
		if (dbTransaction == null) {
			return false;
		}

		boolean success;
		// A new record is filled in as a non-consumable in state DownloadAlready. An existing
		// record keeps its state, so a package already Claimed returns false.
		if (dbTransaction.isNew()) {
			dbTransaction.setItemId(packageId);
			dbTransaction.setConsumable(false);
			dbTransaction.setTransactionState(TransactionState.DownloadAlready);
		}
		success = ElvavoAssetManager.getInstance().installPackage(packageId,
		                                                         sourceStoreDir,
		                                                         new File(targetStoreDir, packageId),
		                                                         true,
		                                                         null,
		                                                         null);

		// Names and the package type as its one category are copied from the installed package
		// only after a successful install.
		if (success) {
			IAssetPackage installedPackage = ElvavoAssetManager.getInstance().getPackage(packageId);
			if (installedPackage != null) {
				dbTransaction.setNames(installedPackage.getNames());
				Set<String> categories = Sets.newHashSet();
				categories.add(installedPackage.getType());
				ManagedObjectFactory.StoreTransaction.saveTransactionCategories(packageId, categories, moc);
			}
		}

		// The result reflects only a successful save and the stored state, not the install result.
		success = false;
		try {
			moc.save();
			success = dbTransaction.getTransactionState() == TransactionState.DownloadAlready;
		}
		catch (SQLException e) {
			Log.error("importDefaultPackage fail to save context:" + e.getMessage());
		}

		return success;
	}

	/**
	 * claimItem looks the transaction up with findTransaction, claimPackage with getTransaction.
	 * Both then share claimTransaction.
	 */
	public static boolean claimItem(final String itemId) {
		DBStoreTransaction transaction = ManagedObjectFactory.StoreTransaction.findTransaction(itemId, new ManagedObjectContext(), false);
		return claimTransaction(transaction);
	}

	public static boolean claimPackage(final String packageId) {
		DBStoreTransaction transaction = ManagedObjectFactory.StoreTransaction.getTransaction(packageId, new ManagedObjectContext());
		return claimTransaction(transaction);
	}

	/**
	 * Only a transaction in DownloadAlready moves to Claimed. A null transaction or any other
	 * state returns false. After a successful save, the item's local package is deleted through
	 * the asset manager.
	 */
	private static boolean claimTransaction(final DBStoreTransaction transaction) {
		boolean success = false;
		if (transaction != null) {
			TransactionState transactionState = transaction.getTransactionState();
			switch (transactionState) {
				case DownloadAlready:
					ManagedObjectContext moc = new ManagedObjectContext();
					transaction.setTransactionState(TransactionState.Claimed);
					// The transaction is registered in the fresh context so that save() writes its
					// new state.
					moc.register(transaction);
					success = moc.save();
					break;
				default:
					break;

			}
		}
		if (success) {
			ElvavoAssetManager.getInstance().deletePackage(transaction.getItemId());
		}
		return success;
	}

	/**
	 * Get the progress listener of an itemId that is querying download by call downloadItem() /
	 * downloadPackage().
	 *
	 * @param itemId
	 *            the id of item.
	 * @return ProgressListener return null if no any progress listener of itemId exists.
	 */
	public ProgressListener getDownloadListener(String itemId) {
		// A null id returns null before reaching the downloader.
		if (itemId == null) {
			return null;
		} else {
			return downloader.getProgressListener(itemId);
		}
	}

	/**
	 * Cancel a download request for an item.
	 *
	 * @param itemId
	 *            the id of item.
	 */
	public void cancelDownload(String itemId) {
		downloader.cancelDownload(itemId);
	}

	/**
	 * You need to call this method from the parent activity that creates
	 * this object. If the request is handled by ElvavoStorefrontManager,
	 * return true. Otherwise, return false
	 *
	 * @param requestCode The integer request code originally supplied to
	 *                    startActivityForResult(), allowing you to identify who this
	 *                    result came from.
	 * @param resultCode  The integer result code returned by the child activity
	 *                    through its setResult().
	 * @param data        Customerized data returned by the child activity
	 */
	public boolean onActivityResult(int requestCode,
									int resultCode,
									Intent data) {
		// Short-circuits to false when there is no billing helper, so the result is then left for
		// other handlers.
		return isBillingReady() && billingHelper.handleActivityResult(requestCode, resultCode, data);
    }

	public boolean isBillingReady() {
		return billingHelper != null;
	}

	/**
	 * Clear all inquired CacheObject<List<ServerCategory>>,
	 * CacheObject<List<ServerItem>> and CacheObject<ServerItem>
	 */
	public void clearCache() {
		cache.clear();
	}

	protected ElvavoStorefrontConnect getConnect() {
		return connect;
	}

	/**
	 * Shares the manager lock with setupStore and exitPaymentService.
	 */
	private synchronized void setupBilling(StoreType type, IInAppBillingHelper.OnIabSetupFinishedListener listener) {
		if (type == null) {
			Log.error("No specified any store type. Cannot setup IabHelper.");
			return;
		}
		// An existing helper whose setup is not done gets restarted with the new listener instead
		// of being replaced. Without a listener, nothing happens. A null helper, or one whose
		// setup is done, falls through to a new helper.
		if (billingHelper != null && !billingHelper.isSetupDone()) {
			Log.debug("IabHelper setup already.");
			if (listener != null) {
				billingHelper.restartSetup(listener);
			}
			return;
		}
		billingHelper = InAppBillingHelperFactory.create(type, context);
		// setup in-app billing service
		billingHelper.startSetup(new IInAppBillingHelper.OnIabSetupFinishedListener() {

			@Override
			public void onSetupFinished(IabResult result) {
				// A failed setup disposes the helper and nulls it, so isBillingReady returns
				// false. Exceptions from dispose are logged, so the listener is still told.
				if (result.isFailure() && billingHelper != null) {
					try {
						// dispose if got incomplete billingHelper
						billingHelper.dispose();
					} catch (Exception e) {
						Log.error("Exception on dispose IAB helper", e);
					}
					billingHelper = null;
				}

				if (listener != null) {
					listener.onSetupFinished(result);
				}
			}
		});
	}

	/**
	 * Returns null on a miss or when the entry is stale, and removes stale entries as they are
	 * read.
	 */
	private Object getCached(String key, long maxCacheAgeInMillis) {
		Object ret = null;
		CacheObject cachedItem = cache.get(key);
		if (cachedItem != null) {
			if (cachedItem.isFresh(maxCacheAgeInMillis)) {
				ret = cachedItem.value;
			}
			else {
				cache.remove(key);
			}
		}
		return ret;
	}

	private static String buildCacheKey(RequestType type, String extra) {
		// A null or empty extra gives just the type name, for example "GetCategory".
		return type.name() + (Strings.isNullOrEmpty(extra) ? "" : extra);
	}

	/**
	 * Takes the first recorded task that has both an item and a store type, and sets up that store
	 * with a handler that retries it. After each retry finishes, this method runs again and picks
	 * the first matching row again.
	 */
	public static void resumeIncompleteTransactions(final Activity activity) {
		List<DBProcessingPurchaseTask> tasks = new ManagedObjectContext().query(ElvavoTable.ProcessingPurchaseTask,
				"serverItemId IS NOT NULL AND storeType IS NOT NULL", new String[0]);
		if (tasks.size() > 0) {
			DBProcessingPurchaseTask task = tasks.get(0);
			// valueOf needs an exact constant name such as "GooglePlay". Any other string throws
			// IllegalArgumentException.
			StoreType storeType = StoreType.valueOf(task.getStoreType());
			if (storeType != null) {
				ElvavoStorefrontManager msm = ElvavoStorefrontManager.getInstance();
				if (msm != null) {
					msm.setupStore(storeType, new HandleIncompleteTransactionTask(activity, task));
				}
			}
		}
	}

	/**
	 * Holds the activity weakly, so a pending retry does not keep it alive.
	 */
	private static class HandleIncompleteTransactionTask implements OnPurchaseFinishedListener, IInAppBillingHelper.OnIabSetupFinishedListener {
		private DBProcessingPurchaseTask purchaseTask;
		private WeakReference<Activity> activityRef;

		public HandleIncompleteTransactionTask(final Activity activity, DBProcessingPurchaseTask purchaeTask) {
			this.purchaseTask = purchaeTask;
			activityRef = new WeakReference<Activity>(activity);
		}

		@Override
		public void onSetupFinished(IabResult result) {
			// Retries only when billing setup succeeded, the stored item data loads, and both the
			// activity and the manager still exist. Otherwise the retry chain stops here.
			if (result.isSuccess()) {
				ServerItem item = new ServerItem();
				if (item.loadData(purchaseTask.getServerItemData())) {
					Activity activity = activityRef.get();
					if (activity != null) {
						ElvavoStorefrontManager msm = ElvavoStorefrontManager.getInstance();
						if (msm != null) {
							// The recipient is chosen in order: an Elvavo jid, then a social id,
							// then the buyer. Replay passes false for saving, so it does not
							// record itself again.
							if (!TextUtils.isEmpty(purchaseTask.getBeneficiaryJid())) {
								msm.purchaseItemForElvavoFriend(purchaseTask.getBeneficiaryJid(), item, activity, false, this);
							}
							else if (!TextUtils.isEmpty(purchaseTask.getBeneficiarySocialId())) {
								SocialType socialType = SocialType.valueOf(purchaseTask.getBeneficiarySocialType());
								msm.purchaseItemForSocialFriend(purchaseTask.getBeneficiarySocialId(), purchaseTask.getBeneficiarySocialName(), socialType, item, activity, false, this);
							}
							else {
								msm.purchaseItem(item, activity, false, this);
							}
						}
					}
				}
			}
		}

		/**
		 * Success and failure both lead to the next resume attempt.
		 */
		@Override
		public void onPurchaseFinished(Boolean success, String itemId, String message) {
			resume();
		}

		public void resume() {
			Activity activity = activityRef.get();
			if (activity != null) {
				resumeIncompleteTransactions(activity);
			}
		}
	}

	/**
	 * synced is true after a server reply is handled or when an earlier sync is recorded. It is
	 * false on interruption, on an error reply or when the request was not accepted.
	 */
	protected interface OnGetMyApplyingFinishedListener {
		void onMyApplyingsFinished(final boolean synced);
	}
}
