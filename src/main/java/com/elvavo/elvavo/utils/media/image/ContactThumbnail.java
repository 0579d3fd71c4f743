/*
 * A FrameLayout that shows a contact photo with overlay badges for blocked, social, SMS and group,
 * plus a progress bar. Every constructor makes sure the single static ImageDownloader shared by
 * all instances exists. The child views are looked up only in onFinishInflate, so the layout must
 * be inflated with the expected ids before any setter is called. The social, SMS and group badges
 * exclude each other: showing one hides the other two, and marking the contact blocked hides all
 * three. Remote photos are loaded by binding photoView into an ImageHolder and passing that holder
 * to the downloader.
 */
package com.elvavo.elvavo.utils.media.image;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.elvavo.Log;
import com.elvavo.elvavo.R;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;

public class ContactThumbnail extends FrameLayout {
	private static final String TAG = ContactThumbnail.class.getSimpleName();
	/**
	 * Static and shared by every thumbnail; it is set once by initDownloader and then reused.
	 */
	private static ImageDownloader imageDownloader;
	public ImageView photoView;
	private ImageView blockIcon;
	private ImageView socialIcon;
	private ImageView smsIcon;
	private ImageView groupIcon;
        private ProgressBar progressBar;

	public ContactThumbnail(Context context) {
		super(context);
		initDownloader();
	}

	public ContactThumbnail(Context context, AttributeSet attrs) {
		super(context, attrs);
		initDownloader();
	}

	public ContactThumbnail(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initDownloader();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Runs after the XML children exist; until then every view field is null.
		findViews();
	}

	/**
	 * Only the first call creates the downloader; later constructors find it already set.
	 */
	private static void initDownloader() {
		if (imageDownloader == null) {
			imageDownloader = ImageDownloader.getInstance();
		}
	}

	private void findViews() {
		photoView = (ImageView) findViewById(R.id.iv_contact_photo);
		// These minimums are in pixels, so the photo is never measured below 25 x 25.
		photoView.setMinimumHeight(25);
		photoView.setMinimumWidth(25);
		blockIcon = (ImageView) findViewById(R.id.iv_block_icon);
		socialIcon = (ImageView) findViewById(R.id.iv_socialIcon);
		smsIcon = (ImageView) findViewById(R.id.iv_smsIcon);
		groupIcon = (ImageView) findViewById(R.id.iv_groupIcon);
                progressBar = (ProgressBar)findViewById(R.id.thumbnail_progress_bar);
	}

	/**
	 * Sets both width and height to size, so the photo becomes a square of size pixels. It edits
	 * the existing layout params, which must already have been set by the parent layout.
	 */
	public void setThumbnailWidth(int size) {
		ViewGroup.LayoutParams params = photoView.getLayoutParams();
		params.height = size;
		params.width = size;
		photoView.setLayoutParams(params);
	}
	
	/**
	 * Removes the photo and the three badge bitmaps and hides all four overlays; the progress bar
	 * keeps its current visibility.
	 */
	public void clearImages() {
		photoView.setImageBitmap(null);
		socialIcon.setImageBitmap(null);
		groupIcon.setImageBitmap(null);
		smsIcon.setImageBitmap(null);
		
		blockIcon.setVisibility(View.GONE);
		socialIcon.setVisibility(View.GONE);
		smsIcon.setVisibility(View.GONE);
		groupIcon.setVisibility(View.GONE);
	}

	/**
	 * Set the local resource image to profile image holder
	 * 
	 * @param resource
	 *            The image resource object
	 * @param display
	 *            The bitmap displayer for this image holder
	 */
	public void setProfileImageResource(final int resource, final BitmapDisplayer display) {
		if (photoView != null) {
			photoView.setImageResource(resource);
		} else {
			Log.e(TAG, "Cannot setProfileImage with bitmap, mThumbnail is null");
		}
	}

	/**
	 * Load the holder's image into the profile photo view
	 * 
	 * @param imageRec
	 *            The image container object
	 */
	public void setProfileImage(final ImageHolder imageRec) {
		// The holder must carry the target view before it reaches the downloader, so this order
		// matters.
		imageRec.setImageView(photoView);
		imageDownloader.display(imageRec);
	}

	/**
	 * Any type except MemberType.NULL shows that type's icon here and hides the SMS and group
	 * badges. NULL hides only this badge, and the blocked icon is never touched.
	 */
	public void setSocialIcon(MemberType memberType) {
		if (socialIcon != null) {
			if (memberType != MemberType.NULL) {
				socialIcon.setImageResource(memberType.getIcon());
				socialIcon.setVisibility(View.VISIBLE);

				groupIcon.setVisibility(View.GONE);
				smsIcon.setVisibility(View.GONE);
			}
			else {
				socialIcon.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * Same rule as setSocialIcon, applied to the SMS badge; showing it hides the social and group
	 * badges.
	 */
	public void setSmsIcon(MemberType memberType) {
		if (socialIcon != null) {
			if (memberType != MemberType.NULL) {
				smsIcon.setImageResource(memberType.getIcon());
				smsIcon.setVisibility(View.VISIBLE);
				
				groupIcon.setVisibility(View.GONE);
				socialIcon.setVisibility(View.GONE);
			}
			else {
				smsIcon.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * Same rule again for the group badge; showing it hides the SMS and social badges.
	 */
	public void setGroupIcon(MemberType memberType) {
		if (socialIcon != null) {
			if (memberType != MemberType.NULL) {
				groupIcon.setImageResource(memberType.getIcon());
				groupIcon.setVisibility(View.VISIBLE);
				
				smsIcon.setVisibility(View.GONE);
				socialIcon.setVisibility(View.GONE);
			}
			else {
				groupIcon.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * Blocked shows the block icon and hides all three type badges. Unblocked hides only the block
	 * icon and does not bring the badges back, so the badge setters must be called again.
	 */
	public void setBlockedIcon(boolean isBlocked) {
		if (blockIcon != null) {
			if (isBlocked) {
				blockIcon.setVisibility(View.VISIBLE);
				groupIcon.setVisibility(View.GONE);
				smsIcon.setVisibility(View.GONE);
				socialIcon.setVisibility(View.GONE);
			}
			else {
				blockIcon.setVisibility(View.GONE);
			}
		}
	}

        /**
         * progressBar is assigned in findViews, so both methods need the inflated layout.
         */
        public void showProgress(){
                progressBar.setVisibility(View.VISIBLE);
        }

        public void hideProgress(){
                progressBar.setVisibility(View.GONE);
        }
}
