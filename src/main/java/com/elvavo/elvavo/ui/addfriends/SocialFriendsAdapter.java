/*
 * Fills a list with rows for social-network friends, showing each friend's name with emoji
 * rendering, a rounded profile picture and one action icon. Friends marked connected get a plain
 * app icon. The others get a tinted invite button that subscribes to the friend's JID through the
 * mass-market connection and shows a toast when the returned code is NO_ERROR. Rows are recycled
 * through a ViewHolder stored as the row's tag, and the data comes in only through setFriends.
 */
package com.elvavo.elvavo.ui.addfriends;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvavo.connect.ElvavoConnectMassMarket;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.im.emoticon.EmojiImageGetter;
import com.elvavo.elvavo.im.emoticon.ElvavoEmoticonUtils;
import com.elvavo.elvavo.ui.addfriends.SocialFriendsFragment.FacebookFriend;
import com.elvavo.elvavo.utils.media.image.ImageDownloader;
import com.elvavo.elvavo.utils.media.image.ImageHolder;
import com.elvavo.elvavo.utils.media.image.ImageRadius;
import com.elvavo.elvavo.utils.media.image.ElvavoRoundedBitmapDisplayer;
import com.elvavo.type.ElvavoError;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

public class SocialFriendsAdapter extends BaseAdapter {
    private static final String TAG = "SocialFriendsAdapter";

    private Context context;
    /**
     * Starts empty so getCount returns 0 before setFriends is called. setFriends stores the
     * caller's list itself rather than a copy.
     */
    private List<FacebookFriend> friends = new ArrayList<FacebookFriend>();
    private LayoutInflater inflater;
    private ImageDownloader imageDownloader;
    private EmojiImageGetter emojiGetter;
    private BitmapDisplayer displayer;
    private ElvavoConnectMassMarket massMarketConnect;

    @Override
    public Object getItem(int arg0) {
        return getFriend(arg0);
    }

    /**
     * Caches the row's child views so recycled rows skip findViewById. It is stored on the row
     * through setTag in bindViews.
     */
    private static class ViewHolder {
        private TextView ageText;
        private TextView nameText;
        private TextView locationText;
        private ImageView userIcon;
        private ImageView blockIcon;
        private ImageView genderIcon;
        private ImageView deleteButton;
        private ImageView addButton;

        public void bindViews(View view) {
            ageText = (TextView) view.findViewById(R.id.tv_age);
            nameText = (TextView) view.findViewById(R.id.tv_name);
            locationText = (TextView) view.findViewById(R.id.tv_location);
            userIcon = (ImageView) view.findViewById(R.id.iv_user_icon);
            blockIcon = (ImageView) view.findViewById(R.id.iv_block_icon);
            deleteButton = (ImageView) view.findViewById(R.id.btn_friend_delete);
            addButton = (ImageView) view.findViewById(R.id.btn_friend_add);
            genderIcon = (ImageView) view.findViewById(R.id.iv_gender);

            // These views are fixed once per inflated row and getView never changes them, so
            // recycled rows keep this layout. The block icon is reused to show the Facebook badge.
            ageText.setVisibility(View.GONE);
            genderIcon.setVisibility(View.GONE);
            locationText.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            blockIcon.setVisibility(View.VISIBLE);
            blockIcon.setImageResource(R.drawable.ico_facebook_user);

            view.setTag(this);
        }
    }

    public SocialFriendsAdapter(Context context, ElvavoConnectMassMarket massMarketConnect) {
        this.context = context;
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.imageDownloader = ImageDownloader.getInstance();
        this.emojiGetter = new EmojiImageGetter(13, this.context);
        // Profile pictures are rounded with the same radius as contact-list icons.
        this.displayer = new ElvavoRoundedBitmapDisplayer(ImageRadius.ContactListIcon.getRadius(this.context));
        this.massMarketConnect = massMarketConnect;
    }

    public void setFriends(List<FacebookFriend> friends) {
        this.friends = friends;
        // Replacing the list and notifying makes the list view ask for the count and rows again.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.friends.size();
    }

    public FacebookFriend getFriend(int position) {
        return this.friends.get(position);
    }

    @Override
    public long getItemId(int arg0) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        View rowView = convertView;
        if (rowView == null) {
            holder = new ViewHolder();
            rowView = this.inflater.inflate(R.layout.add_friends_item, null);
            holder.bindViews(rowView);
        } else {
            // A recycled row always carries the holder set by bindViews when it was first
            // inflated.
            holder = (ViewHolder) rowView.getTag();
        }

        final FacebookFriend friend = this.friends.get(position);
        holder.nameText.setText(ElvavoEmoticonUtils.toSpannable(friend.contact.getName(), emojiGetter));
        final String profilePictureUrl = imageDownloader.getProfilePictureUrl(friend.contact.getPictureUrl(), ImageDownloader.DisplayType.PROFILE);
        // The Facebook user icon is the fallback drawable for this image request.
        final ImageHolder image = new ImageHolder(profilePictureUrl, holder.userIcon, true, displayer, R.drawable.ico_facebook_user);
        imageDownloader.display(image);

        // Both branches set the image, the color filter and the listener, so a recycled row never
        // keeps the invite state or the click handler of another friend.
        if (friend.connected) {
            holder.addButton.setImageResource(R.drawable.elvavo_ico_small);
            holder.addButton.setColorFilter(null);
            holder.addButton.setOnClickListener(null);

        } else {
            int colorEnabled = context.getResources().getColor(R.color.default_theme_color);
            holder.addButton.setImageResource(R.drawable.icon_invite_friend);
            holder.addButton.setColorFilter(colorEnabled);
            holder.addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passes the friend's JID with a null second argument. Only a NO_ERROR result
                    // gives feedback, and any other code is silent.
                    int errorCode = massMarketConnect.subscribe(friend.contact.getJid(), (String) null);
                    if (errorCode == ElvavoError.NO_ERROR.getCode()) {
                        Toast.makeText(context, context.getResources().getString(R.string.add_friends_success), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
        return rowView;
    }

}
