/*
 * Binds the contact sync adapter to the system and manages the accounts it syncs. onCreate builds
 * one ContactSyncAdapter per service instance, and onBind hands its binder to the system. The
 * static helpers either add an account named by the user's phone number under the app's account
 * type, or remove every account of that type.
 */
package com.elvavo.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.google.common.base.Strings;
import com.elvavo.Log;
import com.elvavo.database.ElvavoDatabase;

import proguard.annotation.KeepPublicClassMembers;

// A service that hands the contact sync adapter to the system.
@KeepPublicClassMembers
public class SyncService extends Service {

	private static final String DEBUG_TAG = SyncService.class.getSimpleName();

	// Storage for an instance of the ContactSyncAdapter
	private ContactSyncAdapter mSyncAdapter = null;
	/**
	 * Guards the lazy creation of mSyncAdapter so it is built only once per service instance.
	 */
	private final Object mCreatorLock = new Object();

	// Instantiate the sync adapter object.
	@Override
	public void onCreate() {

		Log.d(
			DEBUG_TAG,
			"onCreate"
		);

		synchronized (mCreatorLock) {
			if (mSyncAdapter == null) {
				mSyncAdapter = new ContactSyncAdapter(getApplicationContext(), true);
			}
		}
	}

	/*
	 * Return an object that allows the system to invoke
	 * the sync adapter.
	 */
	@Override
	public IBinder onBind(Intent intent) {

		String action = intent.getAction();
		Log.d(
			DEBUG_TAG,
			"onBind " + action
		);

		// mSyncAdapter is set in onCreate, which the system calls before onBind.
		return mSyncAdapter.getSyncAdapterBinder();
	}

	public static boolean createContactSyncAccount (Context context) {

		// The current user name serves as the phone number and account name. If it is null or
		// empty, no account is created and false is returned.
		String userPhoneNumber = ElvavoDatabase.User.getCurrentUserName();
		boolean success;

		if (Strings.isNullOrEmpty(userPhoneNumber)) {
			Log.w("createContactSyncAccount : User is not signed up yet.");
			success = false;
		} else {
			success = createContactSyncAccount(context, userPhoneNumber);
		}

		return success;
	}

	public static synchronized boolean createContactSyncAccount (Context context, String userPhoneNumber) {

		Log.d(
			"createContactSyncAccount : " + userPhoneNumber
		);

		boolean success = false;

		Account newAccount = new Account(
			userPhoneNumber,
			Authenticator.getAccountType(context)
		);

		AccountManager accountManager = (AccountManager) context.getSystemService(
				Context.ACCOUNT_SERVICE
		);

		try {
			// The account is added with no password and no extras. addAccountExplicitly returns
			// false when the account already exists, so success is true only for a newly created
			// account; an exception also yields false.
			if (accountManager.addAccountExplicitly(newAccount, null, null)) {
				success = true;
				Log.d("Created ContactSyncAccount");
			} else {
				Log.d("ContactSyncAccount already existed.");
			}
		} catch (Exception e) {
			Log.e("Error on creating ContactSyncAccount!!!", e);
		}
		return success;
	}

	public static synchronized void deleteAllSyncAccount (Context context)
	{
		Log.d(
			"deleteAllSyncAccount"
		);

		AccountManager accountManager = (AccountManager) context.getSystemService(
			Context.ACCOUNT_SERVICE
		);

		final Account availableAccounts[] = accountManager.getAccountsByType(
			Authenticator.getAccountType(context)
		);

		if (availableAccounts == null) {
			Log.e("deleteAllSyncAccount failed to get account manager!!!");
		} else {
			for (final Account account : availableAccounts) {
				// Removal is requested without a callback or handler, so the method returns
				// without waiting for the accounts to be gone.
				accountManager.removeAccount(account, null, null);
			}
		}
	}
}
