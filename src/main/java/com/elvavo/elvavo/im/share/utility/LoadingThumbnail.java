/*
 * Shows a progress wheel over an empty image until a bitmap downloaded from a URL is ready, then
 * shows the image. setImageUrl stores the URL and starts a download only while the view is
 * attached; attaching reloads the stored URL and detaching cancels the running download. Each
 * download runs on a LoadThread, which sends the decoded bitmap, or null on failure, to a Handler
 * created with the view, so the image is set on that handler's thread. Cancelling only suppresses
 * the result message; the download itself still runs to the end.
 */
package com.elvavo.elvavo.im.share.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.elvavo.Log;
import com.elvavo.elvavo.R;

import java.io.InputStream;
import java.net.URL;

/**
 * Thumbnail view, showing a progress wheel while loading
 */
public class LoadingThumbnail extends FrameLayout {
    //UI
    private ImageView thumbnailView;
    private ProgressBar progressWheel;

    //Data
    private String imageUrl;
    /**
     * Gates setImageUrl: while detached the URL is only stored, and onAttachedToWindow loads it.
     */
    private boolean attached = false;
    /**
     * The one thread whose result is still wanted; each reload cancels and replaces it.
     */
    private LoadThread loadThread;
    private Bitmap bitmap;

    //Constructors
    public LoadingThumbnail(Context context) {
        super(context);
        initView(context);
    }

    public LoadingThumbnail(Context context, AttributeSet attrs) {
        super(context,attrs);
        initView(context);
    }

    public LoadingThumbnail(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    //Override
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        // Reloading on attach picks up any URL that was set while the view was detached.
        reload();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling drops this thread's result, so a late bitmap is not applied after detach.
        if (loadThread != null) {
            loadThread.cancel();
            loadThread = null;
        }

        attached = false;
        super.onDetachedFromWindow();
    }

    //Internal
    private void initView(Context context) {
        View.inflate(context, R.layout.loading_thumbnail, this);
        thumbnailView = (ImageView) findViewById(R.id.thumbnailImageView);
        progressWheel = (ProgressBar) findViewById(R.id.progressWheel);
        setState(ViewState.VOID);
    }

    /**
     * VOID shows a transparent image under the wheel, PROCESSING hides the image but keeps its
     * space, and DISPLAY removes the wheel from the layout.
     */
    private void setState(ViewState state) {
        switch (state) {
            case VOID:
                thumbnailView.setImageResource(android.R.color.transparent);
                thumbnailView.setVisibility(VISIBLE);
                progressWheel.setVisibility(VISIBLE);
                break;
            case PROCESSING:
                thumbnailView.setVisibility(INVISIBLE);
                progressWheel.setVisibility(VISIBLE);
                break;
            case DISPLAY:
                thumbnailView.setVisibility(VISIBLE);
                progressWheel.setVisibility(GONE);
        }
    }

    private void reload() {
        // A null, empty or whitespace-only URL clears the image instead of downloading.
        if (imageUrl != null && !imageUrl.trim().isEmpty()) {
            setState(ViewState.PROCESSING);
            // The previous thread is cancelled so only the newest URL's bitmap gets displayed.
            if (loadThread != null)
                loadThread.cancel();
            loadThread = new LoadThread(handler, imageUrl);
            loadThread.start();
        } else {
            if (loadThread != null)
                loadThread.cancel();
            // With a null bitmap, showBitmap falls back to the VOID state.
            bitmap = null;
            showBitmap();
        }
    }

    private void showBitmap() {
        if (bitmap != null) {
            thumbnailView.setImageBitmap(bitmap);
            setState(ViewState.DISPLAY);
        } else {
            setState(ViewState.VOID);
        }
    }

    //Public
    public void clearImage() {
        // The empty URL takes reload's blank branch, so an attached view goes back to VOID.
        setImageUrl("");
    }

    public void setImageUrl(String url) {
        // url must not be null, since equals is called on it; setting the same URL again does
        // nothing, even if the earlier download failed.
        if (url.equals(imageUrl))
            return;

        imageUrl = url;
        if (!attached)
            return;

        reload();
    }

    //Internal Classes
    private enum ViewState {
        VOID,
        PROCESSING,
        DISPLAY
    }

    private class LoadThread extends Thread {
        private Handler handler;
        private String url;
        private boolean cancelled = false;

        public LoadThread(Handler handler, String url) {
            this.handler = handler;
            this.url = url;
        }

        public void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            super.run();

            Bitmap bitmap;
            try {
                InputStream in = new URL(url).openStream();
                try {
                    bitmap = BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("Elvavo", "Could not retrieve bitmap (" + url + ")");
                bitmap = null;
            }

            // The flag is checked only after the download and decode, so a cancelled thread still
            // does all the network work.
            if (!cancelled) {
                Message message = new Message();
                // obj is null when decoding failed or threw; the handler then shows VOID.
                message.obj = bitmap;
                handler.sendMessage(message);
            }
        }
    }

    /**
     * Created while the view is being built, so messages are handled on that thread's looper,
     * where touching the views is allowed.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            loadThread = null;
            bitmap = (Bitmap)msg.obj;
            showBitmap();
        }
    };
}
