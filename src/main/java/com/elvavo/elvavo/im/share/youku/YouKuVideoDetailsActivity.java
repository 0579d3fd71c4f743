/*
 * Shows a YouKu video passed in the launching intent and offers three actions: open its web page,
 * play it in YouKuVideoViewActivity, or post it as share content to a chat room. onCreate copies
 * the extras into fields before initViews wires the buttons. The extras are the item, the chat
 * room id and the coordinates. The background SendMessageAsyncTask later reads those same fields
 * to build the message, then returns to MainActivity with that room open.
 */
package com.elvavo.elvavo.im.share.youku;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.m800.sdk.chat.M800MessageLocation;
import com.elvavo.chat.outgoing.simple.M800ShareContent;
import com.elvavo.chat.room.ElvavoChatRoom;
import com.elvavo.chat.room.ElvavoChatRoomFactory;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.call.helper.CallHelper;
import com.elvavo.elvavo.dialog.ElvavoDialogFactory;
import com.elvavo.elvavo.main.BaseActivity;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.utils.DateUtil;
import com.elvavo.elvavo.utils.media.image.ImageDownloader;

import java.text.NumberFormat;
import java.util.HashMap;

public class YouKuVideoDetailsActivity extends BaseActivity{

	private YouKuItem youkuItem;
	private ImageView thumbnailView;
	private String chatroomId;
	/**
	 * Boxed coordinates stay null unless the matching extra arrives. The two has-flags record
	 * presence, and a sent message gets a location only when both are set.
	 */
	private Double latitude;
	private Double longitude;
	private boolean hasLatitude;
	private boolean hasLongitude;	
	private ElvavoChatRoom chatRoom;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.youku_playerview);
		
		Bundle bundle = getIntent().getExtras();
		if ( bundle.getSerializable("youkuItem") != null ){
			youkuItem = (YouKuItem) bundle.getSerializable("youkuItem");
		}
		
		// The chat room is looked up only when an id is supplied. Without one, chatRoom stays null
		// and initViews hides the send button.
		if ( bundle.getString("chatroomId") != null ){
			chatroomId = bundle.getString("chatroomId");
			ManagedObjectContext objectContext = new ManagedObjectContext();
			chatRoom = ElvavoChatRoomFactory.findChatRoom(chatroomId, objectContext, getConnectMassMarket());
		}
		
		// containsKey is checked because Bundle.getDouble returns 0.0 for a missing key, which
		// could not be told apart from a real coordinate of zero.
		if (bundle.containsKey("latitude")) {
			latitude = bundle.getDouble("latitude");
			hasLatitude = true;
		}
		
		if (bundle.containsKey("longitude")) {
			longitude = bundle.getDouble("longitude");
			hasLongitude = true;
		}
		
		// initViews assigns thumbnailView, so it must run before the thumbnail load below.
		initViews();
		
		ImageDownloader.getInstance().displayWithLoadingView(youkuItem.getThumbnailURL(), thumbnailView,
				null);
	}
	
	private void initViews() {
		thumbnailView = (ImageView) findViewById(R.id.iv_youku);

		TextView titleView = (TextView) findViewById(R.id.tv_title);
		titleView.setText(getString(R.string.ss_sharing_online_video));
		
		((TextView) findViewById(R.id.tv_youku_title)).setText(youkuItem.getTitle());

		((TextView) findViewById(R.id.tv_youku_duration)).setText(DateUtil.formatSecondsClock(youkuItem.getDurationSec()));
		
		((TextView) findViewById(R.id.tv_youku_numofviews)).setText(getString(R.string.online_video_views, NumberFormat.getInstance().format(youkuItem.getNumOfViews())));

		// Builds the video's web page address from its YouKu id and hands it to any app that can
		// handle ACTION_VIEW for that address.
		View viewInYouku = findViewById(R.id.layout_btn_youku_site);
		viewInYouku.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				String url = "http://v.youku.com/v_show/id_"+youkuItem.getYoukuID()+".html";
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				startActivity(intent);
			}
			
		});

		View sendView = findViewById(R.id.layout_btn_youku_send);
		sendView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new SendMessageAsyncTask().execute();
			}
		});

		// Sending needs a target room, so the send button is removed from the layout when no chat
		// room id was passed.
		if ( Strings.isNullOrEmpty(chatroomId) ){
			sendView.setVisibility(View.GONE);
		}
		
		Button playVideoBtn = (Button) findViewById(R.id.btn_playvideo);
		playVideoBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				// Playback starts only when neither call check reports a call; otherwise an
				// untitled dialog explains the restriction.
				if( !CallHelper.isPhoneCallActive(YouKuVideoDetailsActivity.this) && !CallHelper.isCallInProgress()) {
					
					Bundle bundle = new Bundle();
					bundle.putString("youku_video_id", youkuItem.getYoukuID());
					Intent intent = new Intent(YouKuVideoDetailsActivity.this,
							YouKuVideoViewActivity.class);
					// With FLAG_ACTIVITY_CLEAR_TOP, if a player activity already sits in this
					// task, everything above it is cleared instead of stacking another copy on
					// top.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtras(bundle);
					startActivity(intent);
				}
				else {
					ElvavoDialogFactory.createTextDialogBuilder(
							YouKuVideoDetailsActivity.this,
							"",
							getString(R.string.CALL_ACTIVE_RESTRICTION)).show();
				}
			}
			
		});
	}
	
	/**
	 * Runs off the main thread. It packs the item into string attributes and sends them through
	 * chatRoom, then opens MainActivity on the chat list with this room selected and finishes this
	 * screen. It relies on chatRoom having been found in onCreate.
	 */
	private class SendMessageAsyncTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			
			HashMap<String, String> attributes = new HashMap<String, String>();
			attributes.put("videoId", youkuItem.getYoukuID());
			attributes.put("videoName", youkuItem.getTitle());
			// Numbers are stored as decimal strings, e.g. a 245-second clip becomes "245".
			attributes.put("duration", youkuItem.getDurationSec() + "");
			attributes.put("thumbnail", youkuItem.getThumbnailURL());
			attributes.put("viewCount", youkuItem.getNumOfViews() + "");

			M800ShareContent.Builder contentBuilder = new M800ShareContent.Builder()
					.setShareType(M800ShareContent.ShareType.YOUKU)
					.setAttributes(attributes);

			if (hasLatitude && hasLongitude) {
				M800MessageLocation location = new M800MessageLocation(latitude, longitude);

				chatRoom.sendContent(((M800ShareContent.Builder) contentBuilder.setLocation(location)).build());
			} else {
				chatRoom.sendContent(contentBuilder.build());
			}

			Intent intent = new Intent(YouKuVideoDetailsActivity.this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// The enum is passed by ordinal, so MainActivity must map the int back by position;
			// reordering the SwitchContentOptions constants would change which screen opens.
			intent.putExtra("com.elvavo.elvavo.open_slide_menu", MainActivity.SwitchContentOptions.OPEN_SLIDE_MENU_CHATS.ordinal());

			// Navigation and finish happen only with a room id; otherwise the message is sent and
			// this screen stays open.
			if (!Strings.isNullOrEmpty(chatroomId)) {
				intent.putExtra("com.elvavo.elvavo.open_chatroom", chatroomId);

				if (hasLatitude && hasLongitude) {
					intent.putExtra("isLocationOn",true);
				}

				startActivity(intent);
				YouKuVideoDetailsActivity.this.finish();
			}
			
			return null;
		}
		
	}
}
