/*
 * Lets the user review media picked for a chat before sending: a swipeable, zoomable pager shows
 * each item, a thumbnail grid mirrors it, and a caption field and video-compress checkbox edit the
 * current item. selectedItems backs the pager, and gridItems holds the same objects in the same
 * order plus a trailing ADD placeholder while fewer than maxItems are chosen, so positions line up
 * between the two adapters. currentPage is shared state: the caption and checkbox listeners write
 * into the item at that index. Edits are kept across visits by serialising the selection into a
 * preference string set, which onCreate reads back and matches by id. Zoom is tracked with two
 * flags whose mismatch marks a transition during which touches and child clicks are suppressed.
 */
package com.elvavo.elvavo.multiplemediaselect.multimediaedit;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;

import com.elvavo.Log;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.im.emoticon.EmojiImageGetter;
import com.elvavo.elvavo.im.emoticon.EmojiInputFilter;
import com.elvavo.elvavo.im.emoticon.LengthInputFilter;
import com.elvavo.elvavo.im.emoticon.ElvavoEmoticonUtils;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.elvavo.main.BaseActivity;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.multiplemediaselect.multimediafolder.MediaObject;
import com.elvavo.elvavo.multiplemediaselect.multimediafolder.MediaType;
import com.elvavo.elvavo.utils.ConfigUtils;
import com.elvavo.elvavo.utils.NavigationHelper;
import com.elvavo.elvavo.utils.PrefStore;
import com.elvavo.elvavo.widget.ImageViewTouch;
import com.elvavo.elvavo.widget.ZoomableViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import rx.subscriptions.CompositeSubscription;

/**
 * Acts as listener for grid taps, thumbnail deletes, pager child clicks, page creation, image
 * over-zoom and pager zoom completion, so all UI callbacks meet in this one class.
 */
public class MultiMediaEditActivity extends BaseActivity implements AdapterView.OnItemClickListener, GridViewEditAdapter.onDeleteClickListener,
        MultiMediaEditAdapter.OnAdapterChildClickListener, MultiMediaEditAdapter.OnPageInstantiatedListener,
        ImageViewTouch.OnOverZoomListener, ZoomableViewPager.OnZoomListener {
    private static final String TAG = MultiMediaEditActivity.class.getSimpleName();
    protected Handler handler;

    private MenuItem galleryMenuItem;

    /**
     * Index into selectedItems (and the matching grid slot) of the item being edited; the caption
     * and checkbox listeners write to this index.
     */
    private int currentPage = 0;
    private String focusedMessageId = null;

    private GridView gridView;
    private GridViewEditAdapter thumbnailAdapter;
    private EditText captionInput;
    private TextWatcher captionWatcher;
    private CheckBox compressCheckBox;
    private boolean isPhoto = false;

    private EmojiImageGetter emojiImageGetter;

    private ZoomableViewPager pager;
    private MultiMediaEditAdapter pageAdapter = null;
    private ImageViewTouch currentImageView;

    /**
     * Zoom mode most recently requested via setZoomMode; zoomState is the mode last reported by
     * the pager, and the two differ only while a zoom animation is in flight.
     */
    private boolean lastZoomState = false;
    private boolean zoomState = false;
    /**
     * Every image view handed out by the page adapter, so setZoomMode can toggle touch handling on
     * all of them, including off-screen pages.
     */
    private List<ImageViewTouch> touchViews = new ArrayList<>();

    private CompositeSubscription subscriptions;
    private View pagerContainer;
    private View mainLayout;
    private View bottomBarLayout;

    private ArrayList<MediaObject> selectedItems = new ArrayList<>();
    /**
     * Same objects as selectedItems in the same order, optionally followed by one ADD placeholder;
     * a real item's index is equal in both lists.
     */
    private ArrayList<MediaObject> gridItems = new ArrayList<>();

    private final int galleryItemId = 1001;
    private String chatRoomId = "";
    private int maxItems = 10;
    /**
     * Measured once on the first layout pass and then reused, so later layouts subtract the same
     * bar height.
     */
    private int bottomBarHeight = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.debug(TAG, "onCreate");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);

        maxItems = ConfigUtils.getMultipleMediaSelectCount();

        pagerContainer = findViewById(R.id.pager_container);
        bottomBarLayout = findViewById(R.id.pager_bottombar_layout);

        mainLayout = findViewById(R.id.pager_main_layout);
        // Sizes the pager container to fill the layout above the bottom bar; for example a
        // 1800px-tall layout with a 300px bar gives the pager 1500px.
        mainLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (bottomBarHeight == 0) {
                    bottomBarHeight = bottomBarLayout.getHeight();
                }

                int height = bottom - top - bottomBarHeight;
                ViewGroup.LayoutParams params = pagerContainer.getLayoutParams();
                // setLayoutParams requests a new layout, which fires this listener again, so only
                // changing the height when it differs stops an endless layout loop.
                if (params.height != height) {
                    params.height = height;
                    pagerContainer.setLayoutParams(params);
                }
            }
        });

        Intent intent = getIntent();
        // The caller must supply a non-empty list; later code reads selectedItems.get(0) and
        // get(currentPage) without checks.
        selectedItems = (ArrayList<MediaObject>) intent.getSerializableExtra("selected_items");
        chatRoomId = intent.getStringExtra("edit_room_id");

        // Each saved entry has the form id,path,compress,caption as written by saveSelectedItems;
        // entries are applied to the incoming items with a matching id, others are ignored.
        Set<String> savedInfo = PrefStore.getStringSet("previous_selected_items", null);
        if (savedInfo != null) {
            for (String s : savedInfo) {
                String[] params = s.split(",");
                for (int i = 0; i < selectedItems.size(); i++) {
                    if (Integer.valueOf(params[0]) == selectedItems.get(i).getId()) {
                        selectedItems.get(i).setPath(params[1]);
                        if (params[2].equals("false")) {
                            selectedItems.get(i).setIsVideoCompress(false);
                        } else {
                            selectedItems.get(i).setIsVideoCompress(true);
                        }
                        // The caption may itself contain commas, so every field from index 3 on is
                        // rejoined with commas; for example "42,/m/a.mp4,false,hi, there" splits
                        // into five parts and rebuilds the caption "hi, there".
                        if (params.length > 3) {
                            StringBuilder captionBuilder = new StringBuilder();
                            for (int j = 3; j < params.length; j++) {
                                if (j != params.length - 1) {
                                    captionBuilder.append(params[j]);
                                    captionBuilder.append(",");
                                } else {
                                    captionBuilder.append(params[j]);
                                }
                            }
                            selectedItems.get(i).setCaption(captionBuilder.toString());
                        }
                    }
                }
            }
        }

        // With room left, a placeholder of type ADD with id -1 and no path is appended so the grid
        // shows an add tile; with 10 of 10 chosen it is left out.
        if (selectedItems.size() < maxItems) {
            ArrayList<MediaObject> items = new ArrayList<>(selectedItems);
            MediaObject mediaObject = new MediaObject(-1, null, MediaType.ADD, -1L);
            items.add(mediaObject);
            gridItems = items;
        } else {
            gridItems = new ArrayList<>(selectedItems);
        }

        // Decides the initial checkbox visibility from the first item only; page changes recompute
        // it for the item then shown.
        isPhoto = selectedItems.get(0).getMediaType() == MediaType.PHOTO;

        handler = new Handler();
        emojiImageGetter = new EmojiImageGetter(23, ApplicationClass.getInstance());
        subscriptions = new CompositeSubscription();

        setupViews();
    }

    private void setupViews() {
        pager = (ZoomableViewPager) findViewById(R.id.pager);
        pager.setOnPageChangeListener(new MSimpleOnPageChangeListener());
        pager.setOnZoomListener(this);

        gridView = (GridView) findViewById(R.id.gridview);
        thumbnailAdapter = new GridViewEditAdapter(this, gridItems, subscriptions);
        thumbnailAdapter.setOnDeleteClickListener(this);
        gridView.setAdapter(thumbnailAdapter);
        gridView.setOnItemClickListener(this);

        pageAdapter = new MultiMediaEditAdapter(this, selectedItems);
        pageAdapter.setOnPageInstantiatedListener(this);
        pageAdapter.setOnAdapterChildClickListener(this);
        pager.setAdapter(pageAdapter);

        captionInput = (EditText) findViewById(R.id.text_caption);

        if (ConfigUtils.isVideoCompressionEnabled()) {
            captionInput.setVisibility(View.VISIBLE);
        } else {
            captionInput.setVisibility(View.GONE);
        }

        // Caption changes are capped at 140 characters, and each checked change stores the trimmed
        // text on the current item and pushes both lists back to their adapters so the thumbnail
        // and page show it.
        captionWatcher =
                new ElvavoEmoticonUtils.TextHandler(captionInput,
                        140,
                        new ElvavoEmoticonUtils.TextHandlerCallback() {
                            @Override
                            public void onTextChecked(Editable s, int changeStart, int changeEnd) {
                                MediaObject mediaObject = selectedItems.get(currentPage);
                                mediaObject.setCaption(captionInput.getText().toString().trim());
                                // Removing and reinserting the same object at currentPage keeps
                                // the order of both lists unchanged; the ADD placeholder stays
                                // last.
                                gridItems.remove(currentPage);
                                gridItems.add(currentPage, mediaObject);
                                thumbnailAdapter.setMediaObjects(gridItems);
                                selectedItems.remove(currentPage);
                                selectedItems.add(currentPage, mediaObject);
                                pageAdapter.setMediaObjects(selectedItems);
                            }
                        });
        captionInput.setFilters(new InputFilter[]{
                new LengthInputFilter(140),
                new EmojiInputFilter(emojiImageGetter)
        });
        captionInput.addTextChangedListener(captionWatcher);
        // Setting the text fires captionWatcher, which writes the same caption back to item
        // currentPage, so currentPage must already point at that item.
        captionInput.setText(selectedItems.get(currentPage).getCaption());

        compressCheckBox = (CheckBox) findViewById(R.id.video_compress);
        if (ConfigUtils.isVideoCompressionEnabled()) {
            if (isPhoto) {
                compressCheckBox.setVisibility(View.GONE);
            } else {
                compressCheckBox.setVisibility(View.VISIBLE);
                compressCheckBox.setChecked(selectedItems.get(currentPage).getIsVideoCompress());
            }
        } else {
            compressCheckBox.setVisibility(View.GONE);
        }

        // Stores the compress choice on the current item and refreshes both adapters the same way
        // the caption watcher does; setChecked calls elsewhere also fire this listener.
        compressCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                MediaObject mediaObject = selectedItems.get(currentPage);
                mediaObject.setIsVideoCompress(isChecked);
                gridItems.remove(currentPage);
                gridItems.add(currentPage, mediaObject);
                thumbnailAdapter.setMediaObjects(gridItems);
                selectedItems.remove(currentPage);
                selectedItems.add(currentPage, mediaObject);
                pageAdapter.setMediaObjects(selectedItems);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(false);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.bar_icon_back);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle("Send Media");
        // Subtitle shows how many items are selected out of maxItems; onPrepareOptionsMenu
        // refreshes it after each invalidateOptionsMenu.
        actionBar.setSubtitle(getResources().getString(R.string.selected_items, selectedItems.size(), maxItems));

        galleryMenuItem = menu.add(Menu.NONE, galleryItemId, Menu.NONE, R.string.gallery_click);
        galleryMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        galleryMenuItem.setIcon(R.drawable.bar_icon_post_on);
        galleryMenuItem.setVisible(true);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setSubtitle(getResources().getString(R.string.selected_items, selectedItems.size(), maxItems));

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.debug(TAG, "onOptionsItemSelected");

        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (item.getItemId() == galleryItemId) {
            PrefStore.putStringSet("previous_selected_items", null);
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("com.elvavo.elvavo.open_slide_menu", MainActivity.SwitchContentOptions.OPEN_SLIDE_MENU_CHATS.ordinal());

            // Without a room id nothing is started and this screen stays open, only an error is
            // logged.
            if (!TextUtils.isEmpty(chatRoomId)) {
                intent.putExtra("com.elvavo.elvavo.open_chatroom", chatRoomId);
                intent.putExtra("multiple_media", selectedItems);

                startActivity(intent);
                finish();
            } else {
                Log.error("Cannot go back to MainActivity because chatRoomId is empty!");
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Saving before finishing lets the next opening of this screen restore paths, compress
        // flags and captions.
        saveSelectedItems();
        super.onBackPressed();
    }

    /**
     * Writes one comma-joined string per item; a null caption is concatenated as text, and a
     * HashSet keeps no order, which is why onCreate matches by id instead of position.
     */
    private void saveSelectedItems() {
        Set<String> savedInfo = new HashSet<>();
        for (MediaObject mediaObject : selectedItems) {
            savedInfo.add(String.valueOf(mediaObject.getId()) + "," + mediaObject.getPath() + "," + (mediaObject.getIsVideoCompress() ? "true" : "false") + "," + mediaObject.getCaption());
        }
        PrefStore.putStringSet("previous_selected_items", savedInfo);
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
    protected void onSaveInstanceState(Bundle outState) {
        Log.debug(TAG, "onSaveInstanceState. Current Focused Page " + currentPage);
        Log.debug(TAG, "onSaveInstanceState. Current Focused Message ID " + focusedMessageId);
        // Only focusedMessageId is put into the bundle under this key; currentPage is logged but
        // not saved.
        outState.putString("SIS_CURRENT_FOCUSED_MESSAGE", focusedMessageId);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        Log.debug(TAG, "onDestroy");

        // Detaching the adapter and listeners and clearing filters releases references the views
        // hold to this activity before it is destroyed.
        pager.setAdapter(null);
        pager.setOnZoomListener(null);

        if (captionInput != null) {
            captionInput.setOnFocusChangeListener(null);
            captionInput.removeTextChangedListener(captionWatcher);
            captionInput.setFilters(new InputFilter[]{});
        }

        // The same subscription set was handed to the thumbnail adapter, so its pending work is
        // cancelled here too.
        subscriptions.unsubscribe();

        super.onDestroy();
    }

    private class MSimpleOnPageChangeListener extends ZoomableViewPager.SimpleOnPageChangeListener {
        @Override
        public void onPageSelected(int newPosition) {
            Log.debug(TAG, "onPageSelected " + newPosition);
            MultiMediaEditAdapter.PageObject page = pageAdapter.getPageObject(newPosition);
            if (page != null) {
                View view = page.view;
                if (view != null) {
                    // Keeps a handle to the image of the newly shown page when the adapter already
                    // has that page's view.
                    currentImageView = (ImageViewTouch) view.findViewById(R.id.pager_item_image);
                }
            }

            // Updated before the checkbox and caption are set below, because their listeners write
            // into selectedItems.get(currentPage).
            currentPage = newPosition;

            thumbnailAdapter.setSelectedPosition(currentPage);
            thumbnailAdapter.notifyDataSetChanged();

            MediaObject mediaObject = selectedItems.get(currentPage);
            isPhoto = mediaObject.getMediaType() == MediaType.PHOTO;

            // When compression is disabled neither the checkbox nor the caption is touched here.
            if (ConfigUtils.isVideoCompressionEnabled()) {
                if (!isPhoto) {
                    compressCheckBox.setVisibility(View.VISIBLE);
                    compressCheckBox.setChecked(mediaObject.getIsVideoCompress());
                } else {
                    compressCheckBox.setVisibility(View.GONE);
                }
                captionInput.setText(mediaObject.getCaption());
            }

            invalidateOptionsMenu();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MediaObject mediaObject = (MediaObject) thumbnailAdapter.getItem(position);
        // Tapping the add tile saves the edits and hands the selection back to the caller with
        // result code 101 under the edit_items extra, so more media can be picked.
        if (mediaObject.getMediaType() == MediaType.ADD) {
            saveSelectedItems();
            Intent intent = new Intent();
            intent.putExtra("edit_items", selectedItems);
            setResult(101, intent);
            finish();
        } else {
            thumbnailAdapter.setSelectedPosition(position);
            thumbnailAdapter.notifyDataSetChanged();

            // Set before setText and setChecked so their listeners update the tapped item;
            // setCurrentItem also triggers onPageSelected, which repeats this sync.
            currentPage = position;
            pager.setCurrentItem(currentPage, true);

            isPhoto = selectedItems.get(currentPage).getMediaType() == MediaType.PHOTO;

            if (ConfigUtils.isVideoCompressionEnabled()) {
                if (!isPhoto) {
                    compressCheckBox.setChecked(mediaObject.getIsVideoCompress());
                }
                captionInput.setText(mediaObject.getCaption());
            }

            invalidateOptionsMenu();
        }
    }

    @Override
    public void onDelete(int position) {
        // Deleting the last remaining item leaves the screen instead of showing an empty pager;
        // the saved entry still holds that item.
        if (selectedItems.size() == 1) {
            onBackPressed();
        } else if (selectedItems.size() == maxItems) {
            gridItems.remove(position);
            MediaObject mediaObject = new MediaObject(-1, null, MediaType.ADD, -1L);
            gridItems.add(mediaObject);
            thumbnailAdapter.setMediaObjects(gridItems);
            selectedItems.remove(position);
            pageAdapter.setMediaObjects(selectedItems);

            invalidateOptionsMenu();
        } else {
            gridItems.remove(position);
            thumbnailAdapter.setMediaObjects(gridItems);
            selectedItems.remove(position);
            pageAdapter.setMediaObjects(selectedItems);

            invalidateOptionsMenu();
        }

        // Clamps the page into range after a removal; deleting the last of 5 items while on page 4
        // moves currentPage to 3.
        if (currentPage >= selectedItems.size()) {
            currentPage = selectedItems.size() - 1;
        }
        if (ConfigUtils.isVideoCompressionEnabled()) {
            // isPhoto still reflects the item shown before the deletion, since it is not
            // recomputed here.
            if (!isPhoto) {
                compressCheckBox.setChecked(selectedItems.get(currentPage).getIsVideoCompress());
            }
            captionInput.setText(selectedItems.get(currentPage).getCaption());
        }
    }

    @Override
    public void onChildClick(int position, View childView, MultiMediaEditAdapter.PageObject pageObject) {
        int id = childView.getId();

        // While requested and reported zoom states differ, a click could start a second zoom
        // change, so it is ignored.
        if (zoomState != lastZoomState) {
            // Ignore clicks while a zoom transition is still pending
            return;
        }

        // A tap on the page or image only acts when zoomed out, and restores normal zoom on the
        // tapped position.
        if (id == R.id.pager_item || id == R.id.pager_item_image) {
            if (zoomState) {
                setZoomMode(false, position);
            }
        } else if (id == R.id.pager_item_btn_playvideo) {
            String filePath = pageObject.mediaObject.getPath();
            if (!TextUtils.isEmpty(filePath)) {
                // Video playback goes to an external app via the file path with an mp4 MIME type;
                // an item without a path does nothing.
                NavigationHelper.openFile(this, new File(filePath), "video/mp4");
            }
        }
    }

    @Override
    public void onPageInstantiated(int position, View view) {
        ImageViewTouch image = (ImageViewTouch) view.findViewById(R.id.pager_item_image);
        image.setOnOverZoomListener(this);
        // Pages can be instantiated again as the user swipes back and forth, so the list check
        // avoids registering the same view twice.
        if(!touchViews.contains(image)) {
            touchViews.add(image);
        }
        // The first instantiated page becomes the current image when no page has been selected
        // yet.
        if (currentImageView == null) {
            currentImageView = image;
        }
    }

    @Override
    public void onOverZoom(boolean overZoom) {
        // Only the start of an over-zoom switches to zoom mode; position -1 makes setZoomMode zoom
        // the pager without focusing a page.
        if (overZoom) {
            this.setZoomMode(true, -1);
        }
    }

    @Override
    public void onZoomComplete(float initialZoom, float finalZoom) {
        Log.debug(TAG, String.format(Locale.US, "onZoomComplete initialZoom=%f, finalZoom=%f", initialZoom, finalZoom));

        // The zoom counts as zoomed out when it ended smaller than it started; for example 1.0 to
        // 0.5 sets zoomState true.
        zoomState = initialZoom > finalZoom;

        // A result that does not match the requested mode is logged and adopted, so the two flags
        // agree again and touches are no longer cancelled.
        if (zoomState != lastZoomState) {
            /* Unexpected result */
            Log.wtf(TAG, "shizzz");
            lastZoomState = zoomState;
        }

        // Page touch listeners stay off while zoomed out so gestures go to the pager instead.
        pageAdapter.setTouchListenersEnabled(!zoomState);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (zoomState != lastZoomState) {
            // We're in a transition. Cancel this dispatch.
            Log.debug(TAG, "cancelling the dispatch. We're currently in a zoom transition");
            // A copy of the event marked ACTION_CANCEL is dispatched so child views drop any
            // gesture in progress; the copy is recycled after use.
            MotionEvent event = MotionEvent.obtain(ev);
            event.setAction(MotionEvent.ACTION_CANCEL);
            boolean handled = super.dispatchTouchEvent(event);
            event.recycle();
            return handled;
        }

        return super.dispatchTouchEvent(ev);
    }

    private void setZoomMode(boolean state, int position) {
        // Recording the requested state first opens the transition window that dispatchTouchEvent
        // and onChildClick check, until onZoomComplete sets zoomState to match.
        lastZoomState = state;
        for (ImageViewTouch view : touchViews) {
            view.setTouchListenersEnabled(!state);
        }
        // A negative position zooms the pager as a whole; otherwise the pager zooms and focuses
        // the given page.
        if (position < 0) {
            pager.performZoom(state);
        } else {
            pager.performZoomAndFocus(state, position);
        }
    }
}
