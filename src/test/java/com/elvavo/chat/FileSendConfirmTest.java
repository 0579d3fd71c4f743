/*
 * Passes a file URI straight to the chat room fragment's activity-result handler, as if the file
 * picker had returned it. The test then checks that the confirmation dialog names the file and
 * that confirming sends a file-sharing message. The message is read from the peer's offline queue
 * on the server.
 */
package com.elvavo.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.elvavo.elvavo.im.fragment.chatRoom.ChatRoomFragment;
import com.elvavo.elvavo.im.ui.TabHostTestShadow;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.main.MainTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import platform.PlatformServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import static com.elvavo.elvavo.main.MainTestSupport.waitFor;
import static org.junit.Assert.assertTrue;

/** A file picked for the chat is named in the confirmation before it is sent. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TabHostTestShadow.class, TabHostTestShadow.TabSpecShadow.class})
public class FileSendConfirmTest {

	@Before
	public void startPlatform() throws Exception {
		PlatformServer.start();
	}

	@After
	public void stopPlatform() {
		PlatformServer.stop();
	}

	@Test
	public void pickedFileIsNamedInTheConfirmationAndSent() throws Exception {
		MainTestSupport.signUpAndConnect("+85291230019");
		String peer = PlatformServer.state().bareJid(MainTestSupport.otherUser("+85291230020"));
		MainActivity main = MainTestSupport.openChatRoom(peer);
		// The result goes to the content fragment, so that fragment must be the chat room before
		// the call.
		waitFor(() -> main.getContentFragment() instanceof ChatRoomFragment);
		File notes = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.txt");
		// The file is written to the cache dir with content, so the URI points at a real file
		// named notes.txt.
		Files.write(notes.toPath(), "meeting at noon".getBytes("UTF-8"));

		// what the file picker (launchFilePicker, request 150) hands back
		main.getContentFragment().onActivityResult(150, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notes)));
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		// The dialog's message view is found by its leading "Send " text, and for this file the
		// whole line must contain Send notes.txt?.
		TextView message = MainTestSupport.shownText(confirm.getWindow().getDecorView(), "Send ");
		assertTrue(String.valueOf(message), message != null && message.getText().toString().contains("Send notes.txt?"));
		// Only the positive button goes on to send the file.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		waitFor(() -> !PlatformServer.state().offline.getOrDefault(peer, new ArrayList<>()).isEmpty());
		String stanza = PlatformServer.state().offline.get(peer).get(0).stanza;
		// The file-sharing namespace in the stanza marks it as a file message.
		assertTrue(stanza, stanza.contains("urn:elvavo:filesharing"));
	}
}
