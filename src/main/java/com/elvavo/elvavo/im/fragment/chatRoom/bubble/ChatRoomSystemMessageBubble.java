/*
 * Shows a system notification line in the chat room. ChatRoomUtil formats the message into text,
 * which is then unescaped, converted to a span with emoticon images, and set on the single body
 * view. Long clicks are not handled. Both layout slots point to the same notification layout, so
 * direction does not change the look.
 */
package com.elvavo.elvavo.im.fragment.chatRoom.bubble;

import android.text.Spannable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.elvavo.database.DBChatMessageView;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.im.emoticon.EmojiImageGetter;
import com.elvavo.elvavo.im.emoticon.ElvavoEmoticonUtils;
import com.elvavo.elvavo.utils.ChatRoomUtil;
import com.elvavo.utils.ElvavoStringUtils;

import java.util.List;

public class ChatRoomSystemMessageBubble extends ChatRoomBubble
{
    private EmojiImageGetter emojiGetter;

    // Panel Layout content (Center layout)
    private TextView bodyText;

    /**
     * Both entries name the same layout, so incoming and outgoing system messages look alike.
     */
    protected static final int[] layoutIds = {
            R.layout.chat_room_bubble_notification,
            R.layout.chat_room_bubble_notification};

    protected ChatRoomSystemMessageBubble(View baseView)
    {
        super(baseView);

        // chat msg content
        bodyText = (TextView) baseView.findViewById(R.id.msg_body);

        emojiGetter = new EmojiImageGetter(15, context);
    }

    /**
     * Always returns false without doing anything, so this bubble type has no long-press action.
     */
    @Override
    public boolean onItemLongClick(View view, int position) {
        return false;
    }

    @Override
    protected void bindBubbleContent(List<DBChatMessageView> prevMsgs, boolean notifyDataSetChanged)
    {
        Spannable spannedText = null;

        final String xmlText = message.getContent();
        // The raw content is formatted together with the date, content type, sender and room
        // title. The literal string is what the formatter falls back to for a type it does not
        // support.
        final String text = ChatRoomUtil.formatRoomLastMessage(context,
                xmlText,
                message.getDate(),
                true,
                message.getContentType(),
                message.getSenderId(),
                getChatTitle(),
                ChatRoomUtil.TextUsage.Default,
                "not supported system message type",
                -1);

        // When formatting yields null or empty text, spannedText stays null and setText clears the
        // body.
        if (!TextUtils.isEmpty(text))
        {
            spannedText = ElvavoEmoticonUtils.toSpannable(ElvavoStringUtils.unescapeXml(text), emojiGetter);
        }

        bodyText.setText(spannedText);
        return;
    }
}
