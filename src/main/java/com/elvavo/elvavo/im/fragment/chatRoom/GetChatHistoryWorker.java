/*
 * Loads the newest chat messages of one room from the local database on a background thread and
 * builds display data for each row next to the returned cursor. loadInBackground first sizes the
 * query, counting from the oldest unread message on a first load. It then walks every row once,
 * filling a ChatMessageUIInfo with media, embedded data, a name, a profile image holder and URL,
 * the local file path and a read flag. Name and image URL lookups are cached per jid in maps that
 * each load clears first. Callers read the filled map through getMessagesInfo, and
 * RefreshUserProfileImageTask recomputes image data in that map when one user's profile changes.
 */
package com.elvavo.elvavo.im.fragment.chatRoom;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elvavo.chat.message.IM800Message;
import com.elvavo.Log;
import com.elvavo.chat.ChatConstant;
import com.elvavo.chat.EmbeddedResource;
import com.elvavo.chat.ElvavoChatMember;
import com.elvavo.chat.ElvavoMessage;
import com.elvavo.chat.MessageElementFactory;
import com.elvavo.database.DBMediaItem;
import com.elvavo.database.DBSocialContact;
import com.elvavo.database.DBUserProfile;
import com.elvavo.database.ElvavoCursorFactory;
import com.elvavo.database.ElvavoTable;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.im.fragment.chatRoom.ChatRoomFragment.ChatMessageUIInfo;
import com.elvavo.elvavo.im.fragment.chatRoom.message.ChatMessageListPresenter.LoadMsgsType;
import com.elvavo.elvavo.ui.ElvavoCursorWorker;
import com.elvavo.elvavo.utils.image.Gender;
import com.elvavo.elvavo.utils.image.ImageDownloader;
import com.elvavo.elvavo.utils.image.ImageHolder;
import com.elvavo.management.messages.enums.SocialNetworkType;
import com.elvavo.type.UserProfile;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

class GetChatHistoryWorker extends ElvavoCursorWorker {
    private final static String DEBUG_TAG = GetChatHistoryWorker.class.getSimpleName();
    private final String[] mSelectionArgs;
    /**
     * Held weakly so a pending load does not keep the fragment alive; null when the worker is
     * built from a plain context.
     */
    private final WeakReference<ChatRoomFragment> mFragmentRef;
    private final LoadMsgsType mLoadMsgsType;
    private final String mRoomId;
    /**
     * Maps a jid to its display name; filled by getUserName and cleared on each load.
     */
    private final Map<String, String> mUserNameMap;
    /**
     * Maps a jid to its resolved profile image URL and serves as the cache for getProfileImageUrl.
     */
    private final Map<String, String> mProfileUrlMap;
    /**
     * Maps a message id to its display data; getMessagesInfo hands out this same map.
     */
    private final Map<String, ChatMessageUIInfo> mMsgInfoMap;
    /**
     * Row limit as a string, spliced into the LIMIT clause; null means the fragment decides it.
     */
    private String mLoadMessageCount;

    public GetChatHistoryWorker(ChatRoomFragment fragment, LoadMsgsType loadMsgsType, String roomId) {
        super(fragment.getActivity());
        mFragmentRef = new WeakReference<>(fragment);
        mLoadMsgsType = loadMsgsType;
        mRoomId = roomId;
        mSelectionArgs = new String[]{roomId};
        mUserNameMap = new HashMap<>();
        mProfileUrlMap = new HashMap<>();
        mMsgInfoMap = new HashMap<>();
    }

    /**
     * With this constructor the count is preset, so loadInBackground never reads the fragment
     * reference and loads at least 50 rows.
     */
    public GetChatHistoryWorker(Context context, String roomId) {
        super(context);
        mFragmentRef = null;
        mLoadMsgsType = LoadMsgsType.FIRST_LOAD;
        mLoadMessageCount = "0";
        mRoomId = roomId;
        mSelectionArgs = new String[]{roomId};
        mUserNameMap = new HashMap<>();
        mProfileUrlMap = new HashMap<>();
        mMsgInfoMap = new HashMap<>();
    }

    @Override
    public Cursor loadInBackground() {
        //Get first unread message information
        int messageCount = -1;

        // messageCount stays -1 on loads other than the first and when nothing is unread.
        if (mLoadMsgsType == LoadMsgsType.FIRST_LOAD) {
            // For first load, get the unread message count, if there are unread messages, then we may need to load more unread messages
            messageCount = getMsgCountStartFromFirstUnread();
        }

        // Null only on the first run of a worker built from a fragment; after that the field keeps
        // the previous limit, so a repeated run on the same instance takes the else branch.
        if (mLoadMessageCount == null) {
            ChatRoomFragment chatRoomFragment = mFragmentRef.get();

            if (chatRoomFragment == null) {
                Log.w("Chatroom fragment has been released.");
                return null;
            }
            mLoadMessageCount = chatRoomFragment.getMsgQueryLimitString(mLoadMsgsType, messageCount);
        } else {
            //Force load at least 50 messages
            mLoadMessageCount = String.valueOf(Math.max(50, messageCount));
        }

        Log.i(DEBUG_TAG, "Load message count = " + mLoadMessageCount);

        // The inner query takes the newest N rows by date descending and the outer query reverses
        // them, so the cursor runs oldest to newest; with N = 50 and 200 stored messages, the
        // newest 50 come back in time order.
        String selectMsgQuery = "SELECT * FROM " +
                " ( SELECT * FROM " + ElvavoTable.ChatMessage.getTableName() +
                " WHERE roomId=? ORDER BY date DESC LIMIT " + mLoadMessageCount +
                " ) ORDER BY date ASC";
        Log.d(DEBUG_TAG, "SelectMsgQuery: " + selectMsgQuery);
        Cursor cursor = ElvavoCursorFactory.rawQuery(selectMsgQuery, mSelectionArgs);

        // The caches live for one load only, so names and images that changed since the previous
        // load are looked up again.
        mUserNameMap.clear();
        mProfileUrlMap.clear();
        mMsgInfoMap.clear();

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();

            do {
                // Errors are caught per row, so one bad message does not stop the remaining rows
                // from being read.
                try {
                    ChatMessageUIInfo holder = new ChatMessageUIInfo();
                    holder.chatMessage = ElvavoMessage.fromCurrentCursor(cursor);
                    // Registered before the lookups below, so a row whose later lookups throw
                    // still appears in the map with the fields set so far.
                    mMsgInfoMap.put(holder.chatMessage.getMessageId(), holder);
                    holder.mediaItem = getMediaItem(holder.chatMessage);
                    holder.embeddedData = getEmbeddedData(holder.mediaItem);
                    holder.embeddedResource = getEmbeddedResource(holder.mediaItem);
                    holder.userName = getUserName(holder.chatMessage);
                    holder.profileImageHolder = getImageHolder(holder.chatMessage);
                    // Needs the holder from the line above; the URL lookup pops entries off that
                    // holder's user type stack.
                    holder.profileImageUrl = getProfileImageUrl(holder.profileImageHolder, mProfileUrlMap);
                    holder.fileLocalPath = getFileLocalPath(holder.mediaItem);
                    holder.isRead = isMessageRead(holder.chatMessage);
                } catch (Exception e) {
                    Log.e(DEBUG_TAG, "Error parsing message info!", e);
                }
            } while (cursor.moveToNext());

            // Rewinds the cursor so the consumer starts reading at the oldest row.
            cursor.moveToFirst();
        }

        return cursor;
    }

    /**
     * Find the first unread message and find out how many messages between now and that message.
     *
     * @return The count of messages between first unread and now, or -1 if there is no unread messages
     */
    public int getMsgCountStartFromFirstUnread() {
        String queryFirstSelection = "roomId=? AND status=?";
        // Status is compared against the enum constant's name.
        String[] queryFirstArgs = new String[]{mRoomId, IM800Message.MessageStatus.INCOMING_UNREAD.name()};
        // Selects the earliest unread date in the room, or no row when nothing is unread.
        String queryFirstUnreadDate = "SELECT date FROM " + ElvavoTable.ChatMessage.getTableName() + " WHERE " + queryFirstSelection + " ORDER BY date ASC LIMIT 1";

        Cursor queryFirstCursor = ElvavoCursorFactory.rawQuery(queryFirstUnreadDate, queryFirstArgs);
        long firstUnreadDate = -1;

        if (null != queryFirstCursor && !queryFirstCursor.isClosed()) {
            if (queryFirstCursor.getCount() > 0) {
                queryFirstCursor.moveToFirst();
                firstUnreadDate = queryFirstCursor.getLong(queryFirstCursor.getColumnIndex("date"));
            }

            queryFirstCursor.close();
        }

        int msgCountFromFirstUnread = -1;
        // A missing row, or a date that is not above zero, leaves the result at -1.
        if (firstUnreadDate > 0) {
            //Second, query the amount of message from first unread to now and determine how many message needs to load
            String querySelection = "roomId=? AND date>=?";
            String[] queryArgs = new String[]{mRoomId, String.valueOf(firstUnreadDate)};
            // Counts every message, read or not, dated at or after the first unread one; with
            // dates 900, 1000, 1100 and 1200 and the first unread at 1000, the count is 3.
            String queryMsgAfterFirstUnreadCount = "SELECT COUNT(messageId) FROM " + ElvavoTable.ChatMessage.getTableName() + " WHERE " + querySelection;

            Cursor queryCursor = ElvavoCursorFactory.rawQuery(queryMsgAfterFirstUnreadCount, queryArgs);

            if (null != queryCursor && !queryCursor.isClosed()) {
                queryCursor.moveToFirst();
                msgCountFromFirstUnread = queryCursor.getInt(0);

                queryCursor.close();
            }
        }
        return msgCountFromFirstUnread;
    }

    public LoadMsgsType getLoadMsgsType() {
        return mLoadMsgsType;
    }

    /**
     * Returns the worker's own map, which the next load clears and refills.
     */
    public Map<String, ChatMessageUIInfo> getMessagesInfo() {
        return mMsgInfoMap;
    }

    private DBMediaItem getMediaItem(@NonNull ElvavoMessage message) {
        return message.getMediaData();
    }

    /**
     * A message without media has no embedded data; otherwise the JSON stored on the media item is
     * parsed.
     */
    private MessageElementFactory.EmbeddedData getEmbeddedData(@Nullable DBMediaItem mediaItem) {
        return mediaItem == null ? null : MessageElementFactory.EmbeddedData.fromJson(mediaItem.getEmbeddedDataJson());
    }

    private EmbeddedResource getEmbeddedResource(@Nullable DBMediaItem mediaItem) {
        return mediaItem == null ? null : EmbeddedResource.fromJson(mediaItem.getEmbeddedResourceJson());
    }

    /**
     * Incoming messages are named after the sender, shown as the YOU string when the sender is the
     * current user; other messages are named after the recipient. An empty string is returned when
     * that member is absent.
     */
    private String getUserName(@NonNull ElvavoMessage msg) {
        ElvavoChatMember sender;
        ElvavoChatMember recipient;
        String userName = "";

        if (msg.getContentType() == IM800Message.MessageContentType.unsupport) {
            // Unsupported message content is shown under the admin box title
            userName = getContext().getString(R.string.ADMINBOX_TITLE);
        } else if (msg.getData().getDirection() == IM800Message.MessageDirection.INCOMING) {
            if ((sender = msg.getSender()) != null) {
                if (sender.getJid() != null) {
                    // Cached by jid; a member without a jid is resolved on every call and never
                    // cached.
                    userName = mUserNameMap.get(sender.getJid());
                    if (userName == null) {
                        if (sender.isCurrentElvavoUser()) {
                            userName = getContext().getString(R.string.YOU);
                        } else {
                            userName = sender.getDisplayName();
                        }
                        mUserNameMap.put(sender.getJid(), userName);
                    }
                } else {
                    if (sender.isCurrentElvavoUser()) {
                        userName = getContext().getString(R.string.YOU);
                    } else {
                        userName = sender.getDisplayName();
                    }
                }
            }
        } else {
            // For messages that are not incoming the recipient's display name is used, with no
            // check for the current user.
            if ((recipient = msg.getRecipient()) != null) {
                if (recipient.getJid() != null) {
                    userName = mUserNameMap.get(recipient.getJid());
                    if (userName == null) {
                        userName = recipient.getDisplayName();
                        mUserNameMap.put(recipient.getJid(), userName);
                    }
                } else {
                    userName = recipient.getDisplayName();
                }
            }
        }

        return userName;
    }

    @Nullable
    private static ImageHolder getImageHolder(@NonNull ElvavoMessage msg) {
        ImageHolder imageHolder = null;
        ElvavoChatMember msgSender = msg.getSender();
        String jId = null;

        if (msgSender == null) {
            Log.e(DEBUG_TAG, "Message sender is null! Return null ImageHolder and display default user icon!");
        } else {
            jId = msgSender.getJid();

            ImageDownloader.DisplayType displayType = ImageDownloader.DisplayType.PROFILE;
            // Types pushed here are later popped last in, first out by getProfileImageUrl, and
            // each one names a URL source to try.
            Stack<ImageDownloader.UserType> userTypeStack = new Stack<>();
            long contactId = -1L;
            String contactURL = null;

            //Get Default image resource id
            int defaultImage = -1;
            Gender gender = Gender.UNDEFINED;
            String socialId = null;

            DBUserProfile profile = ManagedObjectFactory.UserProfile.getUserProfile(msg.getSender().getJid());

            // Team addresses and unsupported content get the system icon and an empty stack, so no
            // image URL is looked up for them.
            if (ChatConstant.isTeamAddress(jId) || IM800Message.MessageContentType.unsupport.equals(msg.getContentType())) {
                defaultImage = R.drawable.conf_system_chatroom_icon;
            } else {
                if (msgSender.getType() != null) {
                    switch (msgSender.getType()) {
                        case SYSTEM_TEAM:
                            defaultImage = R.drawable.conf_system_chatroom_icon;
                            // add on a Stack places the element on top, just as push does.
                            userTypeStack.add(ImageDownloader.UserType.ELVAVO);
                            break;
                        // When a social contact exists, its social id drives the lookup. When
                        // there is none, the switch falls through to default and uses the Elvavo
                        // profile.
                        case FACEBOOK:
                            //Facebook - retrieve social id from social contact information
                            DBSocialContact socialContact = (DBSocialContact) msgSender.toManagedObject();

                            if (socialContact != null) {
                                socialId = socialContact.getSocialId();
                                userTypeStack.push(ImageDownloader.UserType.SOCIAL);
                                defaultImage = R.drawable.ico_facebook_user;
                                break;
                            }
                            // Without a social contact, fall back to the Elvavo profile image
                        default:
                            // Gender comes from the stored profile for the sender's jid, or
                            // UNDEFINED when there is no profile.
                            gender = profile == null ? Gender.UNDEFINED :
                                    Gender.getGenderByIndex(profile.getGender());

                            // A new stack drops anything pushed earlier, so only the ELVAVO source
                            // is tried.
                            userTypeStack = new Stack<>();

                            userTypeStack.push(ImageDownloader.UserType.ELVAVO);
                            break;
                    }
                } else {
                    gender = profile == null ? Gender.UNDEFINED :
                            Gender.getGenderByIndex(profile.getGender());

                    userTypeStack = new Stack<>();

                    userTypeStack.push(ImageDownloader.UserType.ELVAVO);
                }
            }
            // contactId and contactURL are always -1 and null at this point.
            imageHolder = new ImageHolder(displayType, userTypeStack, contactId, jId, socialId, contactURL, gender, defaultImage);
        }

        return imageHolder;
    }

    private String getFileLocalPath(@Nullable DBMediaItem mediaItem) {
        return mediaItem == null ? null : mediaItem.getFileLocalPath();
    }

    private boolean isMessageRead(@NonNull ElvavoMessage message) {
        // Messages that are not incoming always count as read; incoming ones count as read only
        // when their status is INCOMING_READ.
        return message.getDirection() != IM800Message.MessageDirection.INCOMING || message.getStatus() == IM800Message.MessageStatus.INCOMING_READ;
    }

    /**
     * Static, with the cache map passed in by the caller, so the worker and the refresh task each
     * use their own cache.
     */
    private static String getProfileImageUrl(@Nullable ImageHolder imageHolder, @NonNull Map<String, String> profileUrlMap) {
        if (imageHolder == null) return null;
        // A holder without a jid is never cached and is resolved on every call.
        String url = imageHolder.jid == null ? null : profileUrlMap.get(imageHolder.jid);

        if (url == null) {
            // Pops sources until one yields a URL; a stack holding only ELVAVO asks for the
            // profile URL once. Popping empties the holder's stack, so a second call on the same
            // holder that misses the cache has nothing left to try.
            if (!imageHolder.userTypeStack.isEmpty()) {
                do {
                    ImageDownloader.UserType type = imageHolder.userTypeStack.pop();
                    switch (type) {
                        case ELVAVO: {
                            url = ManagedObjectFactory.UserProfile.getProfileImageUrl(imageHolder.jid, imageHolder.imageTag, UserProfile.ProfileImageType.source);
                            break;
                        }

                        case SOCIAL: {
                            url = getFacebookProfileImageUrl(imageHolder.socialId);
                            break;
                        }
                    }
                } while (!imageHolder.userTypeStack.isEmpty() && url == null);

                if (imageHolder.jid != null) {
                    // A null result is stored too, but get returns null for it, so the next holder
                    // with that jid is resolved again.
                    profileUrlMap.put(imageHolder.jid, url);
                }
            }
        }
        return url;
    }

    private static String getFacebookProfileImageUrl(@Nullable String socialId) {
        // Prefers the picture URL stored on the Facebook social contact and falls back to the
        // public Graph picture URL built from the social id; a null social id gives null.
        DBSocialContact socialContact = socialId == null ? null : ManagedObjectFactory.SocialContact.getSocialContact(socialId, SocialNetworkType.FACEBOOK);

        String profileImageURL = null;
        if (socialContact != null) {
            profileImageURL = socialContact.getPictureUrl();
        }

        String facebookSourceProfileImageURL = null;
        if (socialId != null) {
            facebookSourceProfileImageURL = "https://graph.facebook.com/" + socialId + "/picture?type=large";
        }

        if (profileImageURL == null) {
            profileImageURL = facebookSourceProfileImageURL;
        }

        return profileImageURL;
    }

    /**
     * Recomputes the profile image holders and URLs, off the UI thread, for the messages whose
     * sender jid matches an updated profile.
     */
    static class RefreshUserProfileImageTask extends AsyncTask<Void, Void, Map<String, ChatMessageUIInfo>> {

        private Map<String, ChatMessageUIInfo> messagesInfo;
        private DBUserProfile profile;

        RefreshUserProfileImageTask(
                @Nullable Map<String, ChatMessageUIInfo> messagesInfo,
                @Nullable DBUserProfile profile) {
            this.messagesInfo = messagesInfo;
            this.profile = profile;
        }

        @Override
        protected Map<String, ChatMessageUIInfo> doInBackground(Void... params) {
            // Scan all items in message list and refresh the ones having the same jid.
            if (messagesInfo != null && profile != null) {
                String jId = profile.getJid();
                // A new cache for each run, so URLs cached during the worker's load are not reused
                // and the updated profile data is read.
                Map<String, String> profileUrlMap = new HashMap<>();

                for (ChatMessageUIInfo info : messagesInfo.values()) {
                    ImageHolder holder = info.profileImageHolder;

                    if (holder != null && holder.jid != null && holder.jid.equals(jId)) {
                        // Updates entries in place; the same map is returned, so anyone holding it
                        // sees the changes even before onPostExecute runs.
                        info.profileImageHolder = getImageHolder(info.chatMessage);
                        info.profileImageUrl = getProfileImageUrl(info.profileImageHolder, profileUrlMap);
                    }
                }
                return messagesInfo;
            }
            // Returns null when either the map or the profile is missing.
            return null;
        }
    }
}
