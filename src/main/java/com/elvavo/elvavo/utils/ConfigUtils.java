/*
 * Gives the rest of the app one static place to read build-time feature flags, limits and lists,
 * most of them pulled from the application context's resources on every call, so nothing is cached
 * except the menu item lists. Menu item lists are the exception: loadMenuItems fills them once
 * from two resource arrays, and isMenuItemAvailable and isStoreMenuItemEnabled query that cache.
 * applyAppConfig copies the two currency settings into the database so code reading the database
 * sees the same values. A few flags come from elsewhere: DebugUtils for the debug switches,
 * DeviceInfoUtil for the CPU check that gates Maaiime, and the asset listing for the call
 * certificate mode.
 */
package com.elvavo.elvavo.utils;

import android.content.res.Resources;

import com.elvavo.database.ElvavoDatabase;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.debug.DebugUtils;
import com.elvavo.elvavo.im.ui.sharepanel.SharePanelType;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.main.MainActivity.ElvavoMenuItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ConfigUtils {

	/**
	 * Union of the slide and bottom menu entries; loadMenuItems fills it once, and its emptiness
	 * doubles as the "not loaded yet" marker, so it must never be cleared or wrapped read-only.
	 */
	private static List<ElvavoMenuItem> allMenuItems = new ArrayList<MainActivity.ElvavoMenuItem>();
	/**
	 * Holds the slide menu entries in resource order; after the first load this field points at a
	 * read-only view instead of the mutable list.
	 */
	private static List<ElvavoMenuItem> slideMenuItems = new ArrayList<MainActivity.ElvavoMenuItem>();
	private static List<ElvavoMenuItem> bottomMenuItems = new ArrayList<MainActivity.ElvavoMenuItem>();

	/**
	 * Copies the two currency resource values into ElvavoDatabase.AppConfig. Code that reads the
	 * database instead of resources sees only what was stored by the last call.
	 */
	public static void applyAppConfig(){
		// Both values go through the public getters below, so the stored values equal what
		// isCentsCurrencyFormatEnabled and getCurrencyPrecision return at the moment of the call.
		ElvavoDatabase.AppConfig.allowCentsCurrencyFormat.setBoolean(isCentsCurrencyFormatEnabled());
		ElvavoDatabase.AppConfig.currencyPrecision.setInt(getCurrencyPrecision());
	}
	
	public static boolean isMenuItemAvailable(ElvavoMenuItem item) {
		// A null item answers false before the cache is touched, so a null query never triggers
		// the resource load.
		if (item == null) {
			return false;
		}

		// Fills the static lists on the first query; later calls find allMenuItems non-empty and
		// skip straight to the lookup.
		loadMenuItems();

		// Membership uses equals on the enum constant, so an item listed in either the slide or
		// the bottom array counts as available, and a duplicate entry changes nothing.
		return allMenuItems.contains(item);
	}

	/**
	 * The three sign-up checks compare the same integer resource, so at most one of them is true;
	 * a value outside 0 to 2 makes all three false.
	 */
	public static boolean isSignUpFlowTypeZero() {
		return ApplicationClass.getInstance().getApplicationContext().getResources().getInteger(R.integer.sign_up_flow_type) == 0;
	}

	public static boolean isSignUpFlowTypeOne() {
		return ApplicationClass.getInstance().getApplicationContext().getResources().getInteger(R.integer.sign_up_flow_type) == 1;
	}

	public static boolean isSignUpFlowTypeTwo() {
		return ApplicationClass.getInstance().getApplicationContext().getResources().getInteger(R.integer.sign_up_flow_type) == 2;
	}

	private static void loadMenuItems() {
		// Emptiness is the only load guard: if both resource arrays are empty the lists stay empty
		// and the arrays are read again on every later call.
		if (allMenuItems.size() == 0) {
			Resources res = ApplicationClass.getInstance()
					.getApplicationContext().getResources();
			// Both arrays are read from the application context's resources, so their entries
			// follow whatever configuration is current at the first load.
			CharSequence[] slideMenuPrefs = res.getTextArray(R.array.slide_menu);
			CharSequence[] bottomMenuPrefs = res.getTextArray(R.array.conf_enabled_bottom_menu);

			for (CharSequence pref : slideMenuPrefs) {
				// Entries must spell an ElvavoMenuItem constant exactly, case included, unlike the
				// case-insensitive matching used for share panel types and locales below.
				ElvavoMenuItem item = ElvavoMenuItem.valueOf(pref.toString());
				if (item != null) {
					allMenuItems.add(item);
					slideMenuItems.add(item);
				}
			}

			// An item named in both arrays is added to allMenuItems twice, but only once to each
			// of the side lists, which keep their own resource order.
			for (CharSequence pref : bottomMenuPrefs) {
				ElvavoMenuItem item = ElvavoMenuItem.valueOf(pref.toString());
				if (item != null) {
					allMenuItems.add(item);
					bottomMenuItems.add(item);
				}
			}

			// The side lists are wrapped only after filling, so the add calls above still work;
			// allMenuItems is left mutable because the emptiness check relies on it.
			slideMenuItems = Collections.unmodifiableList(slideMenuItems);
			bottomMenuItems = Collections.unmodifiableList(bottomMenuItems);
		}
	}
	
	public static int countEnabledSharePanelTypes() {
		int counter = 0;
		// Each isSharePanelTypeEnabled call reads the category array again, so this loop reads it
		// once per SharePanelType constant; a type counts once however many matching entries
		// exist.
		for (SharePanelType type : SharePanelType.values()) {
			if (isSharePanelTypeEnabled(type)) {
				counter++;
			}
		}

		return counter;
	}

	public static boolean isSharePanelTypeEnabled(SharePanelType type) {
		// The category array is read on every call and not cached, so a changed configuration is
		// seen at once.
		Resources resource = ApplicationClass.getInstance()
				.getApplicationContext().getResources();
		CharSequence[] sharePanelCategories = resource
				.getTextArray(R.array.asset_category);

		for (CharSequence category : sharePanelCategories) {
			// Comparison ignores case and returns on the first hit; type must be non-null, since
			// its name is read before any comparison.
			if (type.name().equalsIgnoreCase(category.toString())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Get number of category defined in SharePanel configuration
	 */
	public static int getAssetCategoryCount() {
		Resources resource = ApplicationClass.getInstance()
				.getApplicationContext().getResources();
		// Returns the raw entry count, which can differ from countEnabledSharePanelTypes: with
		// three entries, two naming one type in different case and one naming no type, this
		// returns 3 while the other returns 1.
		return resource.getTextArray(R.array.asset_category).length;
	}

	public static boolean isIvrVerificationEnabled() {
		Resources resource = ApplicationClass.getInstance().getApplicationContext().getResources();
		return resource.getBoolean(R.bool.verification_ivr);
	}

	public static boolean isSmsVerificationEnabled() {
		Resources resource = ApplicationClass.getInstance().getApplicationContext().getResources();
		return resource.getBoolean(R.bool.verification_sms);
	}

	public static boolean isChatAudioMessageEnabled() {
		Resources resource = ApplicationClass.getInstance().getApplicationContext().getResources();
		return resource.getBoolean(R.bool.chat_audio_message);
	}
	
	public static boolean isRedeemVoucherEnabled() {
		Resources resource = ApplicationClass.getInstance().getApplicationContext().getResources();
		return resource.getBoolean(R.bool.conf_enable_redeem_voucher);
	}
	
	public static boolean isChatLocationTaggingEnabled() {
		Resources resource = ApplicationClass.getInstance().getApplicationContext().getResources();
		return resource.getBoolean(R.bool.chat_location_tagging);
	}
	
	/**
	 * Same case-insensitive scan as isSharePanelTypeEnabled, over the enabled language codes;
	 * locale must be non-null because its name is read directly.
	 */
	public static boolean isLocaleEnabled(LanguageUtil.AVAILABLE_LOCALE locale) {
		Resources resource = ApplicationClass.getInstance().getApplicationContext().getResources();
		CharSequence[] languages = resource.getTextArray(R.array.conf_enabled_lang_code);

		for (CharSequence language : languages) {
			if (locale.name().equalsIgnoreCase(language.toString())) {
				return true;
			}
		}
		
		return false;
	}
	
	public static boolean isProfileQrCodeEnabled() {
		Resources resource = ApplicationClass.getInstance().getApplicationContext().getResources();
		return resource.getBoolean(R.bool.profile_qrcode);
	}
	
	public static boolean isProfileEmailEnabled() {
		Resources resource = ApplicationClass.getInstance().getApplicationContext().getResources();
		return resource.getBoolean(R.bool.profile_email);
	}
	
	public static boolean isProfileGenderEnabled() {
		Resources resource = ApplicationClass.getInstance().getApplicationContext().getResources();
		return resource.getBoolean(R.bool.profile_gender);
	}
	
	public static boolean isProfileBirthdayEnabled() {
		Resources resource = ApplicationClass.getInstance().getApplicationContext().getResources();
		return resource.getBoolean(R.bool.profile_birthday);
	}
	
	public static boolean isContactTabsEnabled() {
		Resources resource = ApplicationClass.getInstance().getApplicationContext().getResources();
		return resource.getBoolean(R.bool.contact_tabs);
	}
	
	public static boolean isElvavoContactTabEnabled() {
		Resources resource = ApplicationClass.getInstance().getApplicationContext().getResources();
		return resource.getBoolean(R.bool.contact_tab_elvavo);
	}
	
	public static LanguageUtil.AVAILABLE_LOCALE getDefaultLocale(){
		// The first entry of conf_enabled_lang_code is the default, so the order of that array
		// matters; unlike isLocaleEnabled, the entry must match an AVAILABLE_LOCALE constant name
		// exactly, case included.
		Resources resource = ApplicationClass.getInstance().getResources();
		CharSequence[] languages = resource.getTextArray(R.array.conf_enabled_lang_code);
		// With no configured languages the default falls back to en instead of indexing an empty
		// array.
		if(languages == null || languages.length == 0) {
			return LanguageUtil.AVAILABLE_LOCALE.en;
		} else {
			return LanguageUtil.AVAILABLE_LOCALE.valueOf(languages[0].toString());	
		}
	}
	
	public static boolean isRecommendationFriendsEnabled() {
		Resources resource = ApplicationClass.getInstance().getApplicationContext().getResources();
		return resource.getBoolean(R.bool.recommendation_friends);
	}

	public static boolean isSearchFriendsEnabled() {
		Resources resource = ApplicationClass.getInstance().getApplicationContext().getResources();
		return resource.getBoolean(R.bool.search_friends);
	}
	
	public static boolean isFacebookInviteEnabled() {
		Resources resource = ApplicationClass.getInstance().getApplicationContext().getResources();
		return resource.getBoolean(R.bool.facebook_invite);
	}
	
	public static boolean isFacebookEnabled() {
		Resources resource = ApplicationClass.getInstance().getApplicationContext().getResources();
		return resource.getBoolean(R.bool.facebook);
	}
	
	public static boolean isCallAudioEffectEnabled() {
		Resources resource = ApplicationClass.getInstance().getApplicationContext().getResources();
		return resource.getBoolean(R.bool.call_audio_effect);
	}
	
	public static boolean isMaaiimeEnabled() {
		// The CPU check runs first, so on an armeabi device this answers false whatever the
		// maaiime resource says.
		if (DeviceInfoUtil.isArmeabiCpu()) {
			return false;
		}
		Resources resource = ApplicationClass.getInstance().getApplicationContext().getResources();
		return resource.getBoolean(R.bool.maaiime);
	}

	public static boolean isChatYoutubeYoukuEnabled() {
		Resources resource = ApplicationClass.getInstance().getApplicationContext().getResources();
		return resource.getBoolean(R.bool.chat_youtube_youku);
	}
	
	public static boolean isChatFileSharingEnabled() {
		Resources resource = ApplicationClass.getInstance().getApplicationContext().getResources();
		return resource.getBoolean(R.bool.chat_file_sharing);
	}
	
	public static boolean isChatMusicItunesEnabled() {
		Resources resource = ApplicationClass.getInstance().getApplicationContext().getResources();
		return resource.getBoolean(R.bool.chat_music_itunes);
	}
	
	public static boolean isChatContactSharingEnabled() {
		Resources resource = ApplicationClass.getInstance().getApplicationContext().getResources();
		return resource.getBoolean(R.bool.chat_contact_sharing);
	}

	public static boolean isElvavoSmsEnabled() {
		Resources resource = ApplicationClass.getInstance().getApplicationContext().getResources();
		return resource.getBoolean(R.bool.elvavo_sms);
	}

	public static boolean isStoreMenuItemEnabled() {
		// Goes through isMenuItemAvailable, so the first call here also triggers the one-time menu
		// item load.
		return isMenuItemAvailable(ElvavoMenuItem.store);
	}
	
	public static boolean hasTutorialPages() {
		// The tutorial exists only when at least one title is configured; an empty title array
		// means no tutorial pages.
		return ApplicationClass.getInstance().getResources().getStringArray(R.array.tutorial_titles).length > 0;
	}

	public static boolean isTutorialAfterUpdateEnabled(){
		return ApplicationClass.getInstance().getResources().getBoolean(R.bool.conf_enable_tutorial_page_after_update);
	}

	public static boolean isMucTypingEnabled() {
		Resources resource = ApplicationClass.getInstance().getApplicationContext().getResources();
		return resource.getBoolean(R.bool.conf_muc_typing_enabled);
	}
	
	/**
	 * Is logout enabled
	 */
	public static boolean isLogoutEnabled(){
		return ApplicationClass.getInstance().getApplicationContext().getResources().getBoolean(R.bool.logout);
	}

	public static boolean isCreditInMinEnabled() {
		Resources resource = ApplicationClass.getInstance().getApplicationContext().getResources();
		return resource.getBoolean(R.bool.conf_enable_credit_in_min);
	}

	public static boolean isOffnetAudioCallEnabled() {
		Resources resource = ApplicationClass.getInstance().getApplicationContext().getResources();
		return resource.getBoolean(R.bool.call_offnet_audio);
	}

	public static boolean isOnnetCallInKeypadEnabled() {
		Resources resource = ApplicationClass.getInstance().getApplicationContext().getResources();
		return resource.getBoolean(R.bool.onnet_call_in_keypad_fragment);
	}
	
	public static boolean isDebugModeEnabled(){
		// Taken from DebugUtils, not from resources, so this flag can change at run time while the
		// resource-based flags follow the build configuration.
		return DebugUtils.isCallVideoDebugEnabled();
	}
	
	public static boolean isCheckCreditEnabled(){
		return ApplicationClass.getInstance().getApplicationContext().getResources().getBoolean(R.bool.conf_enable_check_credit);
	}
	
	public static boolean isBottomMenuEnabled(){
		return ApplicationClass.getInstance().getApplicationContext().getResources().getBoolean(R.bool.conf_enable_bottom_menu);
	}

	/**
	 * ElvavoStore banner feature flag.
	 */
	public static boolean isElvavoStoreBannerEnabled(){
		return ApplicationClass.getInstance().getApplicationContext().getResources().getBoolean(R.bool.conf_elvavo_store_banner);
	}

	/**
	 * Text in tabs feature flag.
	 */
	public static boolean isTextInTabEnabled(){
		return ApplicationClass.getInstance().getApplicationContext().getResources().getBoolean(R.bool.conf_use_text_in_tab);
	}


	/**
	 * Single line Chatroom attachment flag.
	 */
	public static boolean isSingleLineChatroomAttachmentEnabled(){
		return ApplicationClass.getInstance().getApplicationContext().getResources().getBoolean(R.bool.conf_single_line_chatroom_attachment);
	}

	public static boolean isMaaiimeHintEnabled(){
		return ApplicationClass.getInstance().getApplicationContext().getResources().getBoolean(R.bool.conf_enable_maaiime_hint);
	}

	/**
	 * The app has a single CA cert for the call engine when its assets hold elvavo_ca_cert.crt;
	 * otherwise it has two (ca.crt and ca2.crt).
	 */
	public static boolean isUsingSingleCaCallCert() {
		try {
			// list("") returns the names at the top level of the assets folder; the check needs an
			// exact file name match, so a file in a subfolder or with other case does not count.
			return Arrays.asList(ApplicationClass.getInstance().getAssets().list("")).contains("elvavo_ca_cert.crt");
		} catch (IOException e) {
			// When the asset listing fails the method answers false, which selects the
			// two-certificate case.
			return false;
		}
	}

	public static boolean isIceEnabled() {
		return ApplicationClass.getInstance().getApplicationContext().getResources().getBoolean(R.bool.conf_value_ice_enabled);
	}
	
	public static int getAccessCodeVerifyLimit(){
		// The verify limits are returned as plain resource integers with no range check here, so
		// callers see zero or negative values as configured.
		return ApplicationClass.getInstance().getApplicationContext().getResources().getInteger(R.integer.conf_verify_access_code_limit);
	}
	
	public static int getSmsVerifyLimit(){
		return ApplicationClass.getInstance().getApplicationContext().getResources().getInteger(R.integer.conf_verify_sms_limit);
	}
	
	public static int getIvrVerifyLimit(){
		return ApplicationClass.getInstance().getApplicationContext().getResources().getInteger(R.integer.conf_verify_ivr_limit);
	}
	
	public static long getVerifyTimeLimit(){
		// The resource is an int that is widened to long on return; no unit conversion happens
		// here.
		return ApplicationClass.getInstance().getApplicationContext().getResources().getInteger(R.integer.conf_verify_time_limit);
	}

	public static boolean isBackupEnabled() {
		return ApplicationClass.getInstance().getApplicationContext().getResources().getBoolean(R.bool.conf_backup_enabled);
	}

	/**
	 * Hour of the day, 0 to 23, at which the daily backup runs.
	 */
	public static int getBackupDailyHour() {
		return ApplicationClass.getInstance().getApplicationContext().getResources().getInteger(R.integer.conf_backup_daily_hour);
	}

	public static boolean isRateHidden() {
		return ApplicationClass.getInstance().getApplicationContext().getResources().getBoolean(R.bool.conf_hide_rate);
	}

	public static boolean isRateCheckEnabled() {
		return ApplicationClass.getInstance().getApplicationContext().getResources().getBoolean(R.bool.conf_enable_rate_check);
	}

	public static boolean isBuyCreditEnabled() {
		return ApplicationClass.getInstance().getApplicationContext().getResources().getBoolean(R.bool.conf_enable_buy_credit);
	}

	public static boolean isTimeOutEnable() {
		return ApplicationClass.getInstance().getApplicationContext().getResources().getBoolean(R.bool.conf_enable_timeout_message);
	}

	public static boolean isLocationDisabledReminderHidden() {
		return ApplicationClass.getInstance().getApplicationContext().getResources().getBoolean(R.bool.conf_hide_location_disabled_reminder);
	}

	public static boolean isAddedFriendKeptInList() {
		return ApplicationClass.getInstance().getApplicationContext().getResources().getBoolean(R.bool.conf_keep_added_friend_in_list);
	}

	public static boolean isForwardMessageToElvavoChatEnable() {
		return ApplicationClass.getInstance().getApplicationContext().getResources().getBoolean(R.bool.conf_forward_message_to_elvavo_chat);
	}

	public static boolean isForwardMessageToElvavoChatGroupEnable() {
		return ApplicationClass.getInstance().getApplicationContext().getResources().getBoolean(R.bool.conf_forward_message_to_elvavo_chat_group);
	}

	/**
	 * MT verification has its own flag and its own limit, getMtVerifyLimit, read separately from
	 * the SMS and IVR settings.
	 */
	public static boolean isMTEnable() {
		return ApplicationClass.getInstance().getApplicationContext().getResources().getBoolean(R.bool.verification_mt);
	}

	public static boolean isVerifyCodeCountByRequest() {
		return ApplicationClass.getInstance().getApplicationContext().getResources().getBoolean(R.bool.conf_verify_code_count_by_request);
	}

	public static int getMtVerifyLimit(){
		return ApplicationClass.getInstance().getApplicationContext().getResources().getInteger(R.integer.conf_verify_mt_limit);
	}

	public static boolean isFindNearbyFriendsEnabled(){
		return ApplicationClass.getInstance().getApplicationContext().getResources().getBoolean(R.bool.find_nearby_friends);
	}
	
	public static boolean isCentsCurrencyFormatEnabled(){
		return ApplicationClass.getInstance().getApplicationContext().getResources().getBoolean(R.bool.conf_allow_cents_currency_format);
	}
	
	public static int getCurrencyPrecision() {
		// applyAppConfig() stores this value in ElvavoDatabase.AppConfig.
		return ApplicationClass.getInstance().getApplicationContext().getResources().getInteger(R.integer.conf_currency_precision);
	}
	
	public static boolean isRatesTableInSettingsEnabled() {
		return ApplicationClass.getInstance().getApplicationContext().getResources().getBoolean(R.bool.rates_table_in_settings);
	}

    public static boolean isRateAppInSettingsEnabled() {
		return ApplicationClass.getInstance().getApplicationContext().getResources().getBoolean(R.bool.rate_app_in_settings);
	}

	public static boolean isPrivacySettingsEnabled() {
		return ApplicationClass.getInstance().getApplicationContext().getResources().getBoolean(R.bool.privacy_settings);
	}

	public static boolean isLanguageSettingsEnabled() {
		return ApplicationClass.getInstance().getApplicationContext().getResources().getBoolean(R.bool.language_settings);
	}

	public static boolean isFaqSettingsEnabled() {
		return ApplicationClass.getInstance().getApplicationContext().getResources().getBoolean(R.bool.faq_settings);
	}

	public static boolean isOnlineShownInProfileEnabled() {
		return ApplicationClass.getInstance().getApplicationContext().getResources().getBoolean(R.bool.conf_show_online_in_profile);
	}

	public static boolean isFindFriendsSettingButtonEnabled() {
		return ApplicationClass.getInstance().getApplicationContext().getResources().getBoolean(R.bool.conf_show_setting_button_in_find_friends);
	}

	public static boolean isProfileBlockButtonEnabled() {
		return ApplicationClass.getInstance().getApplicationContext().getResources().getBoolean(R.bool.conf_show_block_button_in_profile);
	}

	public static boolean isUnknownUserReminderEnabled() {
		return ApplicationClass.getInstance().getApplicationContext().getResources().getBoolean(R.bool.conf_show_unknown_user_reminder);
	}

	public static int getMessageSelectionLimit() {
		// Returned as configured; no lower or upper bound is applied before callers use it as a
		// selection cap.
		return ApplicationClass.getInstance().getApplicationContext().getResources().getInteger(R.integer.conf_message_selection_limit);
	}

	public static boolean isMultipleMessageSelectionEnabled() {
		return ApplicationClass.getInstance().getApplicationContext().getResources().getBoolean(R.bool.conf_chat_room_message_multiple_selection_enabled);
	}

	public static int getMultipleMediaSelectCount() {
		return ApplicationClass.getInstance().getApplicationContext().getResources().getInteger(R.integer.conf_multiple_media_select_count);
	}
	
	public static boolean isVideoCompressionEnabled() {
		return ApplicationClass.getInstance().getApplicationContext().getResources().getBoolean(R.bool.conf_enable_use_video_compression);
	}

	public static boolean isOnnetCallButtonInChatRoomEnabled() {
		return ApplicationClass.getInstance().getApplicationContext().getResources().getBoolean(R.bool.onnet_call_button_in_chat_room);
	}

	public static boolean isOnnetCallButtonInProfileEnabled() {
		return ApplicationClass.getInstance().getApplicationContext().getResources().getBoolean(R.bool.onnet_call_button_in_profile);
	}

	public static boolean isOffnetCallButtonInChatRoomEnabled() {
		return ApplicationClass.getInstance().getApplicationContext().getResources().getBoolean(R.bool.conf_enable_offnet_call_button_in_chat_room);
	}

	public static boolean isConferenceCallEnabled() {
		return ApplicationClass.getInstance().getApplicationContext().getResources().getBoolean(R.bool.conf_enable_conference_call);
	}

	public static boolean isThreeWayCallEnabled() {
		return ApplicationClass.getInstance().getApplicationContext().getResources().getBoolean(R.bool.conf_enable_three_way_call);
	}

	public static boolean isSystemChatRoomEnabled() {
		return ApplicationClass.getInstance().getApplicationContext().getResources().getBoolean(R.bool.conf_enable_system_chat_room);
	}

	public static boolean isBuyCreditForSmsEnabled() {
		return ApplicationClass.getInstance().getApplicationContext().getResources().getBoolean(R.bool.conf_enable_buy_credit_for_sms);
	}

	public static boolean isDebugOptionEnabled() {
		// Like isDebugModeEnabled, this comes from DebugUtils, here its browser menu switch,
		// rather than from a resource.
		return DebugUtils.isBrowserMenuDebugEnabled();
	}

	public static boolean isBalanceShown () {
		return ApplicationClass.getInstance().getApplicationContext().getResources().getBoolean(R.bool.conf_show_balance);
	}

	public static boolean isNewFriendsNotificationEnabled () {
		return ApplicationClass.getInstance().getApplicationContext().getResources().getBoolean(R.bool.conf_show_notification_new_friends_alert);
	}

	public static boolean isElvavoUpdateNotificationEnabled() {
		return ApplicationClass.getInstance().getApplicationContext().getResources().getBoolean(R.bool.conf_show_notification_elvavo_update);
	}

	public static boolean isSendSmsStatusShown() {
		return ApplicationClass.getInstance().getApplicationContext().getResources().getBoolean(R.bool.conf_show_send_sms_status);
	}
}
