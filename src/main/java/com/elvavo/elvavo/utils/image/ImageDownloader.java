/*
 * Loads avatar, cover and thumbnail pictures into ImageViews through the Universal Image Loader,
 * choosing the picture source from a stack of user types. The public loadPicture overloads pick
 * one of three shared option builders by display type, set default images and a displayer on it,
 * and wrap the request in an ImageLoaderHolder. The private loadPicture pops user types until one
 * yields a URL and hands that URL to the loader. AnimateFirstDisplayListener records each loaded
 * URL per view id and, on failure, calls the private loadPicture again so the next user type in
 * the stack is tried. initializeImageLoader must run once before any display call, and it installs
 * SecureImageDownloader for network streams.
 */
package com.elvavo.elvavo.utils.image;

import android.provider.ContactsContract;
import android.content.ContentUris;
import com.elvavo.elvavo.utils.media.MediaUrl;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.google.common.base.Strings;
import com.elvavo.Log;
import com.elvavo.account.NativeContactHelper;
import com.elvavo.database.DBElvavoUser;
import com.elvavo.database.DBSocialContact;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.utils.FileUtil;
import com.elvavo.elvavo.utils.ImageUtils;
import com.elvavo.elvavo.utils.SystemTools;
import com.elvavo.management.messages.enums.SocialNetworkType;
import com.elvavo.type.UserProfile;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * A process-wide singleton whose option builders are mutable and shared by all calls, so settings
 * one call writes stay for the next call unless that call sets them again.
 */
public class ImageDownloader implements Serializable {
    public final static String DEBUG_TAG = ImageDownloader.class.getSimpleName();

    // Last successfully loaded image URL per view id
    private static Map<Integer, String> mImageHashMap = new HashMap<Integer, String>();

    private static ImageDownloader mInstance;
    /**
     * Builders are kept rather than built options so each call can overwrite defaults and
     * displayer before build(). PROFILE uses the first builder, PROFILE_FULL and COVER_PHOTO the
     * second, and MAAIIME_THUMBNAIL the third.
     */
    private DisplayImageOptions.Builder mProfilePictureOptionBuilder;
    private DisplayImageOptions.Builder mCoverPhotoOptionBuilder;
    private DisplayImageOptions.Builder mElvavoMePhotoOptionBuilder;

    /**
     * Picture sources: ELVAVO builds a media URL from the jid, NATIVE reads the device contact
     * photo, and SOCIAL uses the Facebook profile.
     */
    public enum UserType {
        ELVAVO,
        NATIVE,
        SOCIAL
    }

    /**
     * Selects the option builder, the fallback default image and, for ELVAVO, which image kind is
     * requested.
     */
    public enum DisplayType {
        PROFILE,
        PROFILE_FULL,
        COVER_PHOTO,
        MAAIIME_THUMBNAIL
    }

    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    public static ImageDownloader getInstance() {
        if (mInstance == null) {
            mInstance = new ImageDownloader();
        }

        return mInstance;
    }

    /**
     * The profile and ElvavoMe builders draw 18 px rounded corners; the cover builder gets its
     * displayer on each call.
     */
    private ImageDownloader() {
        // EXACTLY scaling decodes to the target view size, and EXIF orientation is applied; memory
        // and disk caching start on for all three builders.
        mProfilePictureOptionBuilder = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(18))
                ;

        mCoverPhotoOptionBuilder = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                ;

        mElvavoMePhotoOptionBuilder = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(18))
                ;
    }

    /**
     * Must be called once before any display method here, because ImageLoader will not display
     * until init has run. The memory cache is capped at 16 MB (16 * 1024 * 1024 bytes), only one
     * decoded size per image is kept in memory, and the newest queued request runs first. Three
     * threads download, and network reads use 30 s connect and 60 s read timeouts via
     * SecureImageDownloader.
     */
    public static void initializeImageLoader(Context context) {
        // Create global configuration and initialize ImageLoader with this configuration
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .memoryCache(new LruMemoryCache(16 * 1024 * 1024))
                .denyCacheImageMultipleSizesInMemory()
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .threadPoolSize(3)
                .imageDownloader(new SecureImageDownloader(context, 30000, 60000))
                .build();
        ImageLoader.getInstance().init(config);
    }

    /**
     * Same as the three-argument form with no custom displayer, so profile and thumbnail types get
     * 18 px rounded corners.
     */
    public boolean loadPicture(ImageView view, final ImageHolder holder) {
        return loadPicture(view, holder, null);
    }

    /**
     * Displays a known URL with the profile builder, skipping the user-type chain. A null URL
     * returns false and leaves the view untouched. If the load fails, the listener falls back to
     * the user types in a copy of holder.userTypeStack.
     */
    public boolean loadProfileInChatRoom(ImageView view, final ImageHolder holder, String imageUrl){
        boolean result = false;

        if (imageUrl == null) {
            return result;
        }

        // -1 means no default was chosen; the gender icon fills it in, and the caller's holder
        // itself is updated.
        if (holder.defaultImage == -1) {
            holder.defaultImage = holder.gender.getIcon();
        }

        DisplayImageOptions.Builder builder = mProfilePictureOptionBuilder;

        builder.showImageForEmptyUri(holder.defaultImage)
                .showImageOnFail(holder.defaultImage);

        // Clears any loading drawable an earlier call left on the shared builder before setting
        // the resource default.
        builder.showImageOnLoading(null);
        builder.showImageOnLoading(holder.defaultImage);
        builder.displayer(new RoundedBitmapDisplayer(18));


        final ImageLoaderHolder loaderHolder = new ImageLoaderHolder(holder, view
                , builder.build());

        // If the view last showed a different URL, it is blanked now so the old picture does not
        // stay visible while the new one loads. A view with no recorded URL keeps its content.
        String currentImageUrl = mImageHashMap.get(loaderHolder.view.getId());
        if (!Strings.isNullOrEmpty(currentImageUrl) && !currentImageUrl.equals(imageUrl)) {
            loaderHolder.view.setImageBitmap(null);
        }

        ImageLoader.getInstance().displayImage(imageUrl, loaderHolder.view,
                loaderHolder.displayImageOption, new AnimateFirstDisplayListener(loaderHolder));
        result = true;

        return result;
    }

    /**
     * Picks a builder from holder.displayType and fills in a default image when
     * holder.defaultImage is -1. It returns false when there is no builder, which among the enum
     * values happens only for a null display type. Otherwise the result is that of the user-type
     * chain, which is false when the holder's stack is empty.
     */
    public boolean loadPicture(ImageView view, final ImageHolder holder, BitmapDisplayer bitmapDisplayer) {
        boolean result = false;

        DisplayImageOptions.Builder builder = null;

        // PROFILE matches none of the branches below, so the profile builder chosen here stays.
        if (holder.displayType == DisplayType.PROFILE) {
            if (holder.defaultImage == -1) {
                holder.defaultImage = holder.gender.getIcon();
            }

            builder = mProfilePictureOptionBuilder;
        }

        if (holder.displayType == DisplayType.PROFILE_FULL) {
            if (holder.defaultImage == -1) {
                holder.defaultImage = holder.gender.getIcon();
            }

            // PROFILE_FULL shares the cover builder and its 0 ms fade, but keeps the gender icon
            // as its default.
            builder = mCoverPhotoOptionBuilder.displayer(new FadeInBitmapDisplayer(0));
        } else if (holder.displayType == DisplayType.COVER_PHOTO) {
            if (holder.defaultImage == -1) {
                holder.defaultImage = R.drawable.cover_elvavo;
            }

            builder = mCoverPhotoOptionBuilder.displayer(new FadeInBitmapDisplayer(0));
        } else if (holder.displayType == DisplayType.MAAIIME_THUMBNAIL) {
            if (holder.defaultImage == -1) {
                holder.defaultImage = R.drawable.maaiime_default;
            }

            builder = mElvavoMePhotoOptionBuilder;
        }

        if (builder != null) {

            builder.showImageForEmptyUri(holder.defaultImage).
                    showImageOnFail(holder.defaultImage);

            // Setting the loading id to 0 drops a resource left by an earlier call before the
            // drawable is set; the else branch does the reverse.
            if (holder.defaultImageDrawable != null) {
                builder.showImageOnLoading(0);
                builder.showImageOnLoading(holder.defaultImageDrawable);
            } else {
                builder.showImageOnLoading(null);
                builder.showImageOnLoading(holder.defaultImage);
            }

            // A caller's displayer replaces the builder's. Without one, the profile and thumbnail
            // builders get rounded corners again, replacing any displayer an earlier caller left,
            // while the cover builder keeps its 0 ms fade.
            if (bitmapDisplayer != null) {
                builder.displayer(bitmapDisplayer);
            } else if (builder == mProfilePictureOptionBuilder || builder == mElvavoMePhotoOptionBuilder) {
                builder.displayer(new RoundedBitmapDisplayer(18));
            }

            // ImageLoaderHolder copies the holder's stack, so the pops in the chain do not consume
            // the caller's ImageHolder.
            final ImageLoaderHolder imageLoaderHolder = new ImageLoaderHolder(holder, view
                    , builder.build());

            result = loadPicture(imageLoaderHolder);
        }

        return result;
    }

    /**
     * Delegates with defaultImage -1, so the default for the display type is used.
     */
    public boolean loadPicture(DisplayType displayType, UserType userType, ImageView view, long contactId, String jid, String socialId, String imageTag, Gender gender, BitmapDisplayer bitmapDisplayer) {
        return loadPicture(displayType, userType, view, contactId, jid, socialId, imageTag, gender, -1, bitmapDisplayer);
    }

    /**
     * Wraps the single user type in a one-element stack, so if it yields no URL or the load fails,
     * no other source is tried.
     */
    public boolean loadPicture(DisplayType displayType, UserType userType, ImageView view, long contactId, String jid, String socialId, String imageTag, Gender gender, int defaultImage, BitmapDisplayer bitmapDisplayer) {
        Stack<UserType> userTypeStack = new Stack<UserType>();
        userTypeStack.push(userType);

        return loadPicture(displayType, userTypeStack, view, contactId, jid, socialId, imageTag, gender, defaultImage, bitmapDisplayer);
    }

    /**
     * Makes the same builder and default choice as the ImageHolder form, but the given stack goes
     * into the holder uncopied, so the chain pops from the caller's stack. Types are tried from
     * the top: to try ELVAVO and then SOCIAL, push SOCIAL first and ELVAVO last.
     */
    public boolean loadPicture(DisplayType displayType, Stack<UserType> userTypeStack, ImageView view, long contactId, String jid, String socialId, String imageTag, Gender gender, int defaultImage, BitmapDisplayer bitmapDisplayer) {
        DisplayImageOptions.Builder builder = null;

        if (displayType == DisplayType.PROFILE) {
            if (defaultImage == -1) {
                defaultImage = gender.getIcon();
            }

            builder = mProfilePictureOptionBuilder;
        }

        if (displayType == DisplayType.PROFILE_FULL) {
            if (defaultImage == -1) {
                defaultImage = gender.getIcon();
            }

            builder = mCoverPhotoOptionBuilder.displayer(new FadeInBitmapDisplayer(0));
        } else if (displayType == DisplayType.COVER_PHOTO) {
            if (defaultImage == -1) {
                defaultImage = R.drawable.cover_elvavo;
            }

            builder = mCoverPhotoOptionBuilder.displayer(new FadeInBitmapDisplayer(0));
        } else if (displayType == DisplayType.MAAIIME_THUMBNAIL) {
            if (defaultImage == -1) {
                defaultImage = R.drawable.maaiime_default;
            }

            builder = mElvavoMePhotoOptionBuilder;
        }

        boolean result = false;

        if (builder != null) {
            // One resource id serves as the empty-URI, failure and loading image.
            builder.showImageForEmptyUri(defaultImage)
                    .showImageOnFail(defaultImage)
                    .showImageOnLoading(defaultImage);

            if (bitmapDisplayer != null) {
                builder.displayer(bitmapDisplayer);
            } else if (builder == mProfilePictureOptionBuilder || builder == mElvavoMePhotoOptionBuilder) {
                builder.displayer(new RoundedBitmapDisplayer(18));
            }

            final ImageLoaderHolder holder = new ImageLoaderHolder(displayType, userTypeStack,
                    view, contactId, jid, socialId, imageTag, gender, defaultImage, builder.build());

            result = loadPicture(holder);
        }

        return result;
    }

    /**
     * Only the disk cache is cleared; decoded bitmaps in the 16 MB memory cache remain.
     */
    public void clearCache() {
        ImageLoader.getInstance().clearDiskCache();
    }

    /**
     * Shows an already decoded bitmap without the loader, so nothing is cached or recorded per
     * view. With no displayer, PROFILE is cropped to a circle and every other type fades in over
     * 500 ms.
     */
    public void displayImageBitmap(DisplayType type, Bitmap bitmap, ImageViewAware imageAware, final BitmapDisplayer bitmapDisplayer) {
        if (bitmapDisplayer != null) {
            if (bitmapDisplayer instanceof FadeInBitmapDisplayer) {
                ((FadeInBitmapDisplayer) bitmapDisplayer).display(bitmap, imageAware, null);
            } else {
                bitmapDisplayer.display(bitmap, imageAware, null);
            }
        } else {
            if (type == DisplayType.PROFILE) {
                imageAware.setImageBitmap(ImageUtils.toCircleBitmap(bitmap));
            } else {
                new FadeInBitmapDisplayer(500).display(bitmap, imageAware, null);
            }
        }
    }

    public void displayImageFile(DisplayType type, String filepath, ImageViewAware imageAware, final BitmapDisplayer bitmapDisplayer) {
        String uri = "file://" + filepath;

        DisplayImageOptions.Builder displayImageOptions;

        // When bitmapDisplayer is null, the profile builder keeps the displayer and default images
        // from its last use.
        if (type == DisplayType.PROFILE) {
            displayImageOptions = mProfilePictureOptionBuilder;
        } else {
            displayImageOptions = mCoverPhotoOptionBuilder.displayer(new FadeInBitmapDisplayer(0));
        }

        if (bitmapDisplayer != null) {
            displayImageOptions.displayer(bitmapDisplayer);
        }

        ImageLoader.getInstance().displayImage(uri, imageAware
                , displayImageOptions.build(), new AnimateFirstDisplayListener(null));
    }

    public void displayImageResource(DisplayType type, int imageId, ImageViewAware imageAware, final BitmapDisplayer bitmapDisplayer) {
        String uri = "drawable://" + imageId;
        DisplayImageOptions.Builder displayImageOptions;

        if (type == DisplayType.PROFILE) {
            displayImageOptions = mProfilePictureOptionBuilder;
        } else {
            displayImageOptions = mCoverPhotoOptionBuilder.displayer(new FadeInBitmapDisplayer(0));
        }

        if (bitmapDisplayer != null) {
            displayImageOptions.displayer(bitmapDisplayer);
        }

        ImageLoader.getInstance().displayImage(uri, imageAware
                , displayImageOptions.build(), new AnimateFirstDisplayListener(null));
    }

    public Bitmap getCircledImageBitmap(Bitmap bitmap) {
        return ImageUtils.toCircleBitmap(bitmap);
    }

    /**
     * Returns null when the file is missing or cannot be decoded; otherwise the decoded bitmap is
     * cropped to a circle.
     */
    public Bitmap getCircledImageBitmapByPath(String sourcePath, BitmapFactory.Options options, boolean deleteOnException) {
        Bitmap src = getBitmapByPath(sourcePath, options, deleteOnException);

        if (src != null) {
            return getCircledImageBitmap(src);
        } else {
            return null;
        }
    }

    /**
     * Decodes a file with the given options, which are created when null and otherwise modified in
     * place (inMutable is set on API 11 and up). It returns null for a missing path, a failed
     * decode or an out-of-memory error. With deleteOnException set, a decoded bitmap of width or
     * height 0 also returns null, and the file is deleted.
     */
    public Bitmap getBitmapByPath(String sourcePath, BitmapFactory.Options options, boolean deleteOnException) {
        Bitmap src = null;

        File f = new File(sourcePath);
        if (f.isFile() && f.exists()) {
            if (options == null) {
                options = new BitmapFactory.Options();
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                options.inMutable = true;
            }

            try {
                src = BitmapFactory.decodeFile(f.getAbsolutePath(), options);
            } catch (OutOfMemoryError e) {
                SystemTools.performGc();
                Log.w(DEBUG_TAG, "OOM do GC!!");
                Log.e(DEBUG_TAG, e);
            }

            if (src == null) {
                Log.e(DEBUG_TAG, "error in decoding bitmap for " + sourcePath);
            }

            if (deleteOnException && src != null) {
                int width = src.getWidth();
                int height = src.getHeight();

                if (width == 0 || height == 0) {
                    src = null;
                    FileUtil.deleteFile(f);
                    Log.w(DEBUG_TAG, "Get a 0 width or height Bitmap!");
                }
            }
        } else {
            Log.e(DEBUG_TAG, "File not found: " + sourcePath);
        }

        return src;
    }

    /**
     * Runs the source chain: it pops user types until one gives a URL or the stack runs out, then
     * displays that URL. It returns false only when the stack is already empty, which ends the
     * retries from onLoadingFailed. If every type gives null, null is displayed and the loader
     * shows the empty-URI default.
     */
    private boolean loadPicture(final ImageLoaderHolder holder) {
        boolean result = false;
        if (holder.userTypeStack == null || holder.userTypeStack.isEmpty()) {
            return result;
        }

        String imageURL = null;

        // Try each user type in turn until one yields an image URL
        while (true) {
            // pop takes the top of the stack, and each popped type is gone from the holder, so a
            // retry after a failed load starts with the next type.
            final UserType userType = holder.userTypeStack.pop();
            switch (userType) {
                case ELVAVO:
                    // ELVAVO needs a jid; the display type picks which image kind of that user is
                    // requested.
                    if (!TextUtils.isEmpty(holder.jid)) {
                        UserProfile.ProfileImageType profileImageType = null;

                        switch (holder.displayType) {
                            case PROFILE:
                            case PROFILE_FULL:
                                profileImageType = UserProfile.ProfileImageType.source;
                                break;
                            case COVER_PHOTO:
                                profileImageType = UserProfile.ProfileImageType.profile_cover;
                                break;
                            case MAAIIME_THUMBNAIL:
                                profileImageType = UserProfile.ProfileImageType.maaiime_thumbnail;
                                break;
                        }

                        imageURL = profileImageType == null ? null : new MediaUrl(holder.jid).getImageUrl(profileImageType);
                    }
                    break;
                case NATIVE:
                    if (holder.displayType == DisplayType.PROFILE
                            || holder.displayType == DisplayType.PROFILE_FULL) {

                        // A contactId of -1 means unknown, so it is looked up from the stored user
                        // for the jid, whose contact id is used only when it is positive.
                        if (holder.contactId == -1 && holder.jid != null && !holder.jid.isEmpty()) {
                            final DBElvavoUser elvavoUser = ManagedObjectFactory.ElvavoUser.findElvavoUserByJid(holder.jid);
                            if (elvavoUser != null && elvavoUser.getContactId() > 0) {
                                holder.contactId = elvavoUser.getContactId();
                            }
                        }

                        // Any id from 0 up counts as known here.
                        if (holder.contactId > -1) {
                            imageURL = getNativeContactPhotoUrl(holder.contactId);
                            Log.d(DEBUG_TAG, "Native Contact photo url=" + imageURL);

                            // Native contact photos get a copy of the options with disk caching
                            // off, and the holder keeps these options for any later retry in the
                            // chain.
                            final DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
                            builder.cloneFrom(holder.displayImageOption);
                            builder.cacheOnDisk(false);
                            holder.displayImageOption = builder.build();
                        }
                    }
                    break;
                case SOCIAL:
                    // SOCIAL treats socialId as a Facebook id.
                    imageURL = getFacebookPictureUrl(holder.socialId, holder.displayType);
                    break;
            }

            // Stops once a URL is found or no type is left. For example, with the stack [SOCIAL,
            // ELVAVO] and an empty jid, ELVAVO gives null and SOCIAL is tried in the same call.
            if (holder.userTypeStack.isEmpty() || imageURL != null) {
                break;
            }
        }

        String currentImageUrl = mImageHashMap.get(holder.view.getId());
        if (!TextUtils.isEmpty(currentImageUrl) && !currentImageUrl.equals(imageURL)) {
            holder.view.setImageBitmap(null);
        }

        // Loads asynchronously; the listener holds this holder so a failure continues the chain
        // with its remaining types.
        ImageLoader.getInstance().displayImage(imageURL, holder.view,
                holder.displayImageOption, new AnimateFirstDisplayListener(holder));
        result = true;

        return result;
    }

    /**
     * Builds the picture URL for a Facebook id from the stored social contact and the Graph API.
     * For COVER_PHOTO the stored cover URL wins and the Graph cover query is the fallback. For
     * other types the Graph large-picture URL is used whenever facebookId is non-null. A null
     * facebookId skips the lookup, so the result is then null.
     */
    private String getFacebookPictureUrl(String facebookId, DisplayType displayType) {
        final DBSocialContact socialContact = facebookId == null ? null : ManagedObjectFactory.SocialContact
                .getSocialContact(facebookId, SocialNetworkType.FACEBOOK);

        String socialContactUrl = null;

        if (socialContact != null) {
            if (displayType == DisplayType.COVER_PHOTO) {
                socialContactUrl = socialContact.getCoverUrl();
            } else {
                socialContactUrl = socialContact.getPictureUrl();
            }
        }

        String facebookURL = null;

        if (facebookId != null) {
            if (displayType == DisplayType.COVER_PHOTO) {
                facebookURL = "https://graph.facebook.com/" + facebookId + "?fields=cover";
            } else {
                facebookURL = "https://graph.facebook.com/" + facebookId + "/picture?type=large";
            }
        }

        String imageUrl = null;

        if (displayType == DisplayType.COVER_PHOTO) {
            imageUrl = socialContactUrl == null ? facebookURL : socialContactUrl;
        } else {
            imageUrl = facebookURL == null ? socialContactUrl : facebookURL;
        }

        return imageUrl;
    }

    /**
     * Derives a contacts provider URI for a contact. For id 42, the photo URI path
     * /contacts/42/photo is cut back to /contacts/42 and prefixed with the contacts authority, so
     * the loader receives the contact's own URI.
     */
    private String getNativeContactPhotoUrl(long contactId) {
        final Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        Uri imageUri = null;
        try {
            imageUri = Uri.withAppendedPath(contactUri, "photo");
        } catch (Exception ex) {
            Log.d(DEBUG_TAG, ex.getLocalizedMessage());
        }

        String url = null;

        if (imageUri != null) {
            String tempImageUrl = imageUri.getPath();
            if (tempImageUrl.endsWith("/photo")) {
                String suffix = "/photo";
                tempImageUrl = tempImageUrl.replace(suffix, "");
            }

            url = "content://com.android.contacts" + tempImageUrl;
        }

        return url;
    }

    /**
     * Adds the target view and built options to an ImageHolder; the holder travels with the
     * listener so a failed load can resume the chain.
     */
    private class ImageLoaderHolder extends ImageHolder {
        private ImageView view;
        private DisplayImageOptions displayImageOption;

        private ImageLoaderHolder(ImageHolder holder, ImageView view, DisplayImageOptions displayImageOption) {
            // The stack is cloned so popping it leaves the caller's holder intact. The default
            // drawable is not carried over, since the super constructor has no such parameter.
            super(holder.displayType, (Stack<UserType>) holder.userTypeStack.clone(), holder.contactId, holder.jid, holder.socialId, holder.imageTag, holder.gender, holder.defaultImage);
            this.view = view;
            this.displayImageOption = displayImageOption;
        }

        private ImageLoaderHolder(DisplayType displayType, Stack<UserType> userTypeStack, ImageView view, long contactId, String jid, String socialId, String imageTag, Gender gender, int defaultPicture, DisplayImageOptions displayImageOption) {
            super(displayType, userTypeStack, contactId, jid, socialId, imageTag, gender, defaultPicture);
            this.view = view;
            this.displayImageOption = displayImageOption;
        }
    }

    /**
     * Records each loaded URI and drives the fallback chain; no animation happens here.
     */
    private class AnimateFirstDisplayListener extends SimpleImageLoadingListener {
        private ImageLoaderHolder holder;

        AnimateFirstDisplayListener(ImageLoaderHolder holder) {
            this.holder = holder;
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            Log.d(DEBUG_TAG, "Load bitmap complete: " + imageUri);

            // Keyed by view id, so views that share an id share one entry.
            mImageHashMap.put(view.getId(), imageUri);

            // Dropping the holder ends the chain, so a later failure reported to this listener
            // starts no retry.
            holder = null;
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            Log.e(DEBUG_TAG, "Cannot load bitmap: ",failReason.getCause());

            // Retries with the holder's remaining user types; a null holder (for file and resource
            // loads, or after a success) stops here.
            if (holder != null) {
                ImageDownloader.this.loadPicture(holder);
            }

        }
    }

    /**
     * A network downloader that opens HTTPS connections with a socket factory from a TLS
     * SSLContext, which uses the platform's default key and trust managers because init is given
     * nulls.
     */
    private static class SecureImageDownloader extends BaseImageDownloader {
        private SSLSocketFactory mSSLSocketFactory;

        public SecureImageDownloader(Context context, int connectTimeout, int readTimeout) {
            super(context, connectTimeout, readTimeout);

            // A failed init only logs, leaving mSSLSocketFactory null.
            try {
                initSSLSocketFactory();
            } catch (Exception e) {
                Log.e(DEBUG_TAG, "Failed to init SSLSocketFactory", e);
            }
        }

        private void initSSLSocketFactory() throws Exception {
            final SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, null);
            mSSLSocketFactory = sslContext.getSocketFactory();
        }

        @Override
        public InputStream getStreamFromNetwork(String imageUri, Object extra) throws IOException {
            BufferedInputStream imageStream = null;

            if (mSSLSocketFactory != null) {
                final HttpURLConnection connection = createConnection(imageUri, extra);
                if (connection instanceof HttpsURLConnection) {
                    ((HttpsURLConnection) connection).setSSLSocketFactory(mSSLSocketFactory);
                }
                imageStream = new BufferedInputStream(connection.getInputStream(), 32 * 1024);
            }

            return imageStream;
        }
    }
}
