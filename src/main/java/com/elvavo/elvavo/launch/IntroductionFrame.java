/*
 * A full-size page view for the introduction pager that shows one tutorial step: an icon, a title
 * and a description. Steps come from three parallel resource arrays read by the same index, and
 * the title array sets how many there are. getTutorialSize reads that count through the
 * application instance, so the adapter can size itself before any frame exists. loadPage rebuilds
 * the step list and fills the views for one index, and clearIcon drops the image when the page is
 * removed.
 */
package com.elvavo.elvavo.launch;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.elvavo.Log;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.main.ApplicationClass;

import java.util.List;

public class IntroductionFrame extends FrameLayout{
	
	public static final String TAG = "IntroductionFrame";

	/**
	 * Value holder for one step. iconRes is 0 when the icon array has no resource at that index.
	 */
	public static class TUTORIAL {
		
		private int iconRes;
		private String title;
		private String description;
		
		public int getIconRes() {
			return iconRes;
		}
		
		public String getTitle() {
			return title;
		}
		
		public String getDescription() {
			return description;
		}

		public TUTORIAL(int iconRes, String title, String description) {
			super();
			this.iconRes = iconRes;
			this.title = title;
			this.description = description;
		}
		
	}
	
	public IntroductionFrame(Context context) {
		this(context, null);
	}
	
	public IntroductionFrame(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public IntroductionFrame(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		// With a non-null root, inflate attaches the layout to this frame and returns the frame
		// itself, so these match-parent params are set on the frame.
		View view = LayoutInflater.from(getContext()).inflate(R.layout.introduction_frame, this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		view.setLayoutParams(params);
	}

	public static int getTutorialSize() {
		final ApplicationClass appInstance =  ApplicationClass.getInstance();
		// With no application instance the count is 0, which gives the pager no pages.
		if(appInstance == null) {
			Log.wtf("No ApplicationClass instance can be found!!!");
			return 0;
		}
            
		return appInstance.getResources().getStringArray(R.array.tutorial_titles).length;
	}
	
	private List<TUTORIAL> getEnableTutorialList(){
		String[] titles = getResources().getStringArray(R.array.tutorial_titles);
		String[] descriptions = getResources().getStringArray(R.array.tutorial_descriptions);
		TypedArray icons = getResources().obtainTypedArray(R.array.tutorial_icons);
		
		List<TUTORIAL> tutorials = Lists.newArrayList();
		
		// The title count drives the loop, so the description and icon arrays must be at least as
		// long as the title array.
		for (int i=0; i < titles.length; i++) {
			String desc = descriptions[i];
			// Only the first description is used as a format string, with the app name passed as
			// its argument.
			if (i == 0) {
				desc = String.format(desc, getResources().getString(R.string.app_name));
			}
			
			tutorials.add(new TUTORIAL(icons.getResourceId(i, 0), titles[i], desc));
		}
		// The TypedArray is recycled only after every icon id has been read.
		icons.recycle();
		return tutorials;
	}

	public void loadPage(int pagePosition) {
		if(getResources() == null) {
			Log.error("Cannot get resources!");
			return;
		}
		
		TextView title = (TextView) findViewById(R.id.tutorial_title_text_view);
		TextView content = (TextView) findViewById(R.id.tutorial_content_text_view);
		ImageView icon = (ImageView) findViewById(R.id.page_icon);
		
		// The whole list is rebuilt on each call. A position outside the title array throws.
		TUTORIAL tutorial = getEnableTutorialList().get(pagePosition);

		icon.setImageResource(tutorial.getIconRes());
		title.setText(tutorial.getTitle());
		content.setText(tutorial.getDescription());
	}
	
	public void clearIcon(){
		ImageView icon = (ImageView) findViewById(R.id.page_icon);
		// Drops the page image when the pager removes this frame.
		icon.setImageBitmap(null);
	}
}
