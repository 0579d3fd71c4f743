/*
 * Keeps the server's copy of this device's push token in step with the token stored locally.
 * checkAndUpdateGCMToken compares the token last uploaded, read from the database, with the stored
 * registration id, which is treated as missing after an app version change. When the two differ, a
 * background thread registers with GCM if needed, saves the token and version in PrefStore, then
 * uploads it. Without Play services, a previously uploaded token is replaced by uploading null.
 * Uploads retry every 5 seconds while there is no connection or the request cannot be sent.
 */
package com.elvavo.elvavo.push;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.common.base.Strings;
import com.elvavo.Log;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.connect.IElvavoConnect;
import com.elvavo.connect.ElvavoConnectMassMarket;
import com.elvavo.connect.object.ElvavoIQCallback;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.elvavo.utils.PrefStore;
import com.elvavo.type.ElvavoError;

public class ElvavoPushService {
	private static final String DEBUG_TAG = ElvavoPushService.class.getSimpleName();
	private final Context mContext;
	/**
	 * Number of 5-second waits taken so far. It is only ever incremented, so it is shared by every
	 * upload from this instance, and across the instance's whole life at most five waits happen.
	 */
	private int mTriedUploadTime = 0;

	public ElvavoPushService(Context appContext) {
		mContext = appContext;
	}

	public void checkAndUpdateGCMToken() {
		if (!hasGooglePlayServices(mContext)) {
			Log.w("This device has no Google Play service!");

			String uploadedToken = ElvavoDatabase.System.gcmPushToken.getString();
			// A null upload is sent only when a token was uploaded earlier, so devices that never
			// had a token send nothing.
			if (!Strings.isNullOrEmpty(uploadedToken)) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						uploadGCMToken(null);
					}
				}).start();
			}
		}
		else {
			String uploadedToken = ElvavoDatabase.System.gcmPushToken.getString();
			final String currentGCMToken = getRegistrationId(mContext);

			Log.d(DEBUG_TAG, "updateToken, uploadedToken=" + uploadedToken + ", currentGCMToken=" + currentGCMToken);

			// A null current token means none is stored or the app version changed, and it always
			// leads to re-registration below.
			if (uploadedToken != null && currentGCMToken != null && currentGCMToken.equals(uploadedToken)) {
				Log.d("No need to update GCM push token.");
				return;
			}

			new Thread(new Runnable() {
				@Override
				public void run() {
					updateAndUploadGCMToken(currentGCMToken);
				}
			}).start();
		}
	}

	private void updateAndUploadGCMToken(String currentGCMToken) {
		Log.d(DEBUG_TAG, "updateAndUploadGCMToken, token=" + currentGCMToken);
		// For example, after an app update getRegistrationId returns null, so a fresh token is
		// requested from GCM here.
		if (TextUtils.isEmpty(currentGCMToken)) {
			String senderId = UploadPushTokenTask.getSenderId(mContext);

			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(mContext);
			try {
				currentGCMToken = gcm.register(senderId);
			}
			catch (Exception e) {
				Log.e(DEBUG_TAG, "An Exception occur during initial the push token!", e);
			}

			// The version is saved only when registration succeeds. A failed attempt still stores
			// and uploads an empty token.
			if (currentGCMToken == null) {
				Log.e("Cannot get GCM push token!");
				currentGCMToken = "";
			}
			else {
				PrefStore.putInt("pushTokenVersion", getAppVersion(ApplicationClass.getInstance()));
			}
			PrefStore.putString("pushToken", currentGCMToken);
		}
		uploadGCMToken(currentGCMToken);
	}

	private void uploadGCMToken(String gcmToken) {
		Log.d(DEBUG_TAG, "uploadGCMToken, token=" + gcmToken);
		ApplicationClass phoneApp = ApplicationClass.getInstance();
		if (phoneApp != null) {
			// Each pass makes one attempt. errorCode starts as NOT_CONNECTED_SERVER, so a missing
			// or disconnected connection counts as a failure and leads to a wait.
			while (true) {
				int errorCode = ElvavoError.NOT_CONNECTED_SERVER.getCode();
				IElvavoConnect maaiiconnect = phoneApp.getConnection();
				if (maaiiconnect != null && maaiiconnect.isConnected()) {
					Log.d(DEBUG_TAG, "maaiiconnect is connected, updatePushToken, user=" + ElvavoDatabase.User.getCurrentUser());
					ElvavoConnectMassMarket connectMassMarket = maaiiconnect.getAsMassMarket();
					if (connectMassMarket == null) {
						Log.wtf("ElvavoConnect is not a ElvavoConnectMassMarket!");
						return;
					}

					ElvavoIQCallback iqCallback = new ElvavoIQCallback() {
						@Override
						public void onIQResultForId(String packetId, ElvavoIQ elvavoIQ) {
							Log.d(DEBUG_TAG, "update token complete");
						}

						@Override
						public void onIQError(ElvavoIQ elvavoIQ) {
							if (elvavoIQ != null) {
								int serverCode = elvavoIQ.getPacketError().getElvavoError().getCode();
								String xmppCode = elvavoIQ.getPacketError().getCondition();
								Log.e(DEBUG_TAG, "update token error, serverCode=" + serverCode + ", xmppCode=" + xmppCode);
							}
							else {
								Log.e(DEBUG_TAG, "update token error!!!");
							}
						}
					};

					// The returned code only reports whether the request was sent. The server's
					// answer reaches the callback above, which just logs it.
					errorCode = connectMassMarket.updatePushToken(gcmToken, "GCM", iqCallback);
				}

				if (errorCode == ElvavoError.NO_ERROR.getCode()) {
					Log.d("Requested GCM token update");
					return;
				}

				try {
					// Starting from 0, five failed passes each wait 5 seconds as the counter goes
					// from 1 to 5, and the sixth failure gives up after about 25 seconds in all.
					if (mTriedUploadTime < 5) {
						Log.e("Wait for 5 sec to upload GCM push token again : " + (++mTriedUploadTime));
						Thread.sleep(5000L);
					}
					else {
						Log.e("Cannot updated GCM token with server!!!");
						return;
					}
				}
				catch (InterruptedException e) {
					Log.d("Update token interrupted!!!");
					return;
				}
			}
		}
		else {
			Log.wtf("How come Application Class is null!");
		}
	}

	/**
	 * Gets the stored push token used to receive messages.
	 *
	 * @return
	 *   Stored push token, or null if it was registered under a different app version.
	 *
	 */
	private static String getRegistrationId(Context context) {
			String registrationId = PrefStore.getString("pushToken", null);

		if (Strings.isNullOrEmpty(registrationId)) {
			Log.w("GCM registration ID is not found.");
		}
		// The default 0 makes a token that never had its version saved count as stale whenever the
		// installed version code is not 0.
		int registeredVersion = PrefStore.getInt("pushTokenVersion", 0);
		int currentVersion = getAppVersion( context );
		if (registeredVersion != currentVersion) {
			Log.w("App version changed. " + registeredVersion + " to " + currentVersion);
			registrationId = null;
		}
		return registrationId;
	}

	/**
	 * Get app version code from the package information.
	 * 
	 * @return The currently installed version code
	 * @throws RuntimeException when package name cannot be found.
	 */
	private static int getAppVersion( Context context ) {
		try {
			// Flags of 0 ask for no extra package details, because only versionCode is read.
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * Determines whether Google Play services is available on the device.
	 */
	private static boolean hasGooglePlayServices(Context context)
	{
		// Any result other than SUCCESS, including a version update being required, is treated as
		// no Play services.
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		if (resultCode != ConnectionResult.SUCCESS) {
			Log.w("This device is not supported GooglePlayServices.");
			return false;
		}

		return true;
	}
}
