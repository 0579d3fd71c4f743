/*
 * Declares the account-level operations of a mass-market connection: contact sync, user search,
 * identities, social tokens, devices, recommendations, preferences, credits and invitations. It is
 * reached through IElvavoConnect.getAsMassMarket, which returns null for connections that are not
 * mass-market. Calls that do not follow the int-plus-IQ-callback pattern include
 * retrieveCarrierSettings, signupUser, which reports through HttpRequestManager.Callback,
 * subscribe and unsubscribe, which take no callback, and syncContacts, which returns its result
 * directly.
 */
package com.elvavo.connect;

import com.m800.sdk.user.contact.M800NativeAddressBookLoader;
import com.elvavo.account.ContactSyncTask;
import com.elvavo.connect.carriersettings.M800CarrierSettings;
import com.elvavo.connect.carriersettings.RetrieveCarrierSettingsException;
import com.elvavo.connect.impl.ElvavoConnectConfiguration;
import com.elvavo.connect.object.ElvavoIQCallback;
import com.elvavo.management.messages.MUSSFindSingleUserRequest;
import com.elvavo.management.messages.dto.EarnCreditReason;
import com.elvavo.management.messages.dto.MUMSPreferenceAttribute;
import com.elvavo.management.messages.enums.SocialNetworkType;
import com.elvavo.management.messages.enums.ValidationType;
import com.elvavo.management.messages.v2.MUMSUserIdentity;
import com.elvavo.management.messages.v2.MUMSUserSignupResponseV2;

import java.util.Collection;

/**
 * Adds signup, account, contact and social calls on top of IElvavoConnect. Most calls return an int
 * and report their result through a ElvavoIQCallback.
 */
public interface ElvavoConnectMassMarket extends IElvavoConnect {
	boolean isContactSyncRunning();
	
	/**
	 * Reports through ElvavoConnectInteractor.Callback, with RetrieveCarrierSettingsException as
	 * the error type, rather than an IQ callback.
	 */
	void retrieveCarrierSettings(String carrierAlias, boolean useCache, ElvavoConnectInteractor.Callback<M800CarrierSettings, RetrieveCarrierSettingsException> callback);

	int findUsersByLocation(double currentLatitude, double currentLongitude, float radius, ElvavoIQCallback callback);

	int searchUser(MUSSFindSingleUserRequest.SearchAttributeType searchAttributeType, String searchKey, ElvavoIQCallback callback);

	int removeUserIdentity(MUMSUserIdentity userIdentity, ElvavoIQCallback callback);

	/**
	 * Takes the minimum interval between contact syncs in milliseconds.
	 */
	void setMinContactSyncInterval(long milliseconds);

	/**
	 * The validation request id, code and type go with the identity being added, in the same way
	 * as in signupUser.
	 */
	int addUserIdentity(MUMSUserIdentity userIdentity, String validationRequestId, String validationCode, ValidationType validationType, boolean isNonVerifiedMode, ElvavoIQCallback callback);

	int updateSocialAuthorizationToken(String username, SocialNetworkType socialNetworkType, String socialId, long expirationTimestamp, String authorizationToken, ElvavoIQCallback callback);

	int deactivateSocialAccount(String username, SocialNetworkType socialNetworkType, String socialId, ElvavoIQCallback callback);

	/**
	 * Like unsubscribe, takes no callback, so the int return is all the caller gets.
	 */
	int subscribe(String userJidTo, String note);

	int updatePushToken(String token, String pushType, ElvavoIQCallback callback);

	int reportUser(String targetUsername, String targetCarrierName, String reportReason, ElvavoIQCallback callback);

	M800NativeAddressBookLoader getAddressBookLoader();

	int fetchActiveDevices(ElvavoIQCallback callback);

	/**
	 * Takes no callback, so only the int result reports.
	 */
	int unsubscribe(String contactJid);

	int validateQrCode(String validationCode, ElvavoIQCallback callback);

	int removeRecommendation(String targetUsername, String targetCarrierName, ElvavoIQCallback callback);

	String getDeviceId();

	int fetchRecommendations(ElvavoIQCallback callback);

	int deactivateDevice(String targetDeviceId, ElvavoIQCallback callback);

	int deactivateUser(String username, ElvavoIQCallback callback);

	/**
	 * The sync result is returned to the caller rather than passed to a callback.
	 */
	ContactSyncTask.ContactSyncResult syncContacts(boolean fullSync);
	
	int updatePreferences(Collection<MUMSPreferenceAttribute> preferenceList, ElvavoIQCallback elvavoIQCallback);
	
	int deactivateAllDevices(boolean enabled, ElvavoIQCallback callback);
	
	void setConfiguration(ElvavoConnectConfiguration configuration);
	
	/**
	 * Unlike the IQ calls, reports through HttpRequestManager.Callback, whose onError carries a
	 * long code and an MUMSHttpErrorResponse; the method itself returns nothing.
	 */
	void signupUser(MUMSUserIdentity userIdentity, String validationRequestId,
			String validationCode, ValidationType validationType,
			boolean isNonVerifiedMode, String language,
			HttpRequestManager.Callback<MUMSUserSignupResponseV2> callback, boolean isRestoring);

	int earnCreditOfType(EarnCreditReason reason, ElvavoIQCallback callback);

	int createInvitationRequestForNumbers(String[] phoneNumbers, String countryCode, ElvavoIQCallback callback);
}
