/*
 * Shows a text chat message in a bubble with an expandable body, a read-more link, same-sender top
 * padding, a tinted background and link preview cards. JSON content is rendered to a Spanned by
 * ElvavoJsonMessageHelper and cached per message id behind weak references. If the helper is still
 * loading, the wait runs on an IO thread, and the rebuilt text is shown only if the holder still
 * shows the same message. Plain content uses spannedText. A preview is requested for each entry of
 * linkUrls, and cards are inflated as results arrive.
 */
package com.elvavo.elvavo.im.fragment.chatRoom.bubble;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.collect.Maps;
import com.elvavo.Log;
import com.elvavo.chat.message.IM800Message;
import com.elvavo.database.DBChatMessageView;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.dialog.ElvavoDialogFactory;
import com.elvavo.elvavo.im.emoticon.EmojiImageGetter;
import com.elvavo.elvavo.im.emoticon.ElvavoEmoticonUtils;
import com.elvavo.elvavo.im.json.ElvavoJsonMessageHelper;
import com.elvavo.elvavo.im.json.ElvavoMessageReplacer;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.elvavo.utils.ImageUtils;
import com.elvavo.elvavo.utils.LinkPreviewHelper;
import com.elvavo.elvavo.utils.PrefStore;
import com.elvavo.elvavo.utils.media.image.GlideApp;
import com.elvavo.elvavo.widget.ExpandableTextView;
import com.elvavo.utils.ElvavoServiceExecutor;
import com.elvavo.utils.ElvavoStringUtils;
import com.thefinestartist.finestwebview.FinestWebView;

import io.github.ponnamkarthik.richlinkpreview.MetaData;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

import me.saket.bettermovementmethod.BetterLinkMovementMethod;

public class ChatRoomNormalBubble extends ChatRoomBubble implements ExpandableTextView.OnMaxLinesExceededListener {
    private static final String TAG = "ChatRoomNormalBubble";

    protected final static int[] LAYOUT_IDS = {R.layout.chat_room_bubble_text_right,
            R.layout.chat_room_bubble_text_left};

    /**
     * Keyed by message id. Weak references let a cached Spanned be collected when nothing else
     * holds it, after which the text is rebuilt on the next bind. A concurrent map lets gets and
     * puts come from different threads without extra locking.
     */
    private Map<String, WeakReference<Spanned>> spannedCache = Maps.newConcurrentMap();

    protected final static EmojiImageGetter EMOJI_GETTER = new EmojiImageGetter(23,
        ApplicationClass.getInstance());

    /**
     * Expands the body fully and tells the callback which message id was expanded. It also hides
     * read-more, which onMaxLinesExceeded had shown.
     */
    private final View.OnClickListener readMoreClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            messageBody.setExpanded(true);
            callback.expandMessage(messageId);
            readMoreText.setVisibility(View.GONE);
        }
    };

    /**
     * The clicked preview view's tag holds its URL, set in loadLinkPreview. If no app can handle
     * ACTION_VIEW, the error is logged and an OK dialog is shown when the factory returns a
     * builder.
     */
    private final View.OnClickListener linkPreviewClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                String link = (String) v.getTag();
                //open link
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            } catch (ActivityNotFoundException e) {
                Log.error(TAG, "view link error ", e);
                //not proper app
                AlertDialog.Builder builder = ElvavoDialogFactory.createOkDialogBuilder(context,
                    R.string.ERROR, R.string.chatroom_no_proper_app_for_open_file);
                if (builder != null) {
                    builder.show();
                }
            }
        }

    };

    protected final static ElvavoMessageReplacer MESSAGE_REPLACER = new ElvavoMessageReplacer() {
        @Override
        public Spanned toSpanned(String html) {
            if (TextUtils.isEmpty(html)) {
                return new SpannableString("");
            }
            return ElvavoEmoticonUtils.toSpannable(ElvavoStringUtils.unescapeXml(html), EMOJI_GETTER);
        }

        @Override
        public String replaceText(String original) {
            return ApplicationClass.getInstance().getResources()
                    .getString(R.string.system_message_goto, original.replaceAll("inapp://", ""));
        }
    };

    private ExpandableTextView messageBody;
    private TextView readMoreText;
    private View paddingTopView;
    private ImageView bubbleBackground;
    private ViewGroup linkPreviewContainer;

    protected ChatRoomNormalBubble(View itemView) {
        super(itemView);
        messageBody = (ExpandableTextView) itemView.findViewById(R.id.msg_body);
        readMoreText = (TextView) itemView.findViewById(R.id.tv_read_more);
        readMoreText.setOnClickListener(readMoreClickListener);
        paddingTopView = itemView.findViewById(R.id.layout_padding_top);
        messageBody.setOnMaxLinesExceededListener(this);
        bubbleBackground = (ImageView) itemView.findViewById(R.id.iv_bubble_bg);
        linkPreviewContainer = (ViewGroup) itemView.findViewById(R.id.link_preview_container);

        // Taps on the body go through this bubble's shared click handling.
        bindClickListener(messageBody, ChatRoomNormalBubble.this);

        // Scale the text by the font size preference
        final int fontSize = PrefStore.getInt("pref_store_font_size", -1);
        // A value of 0 shrinks the text to 80% of the layout size, and 2 enlarges it to 120%. Any
        // other value, including the default -1 when unset, keeps the layout size; 15px becomes
        // 12px or 18px. Because it multiplies the current size, it must run only once per view,
        // which the constructor ensures.
        switch (fontSize) {
        case 0:
            messageBody.setTextSize(TypedValue.COMPLEX_UNIT_PX, messageBody.getTextSize() * 0.8f);
            break;
        case 2:
            messageBody.setTextSize(TypedValue.COMPLEX_UNIT_PX, messageBody.getTextSize() * 1.2f);
            break;
        }
    }

    /**
     * The body is disabled while the options dialog is open. It is enabled again when the dialog
     * is dismissed, or at once when no dialog is created.
     */
    @Override
    protected Dialog createOptionsDialog() {
        messageBody.setEnabled(false);
        Dialog d = super.createOptionsDialog();
        if (d == null) {
            messageBody.setEnabled(true);
            return null;
        }
        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                messageBody.setEnabled(true);
            }
        });
        return d;
    }

    @Override
    protected void bindBubbleContent(List<DBChatMessageView> messageList, boolean animate) {

        final String messageContent = message.getContent();
        // JSON messages get autolinking off (mask 0) and their text built here, trying the cache
        // first. Plain messages skip this block and get spannedText further down.
        final boolean shouldBuildJson =
            IM800Message.MessageContentType.json == this.message.getContentType();
        if (shouldBuildJson) {
            messageBody.setAutoLinkMask(0);
            WeakReference<Spanned> contentRef = spannedCache.get(messageId);
            Spanned content = contentRef == null ? null : contentRef.get();
            final ElvavoJsonMessageHelper helper = new ElvavoJsonMessageHelper(messageContent);
            if (content != null) {
                messageBody.setText(content);
            } else {
                // bubble_max_dim, converted to pixels and rounded, is passed as the maximum height
                // for content the helper renders.
                final int maxHeightPx = Math.round(context.getResources()
                    .getDimension(R.dimen.bubble_max_dim));
                final Spanned newText = helper.buildSpannedText(context, maxHeightPx, MESSAGE_REPLACER);
                messageBody.setText(newText);
                // While the helper is still loading, the first text is shown but not cached. The
                // IO task waits for the load and then posts a rebuild. messageIdCopy keeps the id
                // from bind time, because the holder can be rebound to another message meanwhile.
                // The rebuilt text is shown only if the id is unchanged, but it is cached under
                // the captured id either way.
                if (helper.isLoading()) {
                    final String messageIdCopy = messageId;
                    ElvavoServiceExecutor.submitIO(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                helper.waitForLoad();
                            } catch (Exception e) {
                                // A failed wait is only logged, and the text is rebuilt anyway
                                // with whatever the helper then holds.
                                Log.error("Who would interrupt message image load =,,=?", e);
                            }
                            ElvavoServiceExecutor.post(new Runnable() {
                                @Override
                                public void run() {
                                    final Spanned spannedText =
                                        helper.buildSpannedText(context, maxHeightPx, MESSAGE_REPLACER);
                                    if (TextUtils.equals(messageIdCopy, messageId)) {
                                        messageBody.setText(spannedText);
                                    }
                                    spannedCache.put(messageIdCopy, new WeakReference<Spanned>(spannedText));
                                }
                            });
                        }
                    });
                } else {
                    spannedCache.put(messageId, new WeakReference<Spanned>(newText));
                }
            }
        }

        // Clears preview cards and read-more left from an earlier binding. onMaxLinesExceeded
        // shows read-more again if the new text exceeds the line limit.
        linkPreviewContainer.removeAllViews();
        readMoreText.setVisibility(View.GONE);

        /* set text into textView */
        messageBody.setExpanded(animate);
        // JSON text was already set above; plain messages use spannedText.
        if (!shouldBuildJson) {
            messageBody.setText(spannedText);
        }

        // Check if view is same as previous
        final boolean isSameUserAsPrevious = isSameSenderAsPrevious(messageList);

        // Hide the top padding if consecutive messages are from the same sender
        paddingTopView.setVisibility(isSameUserAsPrevious ? View.GONE : View.VISIBLE);

        // set background color by message type

        IM800Message.MessageDirection messageType = message.getDirection();
        // Left-side defaults apply to any direction that is neither INCOMING nor OUTGOING.
        int backgroundResId = R.drawable.talking_bubble_left;
        int backgroundColor = R.color.chat_bubble_view_background_color_left;
        if (messageType == IM800Message.MessageDirection.INCOMING) {
            backgroundResId = isSameUserAsPrevious ? R.drawable.talking_bubble_left_same
                : R.drawable.talking_bubble_left;
            backgroundColor = R.color.chat_bubble_view_background_color_left;
        } else if (messageType == IM800Message.MessageDirection.OUTGOING) {
            backgroundResId = isSameUserAsPrevious ? R.drawable.talking_bubble_right_same
                : R.drawable.talking_bubble_right;
            backgroundColor = R.color.chat_bubble_view_background_color_right;
        }

        //noinspection deprecation
        Drawable future = context.getResources().getDrawable(backgroundResId);
        ImageUtils.setDrawableTint(future, context.getResources().getColor(backgroundColor));
        bubbleBackground.setBackground(future);

        // Previews are only requested here; cards are added later from the callbacks.
        showLinkPreviews();

        //autolinks to webpages
        BetterLinkMovementMethod.linkify(1, messageBody)
            .setOnLinkClickListener(new BetterLinkMovementMethod.OnLinkClickListener() {
                // Returning true keeps the tap from being handled any further, so the URL opens in
                // FinestWebView.
                @Override
                public boolean onClick(TextView textView, String url) {
                    new FinestWebView.Builder(context).show(url);
                    return true;
                }
            });
    }

    @Override
    public void onMaxLinesExceeded() {
        readMoreText.setVisibility(View.VISIBLE);
    }

    @Override
    protected void loadUserIcon(List<DBChatMessageView> messageList) {
        // The avatar is loaded only for non-null content or the unsupport type; otherwise the icon
        // view is left untouched.
        if (message.getContent() != null ||
            message.getContentType() == IM800Message.MessageContentType.unsupport) {
            super.loadUserIcon(messageList);
        }
    }

    private void showLinkPreviews() {
        // With null linkUrls nothing is requested. View counts setHasTransientState calls, so the
        // container is marked once per URL while its preview is pending. Every path in the
        // callback makes the matching false call.
        if (linkUrls == null) return;
        for (final String previewUrl : linkUrls) {
            linkPreviewContainer.setHasTransientState(true);
            loadLinkPreview(previewUrl);
        }
    }

    private void loadLinkPreview(final String previewUrl) {
        LinkPreviewHelper.getInstance().requestPreview(previewUrl,
            new LinkPreviewHelper.OnLinkPreviewRetrievedListener() {
                @Override
                public void onLinkPreviewRetrieved(MetaData data) {
                    // Stops once the container holds as many cards as linkUrls has entries; with
                    // two URLs and two cards, a further result is dropped.
                    if (linkUrls == null ||
                        linkPreviewContainer.getChildCount() >= linkUrls.size()) {
                        // No links, or all previews are already shown
                        linkPreviewContainer.setHasTransientState(false);
                        return;
                    }
                    // A result without a title or description gets no card.
                    if (data == null || TextUtils.isEmpty(data.getTitle()) ||
                        TextUtils.isEmpty(data.getDescription())) {
                        linkPreviewContainer.setHasTransientState(false);
                        return;
                    }

                    // The card is inflated with attachToRoot false and then added, so the
                    // container's layout params apply and the card view itself is returned.
                    View previewView = LayoutInflater.from(linkPreviewContainer.getContext())
                        .inflate(R.layout.chat_room_link_preview_item, linkPreviewContainer, false);
                    linkPreviewContainer.addView(previewView);

                    TextView title = previewView.findViewById(R.id.tv_link_title);
                    TextView description = previewView.findViewById(R.id.tv_link_description);
                    ImageView image = previewView.findViewById(R.id.iv_link_image);

                    title.setText(data.getTitle());
                    description.setText(data.getDescription());

                    // Without an image URL the image view is hidden.
                    if (!TextUtils.isEmpty(data.getImageurl())) {
                        GlideApp.with(context).load(data.getImageurl()).into(image);
                    } else {
                        image.setVisibility(View.GONE);
                    }

                    // The tag carries the URL that linkPreviewClickListener reads.
                    previewView.setTag(previewUrl);
                    previewView.setOnClickListener(linkPreviewClickListener);

                    linkPreviewContainer.setHasTransientState(false);
                }
            });
    }
}
