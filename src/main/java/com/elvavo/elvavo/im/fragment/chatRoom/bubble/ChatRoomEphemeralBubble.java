/*
 * Renders a chat bubble for ephemeral media. Binding shows the remaining media TTL as a counter
 * and tints a left or right bubble background. A press on the image frame loads and decrypts the
 * stored media off the main thread and hands the image bytes to the callback. Binding and the
 * touch listener both call isEphemeralIncoming, so a press only loads anything for an incoming
 * ephemeral message whose TTL is still above zero.
 */
package com.elvavo.elvavo.im.fragment.chatRoom.bubble;

import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.elvavo.Log;
import com.elvavo.chat.message.IM800Message;
import com.elvavo.chat.packet.element.EmbeddedData;
import com.elvavo.database.DBChatMessageView;
import com.elvavo.database.DBMediaItem;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.json.ElvavoJson;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.utils.ImageUtils;
import com.elvavo.utils.ElvavoServiceExecutor;
import com.elvavo.utils.ElvavoSimpleCrypto;

import java.util.List;
import java.util.Locale;

public class ChatRoomEphemeralBubble extends ChatRoomBubble {
    private static final String logTag = "ChatRoomEphemeralBubble";

    // layout id for RIGHT then LEFT
    protected static final int[] layoutIds = new int[]{R.layout.chat_room_bubble_ephemeral_right, R.layout.chat_room_bubble_ephemeral_left};

    /**
     * This frame receives both the tinted bubble background and the press that reveals the media.
     */
    private View imageFrame;
    private TextView countDownView;

    /**
     * @param view rootView of item inflated from layout
     */
    protected ChatRoomEphemeralBubble(View view) {
        super(view);
        imageFrame = view.findViewById(R.id.msg_image_frame);
        countDownView = (TextView) view.findViewById(R.id.ephemeral_msg_count_down);
        // touchListener is set by its field initializer, which runs before this constructor body,
        // so it is non-null when attached here.
        imageFrame.setOnTouchListener(touchListener);
    }

    @Override
    protected void bindBubbleContent(List<DBChatMessageView> messageViewList, boolean isFirstMessageInContactOrIM) {
        //bind media count down
        if (countDownView != null) {
            int mediaTtl = messageView.getMediaTtl();
            // A TTL of 5 reads 05" and a TTL of 120 reads 120". Locale.US keeps the digits ASCII
            // whatever the device locale is.
            String ttlString = String.format(Locale.US, "%02d\"", mediaTtl);
            countDownView.setText(ttlString);
        }
        //bind bubble background
        boolean isEphemeralIncoming = isEphemeralIncoming();
        int colorResId, drawableId;
        // Incoming ephemeral media that is still counting down uses the left shape. The "same"
        // variant is used when the previous message came from the same sender.
        if (isEphemeralIncoming) {
            if (isSameSenderAsPrevious(messageViewList)) {
                drawableId = R.drawable.talking_bubble_left_same;
            } else {
                drawableId = R.drawable.talking_bubble_left;
            }
            if (message.getDirection() != IM800Message.MessageDirection.OUTGOING) {
                colorResId = R.color.chat_bubble_view_background_color_left;
            } else {
                colorResId = R.color.chat_bubble_view_background_color_right;
                drawableId = R.drawable.talking_bubble_right;
            }
        } else {
            if (isSameSenderAsPrevious(messageViewList)) {
                drawableId = R.drawable.talking_bubble_left_same;
            } else {
                drawableId = R.drawable.talking_bubble_left;
            }

            // Every other case picks the shape by direction. Outgoing messages get the right-hand
            // shape and color, with the "same" variant for consecutive messages. Any other
            // direction keeps the left shape and left color.
            if (message.getDirection() == IM800Message.MessageDirection.OUTGOING) {
                colorResId = R.color.chat_bubble_view_background_color_right;
                if (isSameSenderAsPrevious(messageViewList)) {
                    drawableId = R.drawable.talking_bubble_right_same;
                } else {
                    drawableId = R.drawable.talking_bubble_right;
                }
            } else {
                colorResId = R.color.chat_bubble_view_background_color_left;
            }
        }
        // The chosen shape is tinted with the chosen color before it becomes the frame background,
        // so one set of drawable resources serves both sides.
        Drawable drawable = context.getResources().getDrawable(drawableId);
        ImageUtils.setDrawableTint(drawable, context.getResources().getColor(colorResId));
        imageFrame.setBackground(drawable);
    }

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // In selection mode the touch returns false and is not consumed here, so other
            // handlers can still see it.
            if (callback.isSelectionEnabled()) return false;
            // Only the initial press starts loading, and move and release events fall through to
            // false. An outgoing message, a non-ephemeral message, or one whose TTL is zero never
            // loads media.
            if (v.getId() == R.id.msg_image_frame && isEphemeralIncoming()
                    && event.getAction() == MotionEvent.ACTION_DOWN) { // press
                Log.info(logTag, "displayEphemeral");
                // The message view is captured now, so the background task keeps working with the
                // pressed message whatever messageView holds when the task runs.
                final DBChatMessageView chatMessageView = messageView;
                // load and decrypt the media in the background, then show it on the main thread
                ElvavoServiceExecutor.submit(new Runnable() {
                    @Override
                    public void run() {
                        // The media item is looked up by the chat message id in a fresh managed
                        // object context.
                        DBMediaItem dbMediaItem = ManagedObjectFactory.MediaItem.findMediaItemById(chatMessageView.getChatMessage().getMessageId(), new ManagedObjectContext());
                        EmbeddedData embeddedData = null;
                        if (dbMediaItem != null) {
                            embeddedData = dbMediaItem.getEmbeddedData(ElvavoJson.objectMapperWithNonNull());
                        }
                        // A missing item, missing embedded data or failed decryption ends the task
                        // silently, and the press shows nothing.
                        if (embeddedData == null) return;
                        String decryptedBase64 = ElvavoSimpleCrypto.decrypt(embeddedData.getData());
                        if (decryptedBase64 == null) return;
                        // The decrypted payload is Base64 text, and decoding it gives the raw
                        // image bytes passed to showEphemeralMessage.
                        final byte[] image = Base64.decode(decryptedBase64, Base64.DEFAULT);
                        ElvavoServiceExecutor.post(new Runnable() {
                            public void run() {
                                callback.showEphemeralMessage(chatMessageView, image);
                            }
                        });
                    }
                });
                // Returning true consumes the press, so later events of the same gesture also come
                // to this listener.
                return true;
            }
            return false;
        }
    };

    /**
     * All three conditions must hold. For example, an incoming ephemeral message whose TTL has
     * reached 0 returns false, so a press on it is ignored.
     */
    private boolean isEphemeralIncoming() {
        return message.getContentType() == IM800Message.MessageContentType.ephemeral
                && message.getDirection() == IM800Message.MessageDirection.INCOMING
                && messageView.getMediaTtl() > 0;
    }
}
