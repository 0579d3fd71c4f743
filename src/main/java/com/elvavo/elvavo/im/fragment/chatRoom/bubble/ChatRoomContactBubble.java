/*
 * Shows a shared-contact message as a chat bubble with the contact's name, a thumbnail and an
 * action link. Each bind tints the bubble background by direction and by whether the previous
 * message came from the same sender, then binds the contact. When isUnnamedContact holds (a jid
 * but no profile image URL) it starts a friend search whose callback holds the bubble weakly,
 * rebinds the thumbnail once a user is found, and releases the search on every result. The action
 * link's label and its click target depend on whether the contact has a jid, is a registered user
 * or is in the device address book; in selection mode a click toggles selection instead.
 */
package com.elvavo.elvavo.im.fragment.chatRoom.bubble;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.elvavo.chat.message.IM800Message;
import com.elvavo.database.DBChatMessageView;
import com.elvavo.database.DBContactMessage;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.utils.ContactUtils;
import com.elvavo.elvavo.utils.ImageUtils;
import com.elvavo.elvavo.utils.NavigationHelper;
import com.elvavo.elvavo.utils.SearchFriendHelper;
import com.elvavo.elvavo.utils.media.image.ImageHolder;
import com.elvavo.elvavo.widget.helper.ContactThumbnailHelper;
import com.elvavo.management.messages.dto.UserDetails;
import com.elvavo.utils.ElvavoServiceExecutor;
import com.elvavo.utils.UrlUtils;

import java.lang.ref.WeakReference;
import java.util.List;

public class ChatRoomContactBubble extends ChatRoomBubble
{
    private static final String logTag = "ChatRoomContactBubble";

    /**
     * rightLayout, left
     */
    protected static final int[] bubbleLayouts = new int[]{
            R.layout.chat_room_bubble_contact_right,
            R.layout.chat_room_bubble_contact_left,
    };

    private View paddingTopView;
    private ImageView bubbleBgView;
    private ContactThumbnailHelper thumbnailHelper;
    private TextView nameView;
    private TextView addContactView;
    /**
     * Set on each bindContact and read by the click listener and the thumbnail helpers, which
     * therefore rely on a bind having run first.
     */
    private DBContactMessage contactMessage;

    /**
     * At most one live search per bubble; it is null when no search is running and is replaced on
     * each bind that needs one.
     */
    private SearchFriendHelper searchHelper;
    /**
     * Created once and reused for every search this bubble starts.
     */
    private SearchCallback searchCallback;

    /**
     * rootView must come from one of the contact layouts, since the child views are looked up by
     * id here.
     */
    ChatRoomContactBubble(View rootView)
    {
        super(rootView);

        nameView = (TextView) rootView.findViewById(R.id.tv_contact_name);
        addContactView = (TextView) rootView.findViewById(R.id.tv_add_contact);
        paddingTopView = rootView.findViewById(R.id.layout_padding_top);
        bubbleBgView = (ImageView) rootView.findViewById(R.id.iv_bubble_bg);

        thumbnailHelper = new ContactThumbnailHelper(rootView);
        bindClickListener(rootView, this);

        searchCallback = new SearchCallback(this);
    }

    @Override
    protected Dialog createOptionsDialog()
    {
        // The item is disabled before the dialog is built and stays disabled until the dialog is
        // dismissed; when the superclass returns no dialog it is re-enabled at once so the row is
        // not left disabled.
        itemView.setEnabled(false);
        final Dialog dialog = super.createOptionsDialog();
        if (dialog == null)
        {
            itemView.setEnabled(true);
            return null;
        }

        // A cancelled dialog is also dismissed, so the item is re-enabled on either path.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {

            @Override
            public void onDismiss(DialogInterface dialog)
            {
                itemView.setEnabled(true);
            }
        });
        return dialog;
    }

    @Override
    protected void bindBubbleContent(final List<DBChatMessageView> items, final boolean shouldSetAvatar)
    {
        // Consecutive messages from one sender are grouped: the top padding is hidden and the
        // _same drawable is used; for example a second outgoing message in a row gets
        // talking_bubble_right_same with the right tint and no padding.
        boolean isFromSamePrevious = isSameSenderAsPrevious(items);

        paddingTopView.setVisibility(isFromSamePrevious ? View.GONE : View.VISIBLE);

        //default left layout
        int bubbleResId = R.drawable.talking_bubble_left;
        // These defaults cover a direction that is neither incoming nor outgoing: the full left
        // bubble with the left tint, whatever isFromSamePrevious is.
        int tintResId = R.color.chat_bubble_view_background_color_left;

        IM800Message.MessageDirection messageDirection = message.getDirection();
        if (messageDirection == IM800Message.MessageDirection.INCOMING)
        {
            //left
            bubbleResId = isFromSamePrevious ? R.drawable.talking_bubble_left_same : R.drawable.talking_bubble_left;
            tintResId = R.color.chat_bubble_view_background_color_left;
        }
        else if (messageDirection == IM800Message.MessageDirection.OUTGOING)
        {
            //right
            bubbleResId = isFromSamePrevious ? R.drawable.talking_bubble_right_same : R.drawable.talking_bubble_right;
            tintResId = R.color.chat_bubble_view_background_color_right;
        }

        // The drawable is tinted before it becomes the background, so the colour follows direction
        // while the shape follows grouping.
        final Drawable bubbleDrawable = context.getResources().getDrawable(bubbleResId);
        final int color = context.getResources().getColor(tintResId);
        ImageUtils.setDrawableTint(bubbleDrawable, color);
        bubbleBgView.setBackground(bubbleDrawable);

        bindContact();
    }

    @Override
    protected void loadUserIcon(List<DBChatMessageView> items)
    {
        // The avatar is loaded through the superclass only when the message has content or its
        // type is unsupport; otherwise this method loads none.
        if (message.getContent() != null || IM800Message.MessageContentType.unsupport == message.getContentType())
        {
            super.loadUserIcon(items);
        }
    }

    private boolean isUnnamedContact(DBChatMessageView message)
    {
        // True only when the message has a phone, the contact has a jid, and no profile image URL
        // resolves for it; example: jid set, no image URL, so the bind starts a search instead of
        // loading a thumbnail.
        if (message.hasPhone())
        {
            final DBContactMessage contactMessage = message.getContactMessage();
            final String imageUrl = ContactUtils.getProfileImageUrl(contactMessage.getJid(), contactMessage.getContactId());

            return !TextUtils.isEmpty(contactMessage.getJid()) &&
                    TextUtils.isEmpty(imageUrl);
        }
        return false;
    }

    private void bindContact()
    {
        // A message without a phone is only reported to Crashlytics; binding continues and reads
        // the contact message anyway.
        if (!messageView.hasPhone())
        {
            Crashlytics.log(Log.ERROR, logTag, "No contact in Contact Message");
        }
        contactMessage = messageView.getContactMessage();
        nameView.setText(contactMessage.getName());

        if (!isUnnamedContact(messageView))
        {
            bindThumbnail();
        }
        else
        {
            // A non-null helper here is a search from an earlier bind of this recycled view; it is
            // released before the new one starts.
            if (searchHelper != null)
            {
                cancelSearch();
            }

            searchHelper = new SearchFriendHelper(context);
            searchHelper.setCallback(searchCallback);
            // The search is made with the signed-in user's phone number and the contact's phone.
            searchHelper.findFriend(ElvavoDatabase.User.getPhoneNumber(), contactMessage.getPhone());
        }

        // The label is worked out on every bind, so it reflects the user database and address book
        // as they were at bind time.
        addContactView.setText(canShowContact() ? R.string.show_contact : R.string.add_contact);
        addContactView.setOnClickListener(clickListener);
    }

    private final View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // In selection mode a tap only toggles this message's selection and opens nothing.
            if(!callback.isSelectionEnabled()) {
                // hasPhoneNumber tests the jid, so a contact with a jid always gets the add-friend
                // deep link, built from the qrcode_add_friend format with the encoded phone.
                if (hasPhoneNumber()) {
                    // Let user add the contact.
                    String url = context.getString(R.string.qrcode_add_friend, UrlUtils.encode(contactMessage.getPhone(), null));
                    Intent in = new Intent();
                    in.setData(Uri.parse(url));
                    NavigationHelper.launchDeepLink(context, in);
                } else {
                    // Check if the contact is in the address book.
                    final long selectedLocalContactID = ContactUtils.getContactIdByPhoneNumber(contactMessage.getPhone());
                    // Ids of zero or below count as not in the address book, which leads to the
                    // system insert-contact screen filled with name and phone.
                    if (selectedLocalContactID > 0) {
                        Intent in = new Intent(context, MainActivity.class);
                        in.putExtra("com.elvavo.elvavo.open_slide_menu", MainActivity.SwitchContentOptions.OPEN_USER_INFO.ordinal());
                        in.putExtra("key_contact_id", selectedLocalContactID);
                        in.putExtra("key_phone", contactMessage.getPhone());
                        context.startActivity(in);
                    } else {
                        Intent in = new Intent(Intent.ACTION_INSERT);
                        in.setType("vnd.android.cursor.dir/contact");
                        in.putExtra(ContactsContract.Intents.Insert.NAME, contactMessage.getName());
                        in.putExtra(ContactsContract.Intents.Insert.PHONE,contactMessage.getPhone());
                        context.startActivity(in);
                    }
                }
            } else {
                callback.toggleMessageSelection(messageView);
            }
        }
    };

    /**
     * The profile image URL is looked up only when the jid is non-empty; otherwise the holder gets
     * a null source and shows the default user icon. The corner overlay is shown exactly when a
     * jid is present.
     */
    private void bindThumbnail()
    {
        ImageHolder holder;
        String jid = !TextUtils.isEmpty(contactMessage.getJid()) ? ContactUtils.getProfileImageUrl(contactMessage.getJid(), contactMessage.getContactId()) : null;
        holder = new ImageHolder(jid, null, true, null, R.drawable.default_theme_ico_elvavo_user);

        thumbnailHelper.loadPhoto(holder);
        if (hasPhoneNumber())
        {
            thumbnailHelper.showCornerOverlay(R.drawable.elvavo_ico);
        }
        else
        {
            thumbnailHelper.setCornerOverlayVisible(false);
        }

    }

    private boolean hasPhoneNumber()
    {
        return !TextUtils.isEmpty(contactMessage.getJid());
    }

    private boolean isRegisteredUser(String jid)
    {
        // An empty jid returns false before any database lookup; each lookup uses a new
        // ManagedObjectContext.
        return !TextUtils.isEmpty(jid) &&
                ManagedObjectFactory.ElvavoUser.findElvavoUser(jid, new ManagedObjectContext()) != null;
    }

    private boolean canShowContact()
    {
        // True when the jid belongs to a known user or the phone maps to an address book id above
        // zero.
        return isRegisteredUser(contactMessage.getJid())
                || ContactUtils.getContactIdByPhoneNumber(contactMessage.getPhone()) > 0l;
    }

    private void cancelSearch()
    {
        // Safe to call repeatedly: the helper is released once and then cleared.
        if (searchHelper != null)
        {
            searchHelper.release();
            searchHelper = null;
        }
    }

    /**
     * Holds the bubble only through a weak reference, so a search still in flight does not keep
     * the bubble reachable; every callback checks for a cleared reference first.
     */
    private static class SearchCallback implements SearchFriendHelper.ISearchCallback
    {
        private WeakReference<ChatRoomContactBubble> bubbleRef;

        SearchCallback(ChatRoomContactBubble handler)
        {
            bubbleRef = new WeakReference<>(handler);
        }

        @Override
        public void onStatus(int status)
        {
            ChatRoomContactBubble bubble = bubbleRef.get();
            if (bubble != null)
            {
                bubble.cancelSearch();
            }
        }

        @Override
        public void onSearching()
        {
        }

        @Override
        public void onError(int eventType, int errorType, int errorCode)
        {
            ChatRoomContactBubble bubble = bubbleRef.get();
            if (bubble != null)
            {
                bubble.cancelSearch();
            }
        }

        @Override
        public void onUserFound(final UserDetails selectedUser)
        {
            ChatRoomContactBubble current = bubbleRef.get();
            if (current != null)
            {
                // The thumbnail rebind is posted to ElvavoServiceExecutor, while the search is
                // released immediately on this thread.
                ElvavoServiceExecutor.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The bubble is read again inside the runnable because the reference may
                        // have been cleared between posting and running.
                        ChatRoomContactBubble bubble = bubbleRef.get();
                        if (bubble != null)
                        {
                            bubble.bindThumbnail();
                        }
                    }
                });
                current.cancelSearch();
            }
        }
    }
}
