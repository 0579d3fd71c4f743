package com.elvavo.elvavo.store.fragment;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elvavo.asset.ElvavoAssetManager;
import com.elvavo.database.DBStoreTransaction;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.im.ui.TabHostTestShadow;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.main.MainTestSupport;
import com.elvavo.elvavo.store.fragment.ui.VSFPromotionView;
import com.elvavo.store.ElvavoStorefrontManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.function.Predicate;

import platform.PlatformServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Claiming a free item: the store row opens the store, whose featured tab is handed the promo page; the featured and sticker
 * tabs list the items; a free item's detail downloads it (claimed on the server, installed here). My collection removes the
 * pack and downloads it again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TabHostTestShadow.class, TabHostTestShadow.TabSpecShadow.class})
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
	public void storeListsAFreeItemThatDownloadsAndDownloadsAgainFromMyCollection() throws Exception {
		MainActivity main = MainTestSupport.startMain(MainTestSupport.mainIntent());
		// the featured tab and the sticker tab both list the free item
		MainTestSupport.openStoreTab(main, StorefrontTabObject.Type.FEATURE);
		MainTestSupport.waitForTagged(main, MainTestSupport.storeItem("sticker.harbour"));
		// its promo view is handed the promo page (Robolectric's WebView never finishes it, which would show the view)
		MainTestSupport.waitFor(() -> promoPage(main.getContentFragment().getView()).contains("Store promotions: nothing is promoted"));
		MainTestSupport.openStoreTab(main, StorefrontTabObject.Type.STICKER);
		MainTestSupport.waitForTagged(main, MainTestSupport.storeItem("sticker.harbour")).performClick();
		MainTestSupport.waitFor(() -> main.getContentFragment() instanceof FreeItemDetailFragment);
		View detail = main.getContentFragment().getView();
		// its icon and previews come from the file server, with no "try again" dialog
		ImageView icon = detail.findViewById(R.id.store_detail_image);
		MainTestSupport.waitFor(() -> icon.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) icon.getDrawable()).getBitmap() != null
				&& detail.findViewById(R.id.sticker_cell_thumbnail) != null);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.store_detail_download).getVisibility());
		detail.findViewById(R.id.store_detail_download).performClick();
		MainTestSupport.waitFor(() -> {
			DBStoreTransaction claimed = ManagedObjectFactory.StoreTransaction.getTransaction("sticker.harbour", new ManagedObjectContext());
			return claimed != null && claimed.isClaimed();
		});
		MainTestSupport.waitFor(() -> ElvavoAssetManager.getInstance().getPackage("sticker.harbour") != null);

		// My collection, from the store's action bar: remove the pack (long press), then download it again
		MainTestSupport.waitFor(() -> main.getContentFragment() instanceof EditModeFragment);
		main.onBackPressed();
		main.onBackPressed();
		MainTestSupport.waitFor(() -> main.getContentFragment() instanceof StoreFragment);
		shadowOf(main).clickMenuItem(7200);
		Predicate<Object> pack = tag -> tag instanceof DBStoreTransaction && "sticker.harbour".equals(((DBStoreTransaction) tag).getItemId());
		MainTestSupport.waitFor(() -> main.getContentFragment() instanceof MyCollectionFragment);
		MainTestSupport.waitForTagged(main, pack).performLongClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		MainTestSupport.waitFor(() -> ElvavoAssetManager.getInstance().getPackage("sticker.harbour") == null);

		MainTestSupport.waitForTagged(main, pack).findViewById(R.id.my_collection_download).performClick();
		MainTestSupport.waitFor(() -> ElvavoAssetManager.getInstance().getPackage("sticker.harbour") != null);
	}

	/** The page handed to the promo view of the shown tab, or "" when none is. */
	private static String promoPage(View root) {
		if (root instanceof VSFPromotionView && ((View) root.getParent()).isShown()) {
			ShadowWebView.LoadData page = shadowOf((VSFPromotionView) root).getLastLoadData();
			return page == null ? "" : page.data;
		}
		String page = "";
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount() && page.isEmpty(); i++) {
			page = promoPage(((ViewGroup) root).getChildAt(i));
		}
		return page;
	}
}
