/*
 * Feeds a grid of chat media thumbnails, one cell per message, with a mm:ss length badge on video
 * cells, and reports taps to a callback by message ID. Cells are inflated once, keep their child
 * views in a ViewHolder stored as the view tag, and are rebound by bindView whenever they are
 * reused. Thumbnail files are looked up off the main thread and drawn on it. Each lookup's
 * subscription is kept both in the shared CompositeSubscription and on the ImageView's tag, so
 * rebinding a cell cancels its earlier lookup.
 */
package com.elvavo.elvavo.mediagallery;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvavo.chat.message.IM800Message;
import com.elvavo.chat.packet.element.EmbeddedFile;
import com.elvavo.database.DBChatMessage;
import com.elvavo.database.DBChatMessageView;
import com.elvavo.filetransfer.M800MessageFileManager;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.utils.media.image.ImageDownloader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Provide media grid items content.
 * Use {@link #setMessages(List)} method to update data
 */
public class ChatRoomMediaGridAdapter extends BaseAdapter {

    /**
     * Replaced wholesale by setMessages; getCount, getItem and bindView all index into it.
     */
    private List<DBChatMessageView> messages = new ArrayList<DBChatMessageView>();
    private GridImageItemCallback callback;
    private M800MessageFileManager fileManager;
    /**
     * Supplied by the caller; every thumbnail lookup is added here, so unsubscribing it stops all
     * pending loads.
     */
    private CompositeSubscription subscriptions;

    protected ChatRoomMediaGridAdapter(GridImageItemCallback callback, M800MessageFileManager fileManager, CompositeSubscription subscriptions) {
        this.callback = callback;
        this.fileManager = fileManager;
        this.subscriptions = subscriptions;
    }

    /**
     * Change adapter's data, update image grid
     * @param messages List of messages
     */
    protected void setMessages(List<DBChatMessageView> messages) {
        this.messages = messages;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the message ID string rather than the list element itself.
        return messages.get(position).getChatMessage().getMessageId();
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the ID, so IDs shift whenever the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Only a fresh cell is inflated; a recycled convertView already carries its ViewHolder and
        // is just rebound.
        if (view == null) {
            view = inflateItemView(parent.getContext());
        }
        bindView(view, position);
        return view;
    }

    @SuppressLint("InflateParams")
    private View inflateItemView(Context context) {
        ViewHolder holder = new ViewHolder();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.mediagallery_grid_item, null, false);
        holder.thumb = (ImageView) view.findViewById(R.id.thumb);
        holder.videoLengthLayout = (FrameLayout) view.findViewById(R.id.layout_video_length);
        holder.videoLength = (TextView) view.findViewById(R.id.video_length);

        view.setTag(holder);
        return view;
    }

    /**
     * Expects a view made by inflateItemView, since the ViewHolder is read back from its tag.
     */
    public void bindView(View view, int position) {
        ViewHolder holder = (ViewHolder) view.getTag();
        final DBChatMessageView messageView = messages.get(position);
        final DBChatMessage chatMessage = messageView.getChatMessage();

        if (IM800Message.MessageContentType.video.equals(chatMessage.getContentType())) {
            holder.videoLengthLayout.setVisibility(View.VISIBLE);
            EmbeddedFile file = messageView.getEmbeddedFile();
            if (file != null) {
                // The duration is truncated to whole seconds and split for the badge; e.g. 125.0
                // gives 2 minutes 5 seconds, shown as 02:05.
                int totalSeconds = (int) file.getDuration();
                int minutes = totalSeconds / 60;
                int seconds = totalSeconds % 60;

                holder.videoLength.setText(String.format(Locale.US, "%02d:%02d", minutes, seconds));
            }
        } else {
            // Hidden for other content types because a recycled cell may still show a previous
            // video's badge.
            holder.videoLengthLayout.setVisibility(View.GONE);
        }

        loadThumbnail(chatMessage.getMessageId(), holder.thumb);

        // A new listener is set on every bind so that a reused cell reports the message it now
        // shows.
        holder.thumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onItemClick(chatMessage.getMessageId());
            }
        });
    }

    private void loadThumbnail(final String messageId, final ImageView imageView) {
        // The ImageView's tag under the R.id.thumb key holds the lookup started the last time this
        // view was bound.
        Subscription previous = (Subscription) imageView.getTag(R.id.thumb);
        if (previous != null) {
            // Removing from a CompositeSubscription also unsubscribes, so the old lookup can no
            // longer paint this reused view.
            subscriptions.remove(previous);
        }
        // Cleared first so the previous message's picture does not linger while the new lookup
        // runs.
        imageView.setImageDrawable(null);
        Subscription subscription = Observable.fromCallable(new Callable<File>() {
            @Override
            public File call() throws Exception {
                // Runs on the io scheduler, preferring the preview image and falling back to the
                // thumbnail.
                File imageFile = fileManager.getPreviewImage(messageId);
                if (imageFile == null) {
                    imageFile = fileManager.getThumbnail(messageId);
                }
                return imageFile;
            }
        }).subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(new Action1<File>() {
              @Override
              public void call(File file) {
                  // When both lookups return null, the cell stays blank.
                  if (file != null) {
                      String filePath = "file://" + file.getAbsolutePath();
                      ImageDownloader.getInstance().display(
                              filePath,
                              imageView,
                              false,
                              new SimpleBitmapDisplayer(),
                              -1,
                              -1.0);
                  }
              }
          });
        subscriptions.add(subscription);
        // Stored here so the next loadThumbnail call on this view can cancel it.
        imageView.setTag(R.id.thumb, subscription);
    }

    protected interface GridImageItemCallback {
        void onItemClick(String messageId);
    }

    protected static class ViewHolder {
        ImageView thumb;
        FrameLayout videoLengthLayout;
        TextView videoLength;
    }
}
