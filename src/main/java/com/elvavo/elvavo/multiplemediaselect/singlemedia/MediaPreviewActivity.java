/*
 * Shows the media items passed in the launching intent in a zoomable pager, collects a caption
 * and, for videos, a compress flag, and returns an item to the caller as the activity result. The
 * pager adapter reports each instantiated page and each child click back here, and each page's
 * ImageViewTouch is registered so that its over-zoom callback and touch listeners can be driven
 * from this class. Zoom state is held in two flags: zoomed is what the pager reports when a zoom
 * gesture ends, and appliedZoomed is what applyZoomState last requested. While the two differ,
 * touches are cancelled and child clicks are ignored.
 */
package com.elvavo.elvavo.multiplemediaselect.singlemedia;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;

import com.elvavo.Log;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.main.BaseActivity;
import com.elvavo.elvavo.multiplemediaselect.multimediaedit.MultiMediaEditAdapter;
import com.elvavo.elvavo.multiplemediaselect.multimediafolder.MediaObject;
import com.elvavo.elvavo.multiplemediaselect.multimediafolder.MediaType;
import com.elvavo.elvavo.utils.NavigationHelper;
import com.elvavo.elvavo.widget.ImageViewTouch;
import com.elvavo.elvavo.widget.ZoomableViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The MediaPreviewActivity class which displays the image/video for preview.
 * It provides an editing interface.
 */
public class MediaPreviewActivity extends BaseActivity implements MultiMediaEditAdapter.OnAdapterChildClickListener, MultiMediaEditAdapter.OnPageInstantiatedListener, ImageViewTouch.OnOverZoomListener, ZoomableViewPager.OnZoomListener {

    private static final String TAG = MediaPreviewActivity.class.getSimpleName();
    private ZoomableViewPager viewPager;
    private GridView gridView;
    private ImageViewTouch firstImageTouch;
    private int currentPosition = 0;
    private MultiMediaEditAdapter adapter = null;

    /**
     * The zoom state last requested through applyZoomState; it is compared with zoomed to detect a
     * zoom transition in progress.
     */
    private boolean appliedZoomed = false;
    /**
     * The zoom state the pager reported in onZoomComplete.
     */
    private boolean zoomed = false;

    /**
     * Image views of every page instantiated so far, each added once; applyZoomState toggles their
     * touch listeners together.
     */
    private List<ImageViewTouch> touchImages = new ArrayList<ImageViewTouch>();
    private ArrayList<MediaObject> mediaItems = new ArrayList<>();
    private MenuItem galleryMenuItem;
    private EditText captionEdit;
    /**
     * Item ID of the post action added in onCreateOptionsMenu and matched in
     * onOptionsItemSelected.
     */
    private final int galleryMenuId = 1001;
    private CheckBox compressCheckBox;
    /**
     * Decided from the first selected item only; it hides the compress check box for photos.
     */
    private boolean isPhoto = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Log.debug(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);
        // The intent must carry the selection as a serializable list under selected_items, and the
        // next line reads its first element, so the list must be non-empty.
        mediaItems = (ArrayList<MediaObject>) getIntent().getSerializableExtra("selected_items");
        isPhoto = (mediaItems.get(0).getMediaType() == MediaType.PHOTO);
        initViews();
    }

    private void initViews() {
        viewPager = (ZoomableViewPager) findViewById(R.id.pager);
        viewPager.setOnZoomListener(this);
        adapter = new MultiMediaEditAdapter(this, mediaItems);
        adapter.setOnPageInstantiatedListener(this);
        adapter.setOnAdapterChildClickListener(this);
        viewPager.setAdapter(adapter);
        gridView = (GridView) findViewById(R.id.gridview);
        gridView.setVisibility(View.GONE);
        captionEdit = (EditText) findViewById(R.id.text_caption);
        compressCheckBox = (CheckBox) findViewById(R.id.video_compress);
        // The compress option applies to videos only.
        if (isPhoto) {
            compressCheckBox.setVisibility(View.GONE);
        } else {
            compressCheckBox.setVisibility(View.VISIBLE);
        }
        compressCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // Sets the flag on the item at currentPosition and hands the list back to the
                // adapter so the pages see the new value.
                MediaObject mediaObject = (MediaObject) mediaItems.get(currentPosition);
                mediaObject.setIsVideoCompress(checked);
                // The item is removed and reinserted at the same index, so the list order stays
                // the same.
                mediaItems.remove(currentPosition);
                mediaItems.add(currentPosition, mediaObject);
                adapter.setMediaObjects(mediaItems);
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The up arrow set here is handled as back in onOptionsItemSelected.
        final ActionBar ab = getSupportActionBar();
        ab.setDisplayShowCustomEnabled(false);
        ab.setDisplayShowHomeEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeAsUpIndicator(R.drawable.bar_icon_back);
        ab.setDisplayShowTitleEnabled(true);
        ab.setTitle(R.string.ss_preview);

        galleryMenuItem = menu.add(Menu.NONE, galleryMenuId, Menu.NONE,
                R.string.gallery_click);
        galleryMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        galleryMenuItem.setIcon(R.drawable.bar_icon_post_on);
        galleryMenuItem.setVisible(true);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Log.debug(TAG, "onOptionsItemSelected");

        // Handle Menu Item selections
        switch (menuItem.getItemId()) {
            case android.R.id.home: {
                onBackPressed();
                return true;
            }
            case galleryMenuId: {
                // Returns the first item with the trimmed caption in the media_item extra, sets
                // the result to OK and closes the activity.
                MediaObject mediaObject = mediaItems.get(0);
                mediaObject.setCaption(captionEdit.getText().toString().trim());
                Intent data = new Intent();
                data.putExtra("media_item", mediaObject);
                setResult(RESULT_OK, data);
                finish();
                return true;
            }
            default: {
                return super.onOptionsItemSelected(menuItem);
            }
        }
    }

    @Override
    protected void onResume() {

        Log.debug(TAG, "onResume");
        super.onResume();
    }

    @Override
    protected void onPause() {

        Log.debug(TAG, "onPause");
        super.onPause();
    }

    @Override
    protected void onDestroy() {

        Log.debug(TAG, "onDestroy");
        // Detaching the adapter and the zoom listener drops the pager's references to this
        // activity before it is destroyed.
        viewPager.setAdapter(null);
        viewPager.setOnZoomListener(null);
        super.onDestroy();
    }

    @Override
    public void onChildClick(int position, View childView, MultiMediaEditAdapter.PageObject pageObject) {
        final int id = childView.getId();

        // Clicks are ignored while a zoom transition is pending, that is, while the requested and
        // reported zoom states differ.
        if (zoomed != appliedZoomed) {
            return;
        }

        // A tap on the page or its image zooms out only when the pager is zoomed; the position is
        // passed so the pager can focus that page.
        if (id == R.id.pager_item || id == R.id.pager_item_image) {

            if (!zoomed) {
                return;
            }
            applyZoomState(false, position);

        } else if (id == R.id.pager_item_btn_playvideo) {
            // The play button opens the item's file as video/mp4; a null or empty path is ignored.
            String path = pageObject.mediaObject.getPath();

            if (!TextUtils.isEmpty(path)) {
                NavigationHelper.openFile(this, new File(path), "video/mp4");
            }
        }
    }

    @Override
    public void onPageInstantiated(int position, View view) {

        // Each page layout must contain an ImageViewTouch under pager_item_image, and the contains
        // check keeps a view registered only once even if its page is instantiated again.
        ImageViewTouch imageView = (ImageViewTouch) view.findViewById(R.id.pager_item_image);
        imageView.setOnOverZoomListener(this);

        if (!touchImages.contains(imageView)) {
            touchImages.add(imageView);
        }

        if (firstImageTouch == null) {
            firstImageTouch = imageView;
        }
    }

    @Override
    public void onOverZoom(boolean scaledUp) {

        // Only scaling up past the image's limit starts a zoom, with -1 meaning no page to focus;
        // scaling down is ignored here.
        if (scaledUp) {
            applyZoomState(true, -1);
        }
    }

    @Override
    public void onZoomComplete(float initialZoom, float finalZoom) {

        Log.debug(TAG, String.format(Locale.US, "onZoomComplete initialZoom=%f, finalZoom=%f", initialZoom, finalZoom));

        // True when the gesture ended at a smaller factor than it started; for example, 1.0 to 0.5
        // gives true.
        zoomed = initialZoom > finalZoom;

        // Brings the applied state in line with the reported one, so the transition ends and
        // touches are passed on again.
        if (zoomed != appliedZoomed) {
            Log.wtf(TAG, "shizzz");
            appliedZoomed = zoomed;
        }

        // The adapter's touch listeners stay off while zoomed.
        adapter.setTouchListenersEnabled(!zoomed);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // During a transition each event is replaced by a copy set to ACTION_CANCEL, so views drop
        // any gesture in progress; the copy comes from MotionEvent's pool, so it is recycled after
        // dispatch.
        if (zoomed != appliedZoomed) {
            Log.debug(TAG, "cancelling the dispatch. We're currently in a zoom transition");
            MotionEvent event = MotionEvent.obtain(ev);
            event.setAction(MotionEvent.ACTION_CANCEL);
            boolean handled = super.dispatchTouchEvent(event);
            event.recycle();
            return handled;
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }

    /**
     * Records the requested state first so that dispatchTouchEvent and onChildClick see the
     * transition. It then turns off the touch listeners of every registered image when zooming in
     * and turns them back on when zooming out. Finally it asks the pager to zoom, focusing the
     * given page when position is zero or more.
     */
    private void applyZoomState(boolean zoomed, int position) {

        appliedZoomed = zoomed;

        for (ImageViewTouch imageViewTouch : touchImages) {
            imageViewTouch.setTouchListenersEnabled(!zoomed);
        }

        if (position < 0) {
            viewPager.performZoom(zoomed);
        } else {
            viewPager.performZoomAndFocus(zoomed, position);
        }
    }
}
