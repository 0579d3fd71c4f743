package com.elvavo.elvavo.ui.chatlist;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.elvavo.Log;
import com.elvavo.chat.ElvavoChatMember;
import com.elvavo.chat.ElvavoChatRoom;
import com.elvavo.chat.ElvavoChatType;
import com.elvavo.chat.ElvavoMessage;
import com.elvavo.chat.message.IM800Message;
import com.elvavo.database.DBSocialContact;
import com.elvavo.database.DBUserProfile;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.json.ElvavoJsonMessage;
import com.elvavo.json.ElvavoJsonMessageFactory;
import com.elvavo.elvavo.core.R;
import com.elvavo.elvavo.im.emoticon.EmojiImageGetter;
import com.elvavo.elvavo.im.emoticon.ElvavoEmoticonUtils;
import com.elvavo.elvavo.utils.ColorUtils;
import com.elvavo.elvavo.utils.DateUtil;
import com.elvavo.elvavo.utils.ImageUtils;
import com.elvavo.elvavo.utils.ElvavoImageUtil;
import com.elvavo.management.messages.enums.SocialNetworkType;
import com.elvavo.utils.ElvavoStringUtils;

import java.util.HashSet;
import java.util.List;

/**
 * Binds each chat room row of the cursor to a list item, and tracks which rows are checked while
 * the list is in edit mode.
 */
public class ChatsListAdapter extends CursorAdapter {
    private static final String DEBUG_TAG = ChatsListAdapter.class.getSimpleName();
    /**
     * Cached highlight color, computed once on first use and shared by all instances; -1 means it
     * is not computed yet.
     */
    private static int sHighlightColor = -1;
    private EmojiImageGetter mImagerGetter18sp;
    private EmojiImageGetter mImagerGetter15sp;

    /**
     * The edit flag is read and written through synchronized accessors.
     */
    public synchronized boolean isEdit() {

        return mEdit;
    }

    public synchronized void setEdit(boolean edit) {

        this.mEdit = edit;
    }

    private boolean mEdit;

    /**
     * Holds cursor positions, not room ids, so a checked entry refers to a row of the current
     * cursor.
     */
    private HashSet<Integer> mCheckedItem = Sets.newHashSet();

    public ChatsListAdapter(Context context, Cursor c, boolean autoQuery) {
        super(context, c, autoQuery);
        mImagerGetter15sp = new EmojiImageGetter(15, context);
        mImagerGetter18sp = new EmojiImageGetter(18, context);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The holder was attached as the tag in newView.
        ViewHolder cache = (ViewHolder) view.getTag();
        if (cursor == null || cursor.isClosed()) {
            return;
        }
        // Views are recycled, so per-row state is reset here; otherwise the previous row's preview
        // or unread flag would carry over.
        cache.messageContent = "";
        cache.readStatusFlag = null;
        ElvavoChatRoom chatRoom = ElvavoChatRoom.createFromCursor(cursor);
        Resources res = context.getResources();
        if (chatRoom.getData().getType().equals(ElvavoChatType.GROUP)) {
            Bitmap bm = chatRoom.getGroupIcon();
            String theme = chatRoom.getThemeId();
            String packageName = context.getPackageName();

            // Group avatar fallback order: the group bitmap, then the theme's default drawable,
            // then the "default" theme's drawable. getIdentifier returns 0 when no resource has
            // that name.
            if (theme != null) {
                if (bm != null) {
                    // has group image, set this image
                    cache.contactPhoto.setImageBitmap(bm);
                } else {
                    // use the theme's default group icon
                    int contactPhotoId = res.getIdentifier(
                            theme + "_theme_group_chat_default", "drawable",
                            packageName);
                    if (contactPhotoId == 0) {
                        // set to default theme
                        contactPhotoId = res
                                .getIdentifier(
                                        "default"
                                                + "_theme_group_chat_default",
                                        "drawable", packageName);
                    }
                    if (contactPhotoId != 0) {
                        cache.contactPhoto.setImageResource(contactPhotoId);
                    } else {
                        Log.e("null image for group pic!!!");
                        cache.contactPhoto.setImageBitmap(null);
                    }

                }
            }

        } else {
            // Non-group rows reset the row background. In edit mode it is overwritten again at the
            // end of this method.
            cache.viewContainer.setBackgroundColor(0);

            // Rows with no other member stop here, so the name, preview, date and block overlay
            // are not bound for them.
            if (chatRoom.getMembersExceptSelf().isEmpty()) {
                return;
            }

            ElvavoChatMember elvavoChatMember = chatRoom.getMembersExceptSelf()
                    .get(0);

            DBUserProfile profile = null;
            if (elvavoChatMember != null) {
                profile = ManagedObjectFactory.UserProfile.getUserProfile(elvavoChatMember.getJid());
            }
            // Falls back to the generic user icon when no profile exists for the member's JID.
            int defaultIcon = -1;
            if (profile != null) {
                defaultIcon = ImageUtils.getIconFromGender(profile);
            } else {
                defaultIcon = R.drawable.default_theme_ico_elvavo_user;
                Log.e("profile is null for this user!!!");
            }

            switch (chatRoom.getData().getType()) {

                case NATIVE:
                    // The placeholder is set before the image request so a recycled view never
                    // shows the previous row's avatar.
                    cache.contactPhoto.setImageResource(defaultIcon);

                    if (chatRoom.getMembersExceptSelf().size() > 0) {
                        ElvavoImageUtil.getSharedUtilInstance()
                                .setImageNativePriority(cache.contactPhoto,
                                        chatRoom.getMembersExceptSelf().get(0)
                                                .getJid(), defaultIcon, ElvavoImageUtil.RequestType.ProfileThumbnail);
                    }
                    break;
                case SYSTEM_TEAM:
                    cache.contactPhoto.setImageResource(R.drawable.conf_system_chatroom_icon);
                    break;
                // A Facebook picture is requested only when the member has a social id and a
                // Facebook social contact exists for the JID. Otherwise the default icon stays.
                case FACEBOOK:

                    cache.contactPhoto.setImageResource(defaultIcon);
                    String socialId = elvavoChatMember == null ? null : elvavoChatMember.getSocialOrContactId();

                    if (socialId != null) {

                        DBSocialContact socialContact = ManagedObjectFactory.SocialContact.getSocialContactWithJid(elvavoChatMember.getJid(), SocialNetworkType.FACEBOOK);
                        if (socialContact != null) {
                            ElvavoImageUtil.getSharedUtilInstance()
                                    .setImageSocialContact(
                                            cache.contactPhoto,
                                            socialId,
                                            socialContact.getPictureUrl(),
                                            defaultIcon,
                                            ElvavoImageUtil.RequestType.ProfileThumbnail
                                    );
                        }
                    }
            }

        }

        // The block overlay shows only for non-group rooms with exactly one other member who is
        // blocked. Group rows always hide it.
        int blockViewState = View.GONE;

        if (chatRoom.getData().getType() != ElvavoChatType.GROUP) {
            List<ElvavoChatMember> memberList = chatRoom.getMembersExceptSelf();
            if (memberList.size() == 1 && ManagedObjectFactory.UserProfile.isBlockedUser(memberList.get(0).getJid())) {
                blockViewState = View.VISIBLE;
            }
        }
        cache.mBlockIcon.setVisibility(blockViewState);
        cache.mBlockLayer.setVisibility(blockViewState);

        ElvavoMessage message = chatRoom.getLastMessage();
        if (message != null) {
            // Media messages show a localized label instead of their body. Image and ephemeral
            // share one label, and YouTube and Youku share the video label.
            switch (message.getContentType()) {
                case image:
                case ephemeral:
                    cache.messageContent = context.getResources().getString(
                            R.string.image);
                    break;
                case video:
                    cache.messageContent = context.getResources().getString(
                            R.string.VIDEO);
                    break;
                case audio:
                    cache.messageContent = context.getResources().getString(
                            R.string.AUDIO);
                    break;
                case animation:
                    cache.messageContent = context.getResources().getString(
                            R.string.ANIMATION);
                    break;
                case sticker:
                    cache.messageContent = context.getResources().getString(
                            R.string.STICKER);
                    break;
                case voice_sticker:
                    cache.messageContent = context.getResources().getString(
                            R.string.AUDIO_EFFECT);
                    break;
                case youku:
                case youtube:
                    cache.messageContent = context.getResources().getString(
                            R.string.VIDEO);
                    break;
                case itunes:
                    cache.messageContent = context.getResources().getString(
                            R.string.MUSIC);
                    break;
                default:
                    // For JSON bodies, any parse failure falls back to showing the raw body.
                    if (IM800Message.MessageContentType.json.equals(message.getContentType())) {
                        try {
                            ElvavoJsonMessage jsonBody = ElvavoJsonMessageFactory.parseJson(message.getBody());
                            cache.messageContent = jsonBody.toLastMessage();
                        } catch (Exception e) {
                            Log.e("Error on getting last message from JSON body!", e);
                            cache.messageContent = message.getBody();
                        }
                    } else {
                        cache.messageContent = message.getBody();
                    }

                    // Shorten the text preview
                    if (!Strings.isNullOrEmpty(cache.messageContent)) {
                        cache.messageContent = ElvavoEmoticonUtils
                                .truncate(cache.messageContent, 50);
                    }
                    break;
            }

            // Stays null when there is no last message, which keeps the unread dot hidden.
            cache.readStatusFlag = message.getData().getStatus();

        } else {
            cache.lastMessageIdText.setText("");
        }

        if (IM800Message.MessageStatus.INCOMING_UNREAD.equals(cache.readStatusFlag)) {
            cache.readStatus.setVisibility(View.VISIBLE);
        } else {
            cache.readStatus.setVisibility(View.GONE);
        }

        // System team rooms use a localized name. Other rooms use the room name, or the owner's
        // display name when that name is null. The name is XML-unescaped before emoji are replaced
        // at 18sp.
        String displayName = "";
        if (chatRoom.getData().getType() == ElvavoChatType.SYSTEM_TEAM) {
            displayName = mContext.getString(R.string.elvavo_team);
        } else {
            displayName = chatRoom.getRoomName();
        }
        if (displayName == null && chatRoom.getOwner() != null) {
            displayName = chatRoom.getOwner().getDisplayName();
        }
        cache.name.setText(ElvavoEmoticonUtils.toSpannable(ElvavoStringUtils.unescapeXml(displayName),
                mImagerGetter18sp));

        // An empty preview also shows the ss_empty string instead of the last update date.
        boolean isEmpty = Strings.isNullOrEmpty(cache.messageContent);

        if (!isEmpty) {
            cache.lastMessageIdText.setText(ElvavoEmoticonUtils.toSpannable(
                            ElvavoStringUtils
                                    .unescapeXml(cache.messageContent),
                            mImagerGetter15sp)
            );
        } else {
            cache.lastMessageIdText.setText("");
        }
        // A formatting failure is only logged, and the date text keeps whatever it held before.
        try {
            if (isEmpty) {
                cache.date.setText(R.string.ss_empty);
            } else {
                String dateLastReceived = DateUtil.formatTimeOrDate((chatRoom.getData().getLastUpdate()), context);
                cache.date.setText(dateLastReceived);
            }
        } catch (Exception e) {
            Log.d(DEBUG_TAG, e.getLocalizedMessage());
        }

        // Highlighting applies only in edit mode with a non-empty selection. In edit mode with
        // nothing checked, the background is left as it is.
        if (isEdit()) {

            if (mCheckedItem != null && !mCheckedItem.isEmpty()) {

                if (mCheckedItem.contains(cursor.getPosition())) {
                    // Lazily computed from the theme color brightened by a factor of 1.6.
                    if (sHighlightColor == -1)
                        sHighlightColor = ColorUtils.adjustColorLightingLevel(mContext.getResources().getColor(R.color.conf_default_theme_color), 1.6f);

                    view.setBackgroundColor(sHighlightColor);

                } else {
                    view.setBackgroundColor(mContext.getResources().getColor(android.R.color.transparent));
                }
            }

        } else {
            view.setBackgroundColor(mContext.getResources().getColor(android.R.color.transparent));
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View rowView = layoutInflater.inflate(R.layout.chat_list_item, parent,
                false);
        ViewHolder cache = new ViewHolder();
        cache.viewContainer = rowView;
        cache.lastMessageIdText = (TextView) (rowView
                .findViewById(R.id.subject));
        cache.name = (TextView) (rowView.findViewById(R.id.from));
        cache.date = (TextView) (rowView.findViewById(R.id.date));
        cache.contactPhoto = (ImageView) (rowView.findViewById(R.id.avatar));
        cache.mBlockIcon = (ImageView) (rowView.findViewById(R.id.iv_blockIcon));
        // These asserts run only when assertions are enabled.
        assert cache.mBlockIcon !=null;
        cache.mBlockLayer = (ImageView) (rowView.findViewById(R.id.iv_blockLayer));
        assert cache.mBlockLayer !=null;
        cache.readStatus = rowView.findViewById(R.id.read_status);

        // bindView reads this holder back through getTag.
        rowView.setTag(cache);
        return rowView;
    }

    @Override
    public Object getItem(int position) {
        // This moves the adapter's own cursor, so the cursor position changes as a side effect.
        mCursor.moveToPosition(position);
        ElvavoChatRoom chatRoom = ElvavoChatRoom.createFromCursor(mCursor);
        return chatRoom;
    }

    private static class ViewHolder {
        // Avatar
        ImageView contactPhoto;
        ImageView mBlockIcon;
        ImageView mBlockLayer;
        // readStatus
        View readStatus;
        // Title
        TextView name;
        // last message ID
        TextView lastMessageIdText;
        // date
        TextView date;
        // last message preview text
        String messageContent;
        // to set the message readstatus
        IM800Message.MessageStatus readStatusFlag;

        View viewContainer;
    }

    public int getCheckedItemCount() {
        return (mCheckedItem != null && !mCheckedItem.isEmpty()) ? mCheckedItem.size() : 0;
    }

    /**
     * Toggles the position: it is added if unchecked and removed if already checked.
     */
    public void updateCheckedItem(int item) {
        if (!itemIsSelected(item)) {
            mCheckedItem.add(item);
        } else {
            mCheckedItem.remove(item);
        }

    }

    public boolean itemIsSelected(int item) {
        return (mCheckedItem != null && !mCheckedItem.isEmpty()) ? mCheckedItem.contains(item) : false;
    }

    /**
     * Clears the selection before leaving edit mode.
     */
    public void endEdit() {
        mCheckedItem.clear();
        setEdit(false);
    }

    /**
     * Returns the adapter's own set rather than a copy, so changes by the caller affect the
     * adapter.
     */
    public HashSet<Integer> getCheckedItem() {
        return mCheckedItem;
    }
}
