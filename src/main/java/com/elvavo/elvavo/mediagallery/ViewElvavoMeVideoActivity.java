/*
 * Shows one user's profile video, chosen by a JID from the launching intent, muted and looping in
 * a VideoView. On each resume it builds the video URL from the JID and asks the VideoUtil
 * singleton to load it; results come back through the MediaUtilCallback methods. A ready file is
 * posted to MHandler, so playVideo runs from the handler's queue and only while the activity is
 * still alive and not finishing. Playback errors drop the cached video and fetch it again through
 * the same handler, and the third error shows an error dialog instead. Once a file is set, a share
 * menu item appears that copies the file to a ".mp4" path and shares the copy.
 */
package com.elvavo.elvavo.mediagallery;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.common.base.Strings;
import com.elvavo.Log;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.dialog.ElvavoDialogFactory;
import com.elvavo.elvavo.main.BaseActivity;
import com.elvavo.elvavo.utils.FileUtil;
import com.elvavo.elvavo.utils.NavigationHelper;
import com.elvavo.elvavo.utils.media.MediaUrl;
import com.elvavo.elvavo.utils.media.video.VideoUtil;
import com.elvavo.type.UserProfile;
import com.elvavo.utils.ElvavoNetworkUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Locale;

public class ViewElvavoMeVideoActivity extends BaseActivity implements VideoUtil.MediaUtilCallback
{
	/**
	 * Set only by playVideo; while it is null the share action does nothing.
	 */
	private File videoFile;
	private VideoView videoView;
	private ProgressBar progressBar;
	private AlertDialog errorDialog;
	private AlertDialog connectionDialog;
	private MenuItem shareItem;
	/**
	 * Lets onCreateOptionsMenu show the share item when the menu is rebuilt after a video has
	 * already been set.
	 */
	private boolean videoReady = false;
	private String jid;
	/**
	 * Last failure flag reported by onFileReady or onFailed; onError reads it to choose which URI
	 * it asks VideoUtil to drop from the cache.
	 */
	private boolean fetchFailed;
	/**
	 * MHandler holds the activity only weakly, so queued messages don't keep a destroyed activity
	 * reachable.
	 */
	private Handler handler = new MHandler(this);
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        Log.debug("ViewElvavoMeVideoActivity", "onCreate");
        
        super.onCreate(savedInstanceState);

        // Pick the layout from the display's aspect ratio
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        // Height over width, e.g. a 1080x1920 portrait screen gives 1.78 and the normal layout,
        // while 1536x2048 gives 1.33, which is below 1.4 and picks the short layout.
        float aspect = (float)height / width;
        
        Log.debug("ViewElvavoMeVideoActivity", String.format(Locale.US, "Width=%1$d Height=%2$d aspectRatio=%3$f", width, height, aspect));
        
        boolean isShort = aspect < 1.4;
        if (isShort)
        {
        	Log.debug("ViewElvavoMeVideoActivity", "isVeryShort display == true");
        	setContentView(R.layout.maaiime_view_layout_short);
        }
        else
        {
        	Log.debug("ViewElvavoMeVideoActivity", "isShort display == false");
        	setContentView(R.layout.maaiime_view_layout);
        }
        
        // The JID is read again in onResume, the retry path and onError to rebuild the video URL;
        // an empty value is only logged.
        jid = getIntent().getStringExtra("com.elvavo.elvavo.ViewElvavoMeVideoActivity.JID");
        if (Strings.isNullOrEmpty(jid))
        {
        	Log.error("ViewElvavoMeVideoActivity", "ERROR");
        }
      
        videoView = (VideoView)findViewById(R.id.video_preview_player);
        MediaPlayerCallbacks mediaCallbacks = new MediaPlayerCallbacks();
        
        videoView.setOnPreparedListener(mediaCallbacks);
        videoView.setOnCompletionListener(mediaCallbacks);
        videoView.setOnErrorListener(mediaCallbacks);
        
        progressBar = (ProgressBar) findViewById(R.id.progressBar1); 
        // The spinner stays up until onPrepared hides it.
        progressBar.setVisibility(View.VISIBLE);
        TextView ourText2 = (TextView) findViewById(R.id.create_text);
        ourText2.setText(getString(R.string.maaiime_friends_note, getString(R.string.video_id_name)));
    }
	
	@Override
	protected void onResume() 
	{
		Log.debug("ViewElvavoMeVideoActivity", "onResume");
		super.onResume();

		// Loading here rather than in onCreate requests the video again every time the activity
		// returns to the foreground.
		MediaUrl mediaUrl = new MediaUrl(jid);
		String videoUrl = mediaUrl.getImageUrl(UserProfile.ProfileImageType.maaiime_video);
		VideoUtil.getInstance().loadElvavoMeVideo(videoUrl, this, false, false);
	}
	
	@Override
    protected void onStop()
    {
        Log.debug("ViewElvavoMeVideoActivity", "onStop");
        super.onStop();
        
        //Properly close dialog
        if (errorDialog != null)
        {
        	errorDialog.dismiss();
        }
    }
	
	@Override
    protected void onDestroy()
    {
        Log.debug("ViewElvavoMeVideoActivity", "onDestroy");
        super.onDestroy();
        
        // The connection dialog is not closed in onStop; it is dismissed only here.
        if (connectionDialog != null)
        {
        	connectionDialog.dismiss();
        }
        
        // Clearing the listeners keeps late MediaPlayer callbacks from touching this activity's
        // views after it is destroyed.
        videoView.setOnPreparedListener(null);
        videoView.setOnCompletionListener(null);
        videoView.setOnErrorListener(null);
    }
	
	@Override 
    public boolean onCreateOptionsMenu(Menu menu) 
    { 
		Log.debug("ViewElvavoMeVideoActivity", "onCreateOptionsMenu");
		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.video_id_name);
        shareItem = menu.add(R.string.default_maaiime_share);
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        shareItem.setIcon(R.drawable.bar_icon_share);
        // Visibility follows videoReady, because the menu can be built before or after playVideo
        // runs.
        if (videoReady)
        {
        	shareItem.setVisible(true);
        }
        else
        {
        	shareItem.setVisible(false);
        }
        return true; 
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		Log.debug("ViewElvavoMeVideoActivity", "onOptionsItemSelected");
		if (item == shareItem)
		{
			if (videoFile != null)
			{
				// The copy sits next to the cached file with ".mp4" appended, e.g. ".../abc"
				// becomes ".../abc.mp4"; if the copy throws, nothing is shared.
				File outputFile = new File(videoFile.getAbsolutePath() + ".mp4");
				try
				{
					FileUtil.copyFile(videoFile, outputFile, false);
				}
				catch(Exception ex)
				{
					Log.warn("ViewElvavoMeVideoActivity", "copy file error ", ex);
					return true;
				}
				NavigationHelper.shareVideo(this, outputFile);
			}
			return true;
		}
		else if (item.getItemId() == android.R.id.home)
		{
			onBackPressed();
	        return true;
		}
		
		// Any other item is still reported as handled.
		return true;
	}
	
	@Override
	public void onFileReady(File file, boolean fetchFailure) 
	{
		fetchFailed = fetchFailure;

		if (fetchFailure)
		{
			showErrorDialog();
		}
		else if (file != null)
		{
			// Posting through the handler defers playVideo to the handler's queue, where MHandler
			// skips it if the activity has gone or is finishing.
			Message msg = handler.obtainMessage(MHandlerEnum.ON_VIDEO_FILE_READY.ordinal());
			msg.obj = file;
			handler.sendMessage(msg);
		}
	}
	
	@Override
	public void onFailed(boolean elvavoMe)
	{
		Log.error("ViewElvavoMeVideoActivity", "onVideoFetchFailure");
		fetchFailed = elvavoMe;
		// -1 selects the generic error text and 1 the no-connection text in createDialog.
		createDialog(ElvavoNetworkUtil.isNetworkConnected(this) ? -1 : 1);
	}
	
	private void playVideo(File file)
	{
		try 
		{
			// An IllegalStateException from a player in the wrong state is caught and only logged,
			// so the new URI is still set.
			videoView.stopPlayback();
		}
		catch (IllegalStateException ex)
		{
			Log.info("ViewElvavoMeVideoActivity", "", ex);
		}
		videoFile = file;
		// Setting the URI starts preparation; playback begins in onPrepared.
		videoView.setVideoURI(Uri.fromFile(videoFile));
		videoReady = true;
		if (shareItem != null)
		{
			shareItem.setVisible(true);
		}
		// Rebuilding the menu runs onCreateOptionsMenu again, which now sees videoReady as true.
		invalidateOptionsMenu();
	}
	
	private static class MHandler extends Handler
	{
		private WeakReference<ViewElvavoMeVideoActivity> activityRef;
		
		public MHandler(ViewElvavoMeVideoActivity activity)
		{
			activityRef = new WeakReference<ViewElvavoMeVideoActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg)
		{
			ViewElvavoMeVideoActivity activity = activityRef.get();
			// Messages are dropped when the activity has been collected or is finishing.
			boolean messageValid = activity != null && !activity.isFinishing();

			// msg.what carries an ordinal of MHandlerEnum, so reordering the enum changes how sent
			// messages are read.
			switch (MHandlerEnum.values()[msg.what])
			{
				case ON_VIDEO_FILE_READY:
					if (messageValid)
					{
						activity.playVideo((File) msg.obj);
					}
					break;
				case RETRY_MAAIIME:
					if (messageValid)
					{
						Log.debug("ViewElvavoMeVideoActivity", "retrying ElvavoMe fetch");
						MediaUrl mediaUrl = new MediaUrl(activity.jid);
						String videoUrl = mediaUrl.getImageUrl(UserProfile.ProfileImageType.maaiime_video);
						// Repeats the URL building from onResume to load the video again after a
						// cache invalidation.
						VideoUtil.getInstance().loadElvavoMeVideo(videoUrl, activity, false, false);
					}
					break;
			}
		}
	}
	
	private class MediaPlayerCallbacks implements  MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener
	{
		//Retry count for file invalidation
		private int retryCount = 3;
		
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) 
		{
			Log.error("ViewElvavoMeVideoActivity", "<MediaPlayer> Error: " + what +" " + extra);
			//The video file is deemed unplayable.
			//So tell the VideoUtil to forget about this file and move on
			Log.debug("ViewElvavoMeVideoActivity", "requesting cache invalidation for unplayable video");
			String uri = null;
			if (fetchFailed)
			{
				VideoUtil.getInstance().removeCachedElvavoMeVideo(uri);
			}
			else
			{
				MediaUrl mediaUrl = new MediaUrl(jid);
				uri = mediaUrl.getImageUrl(UserProfile.ProfileImageType.maaiime_video);
				VideoUtil.getInstance().removeCachedElvavoMeVideo(uri);
			}
			retryCount--;
			if (retryCount == 0)
			{
				retryCount = 3;
				//Give up tell the user we could not show the video
				showErrorDialog();
			}
			else
			{
				//Retry fetching the video
				handler.sendEmptyMessage(MHandlerEnum.RETRY_MAAIIME.ordinal());
			}
			
			// Returning true marks the error as handled, so the OnCompletionListener is not called
			// for it.
			return true;
		}
		
		@Override
		public void onCompletion(MediaPlayer player) 
		{
			Log.debug("ViewElvavoMeVideoActivity", "<MediaPlayer> onCompletion Callback");
		}
		
		@Override
		public void onPrepared(MediaPlayer player) 
		{
			Log.debug("ViewElvavoMeVideoActivity", "<MediaPlayer> onPrepared Callback");
			// Playback loops with the volume at zero.
			player.setLooping(true);
			progressBar.setVisibility(View.GONE);
			player.setVolume(0f, 0f);
			videoView.start();
		}
	}
	
	private void showErrorDialog()
	{
		AlertDialog.Builder builder = ElvavoDialogFactory.createAlertDialogBuilder(this);
		if (builder == null)
		{
			Log.error("Cannot create error dialog!!!");
			return;
		}
		builder.setMessage(R.string.error_generic);
		builder.setTitle(R.string.ERROR);

		builder.setNeutralButton(R.string.ALERT_POPUP_OK, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();
				ViewElvavoMeVideoActivity.this.finish();
			}
		});
		// Dismissing the previous dialog keeps only one on screen and leaves the field pointing at
		// the visible one.
		if (errorDialog != null)
		{
			errorDialog.dismiss();
		}
		errorDialog = builder.show();
	}
	
	private enum MHandlerEnum
	{
		ON_VIDEO_FILE_READY,
		RETRY_MAAIIME
	}
	
	private void createDialog(int what)
	{
		AlertDialog.Builder builder = ElvavoDialogFactory.createAlertDialogBuilder(this);
		if (builder == null)
		{
			Log.error("ViewElvavoMeVideoActivity", "cannot create alert dialog builder");
			return;
		}
		builder.setTitle(R.string.ERROR);
        // 1 means no network connection
        if(what == 1)
        {
        	builder.setMessage(R.string.CONNECTION_REQUIRED_MESSAGE);
        }
        else
        {
        	builder.setMessage(R.string.error_generic);
        }
        // Not cancelable, so the dialog closes only through OK, which also finishes the activity.
        builder.setCancelable(false);
        builder.setNeutralButton(R.string.ALERT_POPUP_OK, new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int which) 
            {
            	dialog.dismiss();
            	ViewElvavoMeVideoActivity.this.finish();
            }
        });

		if (connectionDialog != null)
		{
			connectionDialog.dismiss();
		}
		connectionDialog = builder.show();
	}

}
