/*
 * Opens an SMS chat with an initial credit of "0" through SmsChatTest.openSmsChat, sends a text,
 * and checks that the app shows the no-credit alert while the platform's SMS gateway records
 * nothing for the number. The platform is stopped and the initialCredit system property cleared
 * after the test, so the next test sets its own credit.
 */
package com.elvavo.elvavo.im.fragment.chatRoom.sms;

import com.elvavo.elvavo.R;
import com.elvavo.elvavo.im.fragment.chatRoom.ChatRoomFragment;

import com.elvavo.elvavo.im.ui.TabHostTestShadow;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import platform.PlatformServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The SMS chat's credit rule: without a balance that covers the SMS, the text is held back with the no-credit notice. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TabHostTestShadow.class, TabHostTestShadow.TabSpecShadow.class})
public class SmsWithoutCreditTest {

	@After
	public void stopPlatform() {
		PlatformServer.stop();
		// openSmsChat sets this property before starting the platform; clearing it keeps a later
		// test from starting with zero credit.
		System.clearProperty("platform.initialCredit");
	}

	@Test
	public void smsIsNotSentWithoutCredit() throws Exception {
		ChatRoomFragment room = SmsChatTest.openSmsChat("0");
		SmsChatTest.send(room, "see you at the pier");
		// The alert's message is compared with the app's own string resource, so the test follows
		// any change to its wording.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.SMS_NOTSENT_NO_CREDIT),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Waiting and then idling gives a delayed send time to reach the platform, so the final
		// check shows the SMS was held back and not merely still in transit.
		Thread.sleep(300);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(PlatformServer.state().smsSent.containsKey("+85292228888"));
	}

}
