package com.elvavo.elvavo.main;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvavo.channel.packet.store.dto.ServerItem;
import com.elvavo.chat.room.ElvavoChatRoom;
import com.elvavo.chat.room.ElvavoChatRoomFactory;
import com.elvavo.chat.room.ElvavoChatType;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.store.fragment.StoreFragment;
import com.elvavo.elvavo.store.fragment.StorefrontTabObject;
import com.m800.sdk.IM800Management;
import com.m800.sdk.M800UserIdentity;
import com.m800.sdk.M800ValidationToken;
import com.m800.sdk.common.M800ManagementImpl;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import platform.PlatformServer;
import platform.State;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A signed-up user for the main-screen tests: the account is opened on the stand-in, the app logs in with its password. */
public final class MainTestSupport {

	private MainTestSupport() {
	}

	/** Creates the account on the platform stand-in and signs this device up to it through M800ManagementImpl. */
	public static State.User signUp(String phone) throws Exception {
		State.User user = PlatformServer.state().createUser("PHONE_NUMBER", phone, "HK");
		user.verified = true;
		M800UserIdentity identity = new M800UserIdentity(phone, "HK", M800UserIdentity.Type.PhoneNumber);
		identity.setDisplayName("Main Tester");
		final AtomicReference<Boolean> result = new AtomicReference<>();
		M800ManagementImpl.getInstance().signup(identity,
				new M800ValidationToken(user.password, user.password, M800ValidationToken.ValidationSource.Custom),
				IM800Management.M800Language.M800LanguageEnglish,
				(isSuccess, error, extra) -> result.set(isSuccess));
		waitFor(() -> result.get() != null);
		assertTrue("signup refused", result.get());
		return user;
	}

	/** Signs up and waits until the app holds its connection to the stand-in's XMPP server. */
	public static State.User signUpAndConnect(String phone) throws Exception {
		State.User user = signUp(phone);
		M800ManagementImpl.getInstance().connect();
		waitFor(() -> M800ManagementImpl.getInstance().isConnected() && ApplicationClass.getInstance().getConnection() != null);
		return user;
	}

	/** Another user known to the stand-in only, never signed up on this device. */
	public static State.User otherUser(String phone) {
		State.User user = PlatformServer.state().createUser("PHONE_NUMBER", phone, "HK");
		user.verified = true;
		return user;
	}

	/** Polls the condition for up to 10 s, running the main looper between polls. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static MainActivity startMain(Intent intent) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	/** Opens the store from the slide menu's store row, unless it is open, and taps its tab of this type once the tabs are there. */
	public static void openStoreTab(MainActivity main, StorefrontTabObject.Type type) throws Exception {
		if (!(main.getContentFragment() instanceof StoreFragment)) {
			main.getLeftDrawerFragment().getView().findViewById(R.id.store_row).performClick();
		}
		View[] tab = new View[1];
		// the store names each tab's indicator by the tab's name string
		waitFor(() -> main.getContentFragment().getView() != null
				&& (tab[0] = main.getContentFragment().getView().findViewById(type.getResourceStringId())) != null);
		tab[0].performClick();
	}

	/** Waits for a shown view of the screen on top whose tag passes the test, and returns it. */
	public static View waitForTagged(MainActivity main, Predicate<Object> test) throws Exception {
		View[] found = new View[1];
		waitFor(() -> main.getContentFragment().getView() != null
				&& (found[0] = findByTag(main.getContentFragment().getView(), test)) != null);
		return found[0];
	}

	/** A store cell's tag: the item with this id. */
	public static Predicate<Object> storeItem(String id) {
		return tag -> tag instanceof ServerItem && id.equals(((ServerItem) tag).getIdentifier());
	}

	/** The first shown view under root, depth first, whose tag passes the test; null when none does. */
	public static View findByTag(View root, Predicate<Object> test) {
		if (root.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (test.test(root.getTag())) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = findByTag(((ViewGroup) root).getChildAt(i), test);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The first shown view under root, depth first, of the given type; null when none is. */
	public static View findShown(View root, Class<?> type) {
		if (type.isInstance(root) && root.isShown()) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = findShown(((ViewGroup) root).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Starts the main screen on the 1:1 chat room with the peer, as a chat opened from the chat list. */
	public static MainActivity openChatRoom(String peer) {
		ElvavoChatRoom room = oneToOneRoom(peer);
		Intent open = mainIntent();
		open.putExtra("com.elvavo.elvavo.open_slide_menu", MainActivity.SwitchContentOptions.OPEN_SLIDE_MENU_CHATS.ordinal());
		open.putExtra("com.elvavo.elvavo.open_chatroom", room.getRoomJid());
		return startMain(open);
	}

	/** Saves the 1:1 chat room with the peer, as the chat list keeps it. */
	public static ElvavoChatRoom oneToOneRoom(String peer) {
		ManagedObjectContext context = new ManagedObjectContext();
		ElvavoChatRoom room = ElvavoChatRoomFactory.getOneToOneChatRoom(peer, ElvavoChatType.NATIVE, context,
				ApplicationClass.getInstance().getConnection());
		context.save();
		return room;
	}

	public static Intent mainIntent() {
		return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
	}

	/** Waits for the app to start the main screen and returns the intent it was started with. */
	public static Intent waitForMainStarted() throws Exception {
		Intent[] opened = new Intent[1];
		waitFor(() -> {
			Intent next = nextStarted();
			if (next != null && MainActivity.class.getName().equals(next.getComponent().getClassName())) {
				opened[0] = next;
			}
			return opened[0] != null;
		});
		return opened[0];
	}

	public static Intent nextStarted() {
		Application app = RuntimeEnvironment.getApplication();
		return shadowOf(app).getNextStartedActivity();
	}

	/** The shown text view under root whose text contains text, or null. */
	public static TextView shownText(View root, String text) {
		if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) {
			return root.isShown() ? (TextView) root : null;
		}
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				TextView found = shownText(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The child of list (a row) that holds the shown text, or null. */
	public static View shownRow(ViewGroup list, String text) {
		for (int i = 0; list != null && i < list.getChildCount(); i++) {
			if (shownText(list.getChildAt(i), text) != null) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	/** The chat list's row that shows text, or null; the list refreshes at most once a second, so the clock moves on a second first. */
	public static View chatListRow(MainActivity main, String text) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return shownRow((ViewGroup) main.findViewById(R.id.list_chat), text);
	}
}
