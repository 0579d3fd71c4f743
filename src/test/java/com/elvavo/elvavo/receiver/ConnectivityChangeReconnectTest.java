/*
 * Signs up and connects, then records the newest device login time the server holds for the user.
 * It sends a CONNECTIVITY_ACTION broadcast and checks that the receiver asked for ElvavoService to
 * start with ORIGIN "CONNECTIVITY_CHANGED". Robolectric only records a started service, so the
 * test builds the service from that intent and delivers a start command itself. It then waits
 * until the server records a newer login and the connection reports connected.
 */
package com.elvavo.elvavo.receiver;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.elvavo.connect.impl.ElvavoConnectImpl;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.elvavo.main.MainTestSupport;
import com.elvavo.service.ElvavoService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import platform.PlatformServer;
import platform.State;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A network change while the app is in use drops the old connection and logs in again, and the app stays in the foreground. */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityChangeReconnectTest {

	@Before
	public void startPlatform() throws Exception {
		PlatformServer.start();
	}

	@After
	public void stopPlatform() {
		PlatformServer.stop();
	}

	@Test
	public void networkChangeReconnectsInTheForeground() throws Exception {
		State.User user = MainTestSupport.signUpAndConnect("+85291230191");
		// This is the baseline login time that the reconnect must beat.
		long firstLogin = lastLogin(user);
		// the network changes a while after the app connected
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(ElvavoService.class.getName(), started.getComponent().getClassName());
		assertEquals("CONNECTIVITY_CHANGED", started.getStringExtra("ORIGIN"));
		// Create and then startCommand, with flags 0 and start id 1, run the service the way the
		// system would after the start request.
		Robolectric.buildService(ElvavoService.class, started).create().startCommand(0, 1);

		ElvavoConnectImpl connect = (ElvavoConnectImpl) ApplicationClass.getInstance().getConnection();
		// Only a login newer than the baseline counts: if the first login is 1000, the wait ends
		// only on a value above 1000 together with a live connection.
		MainTestSupport.waitFor(() -> lastLogin(user) > firstLogin && connect.isConnected());
		assertTrue(connect.getDaemon().isInForeground());
	}

	/**
	 * The newest login over all of the user's devices on the server, or 0 when the user has none.
	 */
	private static long lastLogin(State.User user) {
		long last = 0;
		for (State.Device device : user.devices.values()) {
			last = Math.max(last, device.lastLogin);
		}
		return last;
	}
}
