/*
 * Feeds a ViewPager with pages of attachment buttons for the chat-room share panel. Each page
 * inflates a grid, and the grid's cells come from getAttachments, which builds the list from
 * feature switches, two static test flags and the user's country code. The three-argument
 * constructor sets those static flags, so getAttachments reflects the most recent such
 * construction. A colour set through setBackgroundRes is applied when cells are bound, and item
 * clicks go straight to the listener the caller supplies.
 */
package com.elvavo.elvavo.im.fragment.chatRoom.media;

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

import com.google.common.collect.Lists;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.utils.ConfigUtils;
import com.elvavo.elvavo.utils.PrefStore;

import java.util.List;

public class AttachmentAdapter extends PagerAdapter {
    /**
     * Static, so every instance and the static getAttachments share them; only the three-argument
     * constructor assigns them, and both stay false until it runs.
     */
    private static boolean youkuTestEnabled;
    private static boolean youtubeTestEnabled;

    /**
     * Each constant holds three resource ids: an icon drawable, a label string and a background
     * drawable. YOUTUBE and YOUKU have identical resources and differ only by identity.
     */
    enum ATTACHMENT {
        CAMERA(R.drawable.icon_chatroom_panel_camera, R.string.ss_camera,
                R.drawable.bg_attachment_item_camera),
        GALLERY(R.drawable.icon_chatroom_panel_gallery, R.string.ss_photo_library,
                R.drawable.bg_attachment_item_gallery),
        SHARED_CONTACT(R.drawable.icon_chatroom_panel_contacts, R.string.ss_sharing_elvavo_user,
                R.drawable.bg_attachment_item_contacts),
        FILE(R.drawable.icon_chatroom_panel_files, R.string.ss_sharing_file,
                R.drawable.bg_attachment_item_files),
        AUDIO(R.drawable.icon_chatroom_panel_audio, R.string.ss_sharing_audio,
                R.drawable.bg_attachment_item_audio),
        YOUTUBE(R.drawable.icon_chatroom_panel_video, R.string.web_video_shatel,
                R.drawable.bg_attachment_item_video),
        YOUKU(R.drawable.icon_chatroom_panel_video, R.string.web_video_shatel,
                R.drawable.bg_attachment_item_video),
        ITUNES(R.drawable.icon_chatroom_panel_music, R.string.ss_sharing_online_music,
                R.drawable.bg_attachment_item_music),
        ;

        private int mName;
        private int mRes;
        private int mBackground;

        /**
         * Arguments come icon first, then label, then background, which is not the field order;
         * new constants must follow this argument order.
         */
        ATTACHMENT(int res, int name, int background) {
            this.mName = name;
            this.mRes = res;
            this.mBackground = background;
        }

        public int getRes() {
            return mRes;
        }

        public int getName() {
            return mName;
        }

        public int getBackground() {
            return mBackground;
        }
    }

    private Context context;
    private AdapterView.OnItemClickListener itemClickListener;
    private int pageCount;
    private PanelButtonAdapter panelButtonAdapter;
    /**
     * A value above zero is a colour resource id applied to each cell, while zero or below makes
     * cells transparent; both constructors replace the -1 start value with the panel colour.
     */
    private int backgroundRes = -1;

    protected AttachmentAdapter(Context context,
                                AdapterView.OnItemClickListener itemClickListener) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        backgroundRes = R.color.chatroom_share_panel_bg;
    }

    public AttachmentAdapter(Context context, AdapterView.OnItemClickListener itemClickListener,
                             int pageCount) {
        this(context, itemClickListener);
        this.pageCount = pageCount;

        // Read on every construction and written into the static fields, so a later instance
        // overwrites the flags seen by earlier ones.
        youkuTestEnabled = PrefStore.getBoolean("com.elvavo.elvavo.test.chatroom.", false);
        youtubeTestEnabled = PrefStore.getBoolean("com.elvavo.elvavo.test.chatroom.youtube", false);
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // instantiateItem returns the page view itself as the key, so an identity comparison is
        // enough.
        return view == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = createPanelView();
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container1, int position, Object object) {
        // The cast requires the adapter to be attached only to a ViewPager; any other container
        // throws ClassCastException.
        ViewPager container = (ViewPager) container1;
        container.removeView((View) object);
    }

    private View createPanelView() {
        // The list is rebuilt for each page, so every page shows the same buttons and picks up
        // config values at creation time.
        List<ATTACHMENT> attachments = getAttachments();

        View v = LayoutInflater.from(context).inflate(R.layout.emoticon_container, null);
        GridView grid = (GridView) v.findViewById(R.id.icon_container);

        if (ConfigUtils.isSingleLineChatroomAttachmentEnabled()) {
            // The list always holds three to six entries: gallery, camera and one of file or
            // audio, plus optional contact, video and music. Four items get four columns in
            // single-line mode, otherwise two rows of two. Other sizes get six columns, or three
            // columns, so six items fill two rows of three.
            grid.setNumColumns(attachments.size() == 4 ? 4 : 6); //force single line
        } else {
            grid.setNumColumns(attachments.size() == 4 ? 2 : 3);
        }

        grid.setPadding(0, 0, 0, 0);
        grid.setHorizontalSpacing(0);
        grid.setVerticalSpacing(0);

        // Overwritten for each page created, so the field holds only the adapter of the most
        // recently instantiated page.
        panelButtonAdapter = new PanelButtonAdapter(attachments);
        grid.setAdapter(panelButtonAdapter);
        grid.setOnItemClickListener(itemClickListener);

        return v;
    }

    public void setBackgroundRes(int backgroundRes) {
        this.backgroundRes = backgroundRes;

        if (panelButtonAdapter != null) {
            // Rebinds only that last-created grid's cells; cells on other pages take the new
            // colour when they are next bound.
            panelButtonAdapter.notifyDataSetChanged();
        }
    }

    private class PanelButtonAdapter extends BaseAdapter {
        List<ATTACHMENT> items;

        PanelButtonAdapter(List<ATTACHMENT> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        @SuppressLint("NewApi")
        public View getView(int i, View convertView, ViewGroup parent) {

            View attachmentItem;
            // Recycled cells are reused as they are, so every property below is reset on each
            // bind, not only after inflation.
            if (convertView == null) {
                final LayoutInflater inflater = LayoutInflater.from(context);
                attachmentItem = inflater.inflate(R.layout.attachment_item, parent, false);
            } else {
                attachmentItem = convertView;
            }

            if (backgroundRes > 0) {
                attachmentItem.setBackgroundColor(context.getResources().getColor(backgroundRes));
            } else {
                attachmentItem.setBackgroundColor(Color.TRANSPARENT);
            }

            ImageView button = (ImageView) attachmentItem.findViewById(R.id.button_icon);

            RelativeLayout mapItem = (RelativeLayout) attachmentItem.findViewById(R.id.attachment_btn);
            // Forces the button area to fill its grid cell, replacing whatever params the inflated
            // layout gave it.
            mapItem.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams
                    .MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));

            TextView title = (TextView) attachmentItem.findViewById(R.id.button_name);

            ATTACHMENT item = items.get(i);
            button.setImageResource(item.getRes());
            button.setBackgroundResource(item.getBackground());
            title.setText(item.getName());
            return attachmentItem;
        }
    }

    public static List<ATTACHMENT> getAttachments() {
        // Insertion order here is the order cells appear in the grid: gallery, camera, then the
        // optional items.
        List<ATTACHMENT> contents = Lists.newArrayList();

        contents.add(ATTACHMENT.GALLERY);
        contents.add(ATTACHMENT.CAMERA);

        if (ConfigUtils.isChatContactSharingEnabled()) {
            contents.add(ATTACHMENT.SHARED_CONTACT);
        }

        if (ConfigUtils.isChatFileSharingEnabled()) {
            contents.add(ATTACHMENT.FILE);
        } else {
            // Exactly one of FILE and AUDIO is always added, which keeps the list at three entries
            // or more.
            contents.add(ATTACHMENT.AUDIO);
        }

        if (ConfigUtils.isChatYoutubeYoukuEnabled()) {
            String countryCode = ElvavoDatabase.User.getIsoCountryCode();

            // Test flags take priority over the country code, and the YouTube flag wins when both
            // are set.
            if (youtubeTestEnabled) {
                contents.add(ATTACHMENT.YOUTUBE);
            } else if (youkuTestEnabled) {
                contents.add(ATTACHMENT.YOUKU);
            } else {
                // Net effect: only a non-null code equal to cn, in any letter case, yields YOUKU;
                // any other code, or a null one, yields YOUTUBE.
                if (countryCode != null && !countryCode.equalsIgnoreCase("cn")) {
                    contents.add(ATTACHMENT.YOUTUBE);
                } else if (countryCode != null && countryCode.equalsIgnoreCase("cn")) {
                    contents.add(ATTACHMENT.YOUKU);
                } else {
                    contents.add(ATTACHMENT.YOUTUBE);
                }
            }
        }

        if (ConfigUtils.isChatMusicItunesEnabled()) {
            contents.add(ATTACHMENT.ITUNES);
        }

        return contents;
    }

    @Override
    public int getItemPosition(Object object) {
        // Marks every page as stale, so notifyDataSetChanged destroys and rebuilds all pages,
        // which also calls getAttachments again.
        return POSITION_NONE;
    }
}
