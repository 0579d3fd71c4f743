package com.elvavo.elvavo.ui.chatlist;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvavo.Log;
import com.elvavo.chat.message.IM800Message;
import com.elvavo.chat.room.ElvavoChatType;
import com.elvavo.database.DBChatRoom;
import com.elvavo.database.DBChatRoomView;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.im.emoticon.EmojiImageGetter;
import com.elvavo.elvavo.im.emoticon.ElvavoEmoticonUtils;
import com.elvavo.elvavo.utils.ChatRoomUtil;
import com.elvavo.elvavo.utils.DateUtil;
import com.elvavo.elvavo.utils.media.image.Gender;
import com.elvavo.elvavo.utils.media.image.ImageHolder;
import com.elvavo.elvavo.utils.media.image.ImageRadius;
import com.elvavo.elvavo.utils.media.image.ElvavoRoundedBitmapDisplayer;
import com.elvavo.elvavo.utils.media.image.MemberType;
import com.elvavo.elvavo.widget.helper.ContactThumbnailHelper;
import com.elvavo.utils.ImageHelper;
import com.elvavo.utils.ElvavoStringUtils;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * List adapter for chat rooms that binds one chat_list_item row per DBChatRoomView and highlights
 * rows whose positions are in selectedPositions.
 */
public class TempChatListAdapter extends BaseAdapter {
    private static final String logTag = "TempChatListAdapter";
    private Context context;
    private List<DBChatRoomView> chatRooms;
    private Set<Integer> selectedPositions;

    private EmojiImageGetter smallEmojiGetter;
    private EmojiImageGetter emojiGetter;
    private RoundedBitmapDisplayer iconDisplayer;
    private int maxPreviewLines = 1;
    private boolean selectable;

    public TempChatListAdapter(Context context) {
        this.context = context;
        this.selectedPositions = new HashSet<Integer>();

        smallEmojiGetter = new EmojiImageGetter(15, context);
        emojiGetter = new EmojiImageGetter(18, context);
        iconDisplayer = new ElvavoRoundedBitmapDisplayer(ImageRadius.ChatListIcon.getRadius(context));
        // The resource value replaces the default of 1. It is applied to the sender name view when
        // no sender prefix is shown.
        maxPreviewLines = context.getResources().getInteger(R.integer.conf_chat_list_msg_preview_max_line);
    }

    @Override
    public int getCount() {
        return chatRooms == null ? 0 : chatRooms.size();
    }

    @Override
    public Object getItem(int position) {
        // Positions at or past the end return null instead of throwing. Negative positions are not
        // checked here.
        if (chatRooms != null && chatRooms.size() > position) {
            return chatRooms.get(position);
        } else {
            return null;
        }
    }

    public void setChatRooms(List<DBChatRoomView> chatRooms) {
        this.chatRooms = chatRooms;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so item ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        final ChatViewHolder holder;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.chat_list_item, parent, false);
            holder = new ChatViewHolder();
            holder.bindView(view);
        } else {
            // The holder was stored as the view's tag in bindView, so recycled views always carry
            // one.
            holder = (ChatViewHolder) view.getTag();
        }

        DBChatRoomView chatRoomView = chatRooms.get(position);
        DBChatRoom chatRoom = chatRoomView.getChatRoom();
        ElvavoChatType chatType = chatRoom.getType();

        //Set group chatroom thumbnail
        if (chatType == ElvavoChatType.GROUP) {
            final String iconToken = chatRoomView.getMultiChatIconToken();
            File imageFile = null;
            // An empty token skips the cache lookup, and the themed default image is shown
            // instead.
            if(!TextUtils.isEmpty(iconToken)){
                imageFile = ImageHelper.getCachedImageFile(iconToken, ImageHelper.ImageCacheType.MICRO);
            }
            int defaultImg = ChatRoomUtil.getGroupThemeDrawable(context, chatRoomView.getMultiChatThemeId());
            if(imageFile != null){
                holder.thumbnailHelper.loadPhotoFile(imageFile, defaultImg);
            }else{
                holder.thumbnailHelper.setPhotoResource(defaultImg);
            }
        } else if (chatType == ElvavoChatType.SYSTEM_TEAM) {
          holder.thumbnailHelper.setPhotoResource(R.drawable.conf_system_chatroom_icon);
        }
        else {
            String participantId = chatRoomView.getSingleChatParticipantId();
            Gender gender = Gender.fromIndex(chatRoomView.getSingleChatElvavoGender());

            ImageHolder imageHolder = ChatRoomUtil.buildUserImageHolder(participantId, gender);
            holder.thumbnailHelper.loadPhoto(imageHolder);
        }

        // Every branch sets the overlay, so a recycled row never keeps the badge of its previous
        // chat type.
        switch (chatType) {
            case SMS:
                holder.thumbnailHelper.showCornerOverlay(MemberType.SMS.getIcon());
                break;
            case GROUP:
                holder.thumbnailHelper.showCornerOverlay(MemberType.GROUP.getIcon());
                break;
            default:
                holder.thumbnailHelper.setCornerOverlayVisible(false);
        }

        String title = chatRoomView.getOverrideName();
        if (TextUtils.isEmpty(title)) {
            // Clear the text explicitly so a recycled row does not keep the previous room's title.
            holder.fromView.setText("");
        } else {
            holder.fromView.setText(ElvavoEmoticonUtils.toSpannable(title, emojiGetter));
        }

        String sender = null;
        if (chatType == ElvavoChatType.GROUP) {
            IM800Message.MessageContentType type = chatRoomView.getLastMessageContentType();
            // Group events and group images get no "sender: " prefix. Only other group message
            // types show who sent them.
            if (type != IM800Message.MessageContentType.groupchat_image && type != IM800Message.MessageContentType.groupchat_joined
                    && type != IM800Message.MessageContentType.groupchat_left && type != IM800Message.MessageContentType.groupchat_property
                    && type != IM800Message.MessageContentType.groupchat_roles_admin && type != IM800Message.MessageContentType.groupchat_roles_member
                    && type != IM800Message.MessageContentType.groupchat_subject && type != IM800Message.MessageContentType.groupchat_theme) {

                // Messages sent by the current user are labelled with the localized "YOU" string
                // instead of a name.
                if (TextUtils.equals(chatRoomView.getLastMessageSenderJid(), ElvavoDatabase.User.getCurrentUser())) {
                    sender = context.getString(R.string.YOU);
                } else {
                    sender = chatRoomView.getLastMessageSenderName();
                }
            }
        }

        if (!TextUtils.isEmpty(sender)) {
            sender = ElvavoStringUtils.unescapeXml(sender);
            // The ": " separator is appended here, so the stored name must not include it.
            holder.senderNameView.setText(ElvavoEmoticonUtils.toSpannable(sender + ": ", smallEmojiGetter));
            holder.senderNameView.setVisibility(View.VISIBLE);
            holder.senderNameView.setMaxLines(1);
        } else {
            holder.senderNameView.setVisibility(View.GONE);
            holder.senderNameView.setMaxLines(maxPreviewLines);
        }

        // The subject comes from getOverrideSenderName. An empty value also hides the type icon
        // and, further down, the date.
        String subject = chatRoomView.getOverrideSenderName();
        if (TextUtils.isEmpty(subject)) {
            holder.subjectView.setText("");

            holder.msgTypeIcon.setVisibility(View.GONE);
        } else {
            holder.subjectView.setText(ElvavoEmoticonUtils.toSpannable(ElvavoStringUtils.unescapeXml(subject), smallEmojiGetter));

            holder.msgTypeIcon.setVisibility(View.VISIBLE);

            // Content types with no case fall to default, which hides the icon that was made
            // visible just above.
            switch (chatRoomView.getLastMessageContentType()) {
                case video:
                case youtube:
                case youku:
                    holder.msgTypeIcon.setImageResource(R.drawable.ico_sharing_video);
                    break;
                case image:
                case ephemeral:
                    holder.msgTypeIcon.setImageResource(R.drawable.ico_sharing_image);
                    break;
                case audio:
                    holder.msgTypeIcon.setImageResource(R.drawable.ico_sharing_audio);
                    break;
                case file:
                    holder.msgTypeIcon.setImageResource(R.drawable.ico_sharing_file);
                    break;
                case itunes:
                    holder.msgTypeIcon.setImageResource(R.drawable.ico_sharing_music);
                    break;
                default:
                    holder.msgTypeIcon.setVisibility(View.GONE);
                    break;
            }
        }

        // The date is shown only when there is a subject. Any failure while formatting falls back
        // to the empty string.
        if (TextUtils.isEmpty(subject)) {
            holder.dateView.setText(R.string.ss_empty);
        } else {
            try {
                holder.dateView.setText(DateUtil.formatTimeOrDate(ChatRoomUtil.resolveLastDate(chatRoomView), context));
            } catch (Exception e) {
                Log.d(logTag, "Error setting last update time", e);
                holder.dateView.setText(R.string.ss_empty);
            }
        }


        int unreadCount = chatRoom.getUnreadCount();

        if (unreadCount > 0) {
            // Counts 1–99 are shown as is, and 100 or more as "99+". Zero or negative hides the
            // badge.
            if (unreadCount < 100) {
                holder.unreadCountView.setText(String.valueOf(unreadCount));
            } else {
                holder.unreadCountView.setText("99+");
            }
            holder.unreadCountView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the badge's space, so the row layout does not
            // shift.
            holder.unreadCountView.setVisibility(View.INVISIBLE);
        }

        holder.pinnedIcon.setVisibility(View.GONE);

        //Highlight selected item
        if (isSelectable() && selectedPositions.contains(position)) {
            holder.rootView.setSelected(true);
        } else {
            holder.rootView.setSelected(false);
        }

        return view;
    }

    /**
     * Caches a row's child views. bindView stores the holder as the row's tag.
     */
    private class ChatViewHolder {
        private View rootView;
        private ContactThumbnailHelper thumbnailHelper;
        private TextView fromView;
        private TextView senderNameView;
        private TextView subjectView;
        private ImageView msgTypeIcon;
        private TextView dateView;
        private TextView unreadCountView;
        private ImageView pinnedIcon;

        public void bindView(View view) {
            rootView = view;
            thumbnailHelper = new ContactThumbnailHelper(view);
            fromView = (TextView) view.findViewById(R.id.tv_from);
            senderNameView = (TextView) view.findViewById(R.id.tv_sender_name);
            subjectView = (TextView) view.findViewById(R.id.tv_subject);
            msgTypeIcon = (ImageView) view.findViewById(R.id.iv_msg_type);
            dateView = (TextView) view.findViewById(R.id.tv_date);
            unreadCountView = (TextView) view.findViewById(R.id.tv_unread_count);
            pinnedIcon = (ImageView) view.findViewById(R.id.iv_pinned);

            // The ellipsis handler is attached only when the subject may span at least two lines.
            // ellipsize() ignores single-line views anyway.
            if (subjectView.getMaxLines() >= 2) {
                TextLineHandler lineHandler = new TextLineHandler(subjectView);
                subjectView.addTextChangedListener(lineHandler);
            }

            view.setTag(this);
        }

        /**
         * Runs the delegate on the first global layout only. It unregisters itself before
         * delegating, so a relayout inside the delegate cannot call it again.
         */
        private class SingleGlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

            private View view;
            private ViewTreeObserver.OnGlobalLayoutListener delegate;

            public SingleGlobalLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener delegate) {
                this.view = view;
                this.delegate = delegate;
            }

            @Override
            public void onGlobalLayout() {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (this.delegate != null) {
                    this.delegate.onGlobalLayout();
                }
            }
        }

        private class TextLineHandler implements TextWatcher {

            private TextView textView;
            private SingleGlobalLayoutListener layoutListener = null;

            public TextLineHandler(TextView textView) {
                this.textView = textView;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // A line count of 0 with non-empty text means no layout exists yet, so trimming
                // waits for the next global layout.
                if (!TextUtils.isEmpty(s.toString()) && textView.getLineCount() == 0) {
                    // Only one pending listener is kept, so rapid text changes before layout do
                    // not stack up listeners.
                    if (layoutListener == null) {
                        layoutListener = new SingleGlobalLayoutListener(this.textView, new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                // Reset first so that text set by ellipsize() can register a new
                                // listener if needed.
                                layoutListener = null;

                                ellipsize();
                            }
                        });
                        textView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
                    }
                } else {
                    ellipsize();
                }
            }

            /**
             * Trims multi-line text that overflows maxLines and ends it with an ellipsis. setText
             * re-enters afterTextChanged, which runs this again on the shortened text.
             */
            public void ellipsize() {
                String text = textView.getText().toString();
                int lineCount = textView.getLineCount();
                int maxLine = textView.getMaxLines();

                if (maxLine < 2) {
                    return;
                } else if (lineCount > maxLine) {
                    int lineEnd = -1;
                    try {
                        // This is the character offset just past the last visible line, for
                        // example line index 1 when maxLine is 2. A missing layout throws here and
                        // leaves lineEnd at -1, so nothing is trimmed.
                        lineEnd = textView.getLayout().getLineEnd(maxLine - 1);

                    } catch (Exception ignored){

                    }

                    if(lineEnd != -1){
                        String shorten = ElvavoEmoticonUtils.truncate(text, lineEnd);
                        if(shorten != null){
                            List<int[]> segments = ElvavoEmoticonUtils.splitIntoSegments(shorten);
                            // Takes the second-to-last segment, so at least two segments are
                            // expected. Its element [1] is used as the cut point before the
                            // ellipsis.
                            int[] start = segments.get(segments.size() - 2);

                            String lines = shorten.substring(0, start[1]) + "\u2026";
                            textView.setText(ElvavoEmoticonUtils.toSpannable(lines, smallEmojiGetter));
                        }
                    }
                }
            }

        }

    }

    public boolean isSelectable() {
        return selectable;
    }
}
