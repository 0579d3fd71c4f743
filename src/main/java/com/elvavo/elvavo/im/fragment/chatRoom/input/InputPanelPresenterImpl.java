/*
 * Drives the chat room's input bar: it sets up the view for the room's chat type, keeps the send,
 * audio and panel buttons in step with the typed text, sends messages and drafts through the room,
 * and runs location tagging for non-SMS rooms. SMS rooms get a sender prefix that MySmsInputFilter
 * locks, plus segment counting, a per-message rate and a credit check before sending. Database,
 * rate and credit lookups run on the io scheduler and deliver on the main thread; their
 * subscriptions collect in one CompositeSubscription that clearSubscriptions ends.
 */
package com.elvavo.elvavo.im.fragment.chatRoom.input;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.common.base.Strings;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.m800.sdk.chat.M800MessageLocation;
import com.elvavo.Log;
import com.elvavo.chat.message.ElvavoMessage;
import com.elvavo.chat.outgoing.M800MessageContent;
import com.elvavo.chat.room.ElvavoChatRoom;
import com.elvavo.chat.room.ElvavoChatType;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.call.helper.CallHelper;
import com.elvavo.elvavo.im.emoticon.EmojiImageGetter;
import com.elvavo.elvavo.im.emoticon.EmojiInputFilter;
import com.elvavo.elvavo.im.emoticon.LengthInputFilter;
import com.elvavo.elvavo.im.emoticon.ElvavoEmoticonUtils;
import com.elvavo.elvavo.im.json.ElvavoURLSpan;
import com.elvavo.elvavo.rateTable.RateTableManagerApiWrapper;
import com.elvavo.elvavo.utils.ConfigUtils;
import com.elvavo.elvavo.utils.LocationUtil;
import com.elvavo.elvavo.utils.PrefStore;
import com.elvavo.elvavo.utils.TempFixUtils;
import com.elvavo.elvavo.utils.call.PhoneUtil;
import com.elvavo.management.messages.dto.MUMSCreditInformation;
import com.elvavo.utils.ElvavoScheduler;
import com.elvavo.utils.ElvavoStringUtils;
import com.elvavo.utils.RateTableManager;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class InputPanelPresenterImpl implements InputPanelPresenter {

	private static final String TAG = "InputPanelPresenterImpl";
	private Context context;
	private ElvavoChatRoom chatRoom;
	private RateTableManagerApiWrapper rateTableManager;
	private ElvavoScheduler scheduler;

	private EmojiImageGetter smallEmojiGetter;
	private EmojiImageGetter largeEmojiGetter;

	private LocationCallback locationCallback;
	private LocationUtil locationUtil;

	private String otherPartyNumber;
	/**
	 * Only SMS rooms set this, when the phone number lookup in the constructor finishes;
	 * sendMessage and sendText strip it from the typed text.
	 */
	private String smsPrefix = "";

	/**
	 * Compared with the current balance in the SMS credit check; keeps this starting value until
	 * updateSmsRate receives a positive rate.
	 */
	private double smsRate = 1.10;

	/**
	 * These mirror what was last set on the view, so each toggle knows whether to show or hide its
	 * panel.
	 */
	private boolean sharePanelShown;
	private boolean mediaPanelShown;

	/**
	 * After clearSubscriptions unsubscribes it, RxJava unsubscribes anything added later
	 * immediately, so lookups started after that never reach the view.
	 */
	private CompositeSubscription subscriptions;

	private InputPanelPresenter.View view;


	private class LocationCallback implements LocationUtil.CallBack {
		/**
		 * Set by the first successful fix so later updates and a timeout leave the UI alone;
		 * startLocationLoading clears it for each new request.
		 */
		private boolean locationDone = false;
		/**
		 * Lets the "on" tooltip appear once per activation; updateLocationState sets it back to
		 * true when location is switched off.
		 */
		private boolean showTooltip = true;

		@Override
		public void onStart() {
			// A cached last location is enough to show location as enabled before any fresh update
			// arrives.
			if (!locationDone && locationUtil.getLastLocation() != null) {
				showLocationEnabled();
			}
		}

		@Override
		public void onLocationUpdate(Location location) {
			if (!locationDone) {
				showLocationEnabled();
			}
		}

		@Override
		public void onTimeout() {
			// A timeout before any fix keeps the indicator on but turns location tagging off
			// without the "off" tooltip.
			if (!locationDone) {
				view.setLocationIndicator(true);
				updateLocationState(false, false);
			}
		}

		@Override
		public void onFailed() {
			// With the provider disabled the indicator goes off silently; otherwise
			// updateLocation(false) turns tagging off and shows the "off" tooltip.
			if (!locationUtil.isLocationProviderEnabled(context)) {
				view.setLocationIndicator(false);
				updateLocationState(false, false);
			} else {
				updateLocation(false);
			}
		}

		public void showLocationEnabled() {
			locationDone = true;
			// Marks location as checked, which is what makes sendMessageToRoom attach the last
			// location to outgoing messages.
			locationUtil.setLocationChecked(true);

			view.setmEditTextRightDrawable(R.drawable.btn_chats_location_on);
			view.setmEditTextRightProgressBarVisible(false);
			view.updateLocationButton();

			if (showTooltip) {
				showTooltip = false;
				view.showTooltip(R.string.TOOLTIP_CHAT_LOCATION_INDICATOR_ON);
			}
		}
	}


	public InputPanelPresenterImpl(Context context,
									View view,
									ElvavoChatRoom chatRoom,
									LocationUtil locationUtil,
									RateTableManagerApiWrapper rateTableManager,
									ElvavoScheduler scheduler) {

		this.context = context;
		this.view = view;
		this.chatRoom = chatRoom;
		this.locationUtil = locationUtil;
		this.locationCallback = new LocationCallback();
		this.rateTableManager = rateTableManager;
		this.scheduler = scheduler;

		subscriptions = new CompositeSubscription();

		smallEmojiGetter = new EmojiImageGetter(14, this.context);
		largeEmojiGetter = new EmojiImageGetter(23, this.context);

		// Chat types other than SMS, NATIVE and GROUP get no view setup here.
		switch (this.chatRoom.getChatType()) {
			case SMS:
				this.view.setSmsPanelVisible(true);
				this.view.setCountMsgTextVisible(true);
				this.view.setAttachmentButtonVisible(false);
				this.view.setEmoticonButtonVisible(false);
				this.view.setmEditTextRightDrawable(null);
				this.view.setmEditTextRightProgressBarVisible(false);

				this.view.setSendButtonVisible(true);
				this.view.setSendAudioButtonVisible(false);

				this.locationUtil.setLocationChecked(false);

				String ownerJid = this.chatRoom.getOwnerJid();
				// A JID containing "@" is passed through ElvavoStringUtils.parseName; anything
				// else is taken as the number itself.
				this.otherPartyNumber = ownerJid.contains("@") ? ElvavoStringUtils.parseName(ownerJid) : ownerJid;

				//load smsPrefix and restore draft
				subscriptions.add(Observable
						.fromCallable(new Callable<String>() {
							@Override
							public String call() throws Exception {
								// Runs on the io thread; for a stored number "12345" the prefix
								// becomes "12345: ", seven characters.
								return ElvavoDatabase.User.getPhoneNumber() + ": ";
							}
						}).subscribeOn(Schedulers.io())
						.observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<String>() {
							@Override
							public void call(String myPhoneNumber) {
								smsPrefix = myPhoneNumber;
								InputPanelPresenterImpl.this.view.setEditTextMyPhoneNumberLength(smsPrefix.length());
								//restore draft
								String draft = InputPanelPresenterImpl.this.chatRoom.getLastReadMessageId();
								if (draft == null) {
									draft = "";
								}
								// The draft follows the prefix, and only the prefix range, 0 to
								// its length, receives the primary text colour.
								Spannable smsDraft = new SpannableString(smsPrefix + draft);
								smsDraft.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.primary_text_color)), 0, smsPrefix.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
								InputPanelPresenterImpl.this.view.setEditTextText(smsDraft);
								InputPanelPresenterImpl.this.view.requestEditTextFocus();
								// Filters are installed after the text is placed, so the prefix
								// goes in unfiltered; from here on MySmsInputFilter guards it.
								InputPanelPresenterImpl.this.view.setEditTextFilters(new InputFilter[]{new MySmsInputFilter(smsPrefix), new EmojiInputFilter(smallEmojiGetter)});
								updateSmsCount(smsDraft.toString());
								InputPanelPresenterImpl.this.view.scrollToLatest();
							}
						}));
				break;
			case NATIVE:
			case GROUP:
				// The emoticon button shows only when at least one asset category is configured.
				this.view.setEmoticonButtonVisible(ConfigUtils.getAssetCategoryCount() != 0);
				final int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
				// The location drawable appears only when Play Services is available or merely
				// needs an update and location tagging is enabled in the config.
				if ((resultCode == ConnectionResult.SUCCESS || resultCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) && ConfigUtils.isChatLocationTaggingEnabled()) {
					this.locationUtil.setLocationChecked(false);
					this.view.setmEditTextRightDrawable(R.drawable.btn_chats_location);
					this.view.setmEditTextRightProgressBarVisible(false);
				}
				// The length filter is set to 6400, the same figure insertEmoticon compares its
				// emoticon count against.
				this.view.setEditTextFilters(new InputFilter[]{new LengthInputFilter(6400), new EmojiInputFilter(largeEmojiGetter)});
				restoreDraft();
				break;
		}

	}

	private void restoreDraft() {
		// A non-empty draft shows the send button; otherwise the audio button shows only if audio
		// messages are enabled.
		String draft = chatRoom.getLastReadMessageId();
		if (!TextUtils.isEmpty(draft)) {
			view.setEditTextText(draft);
			view.setSendAudioButtonVisible(false);
			view.setSendButtonVisible(true);
		} else {
			view.setSendAudioButtonVisible(ConfigUtils.isChatAudioMessageEnabled());
			view.setSendButtonVisible(false);
		}
	}

	private void updateLocation(boolean checked) {
		updateLocationState(checked, true);
	}

	/**
	 * SMS rooms never change location state; for other rooms, turning off stops updates, restores
	 * the plain icon and re-arms the callback's "on" tooltip.
	 */
	private void updateLocationState(boolean checked, boolean showTooltip) {
		if (chatRoom.getChatType() != ElvavoChatType.SMS) {
			if (checked) {
				view.setLocationActive();
			} else {
				locationUtil.stopLocation();
				locationUtil.setLocationChecked(false);
				view.setmEditTextRightDrawable(R.drawable.btn_chats_location);
				view.setmEditTextRightProgressBarVisible(false);
				if (showTooltip)
					view.showTooltip(R.string.TOOLTIP_CHAT_LOCATION_INDICATOR_OFF);

				locationCallback.showTooltip = true;
			}
		}
	}

	@Override
	public void resetInputState() {
		view.clearFocus();
		view.hideKeyboard();
	}

	@Override
	public void refreshLocation() {
		// Only re-asserts the active state on the view; it does not start a new location request.
		if (chatRoom != null && locationUtil.isLocationChecked()) {
			view.setLocationActive();
		}
	}

	@Override
	public void sendText(final String message) {
		// The draft is written through the scheduler, not on the calling thread.
		scheduler.submit(new Runnable() {
			@Override
			public void run() {
				if (chatRoom.getChatType() != ElvavoChatType.SMS) {
					chatRoom.updateRoomValue(message.trim());
				} else {
					// Pattern.quote makes the prefix match literally, so characters such as "+" in
					// the number are not read as regex; only the first occurrence is removed.
					chatRoom.updateRoomValue(message.replaceFirst(Pattern.quote(smsPrefix), "").trim());
				}
			}
		});

		view.setLoading(false);
		this.locationUtil.stopLocation();
	}


	@Override
	public void clearSubscriptions() {
		subscriptions.unsubscribe();
	}

	@Override
	public void resetInputView() {
		view.clearFocus();
		view.hideKeyboard();
	}

	@Override
	public void updateSendButton(String input) {
		if (!TextUtils.isEmpty(input.trim())) {
			view.setSendAudioButtonVisible(false);
			view.setSendButtonVisible(true);
		} else {
			view.setSendAudioButtonVisible(ConfigUtils.isChatAudioMessageEnabled());
			view.setSendButtonVisible(false);
		}
	}

	@Override
	public void onTextChanged(Editable s, int count) {
		// Any non-whitespace text switches from the audio button to the send button.
		if (!TextUtils.isEmpty(s.toString().trim())) {
			view.setSendButtonVisible(true);
			view.setSendAudioButtonVisible(false);
		} else {
			view.setSendButtonVisible(false);
			view.setSendAudioButtonVisible(ConfigUtils.isChatAudioMessageEnabled());
		}
		if (chatRoom.getChatType() == ElvavoChatType.SMS) {
			updateSmsCount(s.toString());
		} else {
			// Non-SMS rooms report COMPOSING only when the change added characters; deletions send
			// nothing.
			if (count > 0) {
				view.showMessageState(ElvavoMessage.MessageState.COMPOSING);
			}
		}
	}

	@Override
	public void hidePanels(boolean fromOldSlidingPane) {
		// The flag gates the whole method; with false nothing is hidden.
		if (fromOldSlidingPane) {
			view.setSharePanelVisible(false);
			sharePanelShown = false;
			view.setSharePanelFocused(false);
			view.setMediaPanelVisible(false);
			mediaPanelShown = false;
			view.setMeidaPanelFocused(false);
			view.clearFocus();
			view.hideKeyboard();
		}
	}

	@Override
	public void toggleLocation() {
		// Flips the checked state; turning on only marks the view active, turning off also stops
		// location updates.
		updateLocation(!locationUtil.isLocationChecked());
		view.updateLocationButton();
	}

	@Override
	public void startLocationLoading() {
		Drawable drawable = this.context.getResources().getDrawable(R.drawable.btn_chats_location);
		Drawable emptyDrawable = new ColorDrawable(Color.TRANSPARENT);
		// A transparent drawable sized like the location icon keeps the edit text's right margin
		// steady while the progress bar shows.
		emptyDrawable.setBounds(new Rect(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight()));

		view.setmEditTextRightDrawable(emptyDrawable);
		view.setmEditTextRightProgressBarVisible(true);

		locationCallback.locationDone = false;
		// Clearing locationDone first lets the callback react to this request's first result.
		locationUtil.requestLocation(true, locationCallback);
	}

	@Override
	public void enableLocation() {
		if (!locationUtil.isLocationChecked()) {
			updateLocation(true);
		}
	}

	@Override
	public void toggleSharePanel() {
		// The share and media panels are exclusive: showing one hides the other and clears its
		// flag.
		if (!sharePanelShown) {
			//show share panel and hide the media panel
			view.setLoading(false);
			view.setMediaPanelVisible(false);
			mediaPanelShown = false;
			view.setSharePanelVisible(true);
			sharePanelShown = true;
			view.setSharePanelFocused(true);
			view.showSharePanelOptions();
			view.clearFocus();

		} else {
			//hide share panel
			view.setLoading(true);
			view.setSharePanelVisible(false);
			sharePanelShown = false;
			view.hideKeyboard();
			view.clearFocus();
		}
	}

	@Override
	public void toggleMediaPanel() {
		if (!mediaPanelShown) {
			//show media panel and hide the share panel
			view.setLoading(false);
			view.setSharePanelVisible(false);
			sharePanelShown = false;
			view.setMediaPanelVisible(true);
			mediaPanelShown = true;
			view.setMeidaPanelFocused(true);
			view.showMediaPanelOptions();
			view.hideKeyboard();

		} else {
			//hide media panel
			view.setMediaPanelVisible(false);
			mediaPanelShown = false;
			view.clearFocus();
			view.hideKeyboard();
		}
	}

	@Override
	public void showAudioPanel() {
		// The tutorial shows once per install, tracked by the "firstTimeAudio" preference.
		if (PrefStore.getBoolean("firstTimeAudio", true)) {
			PrefStore.putBoolean("firstTimeAudio", false);
			view.showTutorial(R.layout.audio_message_tutorial, true);
		}
		// The recorder opens only when no phone call is active, replacing the text input with the
		// audio panel.
		if (!CallHelper.isPhoneCallActive(context)) {
			view.setLoading(false);
			view.setSharePanelVisible(false);
			sharePanelShown = false;
			view.setMediaPanelVisible(false);
			mediaPanelShown = false;

			view.setInputVisible(false);
			view.setAudioPanelVisible(true);
			view.setAudioPanelFocused(true);

			view.showAudioRecorder();
		} else {
			view.requestAudioPermission();
		}
	}

	@Override
	public void sendMessage(String message) {
		if (TextUtils.isEmpty(message)) {
			Log.debug(TAG, "Not sending empty message.");
		} else {
			if (chatRoom.getChatType() != ElvavoChatType.SMS) {
				sendMessageToRoom(message, chatRoom);
				view.setSendButtonVisible(false);
				view.setSendAudioButtonVisible(ConfigUtils.isChatAudioMessageEnabled());
				view.setEditTextText("");
			} else {
				// With prefix "12345: " (length 7), "12345: " is skipped as empty while "12345:
				// hi" (length 9) goes on to the credit check.
				if (Strings.isNullOrEmpty(message.replaceFirst(Pattern.quote(smsPrefix), "")) || message.length() <= smsPrefix.length()) {
					Log.debug(TAG, "Empty message not going to send");
				} else {
					// The do-while(false) lets each failed credit check break out before sending,
					// while the button updates below still run.
					do {
						if (ConfigUtils.isCheckCreditEnabled()) {
							if (!TempFixUtils.isUserCreditAvailable()) {
								view.showInsufficientCredit();
								break;
							} else {
								final MUMSCreditInformation accountInfo = ElvavoDatabase.UserCredit.getCreditInformation();
								// A missing credit record or a balance below smsRate blocks
								// sending; for example, a balance of 0.50 against a rate of 1.10
								// is rejected.
								if (accountInfo == null || !(accountInfo.getCurrentBalance() >= smsRate)) {
									view.showInsufficientCredit();
									break;
								}
							}
						}
						sendMessageToRoom(message, chatRoom);

						// After sending, the edit text is reset to the prefix only, cut from the
						// message, which is known to be longer than the prefix.
						Spannable s = new SpannableString(message.substring(0, smsPrefix.length()));
						styleEditText(s);
						view.setRecipient(otherPartyNumber);
					} while (false);

					view.setSendButtonVisible(true);
					view.setSendAudioButtonVisible(false);
				}
			}

		}
	}

	@Override
	public void checkCreditAndBuy() {
		final Subscription subscription = Observable
				.fromCallable(new Callable<Integer>() {
					@Override
					public Integer call() throws Exception {
						return ElvavoDatabase.UserCredit.accountState.getInt();
					}
				}).subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Integer>() {
					@Override
					public void call(Integer accountState) {
						// A non-zero account state with the store menu enabled opens the in-app
						// credit store, falling back to openUrlWithLanguage if the in-app handler
						// declines; otherwise the view shows its top-up screen.
						if (accountState != 0 && ConfigUtils.isStoreMenuItemEnabled()) {
							if (!ElvavoURLSpan.handleInAppUrl("inapp://store#credit")) {
								openUrlWithLanguage("inapp://store#credit");
							}
						} else {
							view.showCreditTopUp();
						}

					}
				});
		subscriptions.add(subscription);
	}

	@Override
	public void openBuyCreditPage() {
		openUrlWithLanguage(context.getString(R.string.conf_buy_credit_url));
	}

	@Override
	public void insertEmoticon(String s, Editable editable, int start, int end) {
		view.setSendButtonVisible(true);
		view.setSendAudioButtonVisible(false);
		final int emotionCount = ElvavoEmoticonUtils.countEmoticons(editable.toString());
		// Insertion is allowed only while the text holds fewer than 6400 emoticons.
		if (emotionCount < 6400) {
			editable.replace(start, end, ElvavoEmoticonUtils.toSpannable("[" + s + "]", largeEmojiGetter));
		}
	}

	@Override
	public void showEditTextForSms() {
		if (chatRoom.getChatType() == ElvavoChatType.SMS) {
			view.scrollToLatest();
		}
	}

	private void openUrlWithLanguage(String url) {
		// The stored language preference wins; otherwise the default locale's name is used, and
		// null becomes "".
		String langCode = PrefStore.getString("com.elvavo.application.language.string", ConfigUtils.getDefaultLocale().name());

		if (langCode == null) {
			langCode = "";
		}

		// Every "[lang]" token is replaced; for example, a URL ending "?l=[lang]" with code "en"
		// ends "?l=en".
		url = url.replaceAll("\\[lang\\]", langCode);
		view.openUrl(url);
    }

	private void styleEditText(Spannable spannable) {
		// Filters are cleared before setText; otherwise MySmsInputFilter would see a replacement
		// starting inside the prefix and substitute the prefix for the new text.
		view.setEditTextFilters(new InputFilter[]{});
		spannable.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.primary_text_color)), 0, smsPrefix.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		view.setEditTextText(spannable);
		view.requestEditTextFocus();
		view.setEditTextFilters(new InputFilter[]{new MySmsInputFilter(smsPrefix), new EmojiInputFilter(smallEmojiGetter)});
	}

	private void updateSmsCount(final String s) {
		// Without a parseable other-party number no count is shown, since the region is needed for
		// segment counting.
		final Phonenumber.PhoneNumber phoneNumber = this.otherPartyNumber == null ? null : PhoneUtil.parsePhoneNumber(otherPartyNumber);
		if (phoneNumber == null) {
			Log.error(TAG, "Cannot get other party number in SMS chatroom!");
			return;
		}

		final String formattedNumber = PhoneNumberUtil.getInstance().getRegionCodeForNumber(phoneNumber);
		String message = s;

		AtomicBoolean truncated = new AtomicBoolean(false);
		// The text is cut to the SMS limit for the recipient's region; when that happens it is
		// written back with filters lifted, for the same reason as in styleEditText.
		String truncatedMessage = TempFixUtils.truncateToSmsLimit(formattedNumber, message, 5, truncated);
		if (truncated.get()) {
			view.setEditTextFilters(new InputFilter[]{});
			view.setEditTextText(truncatedMessage);
			view.requestEditTextFocus();
			view.setEditTextFilters(new InputFilter[]{new MySmsInputFilter(smsPrefix), new EmojiInputFilter(smallEmojiGetter)});
			message = truncatedMessage;
		}

		final String finalCheckedMsg = message;
		final Subscription subscription = Observable
				.fromCallable(new Callable<Integer>() {
					@Override
					public Integer call() throws Exception {
						return ElvavoDatabase.SMSConfig.countSmsSegments(formattedNumber, finalCheckedMsg);
					}
				}).subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Integer>() {
					@Override
					public void call(Integer segment) {
						// Non-positive segment counts leave the counter and the rate unchanged.
						if (segment > 0) {
							view.setCountMsgText(String.format(context.getString(R.string.SMS_COUNTER), segment));
							updateSmsRate(segment);
						}
					}
				});
		subscriptions.add(subscription);
	}

	private void updateSmsRate(final int segment) {
		final Subscription subscription = Observable
				.fromCallable(new Callable<Float>() {
					@Override
					public Float call() throws Exception {
						// Only the first charging rate returned for the recipient is used.
						return rateTableManager.getChargingRates(otherPartyNumber, RateTableManager.ChargingRateType.SMS)[0];
					}
				}).subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Float>() {
					@Override
					public void call(Float rate) {
						if (rate > 0) {
							// The per-segment rate is scaled by the segment count, for example
							// 0.05 × 3 segments gives a smsRate of 0.15 for the credit check.
							smsRate = rate * segment;
							view.setSmsRate(smsRate);
						}
					}
				});
		subscriptions.add(subscription);
	}

	private void sendMessageToRoom(final String message, final ElvavoChatRoom chatRoom) {
		// A location is attached only when tagging is checked and a last location exists;
		// otherwise plain text is sent.
		final Location l = locationUtil.isLocationChecked() ? locationUtil.getLastLocation() : null;
		M800MessageContent.Builder builder = new M800MessageContent.Builder().setText(message);

		if (l != null) {
			chatRoom.sendContent(builder.
					setLocation(new M800MessageLocation(l.getLatitude(), l.getLongitude())).
					build());
		} else {
			chatRoom.sendContent(builder.build());
		}

		view.showMessageState(ElvavoMessage.MessageState.ACTIVE);
	}



	/**
	 * Locks the sender prefix so typing or deleting can only change the text after it.
	 */
	private class MySmsInputFilter implements InputFilter {
		private final String prefix;

		public MySmsInputFilter(String prefix) {    //keeps the prefix at the beginning from being edited
			this.prefix = prefix;
		}

		@Override
		public CharSequence filter(CharSequence source, int sourceStart, int sourceEnd, Spanned dest, int dendStart, int dendEnd) {

			// With prefix "12345: " (length 7), inserting at 3 returns "" and is blocked, while
			// any edit starting at 7 or later returns null and goes through unchanged.
			if (dendStart >= dendEnd || dendStart >= prefix.length()) {
				if (dendStart < prefix.length()) {
					return "";
				}
				return null;
			}
			// A deletion spanning the end of the prefix, such as 3 to 10, keeps the prefix's tail
			// "45: " in colour and drops the rest and any new text.
			if (dendEnd > prefix.length()) {
				Spannable s;
				s = new SpannableString(prefix.substring(dendStart, prefix.length()));
				s.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.primary_text_color)), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				return s;
			}
			// A replacement wholly inside the prefix, such as 2 to 4, returns the original
			// characters "34", so the prefix is unchanged.
			return prefix.substring(dendStart, dendEnd);
		}
	}
}
