package com.elvavo.elvavo.ui.contacts;

import android.content.ContentResolver;
import android.content.SyncStatusObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

/** Robolectric has no content service behind the sync-status listeners; the contacts screen registers one on resume. */
@Implements(ContentResolver.class)
public class SyncStatusTestShadow extends ShadowContentResolver {

	@Implementation
	protected static Object addStatusChangeListener(int mask, SyncStatusObserver callback) {
		return callback;
	}

	@Implementation
	protected static void removeStatusChangeListener(Object handle) {
	}
}
