/*
 * Backs an editing grid of picked media, where each MediaObject becomes a cell: an "add" tile, a
 * photo loaded through Universal Image Loader at a fixed thumbnail size, or a video thumbnail made
 * off the UI thread. Video thumbnails are built on one single-thread executor, cached in the image
 * loader's memory cache and delivered on the main thread. Each Rx subscription is added to the
 * caller's CompositeSubscription and removes itself when it delivers. The ImageView tag records
 * which path a cell is waiting for, so recycled views ignore results meant for an older item. The
 * selection border and delete clicks come from setSelectedPosition and the listener the owner
 * sets.
 */
package com.elvavo.elvavo.multiplemediaselect.multimediaedit;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.elvavo.elvavo.R;
import com.elvavo.elvavo.multiplemediaselect.multimediafolder.ImageOption;
import com.elvavo.elvavo.multiplemediaselect.multimediafolder.MediaObject;
import com.elvavo.elvavo.multiplemediaselect.multimediafolder.MediaType;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class GridViewEditAdapter extends BaseAdapter
{
    private Context context;
    /**
     * Holds the caller's list, not a copy; getCount and getItem treat null as empty.
     */
    private ArrayList<MediaObject> mediaObjects = new ArrayList<MediaObject>();
    private int selectedPosition;
    private onDeleteClickListener deleteListener;
    /**
     * Owned by the caller; unsubscribing it cancels thumbnail loads that are still pending.
     */
    private CompositeSubscription subscriptions;

    /**
     * One worker thread, so video thumbnails are produced one at a time in request order.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    private LayoutInflater inflater;
    /**
     * These defaults are replaced in the constructor by the thumbnail_width dimension.
     */
    private int imageWidth = 120;
    private int imageHeight = 120;

    protected GridViewEditAdapter(Context c, ArrayList<MediaObject> objects, CompositeSubscription subscriptions)
    {
        context = c;
        mediaObjects = objects;
        this.subscriptions = subscriptions;
        // Width and height get the same value, so images are decoded for a square target.
        imageWidth = imageHeight = (int) c.getResources().getDimension(R.dimen.thumbnail_width);
        inflater = LayoutInflater.from(context);
    }

    public void setMediaObjects(final ArrayList<MediaObject> objects)
    {
        this.mediaObjects = objects;
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return mediaObjects == null ? 0 : mediaObjects.size();
    }

    @Override
    public Object getItem(int position)
    {
        return mediaObjects == null ? null : mediaObjects.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The position serves as the id, which is why hasStableIds returns false: ids shift when
        // items are deleted.
        return position;
    }

    @Override
    public boolean hasStableIds()
    {
        return false;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent)
    {
        ViewHolder holder;

        if (view == null)
        {
            view = inflater.inflate(R.layout.edit_image_item, parent, false);
            holder = new ViewHolder();
            holder.imageContainer = (ViewGroup) view.findViewById(R.id.grid_image_item);
            holder.image = (ImageView) view.findViewById(R.id.grid_item);
            holder.videoPlayContainer = (ViewGroup) view.findViewById(R.id.video_play);
            holder.deleteButton = (ImageView) view.findViewById(R.id.image_delete);
            holder.addContainer = (ViewGroup) view.findViewById(R.id.grid_add_item);

            view.setTag(holder);
        } else
        {
            holder = (ViewHolder) view.getTag();
        }

        final MediaType mediaType = mediaObjects.get(position).getMediaType();
        // Clearing the tag makes a recycled view ignore any pending thumbnail for its old path,
        // unless loadThumbnail tags it again with a new one.
        holder.image.setTag(R.id.grid_item, null);

        if (mediaType == MediaType.ADD)
        {
            holder.imageContainer.setVisibility(View.GONE);
            holder.addContainer.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.imageContainer.setVisibility(View.VISIBLE);
            holder.addContainer.setVisibility(View.GONE);

            /*
             * Get file path
             */
            final String filePath = mediaObjects.get(position).getPath();

            /*
             * Set border if currently selected
             */
            if (selectedPosition == position)
            {
                holder.image.setBackgroundResource(R.drawable.edit_image_border);
            } else
            {
                holder.image.setBackgroundResource(R.color.gallery_defalut);
            }

            /*
             * Set delete image control
             */
            holder.deleteButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Reports the position this view was last bound to.
                    deleteListener.onDelete(position);
                }
            });

            if (mediaType == MediaType.VIDEO)
            {
                holder.videoPlayContainer.setVisibility(View.VISIBLE);
                // Cancels any photo load still bound to this recycled view, so a late photo can't
                // overwrite the video thumbnail.
                ImageLoader.getInstance().cancelDisplayTask(holder.image);
                holder.image.setImageResource(R.color.gallery_defalut);
                // For videos the delete button is made visible only when the thumbnail result
                // arrives.
                loadThumbnail(holder.image, holder.deleteButton, filePath);
            } else
            {
                holder.videoPlayContainer.setVisibility(View.GONE);
                holder.deleteButton.setVisibility(View.VISIBLE);

                // Reporting the fixed thumbnail size instead of the view's measured size lets the
                // loader decode at that size even before layout.
                ImageViewAware aware = new ImageViewAware(holder.image, false)
                {
                    @Override
                    public int getWidth()
                    {
                        return imageWidth;
                    }

                    @Override
                    public int getHeight()
                    {
                        return imageHeight;
                    }
                };

                Uri uri = Uri.fromFile(new File(filePath));
                String imageURI = Uri.decode(uri.toString());
                ImageLoader.getInstance().displayImage(imageURI, aware, ImageOption.GALLERY_OPTIONS.getDisplayImageOptions());
            }
        }

        return view;
    }

    private void loadThumbnail(final ImageView imageView, final ImageView deleteButton, final String path)
    {
        // A one-element array lets the subscriber, created before the Subscription exists, read it
        // later to remove itself.
        final Subscription[] subscription = new Subscription[1];
        imageView.setTag(R.id.grid_item, path);
        Subscription s = Observable.fromCallable(new Callable()
        {
            @Override
            public Object call() throws Exception
            {
                return createThumbnail();
            }

            public Bitmap createThumbnail()
            {
                Bitmap video;

                // Video thumbnails are cached under the file URI with a "_" suffix
                String imageURI = Uri.fromFile(new File(path)).toString() + "_";

                video = ImageLoader.getInstance().getMemoryCache().get(imageURI);
                if (video == null)
                {
                    // A null result is not cached, so a later bind of the same path tries again.
                    video = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
                    if (video != null)
                    {
                        ImageLoader.getInstance().getMemoryCache().put(imageURI, video);
                    }
                }

                return video;
            }
        })
                .subscribeOn(Schedulers.from(executor))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1()
                {
                    @Override
                    public void call(Object o)
                    {
                        setThumbnail((Bitmap) o);
                        // Delivery happens on the main thread after loadThumbnail has returned, so
                        // subscription[0] is already set when it is removed here.
                        subscriptions.remove(subscription[0]);
                    }

                    public void setThumbnail(Bitmap video)
                    {
                        // If the view was rebound, e.g. the tag now holds b.mp4 while this result
                        // is for a.mp4, the stale bitmap is discarded.
                        if (!path.equals(imageView.getTag(R.id.grid_item)))
                        {
                            return;
                        }

                        if (video != null)
                        {
                            imageView.setImageBitmap(video);
                        } else
                        {
                            imageView.setImageResource(R.color.gallery_defalut);
                        }

                        if (deleteButton != null)
                        {
                            deleteButton.setVisibility(View.VISIBLE);
                        }
                    }
                });

        subscription[0] = s;
        subscriptions.add(s);
    }

    public static class ViewHolder
    {
        public ViewGroup imageContainer;
        public ImageView image;
        public ViewGroup videoPlayContainer;
        public ImageView deleteButton;
        public ViewGroup addContainer;
    }

    public void setSelectedPosition(int position)
    {
        selectedPosition = position;
    }

    public void setOnDeleteClickListener(onDeleteClickListener listener)
    {
        deleteListener = listener;
    }

    interface onDeleteClickListener
    {
        void onDelete(int position);
    }
}
