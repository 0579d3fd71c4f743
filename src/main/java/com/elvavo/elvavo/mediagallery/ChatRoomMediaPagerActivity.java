/*
 * Shows one chat room's media messages as a swipeable, zoomable pager with sharing, deletion,
 * video playback and a link to the grid view. A loader supplies a cursor of the room's media rows,
 * and the activity turns it into the adapter's message list. It also uses the cursor directly for
 * the counter text and the action bar subtitle, which is why mFocusedPage must stay a valid cursor
 * position. Zooming between single-page and zoomed-out views is tracked by two direction flags.
 * Touches and clicks are held back whenever those flags disagree. Videos that are not on disk are
 * fetched through ElvavoMediaUtil, and pendingLaunchMode decides whether the finished fetch plays
 * or shares them.
 */
package com.elvavo.elvavo.mediagallery;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvavo.Log;
import com.elvavo.chat.ElvavoChatRoom;
import com.elvavo.chat.ElvavoMessage;
import com.elvavo.chat.message.IM800Message;
import com.elvavo.database.DBChatMessageView;
import com.elvavo.filetransfer.M800MessageFileManager;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.call.helper.CallHelper;
import com.elvavo.elvavo.dialog.ElvavoDialogFactory;
import com.elvavo.elvavo.im.emoticon.EmojiImageGetter;
import com.elvavo.elvavo.im.emoticon.ElvavoEmoticonUtils;
import com.elvavo.elvavo.utils.DateUtil;
import com.elvavo.elvavo.utils.FileProvider;
import com.elvavo.elvavo.utils.ElvavoImageUtil;
import com.elvavo.elvavo.utils.ElvavoMediaUtil;
import com.elvavo.elvavo.utils.analytics.GoogleAnalyticsEventCatagories;
import com.elvavo.elvavo.utils.analytics.GoogleAnalyticsManager;
import com.elvavo.elvavo.utils.analytics.trackedclasses.TrackedFragmentActivity;
import com.elvavo.elvavo.utils.cache.MediaCache;
import com.elvavo.elvavo.widget.ImageViewTouch;
import com.elvavo.elvavo.widget.ZoomableViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import rx.subscriptions.CompositeSubscription;

/**
 * Acts as loader host, click target, adapter listener, media-fetch callback and zoom listener at
 * once, so all these callbacks share the focus, zoom and pending-launch fields below.
 */
public class ChatRoomMediaPagerActivity extends TrackedFragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>,
        View.OnClickListener,
        ChatRoomMediaPagerAdapter.OnAdapterChildClickListener,
        ChatRoomMediaPagerAdapter.OnPageInstantiatedListener,
        ElvavoMediaUtil.MediaUtilGetEmbeddedDataCallback,
        ZoomableViewPager.OnZoomListener,
        ImageViewTouch.OnOverZoomListener{
    private static final String DEBUG_TAG = ChatRoomMediaPagerActivity.class.getSimpleName();

    /**
     * Bundle key under which the focused message id, not the page index, survives recreation, so
     * the same message is found again even if rows moved.
     */
    private static final String SIS_CURRENT_FOCUSED_MESSAGE = "SIS_CURRENT_FOCUSED_MESSAGE";

    private ZoomableViewPager mZoomableViewPager;
    private Cursor mCursor;
    /**
     * Index of the page shown, kept equal to a cursor row; it drops to -1 when the cursor is
     * empty, which makes updateActionBar close the activity.
     */
    private int mFocusedPage = 0;
    /**
     * Id of the message on the focused page; onSaveInstanceState stores it and onLoadFinished sets
     * it from the cursor.
     */
    private String mFocusedMessageId = null;
    private ChatRoomMediaPagerAdapter mAdapter = null;
    private final CompositeSubscription mSubscriptions = new CompositeSubscription();

    private ScaleGestureDetector mScaleDetector;

    /**
     * Zoom state last requested through zoomViewPager or synced on completion; true means the
     * pager is zoomed out.
     */
    private boolean mZoomTowardsDirection = false;
    /**
     * Zoom state last reached, set in onZoomComplete; while it differs from mZoomTowardsDirection
     * a zoom is running and input is cancelled or ignored.
     */
    private boolean mCurrentZoomDirection = false;
    private ImageViewTouch mCurrentImageView;
    /**
     * Every ImageViewTouch the adapter has created, so zoomViewPager can switch all their touch
     * listeners together.
     */
    private List<ImageViewTouch> mImageViewTouchCollection = new ArrayList<>();

    private String mRoomName;
    private String mChatRoomId;
    /**
     * Message id to focus on the first load; onLoadFinished clears it after its one use, so later
     * reloads keep mFocusedPage.
     */
    private String mInitializeToThisMessageId;
    private TextView mTvImageNum;
    private MenuItem mShareMenuItem;
    private ImageView mBtnLeft, mBtnRight;

    /**
     * What to do with a video once an asynchronous fetch finishes; only one fetch intent is
     * remembered at a time.
     */
    private final int LAUNCH_NOTHING    = 0;
    private final int LAUNCH_PLAY_MEDIA = 1;
    private final int LAUNCH_SHARE_MEDIA= 2;
    /**
     * Reset to LAUNCH_NOTHING on page change, fetch completion and fetch failure, so a late fetch
     * does not launch anything for a page the user left.
     */
    private int pendingLaunchMode = LAUNCH_NOTHING;

    /**
     * Menu item id for the share action, checked in onOptionsItemSelected.
     */
    private final int SHARE_MENU_ITEM_RESID = 1110;

    /**
     * Created in onCreate, so posted runnables run on the main thread even when fetch callbacks
     * arrive on another thread.
     */
    protected Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(DEBUG_TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // Empties the shared media cache's RAM store before this gallery begins loading its pages.
        MediaCache.getSharedMediaCache().clearRAM();
        mScaleDetector = new ScaleGestureDetector(this, new ScaleListener());

        setContentView(R.layout.mediagallery_pager);

        Bundle b = this.getIntent().getExtras();

        if(b != null) {
            mRoomName = b.getString("roomName");
            mChatRoomId = b.getString("roomId");
        }

        // A saved focused message takes precedence over the "messageId" extra, so after a rotation
        // the user stays on the page they swiped to rather than the one they opened.
        if(savedInstanceState != null && savedInstanceState.getString(SIS_CURRENT_FOCUSED_MESSAGE) != null) {
            mInitializeToThisMessageId = savedInstanceState.getString(SIS_CURRENT_FOCUSED_MESSAGE);
        }
        else if(b != null) {
            mInitializeToThisMessageId = b.getString("messageId");
        }
        else {
            Log.v("mInitializeToThisMessageId cannot be initialized.");
            mInitializeToThisMessageId = null;
        }

        mHandler = new Handler();

        initUI();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(false);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.bar_icon_back);

        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(ElvavoEmoticonUtils.toSpannable(mRoomName, new EmojiImageGetter(16, this)));

        // The share item starts hidden; updateActionBar shows it only once the cursor has a valid
        // row for the focused page.
        mShareMenuItem = menu.add(Menu.NONE, SHARE_MENU_ITEM_RESID, Menu.NONE, R.string.default_maaiime_share);
        mShareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        mShareMenuItem.setIcon(R.drawable.btn_share);
        mShareMenuItem.setVisible(false);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        ActionBar actionBar = getSupportActionBar();

        // Runs after every invalidateOptionsMenu call, so the subtitle follows page changes and
        // reloads.
        updateActionBar(actionBar, mFocusedPage);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(DEBUG_TAG, "onOptionsItemSelected");

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;

            case SHARE_MENU_ITEM_RESID:
                GoogleAnalyticsManager.getGoogleAnalyticsManager(this)
                        .sendEvent(
                                GoogleAnalyticsEventCatagories.Share.SingleEvents.ShareOptionPressed,
                                1L);

                // The adapter may not have built the focused page yet, in which case there is
                // nothing to share.
                ChatRoomMediaPagerAdapter.PageObject pageObject = mAdapter.getPageObject(mFocusedPage);
                if(pageObject == null) {
                    Log.e("The child View is not yet populated. Doing nothing!");
                    return true;
                }

                ElvavoMessage message = ElvavoMessage.fromObject(pageObject.message);
                // Videos may need a download first. If fetchEmbeddedMedia returns null, the share
                // happens later in onMediaFetchComplete with LAUNCH_SHARE_MEDIA pending.
                if(IM800Message.MessageContentType.video.equals(message.getContentType())) {
                    if(doesEmbeddedMediaExist(message)) {
                        Uri mediaUri = fetchEmbeddedMedia(LAUNCH_SHARE_MEDIA, pageObject);
                        if(mediaUri != null) {
                            launchShareVideo(mediaUri);
                        }
                        else {
                            Log.wtf(DEBUG_TAG, "But you told us the media EXISTED!");
                        }
                    }
                    else {
                        //file no longer exists, need to download again
                        pageObject.progressBar.setVisibility(View.VISIBLE);
                        fetchEmbeddedMedia(LAUNCH_SHARE_MEDIA, pageObject);
                    }
                }
                else if(IM800Message.MessageContentType.image.equals(message.getContentType())) {
                    // Images are shared without a download. The code tries the message's stored
                    // local path first, then the image cache file for the media URL.
                    Uri mediaUri = null;
                            final String imageFileUrl = message.getLocalPathForMedia();
                            if (imageFileUrl != null) {
                                mediaUri = FileProvider.getContentUriForFile(Uri.parse(imageFileUrl), FileProvider.MediaType.image);
                            }
                            if (mediaUri == null) {
                                String mediaUrl = message.getEmbeddedFile().getUrl();
                                String cacheFilePath = ElvavoImageUtil.getSharedUtilInstance().getCachePathForUrl(mediaUrl);
                                File cacheFile = new File(cacheFilePath);
                                // A cache hit is saved back as the message's local path, so the
                                // next share skips the cache lookup.
                                if (cacheFile.exists()) {
                                    mediaUri = FileProvider.getContentUriForFile(Uri.fromFile(cacheFile), FileProvider.MediaType.image);
                                    message.setLocalPathForMedia(mediaUri.toString());
                                }
                                else{
                                    message.setLocalPathForMedia("");
                                }
                            }
                            // The content uri gets read permission granted before being sent with
                            // ACTION_SEND through a chooser; if no file was found, nothing is
                            // shared.
                            if (mediaUri != null) {
                                FileProvider.grantAccessPermission(mediaUri);
                                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                                sharingIntent.setType("image/jpeg");
                                sharingIntent.putExtra(Intent.EXTRA_STREAM, mediaUri);
                                startActivity(Intent.createChooser(sharingIntent, getString(R.string.SHARE_IMAGE_INTENT)));
                            }else{
                                Log.e(DEBUG_TAG,"cant find file for this image");
                            }
                }

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        Log.d(DEBUG_TAG, "onResume");
        super.onResume();

        //Init loader
        this.getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(DEBUG_TAG, "onPause");

        //The loader is not needed anymore once paused.
        this.getSupportLoaderManager().destroyLoader(0);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.d(DEBUG_TAG, "onSaveInstanceState. Current Focused Page " + mFocusedPage);
        Log.d(DEBUG_TAG, "onSaveInstanceState. Current Focused Message ID " + mFocusedMessageId);
        // The message id is saved instead of mFocusedPage, because a page index could point at a
        // different message after deletions or new media.
        outState.putString(SIS_CURRENT_FOCUSED_MESSAGE, mFocusedMessageId);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        Log.d(DEBUG_TAG, "onDestroy");

        //Removing listeners
        mZoomableViewPager.setAdapter(null);
        mZoomableViewPager.setOnZoomListener(null);
        mCursor = null;
        // Unsubscribes everything the adapter registered in the shared CompositeSubscription,
        // ending its pending work with the activity.
        mSubscriptions.unsubscribe();

        super.onDestroy();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.d(DEBUG_TAG, "onCreateLoader");
        // The loader is keyed by mChatRoomId from the intent extras; id 0 is also used by
        // initLoader, destroyLoader and restartLoader.
        return new ChatRoomMediaCursorWorker(this, mChatRoomId);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        Log.d(DEBUG_TAG, "onLoadFinished");
        mCursor = data;

        int msgIdColIndex = data.getColumnIndex("messageId");

        // Walks the cursor until the wanted id matches. If no row matches, the cursor ends after
        // the last row: with 5 rows, position becomes 5 and the check below corrects it.
        if(mInitializeToThisMessageId != null) { //Default is set on initialization to 0
            data.moveToFirst();
            String cursorMsgId = null;
            while(!data.isAfterLast()) {
                cursorMsgId = data.getString(msgIdColIndex);
                if (mInitializeToThisMessageId.equals(cursorMsgId)) {
                    break;
                }
                data.moveToNext();
            }

            // The cursor's position after the search is the page index of the found message.
            mFocusedPage = mCursor.getPosition();
            mFocusedMessageId = cursorMsgId;
            mInitializeToThisMessageId = null;
        }

        // Clamps the focus after rows disappear. For example, with focus 3 and 3 rows left, focus
        // becomes 2 and takes that row's id; with 0 rows it becomes -1 and the id null.
        if(mFocusedPage >= mCursor.getCount()) {
            //This part is executed when the previously displayed page is deleted probably
            mFocusedPage = mCursor.getCount() - 1;

            if(mCursor.moveToLast()) {
                mFocusedMessageId = mCursor.getString(msgIdColIndex);
            }
            else {
                mFocusedMessageId = null; //There's actually nothing to focus on!
            }
        }

        // The adapter gets a fresh message list on each load, then the pager is moved back to the
        // focused page.
        if(mAdapter != null) {
            mAdapter.setMessages(toMessageViews(data));
            mZoomableViewPager.setCurrentItem(mFocusedPage);
            mZoomableViewPager.requestLayout();
        }

        //Need to call to refresh menu items.
        invalidateOptionsMenu();
        // Counter and arrow buttons depend on the new count, for example "3 / 3" with the right
        // arrow hidden when focus is 2.
        updateDisplayedMessage(mFocusedPage);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Log.d(DEBUG_TAG, "onLoaderReset");

        if(mAdapter != null) {
            // The old cursor is no longer usable, so the pager is emptied.
            mAdapter.setMessages(new ArrayList<DBChatMessageView>());
        }
    }

    /**
     * The rows of the media cursor as the message list the pager adapter shows.
     */
    private static List<DBChatMessageView> toMessageViews(Cursor cursor) {
        List<DBChatMessageView> views = new ArrayList<>();
        // A null or empty cursor gives an empty list. This leaves the cursor after its last row,
        // so readers such as updateActionBar must position it themselves.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                views.add(DBChatMessageView.fromCursor(cursor));
            } while (cursor.moveToNext());
        }
        return views;
    }

    @Override
    public void onClick(View v) {
        Log.d(DEBUG_TAG, "onClick");

        int id = v.getId();

        if(id == R.id.btn_gridview) {
            launchMediaGridActivity();
        } else if (id == R.id.btn_delete_image) {
            // The page object supplies the message to delete.
            ChatRoomMediaPagerAdapter.PageObject pageObject = mAdapter.getPageObject(mFocusedPage);
            if(pageObject == null) {
                Log.e("The child View is not yet populated. Doing nothing!");
                return;
            }

            final ElvavoMessage message = ElvavoMessage.fromObject(pageObject.message);

            // Deletion only happens after the user confirms in the dialog.
            final AlertDialog.Builder dialog = ElvavoDialogFactory.createIconTextDialogBuilder(this, getString(R.string.media), getResources().getString(R.string.DELETE_IMAGE), 0);

            dialog.setPositiveButton(getResources().getString(R.string.ALERT_POPUP_OK), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //Delete this message
                    ElvavoChatRoom chatRoom = ElvavoChatRoom.getChatRoom(message.getData().getRoomId());
                    if(chatRoom != null) {
                        // The message is removed through its chat room; if the room cannot be
                        // found, nothing is deleted but the loader still reloads.
                        chatRoom.removeMessageToDB(message);
                    }

                    //Current Loader is on 0 and of the same implementation.
                    getSupportLoaderManager().restartLoader(0, null, ChatRoomMediaPagerActivity.this);
                }
            })
                    .setNegativeButton(getResources().getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create().show();
        } else if (id == R.id.btn_left) {
            previousPage();
        } else if (id == R.id.btn_right) {
            nextPage();
        }
    }

    /**
     * Opens the grid of the same room, passing the same roomId and roomName extras this activity
     * reads.
     */
    private void launchMediaGridActivity() {
        Intent intent = new Intent(this, ChatRoomMediaGridActivity.class);
        Bundle b = new Bundle();
        b.putString("roomId", mChatRoomId);
        b.putString("roomName", mRoomName);
        intent.putExtras(b);

        //If opened on top of this, we dont want that.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private boolean doesEmbeddedMediaExist(ElvavoMessage chatMessage) {
        return ElvavoMediaUtil.getSharedUtilInstance().doesEmbeddedDataExist(chatMessage);
    }

    /**
     * Returns the local media uri if the file exists; otherwise remembers the launch mode,
     * starts fetching the embedded media and returns null.
     */
    private Uri fetchEmbeddedMedia(int fetchLaunchMode, ChatRoomMediaPagerAdapter.PageObject pageObject) {
        Uri localUri = null;

        // First check whether it exists in local storage
        String videoPath = ElvavoMessage.fromObject(pageObject.message).getLocalPathForMedia();
        // A null path or a missing file falls through to a fresh fetch.
        if(videoPath != null){
            File videoFile = new File(videoPath);
            if(videoFile.exists()){
                return Uri.parse(videoPath);
            }
        }

        // If not exist in local storage remember what to do once it is fetched
        switch (fetchLaunchMode) {
            case LAUNCH_NOTHING: {
                pendingLaunchMode = LAUNCH_NOTHING;
                break;
            }
            case LAUNCH_PLAY_MEDIA: {
                pendingLaunchMode = LAUNCH_PLAY_MEDIA;
                break;
            }
            case LAUNCH_SHARE_MEDIA: {
                pendingLaunchMode = LAUNCH_SHARE_MEDIA;
                break;
            }
        }
        // The page object is passed as the fetch tag and comes back as the object argument of
        // onMediaFetchComplete or onMediaFetchFailure, where its progress bar is hidden.
        ElvavoMediaUtil.getSharedUtilInstance().getMessageEmbeddedData(ElvavoMessage.fromObject(pageObject.message), this, pageObject, null);
        return localUri;
    }

    @Override
    public void onChildClick(View view, ChatRoomMediaPagerAdapter.PageObject pageObject) {

        int idViewClicked = view.getId();
        // Clicks are dropped while a zoom animation is still running.
        if(mCurrentZoomDirection != mZoomTowardsDirection) {
            return;
        }
        //only accept certain views
        if (idViewClicked == R.id.iv_media  && mCurrentZoomDirection) {  // zoom in only when clicked on picture
            zoomViewPager(!mCurrentZoomDirection, pageObject.getPosition());
        }
        else if(idViewClicked == R.id.media_control_button) {
            // Video playback is refused during an active call; a dialog explains why.
            if(CallHelper.isCallInProgress()){
                ElvavoDialogFactory.createTextDialogBuilder(ChatRoomMediaPagerActivity.this, "", getString(R.string.CALL_ACTIVE_RESTRICTION)).show();
                return;
            }
            // When the media exists, fetchEmbeddedMedia returns the local uri at once. Otherwise
            // the spinner shows and playback waits for onMediaFetchComplete.
            if(doesEmbeddedMediaExist(ElvavoMessage.fromObject(pageObject.message))) {
                Uri mediaUri = fetchEmbeddedMedia(LAUNCH_NOTHING, pageObject);
                if(mediaUri != null) {
                    launchViewMediaActivity(mediaUri);
                }
                else {
                    Log.wtf(DEBUG_TAG, "");
                }
            }
            else {
                //file no longer exists, need to download again
                pageObject.progressBar.setVisibility(View.VISIBLE);
                fetchEmbeddedMedia(LAUNCH_PLAY_MEDIA, pageObject);
            }
        }
    }

    private void launchShareVideo(Uri mediaUri) {
        // The file uri is wrapped as a video content uri with read permission, so the receiving
        // app can open it.
        Uri contentUri = FileProvider.getContentUriForFile(mediaUri, FileProvider.MediaType.video);
        FileProvider.grantAccessPermission(contentUri);

        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("video/mp4");
        sharingIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
        startActivity(Intent.createChooser(sharingIntent, getString(R.string.SHARE_VIDEO_INTENT)));
    }

    /**
     * Devices listed in NonContentProviderDevice get the plain file uri as data,
     * all others get a content uri from FileProvider.
     */
    private void launchViewMediaActivity(Uri file) {
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
        boolean isContent = true;

        // Both model and brand must match an entry, compared in lower case; for example, model
        // "S4700" with brand "Smart" matches Smart_S4700.
        for (NonContentProviderDevice nonContentProviderDevice : NonContentProviderDevice.values()) {
            if (Build.MODEL.toLowerCase().equals(nonContentProviderDevice.model) &&
                    Build.BRAND.toLowerCase().equals(nonContentProviderDevice.brand))
            {
                isContent = false;
                break;
            }
        }
        // Most devices get a FileProvider content uri with granted permission; listed devices get
        // the raw file uri.
        if (isContent) {
            Uri uri = FileProvider.getContentUriForFile(file, FileProvider.MediaType.video);

            FileProvider.grantAccessPermission(uri);
            intent.setDataAndType(uri, "video/mp4");
            Log.i(DEBUG_TAG, "launchViewMediaActivity " + uri);
        } else {
            intent.setDataAndType(file, "video/mp4");
            Log.i(DEBUG_TAG, "launchViewMediaActivity " + file);
        }
        // If no app handles ACTION_VIEW for video/mp4, a reminder dialog is shown instead of
        // crashing.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            AlertDialog.Builder needVideoPlayer = ElvavoDialogFactory.createTextDialogBuilder(this, getResources().getString(R.string.reminder), getResources().getString(R.string.NO_VIDEO_PLAYER));
            if (needVideoPlayer != null) {
                needVideoPlayer.show();
            }
        }
    }

    @Override
    public void onPageInstantiated(ChatRoomMediaPagerAdapter.PageObject pageObject) {
        // Each new page's image view reports over-zoom here, so pinching out past minimum zooms
        // the whole pager out.
        ImageViewTouch imageViewTouch = pageObject.image;
        imageViewTouch.setOnOverZoomListener(this);
        // Pages can be built more than once, so the list only adds views it does not already hold.
        if (!mImageViewTouchCollection.contains(imageViewTouch))
        {
            mImageViewTouchCollection.add(imageViewTouch);
        }

        // The first instantiated page becomes the current image until onPageSelected replaces it.
        if (mCurrentImageView == null) {
            mCurrentImageView = imageViewTouch;
        }
    }

    @Override
    public void onOverZoom(boolean atMin) {
        // Only hitting the minimum scale triggers pager zoom-out, with -1 meaning no page to
        // focus.
        if (atMin) zoomViewPager(true, -1);
    }

    @Override
    public void onZoomComplete(float oldZoom, float newZoom) {
        Log.d(DEBUG_TAG, String.format("onZoomComplete initialZoom=%f, finalZoom=%f", oldZoom, newZoom));

        // True when the zoom shrank, matching the zoomed-out meaning of mZoomTowardsDirection.
        mCurrentZoomDirection = oldZoom > newZoom;
        if (mCurrentZoomDirection != mZoomTowardsDirection) {
            Log.wtf(DEBUG_TAG, "shizzz");
            mZoomTowardsDirection = mCurrentZoomDirection;
        }
        // Adapter touch handling is on only when the pager is not zoomed out.
        mAdapter.setTouchListenersEnabled(!mCurrentZoomDirection);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While a zoom is in progress, every touch is delivered as ACTION_CANCEL, so gestures
        // cannot start mid-animation. The copy is recycled after dispatch.
        if (mCurrentZoomDirection != mZoomTowardsDirection) {
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            boolean handled = super.dispatchTouchEvent(cancel);
            cancel.recycle();
            return handled;
        }
        else {
            return super.dispatchTouchEvent(ev);
        }
    }

    /**
     * Called from onCreate after setContentView, so every view lookup here needs the
     * mediagallery_pager layout. Afterwards mAdapter is the adapter that onLoadFinished fills.
     */
    private void initUI() {
        mTvImageNum = (TextView) findViewById(R.id.tv_imageNum);

        mZoomableViewPager = (ZoomableViewPager) findViewById(R.id.pager);
        mZoomableViewPager.setOnPageChangeListener(new MSimpleOnPageChangeListener());
        mZoomableViewPager.setOnZoomListener(this);

        ImageView gridBtn = (ImageView) findViewById(R.id.btn_gridview);
        gridBtn.setOnClickListener(this);

        ImageView deleteBtn = (ImageView) findViewById(R.id.btn_delete_image);
        deleteBtn.setOnClickListener(this);

        mBtnLeft = (ImageView) findViewById(R.id.btn_left);
        mBtnLeft.setOnClickListener(this);

        mBtnRight = (ImageView) findViewById(R.id.btn_right);
        mBtnRight.setOnClickListener(this);

        // The adapter shares mSubscriptions, which onDestroy unsubscribes.
        mAdapter = new ChatRoomMediaPagerAdapter(this, M800MessageFileManager.getInstance(), mSubscriptions);
        mAdapter.setPageInstantiatedListener(this);
        mAdapter.setChildClickListener(this);
        mZoomableViewPager.setAdapter(mAdapter);
    }

    private void updateActionBar(ActionBar actionBar, int position) {
        // Without a live cursor, the subtitle and share item stay as they are.
        if(mCursor == null || mCursor.isClosed()) {
            return;
        }

        //Move to set position
        if (position == -1) {
            finish();
        } else {
            // The cursor must be moved explicitly, because loading left it after the last row.
            mCursor.moveToPosition(position);
            ElvavoMessage message = ElvavoMessage.fromCurrentCursor(mCursor);
            long msTime = message.getData().getDate();
            Calendar date = Calendar.getInstance();
            date.setTimeInMillis(msTime);
            String subtitle;
            // Outgoing messages show "You" plus the relative date; incoming ones show the sender's
            // display name instead.
            if (message.getData().getDirection() == IM800Message.MessageDirection.OUTGOING) {
                subtitle = getString(R.string.YOU) +
                        " - " +
                        DateUtil.formatRelativeDate(date.getTimeInMillis(), this);
            } else {
                String userId = message.getSender().getDisplayName();
                subtitle = userId + " - " + DateUtil.formatRelativeDate(date.getTimeInMillis(), this);
            }

            actionBar.setSubtitle(subtitle);
            // The share item becomes visible only once a real row backs the focused page.
            mShareMenuItem.setVisible(true);
        }
    }

    private void updateDisplayedMessage(int position) {
        // The counter is one-based, for example position 0 of 4 rows reads "1 / 4".
        mTvImageNum.setText((position + 1) + " / " + mCursor.getCount());
        // The left arrow is hidden on the first page and the right arrow on the last, so the
        // buttons never ask for a page outside the cursor.
        if(position == 0){
            mBtnLeft.setVisibility(View.INVISIBLE);
        }else{
            mBtnLeft.setVisibility(View.VISIBLE);
        }

        if(position == mCursor.getCount() - 1){
            mBtnRight.setVisibility(View.INVISIBLE);
        }else{
            mBtnRight.setVisibility(View.VISIBLE);
        }
    }

    private void previousPage(){
        // The page is changed with a smooth scroll; onPageSelected then updates mFocusedPage and
        // the counter.
        int previousPageNumber = mFocusedPage - 1;
        mZoomableViewPager.setCurrentItem(previousPageNumber,true);
    }

    private void nextPage(){
        mZoomableViewPager.getAdapter().getCount();
        int nextPageNumber = mFocusedPage + 1;
        mZoomableViewPager.setCurrentItem(nextPageNumber,true);
    }

    /**
     * Zooms the whole pager toward targetZoom (true means out) around a page index; a negative
     * index zooms without focusing a page.
     */
    private void zoomViewPager(boolean targetZoom, int currentPagerLocationInAdapter) {
        if (Build.VERSION.SDK_INT < 11)
        {
            Log.d(DEBUG_TAG, "zoom only available from api level 11");
            return;
        }
        // The request is recorded before the animation, so the flags differ until onZoomComplete,
        // and dispatchTouchEvent cancels touches meanwhile.
        mZoomTowardsDirection = targetZoom;
        for (ImageViewTouch imageView: mImageViewTouchCollection) {
            imageView.setTouchListenersEnabled(!targetZoom);
        }

        // Negative means no target page, as from onOverZoom's -1.
        if (currentPagerLocationInAdapter < 0) {
            mZoomableViewPager.performZoom(targetZoom);
        } else {
            mZoomableViewPager.performZoomAndFocus(targetZoom, currentPagerLocationInAdapter);
        }
    }

    /**
     * Same as the index version, but focuses on pager coordinates; either coordinate below zero
     * means a plain zoom.
     */
    private void zoomViewPager(boolean targetZoom, int xInPager, int yInPager) {
        if (Build.VERSION.SDK_INT < 11)
        {
            Log.d(DEBUG_TAG, "zoom only available from api level 11");
            return;
        }

        mZoomTowardsDirection = targetZoom;
        for (ImageViewTouch imageView: mImageViewTouchCollection) {
            imageView.setTouchListenersEnabled(!targetZoom);
        }

        // The coordinates come from a rounded pinch focus point in ScaleListener.
        if (xInPager < 0 || yInPager < 0) {
            mZoomableViewPager.performZoom(targetZoom);
        }
        else {
            mZoomableViewPager.performZoomAndFocus(targetZoom, xInPager, yInPager);
        }
    }

    /**
     * ZoomableViewPager.SimpleOnPageChangeListener
     */
    private class MSimpleOnPageChangeListener extends  ZoomableViewPager.SimpleOnPageChangeListener {
        @Override
        public void onPageSelected(int position) {
            // Leaving a page abandons any play or share that was waiting for a fetch on the old
            // page.
            pendingLaunchMode = LAUNCH_NOTHING;

            ChatRoomMediaPagerAdapter.PageObject pageObject = mAdapter.getPageObject(position);
            // The page view may not exist yet, in which case only the index and counter are
            // updated.
            if(pageObject != null) {
                View pageView = pageObject.pageView;
                if(pageView != null) {
                    mCurrentImageView = pageObject.image;
                    mFocusedMessageId = pageObject.message.getMessageId();
                }
            }
            mFocusedPage = position;
            updateDisplayedMessage(mFocusedPage);
            invalidateOptionsMenu();
        }
    };

    /**
     * ScaleListener
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        /**
         * Largest scale factor seen by onScale, compared in absolute value.
         */
        private float mMaxScaleFactor = 0;

        private ScaleListener(){

        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return true;
        }

        /**
         * Keeps the largest scale factor reported during the gesture.
         */
        public boolean onScale(ScaleGestureDetector detector) {
            float sf = detector.getScaleFactor();
            if(Math.abs(sf) > Math.abs(mMaxScaleFactor)) {
                mMaxScaleFactor = sf;
            }

            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // A pinch that reached more than 1.1 times zooms the pager in, focused on the pinch
            // point rounded to whole pixels.
            if (mMaxScaleFactor > 1.1f) {
                zoomViewPager(false, Math.round(detector.getFocusX()), Math.round(detector.getFocusY()));
            }
        }
    }

    @Override
    public void onMediaFetchComplete(final Uri mediaUri, String fetchedMessageId, final Object object) {
        Log.d(DEBUG_TAG, "onMediaFetchComplete: " + mediaUri);
        // Only acts when a play or share is pending and the fetch carried its page object as the
        // tag.
        if(!(pendingLaunchMode == LAUNCH_NOTHING || object == null)) {
            // Posting to mHandler moves the progress-bar change and activity launch onto the main
            // thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    ChatRoomMediaPagerAdapter.PageObject pageObject = (ChatRoomMediaPagerAdapter.PageObject) object;
                    pageObject.progressBar.setVisibility(View.GONE);

                    // The pending mode is read when the runnable runs, so a page change in between
                    // cancels the launch.
                    if(pendingLaunchMode == LAUNCH_PLAY_MEDIA) {
                        launchViewMediaActivity(mediaUri);
                    }
                    else if(pendingLaunchMode == LAUNCH_SHARE_MEDIA) {
                        launchShareVideo(mediaUri);
                    }
                    // Cleared after one use, so a second completion does nothing.
                    pendingLaunchMode = LAUNCH_NOTHING;
                }
            });
        }
    }

    @Override
    public void onMediaFetchFailure(String failedFetchMessageId, Object object) {
        Log.d(DEBUG_TAG, "onMediaFetchFailure " + failedFetchMessageId);
        final Object failedObject = object;
        // On the main thread, hides the spinner if the tag is a page object and drops the pending
        // launch.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if(failedObject instanceof ChatRoomMediaPagerAdapter.PageObject) {
                    ((ChatRoomMediaPagerAdapter.PageObject) failedObject).progressBar.setVisibility(View.GONE);
                }
                pendingLaunchMode = LAUNCH_NOTHING;
            }
        });
    }

    /**
     * Progress updates are received but not shown.
     */
    @Override
    public void onMediaFetchProgressUpdate(String currentFetchMessageId, Object tag, int currentProgressPercentage, int totalProgressPercentage) {

    }

    /**
     * Devices that receive plain file uris for video playback in launchViewMediaActivity; values
     * are lower case to match the lowered Build fields.
     */
    private enum NonContentProviderDevice {
        Smart_S4700("s4700", "smart")
        ;

        private final String model;
        private final String brand;

        /**
         * Takes the model first and the brand second, matching how launchViewMediaActivity
         * compares them.
         */
        NonContentProviderDevice(String model, String brand) {
            this.model = model;
            this.brand = brand;
        }
    }
}
