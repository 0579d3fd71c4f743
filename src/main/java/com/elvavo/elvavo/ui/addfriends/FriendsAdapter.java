/*
 * Binds a cursor of suggested profiles into add_friends_item rows showing the name with emoticons,
 * age, gender icon, a rounded thumbnail and a blocked marker. newView inflates each row once and
 * stores a ViewHolder as its tag. bindView reads that holder back, writes the row's jid into the
 * tags of both buttons, and picks the invite button's look from an in-memory list of invited jids.
 * Tapping invite sends a subscribe request and adds the jid to that list, which refreshes the
 * rows. Tapping delete asks the server to remove the recommendation and, on success, calls the
 * listener's onClick. Both buttons go through getMarket, which posts an error dialog when no
 * connect object was given.
 */
package com.elvavo.elvavo.ui.addfriends;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.support.v4.widget.CursorAdapter;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvavo.Log;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.connect.ElvavoConnectMassMarket;
import com.elvavo.connect.object.ElvavoIQCallback;
import com.elvavo.database.DBSuggestedProfile;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.dialog.ElvavoDialogFactory;
import com.elvavo.elvavo.im.emoticon.EmojiImageGetter;
import com.elvavo.elvavo.im.emoticon.ElvavoEmoticonUtils;
import com.elvavo.elvavo.utils.DateUtil;
import com.elvavo.elvavo.utils.media.MediaUrl;
import com.elvavo.elvavo.utils.media.image.Gender;
import com.elvavo.elvavo.utils.media.image.ImageDownloader;
import com.elvavo.elvavo.utils.media.image.ImageRadius;
import com.elvavo.type.ElvavoError;
import com.elvavo.type.UserProfile;
import com.elvavo.utils.ElvavoStringUtils;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

public class FriendsAdapter extends CursorAdapter {
    private ImageDownloader imageDownloader;
    private BitmapDisplayer bitmapDisplayer = null;
    private final QueryRecommendationListListener listener;
    private final EmojiImageGetter emojiImageGetter;
    /**
     * Created in the constructor, so it posts to the looper of the thread that built the adapter;
     * used to show dialogs from IQ callbacks.
     */
    private Handler handler = null;
    /**
     * Jids invited during this adapter's life; bindView checks it on every bind, so it must hold
     * the same jid strings that bindView puts in the button tags.
     */
    private List<String> invitedUsers;
    private ElvavoConnectMassMarket connectMassMarket;

    public FriendsAdapter(Context context, Cursor c, boolean autoRequery, QueryRecommendationListListener listener, ElvavoConnectMassMarket connectMassMarket) {
        super(context, c, autoRequery);
        // mContext is the CursorAdapter field; every click handler and dialog below reads it
        // rather than the constructor argument.
        this.mContext = context;
        this.listener = listener;
        imageDownloader = ImageDownloader.getInstance();
        emojiImageGetter = new EmojiImageGetter(13, context);
        bitmapDisplayer = new RoundedBitmapDisplayer(ImageRadius.ContactListIcon.getRadius(context));
        handler = new Handler();
        this.connectMassMarket = connectMassMarket;
        invitedUsers = new ArrayList<>();
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        // A fresh profile object is filled from the cursor's current row for each bind, so no
        // state carries over between recycled rows.
        DBSuggestedProfile suggestedProfile = ManagedObjectFactory.newSuggestedProfile();
        suggestedProfile.loadFromCursor(cursor);
        boolean isBlocked = ManagedObjectFactory.UserProfile.isBlockedUser(suggestedProfile.getJid());
        holder.blockIcon.setVisibility(isBlocked ? View.VISIBLE : View.GONE);

        String displayName = suggestedProfile.getName();
        Spannable nameSpannable = null;
        // A null name becomes "" before conversion, so the name view is cleared instead of keeping
        // a recycled row's text.
        displayName = displayName == null ? "" : displayName;
        nameSpannable = ElvavoEmoticonUtils.toSpannable(displayName, emojiImageGetter);

        holder.nameView.setText(nameSpannable);
        int age = DateUtil.getAge(suggestedProfile.getBirthday());
        // An age of 0 is treated as unknown and the field is blanked.
        if (age != 0) {
            holder.ageView.setText(context.getString(R.string.add_friends_age, age));
        } else {
            holder.ageView.setText("");
        }
        Gender gender = Gender.fromIndex(suggestedProfile.getGender());
        // An indicator of -1 means the gender has no marker, so the icon is removed from the
        // layout with GONE.
        if (gender.getIndicator() != -1) {
            holder.genderIcon.setImageResource(gender.getIndicator());
            holder.genderIcon.setVisibility(View.VISIBLE);
        } else {
            holder.genderIcon.setVisibility(View.GONE);
        }

        // Despite its name, this holds the profile's jid; it keys the thumbnail URL and both
        // button tags.
        final String deleteUserIQ = suggestedProfile.getJid();
        String url = new MediaUrl(deleteUserIQ).getImageUrl(UserProfile.ProfileImageType.profile_thumbnail);
        // The gender's default icon is passed along with the thumbnail URL.
        imageDownloader.display(url, holder.icon, true, bitmapDisplayer, gender.getIcon(), -1.0);

        // The delete listener is attached once in newView and reads its jid from this tag at click
        // time, so the tag must be reset on every bind.
        holder.deleteButton.setTag(deleteUserIQ);
        holder.addButton.setTag(deleteUserIQ);

        String userJid = (String) holder.addButton.getTag();
        // Invited rows get the small app icon, no tint and no click listener, so a second invite
        // cannot be sent from the same row.
        if (invitedUsers.contains(userJid)) {
            holder.addButton.setImageResource(R.drawable.elvavo_ico_small);
            holder.addButton.setColorFilter(null);
            holder.addButton.setOnClickListener(null);
        } else {
            holder.addButton.setImageResource(R.drawable.icon_invite_friend);
            holder.addButton.setColorFilter(mContext.getResources().getColor(R.color.default_theme_color));
            holder.addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The jid is read from the clicked view's tag rather than captured, matching
                    // whatever row the recycled view shows now.
                    String userJid = (String) v.getTag();

                    final ElvavoConnectMassMarket connectMassMarket = getMarket();
                    if (connectMassMarket == null) {
                        return;
                    }

                    // Only two result codes get feedback: NO_ERROR marks the user invited and
                    // shows a toast, and NOT_CONNECTED_SERVER shows a connection dialog; other
                    // codes are silent.
                    int response = connectMassMarket.subscribe(userJid, (String) null);
                    if (response == ElvavoError.NO_ERROR.getCode()) {
                        addInvitedUser(userJid);

                        Toast.makeText(mContext, R.string.add_friends_success, Toast.LENGTH_LONG).show();
                    } else if (response == ElvavoError.NOT_CONNECTED_SERVER.getCode()) {
                        AlertDialog.Builder builder = ElvavoDialogFactory.createOkDialogBuilder(mContext, R.string.reminder, R.string.CONNECTION_REQUIRED_MESSAGE);
                        if (builder != null) {
                            builder.show();
                        }
                    }

                }
            });
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = LayoutInflater.from(context).inflate(R.layout.add_friends_item, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.bindViews(v);
        // Set once per inflated view because the handler depends only on the tag that bindView
        // refreshes.
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String personId = (String) v.getTag();
                final ElvavoConnectMassMarket connectMassMarket = getMarket();
                if (connectMassMarket == null) {
                    return;
                }
                // The jid is split, and its server part is passed as the second argument of
                // removeRecommendation; the name part is passed as the first.
                String reason = ElvavoStringUtils.parseServer(personId);
                int elvavoError = connectMassMarket.removeRecommendation(ElvavoStringUtils.parseName(personId), reason, new ElvavoIQCallback() {
                    @Override
                    public void onIQError(final ElvavoIQ iq) {
                        // Errors with no error payload produce neither a log line nor a dialog.
                        if (iq.getError() != null) {
                            Log.debug("error" + iq.getError().toString());
                            // The dialog is posted to the adapter's handler so it runs on that
                            // handler's thread, whatever thread delivers the IQ error.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (mContext != null) {
                                        AlertDialog.Builder builder = ElvavoDialogFactory.createOkDialogBuilder(mContext, R.string.reminder, R.string.error_generic);
                                        if (builder != null) {
                                            builder.show();
                                        }
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onIQResultForId(String id, ElvavoIQ iq) {
                        // The listener is expected to re-query the list so the removed
                        // recommendation disappears.
                        listener.onClick();
                        if (mContext != null) {
                            Toast.makeText(mContext, mContext.getResources().getString(R.string.remove_friends_success), Toast.LENGTH_LONG).show();
                        }
                    }
                });

                // Only an immediate NOT_CONNECTED_SERVER result gets a dialog here; server-side
                // failures arrive later through onIQError.
                if (elvavoError == ElvavoError.NOT_CONNECTED_SERVER.getCode()) {
                    AlertDialog.Builder builder = ElvavoDialogFactory.createOkDialogBuilder(mContext, R.string.reminder, R.string.CONNECTION_REQUIRED_MESSAGE);
                    if (builder != null) {
                        builder.show();
                    }
                }
            }
        });
        return v;
    }

    private static class ViewHolder {
        private ImageView icon, blockIcon, deleteButton, addButton, genderIcon;
        private TextView nameView, ageView, locationView;

        public void bindViews(View v) {
            try {
                ageView = (TextView) v.findViewById(R.id.tv_age);
                nameView = (TextView) v.findViewById(R.id.tv_name);
                locationView = (TextView) v.findViewById(R.id.tv_location);
                // This adapter never shows a distance, so the location line is hidden for every
                // row.
                locationView.setVisibility(View.GONE);
                icon = (ImageView) v.findViewById(R.id.iv_user_icon);
                blockIcon = (ImageView) v.findViewById(R.id.iv_block_icon);
                genderIcon = (ImageView) v.findViewById(R.id.iv_gender);
                deleteButton = (ImageView) v.findViewById(R.id.btn_friend_delete);
                addButton = (ImageView) v.findViewById(R.id.btn_friend_add);
                v.setTag(this);
            } catch (Exception e) {
                Log.error(e.getLocalizedMessage());
            }
        }

    }

    public interface QueryRecommendationListListener {
        public void onClick();
    }

    @Override
    public Object getItem(int position) {
        // Moves the shared cursor and builds a new profile on every call; returns null when no
        // cursor is set.
        if (mCursor != null) {
            mCursor.moveToPosition(position);
            DBSuggestedProfile suggestedProfile = ManagedObjectFactory.newSuggestedProfile();
            suggestedProfile.loadFromCursor(mCursor);
            return suggestedProfile;
        }
        return null;
    }

    public void addInvitedUser(String username) {
        // Duplicates are ignored; a new jid triggers notifyDataSetChanged so its row rebinds with
        // the invited icon.
        if (!invitedUsers.contains(username)) {
            invitedUsers.add(username);
            notifyDataSetChanged();
        }
    }

    /**
     * Refreshes even when the jid was not in the list.
     */
    public void removeInvitedUser(String username) {
        invitedUsers.remove(username);
        notifyDataSetChanged();
    }

    /**
     * Does not refresh, so visible rows keep their invited look until they are next bound.
     */
    public void clearInvitedUsers() {
        invitedUsers.clear();
    }

    /**
     * Returns the connect object given to the constructor; when it is null, an error dialog is
     * posted and null is returned, so callers must stop.
     */
    private ElvavoConnectMassMarket getMarket() {
        if (connectMassMarket == null) {
            Log.error("Cannot get ElvavoConnectMassMarket!");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (mContext != null) {
                        AlertDialog.Builder builder = ElvavoDialogFactory.createOkDialogBuilder(mContext, R.string.reminder, R.string.error_generic);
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
