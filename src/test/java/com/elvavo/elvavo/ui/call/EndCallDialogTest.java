package com.elvavo.elvavo.ui.call;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.elvavo.elvavo.R;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.main.MainTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import platform.PlatformServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The end-of-call summary: the main screen opens it from the extras the call manager sends when a call
 * ends; an ended paid call shows its length and cost and closes by itself, a failed call keeps the
 * reason on screen with retry and the message buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class EndCallDialogTest {

	@Before
	public void startPlatform() throws Exception {
		PlatformServer.start();
		MainTestSupport.signUp("+85291230021");
	}

	@After
	public void stopPlatform() {
		PlatformServer.stop();
	}

	/** The intent the call manager's startEndCallScreen sends. */
	private static Intent endCallIntent(String jid, String number, int terminateCode, long duration, double creditUsed) {
		Intent intent = MainTestSupport.mainIntent();
		intent.putExtra("com.elvavo.elvavo.open_slide_menu", MainActivity.SwitchContentOptions.OPEN_END_CALL_DIALOG.ordinal());
		intent.putExtra("com.elvavo.elvavo.end_call.jid", jid);
		intent.putExtra("com.elvavo.elvavo.call.id", "end-call-test");
		intent.putExtra("com.elvavo.elvavo.end_call.number", number);
		intent.putExtra("com.elvavo.elvavo.end_call.terminate_code", terminateCode);
		intent.putExtra("com.elvavo.elvavo.end_call.duration", duration);
		intent.putExtra("com.elvavo.elvavo.end_call.credit_used", creditUsed);
		return intent;
	}

	private static EndCallDialogFragment endCallDialog(MainActivity main) {
		return (EndCallDialogFragment) main.getSupportFragmentManager().findFragmentByTag("EndCallDialogFragment");
	}

	@Test
	public void endedPaidCallShowsItsCostAndClosesAndAFailedCallKeepsItsReason() throws Exception {
		// an off-net call of 65 s that cost US$0.14 (shown in cents)
		MainActivity main = MainTestSupport.startMain(endCallIntent(null, "+85221234567", 0, 65000L, 0.14));
		EndCallDialogFragment dialog = endCallDialog(main);
		assertNotNull("end-call dialog shown", dialog);
		View view = dialog.getView();
		assertEquals("+85221234567", ((TextView) view.findViewById(R.id.tv_title)).getText().toString());
		assertEquals(View.VISIBLE, view.findViewById(R.id.rl_summary).getVisibility());
		assertEquals("0:01:05", ((TextView) view.findViewById(R.id.tv_callDuration)).getText().toString());
		String cost = ((TextView) view.findViewById(R.id.tv_creditUsed)).getText().toString();
		assertTrue(cost, cost.contains("14.00"));
		assertEquals(View.GONE, view.findViewById(R.id.rl_sendButtons).getVisibility());

		// a call that ended normally closes after its 4 s
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertNull("dialog closed by its timer", endCallDialog(main));

		// a failed call keeps the reason on screen, with retry and the message buttons
		main = MainTestSupport.startMain(endCallIntent("85291230099@carrier.example", null, 480, 0L, 0D));
		dialog = endCallDialog(main);
		assertNotNull("end-call dialog shown", dialog);
		view = dialog.getView();
		String message = ((TextView) view.findViewById(R.id.tv_message)).getText().toString();
		assertTrue(message, message.startsWith(main.getString(R.string.VOIP_ERROR_480)));
		assertTrue(message, message.contains("(480)"));
		assertEquals(View.GONE, view.findViewById(R.id.rl_summary).getVisibility());
		assertEquals(View.VISIBLE, view.findViewById(R.id.btn_retry).getVisibility());
		assertEquals(View.VISIBLE, view.findViewById(R.id.rl_sendButtons).getVisibility());

		// a failed call stays until the user closes it
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertNotNull("failed call stays on screen", endCallDialog(main));
		view.findViewById(R.id.btn_close).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull("closed by the user", endCallDialog(main));
	}
}
