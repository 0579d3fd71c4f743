/*
 * Shows one shared video's details with an embedded player and lets the user open it on the
 * YouTube site or send it into a chat room. onCreate reads the video item, an optional chat room
 * id and optional coordinates from the launching intent, fills the views, then initializes the
 * player view, whose callbacks cue the video unless a phone call is active. The send button starts
 * SendMessageAsyncTask, which builds share content from the same item, adds a location only when
 * both coordinates were supplied, sends it to the chat room, and returns to MainActivity with that
 * room to open.
 */
package com.elvavo.elvavo.im.share.youtube;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.google.common.base.Strings;
import com.m800.sdk.chat.M800MessageLocation;
import com.elvavo.Log;
import com.elvavo.chat.outgoing.simple.M800ShareContent;
import com.elvavo.chat.room.ElvavoChatRoom;
import com.elvavo.chat.room.ElvavoChatRoomFactory;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.call.helper.CallHelper;
import com.elvavo.elvavo.dialog.ElvavoDialogFactory;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.utils.DateUtil;

import java.text.NumberFormat;
import java.util.HashMap;

public class YoutubeVideoDetailsActivity extends YouTubeFailureRecoveryActivity implements YouTubePlayer.OnFullscreenListener {
    private static final String logTag = YoutubeVideoDetailsActivity.class.getSimpleName();

    /**
     * getApiKey and the player and send callbacks dereference this without a null check, so the
     * launching intent must carry a "youtubeItem" extra.
     */
    private YoutubeItem youtubeItem;
    public String apiKey;
    private YouTubePlayer youTubePlayer;
    /**
     * Holds the fullscreen state reported through onFullscreen; onBackPressed reads it to leave
     * fullscreen instead of closing the activity.
     */
    private boolean fullscreen;
    private String chatroomId;
    private ElvavoChatRoom chatRoom;
    private Double latitude;
    private Double longitude;
    /**
     * Coordinates count only when both flags are true; getDouble alone can't tell an absent key
     * from 0.0, hence the containsKey checks that set these flags.
     */
    private boolean hasLatitude = false;
    private boolean hasLongitude = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.youtube_playerview);

        // Reads the key from the application's manifest meta-data before the player is initialized
        // at the end of this method.
        loadApiKey();

        // Use default API key here, in case the API key is not loaded
        if (Strings.isNullOrEmpty(apiKey)) {
            apiKey = "YOUR_YOUTUBE_API_KEY";
        }

        Bundle extras = getIntent().getExtras();
        if (extras.getSerializable("youtubeItem") != null) {
            youtubeItem = (YoutubeItem) extras.getSerializable("youtubeItem");
        }
        if (extras.getString("chatroomId") != null) {
            chatroomId = extras.getString("chatroomId");
            // Resolved once here; SendMessageAsyncTask sends through this room.
            chatRoom = ElvavoChatRoomFactory.findChatRoom(chatroomId, new ManagedObjectContext(), ((ApplicationClass) getApplication()).getConnection());
        }
        if (extras.containsKey("latitude")) {
            latitude = extras.getDouble("latitude");
            hasLatitude = true;
        }
        if (extras.containsKey("longitude")) {
            longitude = extras.getDouble("longitude");
            hasLongitude = true;
        }

        // Fills the header, title, duration and view count from youtubeItem and wires both
        // buttons, so it must run after youtubeItem is read above.
        getApiKey();

        YouTubePlayerView youTubePlayerView = (YouTubePlayerView) findViewById(R.id.youtube_view);
        // The activity itself is the initialization listener, so onInitializationSuccess or
        // onInitializationFailure follows.
        youTubePlayerView.initialize(apiKey, this);
    }

    private void getApiKey() {
        ((TextView) findViewById(R.id.tv_title)).setText(getString(R.string.online_video_details));

        TextView tvTitle = (TextView) findViewById(R.id.tv_youtube_title);
        tvTitle.setText(youtubeItem.getTitle());

        TextView tvDuration = (TextView) findViewById(R.id.tv_youtube_duration);
        tvDuration.setText(DateUtil.formatSecondsClock(youtubeItem.getDurationSec()));

        TextView tvNumViews = (TextView) findViewById(R.id.tv_youtube_numofviews);
        // NumberFormat uses the default locale, e.g. 1234567 views become "1,234,567" under a US
        // locale before being inserted into the views string.
        tvNumViews.setText(getString(R.string.online_video_views, NumberFormat.getInstance().format(youtubeItem.getNumOfViews())));

        View btnYoutubeSite = findViewById(R.id.layout_btn_youtube_site);
        btnYoutubeSite.setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View view) {

                String url = "http://www.youtube.com";
                // Falls back to the site's home page when the item has no video id.
                if (youtubeItem != null && !Strings.isNullOrEmpty(youtubeItem.getYoutubeID())) {
                    url = "http://www.youtube.com/watch?v=" + youtubeItem.getYoutubeID();
                }
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);

            }

        });
        View btnYoutubeSend = findViewById(R.id.layout_btn_youtube_send);
        btnYoutubeSend.setOnClickListener(new View.OnClickListener() {

            @Override

            public void onClick(View view) {

                // Runs the send on a background thread; the empty array is cast to String[] in
                // doInBackground and its contents are not read.
                new SendMessageAsyncTask().execute(new String[0]);

            }

        });

        // Without a chat room id there is nowhere to send, so the button is hidden and
        // SendMessageAsyncTask is reachable only when chatroomId was supplied.
        if (Strings.isNullOrEmpty(chatroomId)) {
            btnYoutubeSend.setVisibility(View.GONE);
        }
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider,
                                        YouTubeInitializationResult errorReason) {
        // Request code 1 is passed with the SDK's recovery dialog; any other failure gets a
        // generic error dialog.
        if (errorReason.isUserRecoverableError()) {
            // If the error is a recoverable error, the SDK will automatically prompt the user
            // to update the YouTube app when possible, or to enable installation from untrusted
            // sources.
            errorReason.getErrorDialog(this, 1).show();
        } else {
            ElvavoDialogFactory.createTextDialogBuilder(this, "", getString(R.string.error_generic)).show();
        }
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider,
                                        YouTubePlayer player, boolean wasRestored) {
        youTubePlayer = player;
        // During an active phone call the player is kept but the video is not cued and no
        // fullscreen listener is set, so fullscreen stays false and back simply closes the
        // activity.
        if (CallHelper.isPhoneCallActive(this)) {
            ElvavoDialogFactory.createTextDialogBuilder(this, "", getString(R.string.CALL_ACTIVE_RESTRICTION)).show();
        } else {
            youTubePlayer.setOnFullscreenListener(this);
            // When the player restored its own state, cueing again would reset it; otherwise
            // cueVideo loads the video without starting playback.
            if (!wasRestored) {
                youTubePlayer.cueVideo(youtubeItem.getYoutubeID());
            }
        }
    }

    @Override
    public void onFullscreen(boolean isFullscreen) {
        fullscreen = isFullscreen;
    }

    @Override
    protected YouTubePlayer.Provider getPlayerProvider() {
        // Returns the same view that onCreate initialized.
        return (YouTubePlayerView) findViewById(R.id.youtube_view);
    }

    private void loadApiKey() {
        //get api key from manifest
        try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            if (ai != null) {
                Bundle bundle = ai.metaData;
                // apiKey stays unchanged when the lookup throws one of the caught exceptions, so
                // onCreate's fallback applies.
                apiKey = bundle.getString("com.google.android.browser.apps.API_KEY");
            }
        } catch (Resources.NotFoundException | PackageManager.NameNotFoundException e) {
            Log.debug(logTag, "API key in manifast not found");
        }
    }

    @Override
    protected void onStart() {
        Log.debug(logTag, "onStart");
        // Refreshes apiKey on every start; the player was already initialized in onCreate with the
        // key chosen there.
        loadApiKey();
        super.onStart();
    }

    @Override
    public void onBackPressed() {
        if (fullscreen) {
            // youTubePlayer is set whenever fullscreen is true, since the fullscreen listener is
            // registered only after the player is stored.
            youTubePlayer.setFullscreen(false);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * All of the work, including starting MainActivity and finishing this activity, happens inside
     * doInBackground.
     */
    private class SendMessageAsyncTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] objects) {
            return sendMessage((String[]) objects);
        }

        protected String sendMessage(String... params) {
            HashMap<String, String> attributes = new HashMap<>();
            attributes.put("videoId", youtubeItem.getYoutubeID());
            attributes.put("videoName", youtubeItem.getTitle());
            // Numbers are sent as decimal strings, e.g. a 125-second video gives "125".
            attributes.put("duration", youtubeItem.getDurationSec() + "");
            attributes.put("thumbnail", youtubeItem.getThumbnailURL());
            attributes.put("viewCount", youtubeItem.getNumOfViews() + "");
            M800ShareContent.Builder builder = new M800ShareContent.Builder()
                    .setShareType(M800ShareContent.ShareType.YOUTUBE)
                    .setAttributes(attributes);

            // A location is attached only when both coordinates were present in the intent.
            if (hasLatitude && hasLongitude) {
                M800MessageLocation messageLocation = new M800MessageLocation(latitude, longitude);
                M800ShareContent shareContent = builder
                        .setLocation(messageLocation)
                        .build();

                chatRoom.sendContent(shareContent);
            } else {
                M800ShareContent shareContent = builder.build();

                chatRoom.sendContent(shareContent);
            }

            // Go back to MainActivity
            Intent intent = new Intent(YoutubeVideoDetailsActivity.this, MainActivity.class);
            // CLEAR_TOP brings an existing MainActivity to the front and finishes the activities
            // above it in the task.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Passed as an ordinal, so reordering the SwitchContentOptions constants changes what
            // this value selects.
            intent.putExtra("com.elvavo.elvavo.open_slide_menu", MainActivity.SwitchContentOptions.OPEN_SLIDE_MENU_CHATS.ordinal());

            if (!TextUtils.isEmpty(chatroomId)) {
                intent.putExtra("com.elvavo.elvavo.open_chatroom", chatroomId);
                if (hasLatitude && hasLongitude) {
                    // Marks for MainActivity that the shared item carried a location.
                    intent.putExtra("isLocationOn", true);
                }
                startActivity(intent);

                //finally finish this Activity
                finish();
            } else {
                // Not reached through the send button, which is hidden when chatroomId is empty.
                Log.error("Cannot go back to MainActivity because chatRoomId is empty!");
            }

            return null;
        }
    }
}
