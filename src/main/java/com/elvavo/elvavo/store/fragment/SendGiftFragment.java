/*
 * Lets the user pick a contact to receive a store item as a gift, reusing the forward-message
 * contact list with the recent and group tabs turned off. The caller sets the item and the
 * purchase listener, and can set the detail fragment whose progress dialog is hidden once this
 * view exists. A row tap goes through a weakly held listener to onItemClick, which branches on the
 * tab's contact type. The social path looks up the Facebook contact behind the row and buys for
 * that friend. The Elvavo path resolves the contact's Elvavo users, minus the signed-in user, and
 * buys for the one chosen. Both paths send an analytics event first and pop the back stack after
 * the purchase request.
 */
package com.elvavo.elvavo.store.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;

import com.elvavo.Log;
import com.elvavo.channel.packet.store.dto.ServerItem;
import com.elvavo.channel.packet.store.enums.SocialType;
import com.elvavo.database.DBElvavoUser;
import com.elvavo.database.DBSocialContact;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.dialog.ElvavoDialogFactory;
import com.elvavo.elvavo.im.fragment.chatContacts.ChatContactsAdapter;
import com.elvavo.elvavo.im.fragment.chatContacts.ForwardMessageFragment;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.ui.contacts.ContactType;
import com.elvavo.elvavo.utils.SystemTools;
import com.elvavo.elvavo.utils.ToastUtil;
import com.elvavo.elvavo.utils.analytics.GoogleAnalyticsEventCatagories;
import com.elvavo.elvavo.utils.analytics.GoogleAnalyticsManager;
import com.elvavo.management.messages.enums.SocialNetworkType;
import com.elvavo.store.ElvavoStorefrontManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SendGiftFragment extends ForwardMessageFragment {

    /**
     * The item to gift, null until setServerItem. Both purchase calls and both analytics helpers
     * read it.
     */
    private ServerItem mServerItem = null;
    private StoreFragmentPurchaseFinishedListener mPurchaseFinishedListener = null;
    /**
     * Held weakly so this screen does not keep the detail fragment alive after it is gone.
     */
    private WeakReference<StoreDetailFragmentBase> mFragmentWithLoadingDialog;

    /**
     * The listener holds this fragment only through a weak reference.
     */
    private AdapterView.OnItemClickListener mOnItemClickListener = new MyOnItemClickListener(this);

    public SendGiftFragment() {
        super();

        // Pre-fills the contact search with the user's domain.
        searchText = SystemTools.getUserDomain();
    }

    public void setLoadingFragment(StoreDetailFragmentBase storeFragment) {
        mFragmentWithLoadingDialog = new WeakReference<>(storeFragment);
    }

    /**
     * Set this before any row can be tapped: the analytics helpers call name() on the tab type
     * derived from this item.
     */
    public void setServerItem(ServerItem serverItem) {
        mServerItem = serverItem;
    }

    public void setPurchaseFinishedListener(StoreFragmentPurchaseFinishedListener purchaseFinishedListener) {
        mPurchaseFinishedListener = purchaseFinishedListener;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Installed after super, so it replaces any item listener the base class put on the list.
        listView.setOnItemClickListener(mOnItemClickListener);

        // Once the picker is shown, the detail screen's progress dialog is dismissed. A free-item
        // detail screen also gets its gift button re-enabled.
        if(mFragmentWithLoadingDialog != null) {
            final StoreDetailFragmentBase detailFragmentBase = mFragmentWithLoadingDialog.get();
            if(detailFragmentBase != null) {
                detailFragmentBase.hideProgressDialog();
                if(detailFragmentBase instanceof FreeItemDetailFragment) {
                    ((FreeItemDetailFragment)detailFragmentBase).giftButton.setEnabled(true);
                }
            }
        }
    }

    /**
     * Replaces check-box selection with a purchase. Exactly one remaining Elvavo user is gifted at
     * once; any other count, zero included, goes to the choice dialog. The view parameter is not
     * read here.
     */
    @Override
    protected void setContactChecked(long contactId , final WeakReference<CheckBox> view){

        //Get elvavo user that associates with contactId
        final List<String> excludeJids = new ArrayList<>();
        final String currentUserJid = ElvavoDatabase.User.getCurrentUser();
        // With no signed-in user, nothing is excluded from the lookup.
        if(currentUserJid != null) {
            excludeJids.add(currentUserJid);
        }
        final List<DBElvavoUser> userList = ManagedObjectFactory.ElvavoUser.listElvavoUsers(contactId, null, excludeJids);

        // Contact Selection
        if(userList.size() == 1){
            final DBElvavoUser dbElvavoUser = userList.get(0);
            sendElvavoGift(dbElvavoUser);
        }else{
            showSelectDialog(userList, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // A selection index outside selectedUsers is only logged, and nothing
                    // is bought.
                    if (selectedUsers.size() > which) {
                        DBElvavoUser selectedUser = selectedUsers.get(which);
                        sendElvavoGift(selectedUser);
                    }
                    else {
                        Log.e("mSelectElvavoUserList is smaller than the selection item!!!");
                    }
                }
            }, false);
        }
    }

    /**
     * The analytics event is sent before any checks, even if the purchase is not attempted. A null
     * giftee shows an error dialog and keeps the picker open. A missing storefront manager is only
     * logged, and the back stack is still popped.
     */
    private void sendElvavoGift(DBElvavoUser giftee) {
        gaSelectedElvavoFriend();

        android.support.v4.app.FragmentActivity activity = getActivity();
        if (!(activity instanceof MainActivity)) {
            Log.w("Fragment released!");
        }
        else {
            MainActivity mainActivity = (MainActivity)activity;

            if(giftee == null) {
                Log.e("giftee is null!");
                ElvavoDialogFactory.createOkDialogBuilder(mainActivity, R.string.ERROR, R.string.error_generic).show();
            }
            else {

                ElvavoStorefrontManager elvavoStore = ApplicationClass.getInstance().getStorefrontManager();
                if(elvavoStore != null) {
                    elvavoStore.purchaseItemForElvavoFriend(giftee.getJid(), mServerItem, activity, mPurchaseFinishedListener);
                }
                else {
                    Log.e("Cannot get ElvavoStore!");
                }

                mainActivity.popBackStack();
            }
        }
    }

    /**
     * The recipient is the Facebook contact matching the jid of the row's user view. A row with no
     * user view, or with no such contact, gets an error dialog and no purchase.
     */
    private void sendElvavoSocialGift(ChatContactsAdapter.ChatContactsAdapterViewHolder giftee) {
        gaSelectedFbFriend();

        android.support.v4.app.FragmentActivity activity = getActivity();
        if (!(activity instanceof MainActivity)) {
            Log.w("Fragment released!");
        }
        else {
            MainActivity mainActivity = (MainActivity)activity;

            final DBSocialContact socialFriend = giftee.userView == null ? null
                    : ManagedObjectFactory.SocialContact.getSocialContactWithJid(giftee.userView.getJid(), SocialNetworkType.FACEBOOK);
            if(socialFriend == null) {
                Log.e("giftee is null!");
                ElvavoDialogFactory.createOkDialogBuilder(mainActivity, R.string.ERROR, R.string.error_generic).show();
            }
            else {
                // This toast is a debugging aid that appears only while logging is enabled.
                if (Log.isLogEnabled() && getActivity() != null) {
                    ToastUtil.showToast(
                            getActivity(),
                            "Send Elvavo SocialGift to " + socialFriend.getJid());
                }

                SocialType socialType;
                try {
                    // The type is mapped by constant name. A value with no same-named SocialType
                    // constant throws, and the method then shows an error and returns without
                    // popping the back stack.
                    socialType = SocialType.valueOf(socialFriend.getSocialType().name());
                }
                catch(Exception e) {
                    Log.e("Unsupported socialType! - " + socialFriend.getSocialType(), e);
                    ElvavoDialogFactory.createOkDialogBuilder(mainActivity, R.string.ERROR, R.string.error_generic).show();
                    return;
                }

                ElvavoStorefrontManager elvavoStore = ApplicationClass.getInstance().getStorefrontManager();
                if(elvavoStore != null) {
                    elvavoStore.purchaseItemForSocialFriend(socialFriend.getSocialId(), socialFriend.getName(),
                            socialType, mServerItem,
                            getActivity(), true, mPurchaseFinishedListener);
                }
                else {
                    Log.e("Cannot get ElvavoStore!!!");
                }

                // The picker closes whether or not the storefront manager was available.
                mainActivity.popBackStack();
            }
        }
    }

    /**
     * Rows without a view holder tag are ignored. The tab's contact type chooses the social path
     * or the Elvavo path, and any other type is only logged.
     */
    private void onItemClick(View view) {

        // The tag holds the adapter's view holder, which supplies the user view, user id and check
        // box for the row.
        ChatContactsAdapter.ChatContactsAdapterViewHolder cache = (ChatContactsAdapter.ChatContactsAdapterViewHolder)view.getTag();
        if(cache != null){
            if (contactType == ContactType.SOCIAL){

                sendElvavoSocialGift(cache);

            }else if(contactType == ContactType.ELVAVO){
                setContactChecked(cache.userId ,new WeakReference<>(cache.checkBox));
            }
            else{
                Log.e("Unsupported social type: " + contactType);
            }
        }
    }

    /**
     * Only contact tabs apply to gifting, so recent chats and groups are hidden.
     */
    @Override
    public boolean isRecentTabEnabled() {
        return false;
    }


    @Override
    public boolean isChatGroupTabEnabled() {
        return false;
    }

    /**
     * Static, so it keeps no implicit reference to the fragment. Taps that arrive after the
     * fragment is released or detached are only logged.
     */
    private static class MyOnItemClickListener implements AdapterView.OnItemClickListener {
        private final WeakReference<SendGiftFragment> mFragmentRef;
        private MyOnItemClickListener(SendGiftFragment fragment) {
            mFragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long identifier) {
            SendGiftFragment fragment = mFragmentRef.get();
            if (fragment != null && fragment.isAdded()) {
                fragment.onItemClick(view);
            }
            else {
                Log.v("MyCollectionTabPanel has been released.");
            }
        }
    }

    /**
     * Sends one event whose category is built from the item's storefront tab type name, with value
     * 1.
     */
    private void gaSelectedElvavoFriend() {
        final StorefrontTabObject.Type serverItemType = StorefrontUtils.getTabType(mServerItem);
        GoogleAnalyticsManager.getGoogleAnalyticsManager(ApplicationClass.getInstance())
                .sendEvent(GoogleAnalyticsEventCatagories.VSF.GiftElvavoFriendSelected(serverItemType.name()), 1L);
    }

    /**
     * Same as the Elvavo-friend event, but for a Facebook friend selection.
     */
    private void gaSelectedFbFriend() {
        final StorefrontTabObject.Type serverItemType = StorefrontUtils.getTabType(mServerItem);
        GoogleAnalyticsManager.getGoogleAnalyticsManager(ApplicationClass.getInstance())
                .sendEvent(GoogleAnalyticsEventCatagories.VSF.GiftFacebookFriendSelected(serverItemType.name()), 1L);
    }

}
