package com.elvavo.elvavo.ui.contacts;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import com.elvavo.elvavo.R;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.main.MainTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import platform.PlatformServer;
import platform.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Reporting a friend from their card's "more" control: the platform records the report of the user behind the number, and the app says it was sent. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SyncStatusTestShadow.class)
public class ReportUserTest {

	@Before
	public void startPlatform() throws Exception {
		PlatformServer.start();
	}

	@After
	public void stopPlatform() {
		PlatformServer.stop();
	}

	@Test
	public void reportFromTheCardReportsTheUser() throws Exception {
		MainActivity main = ContactListTest.openContacts("+85291230111");
		ContactListTest.openFriendsCard(main);
		State.User me = PlatformServer.state().userByPhone("+85291230111");
		String friendJid = PlatformServer.state().bareJid(PlatformServer.state().userByPhone("+85291230072"));

		View more = main.getContentFragment().getView().getRootView().findViewById(R.id.btn_more);
		assertEquals(View.VISIBLE, more.getVisibility());
		more.performClick();
		AlertDialog controls = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		ListView items = controls.getListView();
		String report = RuntimeEnvironment.getApplication().getString(R.string.ss_report);
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (report.equals(String.valueOf(items.getAdapter().getItem(i)))) {
				shadowOf(controls).clickOnItem(i);
			}
		}
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		MainTestSupport.waitFor(() -> ShadowAlertDialog.getLatestDialog() != confirm);
		assertTrue(me.reported.contains(friendJid));
		AlertDialog submitted = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.report_submitted),
				shadowOf(submitted).getMessage().toString());
	}
}
