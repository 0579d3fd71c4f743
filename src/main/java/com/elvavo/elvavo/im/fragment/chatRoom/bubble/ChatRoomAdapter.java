/*
 * Backs the chat message list. setMessages replaces the list and precomputes per-message data (the
 * first row of each day, formatted times, styled text and up to five links), so binding a row only
 * reads caches. Each row's view type is the ordinal of its bubble type, and createDataViewHolder
 * turns it back into a bubble built with the shared callback and subscription set. Selection is
 * kept in a separate list, which setMessages re-maps onto the new message objects by message id.
 * The room info from setRoomInfo is passed to every bound bubble.
 */
package com.elvavo.elvavo.im.fragment.chatRoom.bubble;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.LongSparseArray;
import android.util.Patterns;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;

import com.elvavo.Log;
import com.elvavo.database.DBChatMessage;
import com.elvavo.database.DBChatMessageView;
import com.elvavo.elvavo.widget.recycleview.AbsRecyclerViewAdapter;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;

import rx.subscriptions.CompositeSubscription;

public class ChatRoomAdapter extends AbsRecyclerViewAdapter<AbsRecyclerViewAdapter.AbsViewHolder> {

    private final static String logTag = ChatRoomAdapter.class.getSimpleName();

    /**
     * Handed to every bubble the adapter creates, and unsubscribed in one step when the adapter
     * leaves its RecyclerView.
     */
    private final CompositeSubscription subscriptions = new CompositeSubscription();
    private final Context context;
    private final List<DBChatMessageView> messages = new ArrayList<>();
    private final List<DBChatMessageView> selectedMessages = new ArrayList<>();
    /**
     * Maps a day offset from today (0 for today, 1 for yesterday) to the position of the first
     * message of that day.
     */
    private final SparseIntArray dateHeaderPositions = new SparseIntArray();
    /**
     * Keyed by message timestamp in milliseconds. Entries are never removed, so each distinct
     * timestamp is formatted only once across all lists.
     */
    private final LongSparseArray<String> timeLabels = new LongSparseArray<>();
    /**
     * Keyed by message id and never cleared, so a message's styled text is built once, even across
     * later calls to setMessages.
     */
    private final Map<String, Spanned> spannedCache = new HashMap<>();
    private final Map<String, List<String>> urlCache = new HashMap<>();
    private final Set<String> expandedMessageIds = new HashSet<>();
    private final MessageItemContextualCallback callback;

    /**
     * Stays -1 until setRoomInfo is called, and is passed unchanged to each bubble along with the
     * room and user ids.
     */
    private long timestamp = -1;
    private String roomId;
    private String userId;

    public ChatRoomAdapter(Context context, MessageItemContextualCallback callback) {
        this.context = context;
        this.callback = callback;
        // Stable ids are turned on, and getItemId returns the row position as the id.
        setHasStableIds(true);
    }

    /**
     * pruneSelection must run after the new list is in place, because it matches the selection
     * against that list.
     */
    public void setMessages(List<DBChatMessageView> dbChatMessages) {
        messages.clear();
        messages.addAll(dbChatMessages);

        computeDateHeaders();
        computeTimeLabels();
        computeSpannedText();
        computeUrlPreviews();
        pruneSelection();
    }

    @Override
    public int getDataCount() {
        return messages.size();
    }

    @Override
    protected int getDataViewType(int position) {
        // Positions past the end of the list are logged and get view type -1.
        if (messages.size() > position) {
            DBChatMessageView message = messages.get(position);
            // The helper's bubble type is mapped to MessageBubbleType by ordinal. The view type is
            // therefore the ordinal that createDataViewHolder later uses as an index into
            // values().
            return MessageBubbleType.values()[ChatRoomBubbleHelper.getBubbleType(message).ordinal()].ordinal();
        } else {
            Log.error(logTag, "Ignored message on position: " + position);
            return -1;
        }
    }

    public DBChatMessageView getSelectedMessage(int i) {
        return selectedMessages.get(i);
    }

    public List<DBChatMessageView> getSelectedMessages() {
        // Returns a copy, so callers can change it without affecting the adapter's selection.
        return new ArrayList<>(selectedMessages);
    }

    public boolean isSelected(DBChatMessageView item) {
        return selectedMessages.contains(item);
    }

    public void setSelected(DBChatMessageView item, boolean selected) {
        if (selected) {
            // The contains check keeps each item at most once, so a single remove fully deselects
            // it.
            if (!selectedMessages.contains(item)) {
                selectedMessages.add(item);
            }
        } else {
            selectedMessages.remove(item);
        }
    }

    public int getSelectedMessageCount() {
        return selectedMessages.size();
    }

    public void clearSelection() {
        selectedMessages.clear();
    }

    private void computeDateHeaders() {
        // Compute the header position for date
        dateHeaderPositions.clear();

        Calendar currentCal = Calendar.getInstance();
        currentCal.set(Calendar.HOUR_OF_DAY, 0);
        long currentHours = currentCal.getTimeInMillis() / 1000 / 60 / 60;
        final int items = messages.size();
        for (int i = 0; i < items; i++) {
            long hours;
            DBChatMessageView messageView = messages.get(i);
            Calendar messageCal = Calendar.getInstance();
            messageCal.setTimeInMillis(messageView.getChatMessage().getDate());
            messageCal.set(Calendar.HOUR_OF_DAY, 0);
            // Both calendars have the hour of day set to 0 and are cut down to whole hours, so the
            // difference counts days in hours. For example, a message from two days ago gives 48
            // hours, which becomes key 2.
            hours = currentHours - (messageCal.getTimeInMillis() / 1000 / 60 / 60);
            long days = TimeUnit.DAYS.convert(hours, TimeUnit.HOURS);
            int key = (int) days;
            // Only the first position seen for each day key is stored, so later messages from the
            // same day show no header.
            if (dateHeaderPositions.get(key, -1) == -1) {
                dateHeaderPositions.put(key, i);
            }
        }
    }

    private void computeTimeLabels() {
        // Follows the device's 12- or 24-hour time setting.
        final DateFormat dateFormat = android.text.format.DateFormat.getTimeFormat(context);

        for (DBChatMessageView messageView : messages) {
            long timestamp = messageView.getChatMessage().getDate();
            if (timeLabels.get(timestamp) == null) {
                // Set to key value pair
                timeLabels.put(timestamp, dateFormat.format(timestamp));
            }
        }
    }

    private void computeSpannedText() {
        // Pre-compute the spanned text to reduce the render cost at UI thread.
        for (DBChatMessageView messageView : messages) {
            final DBChatMessage message = messageView.getChatMessage();
            if (spannedCache.containsKey(message.getMessageId())) {
                continue;
            }

            // Only SMS, normal, video and image bubbles get styled text. Other types have no
            // entry, so their bubble receives null.
            switch (ChatRoomBubbleHelper.getBubbleType(messageView)) {
                case ChatRoomSmsIncomingBubble:
                case ChatRoomSmsOutgoingBubble:
                    spannedCache.put(message.getMessageId(), ChatRoomSmsBubble.messageReplacer.toSpanned(message.getContent()));
                    break;
                case ChatRoomNormalIncomingBubble:
                case ChatRoomNormalOutgoingBubble:
                    spannedCache.put(message.getMessageId(), ChatRoomNormalBubble.MESSAGE_REPLACER.toSpanned(message.getContent()));
                    break;
                case ChatRoomVideoIncomingBubble:
                case ChatRoomVideoOutgoingBubble:
                    spannedCache.put(message.getMessageId(), ChatRoomVideoBubble.MESSAGE_REPLACER.toSpanned(message.getContent()));
                    break;
                case ChatRoomImageIncomingBubble:
                case ChatRoomImageOutgoingBubble:
                    spannedCache.put(message.getMessageId(), ChatRoomImageBubble.MESSAGE_REPLACER.toSpanned(message.getContent()));
                    break;
            }
        }
    }

    private void computeUrlPreviews() {
        // Pre-compute the url preview.
        for (DBChatMessageView messageView : messages) {
            final DBChatMessage message = messageView.getChatMessage();

            String messageContent = message.getContent();
            // A message with no text keeps whatever links list an earlier call stored for it, or
            // has none.
            if (TextUtils.isEmpty(messageContent)) {
                continue;
            }

            List<String> links = new ArrayList<>();

            final Matcher matcher = Patterns.WEB_URL.matcher(messageContent);
            while (matcher.find()) {
                String link = matcher.group();
                // Patterns.WEB_URL also matches text with no scheme. Such matches fail
                // isNetworkUrl, which needs http or https, and are skipped without counting toward
                // the limit.
                if (URLUtil.isNetworkUrl(link)) {
                    links.add(link);
                } else {
                    continue;
                }
                // At most five links are kept per message. The list is replaced on every call, and
                // an empty list is stored when nothing matches.
                if (links.size() >= 5) {
                    break;
                }
            }
            urlCache.put(message.getMessageId(), links);
        }
    }

    /**
     * Rebuilds the selection from the new message objects, so contains checks against list items
     * keep working after the list is replaced. Selected messages that are no longer present are
     * dropped, and the order follows the message list.
     */
    private void pruneSelection() {
        if (selectedMessages.isEmpty()) {
            return;
        }

        Set<String> messageIds = new HashSet<>();
        for (DBChatMessageView selectedMessage : selectedMessages) {
            messageIds.add(selectedMessage.getChatMessage().getMessageId());
        }

        selectedMessages.clear();
        for (DBChatMessageView message : messages) {
            if (messageIds.contains(message.getChatMessage().getMessageId())) {
                selectedMessages.add(message);
            }
        }
    }

    public void setRoomInfo(long timestamp, String roomId, String userId) {
        this.timestamp = timestamp;
        this.roomId = roomId;
        this.userId = userId;
    }

    /**
     * Binds the row of this message again; an id not in the list is ignored.
     */
    public void refreshMessage(String messageId) {
        // Linear scan; only the first row with a matching id is refreshed.
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).getChatMessage().getMessageId().equals(messageId)) {
                notifyItemChanged(i);
                return;
            }
        }
    }

    /**
     * Ids are never removed here, so an expanded message stays expanded for the adapter's
     * lifetime.
     */
    public void addExpanded(String messageId) {
        expandedMessageIds.add(messageId);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Release the subscriptions shared with the bubbles
        subscriptions.unsubscribe();
    }

    @Override
    public AbsViewHolder createDataViewHolder(ViewGroup parent, int viewType) {
        // viewType is the ordinal from getDataViewType, used here as an index into the bubble
        // types.
        MessageBubbleType bubbleType = MessageBubbleType.values()[viewType];
        final int layoutRes = ChatRoomBubbleHelper.getBubbleLayoutRes(bubbleType);
        final View bubbleView = LayoutInflater.from(context).inflate(layoutRes, parent, false);
        return ChatRoomBubbleHelper.createBubble(bubbleView, callback, subscriptions, bubbleType);
    }

    @Override
    protected void bindDataViewHolder(AbsViewHolder holder, int position) {
        // All cached values are handed to the bubble before bindContent, which receives the full
        // list and this position.
        final DBChatMessageView messageView = messages.get(position);
        final DBChatMessage message = messageView.getChatMessage();
        final ChatRoomBubble bubbleView = (ChatRoomBubble) holder;
        bubbleView.setUnreadInfo(timestamp, roomId, userId);
        // The date header shows when this position is stored as the first message of some day.
        bubbleView.setHeaderDateVisible(dateHeaderPositions.indexOfValue(position) >= 0);
        bubbleView.setTimeText(timeLabels.get(message.getDate()));
        bubbleView.setSpannedText(spannedCache.get(message.getMessageId()));
        bubbleView.setLinkUrls(urlCache.get(message.getMessageId()));
        bubbleView.bindContent(messages, position, expandedMessageIds.contains(message.getMessageId()));
        // Selection is shown through the row view's selected state.
        bubbleView.itemView.setSelected(selectedMessages.contains(messageView));
    }

    @Override
    public long getItemId(int id) {
        return id;
    }
}
