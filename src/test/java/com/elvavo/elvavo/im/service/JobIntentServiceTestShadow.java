package com.elvavo.elvavo.im.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Robolectric's job scheduler only records enqueued work; this runs each work item through its service's onHandleWork, one at a time in order, as the job scheduler would. */
@Implements(value = JobIntentService.class, isInAndroidSdk = false)
public class JobIntentServiceTestShadow {

	private static final ExecutorService worker = Executors.newSingleThreadExecutor();

	@Implementation
	protected static void enqueueWork(Context context, ComponentName component, int jobId, Intent work) {
		Context app = context.getApplicationContext();
		worker.execute(() -> {
			try {
				JobIntentService service = (JobIntentService) Class.forName(component.getClassName()).newInstance();
				ReflectionHelpers.callInstanceMethod(android.content.ContextWrapper.class, service, "attachBaseContext",
						ReflectionHelpers.ClassParameter.from(Context.class, app));
				ReflectionHelpers.callInstanceMethod(service, "onHandleWork", ReflectionHelpers.ClassParameter.from(Intent.class, work));
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		});
	}
}
