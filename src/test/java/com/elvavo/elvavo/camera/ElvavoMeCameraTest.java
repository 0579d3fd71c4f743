/*
 * Sets up a fake device through Robolectric shadows: a front camera with a 480p recording profile,
 * storage statistics for DCIM, and the camera and storage permissions. It opens AccountActivity,
 * clicks the ElvavoMe row in the list header and checks that the next started activity is
 * ElvavoMeCameraActivity. It builds that activity and checks that it stays open with an action
 * bar. It then adds a back camera, turns the display, toggles the camera and reads the display
 * orientation set on the activity's camera, which is held in a private field.
 */
package com.elvavo.elvavo.camera;

import android.Manifest;
import android.content.Intent;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.view.Surface;

import com.elvavo.elvavo.R;
import com.elvavo.elvavo.main.MainTestSupport;
import com.elvavo.elvavo.ui.profile.AccountActivity;
import com.elvavo.elvavo.widget.OverScrollListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import platform.PlatformServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Recording an ElvavoMe video: its row on the account screen opens the camera screen. */
@RunWith(RobolectricTestRunner.class)
public class ElvavoMeCameraTest {

	@Before
	public void startPlatform() throws Exception {
		PlatformServer.start();
	}

	@After
	public void stopPlatform() {
		PlatformServer.stop();
	}

	@Test
	public void meRowOpensTheCameraScreen() throws Exception {
		MainTestSupport.signUpAndConnect("+85291230171");
		// a device with a front camera that records 480p, room for a recording and the camera permission given
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		// Camera id 0 is the only camera until the back camera is added below.
		ShadowCamera.addCameraInfo(0, front);
		// The profile records 720x480 at 30 fps in MPEG-4 with H264 at 2,000,000 bit/s, plus AAC
		// audio at 96,000 bit/s, 44,100 Hz and one channel.
		ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P, ShadowCamcorderProfile.createProfile(30, CamcorderProfile.QUALITY_480P,
				MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 2000000, 30, 720, 480, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
		// DCIM reports 200000 blocks in total, 100000 of them free and available, so there is room
		// to record.
		ShadowStatFs.registerStats(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), 200000, 100000, 100000);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		((OverScrollListView) account.findViewById(R.id.overScrollListView1)).getHeaderView()
				.findViewById(R.id.maaiime_container).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		Intent opened = MainTestSupport.nextStarted();
		// Only the intent is checked here; the activity is built from it on the next line.
		assertEquals(ElvavoMeCameraActivity.class.getName(), opened.getComponent().getClassName());
		ElvavoMeCameraActivity camera = Robolectric.buildActivity(ElvavoMeCameraActivity.class, opened).setup().get();
		assertNotNull(camera.getSupportActionBar());
		assertFalse(camera.isFinishing());

		// a back camera mounted at 90 degrees, shown on a screen turned a quarter to landscape:
		// the two turns cancel, so the picture is shown unturned
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		back.orientation = 90;
		// Camera id 1 gives the toggle a second camera to switch to.
		ShadowCamera.addCameraInfo(1, back);
		ShadowCamcorderProfile.addProfile(1, CamcorderProfile.QUALITY_480P, ShadowCamcorderProfile.createProfile(30, CamcorderProfile.QUALITY_480P,
				MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 2000000, 30, 720, 480, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
		// ROTATION_90 is a 90-degree display turn, the second of the two turns described above.
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		camera.findViewById(R.id.toggle_camera).performClick();
		// A 90-degree mount minus a 90-degree display turn gives 0. ReflectionHelpers reads the
		// activity's private field named camera.
		assertEquals(0, shadowOf((Camera) ReflectionHelpers.getField(camera, "camera")).getDisplayOrientation());
	}
}
