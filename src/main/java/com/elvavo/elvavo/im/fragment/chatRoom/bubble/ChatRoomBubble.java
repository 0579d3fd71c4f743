/*
 * Acts as the shared view holder for one chat-message row, and subclasses add the bubble-specific
 * content. The constructor looks up optional views and registers the holder as its own click and
 * long-click listener. Before each bind, the adapter passes per-row state through the setters:
 * unread info, header-date visibility, time text, spanned text and link URLs. bindContent then
 * caches the message at the given position and fills the sender icon, location marker, sender
 * name, header date, time, unread bar and send status, and only then calls bindBubbleContent.
 * Clicks and long clicks are routed to the contextual callback, which must be non-null before any
 * click or title lookup.
 */
package com.elvavo.elvavo.im.fragment.chatRoom.bubble;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.common.base.Strings;
import com.elvavo.chat.message.IM800Message;
import com.elvavo.chat.message.ElvavoMessageBuilder;
import com.elvavo.chat.packet.element.EmbeddedFile;
import com.elvavo.chat.packet.element.EmbeddedResource;
import com.elvavo.chat.room.ElvavoChatType;
import com.elvavo.database.DBChatMessage;
import com.elvavo.database.DBChatMessageView;
import com.elvavo.database.DBElvavoUser;
import com.elvavo.database.DBUserProfile;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.dialog.ElvavoDialogFactory;
import com.elvavo.elvavo.im.fragment.chatRoom.ChatBubbleOption;
import com.elvavo.elvavo.im.json.ElvavoURLSpan;
import com.elvavo.elvavo.utils.ChatRoomUtil;
import com.elvavo.elvavo.utils.ConfigUtils;
import com.elvavo.elvavo.utils.ContactUtils;
import com.elvavo.elvavo.utils.DateUtil;
import com.elvavo.elvavo.utils.media.image.Gender;
import com.elvavo.elvavo.utils.media.image.ImageDownloader;
import com.elvavo.elvavo.utils.media.image.ImageHolder;
import com.elvavo.elvavo.utils.media.image.ImageRadius;
import com.elvavo.elvavo.widget.recycleview.AbsRecyclerViewAdapter;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import rx.subscriptions.CompositeSubscription;

/**
 * The holder serves as its own item click and long-click listener, so every tap on the row or its
 * child views ends in onClick or onItemLongClick below.
 */
public abstract class ChatRoomBubble extends AbsRecyclerViewAdapter.AbsViewHolder
        implements AbsRecyclerViewAdapter.OnItemClickListener, AbsRecyclerViewAdapter.OnItemLongClickListener {

    private static final String TAG = "ChatRoomBubble";

    /**
     * Cached from the bound message in bindContent and compared against the unread info there.
     */
    protected String messageId;
    /**
     * The row record for the bound position, and message is its chat message; both are replaced on
     * every bindContent call.
     */
    protected DBChatMessageView messageView;
    protected DBChatMessage message;
    protected MessageItemContextualCallback callback;
    /**
     * Set by the adapter through setSpannedText and setLinkUrls before binding, and only stored
     * here for subclasses to render.
     */
    protected Spanned spannedText;
    protected List<String> linkUrls;

    protected CompositeSubscription subscriptions;
    protected Context context;
    /**
     * Stays -1 until the first bindContent; isSameSenderAsPrevious indexes the list with it, so it
     * must reflect the current bind.
     */
    private int position = -1;
    /**
     * A negative value means there is no unread info, and bindContent then hides the unread bar.
     */
    private long unreadTimestamp = -1;
    private String unreadUserId, unreadMessageId;
    private boolean headerDateVisible;
    private String timeText;

    /**
     * Each view comes from findViewById and is null when a bubble's layout lacks that id, so most
     * uses check for null first; headerDateView is used without a check, so every layout needs
     * R.id.header_date.
     */
    private final View unreadBarView, spacingView;
    private final ImageView sendStatusView, locationView, userIconView, sendFailureView;
    private final TextView headerDateView, msgTimeView, chatNameView;
    /**
     * Set from ChatRoomBubbleHelper.getDisplayNumber at bind and used as the id for icon, profile,
     * display-name and contact-option lookups.
     */
    private String senderId;

    protected ChatRoomBubble(View itemView) {
        super(itemView);

        context = itemView.getContext();
        unreadBarView = itemView.findViewById(R.id.unread_bar);
        headerDateView = (TextView) itemView.findViewById(R.id.header_date);
        msgTimeView = (TextView) itemView.findViewById(R.id.msg_time);
        sendStatusView = (ImageView) itemView.findViewById(R.id.send_status_iv);
        chatNameView = (TextView) itemView.findViewById(R.id.chat_name);
        locationView = (ImageView) itemView.findViewById(R.id.location_iv);
        userIconView = (ImageView) itemView.findViewById(R.id.chat_user_icon);
        spacingView = itemView.findViewById(R.id.spacing_between_name_and_msg);
        sendFailureView = (ImageView) itemView.findViewById(R.id.send_failure_iv);

        // The forward button only needs a listener, so it is not kept as a field.
        ImageView forwardBtn = (ImageView) itemView.findViewById(R.id.iv_forward);

        if (chatNameView != null) {
            // A mask of 0 turns off automatic linkification of the sender name.
            chatNameView.setAutoLinkMask(0);
        }

        if (locationView != null) {
            bindClickListener(locationView, this);
        }

        if (sendFailureView != null) {
            bindClickListener(sendFailureView, this);
        }

        if (forwardBtn != null) {
            bindClickListener(forwardBtn, this);
        }

        if (userIconView != null) {
            userIconView.setOnClickListener(this);
        }

        // Long-clickable rows let a long press reach onItemLongClick; the holder registers itself
        // for both item events.
        itemView.setLongClickable(true);
        setOnItemClickListener(this);
        setOnItemLongClickListener(this);
    }

    /**
     * Stored only; the values take effect on the next bindContent, where a negative timestamp or
     * an empty id hides the unread bar.
     */
    void setUnreadInfo(long timestamp, String userId, String messageId) {
        unreadTimestamp = timestamp;
        unreadUserId = userId;
        unreadMessageId = messageId;
    }

    /**
     * Builds the option labels from ChatRoomUtil.buildBubbleOptions. It returns null when there
     * are no options or no builder, and onItemLongClick then reports the long press as not
     * handled.
     */
    protected Dialog createOptionsDialog() {
        List<String> itemList = new ArrayList<>();
        List<ChatBubbleOption> options = ChatRoomUtil.buildBubbleOptions(messageView);
        if (options.isEmpty()) return null;

        for (ChatBubbleOption option : options) {
            itemList.add(option.getLabel(context));
        }

        // Each action is mapped to its position by label, so indexOf gives the first match or -1
        // for an option not offered. For example, options [Copy, Delete, Cancel] give copyIndex 0,
        // deleteIndex 1, cancelIndex 2 and forwardIndex -1; since which is never negative, the
        // Forward branch cannot fire then.
        final int copyIndex = itemList.indexOf(ChatBubbleOption.Copy.getLabel(context));
        final int forwardIndex = itemList.indexOf(ChatBubbleOption.Forward.getLabel(context));
        final int retryIndex = itemList.indexOf(ChatBubbleOption.Retry.getLabel(context));
        final int deleteIndex = itemList.indexOf(ChatBubbleOption.Delete.getLabel(context));
        final int storeIndex = itemList.indexOf(ChatBubbleOption.Store.getLabel(context));
        final int topupIndex = itemList.indexOf(ChatBubbleOption.TopUp.getLabel(context));
        final int cancelIndex = itemList.indexOf(ChatBubbleOption.Cancel.getLabel(context));

        AlertDialog.Builder builder = ElvavoDialogFactory.createAlertDialogBuilder(context);
        if (builder != null) {
            builder.setTitle(R.string.SELECT_ACTION)
                    .setItems(itemList.toArray(new String[0]), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == topupIndex) {
                                // An account state of 0, or a disabled store menu, shows the
                                // buy-credit dialog instead of opening the buy-credit screen.
                                if (ElvavoDatabase.UserCredit.accountState.getInt() == 0 || !ConfigUtils.isStoreMenuItemEnabled()) {
                                    ChatRoomBubbleHelper.showBuyCreditDialog(context);
                                } else {
                                    ChatRoomBubbleHelper.openBuyCredit(context);
                                }
                            } else if (which == copyIndex) {
                                callback.copyMessage(new ElvavoMessageBuilder().wrapDbMessage(messageView.getChatMessage()));
                                dialog.dismiss();
                            } else if (which == deleteIndex) {
                                callback.deleteMessage(messageView);
                                dialog.dismiss();
                            } else if (which == forwardIndex) {
                                // Applies the same expiry check as the forward button in onClick,
                                // so an expired embedded file is never forwarded.
                                if (isExpired()) {
                                    showExpiredDialog();
                                } else {
                                    callback.forwardMessage(messageView.getChatMessage().getMessageId());
                                }
                            } else if (which == retryIndex) {
                                callback.resendMessage(message.getMessageId());
                                dialog.dismiss();
                            } else if (which == storeIndex) {
                                // Falls back to the bare in-app scheme when the embedded resource
                                // or its package id is missing; otherwise it links to the store
                                // detail for that package.
                                String deepLink = "inapp://";
                                EmbeddedResource content = messageView.getEmbeddedResource();
                                String packageId = (content == null ? null : content.getPackageId());
                                if (!Strings.isNullOrEmpty(packageId)) {
                                    deepLink = "inapp://store_detail?itemid=" + packageId + "&keep_content=0";
                                }

                                ElvavoURLSpan.handleInAppUrl(deepLink);
                                dialog.dismiss();
                            } else if (which == cancelIndex) {
                                dialog.dismiss();
                            }
                        }
                    });
        }

        return (builder == null ? null : builder.create());
    }

    /**
     * Position 0 has no previous row, so it always counts as a new sender. Otherwise the previous
     * row's sender id is compared, but a previous system-message bubble never counts as the same
     * sender. For example, rows [A, A] at position 1 give true, while [system row from A, A] give
     * false. The list must be the one passed to bindContent.
     */
    protected boolean isSameSenderAsPrevious(List<DBChatMessageView> list) {
        if (position == 0) {
            return false;
        }

        DBChatMessageView previousView = list.get(position - 1);
        String previousSenderId = previousView.getChatMessage().getSenderId();

        return (ChatRoomBubbleHelper.getBubbleType(previousView) != MessageBubbleType.ChatRoomSystemMessageBubble) && previousSenderId.equals(messageView.getChatMessage().getSenderId());
    }

    // load user icon
    protected void loadUserIcon(List<DBChatMessageView> list) {
        // INVISIBLE rather than GONE keeps the icon's space, so consecutive bubbles from one
        // sender stay aligned. Unsupported content always shows the icon, even for a repeated
        // sender.
        if (userIconView != null) {
            if (list == null || message.getSenderId() == null ||
                    (isSameSenderAsPrevious(list) && IM800Message.MessageContentType.unsupport != message.getContentType())) {
                // hide icon for same sender
                userIconView.setVisibility(View.INVISIBLE);
            } else {
                userIconView.setVisibility(View.VISIBLE);

                // display icon for different sender
                ImageHolder holder = new ImageHolder(null, null, true, null, R.drawable.default_theme_ico_elvavo_user);
                if (message.getRoomType() == ElvavoChatType.SYSTEM_TEAM) {
                    holder.setDefaultImage(R.drawable.conf_system_chatroom_icon);
                } else {
                    Gender gender;
                    DBElvavoUser elvavoUser = ManagedObjectFactory.ElvavoUser.findElvavoUserByJid(senderId);
                    // A sender with no user record passes contact id -1 to the profile-image URL
                    // lookup.
                    long contactId = (elvavoUser != null ? elvavoUser.getContactId() : -1);
                    holder.setUri(ContactUtils.getProfileImageUrl(senderId, contactId));

                    DBUserProfile profile = ManagedObjectFactory.UserProfile.getUserProfile(senderId);
                    if (profile != null) {
                        gender = Gender.fromIndex(profile.getGender());
                        holder.setDefaultImage(gender.getIcon());
                    }
                }
                holder.setImageView(userIconView);
                holder.setBitmapDisplayer(new RoundedBitmapDisplayer(ImageRadius.ChatRoomIcon.getRadius(context)));

                ImageDownloader.getInstance().display(holder);
            }
        }
    }

    /**
     * Final so every subclass gets the shared binding. The fields are set first because
     * loadUserIcon, isSameSenderAsPrevious and getChatTitle read them. isViewRecycled is only
     * passed through to the subclass.
     */
    protected final void bindContent(List<DBChatMessageView> messages, int position, boolean isViewRecycled) {
        this.position = position;
        this.messageView = messages.get(position);
        this.message = messageView.getChatMessage();
        this.senderId = ChatRoomBubbleHelper.getDisplayNumber(this.message);
        this.messageId = message.getMessageId();
        long timestamp = message.getDate();

        loadUserIcon(messages);

        // show location icon only for messages with a location, when Google Play services are available and tagging is enabled
        if (locationView != null) {
            // A latitude or longitude of -1.0 marks a message without a location.
            if ((message.getLatitude() != -1.0) && (message.getLongitude() != -1.0)
                    && GooglePlayServicesUtil.isGooglePlayServicesAvailable(this.context) == ConnectionResult.SUCCESS
                    && ConfigUtils.isChatLocationTaggingEnabled()) {
                locationView.setVisibility(View.VISIBLE);
            } else {
                locationView.setVisibility(View.GONE);
            }
        }

        if (chatNameView != null) {
            // The name is shown only in group rooms, and there only when the sender differs from
            // the previous row or the content is unsupported; the spacing view takes the opposite
            // visibility.
            if ((isSameSenderAsPrevious(messages) && IM800Message.MessageContentType.unsupport != message.getContentType()) ||
                    message.getRoomType() != ElvavoChatType.GROUP) {
                chatNameView.setVisibility(View.GONE);
                if (spacingView != null) {
                    spacingView.setVisibility(View.VISIBLE);
                }
            } else {
                chatNameView.setText(getChatTitle());
                chatNameView.setVisibility(View.VISIBLE);
                if (spacingView != null) {
                    spacingView.setVisibility(View.GONE);
                }
            }
        }

        // Driven by setHeaderDateVisible, which the adapter must call before binding.
        if (headerDateVisible) {
            String dateStr = ChatRoomBubbleHelper.formatTimestamp(timestamp, context);
            headerDateView.setVisibility(View.VISIBLE);
            headerDateView.setText(dateStr);

        } else {
            headerDateView.setVisibility(View.GONE);
        }

        if (msgTimeView != null) {
            // The text comes from setTimeText and is null if that was never called.
            msgTimeView.setText(timeText);
        }

        if (unreadBarView != null) {
            // Draw unread bar depend on the unread info
            if (unreadTimestamp < 0 || TextUtils.isEmpty(unreadUserId) || TextUtils.isEmpty(unreadMessageId)) {
                // Always make sure unread bar is not visible unless it has to be.
                unreadBarView.setVisibility(View.GONE);
            } else if ((position == 0 && timestamp > unreadTimestamp) // Special case in which unread info records message was sent longer than this message.
                    || messageId.equals(unreadUserId)) { // Regular case
                // Draw unread bar
                unreadBarView.setVisibility(View.VISIBLE);
            } else {
                unreadBarView.setVisibility(View.GONE);
            }
        }

        if (sendStatusView != null) {
            // Server-received messages show dot4 in groups and dot3 elsewhere. Client-received
            // messages show dot4 once the recipient has read them and dot2 before. A delivery
            // failure hides the status and shows the failure icon, and any other status hides
            // both.
            switch (message.getStatus()) {
                case OUTGOING_SERVER_RECEIVED:
                    sendStatusView.setVisibility(View.VISIBLE);
                    if (message.getRoomType() == ElvavoChatType.GROUP) {
                        sendStatusView.setImageResource(R.drawable.timestamp_dot4);
                    } else {
                        sendStatusView.setImageResource(R.drawable.timestamp_dot3);
                    }
                    break;
                case OUTGOING_CLIENT_RECEIVED:
                    sendStatusView.setVisibility(View.VISIBLE);
                    if (message.isRecipientRead()) {
                        sendStatusView.setImageResource(R.drawable.timestamp_dot4);
                    } else {
                        sendStatusView.setImageResource(R.drawable.timestamp_dot2);
                    }
                    if (sendFailureView != null) sendFailureView.setVisibility(View.GONE);
                    break;
                case INVALID:
                    sendStatusView.setVisibility(View.INVISIBLE);
                    if (sendFailureView != null) sendFailureView.setVisibility(View.GONE);
                    break;
                case OUTGOING_DELIVERY_FAILED:
                    sendStatusView.setVisibility(View.INVISIBLE);
                    if (sendFailureView != null) sendFailureView.setVisibility(View.VISIBLE);
                    break;
                default:
                    sendStatusView.setVisibility(View.INVISIBLE);
                    if (sendFailureView != null) sendFailureView.setVisibility(View.GONE);
                    break;
            }
        }

        // Runs last so the subclass sees all fields and shared views already updated.
        bindBubbleContent(messages, isViewRecycled);
    }

    final void setTimeText(String timeText) {
        this.timeText = timeText;
    }

    final void setSpannedText(Spanned spannedText) {
        this.spannedText = spannedText;
    }

    final void setLinkUrls(List<String> linkUrls) {
        this.linkUrls = linkUrls;
    }

    /**
     * System-team rooms use the admin title with the app name. Otherwise the sender's display name
     * is used, and when it is empty every call asks the callback to open the contact and returns
     * the anonymous label.
     */
    String getChatTitle() {
        if (message.getRoomType() == ElvavoChatType.SYSTEM_TEAM) {
            return context.getString(R.string.ADMINBOX_TITLE, context.getString(R.string.app_name));
        } else {
            String displayName = ContactUtils.getDisplayNameByJid(senderId, "");
            if (TextUtils.isEmpty(displayName)) {
                callback.openContact(senderId);
                return context.getString(R.string.ANONYMOUS);
            }
            return displayName;
        }
    }

    void setHeaderDateVisible(boolean headerDateVisible) {
        this.headerDateVisible = headerDateVisible;
    }

    /**
     * Needs an Activity context for the cast; a null context yields false.
     */
    boolean isActivityAlive(Context context) {
        Activity activity = (Activity) context;
        return activity != null && !activity.isDestroyed() && !activity.isFinishing();
    }

    /**
     * Only an embedded file with a non-empty expiration is checked. An unparsable date counts as
     * not expired, and an expiry counts only when it falls strictly before the current time.
     */
    boolean isExpired() {
        EmbeddedFile file = messageView.getEmbeddedFile();

        if (file != null) {
            String expiration = file.getExpiration();
            if (!TextUtils.isEmpty(expiration)) {
                Date expirationDate = DateUtil.parseIsoDate(expiration);
                return (expirationDate != null && expirationDate.getTime() < System.currentTimeMillis());
            }
        }

        return false;
    }

    /**
     * Nothing is shown when the dialog factory returns no builder.
     */
    void showExpiredDialog() {
        AlertDialog.Builder builder = ElvavoDialogFactory.createOkDialogBuilder(context, R.string.ERROR, R.string.message_expired_error);
        if (builder != null) {
            builder.show();
        }
    }

    @Override
    public void onClick(View view, int position) {
        // In selection mode, or for unsupported content, every click toggles selection. Otherwise
        // the click is dispatched by view id, and unknown ids, such as the row itself, also toggle
        // selection.
        if (!callback.isSelectionEnabled() && !IM800Message.MessageContentType.unsupport.equals(message.getContentType())) {
            switch (view.getId()) {
                case R.id.chat_user_icon:
                    callback.showContactOptions(senderId);
                    break;
                case R.id.location_iv:
                    callback.showLocation(message);
                    break;
                case R.id.iv_forward:
                    if (isExpired()) {
                        showExpiredDialog();
                    }
                    else {
                        callback.forwardMessage(messageView.getChatMessage().getMessageId());
                    }
                    break;
                case R.id.send_failure_iv:
                    callback.resendMessage(message.getMessageId());
                    break;
                default:
                    callback.toggleMessageSelection(messageView);
                    break;
            }
        } else {
            callback.toggleMessageSelection(messageView);
        }
    }

    @Override
    public boolean onItemLongClick(View view, int position) {
        // With multiple selection enabled, the callback's menu replaces the options dialog.
        // Returning false when no dialog exists leaves the long press unconsumed.
        if (ConfigUtils.isMultipleMessageSelectionEnabled()) {
            callback.showMessageMenu(messageView);
        } else {
            Dialog dialog = createOptionsDialog();
            if (dialog != null) {
                dialog.show();
            } else {
                return false;
            }
        }

        return true;
    }

    // binds the content specific to the bubble type
    protected abstract void bindBubbleContent(List<DBChatMessageView> messages, boolean isViewRecycled);
}
