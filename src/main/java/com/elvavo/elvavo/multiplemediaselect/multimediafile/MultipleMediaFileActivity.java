/*
 * Shows one media bucket as a date-grouped grid and lets the user pick items to hand to
 * MultiMediaEditActivity. onCreate reads the bucket name, room id and photo-or-video flag from the
 * extras, connects the grid to a StickyGridAdapter and requests read-storage permission. A local
 * permission-result broadcast with request code 1310 then triggers loadMedia, which queries
 * MediaStore on an io thread and passes the rows to the adapter on the main thread. Selection
 * state is split between the activity's selectionMode flag and the adapter, and
 * onPrepareOptionsMenu turns both into the action bar title and post icon. For videos, a scroll
 * listener starts thumbnail tasks for visible cells when scrolling stops and cancels them while
 * the grid moves.
 */
package com.elvavo.elvavo.multiplemediaselect.multimediafile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.elvavo.Log;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.main.BaseActivity;
import com.elvavo.elvavo.multiplemediaselect.multimediaedit.MultiMediaEditActivity;
import com.elvavo.elvavo.multiplemediaselect.multimediafolder.MediaObject;
import com.elvavo.elvavo.multiplemediaselect.multimediafolder.MediaType;
import com.elvavo.elvavo.utils.ConfigUtils;
import com.elvavo.elvavo.utils.PrefStore;
import com.elvavo.elvavo.utils.permissions.PermissionRequestAction;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Listens to its own grid: a tap opens the editor or toggles a pick, and a long press enters or
 * leaves selection mode.
 */
public class MultipleMediaFileActivity extends BaseActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private static final String TAG = "MultipleMediaFileActivity";

    private GridView gridView;
    private String bucketName;
    private StickyGridAdapter adapter;
    private MenuItem galleryMenuItem;
    /**
     * This is the activity side of selection mode. It can stay true after the adapter has left
     * selection mode, and onPrepareOptionsMenu resets it once no item is selected.
     */
    private boolean selectionMode;
    private boolean showPhotos = true;
    /**
     * This is the cap on picked items. The default of 10 is replaced in onCreate by ConfigUtils
     * before any click can arrive.
     */
    private int maxSelectableItems = 10;
    private String fileRoomId;

    /**
     * Holds the video thumbnail tasks started by the scroll listener. ProcessMediaFile compares
     * tasks by file path, so this set holds at most one task per path until cancelAllTasks empties
     * it.
     */
    private final Set<ProcessMediaFile> processingTasks = new HashSet<>();
    /**
     * Holds the loadMedia subscription so that onDestroy can stop a pending query from delivering
     * its rows.
     */
    private CompositeSubscription subscriptions;

    /**
     * Loads media only when a permission-result broadcast reports success for request code 1310.
     * Denials and other request codes are ignored.
     */
    private BroadcastReceiver permissionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            int requestCode = intent.getIntExtra("com.elvavo.elvavo.broadcast.extra.request_code", -1);

            if (intent.getBooleanExtra("com.elvavo.elvavo.broadcast.extra.permissions_result", false)) {
                //permission granted
                switch (requestCode) {
                    case 1310:
                        loadMedia();
                        break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file);

        maxSelectableItems = ConfigUtils.getMultipleMediaSelectCount();

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            bucketName = extras.getString("bucket_name");
            fileRoomId = extras.getString("file_room_id");
            // If there are no extras, bucketName and fileRoomId stay null and the grid shows
            // photos.
            showPhotos = extras.getBoolean("media_type", true);
        }

        gridView = (GridView) findViewById(R.id.grid_view);
        // The second argument is true for videos. It switches the adapter to setting view tags on
        // each bind and to deduplicated thumbnail tasks.
        adapter = new StickyGridAdapter(MultipleMediaFileActivity.this, !showPhotos);
        gridView.setAdapter(adapter);

        gridView.setOnItemClickListener(MultipleMediaFileActivity.this);
        gridView.setOnItemLongClickListener(MultipleMediaFileActivity.this);

        if (showPhotos) {
            gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // Setting this to false makes the adapter paint each rebound cell with the
                    // default color before its image arrives. Clicks set it back to true to avoid
                    // that flash.
                    adapter.setPlaceholderEnabled(false);
                }

                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                }
            });
        } else {
            processingTasks.clear();
            gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    adapter.setPlaceholderEnabled(false);

                    // When scrolling stops, every visible cell whose tag is a ViewHolder gets a
                    // thumbnail task, unless a task for the same path is already in
                    // processingTasks. Header views carry a different holder type, so they fail
                    // the instanceof check and are skipped.
                    if (scrollState == SCROLL_STATE_IDLE) {
                        adapter.setCancelPending(false);
                        int count = view.getChildCount();
                        for (int position = 0; position < count; position++) {
                            View v = view.getChildAt(position);
                            if (v.getTag() instanceof StickyGridAdapter.ViewHolder) {
                                StickyGridAdapter.ViewHolder holder = (StickyGridAdapter.ViewHolder) v.getTag();
                                if (holder != null) {
                                    ProcessMediaFile task = new ProcessMediaFile(holder.thumbnail, holder.media.getPath(), holder.media.getMediaType());
                                    if (!processingTasks.contains(task)) {
                                        task.execute();
                                        processingTasks.add(task);
                                    }
                                }
                            }
                        }
                    } else {
                        // While the grid scrolls, the adapter stops starting tasks in getView.
                        // Every task this listener started is cancelled and forgotten, so the next
                        // idle state can start them again.
                        adapter.setCancelPending(true);
                        cancelAllTasks();
                    }
                }

                private void cancelAllTasks() {
                    Iterator<ProcessMediaFile> iter = processingTasks.iterator();
                    while (iter.hasNext()) {
                        ProcessMediaFile task = iter.next();
                        task.cancel(true);
                        iter.remove();
                    }
                }

                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                }
            });
        }

        // This is created before the permission request because a granted result can call
        // loadMedia, which adds to this composite.
        subscriptions = new CompositeSubscription();
        LocalBroadcastManager.getInstance(this).
                registerReceiver(permissionReceiver, new IntentFilter("com.elvavo.elvavo.broadcast.permission_result"));

        // The permissionReceiver registered above reacts to a result broadcast carrying this same
        // request code, 1310.
        requestAppPermissions(
                PermissionRequestAction.ReadExternal,
                1310
        );
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.bar_icon_back);
            actionBar.setDisplayShowTitleEnabled(true);
            // The title starts as the bucket name. In selection mode, onPrepareOptionsMenu
            // replaces it with the pick count.
            actionBar.setTitle(bucketName);
        }
        // Menu.FIRST + 9999, which is 10000, is the id that onOptionsItemSelected matches to post
        // the selection.
        galleryMenuItem = menu.add(Menu.NONE, Menu.FIRST + 9999, 0, R.string.gallery_click);
        galleryMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        galleryMenuItem.setIcon(R.drawable.bar_icon_post_off);
        galleryMenuItem.setVisible(true);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        ActionBar actionBar = getSupportActionBar();
        String title = null;

        if (selectionMode) {
            int count = adapter.getSelectedCount();
            // The adapter can drop to zero picks while this flag is still true. Resetting the flag
            // and invalidating again re-runs this method on the else branch, which restores the
            // bucket title.
            if (count == 0) {
                selectionMode = false;
                invalidateOptionsMenu();
            } else {
                // For example, 3 picks with a cap of 10 are passed as the two format arguments of
                // selected_items.
                title = getResources().getString(R.string.selected_items, count, maxSelectableItems);
                galleryMenuItem.setIcon(R.drawable.bar_icon_post_on);
            }
        } else {
            title = bucketName;
            galleryMenuItem.setIcon(R.drawable.bar_icon_post_off);
        }

        // On the zero-pick pass, title stays null, so the old title remains until the re-run.
        if (actionBar != null && !TextUtils.isEmpty(title))
            actionBar.setTitle(title);

        return true;
    }

    @Override
    public void onBackPressed() {
        PrefStore.putStringSet("previous_selected_items", (Set<String>) null);
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case Menu.FIRST + 9999:
                // Outside selection mode the post item does nothing. The editor receives every
                // picked MediaObject, and its result comes back to onActivityResult under request
                // code 1000.
                if (selectionMode) {
                    ArrayList<MediaObject> list = adapter.getSelectedItems();
                    Intent intent = new Intent(MultipleMediaFileActivity.this, MultiMediaEditActivity.class);
                    intent.putExtra("selected_items", list);
                    intent.putExtra("edit_room_id", fileRoomId);
                    startActivityForResult(intent, 1000);
                }
                break;
            case android.R.id.home:
                onBackPressed();
                break;
        }
        // Both cases still fall through to the superclass call.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Keeps the current thumbnails in place during the rebind that follows a selection change.
        adapter.setPlaceholderEnabled(true);

        MediaObject item = (MediaObject) adapter.getItem(position);
        // If the file was deleted after the query, the tap only shows a toast.
        if (new File(item.getPath()).exists()) {
            // When not picking, the tap opens the editor with just this one item.
            if (!adapter.isSelectionMode()) {
                ArrayList<MediaObject> list = new ArrayList<MediaObject>();
                list.add(item);
                Intent intent = new Intent(MultipleMediaFileActivity.this, MultiMediaEditActivity.class);
                intent.putExtra("selected_items", list);
                intent.putExtra("edit_room_id", fileRoomId);
                startActivityForResult(intent, 1000);
            } else {
                // The code toggles first and checks afterwards. With a cap of 10, tapping an 11th
                // item raises the count to 11, so the item is deselected again and the toast
                // shows. The grid ends up unchanged, with no redraw.
                adapter.toggleSelection(position);
                int count = adapter.getSelectedCount();

                if (count > maxSelectableItems) {
                    adapter.deselect(position);
                    Toast.makeText(MultipleMediaFileActivity.this, getResources().getString(R.string.maximum_items, maxSelectableItems), Toast.LENGTH_LONG).show();
                } else if (count == 0) {
                    adapter.clearSelection();
                    adapter.notifyDataSetChanged();
                    invalidateOptionsMenu();
                } else {
                    adapter.notifyDataSetChanged();
                    invalidateOptionsMenu();
                }
            }
        } else {
            Toast.makeText(MultipleMediaFileActivity.this, R.string.file_not_exist, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions outside the adapter return false, which leaves the long press unconsumed.
        if (position >= 0 && position < adapter.getCount()) {
            adapter.setPlaceholderEnabled(true);

            MediaObject item = (MediaObject) adapter.getItem(position);
            if (new File(item.getPath()).exists()) {
                // A long press flips selection mode. Entering it picks the pressed item, and
                // leaving it drops every pick.
                selectionMode = !selectionMode;
                if (selectionMode) {
                    adapter.setSelectionMode(true);
                    adapter.toggleSelection(position);
                } else {
                    adapter.clearSelection();
                }
                adapter.notifyDataSetChanged();
                invalidateOptionsMenu();
            } else {
                Toast.makeText(MultipleMediaFileActivity.this, R.string.file_not_exist, Toast.LENGTH_LONG).show();
            }

            // Returning true consumes the long press, so no item click is delivered for it as
            // well.
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unsubscribing stops a query still in flight from calling setItems on this destroyed
        // activity's adapter.
        subscriptions.unsubscribe();
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(permissionReceiver);
    }

    /**
     * Runs queryMedia on an io-scheduler thread and delivers the list to the adapter on the main
     * thread. Each call adds a new subscription to subscriptions.
     */
    private void loadMedia() {
        Subscription s = Observable.fromCallable(new Callable<List<MediaObject>>() {
            @Override
            public List<MediaObject> call() {
                return queryMedia();
            }

            public List<MediaObject> queryMedia() {
                List<MediaObject> response = new ArrayList<MediaObject>();
                Cursor cursor = null;

                MediaType mediaType = showPhotos ? MediaType.PHOTO
                        : MediaType.VIDEO;
                // Photos and videos use different tables but the same projection, selection and
                // sort order.
                Uri media = showPhotos ? android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        : android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

                String[] columnsToSelect = new String[]
                        {
                                BaseColumns._ID,
                                MediaStore.Images.Media.DATA,
                                MediaStore.Images.Media.DATE_TAKEN
                        };

                try {
                    // Selects the rows whose bucket display name equals bucketName, newest
                    // DATE_TAKEN first.
                    cursor = getContentResolver().query(
                            media,
                            columnsToSelect,
                            MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ? ",
                            new String[]{bucketName},
                            MediaStore.Images.Media.DATE_TAKEN + " DESC"
                    );

                    // A null cursor, or a cursor with no rows, gives an empty list.
                    if (cursor != null && cursor.moveToFirst()) {
                        do {
                            MediaObject object = new MediaObject(
                                    cursor.getInt(cursor.getColumnIndex(BaseColumns._ID)),
                                    cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)),
                                    mediaType,
                                    cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN))
                            );
                            response.add(object);
                        } while (cursor.moveToNext());
                    }
                } catch (Exception e) {
                    // Any exception is logged, and the rows already added are still returned. The
                    // cursor is closed in either case.
                    Log.e(TAG, "query media error " + e);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                return response;
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<MediaObject>>() {
                    @Override
                    public void call(List<MediaObject> mediaObjects) {
                        onMediaLoaded(mediaObjects);
                    }

                    public void onMediaLoaded(List<MediaObject> mediaObjects) {
                        // setItems appends to the adapter's existing rows.
                        adapter.setItems(mediaObjects);
                    }
                });

        subscriptions.add(s);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        super.onActivityResult(requestCode, resultCode, returnedIntent);

        // Only result code 101 for request 1000 is handled. It re-enters selection mode on both
        // the activity and the adapter, and reselects the rows whose ids match the edit_items
        // list.
        if (requestCode == 1000) {
            if (resultCode == 101) {
                adapter.setPlaceholderEnabled(true);
                selectionMode = true;
                adapter.setSelectionMode(true);
                ArrayList<MediaObject> list = (ArrayList<MediaObject>) returnedIntent.getSerializableExtra("edit_items");
                adapter.restoreSelection(list);
                invalidateOptionsMenu();
            }
        }
    }
}
