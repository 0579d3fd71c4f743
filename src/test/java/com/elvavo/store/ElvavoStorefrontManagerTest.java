/*
 * Queries the store catalogue through ElvavoStorefrontManager against PlatformServer. After
 * sign-up the test waits for the manager singleton, then runs three query kinds in turn: the
 * categories, a category's items by offset and count, and one item's details. Each query reports
 * to its own Result listener, and waitFor polls done() until the answer arrives.
 */
package com.elvavo.store;

import com.elvavo.elvavo.main.MainTestSupport;
import com.elvavo.channel.packet.store.dto.ServerCategory;
import com.elvavo.channel.packet.store.dto.ServerItem;
import com.elvavo.channel.packet.ElvavoIQ;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import platform.PlatformServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The store: the categories (featured and credit among them), a category's items and an item's details come from the server. */
@RunWith(RobolectricTestRunner.class)
public class ElvavoStorefrontManagerTest {

	@Before
	public void startPlatform() throws Exception {
		PlatformServer.start();
	}

	@After
	public void stopPlatform() {
		PlatformServer.stop();
	}

	@Test
	public void catalogueAndItemDetailsComeFromTheServer() throws Exception {
		MainTestSupport.signUpAndConnect("+85291230021");
		// The manager can still be null just after connecting, and every query below needs it.
		MainTestSupport.waitFor(() -> ElvavoStorefrontManager.getInstance() != null);
		ElvavoStorefrontManager store = ElvavoStorefrontManager.getInstance();

		Result<List<ServerCategory>> categories = new Result<>();
		store.queryCategories(categories, 0);
		MainTestSupport.waitFor(categories::done);
		List<String> categoryIds = new ArrayList<>();
		for (ServerCategory category : categories.value.get()) {
			categoryIds.add(category.getIdentifier());
		}
		assertTrue(categoryIds.toString(), categoryIds.containsAll(java.util.Arrays.asList("sticker", "featured", "credit")));

		Result<List<ServerItem>> items = new Result<>();
		// Asks for the sticker category from offset 0 for at most 20 items; sticker.dimsum must be
		// among them.
		store.queryItems("sticker", 0, 20, items, 0);
		MainTestSupport.waitFor(items::done);
		List<String> itemIds = new ArrayList<>();
		for (ServerItem item : items.value.get()) {
			itemIds.add(item.getIdentifier());
		}
		assertTrue(itemIds.toString(), itemIds.contains("sticker.dimsum"));

		Result<ServerItem> details = new Result<>();
		store.queryItemDetails("sticker.dimsum", details);
		MainTestSupport.waitFor(details::done);
		ServerItem paid = details.value.get();
		assertEquals("Dim Sum Party", paid.getName());
		// The same item opens a paid detail screen in PaidItemPurchaseTest.
		assertFalse(paid.isFreeItem());

		Result<List<ServerItem>> credit = new Result<>();
		store.queryItems("credit", 0, 20, credit, 0);
		MainTestSupport.waitFor(credit::done);
		// Only the first credit item is checked; it must be a credit product and consumable.
		assertEquals(ServerItem.Product.Credit, credit.value.get().get(0).getProduct());
		assertTrue(credit.value.get().get(0).isConsumable());
	}

	/**
	 * value and failed are set by the listener and read by the polling test, hence the atomic and
	 * volatile fields; a null result leaves done() false, so waitFor keeps polling.
	 */
	private static final class Result<T> implements IElvavoStoreQueryFinishedListener<T> {
		final AtomicReference<T> value = new AtomicReference<>();
		volatile boolean failed;

		@Override
		public void onQueryFinished(T result) {
			value.set(result);
		}

		@Override
		public void onQueryFailed(ElvavoIQ iq) {
			failed = true;
		}

		/**
		 * A failure is raised as an AssertionError from inside the polled condition, not reported
		 * as merely not done yet.
		 */
		boolean done() {
			if (failed) {
				throw new AssertionError("query failed");
			}
			return value.get() != null;
		}
	}
}
