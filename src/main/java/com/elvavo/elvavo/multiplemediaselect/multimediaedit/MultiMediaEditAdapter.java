/*
 * Shows a list of media items as swipeable full-screen pages, with a photo or a video thumbnail on
 * each page. The pager calls instantiateItem, which takes a page holder from the recycle stack or
 * inflates a new one. It binds the holder to a media index and starts or reuses a background load
 * keyed by that index in asyncTasks. destroyItem detaches the load and pushes the holder back onto
 * the stack. pageObjects maps each index to its live page, so listeners and touch settings can
 * reach every visible page.
 */
package com.elvavo.elvavo.multiplemediaselect.multimediaedit;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import com.elvavo.Log;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.multiplemediaselect.multimediafile.ProcessFullScreenImageFile;
import com.elvavo.elvavo.multiplemediaselect.multimediafolder.MediaObject;
import com.elvavo.elvavo.multiplemediaselect.multimediafolder.MediaType;
import com.elvavo.elvavo.widget.ImageViewTouch;
import com.elvavo.elvavo.widget.ZoomableViewPager;

import java.util.ArrayList;
import java.util.Stack;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MultiMediaEditAdapter extends PagerAdapter implements View.OnClickListener {
    private Context context;
    private ArrayList<MediaObject> mediaObjects = new ArrayList<MediaObject>();
    private SparseArray<PageObject> pageObjects = new SparseArray<PageObject>();
    private Stack<PageObject> recycledPages = new Stack<PageObject>();
    private Rect hitRect = new Rect();
    private OnAdapterChildClickListener childClickListener;
    private boolean touchListenersEnabled = true;
    private OnPageInstantiatedListener pageInstantiatedListener;
    private SparseArray<AsyncTask<?, ?, ?>> asyncTasks = new SparseArray<AsyncTask<?, ?, ?>>();
    /**
     * Static and single-threaded, so every image and thumbnail load from every adapter runs one at
     * a time, in the order submitted.
     */
    private static ExecutorService executor = Executors.newFixedThreadPool(1);

    public MultiMediaEditAdapter(Context context, ArrayList<MediaObject> objects) {
        this.context = context;
        this.mediaObjects = objects;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
    }

    public void setOnAdapterChildClickListener(OnAdapterChildClickListener listener) {
        childClickListener = listener;
    }

    public void setOnPageInstantiatedListener(OnPageInstantiatedListener listener) {
        pageInstantiatedListener = listener;
    }

    @Override
    public void onClick(View view) {
        // Only the image view and play button get this listener, and the PageObject constructor
        // tags both with their PageObject, so the cast matches. With no listener set, clicks are
        // ignored.
        if (childClickListener != null) {
            PageObject pageObject = (PageObject) view.getTag();
            int position = pageObject.getPosition();
            childClickListener.onChildClick(position, view, pageObject);
        }
    }

    @Override
    public Object instantiateItem(final ViewGroup container, int position) {

        PageObject pageObject;

        if (mediaObjects == null) {
            return null;
        }

        // Reusing a popped holder keeps its inflated view and its listeners, so only the binding
        // below changes.
        if (recycledPages.isEmpty()) {
            pageObject = createPageObject(container);
        } else {
            pageObject = recycledPages.pop();
        }

        pageObject.imageView.setTouchListenersEnabled(touchListenersEnabled);

        // Wraps the pager index into the list. For example, with 5 items, index 7 maps to media
        // index 2.
        int actualPosition = (position % mediaObjects.size());
        // Must run before the show methods, because they read the mediaObject and position set
        // here.
        pageObject.setPosition(actualPosition);
        if (MediaType.VIDEO.equals(pageObject.mediaObject.getMediaType())) {
            pageObject.showVideoThumbnail();
        } else if (MediaType.PHOTO.equals(pageObject.mediaObject.getMediaType())) {
            pageObject.showFullScreenImage();
        } else {
            Log.wtf("MultiMediaEditAdapter", "ERROR");
        }

        container.addView(pageObject.view, 0);
        // Recorded under the wrapped index so that getPageObject and setTouchListenersEnabled can
        // find the live page.
        pageObjects.append(actualPosition, pageObject);

        if (pageInstantiatedListener != null) {
            pageInstantiatedListener.onPageInstantiated(actualPosition, pageObject.view);
        }

        return pageObject;
    }

    private PageObject createPageObject(final ViewGroup container) {
        View pagerItemView = LayoutInflater.from(context).inflate(R.layout.edit_item, container, false);

        pagerItemView.setClickable(true);

        // The -1 position leaves mediaObject unset until instantiateItem binds a real index.
        PageObject pageObject = new PageObject(pagerItemView, -1);
        pageObject.view = pagerItemView;
        // isViewFromObject relies on this tag to match the view to the object returned by
        // instantiateItem.
        pagerItemView.setTag(pageObject);
        return pageObject;
    }

    public PageObject getPageObject(int index) {
        return pageObjects.get(index);
    }

    @Override
    public int getItemPosition(Object object){
        PageObject pageObject = (PageObject) object;
        int position = pageObject.getPosition();
        // Keeps a page only if the same media id still sits at its index. For example, after
        // removing item 1, the page at index 2 now sees another id and gets POSITION_NONE, so the
        // pager destroys it and builds it again.
        if(null != mediaObjects && position < mediaObjects.size()
                && mediaObjects.get(position).getId() == pageObject.mediaObject.getId()){
            return POSITION_UNCHANGED;
        }
        return POSITION_NONE;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (object != null) {
            PageObject pageObject = (PageObject) object;
            container.removeView(pageObject.view);
            // recycle runs before the map removal, and it uses the same position to find and
            // detach this page's load task.
            pageObject.recycle();
            pageObjects.remove(pageObject.getPosition());
            recycledPages.push(pageObject);
        }
    }

    @Override
    public int getCount() {
        return mediaObjects == null
                ? 0
                : mediaObjects.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        Object pageObject = view.getTag();
        if (pageObject != null) {
            // PageObject does not override equals, so this is an identity match against the tagged
            // holder.
            return pageObject.equals(object);
        }
        Log.wtf("MultiMediaEditAdapter", "error in inViewFromObject. Did you set the page's view tag?");
        return false;
    }

    public void setMediaObjects(ArrayList<MediaObject> objects) {
        mediaObjects = objects;
        // Triggers getItemPosition for each live page, so only pages whose id changed get rebuilt.
        notifyDataSetChanged();
    }

    public void setTouchListenersEnabled(boolean enabled) {
        // Stored for pages built later, and also applied at once to every live page.
        touchListenersEnabled = enabled;
        for (int i = pageObjects.size() - 1; i >= 0; i--) {
            pageObjects.valueAt(i).imageView.setTouchListenersEnabled(enabled);
        }
    }

    public interface OnAdapterChildClickListener {
        public void onChildClick(int position, View view, PageObject pageObject);
    }

    public interface OnPageInstantiatedListener {
        public void onPageInstantiated(int position, View view);
    }

    public class PageObject implements ZoomableViewPager.PoliteGentlemanListener {
        protected Button playButton;
        protected int position;
        public MediaObject mediaObject;
        public View view;
        private ImageViewTouch imageView;
        private ProgressBar progressBar;
        private boolean recycled = true;
        private SizedColorDrawable placeholder;
        private ObjectAnimator fadeAnimator;
        /**
         * Draws the loaded photo, or the gallery_defalut colour when the load returned null.
         * Either way it hides the progress bar.
         */
        private ProcessFullScreenImageFile.OnDisplayListener imageLoadListener =
                new ProcessFullScreenImageFile.OnDisplayListener() {
                    @Override
                    public void onDisplay(Bitmap bitmap) {
                        if (null!=bitmap){
                            imageView.setImageBitmap(bitmap);
                        }else{
                            imageView.setImageResource(R.color.gallery_defalut);
                        }
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }

                    }
                };
        private ProcessVideoFile.OnDisplayListener videoLoadListener =
                new ProcessVideoFile.OnDisplayListener() {
                    @Override
                    public void onDisplay(Bitmap bitmap) {
                        if (null!=bitmap){
                            imageView.setImageBitmap(bitmap);
                        }else{
                            imageView.setImageResource(R.color.gallery_defalut);
                        }
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                };

        protected PageObject(View view, final int position) {
            setPosition(position);

            playButton = (Button) view.findViewById(R.id.pager_item_btn_playvideo);
            imageView = (ImageViewTouch) view.findViewById(R.id.pager_item_image);
            progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
            placeholder = new SizedColorDrawable(context.getResources().getColor(R.color.elvavo_grey));
            imageView.setTag(this);
            playButton.setTag(this);
            fadeAnimator = ObjectAnimator.ofFloat(imageView, "alpha", 0f, 1f);
            fadeAnimator.setDuration(500);
        }

        public int getPosition() {
            return position;
        }

        public void setPosition(int position) {
            this.position = position;
            if (position != -1) {
                mediaObject = mediaObjects.get(position);
            }
        }

        /**
         * Detaches this page from its in-flight task, so a load that finishes after reuse cannot
         * draw into a view now bound elsewhere. The task stays in asyncTasks, so the same index
         * can reuse it later.
         */
        public void recycle() {
            recycled = true;
            if (fadeAnimator != null) {
                fadeAnimator.cancel();
            }

            // The task is looked up by the position the page still holds, which is why destroyItem
            // calls this before changing anything.
            if (asyncTasks.get(position) instanceof ProcessFullScreenImageFile) {
                ProcessFullScreenImageFile imageFile = (ProcessFullScreenImageFile) asyncTasks.get(position);
                imageFile.setListener(null);
                imageFile.recycleBitmap();
            }
            if (asyncTasks.get(position) instanceof ProcessVideoFile) {
                ProcessVideoFile videoFile = (ProcessVideoFile) asyncTasks.get(position);
                videoFile.setOnDisplayListener((ProcessVideoFile.OnDisplayListener) null);
                videoFile.clearThumbnail();
            }
            imageView.setImageResource(0);
            imageView.setImageDrawable(null);
        }

        @Override
        public boolean shouldAllowPageScroll(MotionEvent eventToScroll) {
            final float motionX = eventToScroll.getX();
            final float motionY = eventToScroll.getY();

            imageView.getGlobalVisibleRect(hitRect);
            // A touch outside the image's visible rectangle always lets the pager scroll. Inside
            // it, the image view decides.
            return !hitRect.contains((int)motionX, (int)motionY) ||
                    imageView.allowsPageScroll(eventToScroll);
        }

        public void setZoomMode(ImageViewTouch.ZoomMode zoomMode) {
            imageView.setZoomMode(zoomMode);
        }

        private void showFullScreenImage() {
            if (!recycled) {
                throw new RuntimeException("Attempting to re-use an alive page object");
            }
            playButton.setVisibility(View.GONE);
            playButton.setOnClickListener(null);
            imageView.setOnClickListener(MultiMediaEditAdapter.this);
            // Zoom stays off while the image is swapped in, then ALLOW is set once the load is
            // started or delivered.
            setZoomMode(ImageViewTouch.ZoomMode.DISABLED);
            //Load image

            ProcessFullScreenImageFile task = null;
            if (asyncTasks.get(position) instanceof ProcessFullScreenImageFile) {
                task = (ProcessFullScreenImageFile) asyncTasks.get(position);
            }

            //If we don't have a task or its loaded image is no longer available, create a new one
            if (null == task || (task.hasBitmap() && null == task.getBitmap())) {
                task = new ProcessFullScreenImageFile(imageView.getContext(), mediaObject.getPath(), imageLoadListener);
                task.executeOnExecutor(executor, new Void[0]);
                asyncTasks.put(position, task);
            } else {
                if (task.hasBitmap()) {
                    imageLoadListener.onDisplay(task.getBitmap());
                } else {
                    task.setListener(imageLoadListener);
                }
            }
            setZoomMode(ImageViewTouch.ZoomMode.ALLOW);

            // Fades the image in only when it is fully transparent, so an image already showing
            // does not flash.
            if (imageView.getAlpha() == 0) {
                fadeAnimator.start();
            }
        }

        private void showVideoThumbnail() {
            playButton.setVisibility(View.VISIBLE);
            playButton.setOnClickListener(MultiMediaEditAdapter.this);
            imageView.setOnClickListener(MultiMediaEditAdapter.this);
            // Video pages can zoom out but not in, and the play button carries the click to the
            // child click listener.
            setZoomMode(ImageViewTouch.ZoomMode.ALLOW_ONLY_OUT);
            ProcessVideoFile task = null;
            if (asyncTasks.get(position) instanceof ProcessVideoFile) {
                task = (ProcessVideoFile) asyncTasks.get(position);
            }
            //If we don't have a task or its loaded thumbnail is no longer available, create a new one
            if (null == task || (task.isThumbnailLoaded() && null == task.getThumbnail())) {
                task = new ProcessVideoFile(mediaObject.getPath(), videoLoadListener);
                task.executeOnExecutor(executor, new Void[0]);
                asyncTasks.put(position, task);
            } else {
                if (task.isThumbnailLoaded()) {
                    videoLoadListener.onDisplay(task.getThumbnail());
                } else {
                    task.setOnDisplayListener(videoLoadListener);
                }
            }

        }
    }

    private class SizedColorDrawable extends ColorDrawable {
        int width;
        int height;

        /**
         * width and height stay 0 unless assigned, so the intrinsic size reports 0 by 0.
         */
        public SizedColorDrawable(int color) {
            super(color);
        }

        @Override
        public int getIntrinsicWidth() {
            return width;
        }

        @Override
        public int getIntrinsicHeight() {
            return height;
        }
    }
}
