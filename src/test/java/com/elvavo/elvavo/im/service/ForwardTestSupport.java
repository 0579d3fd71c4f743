package com.elvavo.elvavo.im.service;

import android.content.Intent;

import org.robolectric.Robolectric;

/** Robolectric only records the work a JobIntentService enqueues; this hands the chat list full load to the service as the job scheduler would. */
public final class ForwardTestSupport {

	private ForwardTestSupport() {
	}

	public static void runChatListFullLoad() {
		UpdateChatRoomListService service = Robolectric.buildService(UpdateChatRoomListService.class).create().get();
		service.onHandleWork(new Intent().putExtra("action_full_load", true));
	}
}
