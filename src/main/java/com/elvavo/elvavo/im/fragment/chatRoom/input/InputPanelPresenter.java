/*
 * Defines the contract between the chat room input panel's presenter and its view. The presenter
 * side takes user actions such as toggling panels, typing, inserting emoticons, sending and buying
 * credit. The nested View is the set of widget updates the presenter issues back: edit text
 * content and filters, button and panel visibility, location indicator, SMS counter and rate,
 * tutorials, tooltips and URLs.
 */
package com.elvavo.elvavo.im.fragment.chatRoom.input;

import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;

import com.elvavo.chat.message.ElvavoMessage;

public interface InputPanelPresenter {

    void enableLocation();

    void startLocationLoading();

    void refreshLocation();

    void toggleMediaPanel();

    void toggleSharePanel();

    void resetInputState();

    void updateSendButton(String s);

    void sendText(String text);

    /**
     * The implementation acts only when the flag is true; it then hides and unfocuses both panels
     * and dismisses the keyboard, and a false value does nothing.
     */
    void hidePanels(boolean resetInputState);

    void clearSubscriptions();

	void toggleLocation();

	void onTextChanged(Editable s, int count);

	void showAudioPanel();

	void sendMessage(String message);

	void checkCreditAndBuy();

	void openBuyCreditPage();

	/**
	 * The code is wrapped in square brackets and replaces the start to end range of the given
	 * editable with the emoticon image span.
	 */
	void insertEmoticon(String code, Editable editable, int start, int end);

	void showEditTextForSms();

	void resetInputView();

	/**
	 * Every method here is a plain widget update or navigation request issued by the presenter,
	 * usually from the main thread.
	 */
	interface View {

		void setCountMsgText(CharSequence msg);

		void hideKeyboard();

		void clearFocus();

		void requestEditTextFocus();

		void setEditTextFilters(InputFilter[] inputFilters);

		void setEditTextText(CharSequence editable);

		void setEditTextMyPhoneNumberLength(int myPhoneNumberLength);

		void setSmsRate(double smsRate);

		void setSmsPanelVisible(boolean visible);

		void setCountMsgTextVisible(boolean visible);

		void setmEditTextRightDrawable(int id);

		void setmEditTextRightProgressBarVisible(boolean visible);

		void setmEditTextRightDrawable(Drawable drawable);

		void setLocationActive();

		void updateLocationButton();

		void setLoading(boolean loading);

		void setSharePanelVisible(boolean visible);

		void setSharePanelFocused(boolean focused);

		void showSharePanelOptions();

		void scrollToLatest();

		void setMediaPanelVisible(boolean visible);

		void setMeidaPanelFocused(boolean focused);

		void showMediaPanelOptions();

		void hideMediaPanelOptions();

		void showCreditTopUp();

		void openUrl(String url);

		void showTutorial(int layoutResId, boolean oneSeen);

		void setInputVisible(boolean visible);

		void setAudioPanelVisible(boolean visible);

		void setAudioPanelFocused(boolean focused);

		/**
		 * Called by showAudioPanel instead of opening the recorder when CallHelper reports an
		 * active phone call.
		 */
		void requestAudioPermission();

		/**
		 * called when audio panel became visible
		 */
		void showAudioRecorder();

		void showMessageState(ElvavoMessage.MessageState messageState);

		void showTooltip(int tooltipTextResId);

		void setLocationIndicator(boolean active);

		void setRecipient(String recipient);

		void showInsufficientCredit();

		void setAttachmentButtonVisible(boolean visible);

		void setEmoticonButtonVisible(boolean visible);

		void setSendAudioButtonVisible(boolean visible);

		void setSendButtonVisible(boolean visible);
	}
}
