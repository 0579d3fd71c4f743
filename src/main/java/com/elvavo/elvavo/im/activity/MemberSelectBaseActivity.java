package com.elvavo.elvavo.im.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.elvavo.Log;
import com.elvavo.database.DBElvavoUser;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.dialog.ElvavoDialogFactory;
import com.elvavo.elvavo.im.fragment.chatContacts.ChatContactsAdapter;
import com.elvavo.elvavo.im.fragment.chatContacts.ContactUtil;
import com.elvavo.elvavo.main.BaseActivity;
import com.elvavo.elvavo.ui.contacts.ChatContactsCursorWorker;
import com.elvavo.elvavo.ui.contacts.ContactType;
import com.elvavo.elvavo.widget.extended.InterceptRelativeLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Activity base for picking a contact from the contact list: the forward, share-in and gift
 * screens. Subclasses set up the views and react to a pick; this class loads the contacts of
 * contactType, filtered by searchQuery, and keeps the selection.
 */
public abstract class MemberSelectBaseActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>, ChatContactsAdapter.FragmentFunctionsInterface {
    private static final String TAG = "MemberSelectBaseActivity";

    protected ContactType contactType;
    protected ChatContactsAdapter contactsAdapter;
    protected InterceptRelativeLayout interceptLayout;
    protected ListView contactsListView;
    protected View elvavoContactTab;
    protected View footerView;
    protected View loadingView;
    protected ViewStub noContactStub;
    protected View emptyView;
    protected TextView emptyTextView;
    protected TextView searchResultEmptyView;
    protected String searchQuery;
    protected String userDomain;

    protected final List<ContactUtil> selectedContacts = new ArrayList<>();
    /**
     * The users offered by the last showUserSelectionDialog; a pick indexes into this list.
     */
    protected List<DBElvavoUser> elvavoUserList = new ArrayList<>();

    protected abstract void onContactSelected(long contactId, WeakReference<CheckBox> checkBox);

    /**
     * Reloads the contact list for the current contactType and searchQuery.
     */
    protected void refreshContacts() {
        Log.debug(TAG, "refreshContacts");
        getSupportLoaderManager().restartLoader(contactType.ordinal(), null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new ChatContactsCursorWorker(this, contactType, null, searchQuery, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (isFinishing() || contactsListView == null) {
            return;
        }
        // An empty result hides the list. With a search running, the search text view says so;
        // otherwise the no-contact view is shown.
        if (data == null || data.getCount() == 0) {
            contactsListView.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(searchQuery) && searchResultEmptyView != null) {
                if (emptyView != null) {
                    emptyView.setVisibility(View.GONE);
                }
                searchResultEmptyView.setVisibility(View.VISIBLE);
            } else {
                if (searchResultEmptyView != null) {
                    searchResultEmptyView.setVisibility(View.GONE);
                }
                showEmptyView();
            }
        } else {
            contactsListView.setVisibility(View.VISIBLE);
            if (searchResultEmptyView != null) {
                searchResultEmptyView.setVisibility(View.GONE);
            }
            if (emptyView != null) {
                emptyView.setVisibility(View.GONE);
            }
            contactsAdapter.changeContactType(contactType, data);
            contactsAdapter.notifyDataSetChanged();
        }
        updateCountLabel(data == null ? 0 : data.getCount());
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (contactsAdapter != null) {
            contactsAdapter.changeContactType(null, null);
        }
    }

    /**
     * The no-contact stub can be inflated only once; later calls reuse the view.
     */
    private void showEmptyView() {
        if (emptyView == null && noContactStub != null) {
            emptyView = noContactStub.inflate();
            emptyTextView = (TextView) emptyView.findViewById(R.id.contacts_empty);
        }
        if (emptyView != null) {
            emptyView.setVisibility(View.VISIBLE);
            emptyTextView.setText(getString(R.string.No_result));
        }
    }

    /**
     * Writes the number of contacts into the footer; 0 leaves it blank.
     */
    private void updateCountLabel(int count) {
        if (footerView == null) {
            return;
        }
        TextView countText = (TextView) footerView.findViewById(R.id.contacts_count);
        if (countText == null) {
            return;
        }
        if (count == 0) {
            countText.setText("");
        } else if (count == 1) {
            countText.setText(getString(R.string.ss_contact_count_one_elvavo, getString(R.string.app_name)));
        } else {
            countText.setText(getString(R.string.ss_contact_count_elvavo, count, getString(R.string.app_name)));
        }
    }

    @Override
    public ContactUtil getContactUtil(long contactId, ContactType contactType) {
        int index = selectedContacts.indexOf(new ContactUtil(contactId, Collections.<String>emptyList(), contactType, null));
        return index == -1 ? null : selectedContacts.get(index);
    }

    /**
     * The selected contact with this id and type, or null when it is not selected.
     */
    protected ContactUtil findElvavoContact(long contactId, ContactType contactType) {
        return getContactUtil(contactId, contactType);
    }

    /**
     * Adds the contact, reached through the given jids, to the selection and ticks its row. A
     * contact already selected keeps its entry.
     */
    protected ContactUtil addContactsToSelection(long contactId, List<String> jids, ContactType contactType, WeakReference<CheckBox> checkBox) {
        ContactUtil contactUtil = getContactUtil(contactId, contactType);
        if (contactUtil == null) {
            contactUtil = new ContactUtil(contactId, jids, contactType, checkBox);
            selectedContacts.add(contactUtil);
        }
        final CheckBox cb = checkBox == null ? null : checkBox.get();
        if (cb != null) {
            cb.setChecked(true);
        }
        return contactUtil;
    }

    /**
     * Shows a contact that is already selected: its row is ticked and scrolled into view.
     */
    protected void showElvavoContact(long contactId, ContactType contactType) {
        ContactUtil contactUtil = getContactUtil(contactId, contactType);
        if (contactUtil != null && contactUtil.checkBox != null) {
            final CheckBox cb = contactUtil.checkBox.get();
            if (cb != null) {
                cb.setChecked(true);
            }
        }
        if (contactsAdapter != null && contactsListView != null) {
            for (int i = 0; i < contactsAdapter.getCount(); i++) {
                if (contactsAdapter.getItemId(i) == contactId) {
                    contactsListView.setSelection(i);
                    break;
                }
            }
        }
    }

    /**
     * Lets the user pick one of the users. With isChecked, item 0 is "select all" and the users
     * shift down one, which the listener must account for.
     */
    protected void showUserSelectionDialog(List<DBElvavoUser> users, DialogInterface.OnClickListener listener, boolean isChecked) {
        int index = isChecked ? 1 : 0;
        elvavoUserList = users;
        AlertDialog.Builder builder = ElvavoDialogFactory.createIconDialogBuilder(this, R.string.SELECT_ACTION, 0, 0);
        final String[] items = new String[users.size() + index];
        if (isChecked) {
            items[0] = getString(R.string.CONTACT_SELECT_ALL);
        }
        for (DBElvavoUser user : users) {
            items[index] = user.getPhone();
            index++;
        }
        builder.setItems(items, listener);
        builder.show();
    }

    /**
     * The selected tab is disabled so tapping it again does not reload.
     */
    protected void setTabSelected(View tab, boolean selected) {
        tab.setSelected(selected);
        tab.setEnabled(!selected);
    }
}
