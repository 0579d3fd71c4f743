package com.elvavo.elvavo.ui.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.elvavo.elvavo.R;
import com.elvavo.elvavo.main.MainTestSupport;
import com.elvavo.elvavo.utils.FileUtil;
import com.elvavo.elvavo.utils.media.MediaUrl;
import com.elvavo.elvavo.widget.OverScrollListView;
import com.elvavo.type.UserProfile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import platform.PlatformServer;
import platform.State;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Changing the profile photo stores it on the platform's file server, where the app's URL of it finds it and the profile names it; removing it there deletes it again; the cover photo is changed the same way. */
@RunWith(RobolectricTestRunner.class)
public class ProfilePhotoTest {

	@Before
	public void startPlatform() throws Exception {
		PlatformServer.start();
	}

	@After
	public void stopPlatform() {
		PlatformServer.stop();
	}

	@Test
	public void croppedPhotoIsStoredAndRemoved() throws Exception {
		State.User me = MainTestSupport.signUpAndConnect("+85291230151");
		String myJid = PlatformServer.state().bareJid(me);
		AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		View photo = ((OverScrollListView) account.findViewById(R.id.overScrollListView1)).getHeaderView()
				.findViewById(R.id.header_cover_picture);
		// the photo options pick the profile photo as the target; the picker and cropper are outside apps
		photo.performClick();
		ShadowAlertDialog.getLatestDialog().dismiss();
		File cropped = FileUtil.getFile(FileUtil.FileType.ProfileImage, "portrait_crop.jpg");
		Files.write(cropped.toPath(), new byte[]{(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xe0, 1, 2, 3, 4});
		account.onActivityResult(235, Activity.RESULT_OK, new Intent());

		MainTestSupport.waitFor(() -> PlatformServer.state().files.values().stream()
				.anyMatch(f -> f.store.equals("profile") && f.owner.equals(myJid)));
		MainTestSupport.waitFor(() -> new MediaUrl(myJid).getImageUrl(UserProfile.ProfileImageType.source) != null);
		URL url = new URL(new MediaUrl(myJid).getImageUrl(UserProfile.ProfileImageType.source));
		assertEquals(200, ((HttpURLConnection) url.openConnection()).getResponseCode());
		assertEquals(url.getPath().substring(1), me.profile.get("com.elvavo.user.profile.image.url"));

		photo.performClick();
		AlertDialog options = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		shadowOf(options).clickOnItem(3); // with a photo on record the fourth option deletes it
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		MainTestSupport.waitFor(() -> PlatformServer.state().files.values().stream()
				.noneMatch(f -> f.store.equals("profile") && f.owner.equals(myJid)));

		// a tap on the header changes the cover photo the same way
		View header = ((OverScrollListView) account.findViewById(R.id.overScrollListView1)).getHeaderView();
		header.performClick();
		ShadowAlertDialog.getLatestDialog().dismiss();
		Files.write(cropped.toPath(), new byte[]{(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xe0, 5, 6, 7, 8});
		account.onActivityResult(235, Activity.RESULT_OK, new Intent());

		MainTestSupport.waitFor(() -> PlatformServer.state().files.values().stream()
				.anyMatch(f -> f.store.equals("profile/cover") && f.owner.equals(myJid)));
	}
}
