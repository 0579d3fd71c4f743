/*
 * Changes a group's theme end to end: a menu click on the main activity starts ThemePickerActivity
 * for a result, the test builds that activity from the recorded intent, clicks a preview whose
 * style is not "classic", and hands the picker's result back to the main activity. It then waits
 * for the platform group's "theme" property to take the picked style and for a stanza carrying it
 * in the friend's offline queue. collect walks the picker's view tree to gather the preview
 * images. The friend's queue is emptied after group creation, so its first stanza afterwards is
 * the theme change.
 */
package com.elvavo.elvavo.im.fragment.chatRoom;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.elvavo.elvavo.R;
import com.elvavo.elvavo.im.activity.ThemePickerActivity;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.main.MainTestSupport;
import com.elvavo.elvavo.utils.ChatRoomThemeManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import platform.PlatformServer;
import platform.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Changing a group's theme: the info screen's theme item opens the picker, and the theme picked is set on the platform's group and sent to its member. */
@RunWith(RobolectricTestRunner.class)
public class GroupThemeTest {

	@Before
	public void startPlatform() throws Exception {
		PlatformServer.start();
	}

	@After
	public void stopPlatform() {
		PlatformServer.stop();
	}

	@Test
	public void themePickedIsSetOnTheGroup() throws Exception {
		MainTestSupport.signUpAndConnect("+85291230107");
		String friend = PlatformServer.state().bareJid(MainTestSupport.otherUser("+85291230108"));
		State.Group group = GroupInfoTestSupport.createGroup(friend);
		PlatformServer.state().offline.remove(friend);
		MainActivity main = MainTestSupport.startMain(MainTestSupport.mainIntent());
		GroupInfoTestSupport.openInfo(main, group.id);

		// the theme item of the info screen's action bar
		shadowOf(main).clickMenuItem(1022);
		// Robolectric records an activity started for a result without running it, so the picker
		// is built by hand from this recorded intent.
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(ThemePickerActivity.class.getName(), request.intent.getComponent().getClassName());
		ThemePickerActivity picker = Robolectric.buildActivity(ThemePickerActivity.class, request.intent).setup().get();
		// Idling the main looper runs the picker's posted work so its previews exist before the
		// view tree is searched.
		shadowOf(Looper.getMainLooper()).idle();
		List<View> previews = new ArrayList<>();
		collect(picker.getWindow().getDecorView(), previews);
		View other = null;
		// Keeps the last preview whose style is not "classic"; if every preview were classic,
		// other would stay null and reading its tag would throw.
		for (View preview : previews) {
			if (!"classic".equals(ChatRoomThemeManager.getRoomStyle(picker, (Integer) preview.getTag()))) {
				other = preview;
			}
		}
		// Each preview's tag is an Integer that getRoomStyle turns into a style name; it is read
		// before the click so the expected value is known.
		String picked = ChatRoomThemeManager.getRoomStyle(picker, (Integer) other.getTag());
		other.performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		// The main activity learns the pick only once its result is delivered; passing the
		// original request intent matches the result to the pending request.
		shadowOf(main).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

		MainTestSupport.waitFor(() -> picked.equals(group.properties.get("theme").value));
		MainTestSupport.waitFor(() -> !PlatformServer.state().offline.getOrDefault(friend, new ArrayList<>()).isEmpty());
		String stanza = PlatformServer.state().offline.get(friend).get(0).stanza;
		// The stanza carries the style as a value attribute, so the check looks for
		// value="<picked>".
		assertTrue(stanza, stanza.contains("value=\"" + picked + "\""));
	}

	/**
	 * Depth-first walk from the given view that adds every view with the preview image id, however
	 * deeply it is nested, in tree order.
	 */
	private static void collect(View view, List<View> previews) {
		if (view.getId() == R.id.theme_picker_page_image) {
			previews.add(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), previews);
			}
		}
	}
}
