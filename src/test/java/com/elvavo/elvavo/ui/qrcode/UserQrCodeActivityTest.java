/*
 * Signs up a user, taps the QR code row on the account screen and builds the activity from the
 * intent that was started. It then reads the bitmap the image view shows and decodes it with
 * ZXing. The decoded text must be an add-friend link whose link parameter holds the user's PIN.
 * The Canvas shadow turns the drawn code into real pixels so the decoder has something to read.
 */
package com.elvavo.elvavo.ui.qrcode;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;

import com.elvavo.elvavo.R;
import com.elvavo.elvavo.main.MainTestSupport;
import com.elvavo.elvavo.ui.profile.AccountActivity;
import com.elvavo.elvavo.utils.QrCodeUtils;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.util.Arrays;
import java.util.Collections;

import platform.PlatformServer;
import platform.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My own add-friend QR code: the account screen opens it, and the code shown holds the add-friend link with my PIN. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UserQrCodeActivityTest.CopyingCanvas.class)
public class UserQrCodeActivityTest {

	@Before
	public void startPlatform() throws Exception {
		PlatformServer.start();
	}

	@After
	public void stopPlatform() {
		PlatformServer.stop();
	}

	@Test
	public void shownCodeIsTheAddFriendLinkWithMyPin() throws Exception {
		State.User me = MainTestSupport.signUpAndConnect("+85291230151");

		AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		account.findViewById(R.id.my_qr_code_container).performClick();
		// The click only records the start; the recorded intent is then used to build the activity
		// by hand.
		Intent open = MainTestSupport.nextStarted();
		assertEquals(UserQrCodeActivity.class.getName(), open.getComponent().getClassName());

		UserQrCodeActivity qr = Robolectric.buildActivity(UserQrCodeActivity.class, open).setup().get();
		Bitmap shown = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.iv_user_qr_code)).getDrawable()).getBitmap();
		// The ARGB pixels, row after row, in the layout RGBLuminanceSource reads.
		int[] pixels = new int[shown.getWidth() * shown.getHeight()];
		shown.getPixels(pixels, 0, shown.getWidth(), 0, 0, shown.getWidth(), shown.getHeight());
		// TRY_HARDER makes the reader search longer, since the logo covers the code's centre.
		String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(shown.getWidth(), shown.getHeight(), pixels))),
				Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText();

		Uri scanned = Uri.parse(text);
		assertTrue(text, QrCodeUtils.isAddFriendLink(RuntimeEnvironment.getApplication(), scanned));
		// The PIN sits inside the link query parameter, which extractPin parses.
		assertEquals(me.pin, QrCodeUtils.extractPin(scanned.getQueryParameter("link")));
	}

	/**
	 * The legacy graphics mode (the one every machine can run) draws no pixels, and the screen lays
	 * its code onto a new bitmap with drawBitmap(code, matrix, paint), then a white margin and the
	 * logo over its centre: this canvas copies those pixels and fills that margin.
	 */
	@Implements(Canvas.class)
	public static class CopyingCanvas extends ShadowLegacyCanvas {
		/**
		 * The bitmap this canvas was constructed on; it stays null for a canvas built without one,
		 * and then no pixels are written.
		 */
		private Bitmap target;

		@Override
		@Implementation
		protected void __constructor__(Bitmap bitmap) {
			super.__constructor__(bitmap);
			target = bitmap;
		}

		@Override
		@Implementation
		protected void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) {
			super.drawBitmap(bitmap, matrix, paint);
			// Only an untransformed draw is copied, because the pixels go one to one into the
			// target starting at its top-left corner.
			if (target != null && matrix.isIdentity()) {
				int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
				bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
				target.setPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
			}
		}

		@Override
		@Implementation
		protected void drawRect(float left, float top, float right, float bottom, Paint paint) {
			super.drawRect(left, top, right, bottom, paint);
			if (target != null) {
				// The float edges are truncated to whole pixels and clipped to the target. For
				// example, left -2.5 and right 20.7 on a 16-wide target give l 0 and w 16.
				int l = Math.max(0, (int) left);
				int t = Math.max(0, (int) top);
				int w = Math.min(target.getWidth(), (int) right) - l;
				int h = Math.min(target.getHeight(), (int) bottom) - t;
				int[] pixels = new int[w * h];
				// Every pixel of the clipped area takes the paint's colour, which for the margin
				// is white.
				Arrays.fill(pixels, paint.getColor());
				target.setPixels(pixels, 0, w, l, t, w, h);
			}
		}
	}
}
