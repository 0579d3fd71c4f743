/*
 * Renders an SMS message in a chat room: the text body on a tinted bubble background that depends
 * on direction, an optional send-status icon, and a status and cost line built from the stored SMS
 * record. The constructor finds the views and attaches the long-click handler to the body.
 * bindBubbleContent fills the views on every bind. The shared static replacer turns escaped text
 * with emoticons into spans and formats in-app links into the goto string.
 */
package com.elvavo.elvavo.im.fragment.chatRoom.bubble;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvavo.Log;
import com.elvavo.chat.message.IM800Message;
import com.elvavo.chat.message.IM800Message.MessageDirection;
import com.elvavo.database.DBChatMessageView;
import com.elvavo.database.DBSmsMessage;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.im.emoticon.EmojiImageGetter;
import com.elvavo.elvavo.im.emoticon.ElvavoEmoticonUtils;
import com.elvavo.elvavo.im.json.ElvavoMessageReplacer;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.elvavo.utils.ConfigUtils;
import com.elvavo.elvavo.utils.ImageUtils;
import com.elvavo.utils.ElvavoStringUtils;
import com.elvavo.utils.RateTableManager;

import java.util.List;

public class ChatRoomSmsBubble extends ChatRoomBubble
{
    private static final String TAG = ChatRoomSmsBubble.class.getSimpleName();

    // Panel Layout content (Center layout)
    private TextView bodyText;
    private ImageView sendStatusImage;
    private ProgressBar progressBar;
    private TextView costText;
    private View paddingTop;

    /**
     * Layout choices for this bubble type, with the right-side layout first and the left-side
     * layout second.
     */
    protected static final int[] layoutIds = {
            R.layout.chat_room_bubble_sms_text_right,
            R.layout.chat_room_bubble_sms_text_left };

    /**
     * A single static emoji getter built against the application instance, shared by all SMS
     * bubbles.
     */
    protected static final EmojiImageGetter emojiGetter = new EmojiImageGetter(
            15, ApplicationClass.getInstance());
    
    protected static final ElvavoMessageReplacer messageReplacer = new ElvavoMessageReplacer() {
        @Override
        public Spanned toSpanned(String input) {
            if (TextUtils.isEmpty(input))
                return new SpannableString("");
            return ElvavoEmoticonUtils.toSpannable(
                    ElvavoStringUtils.unescapeXml(input), emojiGetter);
        }

        @Override
        public String replaceText(String input) {
            String strGoto = ApplicationClass
                    .getInstance()
                    .getResources()
                    .getString(R.string.system_message_goto,
                            input.replaceAll("inapp://", ""));
            return strGoto;
        }
    };

    protected ChatRoomSmsBubble(View baseView) {
        super(baseView);

        // chat msg content
        bodyText = (TextView) baseView.findViewById(R.id.msg_body);
        sendStatusImage = (ImageView) baseView.findViewById(R.id.send_sms_status_iv);
        progressBar = (ProgressBar) baseView.findViewById(R.id.progressBar);
        costText = (TextView) baseView.findViewById(R.id.sms_cost_msg);
        paddingTop = baseView.findViewById(R.id.layout_padding_top);

        // content on long click
        bodyText.setOnLongClickListener(this);
    }

    @Override
    protected Dialog createOptionsDialog() {
        // The body is disabled while the options dialog is open. It is re-enabled right away when
        // the base class gives no dialog, or later when the dialog is dismissed, so it never stays
        // disabled.
        bodyText.setEnabled(false);
        Dialog dialog = super.createOptionsDialog();
        if (dialog == null) {
            bodyText.setEnabled(true);
            return null;
        }
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                bodyText.setEnabled(true);
            }
        });
        return dialog;
    }

    @Override
    protected void bindBubbleContent(List<DBChatMessageView> prevMsgs, boolean isCallBack) {

        String rawText = message.getContent();
        // Null content is left as is; longer content is cut to its first 2000 characters.
        if (rawText != null && rawText.length() > 2000)
            rawText = rawText.substring(0, 2000);
        bodyText.setText(spannedText);

        // When the previous message has the same sender, the top padding is removed so that
        // consecutive bubbles sit closer together.
        paddingTop.setVisibility(isSameSenderAsPrevious(prevMsgs)	? View.GONE : View.VISIBLE);

        int iResId;
        int iColor;
        // Outgoing messages use the right-side drawable and colour, and incoming ones use the
        // left-side pair. Each side has a "same" variant for a sender's follow-up messages. The
        // drawable is tinted before it is set as the body background.
        if (message.getDirection() == MessageDirection.OUTGOING) {
            iResId = isSameSenderAsPrevious(prevMsgs) ?
                    R.drawable.talking_bubble_right_same : R.drawable.talking_bubble_right;
            iColor = R.color.chat_bubble_view_background_color_right;
        } else {
            iResId = isSameSenderAsPrevious(prevMsgs) ?
                    R.drawable.talking_bubble_left_same : R.drawable.talking_bubble_left;
            iColor = R.color.chat_bubble_view_background_color_left;
        }
        Drawable oDrawable = context.getResources().getDrawable(iResId);
        ImageUtils.setDrawableTint(oDrawable, context.getResources().getColor(iColor));
        bodyText.setBackground(oDrawable);

        String sStatus = "";

        // update send status text
        if (costText != null && progressBar != null) {
            // This image stays the not-sent icon unless every SMS part is confirmed sent in the
            // client-received case.
            int nImageRes = R.drawable.bubble_maaiisms_notsent;

            switch (message.getStatus()) {
            case OUTGOING_SERVER_RECEIVED:
            case OUTGOING_DELIVERING: {
                // While a message is in flight, the cost line is hidden and a spinner is shown.
                // showSendStatusIcon(0) hides the status icon.
                costText.setVisibility(View.INVISIBLE); // use invisibile to
                                                        // keep
                                                        // layout the same
                                                        // size
                progressBar.setVisibility(View.VISIBLE);
                showSendStatusIcon(0);
                break;
            }
            case OUTGOING_CLIENT_RECEIVED: {

                // sms cost
                DBSmsMessage oDBSms = messageView.getSmsMessage();
                // Without the SMS record the method returns before touching the cost line, the
                // progress bar or the status icon.
                if (oDBSms == null) {
                    Log.error(TAG, "dbSmsMessage = null!");
                    return;
                }
                int nSmsSentCount = oDBSms.getSmsSuccessCount();
                int nSmsTotalCount = oDBSms.getSmsCount();
                String sSentCountText = (nSmsSentCount == 1) ? ApplicationClass.getInstance().getString(R.string.SMS_SENT_ONE)
                        : String.format(ApplicationClass.getInstance()
                        .getString(R.string.SMS_SENT_MULTIPLE), nSmsSentCount);

                sStatus += sSentCountText + " ";

                costText.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                // Example: with 3 parts and 2 sent, the text gets the multiple-sent string for 2
                // and the multiple-not-sent string for 1, and the icon stays not-sent. With 3 of 3
                // sent, only the sent count is added, and the icon becomes the sent icon.
                if (nSmsSentCount == nSmsTotalCount)
                    nImageRes = R.drawable.bubble_maaiisms_sent;
                else
                    sStatus += String.format(context.getString(R.string.SMS_NOTSENT_MULTIPLE), nSmsTotalCount - nSmsSentCount) + " ";
                showSendStatusIcon(nImageRes);

                // formatCreditAmounts returns one or two strings. The first is always appended.
                // The second, when present, is wrapped by formatApproximate and added after it.
                String[] sCostList = RateTableManager.formatCreditAmounts(context, (float) oDBSms.getSmsCost());
                sStatus += sCostList[0];

                if (sCostList.length >= 2) {
                    sStatus += RateTableManager.formatApproximate(sCostList[1]);
                }
                costText.setText(sStatus);
                break;
            }
            // Every other status is treated as an error outcome, and the text depends on the
            // stored SMS error. An error that matches no case leaves the text empty. The status
            // icon is always the not-sent icon here.
            default: {
                // sms cost
                DBSmsMessage oDBSms = messageView.getSmsMessage();
                if (oDBSms == null) {
                    Log.error(TAG, "dbSmsMessage = null!");
                    return;
                }

                int nSmsSentCount = oDBSms.getSmsSuccessCount();
                int nSmsTotalCount = oDBSms.getSmsCount();

                costText.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);

                switch (oDBSms.getSmsError()) {
                    // For a partial failure, the sent count and the not-sent count each use a
                    // singular string when the count is 1. The cost strings are then added on
                    // separate lines.
                    case PartiallyFailed: {// text is incomplete
                        String sSentCountText = (nSmsSentCount == 1) ?
                                context.getString(R.string.SMS_SENT_ONE) :
                                String.format(context
                                        .getString(R.string.SMS_SENT_MULTIPLE), nSmsSentCount);

                        sStatus += sSentCountText + " ";
                        int nNotSent = (nSmsTotalCount - nSmsSentCount);
                        String sNotSentText =
                                nNotSent == 1 ? context.getString(R.string.SMS_NOTSENT_ONE) :
                                        String.format(context
                                                .getString(R.string.SMS_NOTSENT_MULTIPLE),
                                                nNotSent);
                        sStatus += sNotSentText + " ";
                        String[] sCostList = RateTableManager.formatCreditAmounts(
                                context, (float) oDBSms.getSmsCost());
                        sStatus += "\n" + sCostList[0];

                        if (sCostList.length >= 2) {
                            sStatus += "\n" + RateTableManager.formatApproximate(sCostList[1]);
                        }
                        break;
                    }
                    case NotEnoughMoney: {
                        // notify not enough credit
                        sStatus = context.getString(R.string.SMS_NOTSENT_NO_CREDIT);
                        break;
                    }
                    case Unknown: {// show standard error
                        sStatus = context.getString(R.string.SMS_NOTSENT_OTHER_ERROR);
                        break;
                    }
                    default:
                        break;
                }
                costText.setText(sStatus);
                showSendStatusIcon(nImageRes);
            }
            }
        }
    }

    @Override
    protected void loadUserIcon(List<DBChatMessageView> prevMsgs) {
        
        // The sender icon is loaded only when the message has content or its type is unsupport.
        if (message.getContent() != null || message.getContentType() == IM800Message.MessageContentType.unsupport){
            super.loadUserIcon(prevMsgs);
        }
    }

    /**
     * The icon is shown only when the configuration enables send status and a non-zero drawable is
     * given. Otherwise it is hidden. A null view is ignored.
     */
    private void showSendStatusIcon(int imageResId) {

        if (sendStatusImage == null) {
            return;
        }

        if (ConfigUtils.isSendSmsStatusShown()
                && imageResId != 0) {
            sendStatusImage.setImageResource(imageResId);
            sendStatusImage.setVisibility(View.VISIBLE);
        } else {
            sendStatusImage.setVisibility(View.GONE);
        }
    }
}
