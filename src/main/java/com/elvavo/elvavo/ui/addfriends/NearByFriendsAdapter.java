/*
 * Shows a list of nearby users with distances, given through setUsers, in the same
 * add_friends_item row layout. Each user is keyed as username@carrierName, and that key drives the
 * thumbnail URL, the blocked check, the invited list and the subscribe request. setUsers rebuilds
 * the invited list from users already stored as Elvavo users when the nearby feature is enabled,
 * and otherwise drops entries from the list it was given. getView reuses the row's ViewHolder and
 * hands off to bindUser. bindUser fills the row and attaches an invite listener. On a successful
 * subscribe, that listener either marks the user invited or removes the row, depending on the same
 * config flag.
 */
package com.elvavo.elvavo.ui.addfriends;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvavo.Log;
import com.elvavo.connect.ElvavoConnectMassMarket;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.dialog.ElvavoDialogFactory;
import com.elvavo.elvavo.im.emoticon.EmojiImageGetter;
import com.elvavo.elvavo.im.emoticon.ElvavoEmoticonUtils;
import com.elvavo.elvavo.utils.ConfigUtils;
import com.elvavo.elvavo.utils.DateUtil;
import com.elvavo.elvavo.utils.media.MediaUrl;
import com.elvavo.elvavo.utils.media.image.Gender;
import com.elvavo.elvavo.utils.media.image.GlideLoader;
import com.elvavo.management.messages.dto.UserDetailsWithLocation;
import com.elvavo.type.ElvavoError;
import com.elvavo.type.UserProfile;

import java.util.ArrayList;
import java.util.List;

public class NearByFriendsAdapter extends BaseAdapter {
    private static final String TAG = "NearByFriendsAdapter";
    private Context context;
    /**
     * Held by reference, so setUsers, removeUser and clearUsers change the caller's own list.
     */
    private List<UserDetailsWithLocation> users;
    /**
     * Unlike the cursor adapter, this list may hold duplicates and changing it does not refresh
     * the rows.
     */
    private List<String> invitedUsers;
    private final EmojiImageGetter emojiImageGetter;
    private Handler handler = null;
    private ElvavoConnectMassMarket connectMassMarket;

    public NearByFriendsAdapter(NearByFriendsFragment fragment, ElvavoConnectMassMarket connectMassMarket) {
        this.context = fragment.getActivity();
        emojiImageGetter = new EmojiImageGetter(13, context);
        handler = new Handler();
        invitedUsers = new ArrayList<>();
        this.connectMassMarket = connectMassMarket;
    }

    @Override
    public int getCount() {
        // A null or empty list both report zero rows.
        if (users == null || users.isEmpty()) {
            return 0;
        }

        return users.size();
    }

    @Override
    public Object getItem(int position) {
        if (users == null || position < 0 || position >= users.size()) {
            return null;
        }

        return users.get(position);
    }

    /**
     * Out-of-range positions are ignored; the caller must call notifyDataSetChanged afterwards.
     */
    public void removeUser(int position) {
        if (users != null && position >= 0 && position < users.size()) {
            users.remove(position);
        }
    }

    /**
     * Builds the same key used everywhere else, e.g. username "u1" and carrier "c1" give "u1@c1";
     * returns null for a bad position.
     */
    public String getUserKey(int position) {
        String key = null;
        if (users != null && position >= 0 && position < users.size()) {
            UserDetailsWithLocation user = users.get(position);
            key = user.getUsername() + "@" + user.getCarrierName();
        }

        return key;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Log.debug(TAG, "getView " + position);

        final ViewHolder holder;

        // A recycled view already carries its holder in its tag; only new views are inflated and
        // bound.
        if (convertView == null && context != null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.add_friends_item, parent, false);
            holder = new ViewHolder();
            holder.bindViews(convertView);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Assumes setUsers has been called with a list covering this position.
        UserDetailsWithLocation user = users.get(position);

        bindUser(holder, user, position);
        return convertView;
    }

    private void bindUser(ViewHolder holder, UserDetailsWithLocation user, final int position) {
        Gender gender = Gender.UNDEFINED;

        // Rows with no attributes have their views cleared and no invite listener, so a recycled
        // view does not keep the previous row's content.
        if (user.getAttributes() != null && user.getAttributes().size() > 0) {
            UserProfile userProfile = new UserProfile();
            userProfile.addAttributes(user.getAttributes());

            // Gender comes from the sex attribute's name, whereas the cursor adapter maps a stored
            // index.
            gender = Gender.fromName(userProfile.getSex());

            // Gender
            if (gender.getIndicator() != -1) {
                holder.genderIcon.setImageResource(gender.getIndicator());
                holder.genderIcon.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the icon's space in the row, so names stay aligned between rows
                // with and without a gender marker.
                holder.genderIcon.setVisibility(View.INVISIBLE);
            }
            String displayName = userProfile.getName();
            Spannable nameSpannable = null;
            try {
                displayName = displayName == null ? "" : displayName;
                nameSpannable = ElvavoEmoticonUtils.toSpannable(displayName, emojiImageGetter);
            } catch (Exception e) {
                e.printStackTrace();
            }

            holder.nameView.setText(nameSpannable);

            if (!TextUtils.isEmpty(userProfile.getBirthday())) {
                int age = DateUtil.getAge(userProfile.getBirthday());
                // Ages from 0 to 125 are shown, including 0; e.g. 130 or a negative result leaves
                // the field blank.
                if (age >= 0 && age <= 125 && context != null) {
                    holder.ageView.setText(context.getString(R.string.add_friends_age, age));
                } else {
                    holder.ageView.setText("");
                }
            } else {
                holder.ageView.setText("");
            }

            // Nearby users cannot be deleted from this list, so the delete button is always
            // hidden.
            holder.deleteButton.setVisibility(View.GONE);

            final String userKey = user.getUsername() + "@" + user.getCarrierName();

            // The profile's image URL only decides whether to load; the loaded URL is the
            // thumbnail derived from the user key.
            if (!TextUtils.isEmpty(userProfile.getImageUrl())) {
                if (!TextUtils.isEmpty(userKey)) {
                    String url = new MediaUrl(userKey).getImageUrl(UserProfile.ProfileImageType.profile_thumbnail);
                    GlideLoader.getInstance().loadImageAdaptive(context, url, holder.icon, true, gender.getIcon(), -1.0);
                }
            } else {
                holder.icon.setImageResource(gender.getIcon());
            }

            if (!TextUtils.isEmpty(userKey)) {
                boolean isBlocked = ManagedObjectFactory.UserProfile.isBlockedUser(userKey);
                holder.blockIcon.setVisibility(isBlocked ? View.VISIBLE : View.GONE);
            } else {
                holder.blockIcon.setVisibility(View.GONE);
            }

            // Re-shown on every bind because the else branch below only clears its text.
            holder.locationView.setVisibility(View.VISIBLE);

            double distance = user.getDistance();
            String distanceStr = "";
            if (context != null) {
                // Distance is treated as kilometres: 0.35 becomes "350" with the metre string, and
                // 2.7 is truncated to "2" with the kilometre string.
                if (distance < 1)
                    distanceStr = context.getString(R.string.add_friends_distance_m, (int) (distance * 1000));
                else
                    distanceStr = context.getString(R.string.add_friends_distance_km, (int) (distance));
                holder.locationView.setText(distanceStr);
            }

            // Invited users get the small app icon, no tint and no listener, so they cannot be
            // invited twice from this row.
            if (invitedUsers.contains(userKey)) {
                holder.addButton.setImageResource(R.drawable.elvavo_ico_small);
                holder.addButton.setColorFilter(null);
                holder.addButton.setOnClickListener(null);
            } else {
                holder.addButton.setImageResource(R.drawable.icon_invite_friend);
                holder.addButton.setColorFilter(context.getResources().getColor(R.color.default_theme_color));
                holder.addButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final ElvavoConnectMassMarket connectMassMarket = getMarket();
                        if (connectMassMarket == null) {
                            return;
                        }

                        // Only NO_ERROR leads to any change or message; other codes are silent
                        // here.
                        int response = connectMassMarket.subscribe(userKey, (String) null);
                        if (response == ElvavoError.NO_ERROR.getCode()) {
                            // The list change and refresh are posted to the handler instead of run
                            // inside the click.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (ConfigUtils.isFindNearbyFriendsEnabled()) {
                                        addInvitedUser(userKey);
                                    } else {
                                        // Uses the position captured when the row was bound.
                                        users.remove(position);
                                    }
                                    notifyDataSetChanged();
                                    if (context != null) {
                                        Toast.makeText(context, context.getResources()
                                                .getString(R.string.add_friends_success), Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        }
                    }
                });
            }

        } else {
            holder.genderIcon.setVisibility(View.INVISIBLE);
            holder.nameView.setText("");
            holder.ageView.setText("");
            holder.icon.setImageResource(gender.getIcon());
            holder.blockIcon.setVisibility(View.GONE);
            holder.locationView.setText("");
            // Only the listener is cleared here; the button's image and tint are left as they
            // were.
            holder.addButton.setOnClickListener(null);
        }
        // Both branches store the row position in the button's tag.
        holder.addButton.setTag(position);

    }

    public void setUsers(List<UserDetailsWithLocation> users) {
        this.users = users;
        // The invited set is rebuilt for each new list. Users already found as a ElvavoUser by
        // their key count as invited. There is no refresh here, so the caller must call
        // notifyDataSetChanged.
        invitedUsers.clear();
        for (int i = 0; i < users.size(); i++) {
            UserDetailsWithLocation user = users.get(i);
            String userKey = user.getUsername() + "@" + user.getCarrierName();
            if (ConfigUtils.isFindNearbyFriendsEnabled()) {
                if (ManagedObjectFactory.ElvavoUser.findElvavoUserByJid(userKey) != null) {
                    addInvitedUser(userKey);
                }
            } else {
                // The post-decrement re-checks the same index after a removal, e.g. with [a, b]
                // removing index 0 sets i to -1, so the next pass checks b at index 0.
                users.remove(i--);
            }
        }
    }

    public void clearUsers() {
        if (users != null) {
            // Clears the caller's list itself and then refreshes so the rows disappear.
            users.clear();
            notifyDataSetChanged();
        }
    }

    public List<UserDetailsWithLocation> getUsers() {
        return users;
    }

    public void addInvitedUser(String username) {
        // Does not check for duplicates and does not refresh the rows.
        invitedUsers.add(username);
    }

    public void removeInvitedUser(String username) {
        // Removes only the first matching entry and does not refresh.
        invitedUsers.remove(username);
    }

    private static class ViewHolder {
        private ImageView icon, blockIcon, deleteButton, addButton, genderIcon;
        private TextView nameView, ageView, locationView;

        public void bindViews(View v) {
            ageView = (TextView) v.findViewById(R.id.tv_age);
            nameView = (TextView) v.findViewById(R.id.tv_name);
            // The location view stays visible here, because bindUser shows the distance in it.
            locationView = (TextView) v.findViewById(R.id.tv_location);
            icon = (ImageView) v.findViewById(R.id.iv_user_icon);
            blockIcon = (ImageView) v.findViewById(R.id.iv_block_icon);
            deleteButton = (ImageView) v.findViewById(R.id.btn_friend_delete);
            addButton = (ImageView) v.findViewById(R.id.btn_friend_add);
            genderIcon = (ImageView) v.findViewById(R.id.iv_gender);
            v.setTag(this);
        }

    }

    /**
     * Returns the connect object given to the constructor; when it is null, an error dialog is
     * posted for later and null is returned, so the click handler returns without subscribing.
     */
    private ElvavoConnectMassMarket getMarket() {
        if (connectMassMarket == null) {
            Log.error("Cannot get ElvavoConnectMassMarket!");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (context != null) {
                        AlertDialog.Builder builder = ElvavoDialogFactory.createOkDialogBuilder(context, R.string.reminder, R.string.error_generic);
                        if (builder != null) {
                            builder.show();
                        }
                    }
                }
            });
        }

        return connectMassMarket;
    }
}
