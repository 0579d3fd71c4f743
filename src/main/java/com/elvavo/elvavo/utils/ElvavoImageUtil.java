/*
 * Loads bitmaps from URIs, downloads, Base64 strings, Android contact photos, Elvavo profile media
 * and social pictures on a background pool, and delivers them on the main thread. A set-image call
 * files a Ticket under the view's hashCode in scheduledUpdateQueue and runs a pooled worker. The
 * worker puts its bitmap in mResult and posts to MainThreadHandler, which applies it only if the
 * view still holds that ticket, then calls done() to return the worker to its pool. Results are
 * cached in the shared MediaCache. A UserProfile listener invalidates cached media when image tags
 * change and tells listeners registered per jid.
 */
package com.elvavo.elvavo.utils;

import android.provider.ContactsContract;
import android.content.ContentUris;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.util.SparseArray;
import android.widget.ImageView;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.elvavo.Log;
import com.elvavo.account.NativeContactHelper;
import com.elvavo.database.DBElvavoUser;
import com.elvavo.database.DBSocialContact;
import com.elvavo.database.DBUserProfile;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ElvavoTable;
import com.elvavo.database.ManagedObject;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.elvavo.utils.cache.MediaCache;
import com.elvavo.elvavo.utils.cache.ShutterbugManager;
import com.elvavo.elvavo.utils.cache.ShutterbugManager.ShutterbugManagerImageListener;
import com.elvavo.elvavo.widget.ImageViewTouch;
import com.elvavo.management.messages.enums.SocialNetworkType;
import com.elvavo.type.UserProfile;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.CancellationException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class ElvavoImageUtil {
    /**
     * Held around the reset of the tmpusermediacached pref in the profile change listener. Because
     * it is public, code outside this class can synchronize on the same object.
     */
    public static final Object mUpdateSynchronizationLock = new Object();

    /**
     * Identifies one image request for one view. receipt is a cache-derived key, name is the
     * source string and defaultResourceId is the fallback drawable. isRequestStillValid compares
     * the stored ticket with the delivering runnable's ticket through equals, so a late result for
     * a view that has since asked for another image is dropped. worker links back to the runnable
     * so that cancelUpdateRequest can reach it.
     */
    private class Ticket {
        private final String name;
        private Object receipt;
        private int defaultResourceId;
        private int hashCode;
        public ImageFetcherRunnable worker;

        /**
         * The first argument becomes receipt and the third becomes name. setImageBitmap, for
         * example, passes the disk cache key and the URI string.
         */
        public Ticket(String ticket, int defaultResourceId, String uri) {
            this.receipt = ticket;
            this.defaultResourceId = defaultResourceId;
            this.name = uri;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Ticket)) return false;
            // A ticket with a null receipt or name equals no other ticket, though the identity
            // check above still makes it equal to itself.
            if (receipt == null || name == null) {
                return false;
            }
            Ticket ticket = (Ticket) o;
            return receipt.equals(ticket.receipt) && defaultResourceId == ticket.defaultResourceId && name.equals(ticket.name);
        }

        @Override
        public int hashCode() {
            // The hash is cached in a field, with 0 meaning not yet computed. It mixes receipt and
            // defaultResourceId but not name, which stays consistent with equals because equal
            // tickets share both fields. receipt must be non-null when this runs.
            if (hashCode == 0) {
                int result = 3059 + receipt.hashCode();
                result = 23 * result + defaultResourceId;
                hashCode = result;
            }
            return hashCode;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Worker for setImageSocialContact. It resolves the picture URL when none was given, fetches
     * the picture through getSocialContactPhoto and hands the result to the main thread through
     * updateSetImage. setImageSocialContact fills its fields directly before execution, and
     * recycle clears them for reuse from the executor's pool.
     */
    private class SINRunnableSocialContact extends ImageFetcherRunnable implements Runnable {
        String mSocialId;
        String mUrl;
        RequestType mRequestType;
        DBSocialContact mSocialContact;
        int mDefaultPhotoResId;

        protected SINRunnableSocialContact() {
        }

        @Override
        public void run() {
            // With no URL supplied, the Facebook social contact for mSocialId provides one: the
            // picture URL for both profile request types, and the cover URL for CoverPhoto and
            // ElvavoMeThumbnail.
            if (mUrl == null) {
                mSocialContact = ManagedObjectFactory.SocialContact.getSocialContact(mSocialId, SocialNetworkType.FACEBOOK);

                if (mSocialContact != null) {
                    if (mRequestType == RequestType.ProfileFull || mRequestType == RequestType.ProfileThumbnail) {
                        mUrl = mSocialContact.getPictureUrl();
                    } else {
                        mUrl = mSocialContact.getCoverUrl();
                    }
                }
            }

            // No URL could be found. The view is set on the main thread to the default resource,
            // or cleared when the id is 0 or less, and the runnable is released without a handler
            // message.
            if (mUrl == null) {
                // The view and resource id are copied into locals first because done() below
                // recycles this runnable, which nulls mImageViewRef before the posted Runnable
                // gets to run.
                final ImageView imageView = mImageViewRef.get();
                final int defaultPhotoResId = mDefaultPhotoResId;

                if (imageView != null) {
                    mExecutor.postOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (defaultPhotoResId > 0) {
                                imageView.setImageResource(defaultPhotoResId);
                            } else {
                                imageView.setImageBitmap(null);
                            }
                        }
                    });
                }

                done();
            } else {
                // Success and failure both go through updateSetImage, so MainThreadHandler applies
                // the bitmap, or falls back to the ticket's default resource, and then calls
                // done().
                ElvavoImageUtil.this.getSocialContactPhoto(mUrl, new ShutterbugManager.ShutterbugManagerImageListener() {
                    @Override
                    public void onImageSuccess(ShutterbugManager imageManager, Bitmap bitmap, String url) {
                        SINRunnableSocialContact.this.mResult = bitmap;
                        ElvavoImageUtil.this.updateSetImage(SINRunnableSocialContact.this);
                    }

                    @Override
                    public void onImageFailure(ShutterbugManager imageManager, String url) {
                        // A failed URL is marked with DUMMY_BITMAP in RAM under a key made of the
                        // prefix, the URL and the request type, passing 120000L as the extra
                        // argument.
                        MediaCache.getSharedMediaCache().storeToRAM(DUMMY_BITMAP, "com.elvavo.cache.contact.image." + url + mRequestType, 120000L);
                        SINRunnableSocialContact.this.mResult = null;
                        ElvavoImageUtil.this.updateSetImage(SINRunnableSocialContact.this);
                    }
                }, mRequestType, mDeathSignal);
            }
        }

        /**
         * Clears the social-specific fields after the base ones. mDefaultPhotoResId is left as it
         * is; setImageSocialContact overwrites it on every reuse.
         */
        @Override
        void recycle() {
            super.recycle();
            mSocialId = null;
            mUrl = null;
            mSocialContact = null;
            mRequestType = null;
        }
    }

    /**
     * General worker used by setImageBitmap, setImageNativePriority and setImageDecode, with mType
     * choosing which process_ method run calls. Results reach the main thread through
     * dispatchUpdate or dispatchWrapperUpdate, which put them in mResult and post the runnable
     * itself to MainThreadHandler.
     */
    private class SINRunnableNativeElvavo extends ImageFetcherRunnable {
        private String mJid;
        private long mContactID;
        private Type mType;
        private RequestType mTrimSize;
        private Uri mUri;
        /**
         * Passed to getElvavoPhoto as defaultElvavoImageTag. A null or empty value makes
         * getElvavoPhoto read the stored tag from the profile.
         */
        private String mElvavoImageTag;
        private String mImageData;

        private SINRunnableNativeElvavo() {
        }

        /**
         * Resets every field so the runnable can be handed out again from the executor's free
         * pool. mContactID goes to -1, and the base-class fields are cleared once more here as
         * well.
         */
        @Override
        public void recycle() {
            super.recycle();
            mContactID = -1;
            mJid = null;
            mTicket = null;
            mImageViewRef = null;
            mType = null;
            mTrimSize = null;
            mCallback = null;
            mUri = null;
            mElvavoImageTag = null;
            mDeleteIfCorrupt = false;
            mImageData = null;
        }

        /**
         * Sets up a SIURI request. The callback is held only weakly, so a callback that nothing
         * else references may be collected before delivery. With a null callback, mCallback stays
         * null as recycle left it.
         */
        public void configure(Uri uri, Type type, Ticket ticket, WeakReference<ImageView> imageViewRef, ImageUtilCallback callback, boolean deleteIfCorrupt) {
            mType = type;
            mTicket = ticket;
            mImageViewRef = imageViewRef;
            mUri = uri;
            mDeleteIfCorrupt = deleteIfCorrupt;
            if (callback != null) {
                mCallback = new WeakReference<ImageUtilCallback>(callback);
            }
        }

        /**
         * Sets up a SI_DECODE request for Base64 data. No callback is set, so only the view is
         * updated.
         */
        public void configure(String imageData, Type type, Ticket ticket, WeakReference<ImageView> imageViewRef) {
            mType = type;
            mTicket = ticket;
            mImageViewRef = imageViewRef;
            mImageData = imageData;
            mDeleteIfCorrupt = true;
        }

        @Override
        public void run() {
            // mType must be set before execution. A null mType makes this switch throw
            // NullPointerException, which afterExecute then logs.
            switch (mType) {
                case SINP_FROM_CONTACTID:
                    process_SINP_FromContactId();
                    break;
                case SINP_FROM_JID:
                    process_SINP_FromJId();
                    break;
                case SIURI:
                    process_SIURI();
                    break;
                case SI_DECODE:
                    process_SI_DECODE();
                    break;
                case SIMO:
                    process_SIMO();
                    break;
                case SINO:
                    process_SINO();
                    break;
                default:
                    Log.wtf(TAG, "How did we get here?");
            }
        }

        private void process_SI_DECODE() {
            // Base64.DEFAULT accepts standard Base64, including line breaks. The whole string is
            // decoded in memory before the bitmap decode.
            byte[] rawData = Base64.decode(mImageData, Base64.DEFAULT);
            Bitmap bm = BitmapFactory.decodeByteArray(rawData, 0, rawData.length);

            // decodeByteArray returns null for bytes it cannot decode. The null is still
            // dispatched; setImageDecode's tickets carry default 0, so the handler logs that
            // nothing can be set.
            if (bm == null) {
                Log.e(TAG, "Failed to decode bitmap");
            }

            dispatchUpdate(bm);
        }

        private void process_SIURI() {
            // The key is the prefix plus the URI string's hashCode. setImageBitmap uses the same
            // string for its RAM lookup and ticket, and isImageCached uses it as well.
            String imageUriDiskCacheKey = getCachePathForUri(mUri);
            File file = MediaCache.getSharedMediaCache().queryDiskCacheForFile(imageUriDiskCacheKey);

            // A file already in the disk cache is decoded, reusing a pooled bitmap of at least its
            // byte size when one exists. This branch passes true in the slot that the local-path
            // branch below fills with mDeleteIfCorrupt.
            if (file != null && file.exists()) {
                String filePath = file.getAbsolutePath();
                int byteCount = ImageUtils.getBitmapSize(filePath);
                Bitmap reusableBitmap = getReusableBitmap(byteCount);
                final BitmapWrapper bitmapWrapper = ImageUtils.getBitmapWrapperByPath(filePath, null, true, reusableBitmap);
                dispatchWrapperUpdate(bitmapWrapper);
            } else if ("http".equals(mUri.getScheme()) || "https".equals(mUri.getScheme())) {
                ShutterbugManager sm = ShutterbugManager.getSharedMediaManager();
                sm.syncDownload(mUri.toString(), new ShutterbugManager.ShutterbugManagerFileListener() {

                    @Override
                    public void onDownloadSuccess(ShutterbugManager imageManager,
                                                  File file, String url) {
                        // The downloaded file is stored in the disk cache under the URI key, so
                        // the next request for the same URI takes the cached-file branch above.
                        MediaCache.getSharedMediaCache().storeToDisk(file, imageUriDiskCacheKey);

                        if (file != null && file.exists()) {
                            String filePath = file.getAbsolutePath();
                            int byteCount = ImageUtils.getBitmapSize(filePath);
                            Bitmap reusableBitmap = getReusableBitmap(byteCount);
                            BitmapWrapper bitmapWrapper = ImageUtils.getBitmapWrapperByPath(filePath, null, true, reusableBitmap);
                            dispatchWrapperUpdate(bitmapWrapper);
                        }
                    }

                    @Override
                    public void onDownloadFailure(
                            ShutterbugManager imageManager, String url) {
                        // handleDefaultCase marks the failure in RAM, then a null result is sent,
                        // so the handler shows the default and calls the failure callback if the
                        // view still wants this image.
                        handleDefaultCase();
                        dispatchWrapperUpdate(null);
                    }

                    @Override
                    public void onDownloadProgressUpdate(
                            ShutterbugManager imageManager, String url,
                            int bytesDownloaded, int totalBytes) {
                    }
                }, mDeathSignal);
            } else {
                // Any other scheme, or none, is treated as a local file: the whole URI string is
                // passed as the path. For example, a URI parsed from "/sdcard/a.jpg" has no scheme
                // and yields that same path.
                String filePath = mUri.toString();
                int byteCount = ImageUtils.getBitmapSize(filePath);
                Bitmap reusableBitmap = getReusableBitmap(byteCount);
                BitmapWrapper bitmapWrapper = ImageUtils.getBitmapWrapperByPath(filePath, null, mDeleteIfCorrupt, reusableBitmap);
                if (bitmapWrapper == null) {
                    handleDefaultCase();
                }
                dispatchWrapperUpdate(bitmapWrapper);
            }
        }

        private void process_SINO() {
            // Only the Android contact photo is tried. A null result is marked as failed and still
            // dispatched, so the view gets its default.
            Bitmap bm = getNativePhoto(mContactID, mTrimSize);

            if (bm == null) {
                handleDefaultCase();
            }

            dispatchUpdate(bm);
        }

        private void process_SIMO() {
            // Only the Elvavo profile media for mJid is tried, with mTrimSize choosing which image
            // and whether it is scaled.
            getElvavoPhoto(mJid, new ShutterbugManager.ShutterbugManagerImageListener() {
                @Override
                public void onImageSuccess(ShutterbugManager imageManager, Bitmap bitmap, String url) {
                    dispatchUpdate(bitmap);
                }

                @Override
                public void onImageFailure(ShutterbugManager imageManager, String url) {
                    handleDefaultCase();
                    dispatchUpdate(null);
                }
            }, mTrimSize, mElvavoImageTag, mDeathSignal);
        }

        private void process_SINP_FromContactId() {
            // Tries the Android contact photo for mContactID first, then the Elvavo user linked to
            // it, through getNativeOrElvavoPhoto.
            getNativeOrElvavoPhoto(mContactID, mJid, new ShutterbugManager.ShutterbugManagerImageListener() {
                @Override
                public void onImageSuccess(ShutterbugManager imageManager, Bitmap bitmap, String url) {
                    dispatchUpdate(bitmap);
                }

                @Override
                public void onImageFailure(ShutterbugManager imageManager, String url) {
                    handleDefaultCase();
                    dispatchUpdate(null);
                }
            }, mTrimSize, mDeathSignal);
        }

        private void process_SINP_FromJId() {
            DBElvavoUser elvavoUser = ManagedObjectFactory.ElvavoUser.findElvavoUserByJid(mJid);

            // A contact id of 0 means no native contact is linked, so only the Elvavo profile image
            // is tried.
            if (elvavoUser == null || elvavoUser.getContactId() == 0) {
                getElvavoPhoto(mJid, new ShutterbugManager.ShutterbugManagerImageListener() {
                    @Override
                    public void onImageSuccess(ShutterbugManager imageManager, Bitmap bitmap, String url) {
                        dispatchUpdate(bitmap);
                    }

                    @Override
                    public void onImageFailure(ShutterbugManager imageManager, String url) {
                        handleDefaultCase();
                        dispatchUpdate(null);
                    }
                }, mTrimSize, mElvavoImageTag, mDeathSignal);
            } else {
                // A linked user goes through getNativeOrElvavoPhoto with the stored contact id and
                // jid, so the native contact photo takes precedence over the Elvavo image.
                getNativeOrElvavoPhoto(elvavoUser.getContactId(), elvavoUser.getJid(), new ShutterbugManager.ShutterbugManagerImageListener() {
                    @Override
                    public void onImageSuccess(ShutterbugManager imageManager, Bitmap bitmap, String url) {
                        dispatchUpdate(bitmap);
                    }

                    @Override
                    public void onImageFailure(ShutterbugManager imageManager, String url) {
                        handleDefaultCase();
                        dispatchUpdate(null);
                    }
                }, mTrimSize, mDeathSignal);
            }
        }

        /**
         * A null view reference means the caller wants only the bitmap, so it is delivered as
         * DELIVER_BITMAP to the callback alone. Otherwise DELIVER_UPDATEVIEW applies it to the
         * view. In both cases MainThreadHandler calls done(), which returns this runnable to the
         * pool.
         */
        private void dispatchWrapperUpdate(BitmapWrapper bitmapWrapper) {
            mResult = bitmapWrapper;
            if (mImageViewRef == null) {
                updateGetImage(SINRunnableNativeElvavo.this);
            } else {
                updateSetImage(SINRunnableNativeElvavo.this);
            }
        }

        /**
         * Same routing as dispatchWrapperUpdate, but for a plain Bitmap. MainThreadHandler accepts
         * either type in mResult.
         */
        private void dispatchUpdate(Bitmap bitmap) {
            mResult = bitmap;
            if (mImageViewRef == null) {
                updateGetImage(SINRunnableNativeElvavo.this);
            } else {
                updateSetImage(SINRunnableNativeElvavo.this);
            }
        }

        /**
         * Caches DUMMY_BITMAP in RAM under the prefix, the ticket's receipt and "true", passing
         * 120000L. For setImageNativePriority with receipt "a@bProfileFull", the key is
         * "com.elvavo.cache.contact.image.a@bProfileFulltrue".
         */
        private void handleDefaultCase() {
            if (mTicket == null) {
                Log.e(TAG, "handleDefaultCase: mTicket is null");
            } else {
                MediaCache.getSharedMediaCache().storeToRAM(DUMMY_BITMAP, "com.elvavo.cache.contact.image." + String.valueOf(mTicket.receipt) + "true", 120000L);
            }
        }
    }

    /**
     * Creates non-daemon, normal-priority threads named from a pool counter and a thread counter.
     * They go into the security manager's thread group when one is installed, otherwise into the
     * creating thread's group.
     */
    class ImageUtilThreadFactory implements ThreadFactory {
        private final AtomicInteger poolNumber = new AtomicInteger(1);
        private final AtomicInteger threadNumber = new AtomicInteger(1);
        private final ThreadGroup group;
        private final String namePrefix;

        ImageUtilThreadFactory() {
            SecurityManager s = System.getSecurityManager();
            group = (s != null) ? s.getThreadGroup() : Thread.currentThread().getThreadGroup();
            // poolNumber belongs to each factory, so names read like "ElvavoImageUtil-1-thread-3".
            namePrefix = "ElvavoImageUtil-" + poolNumber.getAndIncrement() + "-thread-";
        }

        @Override
        public Thread newThread(Runnable r) {
            // A stack size of 0 lets the VM choose its default. Daemon state and priority are
            // reset because a new thread inherits both from the thread that creates it.
            Thread t = new Thread(group, r, namePrefix + threadNumber.getAndIncrement(), 0);
            if (t.isDaemon())
                t.setDaemon(false);
            if (t.getPriority() != Thread.NORM_PRIORITY)
                t.setPriority(Thread.NORM_PRIORITY);
            return t;
        }
    }

    /**
     * Thread pool together with the pools of reusable runnables and the cancellation bookkeeping.
     * With core size 0, an unbounded maximum and a SynchronousQueue, each execute hands the task
     * to an idle thread or starts a new one, and idle threads end after 60 seconds.
     */
    private class ElvavoImageUtilExecutor extends ThreadPoolExecutor {
        /**
         * Free lists of finished runnables. recycle refills them and the getRunnableFor methods
         * drain them.
         */
        private Stack<SINRunnableNativeElvavo> nativeCRunnableFreePool = new Stack<SINRunnableNativeElvavo>();
        private Stack<SINRunnableSocialContact> socialRunnableFreePool = new Stack<SINRunnableSocialContact>();

        /**
         * Runnables that were cancelled but could not be taken out of the queue, newest first.
         * cancelIfPossible creates it lazily and keeps it at five entries or fewer.
         */
        Deque<ImageFetcherRunnable> mGhostTasks;
        private Handler mMainHandler = new Handler(ApplicationClass.getInstance().getMainLooper());

        public ElvavoImageUtilExecutor() {
            super(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), new ImageUtilThreadFactory());
        }

        /**
         * Reached through done(). It is synchronized with cancelIfPossible because both touch
         * mGhostTasks and the free pools. A finished runnable is dropped from the ghost queue,
         * cleared, and pushed back for reuse.
         */
        protected synchronized void recycle(Runnable r) {
            if (mGhostTasks != null) {
                mGhostTasks.remove(r); /* Remove from dead */
            }
            /* Put back in pool */
            if (r instanceof SINRunnableNativeElvavo) {
                ((SINRunnableNativeElvavo) r).recycle();
                nativeCRunnableFreePool.push((SINRunnableNativeElvavo) r);
            } else if (r instanceof SINRunnableSocialContact) {
                ((SINRunnableSocialContact) r).recycle();
                socialRunnableFreePool.push((SINRunnableSocialContact) r);
            }
        }

        @Override
        protected void afterExecute(Runnable r, Throwable t) {
            // Tasks passed to execute arrive as themselves, so t carries any exception they threw.
            // FutureTask results from submit are unwrapped with get(), which returns at once
            // because the task has already finished.
            if (r instanceof FutureTask<?>) {
                FutureTask<?> ft = (FutureTask<?>) r;
                try {
                    ft.get();
                } catch (CancellationException ce) {
                    Log.d("Runnable [" + r + "] was canceled.");
                } catch (Exception e) {
                    Log.e(TAG, "exception in background task", e);
                }
            } else if (t != null) {
                if (t instanceof CancellationException) {
                    Log.d("Runnable [" + r + "] was canceled.");
                } else {
                    Log.e(TAG, "exception in background task", t);
                }
            }
        }

        @Override
        protected void beforeExecute(Thread t, Runnable r) {
        }

        /**
         * Runs the work inline when already on the main looper's thread, so main-thread callers
         * see it done before this returns. Otherwise it is queued on the main handler.
         */
        protected void postOnMainThread(Runnable runnable) {
            if (Thread.currentThread() == mMainHandler.getLooper().getThread()) {
                runnable.run();
            } else {
                mMainHandler.post(runnable);
            }
        }

        protected void executeOnBackgroundThread(Runnable r) {
            execute(r);
        }

        /**
         * A task still in the work queue is removed and recycled at once. Otherwise it is parked
         * at the head of mGhostTasks. When five are already held, the oldest at the tail is polled
         * and forceStop is called on it. For example, a sixth cancel signals the first ghost, and
         * the count stays at five.
         */
        protected synchronized void cancelIfPossible(Runnable r) {
            boolean removedFromQueue = remove(r);
            if (removedFromQueue) {
                recycle(r);
            } else {
                if (r instanceof ImageFetcherRunnable) {
                    ImageFetcherRunnable ifr = (ImageFetcherRunnable) r;

                    if (mGhostTasks == null) {
                        mGhostTasks = new ArrayDeque<>(5);
                    }
                    Log.d(TAG, "dead tasks size " + mGhostTasks.size());

                    if (mGhostTasks.size() == 5) {
                        ImageFetcherRunnable lastImageFethcerTask = mGhostTasks.pollLast();
                        Log.d(TAG, "force killing a task");
                        if (lastImageFethcerTask != null) {
                            lastImageFethcerTask.forceStop();
                        }
                    }
                    mGhostTasks.addFirst(ifr);
                }
            }
        }

        /**
         * Reuses a pooled runnable when one is free, otherwise builds a new one. Either way the
         * caller must set every field the chosen Type needs.
         */
        protected SINRunnableNativeElvavo getRunnableForNativeElvavo() {
            SINRunnableNativeElvavo temp;
            if (!nativeCRunnableFreePool.isEmpty()) {
                temp = nativeCRunnableFreePool.pop();
            } else {
                temp = new SINRunnableNativeElvavo();
            }
            return temp;
        }

        protected SINRunnableSocialContact getRunnableForSocialContact() {
            SINRunnableSocialContact temp;
            if (!socialRunnableFreePool.isEmpty()) {
                temp = socialRunnableFreePool.pop();
            } else {
                temp = new SINRunnableSocialContact();
            }
            return temp;
        }
    }

    /**
     * Registered on the UserProfile table by the constructor. For each changed profile it compares
     * the original and changed tags on a background thread, invalidates stale cache entries, and
     * then notifies that jid's listeners on the main thread.
     */
    private class MImageChangeListener implements ManagedObjectContext.ManagedObjectListener {
        @Override
        public void onChanged(final ManagedObject managedObject) {
            if (managedObject instanceof DBUserProfile) {
                mExecutor.executeOnBackgroundThread(new Runnable() {

                    @Override
                    public void run() {
                        boolean profileChanged = false;
                        boolean elvavoMeChanged = false;
                        boolean coverChanged = false;

                        DBUserProfile profile = (DBUserProfile) managedObject;

                        // readOriginal and readChanged give the column before and after the
                        // change. The columns image, coverImage and video are handled as profile,
                        // cover and ElvavoMe thumbnail below.
                        String originalProfileTag = profile.readOriginal("image");
                        String changedProfileTag = profile.readChanged("image");

                        String originalCoverTag = profile.readOriginal("coverImage");
                        String changedCoverTag = profile.readChanged("coverImage");

                        String originalElvavoMeTag = profile.readOriginal("video");
                        String changedElvavoMeTag = profile.readChanged("video");

                        String jid = profile.getJid();
                        DBElvavoUser elvavoUser = ManagedObjectFactory.ElvavoUser.findElvavoUserByJid(jid);

                        synchronized (this) {
                            Log.i(TAG, "<UserProfile> updated: " + jid);
                            Log.i(TAG, "<UserProfile> profile_image original: " + originalProfileTag);
                            Log.i(TAG, "<UserProfile> profile_image new value: " + changedProfileTag);

                            Log.i(TAG, "<UserProfile> cover_image original: " + originalCoverTag);
                            Log.i(TAG, "<UserProfile> cover_image new value: " + changedCoverTag);

                            Log.i(TAG, "<UserProfile> elvavoMe_thumbnail original: " + originalElvavoMeTag);
                            Log.i(TAG, "<UserProfile> elvavoMe_thumbnail new value: " + changedElvavoMeTag);

                            // A tag counts as changed when it goes from null to a value, or from a
                            // value to anything different, including null. For example "t1" to
                            // null invalidates, while null to null does not.
                            if ((originalProfileTag == null && changedProfileTag != null)
                                    || (originalProfileTag != null && !originalProfileTag.equals(changedProfileTag))) {
                                Log.d(TAG, "<UserProfile> Changed Profile Photo. Invalidating");
                                profileChanged = true;
                                // The old tag is passed so that invalidateElvavoMedia can fall
                                // back on it when no base URL exists.
                                invalidateElvavoMedia(jid, RequestType.ProfileFull, originalProfileTag);
                                if (elvavoUser != null) {
                                    // invalidateElvavoPhoto acts only on a non-null old tag, and
                                    // then drops the RAM entries held under the linked contact id.
                                    invalidateElvavoPhoto(elvavoUser.getContactId(), originalProfileTag);
                                }
                            }

                            if ((originalElvavoMeTag == null && changedElvavoMeTag != null)
                                    || (originalElvavoMeTag != null && !originalElvavoMeTag.equals(changedElvavoMeTag))) {
                                Log.d(TAG, "<UserProfile> Changed ElvavoMe. Invalidating thumbnail");
                                elvavoMeChanged = true;
                                invalidateElvavoMedia(jid, RequestType.ElvavoMeThumbnail, originalElvavoMeTag);
                            }

                            if ((originalCoverTag == null && changedCoverTag != null)
                                    || (originalCoverTag != null && !originalCoverTag.equals(changedCoverTag))) {
                                Log.d(TAG, "<UserProfile> Changed Cover Photo. Invalidating");
                                coverChanged = true;
                                invalidateElvavoMedia(jid, RequestType.CoverPhoto, originalCoverTag);
                                if (elvavoUser != null) {
                                    invalidateElvavoPhoto(elvavoUser.getContactId(), originalCoverTag);
                                }
                            }

                            // When the current user's profile changes on the server, all
                            // local-override bits are cleared, so getElvavoPhoto goes back to the
                            // real image tags.
                            if (jid.equals(ElvavoDatabase.User.getCurrentUser())) {
                                synchronized (mUpdateSynchronizationLock) {
                                    Log.d(TAG, "<UserProfile> setting PrefStore ElvavoImageUtil.TEMP_USER_MEDIA_CACHED = 0");
                                    PrefStore.putInt("xcom.elvavo.elvavo.ElvavoImageUtil.tmpusermediacached", 0);
                                }
                            }
                        }

                        // Final copies let the main-thread Runnable read the results after this
                        // background Runnable has returned.
                        final String fJid = jid;
                        final boolean fProfileChanged = profileChanged;
                        final boolean fCoverChanged = coverChanged;
                        final boolean fElvavoMeChanged = elvavoMeChanged;

                        mExecutor.postOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                // Listeners are looked up by this profile's jid. Each one gets a
                                // separate onChange for every changed type, in the order profile,
                                // cover, ElvavoMe.
                                List<UserImageChangeListener> list = mListeners.get(fJid);
                                if (list != null) {
                                    for (UserImageChangeListener listener : list) {
                                        if (fProfileChanged) {
                                            Log.v(TAG, "<UserProfile> fire listener Profile Changed");
                                            listener.onChange(RequestType.ProfileFull);
                                        }
                                        if (fCoverChanged) {
                                            Log.v(TAG, "<UserProfile> fire listener Cover Changed");
                                            listener.onChange(RequestType.CoverPhoto);
                                        }
                                        if (fElvavoMeChanged) {
                                            Log.v(TAG, "<UserProfile> fire listener ElvavoMe Changed");
                                            listener.onChange(RequestType.ElvavoMeThumbnail);
                                        }
                                    }
                                }
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Each type owns two bits of the tmpusermediacached pref: profile 0x30, cover 0xC, ElvavoMe
     * 0x3, as set in dummyElvavoPhoto. The mask keeps only the upper bit of the pair, so (value &
     * mask) >> shift is 0 or 2. For example, after a cover upload the value is 0xC = 12, and (12 &
     * 0x8) >> 2 = 2. ProfileThumbnail and ProfileFull share one pair.
     */
    public static enum RequestType {
        ProfileThumbnail(0x20, 4),
        ProfileFull(0x20, 4),
        CoverPhoto(0x8, 2),
        ElvavoMeThumbnail(0x2, 0),;

        private final int mMask;
        private final int mShift;

        private RequestType(int mask, int shift) {
            mMask = mask;
            mShift = shift;
        }

        public int getMask() {
            return mMask;
        }

        public int getShift() {
            return mShift;
        }
    }

    /**
     * DELIVER_BITMAP passes the result only to the callback, while DELIVER_UPDATEVIEW also applies
     * it to the view. The ordinal travels as Message.what and is mapped back with values().
     */
    public static enum DOWHAT {
        DELIVER_BITMAP,
        DELIVER_UPDATEVIEW
    }

    /**
     * Last stage of each request queued through updateGetImage or updateSetImage, run on the main
     * looper.
     */
    private class MainThreadHandler extends Handler {

        public MainThreadHandler(Looper mainLooper) {
            super(mainLooper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (DOWHAT.values()[msg.what]) {
                case DELIVER_BITMAP:
                    ImageFetcherRunnable imageFetcherRunnable = (ImageFetcherRunnable) msg.obj;
                    Object result = imageFetcherRunnable.getProcessedResult();
                    Bitmap bitmap;

                    if (result instanceof BitmapWrapper) {
                        BitmapWrapper bitmapWrapper = (BitmapWrapper) result;
                        bitmap = bitmapWrapper.bitmap;
                    } else {
                        bitmap = (Bitmap) result;
                    }

                    final ImageUtilCallback callback = imageFetcherRunnable.getCallback();
                    // The callback is held weakly, so it may already be gone; then the result is
                    // simply not reported.
                    if (callback != null) {
                        if (bitmap == null) {
                            callback.onImageFailure();
                        } else {
                            callback.onImageSuccess(bitmap);
                        }
                    }

                    // done() has to come after the result and callback are read, because it
                    // recycles the runnable and clears mResult, mCallback and the ticket.
                    imageFetcherRunnable.done();
                    break;
                case DELIVER_UPDATEVIEW:
                    ImageFetcherRunnable sinRun = (ImageFetcherRunnable) msg.obj;
                    result = sinRun.getProcessedResult();
                    boolean success = false;
                    Ticket ticket = sinRun.getTicket();
                    ImageView imageView = sinRun.getImageRef().get();
                    // A collected view has nothing to update; done() below still releases the
                    // runnable.
                    if (imageView == null) {
                        Log.v("imageView has been released. Ticket : " + ticket);
                    } else {
                        bitmap = null;
                        BitmapWrapper bitmapWrapper = null;

                        // Gets result
                        if (result instanceof BitmapWrapper) {
                            bitmapWrapper = (BitmapWrapper) result;
                            bitmap = bitmapWrapper.bitmap;
                        } else if (result instanceof Bitmap) {
                            bitmap = (Bitmap) result;
                        }

                        // A failed load shows the ticket's default resource. The failure callback
                        // fires only if the view still holds this ticket, and then the entry is
                        // cleared so that a later identical request is not skipped as a duplicate.
                        if (bitmap == null) {
                            Log.e("Bitmap is null!!! Got result: " + result);

                            if (ticket.defaultResourceId > 0) {
                                imageView.setImageResource(ticket.defaultResourceId);
                            } else {
                                Log.e("Nothing can be set. Ticket : " + ticket);
                            }

                            int failedHashCode = imageView.hashCode();
                            if (isRequestStillValid(failedHashCode, ticket)) {
                                final ImageUtilCallback failureCallback = sinRun.getCallback();
                                if (failureCallback != null) {
                                    failureCallback.onImageFailure();
                                }
                                // cancelUpdateRequest passes ticket.worker, which is this same
                                // runnable, to cancelIfPossible, which parks it in mGhostTasks.
                                // sinRun.done() below removes it again through recycle.
                                cancelUpdateRequest(failedHashCode, false);
                            }
                        } else {
                            int hashCode = imageView.hashCode();

                            // Only replaces when the image view is not reused for other purpose
                            if (isRequestStillValid(hashCode, ticket)) {
                                // #Handling Scenario 1
                                // Check imageView has ImageViewTouch custom class
                                if (imageView instanceof ImageViewTouch) {
                                    // Sets BitmapWrapper to ImageViewTouch
                                    if (bitmapWrapper != null) { // BitmapWrapper
                                        ImageViewTouch imageViewTouch = (ImageViewTouch) imageView;
                                        imageViewTouch.setImageBitmapWrapper(bitmapWrapper);
                                    } else { // Plain Bitmap
                                        imageView.setImageBitmap(bitmap);
                                    }
                                } else { // #Handling Scenario 2
                                    // Sets bitmap to imageView
                                    imageView.setImageBitmap(bitmap);
                                }

                                final ImageUtilCallback imageUtilCallback = sinRun.getCallback();
                                if (imageUtilCallback != null) {
                                    imageUtilCallback.onImageSuccess(bitmap);
                                }
                                success = true;
                                // Clearing the entry after success lets the next call for this
                                // view with the same source start fresh. It also routes this
                                // runnable through cancelIfPossible before done() recycles it.
                                cancelUpdateRequest(hashCode, false);
                            } else {
                                // For Honeycomb or upper, it needs to reuse the bitmap for other imageView.
                                if (bitmapWrapper != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                    // The decoded bitmap lost its view to a newer request, so it
                                    // is offered to later decodes through getReusableBitmap.
                                    addToReusableBitmaps(bitmap);
                                }
                            }
                        }
                    }

                    sinRun.done();
                    break;
            }
        }
    }

    /**
     * Listener lists keyed by jid, with "___ALL___" standing for a null jid. Each list holds a
     * given listener at most once.
     */
    private Map<String, List<UserImageChangeListener>> mListeners = new HashMap<String, List<UserImageChangeListener>>();

    /**
     * A null jid is filed under "___ALL___". Duplicates are skipped through List.contains, which
     * compares with equals.
     */
    public void registerForUserMediaChange(String jid, UserImageChangeListener listener) {
        if (jid == null) {
            jid = "___ALL___";
        }
        List<UserImageChangeListener> list = mListeners.get(jid);
        if (list == null) {
            list = new ArrayList<UserImageChangeListener>();
            mListeners.put(jid, list);
        }
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    /**
     * Removes one occurrence of the listener; a list left empty stays in the map.
     */
    public void unregisterForUserMediaChange(String jid, UserImageChangeListener listener) {
        if (jid == null) {
            jid = "___ALL___";
        }
        List<UserImageChangeListener> list = mListeners.get(jid);
        if (list != null) {
            list.remove(listener);
        }
    }

    /**
     * The current ticket for each view, keyed by ImageView.hashCode(). saveRequest writes it and
     * cancelUpdateRequest clears it, in calls made from the main thread after
     * checkRunningOnNonUiThread.
     */
    private SparseArray<Ticket> scheduledUpdateQueue = new SparseArray<Ticket>();
    private ElvavoImageUtilExecutor mExecutor = new ElvavoImageUtilExecutor();
    /**
     * Soft references to decoded bitmaps that were not applied to their view, offered to later
     * decodes of at most their size. The stack is created lazily under mRecyclableBitmapsLock.
     */
    private Stack<SoftReference<Bitmap>> mRecylableBitmaps;
    private Object mRecyclableBitmapsLock = new Object();

    // For the scenario:
    // For the ImageView, the first request is to get a image by a longer time.
    // And then there is a new request coming up, therefore, the first result
    // shouldn't be replaced to the ImageView.
    private void cancelUpdateRequest(int viewHsh, boolean force) {
        Log.d(TAG, "cancelUpdateRequest");
        checkRunningOnNonUiThread();
        // The entry is removed whether or not a ticket was found, so the view is free for the next
        // request.
        Ticket t = scheduledUpdateQueue.get(viewHsh);
        scheduledUpdateQueue.remove(viewHsh);

        if (t != null) {
            ImageFetcherRunnable ifr = t.worker;
            if (ifr != null) {
                mExecutor.cancelIfPossible(ifr);
            }
        }
    }

    /**
     * Forgets the view's pending ticket so that a late result is not applied to it. Must be called
     * on the main thread.
     */
    public void cancelUpdateRequest(ImageView imageView) {
        cancelUpdateRequest(imageView, false);
    }

    public void cancelUpdateRequest(ImageView imageView, boolean force) {
        int hashCode = imageView.hashCode();
        cancelUpdateRequest(hashCode, force);
    }

    private void saveRequest(int viewHash, Ticket updateTicket) {
        scheduledUpdateQueue.put(viewHash, updateTicket);
    }

    /**
     * True only when the view's stored ticket equals callTicket. Set-image calls use it to skip a
     * repeat of a pending request, and the handler uses it to drop results for views that have
     * moved on.
     */
    private boolean isRequestStillValid(int viewHash, Ticket callTicket) {
        Object obj = scheduledUpdateQueue.get(viewHash);
        return obj != null && obj.equals(callTicket);
    }

    /**
     * Chooses the process_ method that SINRunnableNativeElvavo.run calls.
     */
    private enum Type {
        SINP_FROM_CONTACTID,
        SINP_FROM_JID,
        SINO,
        SIURI,
        SI_DECODE,
        SIMO
    }

    public interface UserImageChangeListener {
        void onChange(ElvavoImageUtil.RequestType type);
    }

    private static final String TAG = "ElvavoImageUtil";
    /**
     * A 1x1 ALPHA_8 marker stored in RAM for failed loads. Readers compare it with equals, which
     * Bitmap leaves as identity, so only this instance matches.
     */
    private static final Bitmap DUMMY_BITMAP = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);

    private static volatile ElvavoImageUtil _sharedImageUtil = null;

    private MainThreadHandler mainThreadHandler = new MainThreadHandler(Looper.getMainLooper());

    private ElvavoImageUtil() {
        ManagedObjectContext.ManagedObjectListener listener = new MImageChangeListener();
        ManagedObjectContext.addListener(ElvavoTable.UserProfile, listener);
    }

    /**
     * Creates the single instance lazily on first use. The constructor registers the UserProfile
     * change listener.
     */
    public static ElvavoImageUtil getSharedUtilInstance() {
        if (_sharedImageUtil == null) {
            _sharedImageUtil = new ElvavoImageUtil();
        }
        return _sharedImageUtil;
    }

    public interface ImageUtilCallback {
        void onImageSuccess(Bitmap bitmap);

        void onImageFailure();
    }

    // API
    public boolean isImageCached(Uri uri) {
        // Builds the same key that setImageBitmap and process_SIURI use: the prefix plus
        // uri.toString().hashCode().
        String imageUriDiskCacheKey = "com.elvavo.cache.contact.image." + uri.toString().hashCode();
        boolean result = MediaCache.getSharedMediaCache().isImageCached(imageUriDiskCacheKey);
        return result;
    }

    // API
    public void dummyElvavoPhoto(String imageFile, String jid, RequestType requestType) {
        // Decodes the file at full size. A missing, unreadable or undecodable file, or an
        // OutOfMemoryError, leaves bitmap null, and the overload treats null as removing the local
        // copy.
        Log.v(TAG, "dummy Elvavo Photo: " + imageFile + " " + jid + " " + requestType);

        Bitmap bitmap = null;
        if (imageFile != null) {
            BufferedInputStream is = null;
            File file = new File(imageFile);
            if (file.exists() && file.canRead()) {
                try {
                    is = new BufferedInputStream(new FileInputStream(file));
                } catch (FileNotFoundException e) {
                    Log.e(TAG, "", e);
                }
                if (is != null) {
                    try {
                        bitmap = BitmapFactory.decodeStream(is);
                    } catch (OutOfMemoryError e) {
                        SystemTools.performGc();
                        Log.w("OOM do GC!!");
                        Log.e(TAG, e.getMessage(), e);
                    }
                }

                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
            }
        }
        dummyElvavoPhoto(bitmap, jid, requestType);
    }

    // API
    public void dummyElvavoPhoto(Bitmap bm, String jid, RequestType requestType) {
        // Records a local replacement for the user's media. It sets the type's bit pair in
        // tmpusermediacached, drops old cache entries, stores the bitmap in RAM under the jid keys
        // and as a JPEG on disk under the base URL plus "_xxx_", then notifies the jid's
        // listeners. jid must be non-empty or a RuntimeException is thrown.
        Log.v(TAG, "dummy Elvavo Photo: " + jid + " " + requestType);

        if (Strings.isNullOrEmpty(jid)) {
            Log.e(TAG, "<dummyElvavoPhoto> invalid parameters");
            throw new RuntimeException("invalid parameters");
        }

        // ORing into the stored value keeps the other types' pairs. For example, a cover upload
        // followed by a profile upload gives 0xC | 0x30 = 0x3C.
        int xxx = PrefStore.getInt("xcom.elvavo.elvavo.ElvavoImageUtil.tmpusermediacached", 0);

        UserProfile.ProfileImageType profileImageType = null;
        switch (requestType) {
            case ProfileFull:
            case ProfileThumbnail:
                xxx |= 0x30;
                profileImageType = UserProfile.ProfileImageType.profile_thumbnail;
                break;
            case CoverPhoto:
                xxx |= 0xc;
                profileImageType = UserProfile.ProfileImageType.profile_cover;
                break;
            case ElvavoMeThumbnail:
                xxx |= 0x3;
                profileImageType = UserProfile.ProfileImageType.maaiime_thumbnail;
                break;
        }

        String imageTag = ManagedObjectFactory.UserProfile.getProfileImageUrlBase(jid, profileImageType);
        String targetUrl = imageTag + "_xxx_";

        String oldWebCacheTag = ManagedObjectFactory.UserProfile.getProfileImageUrlTag(jid, profileImageType);
        // This runs before the pref is written, so it sees the type's previous state. The disk
        // entry it removes is keyed by the base URL alone, or by base plus "_xxx_" when the pair
        // was already set.
        invalidateElvavoMedia(jid, requestType, oldWebCacheTag);

        Log.d(TAG, "<dummyElvavoPhoto> setting PrefStore ElvavoImageUtil.TEMP_USER_MEDIA_CACHED = " + xxx);
        PrefStore.putInt("xcom.elvavo.elvavo.ElvavoImageUtil.tmpusermediacached", xxx);

        // This equals the disk key getElvavoPhoto builds for the current user while the type's
        // state is 2.
        String imageUrlDiskCacheKey = "com.elvavo.cache.contact.image." + String.valueOf(targetUrl.hashCode());

        // A null bitmap only removes the local disk copy; the bits written to the pref above stay
        // set.
        if (bm == null) {
            MediaCache.getSharedMediaCache().removeFromDiskCache(imageUrlDiskCacheKey);
        } else {
            String ramCacheKey;

            // Both profile keys are filled because ProfileFull and ProfileThumbnail share one bit
            // pair and one image.
            if (requestType == RequestType.ProfileFull || requestType == RequestType.ProfileThumbnail) {
                ramCacheKey = "com.elvavo.cache.contact.image." + jid + RequestType.ProfileFull;
                MediaCache.getSharedMediaCache().storeToRAM(bm, ramCacheKey);

                ramCacheKey = "com.elvavo.cache.contact.image." + jid + RequestType.ProfileThumbnail;
                MediaCache.getSharedMediaCache().storeToRAM(bm, ramCacheKey);
            } else {
                ramCacheKey = "com.elvavo.cache.contact.image." + jid + requestType;
                MediaCache.getSharedMediaCache().storeToRAM(bm, ramCacheKey);
            }

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // JPEG at quality 100; the disk copy keeps no alpha channel.
            bm.compress(Bitmap.CompressFormat.JPEG, 100, bos);

            byte[] bitmapData = bos.toByteArray();
            ByteArrayInputStream bs = new ByteArrayInputStream(bitmapData);

            MediaCache.getSharedMediaCache().storeToDisk(bs, imageUrlDiskCacheKey);
        }

        Log.d(TAG, "<dummyElvavoPhoto> DONE!");

        // The list is read now but iterated later on the main thread, unless this call already
        // runs there.
        final List<UserImageChangeListener> list = mListeners.get(jid);
        if (list != null) {
            mExecutor.postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    for (UserImageChangeListener listener : list) {
                        Log.v(TAG, "<dummyElvavoPhoto> fire listener Profile Changed");
                        listener.onChange(requestType);
                    }
                }
            });
        }
    }

    /**
     * Throws unless the caller is on the main looper's thread. This keeps all scheduledUpdateQueue
     * access on that thread.
     */
    private void checkRunningOnNonUiThread() {
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            Log.e("Being Run From non-UI thread. BAD THINGS ARE GONNA TO HAPPEN");
            throw new RuntimeException("Must be called from UI Thread");
        }
    }

    /*
     * imageView : Where the bitmap will be fed into
     * uri : Uri of the image to be fetched
     * callback: Invoked with the result of the image loading to inform the caller
     */
    public void setImageBitmap(ImageView imageView, Uri uri, int defaultPhotoResourceId, boolean deleteIfCorrupt, final ImageUtilCallback imageUtilCallback) {
        // Steps in order: return early if the same ticket is pending, cancel the view's older
        // request, check RAM, and only on a miss queue a SIURI runnable. The callback is called
        // without a null check on the cached paths.
        checkRunningOnNonUiThread();
        final int hashCode = imageView.hashCode();
        final String imageUrlDiskCacheKey = "com.elvavo.cache.contact.image." + uri.toString().hashCode();

        final Ticket ticket = new Ticket(imageUrlDiskCacheKey, 0, uri.toString());

        // A repeat call with the same URI for the same view while the first is still pending does
        // nothing.
        if (isRequestStillValid(hashCode, ticket)) {
            return;
        }
        cancelUpdateRequest(hashCode, false);

        Bitmap bm = MediaCache.getSharedMediaCache().queryRAMCacheForImage(imageUrlDiskCacheKey);
        if (bm != null) {
            // DUMMY_BITMAP marks a recent failure, so the default is shown and failure reported
            // without fetching again.
            if (bm.equals(DUMMY_BITMAP)) {
                if (defaultPhotoResourceId > 0) {
                    imageView.setImageResource(defaultPhotoResourceId);
                }
                imageUtilCallback.onImageFailure();
            } else {
                imageView.setImageBitmap(bm);
                imageUtilCallback.onImageSuccess(bm);
            }
        } else {
            WeakReference<ImageView> imageViewRef = new WeakReference<ImageView>(imageView);
            // The ticket is saved and linked to its worker before execution, so a cancel from the
            // main thread can reach the runnable once it is queued.
            saveRequest(hashCode, ticket);
            SINRunnableNativeElvavo runnable = mExecutor.getRunnableForNativeElvavo();
            ticket.worker = runnable;
            runnable.configure(uri, Type.SIURI, ticket, imageViewRef, imageUtilCallback, deleteIfCorrupt);
            mExecutor.executeOnBackgroundThread(runnable);
        }
    }

    /*
     * imageView : Where the photo of the jid will be fed into
     * The native contact photo linked to the jid wins over its Elvavo profile image; the default
     * resource is shown when neither can be had.
     */
    public void setImageNativePriority(ImageView imageView, String jid, int defaultPhotoResourceId, RequestType requestType) {
        checkRunningOnNonUiThread();
        final int hashCode = imageView.hashCode();
        final String imageRamCacheKey = "com.elvavo.cache.contact.image." + jid + requestType;
        // The receipt is the jid plus the request type, for example "a@bProfileThumbnail", and the
        // name is the RAM key, so requests for other types on the same view differ.
        final Ticket ticket = new Ticket(jid + requestType, defaultPhotoResourceId, imageRamCacheKey);

        if (isRequestStillValid(hashCode, ticket)) {
            return;
        }
        cancelUpdateRequest(hashCode, false);

        Bitmap bm = MediaCache.getSharedMediaCache().queryRAMCacheForImage(imageRamCacheKey);
        // A DUMMY_BITMAP hit counts as a miss here, so the lookup is retried instead of showing
        // the default straight away.
        if (bm != null && !bm.equals(DUMMY_BITMAP)) {
            imageView.setImageBitmap(bm);
        } else {
            saveRequest(hashCode, ticket);
            SINRunnableNativeElvavo runnable = mExecutor.getRunnableForNativeElvavo();
            ticket.worker = runnable;
            // Fields are set directly instead of through configure. mCallback and mElvavoImageTag
            // stay null from recycle, so only the view is updated and getElvavoPhoto reads the
            // stored tag.
            runnable.mType = Type.SINP_FROM_JID;
            runnable.mTicket = ticket;
            runnable.mImageViewRef = new WeakReference<ImageView>(imageView);
            runnable.mJid = jid;
            runnable.mTrimSize = requestType;
            mExecutor.executeOnBackgroundThread(runnable);
        }
    }

    /*
     * imageView : Where the social contact's picture will be fed into
     * url : The picture's URL; when null it is looked up from the Facebook contact of socialId
     */
    public void setImageSocialContact(ImageView imageView, String socialId, String url, int defaultPhotoResourceId, RequestType requestType) {
        checkRunningOnNonUiThread();
        final int hashCode = imageView.hashCode();
        // String.valueOf turns a null url into "null", so the ticket's name is never null and
        // equals can still match a repeat call.
        final Ticket ticket = new Ticket(socialId + requestType, defaultPhotoResourceId, String.valueOf(url));

        if (isRequestStillValid(hashCode, ticket)) {
            return;
        }
        cancelUpdateRequest(hashCode, false);

        // The RAM lookup uses the full cache path that getSocialContactPhoto stores under. Without
        // a URL there is nothing to look up.
        Bitmap bm = url == null ? null : MediaCache.getSharedMediaCache().queryRAMCacheForImage(getCachePathForSocialImage(url));
        if (bm != null) {
            imageView.setImageBitmap(bm);
        } else {
            saveRequest(hashCode, ticket);
            SINRunnableSocialContact runnable = mExecutor.getRunnableForSocialContact();
            ticket.worker = runnable;
            runnable.mTicket = ticket;
            runnable.mImageViewRef = new WeakReference<ImageView>(imageView);
            runnable.mSocialId = socialId;
            runnable.mUrl = url;
            runnable.mRequestType = requestType;
            runnable.mDefaultPhotoResId = defaultPhotoResourceId;
            mExecutor.executeOnBackgroundThread(runnable);
        }
    }

    /**
     * Soft references let the VM reclaim pooled bitmaps under memory pressure; getReusableBitmap
     * prunes the cleared ones.
     */
    public void addToReusableBitmaps(Bitmap bitmap) {
        synchronized (mRecyclableBitmapsLock) {
            if (mRecylableBitmaps == null) {
                mRecylableBitmaps = new Stack<SoftReference<Bitmap>>();
            }
            mRecylableBitmaps.push(new SoftReference<Bitmap>(bitmap));
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private Bitmap getReusableBitmap(int size) {
        if (mRecylableBitmaps != null) {
            Iterator<SoftReference<Bitmap>> itr;
            Bitmap candidate;
            Bitmap result = null;
            synchronized (mRecyclableBitmapsLock) {
                itr = mRecylableBitmaps.iterator();
                while (itr.hasNext()) {
                    candidate = itr.next().get();

                    if (candidate == null) {
                        itr.remove();
                    } else {
                        int candidateSize;
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                            // pre KK
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
                                // pre HCMR1
                                candidateSize = candidate.getRowBytes() * candidate.getHeight();
                            } else {
                                candidateSize = candidate.getByteCount();
                            }
                        } else {
                            candidateSize = candidate.getAllocationByteCount();
                        }

                        if (candidateSize >= size) {
                            itr.remove();
                            result = candidate;
                            break;
                        }
                    }

                }
            }

            return result;
        } else {
            return null;
        }
    }

    /**
     * With decodeInBackground false, decoding runs on the calling thread with no ticket, cache or
     * thread check, and a failed decode clears the view. Otherwise it follows setImageBitmap's
     * ticket and RAM steps, keyed by messageId.hashCode(), with a SI_DECODE runnable doing the
     * work.
     */
    public void setImageDecode(ImageView imageView, String imageData, String messageId, boolean decodeInBackground) {
        if (!decodeInBackground) {
            byte[] rawData = Base64.decode(imageData, Base64.DEFAULT);
            Bitmap bm = null;

            try {
                bm = BitmapFactory.decodeByteArray(rawData, 0, rawData.length);
            } catch (OutOfMemoryError e) {
                SystemTools.performGc();
                Log.w("OOM do GC!!");
                Log.e(TAG, "FAILED TO DECODE BITMAP " + messageId);
            }

            imageView.setImageBitmap(bm);
        } else {
            checkRunningOnNonUiThread();

            final int hashCode = imageView.hashCode();
            final String imageUrlDiskCacheKey = "com.elvavo.cache.contact.image." + messageId.hashCode();
            final Ticket ticket = new Ticket(imageUrlDiskCacheKey, 0, messageId.toString());

            if (isRequestStillValid(hashCode, ticket)) {
                return;
            }
            cancelUpdateRequest(hashCode, false);

            Bitmap bm = MediaCache.getSharedMediaCache().queryRAMCacheForImage(imageUrlDiskCacheKey);
            if (bm != null) {
                imageView.setImageBitmap(bm);
            } else {
                WeakReference<ImageView> imageViewRef = new WeakReference<ImageView>(imageView);
                saveRequest(hashCode, ticket);
                SINRunnableNativeElvavo sinRunnableNativeElvavo = mExecutor.getRunnableForNativeElvavo();
                ticket.worker = sinRunnableNativeElvavo;
                sinRunnableNativeElvavo.configure(imageData, Type.SI_DECODE, ticket, imageViewRef);

                mExecutor.executeOnBackgroundThread(sinRunnableNativeElvavo);
            }
        }
    }

    /**
     * Drops the RAM entries that getNativePhoto and getNativeOrElvavoPhoto keep under the contact
     * id, for both profile types. A null old tag skips this.
     */
    private void invalidateElvavoPhoto(long contactId, String webCacheTag) {
        Log.v(TAG, "invalidate Elvavo Photo " + contactId);
        String ramCacheKey;
        if (webCacheTag != null) {
            ramCacheKey = "com.elvavo.cache.contact.image." + contactId + RequestType.ProfileFull;
            MediaCache.getSharedMediaCache().removeFromRAMCache(ramCacheKey);

            ramCacheKey = "com.elvavo.cache.contact.image." + contactId + RequestType.ProfileThumbnail;
            MediaCache.getSharedMediaCache().removeFromRAMCache(ramCacheKey);
        }
    }

    /**
     * Removes RAM entries under the jid keys, both of them for either profile type, then one disk
     * entry. The disk key hashes the type's base URL, with "_xxx_" appended for the current user
     * when that type's bits are set. webCacheTag is used only when there is no base URL.
     */
    private void invalidateElvavoMedia(String jid, RequestType requestType, String webCacheTag) {
        Log.v(TAG, "invalidate Elvavo Photo " + jid + " " + requestType);
        String ramCacheKey;

        // checkNotNull throws NullPointerException for a null argument, before any cache is
        // touched.
        Preconditions.checkNotNull(jid);
        Preconditions.checkNotNull(requestType);

        if (requestType == RequestType.ProfileFull || requestType == RequestType.ProfileThumbnail) {
            ramCacheKey = "com.elvavo.cache.contact.image." + jid + RequestType.ProfileFull;
            MediaCache.getSharedMediaCache().removeFromRAMCache(ramCacheKey);

            ramCacheKey = "com.elvavo.cache.contact.image." + jid + RequestType.ProfileThumbnail;
            MediaCache.getSharedMediaCache().removeFromRAMCache(ramCacheKey);
        } else {
            ramCacheKey = "com.elvavo.cache.contact.image." + jid + requestType;
            MediaCache.getSharedMediaCache().removeFromRAMCache(ramCacheKey);
        }

        String targetUrl = null;

        switch (requestType) {
            case ProfileFull:
            case ProfileThumbnail:
                targetUrl = ManagedObjectFactory.UserProfile.getProfileImageUrlBase(jid, UserProfile.ProfileImageType.profile_thumbnail);
                break;
            case CoverPhoto:
                targetUrl = ManagedObjectFactory.UserProfile.getProfileImageUrlBase(jid, UserProfile.ProfileImageType.profile_cover);
                break;
            case ElvavoMeThumbnail:
                targetUrl = ManagedObjectFactory.UserProfile.getProfileImageUrlBase(jid, UserProfile.ProfileImageType.maaiime_thumbnail);
                break;
        }

        if (jid.equals(ElvavoDatabase.User.getCurrentUser())) {
            int tmpCache = PrefStore.getInt("xcom.elvavo.elvavo.ElvavoImageUtil.tmpusermediacached", 0);
            int mask = requestType.getMask();
            int shift = requestType.getShift();
            int usrMediaState = (tmpCache & mask) >> shift;

            if (usrMediaState == 3 || usrMediaState == 2) {
                targetUrl = targetUrl + "_xxx_";
            }
        }

        if (targetUrl == null) {
            targetUrl = webCacheTag;
        }

        if (!Strings.isNullOrEmpty(targetUrl)) {
            String imageUrlDiskCacheKey = "com.elvavo.cache.contact.image." + String.valueOf(targetUrl.hashCode());
            MediaCache.getSharedMediaCache().removeFromDiskCache(imageUrlDiskCacheKey);
        }
    }

    /**
     * Resolves the URL for the user's media, then tries RAM, disk and a download in that order.
     * Results are reported through listener and cached under both the jid key and a URL key. The
     * URL is the base plus "_xxx_" for a local copy, otherwise the base plus the given tag or the
     * profile's stored tag.
     */
    private void getElvavoPhoto(final String jid, final ShutterbugManagerImageListener listener,
                               final RequestType requestType, String defaultElvavoImageTag, AtomicBoolean deathSignal) {
        // The enum's name is appended, for example "com.elvavo.cache.contact.image." + "a@b" +
        // "ProfileThumbnail". dummyElvavoPhoto and invalidateElvavoMedia use the same key.
        final String cacheKey = "com.elvavo.cache.contact.image." + jid + requestType;
        final String imageUrlRamCacheKey;
        final MediaCache imageCache = MediaCache.getSharedMediaCache();

        if (jid == null) {
            Log.v(TAG, "<getElvavoPhoto> Can't proceed. JID is NULL");
            listener.onImageFailure(null, null);
        } else {
            UserProfile.ProfileImageType profileImageType = null;

            switch (requestType) {
                case ProfileFull:
                case ProfileThumbnail:
                    profileImageType = UserProfile.ProfileImageType.profile_thumbnail;
                    break;
                case CoverPhoto:
                    profileImageType = UserProfile.ProfileImageType.profile_cover;
                    break;
                case ElvavoMeThumbnail:
                    profileImageType = UserProfile.ProfileImageType.maaiime_thumbnail;
                    break;
            }

            boolean attemptDownload = true;
            String imageUrlTag;

            String _imageUrlBase = ManagedObjectFactory.UserProfile.getProfileImageUrlBase(jid, profileImageType);
            String targetUrl = null;

            if (jid.equals(ElvavoDatabase.User.getCurrentUser())) {
                int tmpCache = PrefStore.getInt("xcom.elvavo.elvavo.ElvavoImageUtil.tmpusermediacached", 0);
                int mask = requestType.getMask();
                int shift = requestType.getShift();
                int usrMediaState = (tmpCache & mask) >> shift;

                // State 2 means dummyElvavoPhoto stored a local copy under the base URL plus
                // "_xxx_". That copy is read from RAM or disk only and is never downloaded.
                if (usrMediaState == 3) {
                    targetUrl = _imageUrlBase + "_xxx_";
                    attemptDownload = false;
                } else if (usrMediaState == 2) {
                    targetUrl = _imageUrlBase + "_xxx_";
                    attemptDownload = false;
                }
            }

            if (targetUrl == null) {
                // For example, base "base/" and tag "t1" give "base/t1". With no tag at all,
                // targetUrl stays null and failure is reported below.
                imageUrlTag = defaultElvavoImageTag;

                if (Strings.isNullOrEmpty(defaultElvavoImageTag)) {
                    imageUrlTag = ManagedObjectFactory.UserProfile.getProfileImageUrlTag(jid, profileImageType);
                }

                if (!Strings.isNullOrEmpty(imageUrlTag)) {
                    targetUrl = _imageUrlBase + imageUrlTag;
                }
            }

            final String imageUrl = targetUrl;

            Bitmap bm;

            if (Strings.isNullOrEmpty(imageUrl)) {
                // Nothing to try. No tag.
                bm = null;
                if (listener != null) {
                    listener.onImageFailure(null, null);
                }
            } else {
                final String imageUrlDiskCacheKey = "com.elvavo.cache.contact.image." + String.valueOf(imageUrl.hashCode());
                // The RAM key adds the request type to the URL, so thumbnail and full copies of
                // one URL stay apart. The disk key hashes only the URL, so they share one disk
                // file.
                imageUrlRamCacheKey = imageUrl + requestType;

                bm = imageCache.queryRAMCacheForImage(imageUrlRamCacheKey);

                if (bm != null) { // Use cached bitmap
                    if (listener != null) {
                        listener.onImageSuccess(null, bm, imageUrl);
                    }
                    // A hit under the URL key is copied to the jid key, so later lookups by jid,
                    // as in setImageNativePriority, find it.
                    imageCache.storeToRAM(bm, cacheKey);
                } else {
                    // Try to get it from the cache first
                    bm = imageCache.queryDiskCacheForImage(imageUrlDiskCacheKey);

                    if (bm != null) {
                        if (requestType == RequestType.ProfileFull || requestType == RequestType.CoverPhoto) {
                            imageCache.storeToRAM(bm, cacheKey);
                            imageCache.storeToRAM(bm, imageUrlRamCacheKey);
                        } else {
                            // Thumbnail and ElvavoMe results are scaled to 50x50 without filtering
                            // before being cached in RAM. Full and cover images are cached as they
                            // are.
                            bm = Bitmap.createScaledBitmap(bm, 50, 50, false);
                            imageCache.storeToRAM(bm, cacheKey);
                            imageCache.storeToRAM(bm, imageUrlRamCacheKey);
                        }
                        if (listener != null) {
                            listener.onImageSuccess(null, bm, imageUrl);
                        }
                    } else {
                        // A local copy is never downloaded, so if it is missing from both caches
                        // the request fails.
                        if (!attemptDownload) {
                            if (listener != null) {
                                listener.onImageFailure(null, null);
                            }
                        } else {
                            ShutterbugManager sm = ShutterbugManager.getSharedMediaManager();

                            sm.syncDownload(imageUrl, new ShutterbugManagerImageListener() {
                                        @Override
                                        public void onImageSuccess(ShutterbugManager imageManager, Bitmap bitmap, String url) {

                                            if (requestType == RequestType.ProfileFull || requestType == RequestType.CoverPhoto) {
                                                imageCache.storeToRAM(bitmap, cacheKey);
                                                imageCache.storeToRAM(bitmap, imageUrlRamCacheKey);

                                                if (listener != null) {
                                                    listener.onImageSuccess(null, bitmap, imageUrl);
                                                }
                                            } else {
                                                Bitmap resizedMap = Bitmap.createScaledBitmap(bitmap, 50, 50, false);
                                                imageCache.storeToRAM(resizedMap, cacheKey);
                                                imageCache.storeToRAM(resizedMap, imageUrlRamCacheKey);

                                                if (listener != null) {
                                                    listener.onImageSuccess(null, resizedMap, imageUrl);
                                                }
                                            }

                                            // The original bitmap, not the 50x50 copy, is written
                                            // to disk as a quality-100 JPEG, so later disk hits
                                            // can rescale it for any type.
                                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                                            ByteArrayInputStream is = new ByteArrayInputStream(stream.toByteArray());

                                            imageCache.storeToDisk(is, imageUrlDiskCacheKey);

                                            // Close the streams
                                            try {
                                                is.close();
                                            } catch (IOException e) {
                                                Log.e(TAG, "<getElvavoPhoto> is:", e);
                                            }

                                            try {
                                                stream.close();
                                            } catch (IOException e) {
                                                Log.e(TAG, "<getElvavoPhoto> stream:", e);
                                            }
                                        }

                                        @Override
                                        public void onImageFailure(ShutterbugManager imageManager,
                                                                   String url) {

                                            if (listener != null) {
                                                listener.onImageFailure(null, null);
                                            }
                                        }
                                    }, deathSignal
                            );
                        }
                    }
                }
            }
        }
    }

    /**
     * Loads the contact photo and caches it in RAM under the contact-id key. requestType only
     * shapes the key; the bitmap is not resized.
     */
    private Bitmap getNativePhoto(long contactId, RequestType requestType) {
        String cacheKey = "com.elvavo.cache.contact.image." + contactId + requestType;

        Bitmap bm = loadNativePhoto(contactId);
        if (bm != null) {
            MediaCache imageCache = MediaCache.getSharedMediaCache();
            imageCache.storeToRAM(bm, cacheKey);
        } else {
            bm = null;
        }

        return bm;
    }

    private void getNativeOrElvavoPhoto(final long contactId, final String jid, final ShutterbugManagerImageListener listener, final RequestType requestType, final AtomicBoolean deathSignal) {
        final String cacheKey = "com.elvavo.cache.contact.image." + contactId + requestType;
        final MediaCache imageCache = MediaCache.getSharedMediaCache();

        Bitmap bm = getNativePhoto(contactId, requestType);

        // The native contact photo wins; the Elvavo profile image is tried only when there is none.
        if (bm != null) {
            imageCache.storeToRAM(bm, cacheKey);
            listener.onImageSuccess(null, bm, cacheKey);
        } else {
            // An empty result from listElvavoUsers ends the request as a failure.
            List<DBElvavoUser> elvavoId = ManagedObjectFactory.ElvavoUser.listElvavoUsers(contactId, jid, null);

            if (elvavoId.isEmpty()) {
                listener.onImageFailure(null, null);
            } else {
                // Only the first Elvavo user linked to the contact is used.
                DBElvavoUser user = elvavoId.get(0);
                final String jidCacheKey = "com.elvavo.cache.contact.image." + user.getJid() + requestType;

                // A RAM hit under the user's jid key is copied to the contact key and reported
                // with the jid key as its url argument.
                Bitmap tempBitmap = imageCache.queryRAMCacheForImage(jidCacheKey);

                if (tempBitmap != null) {
                    imageCache.storeToRAM(tempBitmap, cacheKey);
                    listener.onImageSuccess(null, tempBitmap, jidCacheKey);
                } else {
                    // Passing a null default tag makes getElvavoPhoto read the profile's stored
                    // tag.
                    getElvavoPhoto(user.getJid(), new ShutterbugManagerImageListener() {

                        @Override
                        public void onImageSuccess(ShutterbugManager imageManager, Bitmap bitmap, String url) {
                            imageCache.storeToRAM(bitmap, cacheKey);
                            listener.onImageSuccess(null, bitmap, url);
                        }

                        @Override
                        public void onImageFailure(ShutterbugManager imageManager, String url) {
                            // The failure is remembered under the contact key as DUMMY_BITMAP,
                            // passing 120000L.
                            imageCache.storeToRAM(DUMMY_BITMAP, cacheKey, 120000L);
                            listener.onImageFailure(null, url);
                        }
                    }, requestType, null, deathSignal);
                }
            }
        }
    }

    /**
     * Checks the disk first, then downloads. The key is the full path from
     * getCachePathForSocialImage, used for both disk and RAM. A downloaded bitmap is reported
     * first, then cached in RAM and written to disk as a JPEG.
     */
    private void getSocialContactPhoto(String url, final ShutterbugManagerImageListener listener, final RequestType requestType, final AtomicBoolean deathSignal) {
        final MediaCache imageCache = MediaCache.getSharedMediaCache();
        final String cacheKey = getCachePathForSocialImage(url);

        Bitmap bitmap = imageCache.queryDiskCacheForImage(cacheKey);

        if (bitmap != null) {
            listener.onImageSuccess(null, bitmap, url);
            imageCache.storeToRAM(bitmap, cacheKey);
        } else {
            ShutterbugManager sm = ShutterbugManager.getSharedMediaManager();
            sm.syncDownload(url, new ShutterbugManagerImageListener() {
                @Override
                public void onImageSuccess(ShutterbugManager imageManager, Bitmap bitmap, String url) {
                    listener.onImageSuccess(imageManager, bitmap, url);
                    imageCache.storeToRAM(bitmap, cacheKey);

                    // Transform into a stream
                    final ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    final InputStream is = new ByteArrayInputStream(stream.toByteArray());

                    // Stores the image on the disk
                    imageCache.storeToDisk(is, cacheKey);
                }

                @Override
                public void onImageFailure(ShutterbugManager imageManager, String url) {
                    listener.onImageFailure(null, url);
                }
            }, deathSignal);
        }
    }

    /**
     * Opens the contact's photo stream from the Contacts provider. The two-argument
     * openContactPhotoInputStream gives the thumbnail-sized photo, or null when the contact has
     * none. Any exception leaves the result null.
     */
    private Bitmap loadNativePhoto(long contactId) {
        Bitmap bitmap = null;

        try {
            Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
            InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(
                    ApplicationClass.getInstance().getContentResolver(), contactUri);
            if (input != null) {
                try {
                    bitmap = BitmapFactory.decodeStream(input);
                } finally {
                    input.close();
                }
            }
        } catch (Exception e) {
        }
        return bitmap;
    }

    /**
     * Queues a DELIVER_BITMAP message carrying the runnable. The handler reads mResult later on
     * the main thread, so the runnable must not be reused until it calls done() there.
     */
    private void updateGetImage(ImageFetcherRunnable elvavoImageUtilRunnable) {
        Message msg = mainThreadHandler.obtainMessage(DOWHAT.DELIVER_BITMAP.ordinal());
        msg.obj = elvavoImageUtilRunnable;
        mainThreadHandler.sendMessage(msg);
    }

    /**
     * Queues a DELIVER_UPDATEVIEW message carrying the runnable, to be applied to its view if the
     * ticket still matches.
     */
    private void updateSetImage(ImageFetcherRunnable elvavoImageUtilRunnable) {
        Message msg = mainThreadHandler.obtainMessage(DOWHAT.DELIVER_UPDATEVIEW.ordinal());
        msg.obj = elvavoImageUtilRunnable;
        mainThreadHandler.sendMessage(msg);
    }

    /**
     * Works outside the ticket machinery: a disk hit is reported to listener at once on the
     * calling thread, and a miss uses asyncDownload with no death signal. The key is the prefix
     * plus url.hashCode(), the inner string that getCachePathForUrl hashes again.
     */
    public void getImageFromURL(final String url, final ShutterbugManagerImageListener listener) {
        final String cacheKey = "com.elvavo.cache.contact.image." + url.hashCode();
        final MediaCache imageCache = MediaCache.getSharedMediaCache();

        Bitmap bitmap = imageCache.queryDiskCacheForImage(cacheKey);

        if (bitmap != null) {
            listener.onImageSuccess(null, bitmap, url);
            imageCache.storeToRAM(bitmap, cacheKey);
        } else {
            ShutterbugManager sm = ShutterbugManager.getSharedMediaManager();
            sm.asyncDownload(url, new ShutterbugManagerImageListener() {
                @Override
                public void onImageSuccess(ShutterbugManager imageManager, Bitmap bitmap, String url) {
                    listener.onImageSuccess(imageManager, bitmap, url);
                    imageCache.storeToRAM(bitmap, cacheKey);

                    // Transform into a stream
                    final ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    final InputStream is = new ByteArrayInputStream(stream.toByteArray());

                    // Stores the image on the disk
                    imageCache.storeToDisk(is, cacheKey);
                }

                @Override
                public void onImageFailure(ShutterbugManager imageManager, String url) {
                    listener.onImageFailure(null, url);
                }
            }, null);
        }
    }

    public String getCachePathForUrl(String url) {
        String root = MediaCache.getSharedMediaCache().getDiskCacheDirectory().getAbsolutePath();
        String cacheThing = "com.elvavo.cache.contact.image." + url.hashCode();

        // The URL is hashed twice, for example root + "/" + ("com.elvavo.cache.contact.image." +
        // url.hashCode()).hashCode().
        return root + File.separator + String.valueOf(cacheThing.hashCode());
    }

    /**
     * Returns the disk cache key for a URI, the same one setImageBitmap, isImageCached and
     * process_SIURI build.
     */
    public String getCachePathForUri(Uri uri) {
        String imageUriDiskCacheKey = "com.elvavo.cache.contact.image." + uri.toString().hashCode();
        return imageUriDiskCacheKey;
    }

    /**
     * Same double hashing as getCachePathForUrl. The resulting full path serves as the cache key
     * in getSocialContactPhoto and setImageSocialContact.
     */
    public String getCachePathForSocialImage(String url) {
        String root = MediaCache.getSharedMediaCache().getDiskCacheDirectory().getAbsolutePath();
        String cacheThing = "com.elvavo.cache.contact.image." + url.hashCode();

        return root + File.separator + String.valueOf(cacheThing.hashCode());
    }

    /**
     * Base for pooled workers. It holds the ticket, the weak view and callback, the result handed
     * to the main thread, and a death signal for downloads. Its life runs from the pool through
     * configure and execute to main-thread delivery, then done() and recycle back to the pool.
     */
    private abstract class ImageFetcherRunnable implements Runnable {
        protected WeakReference<ImageUtilCallback> mCallback;
        protected Ticket mTicket;
        protected WeakReference<ImageView> mImageViewRef;
        protected boolean mDeleteIfCorrupt;

        /**
         * The same AtomicBoolean is kept for the runnable's whole life and reset in recycle, so a
         * forceStop does not carry into the next request.
         */
        protected volatile AtomicBoolean mDeathSignal = new AtomicBoolean(false);

        protected Object mResult;
        private volatile boolean mFinished = false;

        /**
         * Marks this runnable finished and hands it back to the executor's pool. It may be
         * reconfigured for another view right after, so nothing should touch it once this has run.
         */
        void done() {
            mFinished = true;
            mExecutor.recycle(this);
        }

        void recycle() {
            mResult = null;
            mTicket = null;
            mImageViewRef = null;
            mCallback = null;
            mFinished = false;
            mDeathSignal.set(false);
        }

        private Ticket getTicket() {
            return mTicket;
        }

        public Object getProcessedResult() {
            return mResult;
        }

        private WeakReference<ImageView> getImageRef() {
            return mImageViewRef;
        }

        private ImageUtilCallback getCallback() {
            return mCallback == null ? null : mCallback.get();
        }

        /**
         * Only sets the signal that is passed to ShutterbugManager downloads; the thread itself is
         * not interrupted.
         */
        public void forceStop() {
            mDeathSignal.set(true);
        }
    }
}
