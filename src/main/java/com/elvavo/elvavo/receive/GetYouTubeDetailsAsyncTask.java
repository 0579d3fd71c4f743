/*
 * Shares a YouTube video into a chat with one member, as a rich card when the video's details can
 * be fetched and as plain text otherwise. The constructor makes sure the owner activity has a
 * dialog, and onPreExecute turns it into a non-cancellable progress view. doInBackground finds or
 * creates the member's chat room and downloads the video's JSON entry, and onPostExecute parses it
 * and sends the message. A failed download or parse falls back to the title plus the received
 * text; only a missing member is reported as an error. When isLast is set, the task then opens the
 * chat room.
 */
package com.elvavo.elvavo.receive;

import android.os.AsyncTask;

import com.google.common.base.Strings;
import com.elvavo.Log;
import com.elvavo.chat.ElvavoChatMember;
import com.elvavo.chat.ElvavoChatRoom;
import com.elvavo.chat.message.IM800Message;
import com.elvavo.elvavo.core.R;
import com.elvavo.elvavo.dialog.ElvavoDialogFactory;
import com.elvavo.elvavo.im.share.youtube.YoutubeItem;
import com.elvavo.elvavo.utils.NavigationHelper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetYouTubeDetailsAsyncTask extends AsyncTask<Void, Void, String>
{
	ReceiveContentActivity ownerActivity;
	ElvavoChatMember member;
	boolean isLast;
	boolean isError = false;
	String youTubeID, youTubeTitle;
	String receiveText;
	ElvavoChatRoom chatRoom = null;
	
	public GetYouTubeDetailsAsyncTask(ElvavoChatMember _m, boolean _isLast, ReceiveContentActivity _ownerActivity, String _youTubeID, String _youTubeTitle, String _receiveText)
	{
		Log.d("GetYouTubeDetailsAsyncTask: constructor");
		member = _m;
		isLast = _isLast;
		ownerActivity = _ownerActivity;
		youTubeID = _youTubeID;
		youTubeTitle = _youTubeTitle;
		receiveText = _receiveText;
		// The dialog is created here, before execution starts, because onPreExecute dereferences
		// it without a check.
		if(ownerActivity.getDialog() == null)
		{
			ownerActivity.createNewDialog();
		}
	}
	
	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		Log.d("GetYouTubeDetailsAsyncTask: onPreExecute");
		
		ownerActivity.getDialog().setMessageRes(R.string.PLEASE_WAIT);
		ownerActivity.getDialog().setCancelable(false);
		ownerActivity.getDialog().showProgress();
	}
	
	@Override
	protected String doInBackground(Void... params)
	{
		Log.d("GetYouTubeDetailsAsyncTask: doInBackground");
		
		String res = null;
		// A null member is the only case that sets isError; network failures just leave res null.
		if(member != null)
		{
			chatRoom = ElvavoChatRoom.getChatRoom(member.getMemberID());
			if (chatRoom == null)
			{
				chatRoom = ElvavoChatRoom.createChatRoom(member);
			}
			
			StringBuilder youtubeUrlBuilder = new StringBuilder();
			// The request URL is the configured base URL, the video path and the video id, asking
			// for the JSON form of the entry.
			youtubeUrlBuilder.append(ownerActivity.getString(R.string.youtube_gdata_base_url)).append("/feeds/api/videos/");
			youtubeUrlBuilder.append(youTubeID + "?alt=json&v=2");
			
			try
			{
				res = getSearchResultJsonString(youtubeUrlBuilder.toString());
				Log.d(res);
			}
			catch (Exception e)
			{
				// Any fetch failure is logged and swallowed, so onPostExecute receives null and
				// uses the plain-text fallback.
				e.printStackTrace();
			}
		}
		else
		{
			isError = true;
		}
		return res;
	}

	@Override
	protected void onPostExecute(String _res)
	{
		Log.d("GetYouTubeDetailsAsyncTask: onPostExecute");
		
		if (!isError)
		{
			if (!Strings.isNullOrEmpty(_res))
			{
				try
				{
					// Parsing throws if the thumbnail list is empty, and the catches below turn that
					// into the plain-text fallback.
					YoutubeItem youtubeItem = this.parseResult2Item(_res);				
					
					// Numeric values go in as decimal strings, so a 215-second video is stored as
					// "215".
					HashMap<String, String> info = new HashMap<String, String>();
					info.put("videoId", youtubeItem.getYoutubeID());
					info.put("videoName", youtubeItem.getTitle());
					info.put("duration", youtubeItem.getDurationSec() + "");
					info.put("thumbnail", youtubeItem.getThumbnailURL());
					info.put("viewCount", youtubeItem.getNumOfViews() + "");
					
					chatRoom.sendSharingMessage(IM800Message.MessageContentType.youtube, info);
					
					// Only the task for the last selected member navigates, so sharing to several
					// members opens one chat room.
					if (isLast)
					{
						NavigationHelper.launchChatRoom(ownerActivity, chatRoom.getRoomId());
					}
				}
				catch (JSONException ex) 
				{
					ex.printStackTrace();
					sendAsNormalTest(chatRoom);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					sendAsNormalTest(chatRoom);
				}
			}
			else
			{
				sendAsNormalTest(chatRoom);
			}
		}
		else
		{
			// On error the selection is cleared and the progress dialog closed before the generic
			// error is shown.
			ownerActivity.getListSelectedJID().clear();
			ownerActivity.getDialog().dismiss();
			ElvavoDialogFactory.createOkDialogBuilder(ownerActivity, R.string.reminder, R.string.ERROR_GENERIC).show();
		}
	}
	
	private void sendAsNormalTest(ElvavoChatRoom chatRoom)
	{
		//Send plain text
		String temp = youTubeTitle + "\n" + receiveText;
		chatRoom.sendMessage(temp);
		if (isLast)
		{
			NavigationHelper.launchChatRoom(ownerActivity, chatRoom.getRoomId());
		}
	}

	private String getSearchResultJsonString(String youtubeUrl) throws Exception
	{
		DefaultHttpClient httpClient = new DefaultHttpClient(new BasicHttpParams());
		HttpGet httpGet = new HttpGet(youtubeUrl);
				
		httpGet.setHeader("Content-type", "application/json");

		// making GET request.	
		HttpResponse response = httpClient.execute(httpGet);
		HttpEntity entity = response.getEntity();
		InputStream is = entity.getContent();
		// Every line is re-terminated with a newline, so the returned body always ends with one;
		// an exception from the request propagates to doInBackground.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
		StringBuilder sb = new StringBuilder();
		String line = null;
		
		while ((line = reader.readLine()) != null)
		{
			sb.append(line + "\n");
		}
		reader.close();
		String jsonString = sb.toString();
	
		return jsonString;
	}
	
	private YoutubeItem parseResult2Item(String _res) throws JSONException, Exception
	{
		YoutubeItem result = null;	
		
		// Missing keys make the getJSONObject, getString and getLong calls throw JSONException,
		// which the caller turns into the text fallback.
		JSONObject jsonObject = new JSONObject(_res);
		JSONObject joEntry = jsonObject.getJSONObject("entry");
		JSONObject joTitle = joEntry.getJSONObject("title");
		String title = joTitle.getString("$t");
		
		JSONObject joStatistic = joEntry.getJSONObject("yt$statistics");
		long numOfViews = joStatistic.getLong("viewCount");
		
		int duration = 0;
		JSONObject joMediaGroup = joEntry.getJSONObject("media$group");
		JSONArray jsonArrayMediaContent = joMediaGroup.getJSONArray("media$content");
		// An empty media$content array leaves the duration at 0 rather than failing.
		if(jsonArrayMediaContent.length() > 0)
		{
			JSONObject jsonObjectMediaContent = jsonArrayMediaContent.getJSONObject(0);
			duration = jsonObjectMediaContent.getInt("duration");
		}
		
		ArrayList<String> thumbnailURLs = new ArrayList<String>();
		JSONArray jsonArrayMediaThumbnail = joMediaGroup.getJSONArray("media$thumbnail");
		for(int j = 0; j < jsonArrayMediaThumbnail.length(); j++)
		{
			JSONObject jsonObjectThumbnailContent = jsonArrayMediaThumbnail.getJSONObject(j);
			String thumbnailURL = jsonObjectThumbnailContent.getString("url");
			thumbnailURLs.add(thumbnailURL);	
		}
		
		JSONObject joVideoID = joMediaGroup.getJSONObject("yt$videoid");
		String youtubeID = joVideoID.getString("$t");		
		
		// Only the first thumbnail URL is kept.
		result = new YoutubeItem(youtubeID, title, numOfViews, duration, thumbnailURLs.get(0));
		
		return result;
	}
}
