/*
 * Supplies the pages of a swipeable media viewer, one per chat message, each with a zoomable
 * picture, a download, play or cancel button and a circular progress bar. instantiateItem takes a
 * PageObject from a stack of destroyed pages or inflates one, binds it to a message and records it
 * by position; destroyItem detaches it and pushes it back. Each page loads a preview off the main
 * thread and tracks its message's download through a listener registered with a shared wrapper.
 * Clicks and new pages go to listeners the owner must set before pages are built.
 */
package com.elvavo.elvavo.mediagallery;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elvavo.Log;
import com.elvavo.chat.message.IM800Message;
import com.elvavo.database.DBChatMessage;
import com.elvavo.database.DBChatMessageView;
import com.elvavo.filetransfer.M800MessageFileManager;
import com.elvavo.filetransfer.M800MessageFileTransferListener;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.im.fragment.chatRoom.message.MessageFileTransferListenersWrapper;
import com.elvavo.elvavo.utils.media.image.GlideLoader;
import com.elvavo.elvavo.utils.media.image.ImageHolder;
import com.elvavo.elvavo.widget.CircularProgressBar;
import com.elvavo.elvavo.widget.ImageViewTouch;
import com.elvavo.elvavo.widget.ZoomableViewPager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Provides pages of medias
 * Use {@link #setMessages(List)} method to set DB messages
 */
class ChatRoomMediaPagerAdapter extends PagerAdapter implements View.OnClickListener {

    private static final String TAG = "ChatRoomMediaPagerAdapter";
    private Context context;
    private CompositeSubscription subscriptions;

    private List<DBChatMessageView> messages = new ArrayList<>();
    /**
     * Live pages keyed by their wrapped position; filled in instantiateItem and emptied in
     * destroyItem.
     */
    private SparseArray<PageObject> pageObjects = new SparseArray<>();
    /**
     * Detached pages kept for reuse, so instantiateItem only inflates when this stack is empty.
     */
    private Stack<PageObject> recycledPages = new Stack<>();

    private OnAdapterChildClickListener childClickListener;
    private OnPageInstantiatedListener pageInstantiatedListener;

    private M800MessageFileManager fileManager;
    private MessageFileTransferListenersWrapper transferListeners;

    /**
     * Scratch rectangle shared by all pages and overwritten on each scroll check.
     */
    private Rect visibleRect = new Rect();

    /**
     * Remembered so that pages created or reused later get the same setting as the live ones.
     */
    private boolean touchListenersEnabled = true;


    ChatRoomMediaPagerAdapter(Context context,
                              M800MessageFileManager fileManager,
                              CompositeSubscription subscriptions) {
        this.context = context;
        this.fileManager = fileManager;
        this.subscriptions = subscriptions;
        // Obtained from a shared instance; pages register their progress listeners with it by
        // message ID.
        this.transferListeners = MessageFileTransferListenersWrapper.getInstance();
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
    }

    /**
     * @see OnAdapterChildClickListener
     */
    void setChildClickListener(OnAdapterChildClickListener childClickListener) {
        this.childClickListener = childClickListener;
    }

    /**
     * @see OnPageInstantiatedListener
     */
    void setPageInstantiatedListener(OnPageInstantiatedListener pageInstantiatedListener) {
        this.pageInstantiatedListener = pageInstantiatedListener;
    }

    /**
     * Handle click on media buttons.
     */
    @Override
    public void onClick(View view) {
        // The clicked view is a page's image or its control button, both tagged with their
        // PageObject in its constructor; childClickListener must be set before any click arrives.
        PageObject pageObject = (PageObject) view.getTag();
        childClickListener.onChildClick(view, pageObject);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        PageObject pageObject;
        if (recycledPages.isEmpty()) {
            pageObject = createPageObject(container);
        } else {
            pageObject = recycledPages.pop();
        }

        pageObject.image.setTouchListenersEnabled(touchListenersEnabled);

        // Wraps the pager index into the message list; e.g. with 5 messages, index 7 becomes 2.
        // The list must be non-empty here, because the modulo divides by its size.
        int pos = position % messages.size();
        // bind must run before the type checks, since it sets the message they read; content types
        // other than video and image get no type-specific setup.
        pageObject.bind(pos);
        if (IM800Message.MessageContentType.video.equals(pageObject.message.getContentType())) {
            pageObject.bindVideo();
        } else if (IM800Message.MessageContentType.image.equals(pageObject.message.getContentType())) {
            pageObject.bindImage();
        }

        // Index 0 places the page's view behind the container's existing children.
        container.addView(pageObject.pageView, 0);
        // SparseArray.append replaces any entry already stored under pos.
        pageObjects.append(pos, pageObject);

        // Must be set before the pager builds pages; it receives both freshly inflated and
        // recycled pages.
        pageInstantiatedListener.onPageInstantiated(pageObject);

        // The PageObject itself is the pager's item key, matched to its view by isViewFromObject.
        return pageObject;
    }

    private PageObject createPageObject(ViewGroup container) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.media_pager_item, container, false);
        view.setClickable(true);

        PageObject pageObject = new PageObject(view);
        // The constructor only reads the child views, so the root view and its tag are attached
        // here; isViewFromObject relies on this tag.
        pageObject.pageView = view;
        view.setTag(pageObject);

        return pageObject;
    }

    public PageObject getPageObject(int position) {
        // Returns null when no page is live at that wrapped position.
        return pageObjects.get(position);
    }

    @Override
    public int getItemPosition(Object object) {
        // Called by the pager after notifyDataSetChanged. A page is kept only if the same message
        // still sits at its position; e.g. inserting one message before it returns POSITION_NONE,
        // which makes the pager destroy and rebuild the page.
        PageObject pageObject = (PageObject) object;
        int position = pageObject.getPosition();
        if (position >= messages.size() ||
                !messages.get(position).getChatMessage().getMessageId().equals(pageObject.message.getMessageId())) {
            return POSITION_NONE;
        }
        return POSITION_UNCHANGED;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (object != null) {
            PageObject pageObject = (PageObject) object;
            container.removeView(pageObject.pageView);
            // Removed by the page's own position, the same key used when it was appended, not by
            // the pager's index.
            pageObjects.remove(pageObject.getPosition());
            // The page keeps its transfer listener and preview subscription; the next
            // instantiateItem that pops it rebinds it.
            recycledPages.push(pageObject);
        }
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        Object tag = view.getTag();
        if (tag != null) {
            // True only for the view whose tag is this PageObject, as set in createPageObject.
            return tag.equals(object);
        } else {
            Log.wtf(TAG, "error in inViewFromObject. Did you set the page's view tag?");
            return false;
        }
    }

    void setMessages(List<DBChatMessageView> messages) {
        this.messages = messages;
        notifyDataSetChanged();
    }

    void setTouchListenersEnabled(boolean enabled) {
        this.touchListenersEnabled = enabled;

        // Applies the flag to every live page; recycled pages pick it up when instantiateItem
        // reuses them.
        for (int i = pageObjects.size() - 1; i >= 0; i--) {
            PageObject pageObject = pageObjects.valueAt(i);
            pageObject.image.setTouchListenersEnabled(enabled);
        }
    }

    /**
     * Holds one page's views and its bound message, and decides for the pager whether a touch may
     * scroll between pages.
     */
    class PageObject implements ZoomableViewPager.PoliteGentlemanListener {
        View pageView;
        ImageViewTouch image;
        CircularProgressBar progressBar;
        ImageView controlButton;
        /**
         * Created once per page and kept across rebinds; its callbacks are filtered by the page's
         * current message ID.
         */
        FileProgressListener progressListener;

        DBChatMessageView messageView;
        DBChatMessage message;
        int position;
        boolean transferring;
        /**
         * The preview lookup most recently started for this page, cancelled when the next one
         * begins.
         */
        Subscription previewSubscription;

        PageObject(View view) {
            image = (ImageViewTouch) view.findViewById(R.id.iv_media);
            progressBar = (CircularProgressBar) view.findViewById(R.id.media_progress_bar);
            controlButton = (ImageView) view.findViewById(R.id.media_control_button);

            // Tagging both clickable views lets the adapter's onClick recover this page.
            image.setTag(this);
            controlButton.setTag(this);

            progressListener = new FileProgressListener(this);
        }

        int getPosition() {
            return position;
        }

        /**
         * Resets the button, progress bar and picture to a neutral state; bindImage or bindVideo
         * then sets them for the message's type and download state.
         */
        void bind(int position) {
            this.position = position;
            this.messageView = messages.get(position);
            this.message = messageView.getChatMessage();

            controlButton.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            progressBar.setProgress(0f);
            image.setImageDrawable(null);

            image.setOnClickListener(ChatRoomMediaPagerAdapter.this);
            controlButton.setOnClickListener(ChatRoomMediaPagerAdapter.this);
        }

        @Override
        public boolean shouldAllowPageScroll(MotionEvent event) {

            // Events outside the image's visible area are always allowed;
            // inside it, the image decides.

            float x = event.getX();
            float y = event.getY();

            // Fills the shared visibleRect with the image's visible area in global coordinates
            // before the hit test.
            image.getGlobalVisibleRect(visibleRect);
            if (visibleRect.contains((int) x, (int) y)) {
                return image.allowsPageScroll(event);
            } else {
                return true;
            }
        }

        private void bindImage() {
            // A local file means the full media is already downloaded.
            boolean isWellDownloaded = fileManager.getLocalFile(message.getMessageId()) != null;

            if (isWellDownloaded) {
                // A downloaded image needs no control, so the button is hidden; otherwise the
                // button offers a download and the page starts listening for that message's
                // transfer.
                controlButton.setVisibility(View.GONE);
            } else {
                controlButton.setImageResource(R.drawable.icon_download_line);
                transferListeners.addListener(message.getMessageId(), progressListener);
            }
            image.setZoomMode(ImageViewTouch.ZoomMode.ALLOW);

            loadPreview();
        }

        private void bindVideo() {
            boolean isWellDownloaded = fileManager.getLocalFile(message.getMessageId()) != null;

            if (isWellDownloaded) {
                // A downloaded video shows a play button instead of hiding the control.
                controlButton.setImageResource(R.drawable.btn_video_play);
            } else {
                controlButton.setImageResource(R.drawable.icon_download_line);
                transferListeners.addListener(message.getMessageId(), progressListener);
            }
            // Video pages may only zoom out, while image pages allow full zoom.
            image.setZoomMode(ImageViewTouch.ZoomMode.ALLOW_ONLY_OUT);

            loadPreview();
        }

        private void loadPreview() {
            // Removing the earlier lookup also unsubscribes it, so a late result for a message
            // this page no longer shows cannot draw over the current picture.
            if (previewSubscription != null) {
                subscriptions.remove(previewSubscription);
            }
            Subscription subscription = Observable.fromCallable(new Callable<File>() {
                @Override
                public File call() throws Exception {
                    // Runs on the io scheduler, preferring the preview image and falling back to
                    // the thumbnail; a null result leaves the image empty.
                    File imageFile = fileManager.getPreviewImage(message.getMessageId());
                    if (imageFile == null) {
                        imageFile = fileManager.getThumbnail(message.getMessageId());
                    }
                    return imageFile;
                }
            }).subscribeOn(Schedulers.io())
              .observeOn(AndroidSchedulers.mainThread())
              .subscribe(new Action1<File>() {
                  @Override
                  public void call(File file) {
                      if (file != null) {
                          String filePath = "file://" + file.getAbsolutePath();
                          GlideLoader.getInstance().load(context, new ImageHolder(filePath,
                                                                                  PageObject.this.image,
                                                                                  false,
                                                                                  null,
                                                                                  -1));
                      }
                  }
              });
            subscriptions.add(subscription);
            previewSubscription = subscription;
        }

        private static boolean isSameMessage(PageObject pageObject, String messageId) {
            // A recycled page may now show a different message, so a callback counts only when its
            // messageId matches; a collected or null page counts as no match.
            return pageObject != null && pageObject.message.getMessageId().equals(messageId);
        }

        private void showTransferStarted() {
            transferring = true;

            controlButton.setVisibility(View.VISIBLE);
            controlButton.setImageResource(R.drawable.icon_download_cancel_line);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(0f);
        }

        private void showTransferProgress(long transferred, long total) {
            transferring = true;

            controlButton.setVisibility(View.VISIBLE);
            controlButton.setImageResource(R.drawable.icon_download_cancel_line);
            progressBar.setVisibility(View.VISIBLE);
            // Progress is the fraction transferred; e.g. 300 of 1200 bytes gives 0.25.
            progressBar.setProgress((float) transferred / (float) total);
        }

        private void showTransferFinished() {
            transferring = false;

            // For other content types this only clears the transferring flag before the preview
            // reloads.
            switch (message.getContentType()) {
                case image:
                    progressBar.setVisibility(View.GONE);
                    controlButton.setVisibility(View.GONE);
                    break;
                case video:
                    progressBar.setVisibility(View.GONE);
                    controlButton.setImageResource(R.drawable.btn_video_play);
                    break;
            }

            // Reloads the picture through the same preview-then-thumbnail lookup once the download
            // is done.
            loadPreview();
        }

        private void showTransferFailed() {
            transferring = false;

            // Whether a local file exists decides if the page shows the downloaded state or offers
            // the download again.
            boolean isFileExisting = fileManager.getLocalFile(message.getMessageId()) != null;

            switch (message.getContentType()) {
                case image:
                    progressBar.setVisibility(View.GONE);
                    if (isFileExisting) {
                        controlButton.setVisibility(View.GONE);
                    } else {
                        controlButton.setImageResource(R.drawable.icon_download_line);
                    }
                    break;
                case video:
                    progressBar.setVisibility(View.GONE);
                    if (isFileExisting) {
                        controlButton.setImageResource(R.drawable.btn_video_play);
                    } else {
                        controlButton.setImageResource(R.drawable.icon_download_line);
                    }
                    break;
            }
        }

        /**
         * Chat-room page transfer listener.
         */
        private static class FileProgressListener implements M800MessageFileTransferListener {
            /**
             * Weak, so that registration with the shared wrapper does not keep a discarded page in
             * memory.
             */
            private WeakReference<PageObject> pageRef;

            public FileProgressListener(PageObject pageObject) {
                this.pageRef = new WeakReference<>(pageObject);
            }

            @Override
            public void transferStarted(String roomId, String messageId, String fileId, long totalSize, IM800Message.MessageDirection messageDirection) {
                PageObject page = pageRef.get();
                if (isSameMessage(page, messageId)) {
                    page.showTransferStarted();
                }
            }

            @Override
            public void transferred(String roomId, String messageId, long currentSize, long totalSize, IM800Message.MessageDirection messageDirection) {
                PageObject page = pageRef.get();
                if (isSameMessage(page, messageId)) {
                    page.showTransferProgress(currentSize, totalSize);
                }
            }

            @Override
            public void transferFinished(String roomId, String messageId, int flags, String fileId, String filePath, IM800Message.MessageDirection messageDirection) {
                PageObject page = pageRef.get();
                if (isSameMessage(page, messageId)) {
                    page.showTransferFinished();
                }
            }

            @Override
            public void transferFailed(String roomId, String messageId, int error, String errorMessage, IM800Message.MessageDirection messageDirection) {
                PageObject page = pageRef.get();
                if (isSameMessage(page, messageId)) {
                    page.showTransferFailed();
                }
            }
        }
    }

    /**
     * The interface, which defines methods for handling of click events on media pages controls.
     */
    interface OnAdapterChildClickListener {

        /**
         * Called on click event on media pages controls.
         * @param view clicked view.
         * @param pageObject the page object associated with clicked view.
         */
        void onChildClick(View view, PageObject pageObject);
    }

    /**
     * Interface definition for a callback to be invoked when a media page has been
     * instantiated.
     */
    interface OnPageInstantiatedListener {

        /**
         * Called when a PageObject has been instantiated.
         * @param pageObject The instantiated PageObject.
         */
        void onPageInstantiated(PageObject pageObject);
    }
}
