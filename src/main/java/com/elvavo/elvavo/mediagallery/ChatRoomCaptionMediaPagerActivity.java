/*
 * Full-screen pager over a chat room's image and video messages, opened with the room and an
 * optional message to focus. Each resume queries the room's media on an IO thread, keeps JPEG, PNG
 * and MP4 entries, and hands them to the pager adapter. The page on screen drives the toolbar
 * title, date subtitle and caption through invalidateOptionsMenu. Menu actions delete, share or
 * switch to the grid, and the media control button downloads only after a write-permission result
 * arrives by local broadcast. Two zoom flags coordinate pinch zooming between images and the
 * pager, cancelling touches while they disagree.
 */
package com.elvavo.elvavo.mediagallery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

import com.elvavo.Log;
import com.elvavo.chat.message.IM800Message;
import com.elvavo.chat.packet.element.EmbeddedFile;
import com.elvavo.chat.room.ElvavoChatType;
import com.elvavo.database.DBChatMessage;
import com.elvavo.database.DBChatMessageView;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.filetransfer.M800MessageFileManager;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.dialog.ElvavoDialogFactory;
import com.elvavo.elvavo.im.emoticon.EmojiImageGetter;
import com.elvavo.elvavo.im.emoticon.ElvavoEmoticonUtils;
import com.elvavo.elvavo.main.BaseActivity;
import com.elvavo.elvavo.mediagallery.ChatRoomMediaPagerAdapter.PageObject;
import com.elvavo.elvavo.utils.ContactUtils;
import com.elvavo.elvavo.utils.DateUtil;
import com.elvavo.elvavo.utils.NavigationHelper;
import com.elvavo.elvavo.utils.UiUtils;
import com.elvavo.elvavo.utils.permissions.PermissionRequestAction;
import com.elvavo.elvavo.widget.ImageViewTouch;
import com.elvavo.elvavo.widget.ZoomableViewPager;
import com.elvavo.elvavo.widget.animation.HeightMovingAnimator;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class ChatRoomCaptionMediaPagerActivity extends BaseActivity implements View.OnClickListener,
        ChatRoomMediaPagerAdapter.OnAdapterChildClickListener,
        ChatRoomMediaPagerAdapter.OnPageInstantiatedListener,
        ImageViewTouch.OnOverZoomListener, ZoomableViewPager.OnZoomListener {

    private final static String TAG = "ChatRoomCaptionMediaPagerActivity";

    private static final String SIS_CURRENT_FOCUSED_MESSAGE = "SIS_CURRENT_FOCUSED_MESSAGE";
    /**
     * Action that downloadReceiver is registered for; a permission result is only seen if it is
     * broadcast under this exact action, and its request code must equal
     * REQUEST_CODE_WRITE_EXTERNAL_FILE.
     */
    private static final String ACTION_BROADCAST_PERMISSION_RESULT = "com.elvavo.elvavo.broadcast.permission_result";
    private static final int REQUEST_CODE_WRITE_EXTERNAL_FILE = 304;

    private M800MessageFileManager fileManager;

    private ZoomableViewPager viewPager;
    private ChatRoomMediaPagerAdapter pagerAdapter;

    private HeightMovingAnimator heightAnimator;

    private CompositeSubscription subscriptions;

    /**
     * Id and index of the page on screen; onMessagesLoaded and the page-change listener keep them
     * in step, and updateActionBar, delete and share read the index.
     */
    private String currentMessageId;
    private int currentPosition;

    /**
     * Starts empty so onPrepareOptionsMenu skips updateActionBar until the first load delivers
     * results.
     */
    private List<DBChatMessageView> messages = new ArrayList<>();

    private TextView captionView;
    private Toolbar toolbar;

    /**
     * Message to jump to on the next load, from saved state or the intent; onMessagesLoaded clears
     * it after one use.
     */
    private String focusedMessageId;
    private String roomId;
    private ElvavoChatType roomType;
    private String roomName;

    /**
     * zoomedIn is set at once by setSwipeEnabled, overZoomed only when the pager reports
     * onZoomComplete; while the two differ, touches are cancelled and child clicks ignored.
     */
    private boolean zoomedIn = false;
    private boolean overZoomed = false;
    /**
     * Every image view the adapter has instantiated, so setSwipeEnabled can switch their touch
     * listeners together.
     */
    private List<ImageViewTouch> imageViews = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.debug(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // Lets the layout extend under the system bars, which is why initViews pads the toolbar by
        // the status bar height and the caption by the navigation bar height.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        setContentView(R.layout.captionmediagallery_pager);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            roomId = extras.getString("roomId");
            roomType = (ElvavoChatType) extras.getSerializable("type");
            roomName = extras.getString("roomName");
        }

        // A saved id wins over the intent's messageId, so recreation returns to the page last
        // viewed rather than the one first tapped.
        if (savedInstanceState != null && savedInstanceState.getString(SIS_CURRENT_FOCUSED_MESSAGE) != null) {
            focusedMessageId = savedInstanceState.getString(SIS_CURRENT_FOCUSED_MESSAGE);
        } else if (extras != null) {
            focusedMessageId = extras.getString("messageId");
        }

        fileManager = M800MessageFileManager.getInstance();
        subscriptions = new CompositeSubscription();

        // Registered here and unregistered in onDestroy, so permission results are received for
        // the whole life of the activity, including while it is paused.
        LocalBroadcastManager.getInstance(this).registerReceiver(this.downloadReceiver, new IntentFilter(ACTION_BROADCAST_PERMISSION_RESULT));

        initViews();
    }

    private void initViews() {

        toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setPadding(
                toolbar.getPaddingLeft(),
                toolbar.getPaddingTop() + UiUtils.getStatusBarHeight(this),
                toolbar.getPaddingRight(),
                toolbar.getPaddingBottom());
        setSupportActionBar(toolbar);

        viewPager = (ZoomableViewPager) findViewById(R.id.pager);
        viewPager.setOnPageChangeListener(new MSimpleOnPageChangeListener());
        viewPager.setOnZoomListener(this);

        pagerAdapter = new ChatRoomMediaPagerAdapter(this, fileManager, subscriptions);
        pagerAdapter.setPageInstantiatedListener(this);
        pagerAdapter.setChildClickListener(this);
        viewPager.setAdapter(pagerAdapter);

        captionView = (TextView) findViewById(R.id.tv_caption);
        captionView.setPadding(
                captionView.getPaddingLeft(),
                captionView.getPaddingTop(),
                captionView.getPaddingRight(),
                captionView.getPaddingBottom() + UiUtils.getNavigationBarHeight(this));
        captionView.setOnClickListener(this);

        heightAnimator = new HeightMovingAnimator(new AccelerateDecelerateInterpolator());

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        ActionBar ab = getSupportActionBar();
        ab.setDisplayShowCustomEnabled(false);
        ab.setDisplayShowHomeEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeAsUpIndicator(R.drawable.bar_icon_back);

        // Add delete button
        MenuItem delete = menu.add(Menu.NONE,
                1090, Menu.NONE,
                R.string.caption_media_delete);
        // Ids 1090 (delete), 1100 (grid) and 1110 (share) are matched by value in
        // onOptionsItemSelected, so both places must change together.
        delete.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        delete.setIcon(R.drawable.bar_btn_remove);
        delete.setVisible(true);

        // Add gallery button
        MenuItem toGrid = menu.add(Menu.NONE,
                1100, Menu.NONE,
                R.string.caption_media_gallery);
        toGrid.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        toGrid.setIcon(R.drawable.bar_icon_gallery);
        toGrid.setVisible(true);

        // Add share button
        MenuItem share = menu.add(Menu.NONE,
                1110, Menu.NONE,
                R.string.default_maaiime_share);
        share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        share.setIcon(R.drawable.bar_icon_share);
        share.setVisible(true);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Runs again after each invalidateOptionsMenu; the size check is needed because
        // updateActionBar indexes messages, which is empty until the first load.
        if (messages.size() > 0) {

            // Update ActionBar Title and Subtitle
            updateActionBar(getSupportActionBar(), currentPosition);

        }

        return true;
    }

    private void updateActionBar(ActionBar ab, int position) {

        // The position must be valid for messages; onMessagesLoaded clamps it after each reload,
        // so a shrinking list does not leave it past the end.
        DBChatMessage message = messages.get(position).getChatMessage();
        long date = message.getDate();

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(date);

        // Update title
        ab.setTitle(message.getDirection() == IM800Message.MessageDirection.OUTGOING
                ? getString(R.string.YOU)
                : ContactUtils.getDisplayNameByJid(message.getSenderId(), getString(R.string.ANONYMOUS)));

        // Update sub title
        ab.setSubtitle(DateUtil.formatDateTime(cal.getTime(), this));

        // Update caption
        String caption = message.getContent();
        // A null or empty caption hides the view rather than showing it empty.
        if (!TextUtils.isEmpty(caption)) {
            captionView.setVisibility(View.VISIBLE);
            captionView.setText(ElvavoEmoticonUtils.toSpannable(
                    caption, new EmojiImageGetter(23, this)));
        } else {
            captionView.setVisibility(View.GONE);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.debug(TAG, "onOptionsItemSelected");

        switch (item.getItemId()){
            case 1090:
                deleteCurrentMedia();
                break;
            case 1100:
                openGrid();
                break;
            case 1110:
                openCurrentFile();
                break;
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                break;
        }

        // Every branch falls through to the superclass, so its return value is what the framework
        // receives, the home item included.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        Log.debug(TAG, "onResume");
        super.onResume();

        // Reloading on every resume lets the pager reflect media deleted or added while it was in
        // the background, and an empty result finishes the activity.
        loadMessages();
    }

    @Override
    protected void onPause() {
        Log.debug(TAG, "onPause");
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.debug(TAG, "onSaveInstanceState. Current Focused Page " + currentPosition);
        Log.debug(TAG, "onSaveInstanceState. Current Focused Message ID " + currentMessageId);

        // The message ID is saved rather than the position, because the list may differ when it is
        // reloaded. It stays null until a page is identified; a recreated activity then starts at
        // the intent's messageId.
        outState.putString(SIS_CURRENT_FOCUSED_MESSAGE, currentMessageId);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        Log.debug(TAG, "onDestroy");

        // Detaching the adapter and zoom listener drops the pager's references to this activity
        // before it is destroyed.
        viewPager.setAdapter(null);
        viewPager.setOnZoomListener(null);

        // Unsubscribing stops any pending query or delete from delivering results to a destroyed
        // activity.
        subscriptions.unsubscribe();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.downloadReceiver);

        super.onDestroy();
    }

    private void loadMessages() {

        // The query and filter run on an IO scheduler and the result is observed on the main
        // thread, where views may be touched.
        Subscription subscription = Observable.fromCallable(new Callable<List<DBChatMessageView>>() {
            @Override
            public List<DBChatMessageView> call() throws Exception {
                return queryMediaMessages();
            }

            public List<DBChatMessageView> queryMediaMessages() {

                List<DBChatMessageView> messages = ManagedObjectFactory.ChatMessageView.listChatMessages(
                        roomId,
                        Integer.MAX_VALUE,
                        false,
                        new IM800Message.MessageContentType[]{IM800Message.MessageContentType.image,
                                IM800Message.MessageContentType.video});

                List<DBChatMessageView> filtered = new ArrayList<>();
                for (DBChatMessageView message : messages) {
                    EmbeddedFile file = message.getEmbeddedFile();
                    String mimeType = file != null ? file.getMimeType() : null;
                    // Keeps only messages whose embedded file type is image/jpeg, image/png or
                    // video/mp4, ignoring case; a message with no file or an empty type is
                    // dropped. The grid applies the same filter, so both screens list the same
                    // items.
                    if (!TextUtils.isEmpty(mimeType)
                            && (mimeType.equalsIgnoreCase("image/jpeg")
                            || mimeType.equalsIgnoreCase("image/png")
                            || mimeType.equalsIgnoreCase("video/mp4"))) {
                        filtered.add(message);
                    }
                }

                return filtered;

            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<List<DBChatMessageView>>() {
            @Override
            public void call(List<DBChatMessageView> messageViews) {
                showMessages(messageViews);
            }

            public void showMessages(List<DBChatMessageView> messageViews) {

                // Only a non-empty list reaches onMessagesLoaded, which relies on that to index
                // the list.
                if (messageViews.size() > 0) {

                    onMessagesLoaded(messageViews);

                } else {
                    // No more images in gallery, close activity
                    finish();
                }
            }
        });

        subscriptions.add(subscription);
    }

    private void onMessagesLoaded(List<DBChatMessageView> messageViews) {

        Log.debug(TAG, "onLoadFinished");

        messages = messageViews;

        // If the focused id is not in the list, currentPosition keeps its previous value, which is
        // 0 on the first load.
        if (focusedMessageId != null) {
            for (int i = 0; i < messageViews.size(); i++) {
                String id = messageViews.get(i).getChatMessage().getMessageId();
                if (focusedMessageId.equals(id)) {
                    currentPosition = i;
                    currentMessageId = id;
                    break;
                }
            }
            // Cleared so later reloads, such as after a delete, stay near the current page instead
            // of jumping back to the first focused message.
            focusedMessageId = null;
        }

        // Clamps after the list shrinks: viewing index 4 of 5 items and deleting it leaves 4
        // items, so the position becomes 3, the new last page.
        if (currentPosition >= messageViews.size()) {
            currentPosition = messageViews.size() - 1;
        }
        // Recomputed from the final position so the id saved in onSaveInstanceState matches the
        // page actually shown.
        currentMessageId = messageViews.get(currentPosition).getChatMessage().getMessageId();

        if (pagerAdapter != null) {
            pagerAdapter.setMessages(messageViews);
            viewPager.setCurrentItem(currentPosition);
            viewPager.requestLayout();
        }

        // Triggers onPrepareOptionsMenu, which refreshes the title, subtitle and caption for the
        // new position.
        invalidateOptionsMenu();
    }

    // Implements View.OnClickListener

    @Override
    public void onClick(View view) {
        Log.debug(TAG, "onClick");

        if (view.getId() == R.id.tv_caption)
            toggleCaption();
    }

    private void toggleCaption() {

        // The toolbar's enabled flag doubles as the shown or hidden state of both bars; it is
        // flipped after the animations start so the next tap reverses them.
        boolean enabled = toolbar.isEnabled();

        // Both views get the same flag and duration, with opposite direction arguments, -1 for the
        // toolbar and 1 for the caption, so they move as a pair.
        heightAnimator.animateTranslation(toolbar, enabled, -1, 200L);
        heightAnimator.animateTranslation(captionView, enabled, 1, 200L);
        toolbar.setEnabled(!enabled);

    }

    private void deleteCurrentMedia() {

        // Null when the adapter has no page object for the position, in which case no dialog is
        // shown.
        final PageObject pageObject = pagerAdapter.getPageObject(currentPosition);
        if (pageObject != null) {
            ElvavoDialogFactory.createIconTextDialogBuilder(this,
                    getString(R.string.media),
                    getString(R.string.DELETE_IMAGE),
                    0).setPositiveButton(getString(R.string.ALERT_POPUP_OK), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                    Subscription subscription = Observable.fromCallable(new Callable<Integer>() {
                        @Override
                        public Integer call() throws Exception {
                            return deleteMessage();
                        }

                        public Integer deleteMessage() {
                            // Runs on the IO thread and yields the number of rows removed.
                            return ManagedObjectFactory.ChatMessage.deleteChatMessage(pageObject.message.getMessageId());
                        }
                    }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Integer>() {
                        @Override
                        public void call(Integer rows) {
                            handleDeleteResult(rows);
                        }

                        public void handleDeleteResult(Integer rows) {

                            // A zero count leaves the screen as it is; a positive one reloads,
                            // which clamps the position or finishes the activity when the last
                            // item is gone.
                            if (rows > 0) {

                                // Reload message list
                                loadMessages();

                            }

                        }
                    });

                    subscriptions.add(subscription);
                }
            }).setNegativeButton(getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).create().show();
        }
    }

    private void openGrid() {

        Intent intent = new Intent(this, ChatRoomMediaGridActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("roomId", roomId);
        bundle.putSerializable("type", roomType);
        bundle.putString("roomName", roomName);
        intent.putExtras(bundle);
        // With CLEAR_TOP, an existing grid in the task is brought forward and the activities above
        // it, this pager included, are finished, so the two screens do not keep stacking.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

    }

    private void openCurrentFile() {

        final PageObject pageObject = pagerAdapter.getPageObject(currentPosition);
        if (pageObject != null) {
            DBChatMessage message = pageObject.message;
            File localFile = fileManager.getLocalFile(message.getMessageId());

            // Sharing needs the downloaded file on disk; a missing file, or a content type other
            // than image or video, does nothing.
            if (localFile != null && localFile.exists()) {
                switch (message.getContentType()) {
                    case image:
                        NavigationHelper.shareImage(this, localFile);
                        break;
                    case video:
                        NavigationHelper.shareVideo(this, localFile);
                        break;
                }
            }
        }
    }

    // Implements ChatRoomMediaPagerAdapter.OnAdapterChildClickListener

    @Override
    public void onChildClick(View view, PageObject pageObject) {

        final int id = view.getId();

        // Clicks are ignored while a zoom started by setSwipeEnabled has not yet been matched by
        // onZoomComplete.
        if (overZoomed != zoomedIn) {
            return;
        }

        // Tapping an image while the pager is zoomed out zooms back in, focused on the tapped
        // page.
        if (id == R.id.iv_media && overZoomed) {
            setSwipeEnabled(false, pageObject.getPosition());

        } else if (id == R.id.media_control_button) {

            // Remembered for downloadReceiver, which runs after the permission request returns and
            // needs to know which message to fetch.
            pendingDownloadMessageId = pageObject.message.getMessageId();

            if (pageObject.transferring) {
                fileManager.cancelFileDownload(pendingDownloadMessageId);
            } else {
                File localFile = fileManager.getLocalFile(pendingDownloadMessageId);
                // An existing local file is opened directly, always with type video/mp4.
                if (localFile != null) {
                    NavigationHelper.openFile(this, localFile, "video/mp4");
                } else {
                    // Check expiration time first before downloading file.
                    if (isExpired(pageObject.messageView.getEmbeddedFile())) {
                        ElvavoDialogFactory.createOkDialogBuilder(this, R.string.ERROR, R.string.message_expired_error).show();
                    } else {
                        // request write external storage permission before downloading
                        requestAppPermissions(PermissionRequestAction.WriteExternal, REQUEST_CODE_WRITE_EXTERNAL_FILE);
                    }
                }
            }
        } else {
            // Any other child click, including an image tap when not zoomed out, shows or hides
            // the toolbar and caption.
            toggleCaption();
        }
    }

    /**
     * Only a parseable expiration strictly before the current time counts as expired; a missing
     * file, an empty string or an unparseable date all give false.
     */
    private boolean isExpired(EmbeddedFile file) {

        // If expiry time is missing, just return false.
        if (file == null)
            return false;

        String expire = file.getExpiration();
        if (TextUtils.isEmpty(expire))
            return false;

        Date date = DateUtil.parseIsoDate(expire);
        return date != null && date.getTime() < System.currentTimeMillis();
    }

    /**
     * Set on each media control click and read by downloadReceiver when a permission result
     * arrives; it is not reset afterwards.
     */
    private String pendingDownloadMessageId;

    //download file if permission is granted
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Missing extras default to -1 and false, so a broadcast without them starts no
            // download.
            int requestCode = intent.getIntExtra("com.elvavo.elvavo.broadcast.extra.request_code", -1);
            boolean permissionGranted = intent.getBooleanExtra("com.elvavo.elvavo.broadcast.extra.permissions_result", false);

            if(permissionGranted) {
                switch (requestCode) {
                    case REQUEST_CODE_WRITE_EXTERNAL_FILE: {
                        if (!TextUtils.isEmpty(pendingDownloadMessageId)) {
                            fileManager.downloadFile(pendingDownloadMessageId);
                        }
                    }
                    break;
                }
            }
        }
    };

    @Override
    public void onPageInstantiated(PageObject pageObject) {

        // Each instantiated page's image reports over-zoom to onOverZoom.
        pageObject.image.setOnOverZoomListener(this);

        // The contains check stops an image view being listed twice if the adapter reports the
        // same view again.
        if (!imageViews.contains(pageObject.image)) {
            imageViews.add(pageObject.image);
        }
    }

    @Override
    public void onOverZoom(boolean overZoomed) {

        // Only the true case acts: image touch listeners are turned off and the pager zooms
        // without focusing a page; false is ignored.
        if (overZoomed) {
            // User is over zooming images, disable parent view
            setSwipeEnabled(true, -1);
        }

    }

    @Override
    public void onZoomComplete(float initialZoom, float finalZoom) {

        Log.debug(TAG, "onZoomComplete initialZoom: " + initialZoom + " finalZoom: " + finalZoom);

        // A zoom that ends smaller than it started sets both flags true: 1.0 to 0.8 turns the
        // adapter's touch listeners off, while 0.8 to 1.0 sets both false and turns them back on.
        // Setting both to the same value ends the mismatch that blocks touches.
        overZoomed = initialZoom > finalZoom;
        zoomedIn = overZoomed;

        pagerAdapter.setTouchListenersEnabled(!overZoomed);

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        if (overZoomed != zoomedIn) {
            // A copy marked ACTION_CANCEL is dispatched instead of the real event so children
            // release any touch they were tracking; the copy is recycled and the original left
            // unchanged.
            MotionEvent event = MotionEvent.obtain(ev);
            event.setAction(MotionEvent.ACTION_CANCEL);
            boolean handled = super.dispatchTouchEvent(event);
            event.recycle();
            return handled;
        }

        return super.dispatchTouchEvent(ev);
    }

    private void setSwipeEnabled(boolean enabled, int position) {

        zoomedIn = enabled;

        // Touch on every known image view is set to the opposite of enabled, so images stop
        // handling gestures while the pager owns the zoom.
        for (ImageViewTouch imageView : imageViews) {
            imageView.setTouchListenersEnabled(!enabled);
        }

        // A negative position, as passed by onOverZoom, zooms the pager without focusing a page;
        // otherwise it zooms and focuses that page.
        if (position < 0) {
            viewPager.performZoom(enabled);
        } else {
            viewPager.performZoomAndFocus(enabled, position);
        }

    }

    private class MSimpleOnPageChangeListener extends ZoomableViewPager.SimpleOnPageChangeListener {

        @Override
        public void onPageSelected(int position) {

            PageObject pageObject = pagerAdapter.getPageObject(position);
            // The id is updated only once the page view exists; the position and menu are updated
            // regardless.
            if (pageObject != null && pageObject.pageView != null) {
                currentMessageId = pageObject.message.getMessageId();
            }

            currentPosition = position;
            invalidateOptionsMenu();
        }
    }
}
