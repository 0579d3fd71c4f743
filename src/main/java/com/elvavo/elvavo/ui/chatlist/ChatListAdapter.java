/*
 * Feeds a RecyclerView with chat room rows plus an optional trailing load-more footer, and
 * supports text filtering, selection and pin bookkeeping. The full list passed to setChatRooms is
 * kept as chatRooms. visibleChatRooms holds the filtered subset in display order, and adapter
 * positions, the selection set and the pin-time map all refer to it. Both setChatRooms and the
 * filter's publish step end in sortChatRooms, which orders rows by pin state, pin time and latest
 * message and then refreshes everything. Binding reads only from the DBChatRoomView at the given
 * position and resets each view state it touches, because holders are recycled.
 */
package com.elvavo.elvavo.ui.chatlist;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseLongArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Lists;
import com.elvavo.Log;
import com.elvavo.chat.message.IM800Message;
import com.elvavo.chat.room.ElvavoChatType;
import com.elvavo.database.DBChatRoom;
import com.elvavo.database.DBChatRoomView;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.im.emoticon.EmojiImageGetter;
import com.elvavo.elvavo.im.emoticon.ElvavoEmoticonUtils;
import com.elvavo.elvavo.utils.ChatRoomPinManager;
import com.elvavo.elvavo.utils.ChatRoomUtil;
import com.elvavo.elvavo.utils.DateUtil;
import com.elvavo.elvavo.utils.media.image.Gender;
import com.elvavo.elvavo.utils.media.image.ImageHolder;
import com.elvavo.elvavo.utils.media.image.MemberType;
import com.elvavo.elvavo.widget.TextLineHandler;
import com.elvavo.elvavo.widget.helper.ContactThumbnailHelper;
import com.elvavo.utils.ImageHelper;
import com.elvavo.utils.ElvavoStringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ChatListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

    private static final String TAG = ChatListAdapter.class.getSimpleName();

    private Context context;
    /**
     * Master copy that filtering always starts from. setChatRooms replaces it wholesale.
     */
    private List<DBChatRoomView> chatRooms;
    /**
     * The filtered, sorted rows actually shown. Positions 0 to size-1 index into this list, and
     * the footer, when shown, sits at position size.
     */
    private List<DBChatRoomView> visibleChatRooms;
    /**
     * Holds adapter positions rather than room ids.
     */
    private Set<Integer> selectedPositions;
    private boolean selectionMode;
    private boolean showFooter;
    /**
     * Maps a position to its pin-toggle time in milliseconds. togglePin fills it and
     * clearSelection empties it. It is separate from the persistent pin state in
     * ChatRoomPinManager.
     */
    private SparseLongArray pinTimes;

    private OnItemClickListener clickListener;
    private OnItemLongClickListener longClickListener;

    private EmojiImageGetter previewEmojiGetter;
    private EmojiImageGetter titleEmojiGetter;
    private int maxPreviewLines;

    public ChatListAdapter(Context context) {
        this.context = context;
        chatRooms = new ArrayList<>();
        visibleChatRooms = new ArrayList<>();
        selectedPositions = new HashSet<>();
        pinTimes = new SparseLongArray();
        previewEmojiGetter = new EmojiImageGetter(15, context);
        titleEmojiGetter = new EmojiImageGetter(18, context);
        maxPreviewLines = context.getResources().getInteger(R.integer.conf_chat_list_msg_preview_max_line);
        // RecyclerView allows this only before any observer is registered, so it is set in the
        // constructor. The ids come from getItemId.
        setHasStableIds(true);
    }

    public void setChatRooms(List<DBChatRoomView> chatRooms) {
        // Kept as a copy so that later changes to the caller's list do not alter the filter
        // source. The visible list is reset to all rooms, so an active filter text is not
        // reapplied until the filter runs again.
        this.chatRooms = new ArrayList<>(chatRooms);

        this.visibleChatRooms.clear();
        this.visibleChatRooms.addAll(chatRooms);
        sortChatRooms();
    }

    public void setShowFooter(boolean showFooter) {
        // Changes getItemCount and the footer position but triggers no refresh itself. A later
        // notify call is needed for the footer to appear or disappear.
        this.showFooter = showFooter;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.clickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        this.longClickListener = listener;
    }

    public DBChatRoomView getChatRoom(int position) {
        return visibleChatRooms.get(position);
    }

    @Override
    public int getItemCount() {
        // The footer adds one position after the rooms. For example, 5 rooms give 6 items, with
        // the footer at position 5.
        return showFooter ? visibleChatRooms.size() + 1 : visibleChatRooms.size();
    }

    @Override
    public long getItemId(int position) {
        // The footer has no room behind it, so it gets the fixed id 0 instead of indexing past the
        // end of visibleChatRooms.
        if (getItemViewType(position) == 1) {
            return 0;
        }

        return visibleChatRooms.get(position).getId();
    }

    // 0 = chat row, 1 = load-more footer
    @Override
    public int getItemViewType(int position) {
        // Only the last position becomes the footer, and only while showFooter is set.
        if (showFooter && position == getItemCount() - 1) {
            return 1;
        }
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        if (viewType == 0) {
            View view = inflater.inflate(R.layout.chat_list_item, parent, false);
            return new ChatViewHolder(view);
        } else if (viewType == 1) {
            View view = inflater.inflate(R.layout.load_more_header, parent, false);
            return new FooterViewHolder(view);
        } else {
            // Only types 0 and 1 come from getItemViewType, so any other value is rejected.
            throw new IllegalArgumentException("viewType = " + viewType);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder.getItemViewType() == 0) {
            ChatViewHolder holder = (ChatViewHolder) viewHolder;
            DBChatRoomView chatRoom = visibleChatRooms.get(position);
            DBChatRoom chatRoomInfo = chatRoom.getChatRoom();
            ElvavoChatType chatType = chatRoomInfo.getType();

            // Group rows use the cached micro-size icon when the room has an icon token and
            // getCachedImageFile returns a file. The theme drawable serves both as the load
            // fallback and as the image when no file is found.
            if (chatType == ElvavoChatType.GROUP) {
                String multichatIconToken = chatRoom.getMultiChatIconToken();
                File thumbnailFile = null;

                // Check if icon is available, otherwise use a default (theme) icon
                if (!TextUtils.isEmpty(multichatIconToken)) {
                    thumbnailFile = ImageHelper.getCachedImageFile(multichatIconToken, ImageHelper.ImageCacheType.MICRO);
                }

                int defaultIconResId = ChatRoomUtil.getGroupThemeDrawable(context, chatRoom.getMultiChatThemeId());

                if (thumbnailFile != null) {
                    holder.thumbnailHelper.loadPhotoFile(thumbnailFile, defaultIconResId);
                } else {
                    holder.thumbnailHelper.setPhotoResource(defaultIconResId);
                }
            } else if (chatType == ElvavoChatType.SYSTEM_TEAM) {
                holder.thumbnailHelper.setPhotoResource(R.drawable.conf_system_chatroom_icon);
            } else {
                ImageHolder imageHolder = ChatRoomUtil.buildUserImageHolder(chatRoom.getSingleChatParticipantId(), Gender.fromIndex(chatRoom.getSingleChatElvavoGender()));
                holder.thumbnailHelper.loadPhoto(imageHolder);
            }

            // The overlay is hidden explicitly for other types because a recycled holder may still
            // show the SMS or group badge.
            switch (chatType) {
                case SMS:
                    holder.thumbnailHelper.showCornerOverlay(MemberType.SMS.getIcon());
                    break;

                case GROUP:
                    holder.thumbnailHelper.showCornerOverlay(MemberType.GROUP.getIcon());
                    break;

                default:
                    holder.thumbnailHelper.setCornerOverlayVisible(false);
                    break;
            }

            String fromName = chatRoom.getOverrideName();
            if (TextUtils.isEmpty(fromName)) {
                holder.fromText.setText(context.getString(R.string.UNKNOWN));
            } else {
                holder.fromText.setText(ElvavoEmoticonUtils.toSpannable(fromName, titleEmojiGetter));
            }
            String senderName = null;

            // Display sender's name for group chat
            if (chatType == ElvavoChatType.GROUP) {
                // For group rooms, the sender prefix is shown unless the last message is one of
                // the listed group image or event types. Messages from the current user show the
                // localized YOU text instead of a name.
                IM800Message.MessageContentType lastContentType = chatRoom.getLastMessageContentType();
                if (lastContentType != IM800Message.MessageContentType.groupchat_image &&
                        lastContentType != IM800Message.MessageContentType.groupchat_joined &&
                        lastContentType != IM800Message.MessageContentType.groupchat_left &&
                        lastContentType != IM800Message.MessageContentType.groupchat_property &&
                        lastContentType != IM800Message.MessageContentType.groupchat_roles_admin &&
                        lastContentType != IM800Message.MessageContentType.groupchat_roles_member &&
                        lastContentType != IM800Message.MessageContentType.groupchat_subject &&
                        lastContentType != IM800Message.MessageContentType.groupchat_theme) {
                    if (TextUtils.equals(chatRoom.getLastMessageSenderJid(), ElvavoDatabase.User.getCurrentUser())) {
                        senderName = context.getString(R.string.YOU);
                    } else {
                        senderName = chatRoom.getLastMessageSenderName();
                    }
                }
            }

            // When a sender is shown, the name is limited to one line. When it is hidden, it gets
            // maxPreviewLines back so a recycled holder does not keep the one-line limit.
            if (!TextUtils.isEmpty(senderName)) {
                // Display sender's name before message for group chat
                holder.senderNameText.setText(ElvavoEmoticonUtils.toSpannable(ElvavoStringUtils.unescapeXml(senderName) + ": ", previewEmojiGetter));
                holder.senderNameText.setVisibility(View.VISIBLE);
                holder.senderNameText.setMaxLines(1);
            } else {
                // Hide sender's name
                holder.senderNameText.setVisibility(View.GONE);
                holder.senderNameText.setMaxLines(maxPreviewLines);
            }

            // The preview text comes from getOverrideSenderName. An empty preview clears the
            // subject and hides the type icon. Otherwise the icon is shown and picked by the last
            // message's content type.
            String lastMessage = chatRoom.getOverrideSenderName();
            if (TextUtils.isEmpty(lastMessage)) {
                holder.subjectText.setText("");
                holder.messageTypeIcon.setVisibility(View.GONE);
            } else {
                holder.subjectText.setText(ElvavoEmoticonUtils.toSpannable(ElvavoStringUtils.unescapeXml(lastMessage), previewEmojiGetter));
                holder.messageTypeIcon.setVisibility(View.VISIBLE);

                switch (chatRoom.getLastMessageContentType()) {
                    case video:
                    case youtube:
                    case youku:
                        holder.messageTypeIcon.setImageResource(R.drawable.ico_sharing_video);
                        break;

                    case image:
                    case ephemeral: {
                        holder.messageTypeIcon.setImageResource(R.drawable.ico_sharing_image);
                        break;
                    }

                    case audio: {
                        holder.messageTypeIcon.setImageResource(R.drawable.ico_sharing_audio);
                        break;
                    }

                    case contact: {
                        holder.messageTypeIcon.setImageResource(R.drawable.ico_sharing_contact);
                        break;
                    }

                    case itunes: {
                        holder.messageTypeIcon.setImageResource(R.drawable.ico_sharing_music);
                        break;
                    }

                    case file: {
                        holder.messageTypeIcon.setImageResource(R.drawable.ico_sharing_file);
                        break;
                    }

                    // Types without an icon hide it again after the VISIBLE set above.
                    default:
                        holder.messageTypeIcon.setVisibility(View.GONE);
                }
            }

            // No preview means no date either. Any error while resolving or formatting the date is
            // logged and leaves the field empty instead of failing the bind.
            if (TextUtils.isEmpty(lastMessage)) {
                holder.dateText.setText(R.string.ss_empty);
            } else {
                try {
                    Date lastUpdate = ChatRoomUtil.resolveLastDate(chatRoom);
                    holder.dateText.setText(DateUtil.formatTimeOrDate(lastUpdate, context));
                } catch (Exception e) {
                    Log.error(TAG, "Error setting last update time", e);
                    holder.dateText.setText(R.string.ss_empty);
                }
            }

            int numUnread = chatRoomInfo.getUnreadCount();

            // Counts from 1 to 99 are shown as numbers, and 100 or more as "99+" (for example, 250
            // shows "99+"). Zero or below uses INVISIBLE, so the badge keeps its layout space.
            if (numUnread > 0) {
                if (numUnread < 100) {
                    holder.unreadCountText.setText(String.valueOf(numUnread));
                } else {
                    holder.unreadCountText.setText("99+");
                }
                holder.unreadCountText.setVisibility(View.VISIBLE);
            } else {
                holder.unreadCountText.setVisibility(View.INVISIBLE);
            }

            // Display pinned icon
            holder.pinnedIcon.setVisibility(ChatRoomPinManager.isPinned(chatRoomInfo.getRoomId()) ? View.VISIBLE : View.GONE);

            // Display selection background color
            if (isSelectionMode() && selectedPositions.contains(position)) {
                holder.rootView.setSelected(true);
            } else {
                // The explicit false resets holders recycled from a selected row.
                holder.rootView.setSelected(false);
            }

        } else if (viewHolder.getItemViewType() == 1) {
            FooterViewHolder holder = (FooterViewHolder) viewHolder;
            // Footer holders have no data to bind; they are only made visible.
            holder.footerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public Filter getFilter() {
        // Returns the single Filter instance tied to this adapter's two lists.
        return filter;
    }

    public int getSelectedCount() {
        return selectedPositions.size();
    }

    public void toggleSelection(int position) {
        if (!selectedPositions.contains(position)) {
            selectedPositions.add(position);
        } else {
            selectedPositions.remove(position);
        }
    }

    public void togglePin(int position) {
        // A missing key reads as -1, which marks an unpinned position. The first toggle records
        // the current time, and the second removes the entry.
        if (pinTimes.get(position, -1L) == -1L) {
            pinTimes.put(position, System.currentTimeMillis());
        } else {
            pinTimes.delete(position);
        }
    }

    public void sortChatRooms() {
        Collections.sort(visibleChatRooms, new Comparator<DBChatRoomView>() {
            @Override
            public int compare(DBChatRoomView e1, DBChatRoomView e2) {
                // Pinned rooms come before unpinned ones, then rooms sort by ascending pin
                // timestamp so earlier pins come first. Last, the dates are compared with the
                // arguments swapped, which puts the newest first. For example, two rooms with
                // equal pin state and timestamp fall through to the date, and the one updated
                // later sorts above.
                return ComparisonChain.start()
                        // Sort by pinned state first
                        .compareTrueFirst(ChatRoomPinManager.isPinned(e1.getChatRoom().getRoomId()),
                                ChatRoomPinManager.isPinned(e2.getChatRoom().getRoomId()))

                                // Then by pin time
                        .compare(ChatRoomPinManager.getPinnedTimestamp(e1.getChatRoom().getRoomId()),
                                ChatRoomPinManager.getPinnedTimestamp(e2.getChatRoom().getRoomId()))

                                // Then by latest message, newest first
                        .compare(ChatRoomUtil.resolveLastDate(e2), ChatRoomUtil.resolveLastDate(e1))
                        .result();
            }
        });
        // A full refresh is needed because any row may have moved. setChatRooms and publishResults
        // both rely on it to redraw.
        notifyDataSetChanged();
    }

    private Filter filter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Runs off the UI thread, as the Filter contract specifies, and reads chatRooms. A
            // room matches when its name or preview contains the query, ignoring case; for
            // example, "ann" matches "Joanna". An empty query returns the whole master list.
            FilterResults results = new FilterResults();

            if (!TextUtils.isEmpty(constraint)) {
                List<DBChatRoomView> filteredRooms = Lists.newArrayList();
                String query = constraint.toString().toLowerCase();
                for (DBChatRoomView chatRoom : chatRooms) {
                    String roomName = chatRoom.getOverrideName();
                    String preview = chatRoom.getOverrideSenderName();
                    if ((!TextUtils.isEmpty(roomName) &&
                            roomName.toLowerCase().contains(query)) ||
                            (!TextUtils.isEmpty(preview) &&
                                    preview.toLowerCase().contains(query))) {

                        filteredRooms.add(chatRoom);
                    }
                }
                results.values = filteredRooms;
                results.count = filteredRooms.size();
            } else {
                results.values = chatRooms;
                results.count = chatRooms.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread. Clearing first means a zero-count result leaves the list
            // empty; the result is then sorted and refreshed.
            visibleChatRooms.clear();
            if (results.count > 0) {
                visibleChatRooms.addAll((List<DBChatRoomView>) results.values);
            }
            sortChatRooms();
        }
    };

    public void clearSelection() {
        // Clears the pin toggles along with the selection and leaves selection mode. Nothing is
        // redrawn here.
        selectedPositions.clear();
        pinTimes.clear();
        setSelectionMode(false);
    }

    public Set<Integer> getSelectedPositions() {
        return selectedPositions;
    }

    public Set<Integer> getPinnedPositions() {
        // Reports positions from the persistent pin state in ChatRoomPinManager, not from
        // pinTimes.
        Set<Integer> positions = new HashSet<>();
        for (int i = 0; i < visibleChatRooms.size(); i++) {
            DBChatRoomView roomView = visibleChatRooms.get(i);
            if (ChatRoomPinManager.isPinned(roomView.getChatRoom().getRoomId())) {
                positions.add(i);
            }
        }
        return positions;
    }

    public long getPinTime(int position) {
        // SparseLongArray returns 0 for a position with no recorded toggle.
        return pinTimes.get(position);
    }

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    public interface OnItemClickListener {
        void onItemClick(View view);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(View view);
    }

    public class FooterViewHolder extends RecyclerView.ViewHolder {
        private View footerView;

        public FooterViewHolder(View itemView) {
            super(itemView);
            this.footerView = itemView;
        }
    }

    /**
     * Row holder that looks up its views once and forwards clicks to the adapter's listeners. The
     * listeners are read at click time, so they may be set after the row is bound.
     */
    public class ChatViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private View rootView;
        private ContactThumbnailHelper thumbnailHelper;
        private TextView fromText;
        private TextView senderNameText;
        private TextView subjectText;
        private ImageView messageTypeIcon;
        private TextView dateText;
        private TextView unreadCountText;
        private ImageView pinnedIcon;

        public ChatViewHolder(View itemView) {
            super(itemView);

            this.rootView = itemView;
            thumbnailHelper = new ContactThumbnailHelper(itemView);
            fromText = itemView.findViewById(R.id.tv_from);
            senderNameText = itemView.findViewById(R.id.tv_sender_name);
            subjectText = itemView.findViewById(R.id.tv_subject);
            messageTypeIcon = itemView.findViewById(R.id.iv_msg_type);
            dateText = itemView.findViewById(R.id.tv_date);
            unreadCountText = itemView.findViewById(R.id.tv_unread_count);
            pinnedIcon = itemView.findViewById(R.id.iv_pinned);

            // The line handler is attached only when the layout allows the subject two or more
            // lines.
            if (subjectText.getMaxLines() >= 2) {
                subjectText.addTextChangedListener(new TextLineHandler(subjectText, previewEmojiGetter));
            }

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                clickListener.onItemClick(v);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (longClickListener != null) {
                longClickListener.onItemLongClick(v);
            }
            // Returning true consumes the long press even without a listener, so a normal click is
            // not delivered as well.
            return true;
        }
    }
}
