/*
 * Sets a foreground task whose last two arguments are null. The test checks that the task manager
 * starts the foreground service, and that the service, run once, posts a foreground notification
 * under the foreground-task id.
 */
package com.elvavo.chat;

import android.content.Intent;

import com.elvavo.elvavo.notification.NormalNotificationID;
import com.elvavo.foreground.M800ForegroundTaskManager;
import com.elvavo.foreground.M800ForegroundTaskService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import platform.PlatformServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** A foreground task set without a summary still puts its service in the foreground, as a service started for the foreground must be from Android 8 on. */
@RunWith(RobolectricTestRunner.class)
public class ForegroundTaskWithoutSummaryTest {

	@Before
	public void startPlatform() throws Exception {
		PlatformServer.start();
	}

	@After
	public void stopPlatform() {
		PlatformServer.stop();
	}

	@Test
	public void taskWithoutSummaryShowsTheForegroundNotice() throws Exception {
		// Task id 42 and the upload label are arbitrary values, and the two nulls leave the task
		// without a summary.
		M800ForegroundTaskManager.getInstance().setForegroundTask("42", "upload", null, null);

		// The service intent is read at once, without a wait, so setForegroundTask must have
		// queued it before returning.
		Intent task = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(M800ForegroundTaskService.class.getName(), task.getComponent().getClassName());
		// Robolectric does not run a started service by itself, so the service is built from the
		// intent and given one start command.
		M800ForegroundTaskService service = Robolectric.buildService(M800ForegroundTaskService.class, task).create().startCommand(0, 1).get();
		assertNotNull(shadowOf(service).getLastForegroundNotification());
		// The id must be the shared foreground-task id, the same one FileMessageTest expects for
		// uploads.
		assertEquals(NormalNotificationID.FOREGROUND_TASK_ID.ID, shadowOf(service).getLastForegroundNotificationId());
	}
}
