package com.elvavo.chat;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.os.Looper;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elvavo.elvavo.R;
import com.elvavo.elvavo.im.service.JobIntentServiceTestShadow;
import com.elvavo.elvavo.im.ui.TabHostTestShadow;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.main.MainTestSupport;
import com.elvavo.elvavo.mediagallery.ChatRoomCaptionMediaPagerActivity;
import com.elvavo.elvavo.mediagallery.ChatRoomMediaGridActivity;
import com.elvavo.elvavo.ui.chatlist.ChatsListFragment;
import com.elvavo.notification.ElvavoPushNotificationType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import platform.PlatformServer;
import platform.State;
import platform.xmpp.Element;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import static com.elvavo.elvavo.main.MainTestSupport.chatListRow;
import static com.elvavo.elvavo.main.MainTestSupport.shownText;
import static com.elvavo.elvavo.main.MainTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Receiving in a 1:1 chat, with a friend's photo, file and video that download on a tap and open
 * on the next, and a gift notice from the store shown as its text. The peer is played
 * by the platform stand-in: the test hands its message to the XMPP stand-in for the app's session
 * (a second app instance cannot run in this JVM, the app's SDK objects being process singletons).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp", shadows = {TabHostTestShadow.class, TabHostTestShadow.TabSpecShadow.class, JobIntentServiceTestShadow.class})
public class IncomingMessageTest {

	@Before
	public void startPlatform() throws Exception {
		PlatformServer.start();
	}

	@After
	public void stopPlatform() {
		PlatformServer.stop();
	}

	@Test
	public void messageFromAPeerShowsInTheChatListAndItsRoomWithItsNotification() throws Exception {
		String me = ChatTestSupport.signUp("+85291230003");
		String peer = ChatTestSupport.peer("+85291230004");
		MainActivity main = MainTestSupport.startMain(chatsIntent());
		waitFor(() -> main.getContentFragment() instanceof ChatsListFragment);

		Element m = new Element("message").attr("id", "peer-1").attr("type", "chat").attr("from", peer + "/phone").attr("to", me);
		m.addChild("body", null).text("hi from the peer");
		// the name the peer's app sends with each message
		m.addChild("nick", "http://jabber.org/protocol/nick").text("Peter Peer");
		PlatformServer.xmpp().deliver(me, m, true);

		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> !shadowOf(nm).getAllNotifications().isEmpty());
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertTrue(String.valueOf(n.extras), String.valueOf(n.extras).contains("hi from the peer"));
		// the row is named by the peer, with the message under it
		waitFor(() -> chatListRow(main, "Peter Peer") != null);
		View row = chatListRow(main, "Peter Peer");
		assertTrue(shownText(row, "hi from the peer") != null);

		row.performClick();
		waitFor(() -> shownText(main.findViewById(R.id.chat_message_list_container), "hi from the peer") != null);
		// with the unknown-sender banner closed, the messages have the room's free height
		main.findViewById(R.id.unknown_user_close_btn).performClick();
		waitFor(() -> main.findViewById(R.id.chat_message_list_container).getHeight() > 0);

		// two messages the peer sends at once both show in the open room
		for (String text : new String[] {"are you there?", "call me back"}) {
			Element next = new Element("message").attr("id", "peer-" + text.length()).attr("type", "chat").attr("from", peer + "/phone").attr("to", me);
			next.addChild("body", null).text(text);
			PlatformServer.xmpp().deliver(me, next, true);
		}
		// both arrive while the screen is busy: its thread runs again only after both are in
		Thread.sleep(1000);
		waitFor(() -> shownText(main.findViewById(R.id.chat_room_list), "are you there?") != null
				&& shownText(main.findViewById(R.id.chat_room_list), "call me back") != null);

		// media from the friend: a tap downloads it, the next opens it
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		byte[] photo = jpeg();
		receiveMedia(me, peer, "harbour.jpg", "image/jpeg", photo, "the harbour");
		assertArrayEquals(photo, read(opensOnSecondTap(main, "the harbour", Intent.ACTION_CHOOSER)
				.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getData()));
		byte[] pdf = "%PDF-1.4\n% the menu\n%%EOF\n".getBytes(StandardCharsets.US_ASCII);
		receiveMedia(me, peer, "menu.pdf", "application/pdf", pdf, null);
		assertArrayEquals(pdf, read(opensOnSecondTap(main, "menu.pdf", Intent.ACTION_CHOOSER)
				.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getData()));
		byte[] video = new byte[3000];
		Arrays.fill(video, (byte) 5);
		receiveMedia(me, peer, "ferry.mp4", "video/mp4", video, "the ferry");
		Intent opened = opensOnSecondTap(main, "the ferry", ChatRoomCaptionMediaPagerActivity.class.getName());
		ChatRoomCaptionMediaPagerActivity pager = Robolectric.buildActivity(ChatRoomCaptionMediaPagerActivity.class, opened).setup().get();
		waitFor(() -> shownText(pager.findViewById(R.id.tv_caption), "the ferry") != null);
		shownView(pager.findViewById(R.id.pager), R.id.media_control_button).performClick();
		Intent play = nextStarted(Intent.ACTION_VIEW);
		assertEquals("video/mp4", play.getType());
		assertArrayEquals(video, read(play.getData()));
		// the pager's toolbar: 1100 the grid, 1110 share, 1090 delete
		actionItem(pager, 1100).performClick();
		ChatRoomMediaGridActivity grid = Robolectric.buildActivity(ChatRoomMediaGridActivity.class, nextStarted(ChatRoomMediaGridActivity.class.getName())).setup().get();
		// the grid's cell of the video shows its length
		waitFor(() -> shownText(grid.findViewById(R.id.gridview), "00:07") != null);
		actionItem(pager, 1110).performClick();
		Intent share = nextStarted(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(video, read(share.getParcelableExtra(Intent.EXTRA_STREAM)));
		actionItem(pager, 1090).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// the pager moves on to the room's other media, the photo
		waitFor(() -> shownText(pager.findViewById(R.id.tv_caption), "the harbour") != null);

		main.onBackPressed();
		waitFor(() -> main.getContentFragment() instanceof ChatsListFragment && chatListRow(main, "Peter Peer") != null);

		// a gift notice from the store: its chat message is json, read back as its text
		Map<String, String> gift = new HashMap<>();
		gift.put("item", "pack1");
		gift.put("name", "Peer");
		PlatformServer.xmpp().notifyUser(me, "com.elvavo.notification.store.gift.received", "A sticker pack for you", gift, null);
		waitFor(() -> shadowOf(nm).getAllNotifications().stream().anyMatch(x -> String.valueOf(x.extras).contains("A sticker pack for you")));
		assertTrue(shadowOf(nm).getAllNotifications().stream().noneMatch(x -> String.valueOf(x.extras).contains("\"type\"")));

		// a video the peer shares from an app that sends no view count: the room shows it with its length
		Element shared = new Element("message").attr("id", "peer-video").attr("type", "chat").attr("from", peer + "/phone").attr("to", me);
		Element metadata = shared.addChild("resource", "urn:elvavo:resource").attr("type", "remote").attr("network", "youtube")
				.addChild("metadata", null);
		metadata.addChild("attribute", null).attr("name", "videoId").text("vid0000001");
		metadata.addChild("attribute", null).attr("name", "videoName").text("Harbour Lights at Night");
		metadata.addChild("attribute", null).attr("name", "duration").text("214");
		metadata.addChild("attribute", null).attr("name", "thumbnail").text("http://127.0.0.1:18083/media/thumb/vid0000001.png");
		PlatformServer.xmpp().deliver(me, shared, true);
		waitFor(() -> chatListRow(main, "Peter Peer") != null);
		chatListRow(main, "Peter Peer").performClick();
		waitFor(() -> shownText(main.findViewById(R.id.chat_room_list), "03:34") != null);

		// after the connection drops and the network comes back, a balance notice is broadcast once
		int[] balanceBroadcasts = {0};
		LocalBroadcastManager.getInstance(main).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				balanceBroadcasts[0]++;
			}
		}, new IntentFilter(ElvavoPushNotificationType.BalanceInfo.getAlias()));
		PlatformServer.xmpp().disconnect(me);
		waitFor(() -> !PlatformServer.xmpp().isOnline(me));
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor(() -> PlatformServer.xmpp().isOnline(me));
		PlatformServer.xmpp().notifyBalance(PlatformServer.state().userByJid(me));
		waitFor(() -> balanceBroadcasts[0] > 0);
		Thread.sleep(500);
		waitFor(() -> true);
		assertEquals(1, balanceBroadcasts[0]);
		downloadingVoiceNoteLeavesNoStateOnTheNextNote(main, me, peer);
	}

	/** Two voice notes; the first one's download never ends. Its bubble, bound to the second (as the list does on scrolling), shows that note's download icon, not the cancel icon. */
	private static void downloadingVoiceNoteLeavesNoStateOnTheNextNote(MainActivity main, String me, String peer) throws Exception {
		try (ServerSocket stalled = new ServerSocket(0)) {
			for (String seconds : new String[] {"41.0", "52.0"}) {
				Element m = new Element("message").attr("id", "peer-note" + seconds).attr("type", "chat").attr("from", peer + "/phone").attr("to", me);
				m.addChild("file", "urn:elvavo:filesharing").attr("name", "note.m4a").attr("mime-type", "audio/mp4a-latm").attr("size", 1500).attr("duration", seconds)
						.addChild("x", "jabber:x:oob").addChild("url", null).text("http://127.0.0.1:" + stalled.getLocalPort() + "/note");
				PlatformServer.xmpp().deliver(me, m, true);
			}
			RecyclerView list = main.findViewById(R.id.chat_room_list);
			// scrolled down to them, the first is tapped
			waitFor(() -> {
				list.scrollToPosition(list.getAdapter().getItemCount() - 1);
				return roomRow(main, "00:41") != null && roomRow(main, "00:52") != null;
			});
			roomRow(main, "00:41").findViewById(R.id.audio_progress_button).performClick();
			// bound again while it downloads, as a refresh does, its bubble shows the cancel icon
			RecyclerView.ViewHolder[] holder = new RecyclerView.ViewHolder[1];
			waitFor(() -> {
				holder[0] = list.getChildViewHolder(roomRow(main, "00:41"));
				list.getAdapter().bindViewHolder(holder[0], holder[0].getAdapterPosition());
				shadowOf(Looper.getMainLooper()).idle();
				return shadowOf(((ImageView) holder[0].itemView.findViewById(R.id.media_control_button)).getDrawable()).getCreatedFromResId() == R.drawable.icon_download_cancel_line;
			});
			// the same bubble bound to the second note shows its download icon
			View bubble = holder[0].itemView;
			list.getAdapter().bindViewHolder(holder[0], list.getChildAdapterPosition(roomRow(main, "00:52")));
			assertTrue(shownText(bubble, "00:52") != null);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(R.drawable.icon_download_line, shadowOf(((ImageView) bubble.findViewById(R.id.media_control_button)).getDrawable()).getCreatedFromResId());
		}
	}

	/** The friend's upload on the stand-in's file server, and the friend's message that names it. */
	private static void receiveMedia(String me, String peer, String name, String mime, byte[] data, String caption) {
		State.StoredFile f = new State.StoredFile();
		f.id = State.randomHex(12);
		f.owner = peer;
		f.store = "files";
		f.path = "files/" + peer + "/";
		f.name = name;
		f.mime = mime;
		f.data = data;
		f.created = System.currentTimeMillis();
		PlatformServer.state().files.put(f.id, f);
		Element m = new Element("message").attr("id", "peer-" + f.id).attr("type", "chat").attr("from", peer + "/phone").attr("to", me);
		if (caption != null) {
			m.addChild("body", null).text(caption);
		}
		Element file = m.addChild("file", "urn:elvavo:filesharing").attr("name", name).attr("mime-type", mime).attr("size", data.length);
		if (mime.startsWith("video")) {
			file.attr("duration", "7.0");
		}
		file.addChild("x", "jabber:x:oob").addChild("url", null).text(PlatformServer.state().config.fileBase() + "files/" + f.id + "/");
		PlatformServer.xmpp().deliver(me, m, true);
	}

	/** Taps the bubble of the room's row that shows text: the first tap downloads its file, the second opens it; returns what it started. */
	private static Intent opensOnSecondTap(MainActivity main, String text, String started) throws Exception {
		waitFor(() -> roomRow(main, text) != null);
		roomRow(main, text).findViewById(R.id.iv_bubble_bg).performClick();
		// once on the phone, a photo or a file drops its download icon and a video shows play
		waitFor(() -> {
			ImageView status = roomRow(main, text).findViewById(R.id.media_control_button);
			return status.getVisibility() != View.VISIBLE
					|| shadowOf(status.getDrawable()).getCreatedFromResId() == R.drawable.btn_video_play;
		});
		roomRow(main, text).findViewById(R.id.iv_bubble_bg).performClick();
		return nextStarted(started);
	}

	private static View roomRow(MainActivity main, String text) {
		return MainTestSupport.shownRow((ViewGroup) main.findViewById(R.id.chat_room_list), text);
	}

	/** The next activity started with this action, or of this class. */
	private static Intent nextStarted(String actionOrClass) throws Exception {
		Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = MainTestSupport.nextStarted()) != null && (actionOrClass.equals(started[0].getAction())
				|| started[0].getComponent() != null && actionOrClass.equals(started[0].getComponent().getClassName())));
		return started[0];
	}

	/** The toolbar's shown action of this menu item. */
	private static View actionItem(Activity activity, int itemId) {
		View[] found = new View[1];
		find(activity.getWindow().getDecorView(), v -> v instanceof ActionMenuItemView && v.isShown()
				&& ((ActionMenuItemView) v).getItemData().getItemId() == itemId, found);
		return found[0];
	}

	private static View shownView(View root, int id) {
		View[] found = new View[1];
		find(root, v -> v.getId() == id && v.isShown(), found);
		return found[0];
	}

	private static void find(View root, Predicate<View> test, View[] found) {
		if (found[0] == null && test.test(root)) {
			found[0] = root;
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			find(((ViewGroup) root).getChildAt(i), test, found);
		}
	}

	private static byte[] read(Uri uri) throws Exception {
		try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
			return in.readAllBytes();
		}
	}

	private static byte[] jpeg() throws Exception {
		BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		image.setRGB(10, 10, 0xff8800);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	static Intent chatsIntent() {
		Intent intent = MainTestSupport.mainIntent();
		intent.putExtra("com.elvavo.elvavo.open_slide_menu", MainActivity.SwitchContentOptions.OPEN_SLIDE_MENU_CHATS.ordinal());
		return intent;
	}
}
