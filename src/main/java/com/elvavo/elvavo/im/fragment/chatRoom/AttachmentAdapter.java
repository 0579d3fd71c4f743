/*
 * Supplies the pages of the chat room attachment panel to a ViewPager, each page a grid of buttons
 * built from the same attachment list. getAvailableAttachment decides which actions appear and in
 * what order, from config switches, two test flags and the user's country code. The grid's click
 * listener receives the position in that list. The test flags are static and are loaded only when
 * the three-argument constructor runs, so earlier calls see them as false.
 */
package com.elvavo.elvavo.im.fragment.chatRoom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.utils.ConfigUtils;
import com.elvavo.elvavo.utils.PrefStore;

import java.util.List;

public class AttachmentAdapter extends PagerAdapter {

	private Context context;
	private int totalPageNum;
	private int backgroundColorId = -1;
	private PanelButtonAdapter panelButtonAdapter;
	private AdapterView.OnItemClickListener onItemClickListener;

	/**
	 * Each action's icon and label resources; the constructor takes the icon first and the label
	 * second, the reverse of the field order.
	 */
	enum ATTACHMENT {
		CAMERA(R.drawable.btn_attach_camera, R.string.ss_camera),
		GALLERY(R.drawable.btn_attach_gallery, R.string.ss_photo_library),
		SHRED(R.drawable.btn_attach_timeout, R.string.ss_sharing_ephemeral),
		AUDIO(R.drawable.btn_attach_audio, R.string.ss_sharing_audio),
		YOUTUBE(R.drawable.btn_attach_youtube, R.string.web_video_shatel),
		YOUKU(R.drawable.btn_attach_youku, R.string.web_video_shatel),
		ITUNES(R.drawable.btn_attach_music, R.string.ss_sharing_online_music);
		private int mName;
		private int mRes;

		ATTACHMENT(int res, int name) {
			mName = name;
			mRes = res;
		}

		public int getRes() {
			return mRes;
		}

		public int getName() {
			return mName;
		}
	}

	/**
	 * Leaves totalPageNum at 0, so an adapter built only through this constructor reports no
	 * pages.
	 */
	protected AttachmentAdapter(Context context, AdapterView.OnItemClickListener girdViewItemClickListener) {
		this.context = context;
		this.onItemClickListener = girdViewItemClickListener;
		backgroundColorId = R.color.chatroom_share_panel_bg;
	}

	public AttachmentAdapter(Context context, AdapterView.OnItemClickListener girdViewItemClickListener,
			int totalPageNum) {
		this(context, girdViewItemClickListener);
		this.totalPageNum = totalPageNum;
		testYouku = PrefStore.getBoolean("com.elvavo.elvavo.test.chatroom.", false);
		testYoutube = PrefStore.getBoolean("com.elvavo.elvavo.test.chatroom.youtube",
				false);
	}

	@Override
	public int getCount() {
		return totalPageNum;
	}

	
	@Override
	public int getItemPosition(Object object) {
		// Makes the ViewPager drop and rebuild every page after notifyDataSetChanged instead of
		// keeping existing views.
		return POSITION_NONE;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Every position gets an identical panel; the position itself is not used.
		View panelView = initSharePanel();
		container.addView(panelView);
		return panelView;
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		return arg0 == arg1;
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		ViewPager pViewPager = ((ViewPager) container);
		pViewPager.removeView((View) object);
	}


	private View initSharePanel() {
		List<ATTACHMENT> list = getAvailableAttachment();
		View view = LayoutInflater.from(context).inflate(R.layout.emoticon_container, null);
		GridView gridView = (GridView) view.findViewById(R.id.icon_container);
		// Four items fill one row of four or a two by two grid; otherwise six columns in one row
		// or three columns, e.g. five or six items give two rows of three.
		if (ConfigUtils.isSingleLineChatroomAttachmentEnabled()) {
			gridView.setNumColumns((list.size() == 4)?4:6);
		} else {
			gridView.setNumColumns(list.size() == 4 ? 2 : 3);
		}
		gridView.setPadding(0, 0, 0, 0);
		gridView.setHorizontalSpacing(0);
		gridView.setVerticalSpacing(0);
		// Overwritten by each new page, so setBackgroundColorId refreshes only the most recently
		// built grid.
		panelButtonAdapter = new PanelButtonAdapter(list);
		gridView.setAdapter(panelButtonAdapter);
		gridView.setOnItemClickListener(onItemClickListener);

		return view;
	}
	
	/**
	 * Takes a color resource id; a value of 0 or below makes the buttons transparent.
	 */
	public void setBackgroundColorId(int id) {
		backgroundColorId = id;
		if (panelButtonAdapter != null) {
			panelButtonAdapter.notifyDataSetChanged();
		}
	}

	// test only variable
	private static boolean testYouku = false;
	private static boolean testYoutube = false;

	/**
	 * Camera, gallery and audio are always present, with the timeout action between gallery and
	 * audio when it is enabled.
	 */
	public static List<ATTACHMENT> getAvailableAttachment() {
		List<ATTACHMENT> list = Lists.newArrayList();
		list.add(ATTACHMENT.CAMERA);
		list.add(ATTACHMENT.GALLERY);
		if (ConfigUtils.isTimeOutEnable()) {
			list.add(ATTACHMENT.SHRED);
		}
		list.add(ATTACHMENT.AUDIO);
		if (ConfigUtils.isChatYoutubeYoukuEnabled()) {
			String countryCode = null;
			if (!Strings.isNullOrEmpty(ElvavoDatabase.User.getIsoCountryCode())) {
				countryCode = ElvavoDatabase.User.getIsoCountryCode();
			}
			// The test flags override the country; otherwise a "cn" code in any letter case gives
			// Youku, and any other or missing code gives YouTube.
			if (testYoutube) {
				list.add(ATTACHMENT.YOUTUBE);
			} else if (testYouku) {
				list.add(ATTACHMENT.YOUKU);
			} else {
				if (countryCode != null && !countryCode.equalsIgnoreCase("cn")) {
					list.add(ATTACHMENT.YOUTUBE);
				} else if (countryCode != null && countryCode.equalsIgnoreCase("cn")) {
					list.add(ATTACHMENT.YOUKU);
				} else {
					list.add(ATTACHMENT.YOUTUBE);
				}
			}
		}
		if (ConfigUtils.isChatMusicItunesEnabled()) {
			list.add(ATTACHMENT.ITUNES);
		}
		return list;
	}

	private class PanelButtonAdapter extends BaseAdapter {
		List<ATTACHMENT> list;

		PanelButtonAdapter(List<ATTACHMENT> attachments) {
			this.list = attachments;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are not used; clicks are told apart by position.
			return 0;
		}

		@SuppressLint("NewApi")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.attachment_item,
						parent, false);
			}

			// Applied again on every call because convertView may be a recycled view carrying an
			// older background.
			if (backgroundColorId > 0) {
				convertView.setBackgroundColor(context.getResources().getColor(backgroundColorId));
			} else {
				convertView.setBackgroundColor(Color.TRANSPARENT);
			}

			ImageView buttonIcon = (ImageView) convertView.findViewById(R.id.button_icon);
            RelativeLayout frameLayout = (RelativeLayout) convertView.findViewById(R.id.attachment_btn);
            // Makes the button fill its whole grid cell.
            frameLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.MATCH_PARENT));
			TextView buttonName = (TextView) convertView.findViewById(R.id.button_name);

			ATTACHMENT attachment = list.get(position);
			buttonIcon.setImageResource(attachment.getRes());
			buttonName.setText(attachment.getName());
			return convertView;
		}
	}
}
