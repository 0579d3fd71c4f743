/*
 * Lets the user pick a device album of photos or videos to send into a room. onCreate builds the
 * two tabs and the grid, registers a local receiver and asks for external read permission. When a
 * granted result with request code 1304 arrives, loadAlbums queries the media store on an IO
 * thread and gives the bucket list to the adapter on the main thread. Tapping an album opens the
 * file picker for that bucket, and the menu item returns the current mode as the activity result.
 */
package com.elvavo.elvavo.multiplemediaselect.multimediafolder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvavo.elvavo.R;
import com.elvavo.elvavo.im.emoticon.EmojiImageGetter;
import com.elvavo.elvavo.im.emoticon.ElvavoEmoticonUtils;
import com.elvavo.elvavo.main.BaseActivity;
import com.elvavo.elvavo.multiplemediaselect.multimediafile.MultipleMediaFileActivity;
import com.elvavo.elvavo.utils.permissions.PermissionRequestAction;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class MainAlbumActivity extends BaseActivity implements View.OnClickListener {
	private static final String LOG_TAG = "MainAlbumActivity";

	private String roomName;
	private String roomId;
	private View imageTab;
	private View videoTab;
	private GridView gridView;
	private ImageAdapter adapter;
	private CompositeSubscription subscriptions;
	private Subscription albumSubscription;
	/**
	 * Picks the media-store table to query and the mode passed on. It is read inside the
	 * background query, so its value when that query runs decides the result.
	 */
	private boolean photoMode = true;
	private EmojiImageGetter emojiImageGetter;
	private MenuItem moreMenuItem;

	private BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Denied grants and other request codes are ignored, so other permission prompts do
			// not reload the grid.
			int requestCode = intent.getIntExtra("com.elvavo.elvavo.broadcast.extra.request_code", -1);
			boolean result = intent.getBooleanExtra("com.elvavo.elvavo.broadcast.extra.permissions_result", false);

			if (result && requestCode == 1304) {
				loadAlbums();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_album);

		final Intent intent = getIntent();
		roomName = intent.getStringExtra("room_name");
		roomId = intent.getStringExtra("room_id");

		imageTab = findViewById(R.id.create_gallery_btn_image);
		videoTab = findViewById(R.id.create_gallery_btn_video);

		ImageView imageTabIcon = (ImageView) imageTab.findViewById(R.id.tabIndicator);
		ImageView videoTabIcon = (ImageView) videoTab.findViewById(R.id.tabIndicator);
		imageTabIcon.setVisibility(View.GONE);

		TextView imageTabText = (TextView) imageTab.findViewById(R.id.textIndicator);
		imageTabText.setText(R.string.btn_gallery_image);
		imageTabText.setVisibility(View.VISIBLE);
		imageTab.findViewById(R.id.tab_divider).setVisibility(View.GONE);

		videoTabIcon.setVisibility(View.GONE);

		TextView videoTabText = (TextView) videoTab.findViewById(R.id.textIndicator);
		videoTabText.setText(R.string.btn_gallery_video);
		videoTabText.setVisibility(View.VISIBLE);
		videoTab.findViewById(R.id.tab_divider).setVisibility(View.GONE);

		imageTab.setOnClickListener(this);
		videoTab.setOnClickListener(this);
		// Only the image tab starts selected, matching photoMode's initial true. It is not
		// disabled here, so tapping it still reloads photos.
		imageTab.setSelected(true);

		gridView = (GridView) findViewById(R.id.gridview);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int index, long id) {
				// The next screen gets the bucket's name rather than its id, along with the
				// current mode as a boolean and the room id.
				String bucketName = adapter.getItem(index).getBucketName();
				Intent intent = new Intent(MainAlbumActivity.this, MultipleMediaFileActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("bucket_name", bucketName);
				bundle.putBoolean("media_type", photoMode);
				intent.putExtra("file_room_id", roomId);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		adapter = new ImageAdapter(this);
		gridView.setAdapter(adapter);

		subscriptions = new CompositeSubscription();

		emojiImageGetter = new EmojiImageGetter(16, this);

		LocalBroadcastManager.getInstance(this).registerReceiver(permissionReceiver,
				new IntentFilter("com.elvavo.elvavo.broadcast.permission_result"));

		// Loading does not start here. It waits for the permission result that permissionReceiver
		// handles.
		requestAppPermissions(PermissionRequestAction.ReadExternal, 1304);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Unsubscribing drops any query still running, so its result never reaches the adapter of
		// a destroyed activity.
		subscriptions.unsubscribe();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(permissionReceiver);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowCustomEnabled(false);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAsUpIndicator(R.drawable.bar_icon_back);
		actionBar.setDisplayShowTitleEnabled(true);
		// The title is the send-to string, a space, and the room name with its emoticon codes
		// drawn as images by emojiImageGetter.
		CharSequence title = TextUtils.concat(getResources().getString(R.string.send_to), " ", ElvavoEmoticonUtils.toSpannable(roomName, emojiImageGetter));
		actionBar.setTitle(title);

		moreMenuItem = menu.add(Menu.NONE, 1000, Menu.NONE, R.string.ss_more);
		moreMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		moreMenuItem.setIcon(R.drawable.bar_icon_more_vert);
		moreMenuItem.setVisible(true);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuitem) {
		switch (menuitem.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;

			// Returns "photo" or "video" for the selected tab and closes the screen.
			case 1000:
				Intent result = new Intent();
				result.putExtra("media_type", photoMode ? "photo" : "video");
				setResult(RESULT_OK, result);
				finish();
				break;
		}

		// Both handled cases still fall through to the superclass, whose return value is passed
		// back.
		return super.onOptionsItemSelected(menuitem);
	}

	private void loadAlbums() {
		Observable<List<GalleryPhotoAlbum>> query = Observable.fromCallable(new Callable<List<GalleryPhotoAlbum>>() {
			@Override
			public List<GalleryPhotoAlbum> call() throws Exception {
				return queryAlbums();
			}

			public List<GalleryPhotoAlbum> queryAlbums() {
				List<GalleryPhotoAlbum> albums = new ArrayList<GalleryPhotoAlbum>();
				Cursor cursor = null;

				// The mode is chosen once per query, so the album rows, the per-bucket counts and
				// the media type set below all follow it.
				Uri uri = photoMode ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
						: MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

				String[] projection = {MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
						MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.DATA};

				// Sorting by MAX(date_taken) descending lists first the bucket with the most
				// recent item. A null or empty cursor gives an empty list.
				try {
					// the selection closes the WHERE clause early so rows are grouped per bucket
					cursor = getContentResolver().query(uri, projection, "1) GROUP BY 1,(2",
							null, "MAX(" + MediaStore.Images.Media.DATE_TAKEN + ") DESC");

					if (cursor != null && cursor.moveToFirst()) {
						do {
							GalleryPhotoAlbum album = new GalleryPhotoAlbum();
							album.setBucketId(cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID)));
							String name = cursor.getString(cursor
									.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
							album.setBucketName(name);
							album.setDateTaken(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN)));
							album.setPath(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)));
							// Runs a second query per bucket on this background thread, matching
							// rows by display name. It gives 0 if that query fails.
							album.setCount(countMediaInBucket(uri, name));
							album.setMediaType(photoMode ? MediaType.PHOTO : MediaType.VIDEO);
							albums.add(album);
						} while (cursor.moveToNext());
					}
				} catch (Exception ex) {
					// A failure is only logged. Albums read before it are still returned, and the
					// finally block closes the cursor either way.
					Log.e(LOG_TAG, "query albums error " + ex);
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}

				return albums;
			}
		});

		// remove on a CompositeSubscription also unsubscribes. An earlier query still in flight,
		// for instance from the other tab, can then no longer overwrite this one's result.
		if (albumSubscription != null) {
			subscriptions.remove(albumSubscription);
		}
		// The query runs on the IO scheduler and its result is observed on the main thread,
		// because the adapter notifies the grid.
		Subscription subscription = query
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Action1<List<GalleryPhotoAlbum>>() {
					@Override
					public void call(List<GalleryPhotoAlbum> list) {
						showAlbums(list);
					}

					public void showAlbums(List<GalleryPhotoAlbum> albums) {
						// replaceItems clears the old rows and notifies the grid, so an empty list
						// shows an empty grid.
						adapter.replaceItems(albums);
					}
				});

		albumSubscription = subscription;
		subscriptions.add(subscription);
	}

	private int countMediaInBucket(Uri uri, String bucketname) {
		Cursor imagecursor = null;
		try {
			String bucket[] = {bucketname};

			// The count is the number of rows this query returns. A null cursor or any exception
			// gives 0.
			imagecursor = getContentResolver().query(uri, null,
					MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ? ", bucket, null);
			if (imagecursor != null)
				return imagecursor.getCount();
		} catch (Exception ex) {
			Log.e(LOG_TAG, "query count error " + ex);
		} finally {
			if (imagecursor != null)
				imagecursor.close();
		}
		return 0;
	}

	@Override
	public void onClick(View view) {
		// Each tab disables itself once selected, so only the other tab can be clicked next.
		switch (view.getId()) {
			case R.id.create_gallery_btn_image:
				imageTab.setSelected(true);
				imageTab.setEnabled(false);
				videoTab.setSelected(false);
				videoTab.setEnabled(true);
				photoMode = true;
				break;

			case R.id.create_gallery_btn_video:
				videoTab.setSelected(true);
				videoTab.setEnabled(false);
				imageTab.setSelected(false);
				imageTab.setEnabled(true);
				photoMode = false;
				break;
		}

		// After photoMode changes, the reload again waits on the permission result, as in
		// onCreate.
		requestAppPermissions(PermissionRequestAction.ReadExternal, 1304);
	}
}
