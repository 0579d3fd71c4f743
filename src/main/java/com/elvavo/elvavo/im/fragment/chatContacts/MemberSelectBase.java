/*
 * Base for contact pickers that load contacts through a loader, show them in a list with check
 * boxes, and track which contacts and phone numbers are selected. onCreateLoader builds a
 * ChatContactsCursorWorker from contactType, contactUtils, filterKey and searchText.
 * onLoadFinished then either shows the empty layout or hands the cursor to the adapter and updates
 * the count label. Selection state lives in two shared collections, selectedContacts and
 * selectedNumbers, which addSelectedContact, removeSelectedContact, removeContact and
 * deselectNumber keep in step and mirror onto each row's check box. Subclasses supply check box
 * binding, the selection callback and search cancelling.
 */
package com.elvavo.elvavo.im.fragment.chatContacts;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.ViewStub;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.elvavo.Log;
import com.elvavo.database.DBElvavoUser;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.dialog.ElvavoDialogFactory;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.ui.contacts.ChatContactsCursorWorker;
import com.elvavo.elvavo.ui.contacts.ContactType;
import com.elvavo.elvavo.ui.fragmentbase.ElvavoDialogFragmentBase;
import com.elvavo.elvavo.widget.extended.InterceptRelativeLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public abstract class MemberSelectBase extends ElvavoDialogFragmentBase implements LoaderManager.LoaderCallbacks<Cursor>, ChatContactsAdapter.FragmentFunctionsInterface, MainActivity.IOnBackPressedInterceptor {
    private static final String TAG = "MemberSelectBase";
    protected ListView listView;
    protected ViewStub emptyStub;
    protected ChatContactsAdapter adapter;
    protected final int limit = 144;

    protected View emptyLayout;
    protected TextView emptyText;
    protected TextView titleText;
    protected View inviteButton = null;
    /**
     * The loader id is this type's ordinal, so each contact type uses its own loader slot. The
     * type also picks the empty-state text and the count label wording.
     */
    protected ContactType contactType = ContactType.ELVAVO;
    protected String searchText = null;

    protected String filterKey;
    protected List<ContactUtil> contactUtils;
    protected List<DBElvavoUser> selectedUsers;

    protected View headerView;
    /**
     * Read in onLoadFinished and onLoaderReset to hide the adapter's section headers; set only
     * through reloadDataSelectAll.
     */
    private boolean selectAll = false;

    /**
     * Cap checked in addSelectedContact. onCreate replaces 200 with the stored group participant
     * limit, falling back to 200.
     */
    protected int maxMembers = 200;
    protected final List<ContactUtil> selectedContacts = new ArrayList<>();
    /**
     * Every phone number of every selected contact, so a number picked through one contact can be
     * found and dropped when another contact claims it.
     */
    protected final Set<String> selectedNumbers = new HashSet<>();

    protected InterceptRelativeLayout interceptLayout;

    /**
     * Records the contact and marks each of its numbers without checking the cap or duplicates;
     * addSelectedContact does those checks before calling it.
     */
    protected ContactUtil selectContact(final ContactUtil contactUtil) {
        selectedContacts.add(contactUtil);

        for (int i = 0; i < contactUtil.phoneNumbers.size(); i++) {
            markNumber(contactUtil.phoneNumbers.get(i));
        }
        return contactUtil;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        maxMembers = ElvavoDatabase.Chat.maxGroupParticipants.getIntOrDefault(200);
    }

    protected abstract void setContactChecked(long contactId, WeakReference<CheckBox> checkBox);

    protected abstract void onContactSelected(ContactUtil contactUtil);

    /**
     * Collapses the search field and drops the filter.
     */
    public abstract void cancelSearch();

    /**
     * restartLoader discards any current loader with this id and starts a fresh query, so changes
     * to filterKey, searchText or contactType made before this call take effect.
     */
    public void reloadData() {
        Log.debug(TAG, "reloadData");
        getActivity().getSupportLoaderManager().restartLoader(contactType.ordinal(), null, this);
    }

    /**
     * Same reload, but first stores the flag that onLoadFinished passes to the adapter to hide
     * section headers.
     */
    public void reloadDataSelectAll(boolean selectAll) {
        Log.debug(TAG, "reloadData");
        this.selectAll = selectAll;
        getActivity().getSupportLoaderManager().restartLoader(contactType.ordinal(), null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.debug(TAG, "onCreateLoader");
        if (contactUtils == null)
            contactUtils = new ArrayList<ContactUtil>();

        // When the list is empty it is seeded with one entry for the current user (id -1, NATIVE
        // type). Later calls find the list non-empty, so the seed is added only once.
        if (contactUtils.size() == 0) {
            final String currentUserId = ElvavoDatabase.User.getCurrentUser();
            final List<String> currentUserPhoneList = new ArrayList<String>();
            currentUserPhoneList.add(currentUserId);
            contactUtils.add(new ContactUtil(-1, currentUserPhoneList, ContactType.NATIVE, null));
        }

        return new ChatContactsCursorWorker(getActivity(), contactType, contactUtils, filterKey, searchText);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        Log.debug(TAG, "onLoaderFinished");
        // A fragment being removed may already have lost its views or activity, so late results
        // are dropped.
        if (isRemoving()) {
            return;
        }

        if (null != listView) {
            // A null or zero-row cursor shows the empty layout instead of the list.
            if (data == null || data.getCount() == 0) {
                showEmptyState(contactType);
                listView.setVisibility(View.GONE);
                // Runs after showEmptyState, which can make the invite button visible for ELVAVO
                // contacts, so the button stays hidden in the invite screen.
                if (this instanceof InviteMemberFragment)
                    emptyLayout.findViewById(R.id.dialog_invite_friends_btn).setVisibility(View.INVISIBLE);

            } else {
                listView.setVisibility(View.VISIBLE);
                if (emptyLayout != null)
                    emptyLayout.setVisibility(View.INVISIBLE);
                // Headers are hidden while select-all mode is on. The cursor is then swapped in
                // and the header count refreshed, which needs headerView to be set.
                adapter.setSectionHeadersHidden(selectAll);
                adapter.changeContactType(contactType, data);
                adapter.notifyDataSetChanged();
                updateCountLabel(data.getCount());
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Log.debug(TAG, "onLoaderReset");
        // Clearing the adapter's type and cursor stops the list from reading the reset cursor.
        if (adapter != null) {
            adapter.setSectionHeadersHidden(selectAll);
            adapter.changeContactType(null, null);
        }
    }

    /**
     * Toggles a contact: if one with the same id and type is already selected, it is removed and
     * null is returned. Otherwise, if the cap allows, each of the new contact's numbers is first
     * taken away from any selected contact already holding it. The contact is then recorded, its
     * box checked and onContactSelected called. The new ContactUtil is returned whether or not the
     * cap allowed selection.
     */
    protected ContactUtil addSelectedContact(long contactId, List<String> phoneNumbers, ContactType contactType, WeakReference<CheckBox> checkBox) {
        ContactUtil contactUtil = new ContactUtil(contactId, phoneNumbers, contactType, checkBox);

        if (getContactUtil(contactId, contactType) != null) {
            removeContact(contactUtil);
            return null;
        }

        // Sums the contactUtils entries, the numbers already selected and the new contact's
        // numbers. For example, 1 seed entry + 3 selected numbers + 2 new = 6, which passes with
        // maxMembers 200; a total above maxMembers selects nothing.
        if (contactUtils.size() + selectedNumbers.size() + contactUtil.phoneNumbers.size() <= maxMembers) {
            for (int i = 0; i < contactUtil.phoneNumbers.size(); i++) {
                ContactUtil oldContact = findContactContaining(phoneNumbers.get(i));
                if (oldContact != null) {
                    for (int k = 0; k < oldContact.phoneNumbers.size(); k++) {
                        if (oldContact.phoneNumbers.get(k).equals(phoneNumbers.get(i))) {
                            // If giving up this number leaves the older contact with none,
                            // deselectNumber returns it and its row is unchecked; a contact that
                            // keeps other numbers stays checked.
                            ContactUtil dropped = deselectNumber(oldContact.phoneNumbers.get(k));
                            if (dropped != null && dropped.checkBox != null) {
                                final CheckBox droppedBox = dropped.checkBox.get();
                                if (droppedBox != null) {
                                    droppedBox.setChecked(false);
                                }
                            }
                        }
                    }
                }
            }

            selectContact(contactUtil);

            // The box is held weakly, so a recycled or collected row view yields null and is
            // skipped.
            final CheckBox cb = checkBox.get();
            if (cb != null) {
                cb.setChecked(true);
            }
            onContactSelected(contactUtil);
        }
        return contactUtil;
    }

    @Override
    public ContactUtil getContactUtil(long contactId, ContactType contactType) {
        if (selectedContacts.size() > 0) {
            // indexOf compares with ContactUtil.equals, using a probe that carries only the id and
            // type. Returns null when nothing is selected or nothing matches.
            int index = selectedContacts.indexOf(new ContactUtil(contactId, Collections.<String>emptyList(), contactType, null));
            return index == -1 ? null : selectedContacts.get(index);
        }
        return null;
    }

    /**
     * Linear scan over all selected contacts and their numbers; returns the first contact holding
     * the exact string.
     */
    public ContactUtil findContactContaining(String phoneNumber) {
        for (ContactUtil contact : selectedContacts) {
            for (int i = 0; i < contact.phoneNumbers.size(); i++) {
                if (contact.phoneNumbers.get(i).equals(phoneNumber))
                    return contact;
            }
        }
        return null;
    }

    /**
     * Removes the first contact matching both id and type and unmarks its numbers. Unlike
     * deselectNumber, it leaves the contact's own number list intact.
     */
    protected ContactUtil removeSelectedContact(final long contactId, final ContactType contactType) {
        final Iterator<ContactUtil> iterator = selectedContacts.iterator();
        ContactUtil matchingContact;
        while (iterator.hasNext()) {
            matchingContact = iterator.next();
            if (matchingContact.contactId == contactId && matchingContact.contactType == contactType) {
                for (int i = 0; i < matchingContact.phoneNumbers.size(); i++) {
                    unmarkNumber(matchingContact.phoneNumbers.get(i));
                }
                iterator.remove();

                // Unchecks the row only when no equal entry remains in the selection.
                if (!selectedContacts.contains(matchingContact) && matchingContact.checkBox != null) {
                    final CheckBox checkBox = matchingContact.checkBox.get();
                    if (checkBox != null) {
                        checkBox.setChecked(false);
                    }
                }
                return matchingContact;
            }
        }
        return null;
    }

    /**
     * Removes the number from selectedNumbers and from each selected contact's own list in turn.
     * The first contact left with no numbers is dropped from the selection and returned at once,
     * so later contacts are not visited. Returns null when no contact was emptied.
     */
    protected ContactUtil deselectNumber(String number) {
        selectedNumbers.remove(number);
        final Iterator<ContactUtil> iterator = selectedContacts.iterator();
        while (iterator.hasNext()) {
            ContactUtil contactUtil = iterator.next();
            if (contactUtil.phoneNumbers.contains(number)) {
                contactUtil.phoneNumbers.remove(number);

                if (contactUtil.phoneNumbers.size() == 0) {
                    iterator.remove();
                    return contactUtil;
                }
            }
        }
        return null;
    }

    private void unmarkNumber(String phoneNumber) {
        selectedNumbers.remove(phoneNumber);
    }

    private void markNumber(String phoneNumber) {
        if (!selectedNumbers.contains(phoneNumber)) {
            selectedNumbers.add(phoneNumber);
        }
    }

    /**
     * Deselects each number, removes the entry equal to contactUtil and unchecks its box.
     * addSelectedContact calls it with a freshly built ContactUtil, so the removal relies on
     * equals rather than identity. checkBox must be non-null here.
     */
    protected ContactUtil removeContact(ContactUtil contactUtil) {
        for (int i = 0; i < contactUtil.phoneNumbers.size(); i++) {
            deselectNumber(contactUtil.phoneNumbers.get(i));
        }

        selectedContacts.remove(contactUtil);

        final CheckBox checkBox = contactUtil.checkBox.get();
        if (checkBox != null) {
            checkBox.setChecked(false);
        }

        return contactUtil;
    }


    /**
     * Shows a list dialog of the users' phone numbers and keeps the list in selectedUsers for the
     * listener. With isChecked, a select-all entry comes first and every phone shifts one place:
     * for two users the items are [select all, phone1, phone2], so click index 1 means the first
     * user.
     */
    protected void showSelectDialog(List<DBElvavoUser> phones, DialogInterface.OnClickListener listener, boolean isChecked) {
        int selectAll = isChecked ? 1 : 0;
        selectedUsers = phones;
        AlertDialog.Builder builder = ElvavoDialogFactory.createIconDialogBuilder(
                getActivity(), R.string.SELECT_ACTION, 0, 0);
        final String[] phoneParams = new String[selectAll != 0 ? (selectedUsers.size() + 1) : selectedUsers.size()];
        if (selectAll != 0)
            phoneParams[0] = getString(R.string.CONTACT_SELECT_ALL);

        for (DBElvavoUser contactUtil : selectedUsers) {
            // selectAll is reused as the write index; it starts after the select-all slot when
            // that slot is present.
            phoneParams[selectAll] = contactUtil.getPhone();
            selectAll++;
        }

        builder.setItems(phoneParams, listener);
        builder.show();
    }

    @Override
    public boolean handleBackPress() {
        return false;
    }

    protected void ensureEmptyView() {
        // A ViewStub can be inflated only once, since inflating replaces it in the layout.
        // showEmptyState calls this only while emptyLayout is null.
        emptyLayout = emptyStub.inflate();
        emptyLayout.setClickable(true);
        emptyText = (TextView) emptyLayout.findViewById(R.id.contacts_empty);
        inviteButton = emptyLayout.findViewById(R.id.dialog_invite_friends_btn);
    }

    protected void showEmptyState(ContactType contactType) {
        // Inflated on first use, so the empty layout is built only when a load returns no rows.
        if (emptyLayout == null) {
            ensureEmptyView();
        }
        emptyLayout.setVisibility(View.VISIBLE);
        emptyLayout.setClickable(true);

        // Text and invite button are set only for ELVAVO contacts; for other types the layout keeps
        // what it already shows.
        if (contactType == ContactType.ELVAVO) {
            emptyText.setText(getString(R.string.No_result));
            inviteButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * headerView must be set. A count of 0, or any type other than ELVAVO, leaves the label
     * unchanged.
     */
    private void updateCountLabel(int count) {
        // A count of one uses the singular string; larger counts use the plural string with the
        // count and the app name.
        TextView countText = (TextView) headerView.findViewById(R.id.contacts_count);
        StringBuilder sb = new StringBuilder();
        if (contactType == ContactType.ELVAVO) {
            if (count == 1) {
                sb.append(getString(R.string.ss_contact_count_one_elvavo, getString(R.string.app_name)));
                countText.setText(sb.toString());
            } else if (count > 1) {
                sb.append(getString(R.string.ss_contact_count_elvavo, count, getString(R.string.app_name)));
                countText.setText(sb.toString());
            }
        }
    }
}
