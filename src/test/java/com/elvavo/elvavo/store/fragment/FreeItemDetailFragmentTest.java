package com.elvavo.elvavo.store.fragment;

import android.view.View;

import com.elvavo.asset.ElvavoAssetManager;
import com.elvavo.database.DBStoreTransaction;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.im.json.ElvavoURLSpan;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.main.MainTestSupport;
import com.elvavo.store.ElvavoStorefrontManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import platform.PlatformServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Claiming a free item: the store link opens the item's detail, its download button checks the
 * item out and claims it on the server, and the claimed package is downloaded and installed.
 */
@RunWith(RobolectricTestRunner.class)
public class FreeItemDetailFragmentTest {

	@Before
	public void signUp() throws Exception {
		PlatformServer.start();
		MainTestSupport.signUpAndConnect("+85291230071");
		MainTestSupport.waitFor(() -> ElvavoStorefrontManager.getInstance() != null);
	}

	@After
	public void stopPlatform() {
		PlatformServer.stop();
	}

	@Test
	public void downloadClaimsTheFreeItemAndInstallsIt() throws Exception {
		MainActivity main = MainTestSupport.startMain(MainTestSupport.mainIntent());
		assertTrue(ElvavoURLSpan.handleInAppUrl("inapp://store_detail?itemid=sticker.harbour"));
		MainTestSupport.waitFor(() -> main.getContentFragment() instanceof FreeItemDetailFragment);
		View detail = main.getContentFragment().getView();
		assertEquals(View.VISIBLE, detail.findViewById(R.id.store_detail_download).getVisibility());

		detail.findViewById(R.id.store_detail_download).performClick();
		MainTestSupport.waitFor(() -> {
			DBStoreTransaction claimed = ManagedObjectFactory.StoreTransaction.getTransaction("sticker.harbour", new ManagedObjectContext());
			return claimed != null && claimed.isClaimed();
		});
		MainTestSupport.waitFor(() -> ElvavoAssetManager.getInstance().getPackage("sticker.harbour") != null);
	}
}
