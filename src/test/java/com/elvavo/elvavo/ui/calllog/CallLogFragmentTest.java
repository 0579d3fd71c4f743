/*
 * Writes one call straight into the app's call log, opens the calls page of the main screen and
 * runs the list update the fragment queued, then checks the row's duration text. Options menu
 * items 1 and 2 act as edit and remove in the assertions: back must restore item 1 and hide item
 * 2, and a row selected in edit mode and removed must leave the history provider empty and raise
 * the deleted toast.
 */
package com.elvavo.elvavo.ui.calllog;

import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;
import android.widget.TextView;

import com.elvavo.elvavo.R;
import com.elvavo.elvavo.calllog.CallResult;
import com.elvavo.elvavo.calllog.ElvavoCallLogHelper;
import com.elvavo.elvavo.calllog.ElvavoCallLogProvider;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.main.MainTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import platform.PlatformServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The call history: a logged call is listed, and edit mode deletes the selected row from the call log. */
@RunWith(RobolectricTestRunner.class)
public class CallLogFragmentTest {

	@Before
	public void signUp() throws Exception {
		PlatformServer.start();
		MainTestSupport.signUpAndConnect("+85291230061");
	}

	@After
	public void stopPlatform() {
		PlatformServer.stop();
	}

	@Test
	public void loggedCallIsListedAndDeletedInEditMode() throws Exception {
		// what the call screen writes when an outgoing call to a phone number ends
		ElvavoCallLogHelper.logCallHistory("calllog-1", "Harbour Office", "+85292226666", null, System.currentTimeMillis(), 65,
				CallResult.Normal, false, null, false, false);

		MainActivity main = MainTestSupport.startMain(MainTestSupport.mainIntent());
		main.openMenuItem(MainActivity.ElvavoMenuItem.calls);
		MainTestSupport.waitFor(() -> main.getContentFragment() instanceof CallLogFragment);
		// the list update the fragment enqueued, run as the system's job scheduler would
		Robolectric.buildService(UpdateCallLogService.class).create().get().onHandleWork(new Intent());
		ListView list = main.getContentFragment().getView().findViewById(R.id.call_log_list);
		MainTestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		// populateItems lays out the rows so getChildAt(0) exists.
		shadowOf(list).populateItems();
		// The 65 seconds logged above read as minutes and seconds.
		assertEquals("01:05", ((TextView) list.getChildAt(0).findViewById(R.id.tv_callstatus)).getText().toString());

		// back leaves edit mode: edit shows again and remove hides
		shadowOf(main).clickMenuItem(1);
		main.onBackPressed();
		assertTrue(shadowOf(main).getOptionsMenu().findItem(1).isVisible());
		assertFalse(shadowOf(main).getOptionsMenu().findItem(2).isVisible());

		shadowOf(main).clickMenuItem(1);
		shadowOf(list).populateItems();
		// In edit mode this click selects the row that item 2 then removes.
		assertTrue(shadowOf(list).performItemClick(0));
		shadowOf(main).clickMenuItem(2);
		// Deletion is checked in the provider rather than the list; the wait ends once no history
		// rows remain.
		MainTestSupport.waitFor(() -> historyRows() == 0);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.calllog_deleted), ShadowToast.getTextOfLatestToast());
	}

	private static int historyRows() {
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(ElvavoCallLogProvider.ElvavoCallHistoryColumn.getHistoryUri(), null, null, null, null)) {
			// A null cursor yields -1, so a wait for 0 keeps going instead of passing.
			return c == null ? -1 : c.getCount();
		}
	}
}
