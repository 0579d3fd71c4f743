package com.elvavo.elvavo.camera;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.aviary.android.feather.sdk.FeatherActivity;
import com.aviary.android.feather.sdk.internal.filters.ToolLoaderFactory;
import com.aviary.android.feather.sdk.internal.headless.utils.MegaPixels;
import com.aviary.android.feather.sdk.internal.utils.ApiHelper;

import junit.framework.Assert;
import junit.framework.AssertionFailedError;

/**
 * Helps to create the intent for {@link FeatherActivity}<br />
 * <br />
 * <ul>
 * <li>{@link AviaryIntent.Builder#setData(android.net.Uri)} </li>
 * <li>{@link AviaryIntent.Builder#withOutput(android.net.Uri)}</li>
 * <li>{@link AviaryIntent.Builder#withOutputFormat(android.graphics.Bitmap.CompressFormat)}</li>
 * <li>{@link AviaryIntent.Builder#withOutputSize(com.aviary.android.feather.sdk.internal.headless.utils.MegaPixels)}</li>
 * <li>{@link AviaryIntent.Builder#withToolList(com.aviary.android.feather.sdk.internal.filters.ToolLoaderFactory.Tools[])}</li>
 * <li>{@link AviaryIntent.Builder#saveWithNoChanges(boolean)}</li>
 * </ul> <br />
 * For instance:
 * 
 * <pre class="prettyprint">
 * Intent newIntent = new AviaryIntent.Builder( context ).setData( mImageUri )
 *     .withOutput( mOutputUri )
 *     .withOutputFormat( Bitmap.CompressFormat.JPEG )
 *     .withOutputSize( MegaPixels.Mp2 )
 *     .withToolList( new ToolLoaderFactory.Tools[] { ToolLoaderFactory.Tools.ADJUST, ToolLoaderFactory.Tools.DRAWING } )
 *     .saveWithNoChanges( true )
 *     .build();
 * startActivityForResult( newIntent, ACTION_REQUEST_EDITOR );
 * </pre>
 */
public final class AviaryIntent {

	/**
	 * The builder fills one Intent in place, and build() hands back that same instance, so later
	 * setter calls still change an Intent that was already returned.
	 */
	public static final class Builder {
		final Intent intent;

		/**
		 * Builder constructor context
		 * 
		 * @param context
		 *            the application context
		 */
		public Builder(final Context context) {
			// The explicit component sends the Intent straight to FeatherActivity; the action
			// string is only carried along for the receiver.
			intent = new Intent("aviary.intent.action.EDIT");
			// The caller's package name goes in as "app-id".
			intent.putExtra("app-id", context.getPackageName());
			intent.setComponent(new ComponentName(context, FeatherActivity.class));
		}

		/**
		 * Sets the input image Uri
		 * 
		 * @param data
		 *            the input url
		 */
		public Builder setData(final Uri data) {
			// On API 16 and later the data Uri's scheme is lower-cased first. Older platforms lack
			// setDataAndNormalize, so the Uri is stored as given.
			if (ApiHelper.AT_LEAST_16) {
				intent.setDataAndNormalize(data);
			} else {
				intent.setData(data);
			}
			return this;
		}

		/**
		 * Sets the output image Uri
		 * 
		 * @param output
		 *            the output url to be passed to the {@link FeatherActivity}
		 */
		public Builder withOutput(final Uri output) {
			if (ApiHelper.AT_LEAST_16) {
				// output must not be null here, since normalizeScheme() is called on it.
				intent.putExtra("output", output.normalizeScheme());
			} else {
				intent.putExtra("output", output);
			}
			return this;
		}

		/**
		 * Set the output format
		 * 
		 * @param format
		 *            the {@link android.graphics.Bitmap.CompressFormat}
		 */
		public Builder withOutputFormat(final Bitmap.CompressFormat format) {
			// Stored by enum name, e.g. CompressFormat.JPEG becomes "JPEG".
			intent.putExtra("output-format", format.name());
			return this;
		}

		/**
		 * Set the desired image dimension in MegaPixel
		 * @param mp the {@link com.aviary.android.feather.sdk.internal.headless.utils.MegaPixels MegaPixels} enum 
		 */
		public Builder withOutputSize(final MegaPixels mp) {
			// Only the ordinal is sent, so reordering MegaPixels constants changes which size the
			// editor receives.
			intent.putExtra("output-hires-megapixels", mp.ordinal());
			return this;
		}
		
		/**
		 * Defines which tools will be available on the Aviary editor
		 * @param tools list of tools
		 */
		public Builder withToolList(final ToolLoaderFactory.Tools[] tools) {
			// Converted to enum names, e.g. {ADJUST, DRAWING} becomes {"ADJUST", "DRAWING"}. A
			// null array throws NullPointerException.
			String[] result = new String[tools.length];
			for(int i=0;i<tools.length;i++)
				result[i] = tools[i].name();
			intent.putExtra("tools-list", result);
			return this;
		}
		
		/** 
		 * Treat no changes as a save event
		 * 
		 * @param value
		 *            true to allow 'no changes' saving
		 */
		public Builder saveWithNoChanges(final boolean value) {
			intent.putExtra("save-on-no-changes", value);
			return this;
		}
		
		/** 
		 * Set the size of the preview image on the editor. The original image will be scaled to fit this dimension
		 * @param size the preview size in pixel
		 */
		public Builder withPreviewSize(int size) {
			// Must be greater than 0, or build() throws.
			intent.putExtra("max-image-size", size);
			return this;
		}
		
		/** 
		 * Skip the confirmation dialog when the 'back' button is pressed.
		 * 
		 * @param value true to skip the confirmation
		 */
		public Builder withNoExitConfirmation( boolean value ) {
			intent.putExtra( "hide-exit-unsave-confirmation", value );
			return this;
		}

		// build methods
		// //////////////

		/**
		 * Validate the Aviary Intent: the input data must be set and the preview size must be positive.
		 * 
		 * @return a Valid Intent object to open the {@link FeatherActivity}
		 * @throws IllegalArgumentException
		 * @see junit.framework.Assert#assertNotNull(java.lang.String, Object)
		 * @see junit.framework.Assert#assertTrue(java.lang.String, boolean)
		 */
		public Intent build() throws IllegalArgumentException {
			// If max-image-size was never set, the default of 1 passes the check. Only data and
			// the preview size are validated.
			try {
				Assert.assertNotNull("Intent data cannot be null", intent.getData());
				Assert.assertTrue("Preview size must be > than 0", intent.getIntExtra("max-image-size", 1) > 0);
			} catch (AssertionFailedError e) {
				// The JUnit assertion failure is rethrown as IllegalArgumentException, with the
				// original as its cause.
				throw new IllegalArgumentException(e);
			}
			return intent;
		}

	}

}
