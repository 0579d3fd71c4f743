package com.elvavo.elvavo.ui.contacts;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.Loader;

import com.elvavo.database.DBElvavoUser;
import com.elvavo.database.ElvavoCursorFactory;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.elvavo.im.fragment.chatContacts.ContactUtil;
import com.elvavo.elvavo.ui.ElvavoCursorWorker;

import java.util.ArrayList;
import java.util.List;

/**
 * Cursor Worker to retrieve contacts from Elvavo Database
 */
public class ChatContactsCursorWorker extends ElvavoCursorWorker {
    private ContactType contactType;
    private List<Long> elvavoUserIds;
    private List<String> phoneNumbers;
    private Loader<Cursor>.ForceLoadContentObserver contentObserver;
    private String searchText;
    private String displayNameFilter;

    /**
     * Collects the current user's contact id and every non-null phone number from localContacts.
     * These are used only for ELVAVO queries. searchText also applies only to ELVAVO, while
     * displayNameFilter applies to both types.
     */
    public ChatContactsCursorWorker(Context context, ContactType contactType, List<ContactUtil> localContacts, String displayNameFilter, String searchText) {
        super(context);
        this.contactType = contactType;
        this.elvavoUserIds = new ArrayList<Long>();
        this.phoneNumbers = new ArrayList<String>();
        this.displayNameFilter = displayNameFilter;
        this.searchText = searchText;
        // One observer serves every cursor this worker returns.
        contentObserver = new ForceLoadContentObserver();

        //Adds the current user's contact id to the user id list of the query
        String myUserJid = ElvavoDatabase.User.getCurrentUser();
        if (myUserJid != null) {
            DBElvavoUser myUser = ManagedObjectFactory.ElvavoUser.findElvavoUserByJid(myUserJid);
            if (myUser != null) {
                long myUserId = myUser.getContactId();
                // Only a positive contact id is added; 0 or a negative value is skipped.
                if (myUserId > 0) {
                    elvavoUserIds.add(myUserId);
                }
            }
        }
        // A null localContacts leaves the phone number list empty.
        if (localContacts != null) {
            for (ContactUtil c : localContacts) {
                for (int i = 0; i < c.phoneNumbers.size(); i++) {
                    final String mobileNumber = c.phoneNumbers.get(i);
                    if (mobileNumber != null) {
                        phoneNumbers.add(mobileNumber);
                    }
                }
            }

        }
    }

    /**
     * Returns null for any contact type other than NATIVE or ELVAVO. For NATIVE, the filter is a
     * substring match: a filter of "an" becomes "%an%".
     */
    public Cursor queryCursor() {
        Cursor cursor = null;

        if (contactType.equals(ContactType.NATIVE))
        {
            String selection = null;
            String[] sel = null;

            //when there is a filter, retrieve only display names with input text
            if (displayNameFilter != null) {
                selection = "displayName like ?";
                sel = new String[] { "%" + displayNameFilter + "%" };
            }

            cursor = ElvavoCursorFactory.queryNativeContacts(null, null, selection, sel);
        }
        if (contactType.equals(ContactType.ELVAVO)) {
            cursor = ElvavoCursorFactory.queryElvavoUsers(this.elvavoUserIds, this.phoneNumbers,
                    ElvavoCursorFactory.SearchNameType.displayName, this.displayNameFilter,
                    this.searchText, null, null);
        }

        // The observer lets changes in the underlying data force the loader to reload.
        if (cursor != null && !cursor.isClosed()) {
            // forces the query to be executed
        	cursor.getCount();
            cursor.registerContentObserver(contentObserver);
        }
        return cursor;
    }

    @Override
    public Cursor loadInBackground() {
        return queryCursor();
    }
}
