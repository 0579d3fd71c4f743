/*
 * Wraps the single global Universal Image Loader instance: init configures it once with memory and
 * disk caches, a TLS-enabled network downloader and a small thread pool. The display calls then
 * build per-call DisplayImageOptions from two shared builders and hand them to the loader. Callers
 * choose rounded or plain rendering, an optional placeholder drawable, and an optional scale that
 * resizes the view to the loaded bitmap. Cache helpers look up or evict a URI in the loader's
 * memory and disk caches. Two lookups build image URIs outside the loader: a Facebook picture URL
 * and a contacts-provider URI.
 */
package com.elvavo.elvavo.utils.media.image;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.provider.ContactsContract;
import android.support.v7.content.res.AppCompatResources;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elvavo.Log;
import com.elvavo.database.DBSocialContact;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.management.messages.enums.SocialNetworkType;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * Wrapper around the external image loading library (ImageLoader).
 * 
 * This class encapsulates the image download, display and cache operations.
 */
@SuppressWarnings("serial")
public class ImageDownloader implements Serializable
{
	public static final String TAG = ImageDownloader.class.getSimpleName();
	
	public static enum UserType
	{
		ELVAVO, // IS ELVAVO User
		NATIVE, // Is contact that we have on this phone but not ELVAVO
		SOCIAL, // Contact provided by Social Network
	};
	
	public static enum DisplayType
	{
		PROFILE,
		PROFILE_FULL,
		COVER_PHOTO,
		MAAIIME_THUMBNAIL
	}
	
	/**
	 * Both option builders are shared fields that display() mutates on every call; each call sets
	 * the placeholder drawables and displayer again, so nothing carries over between calls.
	 */
	private DisplayImageOptions.Builder mNormalOptionBuilder = new DisplayImageOptions.Builder()
            .imageScaleType(ImageScaleType.EXACTLY)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .considerExifParams(true)
            .resetViewBeforeLoading(false);
	
	/**
	 * Same settings as the normal builder, plus an 18 px rounded-corner displayer. A displayer
	 * passed to display() replaces it for that call only.
	 */
	private DisplayImageOptions.Builder mRoundedOptionBuilder = new DisplayImageOptions.Builder()
            .imageScaleType(ImageScaleType.EXACTLY)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .considerExifParams(true)
            .resetViewBeforeLoading(false)
            .displayer(new RoundedBitmapDisplayer(18));

	/**
	 * Set by init or lazily by getInstance; the instance holds only the option builders, while all
	 * loader state lives in the global ImageLoader.
	 */
	private static ImageDownloader instance;
	
	/**
	 * Network downloader that puts a TLS socket factory on HTTPS connections; construction does
	 * not fail, because a factory error is only logged and leaves the factory null.
	 */
	private static class SecureImageDownloader extends BaseImageDownloader {
        private SSLSocketFactory sslSocketFactory;

        private SecureImageDownloader(Context context, int connectTimeout, int readTimeout) {
            super(context, connectTimeout, readTimeout);

            try {
                initSslSocketFactory();
            } catch (Exception e) {
                Log.d(TAG, "Failed to init SSLSocketFactory", e);
            }
        }

        private void initSslSocketFactory() throws Exception {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null arguments make the context use the platform's default key managers, trust
            // managers and random source.
            sslContext.init(null, null, null);
            sslSocketFactory = sslContext.getSocketFactory();
        }


        @Override
        public InputStream getStreamFromNetwork(String imageUri, Object extra) throws IOException {
            if (sslSocketFactory != null) {
                HttpURLConnection conn = createConnection(imageUri, extra);

                // Plain HTTP connections skip the factory and are opened the same way.
                if (conn instanceof HttpsURLConnection) {
                    ((HttpsURLConnection) conn).setSSLSocketFactory(sslSocketFactory);
                }

                return new BufferedInputStream(conn.getInputStream(), 32 * 1024);
            }
            return null;
        }

    }
	
	/**
	 * Must run before any display or cache call, since ImageLoader only works once initialised; it
	 * also replaces any instance getInstance created earlier.
	 */
	public static void init(Context context) {
        configureImageLoader(context);
        instance = new ImageDownloader();
    }

	/**
	 * Creates the instance lazily but does not configure ImageLoader, so init must still have been
	 * called.
	 */
	public static ImageDownloader getInstance() {
        if (instance == null) {
            instance = new ImageDownloader();
        }
        return instance;
    }

	private ImageDownloader() {
        // no impl
    }

    /**
     * The 10 MB LRU cache evicts the least recently used bitmaps; denying multiple sizes keeps one
     * decoded size per URI in memory; LIFO starts the most recently queued request first;
     * diskCacheExtraOptions downsizes images to at most 480x320 before writing them to disk;
     * timeouts are in milliseconds, 30 s to connect and 60 s to read.
     */
    private static void configureImageLoader(Context context) {
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
				.memoryCache(new LruMemoryCache(10 * 1024 * 1024)) // 10 MB
				.denyCacheImageMultipleSizesInMemory()
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.threadPoolSize(3)
				.diskCacheExtraOptions(480, 320, null)
				.imageDownloader(new SecureImageDownloader(context, 30000, 60000))
				.build();
		
		// Initialize ImageLoader with configuration.
		ImageLoader.getInstance().init(config);
	}
	
    /**
     * Clears the Memory Cache of the Singleton ImageLoader
     */
    public void clearMemoryCache() {
		ImageLoader.getInstance().clearMemoryCache();
	}
	
	public void display(ImageHolder imageHolder)
	{
			display(imageHolder.getUri(), 
					imageHolder.getImageView(), 
					imageHolder.isRoundedBitmap(), 
					imageHolder.getBitmapDisplayer(), 
					imageHolder.getDefaultImage(), -1);
	}
	
	public void display(String uri, ImageView imageView, boolean isRounded, 
			BitmapDisplayer bitmapDisplayer, int defaultImage, double scale)
	{
		DisplayImageOptions.Builder builder;
		if (isRounded == true)
		{
			builder = mRoundedOptionBuilder;
		}
		else
		{
			builder = mNormalOptionBuilder;
		}
		
		// -1 is the no-placeholder marker, so any other value must be a drawable resource id;
		// AppCompatResources resolves it against the view's context, which also handles vector
		// drawables.
		if(defaultImage != -1) {
			Drawable drawable = AppCompatResources.getDrawable(imageView.getContext(),defaultImage);
			builder.showImageForEmptyUri(drawable)
			.showImageOnFail(drawable)
			.showImageOnLoading(drawable);
		} else {
			builder.showImageForEmptyUri((Drawable) null)
					.showImageOnFail((Drawable) null)
					.showImageOnLoading((Drawable) null);
		}

		// Without a caller displayer, a new RoundedBitmapDisplayer(18) or SimpleBitmapDisplayer is
		// set, so the builder drops whatever displayer the last call left in it.
		if(bitmapDisplayer != null)
		{
			builder.displayer(bitmapDisplayer);
		}
		else
		{
			builder.displayer(isRounded ? new RoundedBitmapDisplayer(18) : new SimpleBitmapDisplayer());
		}
		
		// A scale of zero or less, such as the -1 from the ImageHolder overload, takes the plain
		// path; the false flag tells ImageViewAware not to use the view's measured size when
		// choosing the decode size.
		if (scale > 0) {
            displayScaled(uri, imageView, builder, scale);
        } else {
			ImageLoader.getInstance().displayImage(uri, new ImageViewAware(imageView, false), builder.build());
		}
		
	}

    /**
     * After loading, the view's layout params are replaced by RelativeLayout params sized to the
     * bitmap times scale, truncated to int: a 200x150 bitmap at scale 1.5 gives 300x225. The
     * listener then sets the bitmap itself.
     */
    private void displayScaled(String uri, final ImageView imageView, DisplayImageOptions.Builder builder, final double scale) {
        ImageLoader.getInstance().displayImage(uri, imageView, builder.build(), new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                imageView.setLayoutParams(new RelativeLayout.LayoutParams(
						(int)(loadedImage.getWidth() * scale),
						(int)(loadedImage.getHeight() * scale)));
                imageView.setImageBitmap(loadedImage);
            }
        });
    }

	/**
	 * Displays the image and, if a loading view is given, shows it while the image is loading.
	 */
	public void displayWithLoadingView(String uri, ImageView imageView, final View loadingView)
	{
		// Uses the shared normal builder with placeholders cleared and a simple displayer, so the
		// view keeps its current content until the bitmap arrives and the loading view is the only
		// feedback.
		DisplayImageOptions.Builder builder = mNormalOptionBuilder;
		builder.showImageForEmptyUri((Drawable) null)
				.showImageOnFail((Drawable) null)
				.showImageOnLoading((Drawable) null)
				.displayer(new SimpleBitmapDisplayer());
		
		if(loadingView != null)
		{
			// Failure, completion and cancellation each hide the loading view, so it does not stay
			// visible once a request ends.
			ImageLoader.getInstance().displayImage(uri, imageView, builder.build(), new SimpleImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
						loadingView.setVisibility(View.VISIBLE);
				}
				
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						loadingView.setVisibility(View.GONE);
				}
				
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						loadingView.setVisibility(View.GONE);	
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
						loadingView.setVisibility(View.GONE);
				}
			});
			
		}
		else
		{
			ImageLoader.getInstance().displayImage(uri, imageView, builder.build());
		}		

	}
	
	/**
	 * Returns the cached file for the URI, or null when the disk cache has no entry for it.
	 */
	public File getDiskCacheFile(String uri){
		return DiskCacheUtils.findInCache(uri, ImageLoader.getInstance().getDiskCache());
	}

	/**
	 * Evicts the URI from both caches so the next display downloads it again.
	 */
	public void removeFromCache(String uri){
		MemoryCacheUtils.removeFromCache(uri, ImageLoader.getInstance().getMemoryCache());
		DiskCacheUtils.removeFromCache(uri, ImageLoader.getInstance().getDiskCache());
	}
	
	/**
	 * Returns the Facebook profile or cover picture URL for the given Facebook id.
	 * For cover photos the URL stored in the DB is preferred over the Graph URL,
	 * for other types the Graph URL is preferred. Returns null if neither is available.
	 */
	public String getProfilePictureUrl(String facebookId, DisplayType displayType) {
		// A null id skips the DB lookup; both candidate URLs then stay null, so the method returns
		// null.
		DBSocialContact dbSocialContact = facebookId == null ? null : ManagedObjectFactory.SocialContact.getSocialContact(facebookId, SocialNetworkType.FACEBOOK);
		String osdProfileUrl = null;
		String graphProfileUrl = null;
		
		osdProfileUrl = (dbSocialContact != null) ? (displayType == DisplayType.COVER_PHOTO ? dbSocialContact.getCoverUrl() : dbSocialContact.getPictureUrl()) : null;

		if (facebookId != null) {
			// The Graph URL is built whenever the id is non-null: for covers it queries the cover
			// field, otherwise it uses the picture endpoint at large size.
			String FACEBOOK_PROFILE_PIC_TYPE = "large";
			if (displayType == DisplayType.COVER_PHOTO){
				graphProfileUrl = "https://graph.facebook.com/" + facebookId + "?fields=cover";
			} else {
				graphProfileUrl = "https://graph.facebook.com/" + facebookId +"/picture?type=" + FACEBOOK_PROFILE_PIC_TYPE;
			}
		}

		// For COVER_PHOTO with a stored cover URL, that URL is returned; with none stored, the
		// Graph cover query is returned. For other types the Graph URL exists whenever the id
		// does, so it is the result.
		if (displayType == DisplayType.COVER_PHOTO){
			/* For cover photo, the URL stored in the DB takes preference */
			return osdProfileUrl != null? osdProfileUrl : graphProfileUrl;
		} else {
			return (graphProfileUrl == null ? osdProfileUrl : graphProfileUrl);
		}
	}

    public String getContactPhotoUri(long contactId) {
        // Id 0 is treated as no contact and returns null without querying.
        if(contactId == 0L) {
            return null;
        }
        Cursor cursor = null;
        try {
            String uriStr = null;
            // The selection matches the contact only when it has a non-zero photo id.
            cursor = ApplicationClass.getInstance().getApplicationContext().getContentResolver().query(
                    ContactsContract.Contacts.CONTENT_URI,
                    new String[] {
                            ContactsContract.Contacts.PHOTO_ID,
                            ContactsContract.Contacts.PHOTO_URI },
                    ContactsContract.Contacts._ID + " = " + contactId + " AND " + ContactsContract.Contacts.PHOTO_ID + " != 0", null, null);
            // The result is the contact's own content URI, CONTENT_URI plus "/" plus the id, not
            // the PHOTO_URI value, which is only checked for null; contact 7 gives the Contacts
            // content URI ending in /7.
            if (cursor != null && cursor.moveToFirst() && cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_URI)) != null) {
                uriStr = ContactsContract.Contacts.CONTENT_URI + "/" + contactId;
            }
            return uriStr;
        } catch (Exception e) {
            // Any failure, such as a SecurityException from a missing contacts permission, is
            // logged and yields null.
            Log.d(TAG, e.getMessage());
            return null;
        } finally {
            // Runs on every path, so the cursor is closed whether the query succeeded, found
            // nothing or threw.
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
