/*
 * Shows a two-tab picker of app users and phone-book contacts and returns the chosen one to the
 * caller through setResult. With action 4 a tap returns the contact's details at once. Otherwise
 * the user picks an on-net or off-net call in a dialog, and a phone-book contact that is not an
 * app user returns its first number directly. Each tab's list is filled by a background query
 * whose result reaches that tab's adapter on the main thread, and both the search box and tab
 * switches rerun the query for the visible tab only. With action 3 a floating button opens a
 * keypad whose result comes back through onActivityResult.
 */
package com.elvavo.elvavo.ui.contacts;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.elvavo.Log;
import com.elvavo.database.DBElvavoUser;
import com.elvavo.database.DBElvavoUserView;
import com.elvavo.database.DBNativeContact;
import com.elvavo.database.ElvavoCursorFactory;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.dialog.ElvavoDialogFactory;
import com.elvavo.elvavo.main.BaseActivity;
import com.elvavo.elvavo.utils.ContactUtils;
import com.elvavo.elvavo.utils.NavigationHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class ContactSelectionActivity extends BaseActivity implements FragmentManager.OnBackStackChangedListener, View.OnClickListener {

    private static final String TAG = "ContactSelectionActivity";

    private ActionBar actionBar;
    private FragmentManager fragmentManager;
    private SearchView searchView;
    private MenuItem searchItem;

    private ViewPager viewPager;
    /**
     * The order of this array fixes tab positions. Pages, tab icons and the search dispatch in
     * onPageSelected and onQueryTextChange all index it, so position 0 is the app-user tab and
     * position 1 the phone-book tab.
     */
    private ContactType[] contactTypes = new ContactType[]{ContactType.ELVAVO, ContactType.NATIVE};
    private ElvavoContactSelectionAdapter elvavoAdapter;
    private NativeContactSelectionAdapter nativeAdapter;

    /**
     * Holds every running search so onDestroy can cancel them together.
     */
    private CompositeSubscription subscriptions;
    /**
     * Latest query for each tab. A new search first removes the old one from subscriptions, which
     * in RxJava 1 also unsubscribes it, so a slower older query cannot overwrite newer results.
     */
    private Subscription elvavoSearch;
    private Subscription nativeSearch;

    /**
     * Mode code read from the intent, 0 when absent. Action 3 shows the keypad button, and action
     * 4 makes a tap return contact details instead of asking for a call type.
     */
    private int action;
    /**
     * May be null. Holds jids or phone numbers that are hidden from the app-user list and refused
     * by finishWithNumber.
     */
    private List<String> excludedIds;

    @SuppressLint("RestrictedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_contact_selection);

        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.bar_icon_back);
        actionBar.setTitle(R.string.Contacts);

        fragmentManager = getSupportFragmentManager();
        fragmentManager.addOnBackStackChangedListener(this);

        action = getIntent().getIntExtra("extra_action", 0);
        excludedIds = getIntent().getStringArrayListExtra("extra_excluded_jids_or_phone_numbers");

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(this);

        // Only action 3 reveals the button, and launchFromFab also reacts only to 3.
        if (action == 3) {
            fab.setImageResource(R.drawable.nav_keypad);
            fab.setVisibility(View.VISIBLE);
        }

        ContactSelectionPagerAdapter pagerAdapter = new ContactSelectionPagerAdapter();

        // Each page view is built once here and kept by the pager adapter for the activity's
        // lifetime.
        for (ContactType type : contactTypes) {
            pagerAdapter.addPage(createPageView(type));
        }

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.setAdapter(pagerAdapter);
        // A search refreshes only one tab, so switching tabs reruns the current query for the
        // newly shown tab. Before the menu is created searchView is null, so the query passed is
        // null.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                String constraint = searchView != null ? searchView.getQuery().toString() : null;
                ContactType type = contactTypes[position];

                switch (type) {
                    case ELVAVO:
                        searchElvavoUsers(constraint);
                        break;
                    case NATIVE:
                        searchNativeContacts(constraint);
                        break;
                }
            }
        });

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);

        // Icons are set by position because setupWithViewPager creates one tab per page, in the
        // same order as contactTypes.
        for (int i = 0; i < contactTypes.length; i++) {
            ContactType type = contactTypes[i];

            switch (type) {
                case ELVAVO:
                    tabLayout.getTabAt(i).setIcon(R.drawable.tab_contacts_elvavo);
                    break;
                case NATIVE:
                    tabLayout.getTabAt(i).setIcon(R.drawable.tab_contacts_phonebook);
                    break;
            }
        }

        // Must exist before searchElvavoUsers below adds its subscription.
        subscriptions = new CompositeSubscription();

        // Only the app-user tab is loaded at start. The phone-book tab is first filled when its
        // page is selected or the query changes while it is shown.
        searchElvavoUsers(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        Log.debug(TAG, "onActivityResult requestCode: " + requestCode + " resultCode: " + resultCode + " data: " + data);

        // Results without an intent are ignored, and the picker stays open.
        if (data == null) {
            return;
        }

        switch (requestCode) {
            // Request code 100 is the keypad started by launchFromFab, and only RESULT_OK is
            // handled. A returned jid leads to the call-type dialog; otherwise the typed phone
            // number is returned as an off-net call.
            case 100: {
                switch (resultCode) {
                    case RESULT_OK:
                        String jid = data.getStringExtra("extra_jid");
                        String phoneNumber = data.getStringExtra("extra_phone_number");
                        Log.debug(TAG, "jid: " + jid + " phoneNumber: " + phoneNumber);

                        if (!TextUtils.isEmpty(jid)) {
                            showCallOptionsDialog(jid, phoneNumber);
                        } else {
                            finishWithNumber(phoneNumber, false);
                        }
                        break;
                }

                break;
            }
        }
    }

    /**
     * Inflates one list page and stores its adapter in the field the searches later fill. Both
     * adapters are single-select, so taps arrive as item-selected callbacks.
     */
    private View createPageView(ContactType type) {
        LayoutInflater inflater = getLayoutInflater();
        View page = inflater.inflate(R.layout.contacts_list_pager_item, null);
        RecyclerView list = (RecyclerView) page.findViewById(R.id.rv_contacts_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setHasFixedSize(true);

        switch (type) {
            case ELVAVO:
                elvavoAdapter = new ElvavoContactSelectionAdapter(false);
                elvavoAdapter.setOnItemSelectedListener(new ContactSelectionAdapter.OnItemSelectedListener<DBElvavoUserView>() {
                    @Override
                    public void onItemSelected(DBElvavoUserView item) {
                        onElvavoUserSelected(item);
                    }
                });
                list.setAdapter(elvavoAdapter);
                break;
            case NATIVE:
                nativeAdapter = new NativeContactSelectionAdapter(false);
                nativeAdapter.setOnItemSelectedListener(new ContactSelectionAdapter.OnItemSelectedListener<DBNativeContact>() {
                    @Override
                    public void onItemSelected(DBNativeContact item) {
                        onNativeContactSelected(item);
                    }
                });
                list.setAdapter(nativeAdapter);
                break;
        }

        return page;
    }

    private void onElvavoUserSelected(final DBElvavoUserView item) {
        hideKeyboard();

        // Outside action 4 the user chooses the call type. In action 4 a missing phone falls back
        // to the part of the jid before '@', so a jid of the form number@domain yields number.
        if (action != 4) {
            showCallOptionsDialog(item.getJid(), item.getPhone());
        } else {
            String phoneNumber = item.getPhone();

            if (TextUtils.isEmpty(phoneNumber)) {
                String jid = item.getJid();
                phoneNumber = jid.substring(0, jid.indexOf("@"));
            }

            returnContact(item.getJid(), String.valueOf(item.getContactId()), phoneNumber, item.getDisplayName());
        }
    }

    private void onNativeContactSelected(final DBNativeContact item) {
        hideKeyboard();

        // In action 4 the first non-empty number key the map yields is returned with the contact's
        // name and no jid or id. If none is found nothing happens and the picker stays open.
        if (action != 4) {
            addNativeContactUsers(item);
        } else {
            Map<String, String> phones = ContactUtils.getContactPhoneLabels(item.getContactId());

            for (String number : phones.keySet()) {
                if (!TextUtils.isEmpty(number)) {
                    returnContact(null, null, number, item.getDisplayName());
                    return;
                }
            }
        }
    }

    private void addNativeContactUsers(DBNativeContact contact) {
        // App users linked to this phone-book contact get the call-type dialog for each linked
        // user that has both a jid and a phone. Other contacts return their first non-empty number
        // as an off-net call.
        if (contact.isElvavoUser()) {
            List<DBElvavoUser> users = ManagedObjectFactory.ElvavoUser.listElvavoUsers(contact.getContactId(), null, null);

            for (DBElvavoUser user : users) {
                if (TextUtils.isEmpty(user.getJid()) || TextUtils.isEmpty(user.getPhone())) {
                    continue;
                }
                showCallOptionsDialog(user.getJid(), user.getPhone());
            }
        } else {
            Map<String, String> phones = ContactUtils.getContactPhoneLabels(contact.getContactId());

            // finishWithNumber runs only for the first non-empty number.
            for (String number : phones.keySet()) {
                if (!TextUtils.isEmpty(number)) {
                    finishWithNumber(number, false);
                    return;
                }
            }
        }
    }

    /**
     * Result for action 4, under the keys jid, contact_id, phone and name. For phone-book picks,
     * jid and contact_id are null.
     */
    private void returnContact(String jid, String id, String phoneNumber, String contactName) {
        Intent data = new Intent();
        data.putExtra("jid", jid);
        data.putExtra("contact_id", id);
        data.putExtra("phone", phoneNumber);
        data.putExtra("name", contactName);
        setResult(RESULT_OK, data);
        finish();
    }

    private void hideKeyboard() {
        // Hide keyboard
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Skipped while finishing or when no view has focus, because the window token comes from
        // the focused view.
        if (!isFinishing() && getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    private void searchElvavoUsers(final String query) {
        if (elvavoSearch != null) {
            subscriptions.remove(elvavoSearch);
        }
        // The query and cursor reading run on the io scheduler, and the list is delivered on the
        // main thread, where the adapter may be touched. The finally block closes the cursor even
        // if loading a row throws.
        Subscription subscription = Observable.fromCallable(new Callable<List<DBElvavoUserView>>() {
            @Override
            public List<DBElvavoUserView> call() throws Exception {
                List<DBElvavoUserView> users = new ArrayList<DBElvavoUserView>();

                Cursor cursor = ElvavoCursorFactory.queryElvavoUsers(null, null,
                        ElvavoCursorFactory.SearchNameType.displayName, query, null,
                        null, null);

                try {
                    while (cursor.moveToNext()) {
                        DBElvavoUserView user = ManagedObjectFactory.newElvavoUserView();
                        user.loadFromCursor(cursor);

                        // Users whose jid is in excludedIds are dropped here, so they never appear
                        // in the list.
                        if (excludedIds == null || !excludedIds.contains(user.getJid())) {
                            users.add(user);
                        }
                    }
                } finally {
                    cursor.close();
                }

                return users;
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<DBElvavoUserView>>() {
                    @Override
                    public void call(List<DBElvavoUserView> users) {
                        elvavoAdapter.setItems(users);
                    }
                });

        elvavoSearch = subscription;
        subscriptions.add(subscription);
    }

    private void searchNativeContacts(final String query) {
        if (nativeSearch != null) {
            subscriptions.remove(nativeSearch);
        }
        Subscription subscription = Observable.fromCallable(new Callable<List<DBNativeContact>>() {
            @Override
            public List<DBNativeContact> call() throws Exception {
                List<DBNativeContact> contacts = new ArrayList<DBNativeContact>();

                String selection = null;
                String[] selectionArgs = null;

                // A null query applies no filter and lists every phone-book contact. Otherwise the
                // text is matched anywhere in the display name; for example, "an" becomes the
                // argument "%an%" for the like clause.
                if (query != null) {
                    selection = "displayName like ?";
                    selectionArgs = new String[]{"%" + query + "%"};
                }

                Cursor cursor = ElvavoCursorFactory.queryNativeContacts(null, null, selection, selectionArgs);

                try {
                    while (cursor.moveToNext()) {
                        DBNativeContact contact = ManagedObjectFactory.newNativeContact();
                        contact.loadFromCursor(cursor);
                        contacts.add(contact);
                    }
                } finally {
                    cursor.close();
                }

                return contacts;
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<DBNativeContact>>() {
                    @Override
                    public void call(List<DBNativeContact> items) {
                        nativeAdapter.setItems(items);
                    }
                });

        nativeSearch = subscription;
        subscriptions.add(subscription);
    }

    private void showCallOptionsDialog(final String jid, final String phoneNumber) {
        // Item positions map to the switch below: 0 returns the jid as an on-net call, 1 returns a
        // number as an off-net call, and 2 matches no case and only closes the dialog.
        String labels[] = {getString(R.string.ss_free_call), getString(R.string.offnet_name), getString(R.string.CANCEL)};
        AlertDialog.Builder builder = ElvavoDialogFactory.createIconDialogBuilder(this, R.string.SELECT_ACTION, 0, 0);

        // When the factory returns no builder, no dialog is shown and the selection has no effect.
        if (builder != null) {
            builder.setItems(labels, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            finishWithNumber(jid, true);
                            break;
                        case 1:
                            // The off-net value is the known phone number, or else the jid's part
                            // before '@'.
                            String phoneNum = (phoneNumber != null) ? phoneNumber : jid.substring(0, jid.indexOf("@"));
                            finishWithNumber(phoneNum, false);
                            break;
                    }
                }
            });
            builder.show();
        }
    }

    private void finishWithNumber(String value, boolean isOnnetCall) {

        // A value already in excludedIds shows a message dialog and keeps the picker open.
        // Otherwise the value and its on-net flag are returned and the activity finishes.
        if (excludedIds != null && excludedIds.contains(value)) {
            ElvavoDialogFactory.createTextDialogBuilder(this,
                    "",
                    getString(R.string.call_user_already_connected))
                    .show();
        } else {
            Intent data = new Intent();
            data.putExtra("extra_jid_or_phone_number", value);
            data.putExtra("extra_is_onnet_call", isOnnetCall);
            setResult(RESULT_OK, data);
            finish();
        }
    }

    private void launchFromFab() {
        // Action 3 opens the keypad for a result with request code 100, which onActivityResult
        // handles.
        switch (action) {
            case 3:
                NavigationHelper.startKeypadForResult(this, 100);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fab:
                launchFromFab();
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        searchView = new SearchView(this);
        // Submitting does nothing extra. Each text change reruns the search for the current tab
        // only; the other tab catches up when it is selected.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return true;
            }

            @Override
            public boolean onQueryTextChange(String constraint) {
                if (viewPager != null) {
                    ContactType type = contactTypes[viewPager.getCurrentItem()];

                    switch (type) {
                        case ELVAVO:
                            searchElvavoUsers(constraint);
                            break;
                        case NATIVE:
                            searchNativeContacts(constraint);
                            break;
                    }
                }

                return true;
            }
        });

        // A collapsible action view whose visibility is recomputed in onPrepareOptionsMenu.
        searchItem = menu.add(R.string.ss_placeholder_search);
        searchItem.setIcon(R.drawable.bar_icon_search);
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        searchItem.setActionView(searchView);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Search is hidden while any fragment is on the back stack. onBackStackChanged invalidates
        // the menu, so this runs again after every change.
        searchItem.setVisible(fragmentManager.getBackStackEntryCount() == 0);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackStackChanged() {
        // A non-empty back stack shows the keypad title, and an empty one the contacts title.
        int title = fragmentManager.getBackStackEntryCount() > 0 ? R.string.calling_keypad : R.string.Contacts;
        actionBar.setTitle(title);
        actionBar.setHomeAsUpIndicator(R.drawable.bar_icon_back);

        invalidateOptionsMenu();
    }

    @Override
    protected void onDestroy() {
        // Cancels every pending search so that no result reaches an adapter after the activity is
        // gone.
        fragmentManager.removeOnBackStackChangedListener(this);
        subscriptions.unsubscribe();
        super.onDestroy();
    }

}
