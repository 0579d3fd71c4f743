/*
 * A list row for a YouTube result: it inflates youtube_list_item into itself and fills title, view
 * count, duration and thumbnail from a YoutubeItem. The static recordHistory stores a viewed item
 * as a history row, which the recently viewed list reads back newest first.
 */
package com.elvavo.elvavo.im.share.youtube;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.elvavo.database.DBYouTubeHistory;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.im.share.utility.LoadingThumbnail;
import com.elvavo.elvavo.utils.DateUtil;
import com.elvavo.utils.ElvavoStringUtils;

import java.text.NumberFormat;

public class YoutubeListViewItem  extends LinearLayout {

	private LoadingThumbnail thumbnail;
	private TextView durationView;
	private TextView titleView;
	private Context context;
	private TextView numViewsView;
	
	public YoutubeListViewItem(Context context) {
		super(context);
		this.context = context;
		initViews(context);
	}
	
	
	private void initViews(Context context) {
		View.inflate(context, R.layout.youtube_list_item, this);
		thumbnail = (LoadingThumbnail)findViewById(R.id.loadingThumbnail);
		durationView = (TextView) findViewById(R.id.durationTextView);
		titleView = (TextView) findViewById(R.id.titleTextView);
		numViewsView = (TextView) findViewById(R.id.numViewsTextView);
	}
	

	/**
	 * Binds one item to the row's views. A missing or empty thumbnail URL clears the image, so
	 * nothing set earlier on this row stays visible.
	 */
	public void setYoutubeListViewItem(YoutubeItem item) {
		// Titles are XML-unescaped before display, since they may carry entities such as &amp;.
		titleView.setText(ElvavoStringUtils.unescapeXml(item.getTitle()));
		// The count uses the default locale's grouping, e.g. 1234567 is shown as 1,234,567 in an
		// English locale.
		numViewsView.setText(context.getString(R.string.online_video_views, NumberFormat.getInstance().format(item.getNumOfViews())));
		durationView.setText(DateUtil.formatSecondsClock(item.getDurationSec()));

		if ( !Strings.isNullOrEmpty(item.getThumbnailURL()) ){
			thumbnail.setImageUrl(item.getThumbnailURL());
		} else {
			thumbnail.clearImage();
		}
	}

	
	public static void recordHistory(YoutubeItem youtubeItem) {
		// Saves the viewed video to the YouTube history table
    	DBYouTubeHistory history = ManagedObjectFactory.newYouTubeHistory();
    	history.setTitle( youtubeItem.getTitle() );
    	history.setDuration(youtubeItem.getDurationSec());
    	// The current time in milliseconds is the field the recently viewed list sorts on, so the
    	// entry just recorded sorts first there.
    	history.setLastViewTime(System.currentTimeMillis());
    	history.setNumOfViews(youtubeItem.getNumOfViews());
    	history.setYoutubeId( youtubeItem.getYoutubeID() );
    	history.setThumbnailUrl( youtubeItem.getThumbnailURL() );
    	// A fresh context is created per call to register and save the single history object.
    	ManagedObjectContext context = new ManagedObjectContext();
		context.register(history);
		context.save(true);
    }
}
