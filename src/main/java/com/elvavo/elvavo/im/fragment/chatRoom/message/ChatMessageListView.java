/*
 * Shows a chat room's messages in a scrolling list and acts as the view that
 * ChatMessageListPresenter drives. Nothing works until attachFragment runs: it sets up the
 * adapter, the scroll and load-more listener and the permission-result receiver, then creates the
 * presenter, and until then the null checks turn most calls into no-ops. The host forwards
 * onResume, onPause and onDestroy, which start, stop and destroy the presenter, and onPause saves
 * a scroll position that the next FIRST_LOAD restores. A long press opens a support action mode
 * with this class as its callback: the menu keeps only the options that every selected message
 * allows, and the selection is cleared when the mode ends. Navigation requests open fragments in
 * MainActivity or start activities, and write-permission results arrive by local broadcast to
 * resume pending downloads.
 */
package com.elvavo.elvavo.im.fragment.chatRoom.message;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.view.ActionMode;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.m800.sdk.call.IM800CallControl;
import com.elvavo.Log;
import com.elvavo.chat.message.ElvavoMessage;
import com.elvavo.chat.message.ElvavoMessageBuilder;
import com.elvavo.chat.packet.element.EmbeddedResource;
import com.elvavo.chat.room.ElvavoChatRoom;
import com.elvavo.chat.room.ElvavoChatType;
import com.elvavo.database.DBChatMessage;
import com.elvavo.database.DBChatMessageView;
import com.elvavo.database.DBNativeContact;
import com.elvavo.filetransfer.M800MessageFileManager;
import com.elvavo.filetransfer.ProgressListener;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.call.helper.CallHelper;
import com.elvavo.elvavo.dialog.ElvavoDialogFactory;
import com.elvavo.elvavo.im.activity.ForwardMessageActivity;
import com.elvavo.elvavo.im.fragment.chatRoom.BasicMapActivity;
import com.elvavo.elvavo.im.fragment.chatRoom.ChatBubbleOption;
import com.elvavo.elvavo.im.fragment.chatRoom.ChatRoomFragment;
import com.elvavo.elvavo.im.fragment.chatRoom.bubble.ChatRoomAdapter;
import com.elvavo.elvavo.im.fragment.chatRoom.bubble.MessageItemContextualCallback;
import com.elvavo.elvavo.im.json.ElvavoURLSpan;
import com.elvavo.elvavo.im.service.UpdateChatRoomListService;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.mediagallery.ChatRoomCaptionMediaPagerActivity;
import com.elvavo.elvavo.ui.contacts.ContactType;
import com.elvavo.elvavo.ui.contacts.UnknownUserInfoFragment;
import com.elvavo.elvavo.ui.contacts.UserInfoFragment;
import com.elvavo.elvavo.utils.ChatRoomUtil;
import com.elvavo.elvavo.utils.ConfigUtils;
import com.elvavo.elvavo.utils.NavigationHelper;
import com.elvavo.elvavo.utils.asset.AssetPlayer;
import com.elvavo.elvavo.utils.asset.AssetUtils;
import com.elvavo.elvavo.utils.media.audio.AudioPlayer;
import com.elvavo.elvavo.utils.permissions.PermissionRequestAction;
import com.elvavo.elvavo.widget.recycleview.ChatRoomLinearLayoutManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ChatMessageListView extends FrameLayout implements ActionMode.Callback, View.OnClickListener, MessageItemContextualCallback, ChatMessageListPresenter.View {

    private static final String logTag = "ChatMessageListView";

    /**
     * Set in onPause to the first visible position when the user is scrolled away from the bottom,
     * or to -1 when they are near it. FIRST_LOAD restores it only when it is greater than 0.
     */
    private int listScrollPosition = -1;
    /**
     * Non-null only while selection mode is open. It is set in onCreateActionMode and cleared by
     * onDestroyActionMode through clearActionMode, and its nullness is what isSelectionEnabled
     * reports.
     */
    private ActionMode actionMode;
    private final LoadMoreRecyclerView messageList;
    private final ChatRoomLinearLayoutManager layoutManager;
    private final FloatingActionButton scrollToBottomButton;
    private final LayoutInflater layoutInflater;
    private ChatRoomFragment fragment;
    private ChatRoomAdapter adapter;
    private ChatMessageListPresenter presenter;
    /**
     * Created lazily on the first playAsset call and reused after that.
     */
    private AssetPlayer assetPlayer; // Used to show dynamic sticker and play audio sticker

    /**
     * Path from the latest requestWritePermission call, read by the permission receiver when
     * request code 303 is granted.
     */
    private String pendingFilePath;

    public ChatMessageListView(Context context) {
        this(context, null);
    }

    public ChatMessageListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChatMessageListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent and added below with addView, so the layout_* attributes on
        // the XML root are not applied. The list and button lookups then run against this detached
        // root.
        View view = layoutInflater.inflate(R.layout.chat_room_chat_message_list, null);

        messageList = (LoadMoreRecyclerView) view.findViewById(R.id.chat_room_list);
        scrollToBottomButton = (FloatingActionButton) view.findViewById(R.id.fab_scroll_to_bottom);

        layoutManager = new ChatRoomLinearLayoutManager(context);
        // Lays items out from the end, so the list opens at its newest, bottom-most messages.
        layoutManager.setStackFromEnd(true);
        messageList.setLayoutManager(layoutManager);
        addView(view);
    }

    /**
     * Must be called before the list can show data. If the activity is missing or finishing, it
     * returns after storing the fragment, so the adapter, receiver and presenter stay null and the
     * guarded methods do nothing.
     */
    public void attachFragment(ChatRoomFragment fragment, ElvavoChatRoom room) {
        this.fragment = fragment;
        Activity activity = this.fragment.getActivity();
        if (activity == null || activity.isFinishing()) {
            Log.debug(logTag, "activity is null or finishing");
            return;
        }

        scrollToBottomButton.setOnClickListener(this);

        messageList.setOnScrollActionListener(new LoadMoreRecyclerView.OnScrollActionListener() {
            @Override
            public boolean shouldLoadMore() {
                // Load-more stays off until the presenter exists. After that, the presenter's
                // answer decides whether the older page is fetched.
                return presenter != null && presenter.loadMore();
            }

            @SuppressLint("RestrictedApi")
            @Override
            public void onEdgeReached(boolean isBottom) {
                // The scroll-to-bottom button is hidden when the bottom edge is reached and shown
                // for any other edge event.
                scrollToBottomButton.setVisibility(isBottom ? GONE : VISIBLE);
            }
        });

        adapter = new ChatRoomAdapter(activity, this);
        messageList.setAdapter(adapter);

        // Pairs with the unregisterReceiver call in onDestroy. Results are handled in
        // permissionResultReceiver.
        LocalBroadcastManager.getInstance(activity)
                .registerReceiver(permissionResultReceiver, new IntentFilter("com.elvavo.elvavo.broadcast.permission_result"));

        // Created last, so presenter-guarded calls such as shouldLoadMore return false until this
        // line has run.
        presenter = new ChatMessageListPresenterImpl(activity, this.fragment.getConnection(), room, this);
    }

    /**
     * Let message list to handle back key pressed event
     *
     * @return true if list consumed the event
     */
    public boolean handleBackPressed() {
        // Back is consumed when the presenter dismisses an ephemeral popup or a selection action
        // mode is active.
        if (presenter != null) {
            if (presenter.dismissEphemeralPopups()) return true;
            // The action mode is checked only when a presenter exists and it did not dismiss an
            // ephemeral popup first.
            if (actionMode != null) {
                actionMode.finish();
                return true;
            }
        }
        return false;
    }

    public void onResume() {
        if (presenter != null) {
            presenter.start();
        }
    }

    public void onPause() {
        if (presenter != null) {
            presenter.stop();
        }

        // The comparison uses the message data count. Example: with 50 messages and a last visible
        // position of 40 (below 48), the first visible position is saved. A last visible position
        // of 48 or 49 counts as at the bottom and stores -1.
        if (getListViewLastVisiblePosition() < getMessageAdapterCount() - 2) {
            listScrollPosition = getListViewFirstVisiblePosition();
        } else {
            listScrollPosition = -1;
        }
    }

    public void onDestroy() {
        if (presenter != null) {
            presenter.destroy();
        }
        // Detaches the scroll listener so later scroll events no longer reach the presenter.
        messageList.setOnScrollActionListener(null);
        LocalBroadcastManager.getInstance(getContext())
                .unregisterReceiver(permissionResultReceiver);
    }

    /**
     * Reuses the presenter's openContact path to switch what is shown for the given room id and
     * chat type.
     */
    public void updateRoom(String roomId, ElvavoChatType chatType) {
        if (presenter != null) {
            presenter.openContact(roomId, chatType);
        }
    }

    public boolean isAssetPlaying() {
        return assetPlayer != null && assetPlayer.isAnimationShowing();
    }

    /**
     * True while the presenter reports an ephemeral message on screen.
     */
    public boolean isPresenterBusy() {
        return presenter != null && presenter.isEphemeralDisplayed();
    }

    public void handleTouch(MotionEvent event) {
        int action = event.getAction();
        // An ephemeral message stays visible only while the finger is down, so lifting or
        // cancelling the touch ends it. Other touch actions are ignored.
        if ((action == MotionEvent.ACTION_UP) || (action == MotionEvent.ACTION_CANCEL)) {
            if (presenter != null) {
                presenter.endEphemeralDisplay();
            }
        }
    }

    public void setMessageAdapterData(List<DBChatMessageView> messages) {
        if (adapter != null) {
            adapter.setMessages(messages);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The adapter receives the whole new list but is told only about the inserted range. The list
     * must therefore equal the old one with count items inserted at startIndex, or the adapter
     * positions drift from the data.
     */
    public void insertMessages(List<DBChatMessageView> messages, int startIndex, int count) {
        if (adapter != null) {
            adapter.setMessages(messages);
            adapter.notifyItemRangeInserted(startIndex, count);
        }
    }

    @Override
    public void showSelectedMessage(long selectedPosition, String selectedMessageId, String roomId) {
        if (adapter != null) {
            adapter.setRoomInfo(selectedPosition, selectedMessageId, roomId);
        }
    }

    public void scrollLayoutTo(int position, int offset) {
        // Puts the item at the start edge of the list with zero offset.
        layoutManager.scrollToPositionWithOffset(position, 0);
    }

    public void setListViewScrollToPosition(int position) {
        messageList.scrollToPosition(position);
    }

    public void finishLoadMore() {
        messageList.finishLoadMore();
    }

    public int getMessageAdapterCount() {
        // Number of messages held by the adapter, or 0 before attachFragment. showMessages uses it
        // as the old size when it computes an inserted range.
        return adapter != null ? adapter.getDataCount() : 0;
    }

    public int getMessageAdapterItemCount() {
        // The adapter's RecyclerView item count, which is reported separately from the message
        // data count.
        return adapter != null ? adapter.getItemCount() : 0;
    }

    public int getListViewFirstVisiblePosition() {
        return messageList.getFirstVisiblePosition();
    }

    public int getListViewLastVisiblePosition() {
        return messageList.getLastVisiblePosition();
    }

    /**
     * Builds an action dialog whose rows come from a string array. A second int array maps row
     * indexes to actions: slot 0 starts an on-net call, slot 1 opens a one-to-one chat and slot 2
     * opens the contact. Example: with an order array of {2, 0, 1}, tapping row 2 starts the call.
     * A row index matching no slot does nothing.
     */
    @Override
    public void showGroupChatOptions(final String roomId, final ElvavoChatType chatType) {
        AlertDialog.Builder builder = ElvavoDialogFactory.createIconDialogBuilder(getContext(), R.string.SELECT_ACTION, 0, 0);
        if (builder == null) {
            Log.error(logTag, "builder == null");
            return;
        }

        String[] options = getResources().getStringArray(R.array.conf_group_chat_contextual);
        final int[] contextual_order = getResources().getIntArray(R.array.conf_group_chat_contextual_order);

        builder.setItems(options, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                // The dialog is dismissed first, so it closes even when the guard below skips the
                // action.
                arg0.dismiss();

                if (presenter == null || fragment == null) {
                    return;
                }

                if (arg1 == contextual_order[0]) {
                    CallHelper.startOutgoingCallScreen(getContext(), IM800CallControl.CallType.Onnet, false, roomId);
                } else if (arg1 == contextual_order[1]) {
                    presenter.openOneToOneChat(roomId, fragment.getConnection());
                } else if (arg1 == contextual_order[2]) {
                    presenter.openContact(roomId, chatType);
                }
            }
        });
        builder.show();
    }

    /**
     * Same scheme as showGroupChatOptions with two slots: slot 0 starts an on-net call and slot 1
     * opens the contact.
     */
    @Override
    public void showSingleChatOptions(final String roomId, final ElvavoChatType chatType) {
        AlertDialog.Builder builder = ElvavoDialogFactory.createIconDialogBuilder(getContext(), R.string.SELECT_ACTION, 0, 0);
        if (builder == null) {
            Log.error(logTag, "builder == null");
            return;
        }

        String[] options = getResources().getStringArray(R.array.conf_single_chat_contextual);
        final int[] contextual_order = getResources().getIntArray(R.array.conf_single_chat_contextual_order);

        builder.setItems(options, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                arg0.dismiss();

                if (arg1 == contextual_order[0]) {
                    // The call branch uses only the context and room id, so it runs even when no
                    // presenter exists.
                    CallHelper.startOutgoingCallScreen(getContext(), IM800CallControl.CallType.Onnet, false, roomId);
                } else if (arg1 == contextual_order[1]) {
                    if (presenter != null) {
                        presenter.openContact(roomId, chatType);
                    }
                }
            }
        });
        builder.show();
    }

    @Override
    public void showChatRoom(ElvavoChatRoom room) {
        if (fragment == null) return;

        // The cast assumes the host activity is MainActivity. findOrCreateFragment reuses or makes
        // the fragment before the room is set and the fragment is shown.
        MainActivity activity = (MainActivity) fragment.getActivity();
        if (activity != null) {
            ChatRoomFragment chatRoomFragment = (ChatRoomFragment) activity.findOrCreateFragment(ChatRoomFragment.class);
            chatRoomFragment.setChatRoom2(room);

            activity.showFragment(chatRoomFragment, true);
        }
    }

    /**
     * Opens the user info screen for a contact with a set of phone numbers, tagged
     * ContactType.ELVAVO. showContactInfo below tags a single jid as NATIVE.
     */
    @Override
    public void showContactPhones(DBNativeContact contact, String[] numbers) {
        if (fragment == null) return;

        MainActivity activity = (MainActivity) fragment.getActivity();
        if (activity != null) {
            UserInfoFragment userInfoFragment = (UserInfoFragment) activity.findOrCreateFragment(UserInfoFragment.class);
            userInfoFragment.setNativeContact(contact, numbers);
            userInfoFragment.setContactType(ContactType.ELVAVO);

            activity.showFragment(userInfoFragment, true);
        }
    }

    @Override
    public void showContactInfo(DBNativeContact info, String jid) {
        if (fragment == null) return;

        MainActivity activity = (MainActivity) fragment.getActivity();
        if (activity != null) {
            UserInfoFragment userInfoFragment = (UserInfoFragment) activity.findOrCreateFragment(UserInfoFragment.class);
            userInfoFragment.setNativeContact(info, jid);
            userInfoFragment.setContactType(ContactType.NATIVE);

            activity.showFragment(userInfoFragment, true);
        }
    }

    @Override
    public void showUnknownUserInfo(String jid, String displayName) {
        if (fragment == null) return;

        MainActivity activity = (MainActivity) fragment.getActivity();
        if (activity != null) {
            UnknownUserInfoFragment unknownFragment = (UnknownUserInfoFragment) activity.findOrCreateFragment(UnknownUserInfoFragment.class);
            unknownFragment.setJid(jid);
            unknownFragment.setDisplayName(displayName);
            unknownFragment.setContactType(ContactType.ELVAVO);
            activity.showFragment(unknownFragment, true);
        }
    }

    /**
     * Whatever component the incoming intent named is replaced with BasicMapActivity, so only its
     * extras and action carry over.
     */
    @Override
    public void launchIntent(Intent intent) {
        if (fragment == null) return;

        // Start BasicMapActivity to show map
        FragmentActivity activity = fragment.getActivity();
        if (activity != null) {
            intent.setClass(activity, BasicMapActivity.class);
            fragment.startActivity(intent);
        }
    }

    /**
     * Message ids go to ForwardMessageActivity in the order given. forwardSelectedMessages sorts
     * them by date before calling this.
     */
    public void forwardMessages(ArrayList<String> messageIdList) {
        if (fragment == null) return;

        MainActivity activity = (MainActivity) fragment.getActivity();
        if (activity != null) {
            Intent forwardIntent = new Intent(activity, ForwardMessageActivity.class);
            forwardIntent.putStringArrayListExtra("extra_message_ids", messageIdList);
            activity.startActivity(forwardIntent);
        }
    }

    @Override
    public void showMediaPager(String roomId, ElvavoChatType chatType, String messageId) {
        if (fragment == null) return;

        FragmentActivity activity = fragment.getActivity();
        if (activity != null) {
            Intent intent = new Intent(activity, ChatRoomCaptionMediaPagerActivity.class);
            Bundle args = new Bundle();
            args.putString("roomId", roomId);
            args.putSerializable("type", chatType);
            args.putString("roomName", fragment.getDraftText());
            args.putString("messageId", messageId);
            intent.putExtras(args);
            // With CLEAR_TOP, any activities above an existing pager instance in the task are
            // closed before it is shown.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            fragment.startActivity(intent);
        }
    }

    @Override
    public void requestWriteExternalPermission() {
        if (fragment == null) return;

        MainActivity activity = (MainActivity) fragment.getActivity();
        if (activity != null) {
            // Request code 302 is matched in permissionResultReceiver, where a granted result
            // starts the presenter's pending download.
            activity.requestAppPermissions(PermissionRequestAction.WriteExternal, 302);
        }
    }

    @Override
    public void clearNotificationsAndUpdateRoom(String roomId) {
        if (fragment == null) return;

        MainActivity activity = (MainActivity) fragment.getActivity();
        if (activity != null) {
            ((ApplicationClass) activity.getApplication()).clearMessageNotifications();
            UpdateChatRoomListService.startUpdateRoom(activity, roomId);
        }
    }

    @Override
    public void showToast(int messageResId) {
        Toast.makeText(getContext(), getResources().getString(messageResId), Toast.LENGTH_LONG).show();
    }

    @Override
    public void showTutorialLayout(int layoutId, boolean showOptions) {
        if (fragment != null) {
            fragment.showTutorialLayout(layoutId, showOptions);
        }
    }

    @Override
    public void disableInput() {
        if (fragment != null) {
            fragment.setInputEnabled(false);
            fragment.inputPanel.setLoading(false);
        }
    }

    @Override
    public void showAsset(AssetUtils.AssetType assetType, String path) {
        playAsset(assetType, path, null);
    }

    /**
     * Builds a full-screen popup holding the bitmap and a countdown text. The popup is handed to a
     * ChatMessageEphemeralTask, which shows it, registers with the presenter and later dismisses
     * it. Nothing is shown unless the fragment has a view.
     */
    @Override
    public void showEphemeralImage(DBChatMessageView dbElvavoMessage, Bitmap bitmap) {
        View popView = layoutInflater.inflate(R.layout.chat_room_ephemeral_popup, null);
        TextView tvTimer = (TextView) popView.findViewById(R.id.ephemeral_pop_up_count_down);
        ImageView ivImage = (ImageView) popView.findViewById(R.id.ephemeral_msg_image);
        ivImage.setImageBitmap(bitmap);

        final PopupWindow popUp = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        if (fragment != null && fragment.getView() != null) {
            // The fragment's root view is passed to the task together with the popup. No
            // EphemeralTaskCallback is given.
            new ChatMessageEphemeralTask(this, null, dbElvavoMessage, popUp, tvTimer, fragment.getView().getRootView()).execute();
        }
    }

    public void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    public void invalidateActionMode() {
        if (actionMode != null) {
            actionMode.invalidate();
        }
    }

    public void setActionModeTitle(String title) {
        if (actionMode != null) {
            actionMode.setTitle(title);
        }
    }

    /**
     * Inflates the bubble menu into the action mode's menu. This relies on onPrepareActionMode
     * having cleared the menu first, or the items would be added twice. It then shows each known
     * item only when the option list contains it. Enum values without a matching case leave item
     * null and are skipped.
     */
    public void updateBubbleMenu(List<ChatBubbleOption> options) {
        if (actionMode != null) {
            actionMode.getMenuInflater().inflate(R.menu.chat_bubble_options, actionMode.getMenu());
            for (ChatBubbleOption option : ChatBubbleOption.values()) {
                MenuItem item = null;
                switch (option) {
                    case Delete:
                        item = actionMode.getMenu().findItem(R.id.chat_bubble_delete);
                        break;
                    case Retry:
                        item = actionMode.getMenu().findItem(R.id.chat_bubble_retry);
                        break;
                    case Copy:
                        item = actionMode.getMenu().findItem(R.id.chat_bubble_copy);
                        break;
                    case Forward:
                        item = actionMode.getMenu().findItem(R.id.chat_bubble_forward);
                        break;
                    case Store:
                        item = actionMode.getMenu().findItem(R.id.chat_bubble_store);
                        break;
                    case TopUp:
                        item = actionMode.getMenu().findItem(R.id.chat_bubble_credit);
                        break;
                }
                if (item != null) {
                    item.setVisible(options.contains(option));
                }
            }
        }
    }

    public void clearActionMode() {
        // Called from onDestroyActionMode, so isSelectionEnabled becomes false after the mode
        // closes.
        actionMode = null;
    }

    public void buyCredit() {
        if (fragment != null) {
            fragment.inputPanel.buyCredit();
        }
    }

    @Override
    public void showTitle(String title) {
        if (fragment != null) {
            fragment.setTitle(title);
        }
    }

    /**
     * Applies a presenter update according to its kind. Inserts compute their count as the new
     * list size minus the adapter's current data count. Arguments are evaluated before
     * insertMessages replaces the list, so that count still reflects the old size.
     */
    @Override
    public void showMessages(ChatMessageListPresenter.LoadMsgsType type, List<DBChatMessageView> messages) {
        if (adapter == null) {
            Log.error(logTag, "mMessageAdapter == null");
            return;
        }
        switch (type) {
            case FIRST_LOAD:
                // If an unread message exists, the list jumps to it only when the adapter was
                // empty before, and the saved scroll position is then ignored. Example: with 40
                // messages, the first unread at index 32 and an empty adapter, the list scrolls to
                // 32.
                int firstNonReadPosition = ChatRoomUtil.findFirstUnreadIndex(messages);
                int previousCount = getMessageAdapterCount();
                setMessageAdapterData(messages);

                if (firstNonReadPosition >= 0) {
                    if (previousCount == 0) {
                        scrollLayoutTo(firstNonReadPosition, 0);
                    }
                    // Do nothing
                    break;
                }

                // A saved position of 0 is treated like -1 and falls through to scrolling to the
                // last message.
                if (listScrollPosition > 0) {
                    setListViewScrollToPosition(listScrollPosition);
                } else {
                    setListViewScrollToPosition(messages.size() - 1);
                }
                break;
            case LOAD_MORE:
                // Clears any highlighted selected message before the rows shift.
                showSelectedMessage(-1, null, null);
                // Older messages are prepended. Example: 30 shown and 50 received means 20
                // inserted at position 0. finishLoadMore then lets the next page load.
                insertMessages(messages, 0, messages.size() - adapter.getDataCount());
                finishLoadMore();
                break;
            case OUTGOING:
                showSelectedMessage(-1, null, null);
                // New outgoing messages are appended after the old data, and the list always
                // scrolls to the newest message.
                insertMessages(messages, adapter.getDataCount(), messages.size() - adapter.getDataCount());
                setListViewScrollToPosition(messages.size() - 1);
                break;
            case INCOMING_MSG:
                insertMessages(messages, adapter.getDataCount(), messages.size() - adapter.getDataCount());
                // Here getDataCount already returns the new size. Example: with 52 messages, the
                // list follows the new message only if position 50 or later was visible, so a user
                // reading older messages is not moved.
                if (getListViewLastVisiblePosition() >= (adapter.getDataCount() - 2)) {
                    setListViewScrollToPosition(messages.size() - 1);
                }
                break;
            case UPDATE_MESSAGE:
                Log.debug(logTag, "Adapter Updated Data :" + messages.size());
                // Full refresh, then the same near-bottom check as for incoming messages.
                setMessageAdapterData(messages);
                if (getListViewLastVisiblePosition() >= (getMessageAdapterCount() - 2)) {
                    setListViewScrollToPosition(getMessageAdapterCount() - 1);
                }
                break;
            default:
                setMessageAdapterData(messages);
        }
    }

    public void notifyAdapterChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean isSelectionEnabled() {
        return actionMode != null;
    }

    @Override
    public void playAsset(AssetUtils.AssetType assetType, String path, AudioPlayer.AudioPlayerEventListener listener) {
        if (fragment != null) {
            // Refreshes the fragment's presenter before anything plays.
            fragment.refreshPresenter();

            if (assetPlayer == null) {
                assetPlayer = new AssetPlayer(fragment.getActivity());
            }

            // A showing animation blocks any new asset, including voice stickers, until it ends.
            // Asset types other than Animation and VoiceSticker are ignored.
            if (assetPlayer.isAnimationShowing()) return;

            switch (assetType) {
                case Animation:
                    assetPlayer.playAnimation(fragment.dynamicLayer, path);
                    break;
                case VoiceSticker:
                    assetPlayer.playVoiceSticker(path, listener);
                    break;
            }
        }
    }

    @Override
    public void showLocation(DBChatMessage dbMessage) {
        if (presenter != null) {
            presenter.showLocation(dbMessage);
        }
    }

    /**
     * Acts only while the action mode is open. A selected message is deselected through
     * selectMessage, and an unselected one is selected only under the configured limit.
     */
    @Override
    public void toggleMessageSelection(DBChatMessageView dbMessage) {
        if (adapter == null) {
            Log.error(logTag, "mMessageAdapter == null");
            return;
        }
        if (actionMode != null) {
            if (adapter.isSelected(dbMessage)) {
                selectMessage(adapter, dbMessage);
            } else {
                selectMessageIfAllowed(adapter, dbMessage);
            }
        }
    }

    /**
     * Clears the message's selection. When none remain, the action mode is finished, which runs
     * onDestroyActionMode. Otherwise the mode is invalidated so onPrepareActionMode rebuilds the
     * title and menu.
     */
    private void selectMessage(ChatRoomAdapter adapter, DBChatMessageView dbMessage) {
        adapter.setSelected(dbMessage, false);
        if (adapter.getSelectedMessageCount() == 0) {
            finishActionMode();
        } else {
            invalidateActionMode();
        }
    }

    private void selectMessageIfAllowed(ChatRoomAdapter adapter, DBChatMessageView dbMessage) {
        // Example: with a limit of 20 and 20 already selected, the tap changes nothing and the
        // menu is not refreshed.
        if (adapter.getSelectedMessageCount() < ConfigUtils.getMessageSelectionLimit()) {
            adapter.setSelected(dbMessage, true);

            invalidateActionMode();
        }
    }

    @Override
    public void showMessageMenu(DBChatMessageView dbMessage) {
        // Once an action mode exists, a long press acts like a tap and toggles selection. With no
        // fragment or adapter, toggleMessageSelection does nothing beyond its own checks.
        if (actionMode != null || fragment == null || adapter == null) {
            toggleMessageSelection(dbMessage);
        } else {
            // Selecting before the action mode starts matters: onPrepareActionMode returns false
            // when nothing is selected.
            selectMessageIfAllowed(adapter, dbMessage);
            MainActivity activity = (MainActivity) fragment.getActivity();
            if (activity != null) {
                activity.startSupportActionMode(this);
            }
        }
    }

    @Override
    public void deleteMessage(DBChatMessageView dbMessage) {
        if (presenter != null) {
            // Only the message id reaches the presenter.
            presenter.deleteMessage(dbMessage.getChatMessage().getMessageId());
        }
    }

    @Override
    public void resendMessage(String messageId) {
        if (presenter != null) {
            presenter.resendMessage(messageId);
        }
    }

    @Override
    public void forwardMessage(String roomId) {
        // Wraps the single id it receives in a one-element list for forwardMessages.
        ArrayList<String> messageIdList = new ArrayList<>();
        messageIdList.add(roomId);
        forwardMessages(messageIdList);
    }

    @Override
    public void copyMessage(ElvavoMessage message) {
        if (presenter != null) {
            presenter.copyMessage(message);
        }
    }

    @Override
    public void showImage(String messageId) {
        if (presenter != null) {
            presenter.showMediaPager(messageId);
        }
    }

    @Override
    public void showEphemeralMessage(DBChatMessageView message, byte[] data) {
        if (presenter != null) {
            presenter.showEphemeralMessage(message, data);
        }
    }

    @Override
    public void showContactOptions(String draft) {
        if (presenter != null) {
            presenter.showContactOptions(draft);
        }
    }

    @Override
    public void requestWritePermission(String pendingFilePath) {
        // The path is stored before the fragment check, so it is kept even if no permission
        // request is made.
        this.pendingFilePath = pendingFilePath;
        if (fragment == null) return;

        MainActivity activity = (MainActivity) fragment.getActivity();
        if (activity != null) {
            activity.requestAppPermissions(PermissionRequestAction.WriteExternal, 303);
        }
    }

    @Override
    public void downloadFile(DBChatMessageView dbMessage, ProgressListener listener) {
        if (presenter != null) {
            presenter.downloadFile(dbMessage, listener);
        }
    }

    @Override
    public boolean isDownloading(String messageId) {
        return presenter != null && presenter.isDownloading(messageId);
    }

    @Override
    public boolean shouldPlayAudioMessage(String messageId) {
        return presenter != null && presenter.shouldPlayAudioMessage(messageId);
    }

    @Override
    public void onAudioPlaybackStopped(String fileId) {
        if (presenter != null) {
            presenter.onAudioPlaybackStopped(fileId);
        }
    }

    @Override
    public void openContact(String message) {
        if (presenter != null && fragment != null && fragment.getChatType() != null) {
            // The contact opens with the fragment's current chat type. The call is skipped when
            // that type is null.
            presenter.openContact(message, fragment.getChatType());
        }
    }

    @Override
    public void openFile(File file) {
        NavigationHelper.openWithChooser(getContext(), file);
    }

    @Override
    public void expandMessage(String messageId) {
        if (adapter != null) {
            adapter.addExpanded(messageId);
            adapter.refreshMessage(messageId);
        }

        // Keep the first visible item at its current offset
        int positionFrom = layoutManager.findFirstVisibleItemPosition();
        if (positionFrom != -1) {
            View v = layoutManager.findViewByPosition(positionFrom);
            // The view's top may be negative when it is partly scrolled off. Reusing it as the
            // offset keeps the first row where it was while the expanded message grows.
            int top = (v == null) ? 0 : v.getTop();
            //noinspection ResourceType
            layoutManager.scrollToPositionWithOffset(positionFrom, top);
        }
    }

    /**
     * Stores the mode and invalidates it at once, so onPrepareActionMode builds the menu from the
     * selection made in showMessageMenu.
     */
    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        this.actionMode = actionMode;
        this.actionMode.invalidate();

        return true;
    }

    /**
     * Clears and rebuilds the menu from the current selection. The title is the selected count,
     * and the options are those that all selected messages share. Example: {Delete, Copy, Forward}
     * and {Delete, Forward, Retry} leave {Delete, Forward}. Returns false when there is no adapter
     * or no selection.
     */
    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        menu.clear();

        if (adapter == null || adapter.getSelectedMessageCount() == 0) {
            Log.error(logTag, "mMessageAdapter == null || mMessageAdapter.getSelectedMessageCount() == 0)");
            return false;
        }

        this.setActionModeTitle(String.valueOf(adapter.getSelectedMessageCount()));
        List<ChatBubbleOption> options = ChatRoomUtil.buildBubbleOptions(adapter.getSelectedMessage(0));
        for (int i = 1; i < adapter.getSelectedMessageCount(); i++) {
            // retainAll changes the list returned for the first message, so buildBubbleOptions
            // must return a modifiable list.
            options.retainAll(ChatRoomUtil.buildBubbleOptions(adapter.getSelectedMessage(i)));
        }

        // Retry, TopUp, Copy and Store act only on selected message 0, so they are offered only
        // for a single selection.
        if (adapter.getSelectedMessageCount() > 1) {
            options.remove(ChatBubbleOption.Retry);
            options.remove(ChatBubbleOption.TopUp);
            options.remove(ChatBubbleOption.Copy);
            options.remove(ChatBubbleOption.Store);
        }
        // Example: 11 selected messages lose Forward, while 10 keep it.
        if (adapter.getSelectedMessageCount() > 10) {
            options.remove(ChatBubbleOption.Forward);
        }
        this.updateBubbleMenu(options);
        // Redraws every row so the selection marks match the adapter.
        this.notifyAdapterChanged();

        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        if (adapter == null) {
            Log.error(logTag, "mMessageAdapter == null");
            return false;
        }
        // Each handler reads the selection before the finish below. Finishing runs
        // onDestroyActionMode, which clears the selection.
        switch (menuItem.getItemId()) {
            case R.id.chat_bubble_delete:
                deleteSelectedMessages(adapter);
                break;
            case R.id.chat_bubble_retry:
                retrySelectedMessage(adapter);
                break;
            case R.id.chat_bubble_copy:
                copySelectedMessage(adapter);
                break;
            case R.id.chat_bubble_forward:
                forwardSelectedMessages(adapter);
                break;
            case R.id.chat_bubble_store:
                openStoreItem(adapter);
                break;
            case R.id.chat_bubble_credit:
                showCredit();
                break;
        }
        // The mode is finished after any item, including an unknown id.
        if (this.actionMode != null) {
            this.actionMode.finish();
        }

        return true;
    }

    private void deleteSelectedMessages(ChatRoomAdapter adapter) {
        // Issues one presenter delete per selected message.
        for (DBChatMessageView message : adapter.getSelectedMessages()) {
            deleteMessage(message);
        }
    }

    private void retrySelectedMessage(ChatRoomAdapter adapter) {
        // Uses only the first selected message. onPrepareActionMode offers Retry only for a single
        // selection.
        DBChatMessageView message = adapter.getSelectedMessage(0);
        resendMessage(message.getChatMessage().getMessageId());
    }

    private void copySelectedMessage(ChatRoomAdapter adapter) {
        DBChatMessageView message = adapter.getSelectedMessage(0);
        // Wraps the stored chat message in an ElvavoMessage for the presenter's copy action.
        ElvavoMessage messageToSend = new ElvavoMessageBuilder().wrapDbMessage(message.getChatMessage());
        copyMessage(messageToSend);
    }

    private void forwardSelectedMessages(ChatRoomAdapter adapter) {
        List<DBChatMessageView> selectedMessages = adapter.getSelectedMessages();
        // Sorts the selection by message date, oldest first, so messages are forwarded in chat
        // order.
        Collections.sort(selectedMessages, new Comparator<DBChatMessageView>() {
            @Override
            public int compare(DBChatMessageView msg1, DBChatMessageView msg2) {
                return Long.compare(msg1.getChatMessage().getDate(), msg2.getChatMessage().getDate());
            }
        });

        ArrayList<String> messageIdList = new ArrayList<>();
        for (DBChatMessageView message : selectedMessages) {
            messageIdList.add(message.getChatMessage().getMessageId());
        }

        // An empty selection starts nothing.
        if (messageIdList.size() > 0) {
            forwardMessages(messageIdList);
        }
    }

    private void openStoreItem(ChatRoomAdapter adapter) {
        DBChatMessageView message = adapter.getSelectedMessage(0);
        String packageId = null;
        EmbeddedResource res = message.getEmbeddedResource();
        if (res != null) {
            packageId = res.getPackageId();
        }
        if (!TextUtils.isEmpty(packageId)) {
            ElvavoURLSpan.handleInAppUrl("inapp://store_detail?itemid=" + packageId + "&keep_content=0");
        }
    }

    private void showCredit() {
        // Hands the top-up action to the fragment's input panel.
        buyCredit();
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        // Runs however the mode ends: back press, a menu item, or removing the last selected
        // message. The selection is cleared, all rows are redrawn and actionMode is nulled, in
        // that order.
        if (adapter != null) {
            //Uncheck selected messages View
            adapter.clearSelection();
        }

        notifyAdapterChanged();
        clearActionMode();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.fab_scroll_to_bottom) {
            // Scrolls to the last message. Its visibility is otherwise driven by onEdgeReached.
            setListViewScrollToPosition(getMessageAdapterCount() - 1);
        }
    }

    /**
     * Holds the list view weakly, so once the view is gone the hooks below neither register with
     * the presenter nor touch the popup. Registering and showing happen before execution.
     * Cancellation and completion both unregister the task by mediaId and dismiss the popup.
     */
    private static class ChatMessageEphemeralTask extends ShowEphemeralTask {
        final WeakReference<ChatMessageListView> viewRef;

        ChatMessageEphemeralTask(ChatMessageListView view, EphemeralTaskCallback callback, DBChatMessageView dbMessage,
                                 PopupWindow popUp, TextView tvTimer, View pView) {
            super(callback, dbMessage, popUp, tvTimer, pView);
            viewRef = new WeakReference<>(view);
        }

        @Override
        protected void onPreExecute() {
            ChatMessageListView view = viewRef.get();
            // The popup is shown only when a presenter exists to track the task. Otherwise it is
            // never shown, and the cleanup below skips it too.
            if (view != null && view.presenter != null) {
                view.presenter.setEphemeralTask(mediaId, this);
                showPopup();
            }

            // The superclass pre-execute step runs after registration and display.
            super.onPreExecute();
        }

        @Override
        protected void onCancelled() {
            cancelEphemeralTask();
        }

        @Override
        protected void onTaskResult(Void aVoid) {
            cancelEphemeralTask();
        }

        private void cancelEphemeralTask() {
            ChatMessageListView view = viewRef.get();
            if (view != null && view.presenter != null) {
                view.presenter.removeEphemeralTask(mediaId);
                dismissPopup();
            }
        }
    }

    /**
     * Handles the broadcast sent after a permission request. It acts only when this list's
     * fragment is the activity's current content fragment, and denied results are ignored.
     */
    private final BroadcastReceiver permissionResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            MainActivity activity = (MainActivity) fragment.getActivity();

            if (activity != null && activity.getContentFragment() == fragment) {
                // The codes match the requests made in requestWriteExternalPermission (302) and
                // requestWritePermission (303). A missing code defaults to -1 and matches no case.
                int code = intent.getIntExtra("com.elvavo.elvavo.broadcast.extra.request_code", -1);
                boolean isAllow = intent.getBooleanExtra("com.elvavo.elvavo.broadcast.extra.permissions_result", false);
                if (isAllow) {
                    switch (code) {
                        case 302:
                            // Code 302 resumes the download the presenter set aside when it asked
                            // for write access.
                            presenter.startPendingDownload();
                            break;
                        case 303:
                            // Uses the path saved by the latest requestWritePermission call; a
                            // later request before the result overwrites it.
                            M800MessageFileManager.getInstance().downloadFile(pendingFilePath);
                            break;
                    }
                }
            }
        }
    };
}
