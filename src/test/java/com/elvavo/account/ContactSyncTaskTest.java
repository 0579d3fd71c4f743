/*
 * Runs the contact sync end to end. PhoneBook is registered under the contacts authority and
 * serves two phone entries. The test signs up, connects, and polls until the sync shows up both in
 * the local native-contact table and in the user's address book on the server. Only the entry
 * whose number belongs to a registered user is flagged as a user and linked by contact id to that
 * user's local record. PlatformServer is started before each test and stopped after it.
 */
package com.elvavo.account;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.elvavo.database.DBElvavoUser;
import com.elvavo.database.DBNativeContact;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.elvavo.main.MainTestSupport;
import com.m800.sdk.common.M800ManagementImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import platform.PlatformServer;
import platform.State;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Address-book sync: the phone book goes to the server, which marks the contacts that are users and makes them friends tied to their phone-book entry. */
@RunWith(RobolectricTestRunner.class)
public class ContactSyncTaskTest {

	@Before
	public void startPlatform() throws Exception {
		PlatformServer.start();
	}

	@After
	public void stopPlatform() {
		PlatformServer.stop();
	}

	@Test
	public void syncMarksTheContactsThatAreUsers() throws Exception {
		// Without the read-contacts grant, the sync would have no phone book to read.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
		// Registers PhoneBook under ContactsContract.AUTHORITY, so the app's contact queries reach
		// its fixed rows.
		Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
		// The other user exists on the server before sign-up, so PhoneBook's first number is
		// already a registered user when the sync asks.
		String friend = PlatformServer.state().bareJid(MainTestSupport.otherUser("+85291230072"));

		State.User me = MainTestSupport.signUp("+85291230071");
		// a number the account's address book holds from the user's earlier phone: the full sync
		// after this sign-up replaces it with this phone's book
		me.addressBook.add("85291230099");
		// Connecting comes after the stale entry is added, and the results below are only polled
		// for after it.
		M800ManagementImpl.getInstance().connect();

		// Contact id 1 is PhoneBook's Sync Friend row, and polling until it is flagged waits out
		// the sync.
		MainTestSupport.waitFor(() -> {
			DBNativeContact user = ManagedObjectFactory.NativeContact.getNativeContact(1);
			return user != null && user.isElvavoUser();
		});
		// Once row 1 is flagged, row 2, whose number no server user has, must be stored but not
		// flagged.
		DBNativeContact stranger = ManagedObjectFactory.NativeContact.getNativeContact(2);
		assertTrue(stranger != null && !stranger.isElvavoUser());
		// The server's address book keeps numbers without the plus sign or spaces, so +852 9123
		// 0072 is stored as 85291230072.
		assertTrue(me.addressBook.contains("85291230072"));
		assertFalse(me.addressBook.contains("85291230099"));
		// The friend's local user record gets its link to phone-book contact 1 separately, so it
		// needs its own wait.
		MainTestSupport.waitFor(() -> {
			DBElvavoUser user = ManagedObjectFactory.ElvavoUser.findElvavoUserByJid(friend);
			return user != null && user.getContactId() == 1;
		});
	}

	/** The phone's contacts: one friend who uses the app and one who does not. */
	public static final class PhoneBook extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// Every query gets the same column set, and account_type and data3 are left null in
			// both rows.
			MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "contact_id", "mimetype", "display_name", "data1", "version", "account_type", "data2", "data3"});
			// Only URIs under Data.CONTENT_URI get rows; any other query returns an empty cursor
			// with these columns.
			if (uri.toString().startsWith(ContactsContract.Data.CONTENT_URI.toString())) {
				// a profile asks for one contact's numbers by contact_id
				String only = "contact_id=?".equals(selection) ? selectionArgs[0] : null;
				// Without a contact_id filter both rows are returned; with one, only the match is,
				// e.g. args ["2"] return just Not A User.
				if (only == null || only.equals("1")) {
					cursor.addRow(new Object[]{11, 1, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "Sync Friend", "+852 9123 0072", 1, null, 2, null});
				}
				if (only == null || only.equals("2")) {
					cursor.addRow(new Object[]{12, 2, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "Not A User", "+852 9123 0079", 1, null, 2, null});
				}
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		/**
		 * The provider only serves reads; insert, delete and update do nothing and return null or
		 * zero.
		 */
		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}
}
