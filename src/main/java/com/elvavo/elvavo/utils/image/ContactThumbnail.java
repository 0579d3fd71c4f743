package com.elvavo.elvavo.utils.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.elvavo.Log;
import com.elvavo.elvavo.R;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.util.Stack;

/**
 * Contact photo with badge icons (blocked, social, SMS, group) and a progress bar. Child views are
 * found only in onFinishInflate, so most methods need an inflated layout.
 */
public class ContactThumbnail extends FrameLayout {
	private static final String DEBUG_TAG = ContactThumbnail.class.getSimpleName();

	/**
	 * Shared by every instance and fetched once, when the first thumbnail is constructed.
	 */
	private static ImageDownloader mImageDownloader = null;

	public ImageView mThumbnail;
	private ImageView mBlockedIcon, mSocialIcon, mSmsIcon, mGroupIcon;
	private ProgressBar mProgressBar;

	public ContactThumbnail(Context context) {
		super(context);

		initialize();
	}

	public ContactThumbnail(Context context, AttributeSet attrs) {
		super(context, attrs);

		initialize();
	}

	public ContactThumbnail(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		initialize();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// Child views exist only after inflation, so they cannot be looked up in the constructors.
		initializeView();
	}

	private static void initialize() {
		if (mImageDownloader == null) {
			mImageDownloader = ImageDownloader.getInstance();
		}
	}

	private void initializeView() {
		mThumbnail = (ImageView) findViewById(R.id.iv_contact_photo);
		// Minimum of 25 pixels per side, keeping the photo from collapsing before an image is set.
		mThumbnail.setMinimumHeight(25);
		mThumbnail.setMinimumWidth(25);
		mBlockedIcon = (ImageView) findViewById(R.id.iv_blockIcon);
		mSocialIcon = (ImageView) findViewById(R.id.iv_socialIcon);
		mSmsIcon = (ImageView) findViewById(R.id.iv_smsIcon);
		mGroupIcon = (ImageView) findViewById(R.id.iv_groupIcon);
		mProgressBar = (ProgressBar) findViewById(R.id.thumbnail_progress_bar);
	}

	/**
	 * The thumbnail is square: both height and width take the given value.
	 */
	public void setThumbnailWidth(int width) {
		ViewGroup.LayoutParams layoutParams = mThumbnail.getLayoutParams();
		layoutParams.height = width;
		layoutParams.width = width;
		mThumbnail.setLayoutParams(layoutParams);
	}

	/**
	 * Clears the photo and hides all badges; the progress bar keeps its current visibility.
	 */
	public void reset() {
		mThumbnail.setImageBitmap(null);
		mSocialIcon.setImageBitmap(null);
		mGroupIcon.setImageBitmap(null);
		mSmsIcon.setImageBitmap(null);
		mBlockedIcon.setVisibility(View.GONE);
		mSocialIcon.setVisibility(View.GONE);
		mSmsIcon.setVisibility(View.GONE);
		mGroupIcon.setVisibility(View.GONE);
	}

	public void setProfileResource(int resourceId) {
		if (mThumbnail != null) {
			mThumbnail.setImageResource(resourceId);
		} else {
			Log.e(DEBUG_TAG, "Cannot setProfileImage with bitmap, mThumbnail is null");
		}
	}

	/**
	 * Set image with specific bitmap for the profile display type
	 *
	 * @param bitmap A bitmap image, may be null
	 * @param displayer The displayer used to display final bitmap in UI
	 *
	 */
	public void setProfileImage(Bitmap bitmap, BitmapDisplayer displayer) {
		mImageDownloader.displayImageBitmap(ImageDownloader.DisplayType.PROFILE, bitmap, new ImageViewAware(mThumbnail), displayer);
	}

	/**
	 * Set image as user type for the profile display type
	 *
	 * @param userTypeStack User type stack, top of stack will be used first
	 * @param contactId Contact ID of the contact whose image is shown
	 * @param defaultImage The default image resource, or -1 to use the gender icon
	 * @param displayer The displayer used to display final bitmap in UI
	 *
	 *
	 */
	public void setProfileImage(Stack<ImageDownloader.UserType> userTypeStack, long contactId,
								String jId, String socialId, String imageTag, Gender gender, int defaultImage, BitmapDisplayer displayer)
	{
		// The holder gets its own copy of the stack, so the caller's stack is not shared with the
		// loader.
		ImageHolder profileHolder =
				new ImageHolder(ImageDownloader.DisplayType.PROFILE, (Stack<ImageDownloader.UserType>) userTypeStack.clone(),
								contactId, jId, socialId, imageTag, gender, defaultImage);
		setProfileImage(profileHolder, displayer, true);
	}

	/**
	 *
	 * @param profileHolder
	 * @param displayer A displayer used to display image
	 * @param displayDefaultDuringLoading A flag to control behavior of displaying image. True
	 * to set default image immediately, otherwise it will still
	 * use current set image temporary, until load complete.
	 */
	public void setProfileImage(ImageHolder profileHolder, BitmapDisplayer displayer, boolean displayDefaultDuringLoading) {

		// When not displaying the default during loading, keep the current image
		// shown while loading to avoid UI flicker
		if (!displayDefaultDuringLoading) {
			if (mThumbnail.getDrawable() != null) {
				profileHolder.defaultImageDrawable = mThumbnail.getDrawable();
			} else {
				profileHolder.defaultImageDrawable = null;
			}
		}

		if (!mImageDownloader.loadPicture(mThumbnail, profileHolder, displayer)) {
			// loadPicture returned false, so show a fallback: defaultImage, or the gender icon
			// when defaultImage is -1.
			int displayId = profileHolder.defaultImage != -1 ? profileHolder.defaultImage : profileHolder.gender.getIcon();
			mImageDownloader.displayImageResource(ImageDownloader.DisplayType.PROFILE, displayId, new ImageViewAware(mThumbnail), displayer);
		}
	}

	/**
	 * Social, SMS and group badges are exclusive: showing one hides the other two. MemberType.NULL
	 * hides only this badge.
	 */
	public void setSocialIcon(MemberType type) {
		if (mSocialIcon != null) {
			if (type != MemberType.NULL) {
				mSocialIcon.setImageResource(type.getIcon());
				mSocialIcon.setVisibility(View.VISIBLE);

				mGroupIcon.setVisibility(View.GONE);
				mSmsIcon.setVisibility(View.GONE);
			} else {
				mSocialIcon.setVisibility(View.GONE);
			}
		}
	}

	public void setSmsIcon(MemberType type) {
		if (mSocialIcon != null) {
			if (type != MemberType.NULL) {
				mSmsIcon.setImageResource(type.getIcon());
				mSmsIcon.setVisibility(View.VISIBLE);

				mGroupIcon.setVisibility(View.GONE);
				mSocialIcon.setVisibility(View.GONE);
			} else {
				mSmsIcon.setVisibility(View.GONE);
			}
		}
	}

	public void setGroupIcon(MemberType type) {
		if (mSocialIcon != null) {
			if (type != MemberType.NULL) {
				mGroupIcon.setImageResource(type.getIcon());
				mGroupIcon.setVisibility(View.VISIBLE);

				mSmsIcon.setVisibility(View.GONE);
				mSocialIcon.setVisibility(View.GONE);
			} else {
				mGroupIcon.setVisibility(View.GONE);
			}
		}
	}

	public void setNoIcon() {
		if (mSocialIcon != null) {
			mSocialIcon.setVisibility(View.GONE);
		}

		if (mGroupIcon != null) {
			mGroupIcon.setVisibility(View.GONE);
		}

		if (mSmsIcon != null) {
			mSmsIcon.setVisibility(View.GONE);
		}
	}

	/**
	 * A blocked badge hides the other badges, but showing another badge later does not hide the
	 * blocked one.
	 */
	public void setBlockedIcon(boolean blocked) {
		if (mBlockedIcon != null) {
			if (blocked) {
				mBlockedIcon.setVisibility(View.VISIBLE);

				mGroupIcon.setVisibility(View.GONE);
				mSmsIcon.setVisibility(View.GONE);
				mSocialIcon.setVisibility(View.GONE);
			} else {
				mBlockedIcon.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Needs an inflated layout, since mProgressBar is set only in onFinishInflate.
	 */
	public void showProgressBar() {
		mProgressBar.setVisibility(View.VISIBLE);
	}

	public void hideProgressBar() {
		mProgressBar.setVisibility(View.GONE);
	}
}
