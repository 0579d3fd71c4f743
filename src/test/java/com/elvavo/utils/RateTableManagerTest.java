/*
 * Checks the rate table the platform sends on connection, read through the static
 * RateTableManager.getRateValues. Sign-up runs before the test. The test waits, with a limit of
 * 10000, for the first Hong Kong value to become non-negative, then checks the call rates for Hong
 * Kong, US and German numbers and the Hong Kong SMS rate.
 */
package com.elvavo.utils;

import com.elvavo.elvavo.ui.call.CallTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import platform.PlatformServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The call and SMS rates the platform sends when the app connects, looked up by the dialled number's prefix. */
@RunWith(RobolectricTestRunner.class)
public class RateTableManagerTest {

	@Before
	public void signUp() throws Exception {
		PlatformServer.start();
		CallTestSupport.signUp(RuntimeEnvironment.getApplication(), "91234567");
	}

	@After
	public void stopPlatform() {
		PlatformServer.stop();
	}

	@Test
	public void callRatesOfThePlatformAreFoundByTheNumbersCountryPrefix() throws Exception {
		assertTrue("rates received", CallTestSupport.waitFor(
				() -> RateTableManager.getRateValues("+85291112222", RateTableManager.ChargingRateType.OFFNET_CALL)[0] >= 0, 10000));
		float[] hongKong = RateTableManager.getRateValues("+85291112222", RateTableManager.ChargingRateType.OFFNET_CALL);
		assertEquals(0.02f, hongKong[0], 1e-6);
		// Index 2 of the array holds 60 for this prefix, while index 0 is the rate itself.
		assertEquals(60f, hongKong[2], 0f);
		assertEquals(0.01f, RateTableManager.getRateValues("+14155550100", RateTableManager.ChargingRateType.OFFNET_CALL)[0], 1e-6);
		// A prefix with no entry gives -1, the same value seen before the table arrives.
		assertEquals(-1f, RateTableManager.getRateValues("+4915112345678", RateTableManager.ChargingRateType.OFFNET_CALL)[0], 0f);
		assertEquals(0.05f, RateTableManager.getRateValues("+85291112222", RateTableManager.ChargingRateType.SMS)[0], 1e-6);
	}
}
