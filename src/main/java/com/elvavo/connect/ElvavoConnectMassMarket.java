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
	/**
	 * return user signup complete status
	 */
	boolean isSignupComplete();
	
	/**
	 * Reports through ElvavoConnectInteractor.Callback, with RetrieveCarrierSettingsException as
	 * the error type, rather than an IQ callback.
	 */
	void retrieveCarrierSettings(String acccountNumber, boolean enabled, ElvavoConnectInteractor.Callback<M800CarrierSettings, RetrieveCarrierSettingsException> callback);

	int updateLocation(double latitude, double longitude, float accuracy, ElvavoIQCallback callback);

	int searchUser(MUSSFindSingleUserRequest.SearchAttributeType searchType, String phoneNumber, ElvavoIQCallback callback);

	int verifyUserIdentity(MUMSUserIdentity userId, ElvavoIQCallback callback);

	void setSessionExpiry(long accountExpiry);

	int requestValidation(MUMSUserIdentity userIdentity, String phoneNumber, String countryCode, ValidationType validationType, boolean forceResend, ElvavoIQCallback callback);

	int linkSocialAccount(String socialAccountId, SocialNetworkType socialAccountType, String photoUrl, long socialHandle, String email, ElvavoIQCallback callback);

	int loginWithSocialAccount(String socialAccountId, SocialNetworkType socialAccountType, String photoUrl, ElvavoIQCallback callback);

	/**
	 * No callback is taken, so the returned int is the only result.
	 */
	int changePassword(String oldPassword, String newPassword);

	int requestSignupCode(String phoneNumber, String password, ElvavoIQCallback callback);

	int verifySignupCode(String code, String pushToken, String pushAlert, ElvavoIQCallback callback);

	M800NativeAddressBookLoader getAddressBookLoader();

	int fetchAccountInfo(ElvavoIQCallback callback);

	/**
	 * Unlike unblockUser, this takes no callback, so only the int result reports.
	 */
	int blockUser(String jid);

	int unblockUser(String jid, ElvavoIQCallback callback);

	int changeNickname(String nickname, String countryCode, ElvavoIQCallback callback);

	String getCountryCode();

	int fetchContacts(ElvavoIQCallback callback);

	int reportUser(String jid, ElvavoIQCallback callback);

	int checkAvailability(String msisdn, ElvavoIQCallback callback);

	/**
	 * Returns its result directly instead of through a callback, so the caller waits for the sync.
	 */
	ContactSyncTask.ContactSyncResult syncContacts(boolean addressBookChanged);
	
	int updatePreferences(Collection<MUMSPreferenceAttribute> preferenceList, ElvavoIQCallback elvavoIQCallback);
	
	int setContactSyncEnabled(boolean enabled, ElvavoIQCallback callback);
	
	void setConfiguration(ElvavoConnectConfiguration configuration);
	
	/**
	 * Signup goes through HttpRequestManager.Callback rather than an IQ callback. Nothing is
	 * returned, so the outcome arrives only through the callback.
	 */
	void signupUser(MUMSUserIdentity userIdentity, String mobileNumber,
			String accountCountryCode, ValidationType validationCode,
			boolean showAvailable, String remarks,
			HttpRequestManager.Callback<MUMSUserSignupResponseV2> callback, boolean persistSettings);

	int earnCreditOfType(EarnCreditReason reason, ElvavoIQCallback callback);

	int createInvitationRequestForNumbers(String[] phoneNumbers, String countryCode, ElvavoIQCallback callback);
}
