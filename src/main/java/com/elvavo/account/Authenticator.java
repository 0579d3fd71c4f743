/*
 * Exposes the app's account authenticator to the system through a bound service: onCreate builds
 * one authenticator, and onBind hands its binder to every caller. The authenticator allows at most
 * one account of the app's own type. Adding an account launches the app and passes it the caller's
 * response. Property, credential and token requests get an unsupported-operation error bundle, and
 * a feature check succeeds only when no features are asked for.
 */
package com.elvavo.account;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.elvavo.Log;

// A service that hands the account authenticator behind the contact sync account to the system.
public class Authenticator extends Service {

	private static final String DEBUG_TAG = Authenticator.class.getSimpleName();

	/**
	 * Null until onCreate runs; every later bind returns the binder of this one instance.
	 */
	private AccountAuthenticator mAuthenticator;

	/**
	 * The sync account type, the same as android:accountType in xml/authenticator and
	 * xml/syncadapter.
	 */
	public static String getAccountType(Context context) {
		// The type is read from the context on each call, and addAccount uses it to count the
		// accounts that already exist.
		return context.getPackageName();
	}

	@Override
	public void onCreate() {
		Log.d(DEBUG_TAG, "onCreate");
		// The service itself is the authenticator's context, so its AccountManager and
		// PackageManager lookups go through this service.
		mAuthenticator = new AccountAuthenticator(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.d(DEBUG_TAG, "onBind " + intent.getAction());
		// The binder the system talks to; calls on it arrive in the AccountAuthenticator methods
		// below.
		return mAuthenticator.getIBinder();
	}

	/**
	 * The account is created by the app itself once the user is signed up (SyncService), so
	 * adding one from the system settings opens the app, which answers the response when the
	 * verification completes. The account has no password and no auth tokens.
	 */
	private static class AccountAuthenticator extends AbstractAccountAuthenticator {

		private final Context mContext;

		AccountAuthenticator(Context context) {
			super(context);
			mContext = context;
		}

		@Override
		public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
								 String[] requiredFeatures, Bundle options) {
			AccountManager accountManager = AccountManager.get(mContext);
			// A second add is refused: with one account already present, the bundle carries
			// ERROR_CODE_UNSUPPORTED_OPERATION and no intent is started.
			if (accountManager.getAccountsByType(getAccountType(mContext)).length > 0) {
				return errorBundle(AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION, "Only one account is supported");
			}

			// getLaunchIntentForPackage gives null when the package has no launcher activity, and
			// that case becomes an error bundle instead of a NullPointerException.
			Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
			if (intent == null) {
				return errorBundle(AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION, "No launch activity");
			}
			// The caller's response rides on the launch intent, so whatever handles the intent can
			// answer it under this extra key once it has a result.
			intent.putExtra("com.elvavo.elvavo.ACCOUNT_AUTHENTICATION_RESPONSE", response);

			Bundle result = new Bundle();
			// With KEY_INTENT set, the AccountManager starts the intent rather than treating the
			// bundle as a finished account.
			result.putParcelable(AccountManager.KEY_INTENT, intent);
			return result;
		}

		@Override
		public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
			return errorBundle(AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION, "No properties to edit");
		}

		@Override
		public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
			return errorBundle(AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION, "The account has no credentials");
		}

		@Override
		public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
								   Bundle options) {
			return errorBundle(AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION, "The account has no auth tokens");
		}

		@Override
		public String getAuthTokenLabel(String authTokenType) {
			// The token type is returned as its own label.
			return authTokenType;
		}

		@Override
		public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
										Bundle options) {
			return errorBundle(AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION, "The account has no credentials");
		}

		@Override
		public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
			Bundle result = new Bundle();
			// True only when nothing is asked: null or an empty array gives true, and any feature,
			// e.g. {"x"}, gives false.
			result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, features == null || features.length == 0);
			return result;
		}

		/**
		 * Failure bundle under KEY_ERROR_CODE and KEY_ERROR_MESSAGE, the keys the AccountManager
		 * reads as an error.
		 */
		private static Bundle errorBundle(int code, String message) {
			Bundle result = new Bundle();
			result.putInt(AccountManager.KEY_ERROR_CODE, code);
			result.putString(AccountManager.KEY_ERROR_MESSAGE, message);
			return result;
		}
	}
}
