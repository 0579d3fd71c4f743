/*
 * Lets the user pick a contact and buys the store item passed in the launching intent as a gift
 * for that contact's user, then returns the outcome to the caller. A tap in the inherited contact
 * list reaches onItemClick, which passes the contact id to onContactSelected. That method resolves
 * the contact to user records and either buys at once or opens a chooser. purchaseGift sends the
 * user's jid and serverItem to the storefront manager and, when the purchase finishes, puts
 * isSuccess, transactionId and message into the result intent. The launching intent must carry
 * "extra_server_item", or the activity finishes.
 */
package com.elvavo.elvavo.store;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;

import com.elvavo.Log;
import com.elvavo.channel.packet.store.dto.ServerItem;
import com.elvavo.database.DBElvavoUser;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.elvavo.im.activity.ForwardMessageActivity;
import com.elvavo.elvavo.im.fragment.chatContacts.ChatContactsAdapter;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.elvavo.ui.contacts.ContactType;
import com.elvavo.elvavo.utils.SystemTools;
import com.elvavo.store.ElvavoStorefrontManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick a Elvavo contact to receive a store item as a gift
 * and returns the purchase result to the caller.
 */
public class SendGiftActivity extends ForwardMessageActivity implements AdapterView.OnItemClickListener {
    private final static String TAG = ForwardMessageActivity.class.getSimpleName();

    private ServerItem serverItem;

    /**
     * Sets the inherited userDomain when the object is built, so it is in place before onCreate
     * runs.
     */
    public SendGiftActivity() {
        userDomain = SystemTools.getUserDomain();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            // Reads the item stored by the caller under this key; a missing extra leaves
            // serverItem null.
            serverItem = (ServerItem) intent.getSerializableExtra("extra_server_item");
        }

        if (serverItem == null) {
            Log.e(TAG, "mServerItem == null");
            // finish() only schedules the close, so onCreate still goes on to register the click
            // listener below.
            finish();
        }

        contactsListView.setOnItemClickListener(this);
    }

    @Override
    protected void onContactSelected(long contactId, WeakReference<CheckBox> checkBoxRef) {
        // This list holds the current user id when one is known and is empty otherwise; it is
        // passed to the user lookup for this contact.
        List<String> userDomains = new ArrayList<>();
        String uid = ElvavoDatabase.User.getCurrentUser();
        if (uid != null) {
            userDomains.add(uid);
        }

        List<DBElvavoUser> userList = ManagedObjectFactory.ElvavoUser.listElvavoUsers(contactId, null, userDomains);
        // A contact with exactly one Elvavo user is gifted at once. Zero or several users open the
        // chooser, where the chosen index is checked against elvavoUserList.
        if (userList.size() == 1) {
            DBElvavoUser user = userList.get(0);
            purchaseGift(user);
        } else {
            showUserSelectionDialog(userList, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // An index past the end of the list is only logged, and nothing is purchased.
                    if (elvavoUserList.size() > which) {
                        DBElvavoUser user = elvavoUserList.get(which);
                        purchaseGift(user);
                    } else {
                        Log.e("mSelectElvavoUserList is smaller than the selection item!!!");
                    }
                }
            }, false);
        }
    }

    private void purchaseGift(final DBElvavoUser user) {
        ElvavoStorefrontManager elvavoStore = ApplicationClass.getInstance().getStorefrontManager();
        if (elvavoStore != null) {
            // The recipient is identified by the chosen user's jid; the listener runs once the
            // storefront manager reports the purchase outcome.
            elvavoStore.purchaseItemForElvavoFriend(user.getJid(), serverItem, SendGiftActivity.this, new ElvavoStorefrontManager.OnPurchaseFinishedListener() {
                @Override
                public void onPurchaseFinished(Boolean isSuccess, String transactionId, String message) {
                    Intent data = new Intent();
                    data.putExtra("extra_is_success", isSuccess);
                    data.putExtra("extra_transaction_id", transactionId);
                    data.putExtra("extra_message", message);
                    // RESULT_OK is set whatever the outcome; success or failure travels in
                    // "extra_is_success", which may be null, and the gift caller reads these same
                    // three keys.
                    setResult(Activity.RESULT_OK, data);
                    finish();
                }
            });
        } else {
            // Without a storefront manager nothing is bought and the activity stays open for
            // another choice.
            Log.e(TAG, "elvavoStore == null");
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row's view holder carries the contact id and check box; a row without a tag is
        // ignored.
        ChatContactsAdapter.ChatContactsAdapterViewHolder holder = (ChatContactsAdapter.ChatContactsAdapterViewHolder) view.getTag();
        if (holder == null) {
            return;
        }

        // Only Elvavo contacts can receive gifts; taps while another contact type is shown are
        // ignored.
        if (contactType == ContactType.ELVAVO) {
            // The holder's userId is used as the contact id for the user lookup.
            onContactSelected(holder.userId, new WeakReference<>(holder.checkBox));
        }
    }

    @Override
    public boolean isChatTabFirst() {
        return false;
    }
}
