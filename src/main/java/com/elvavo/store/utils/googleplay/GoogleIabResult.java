package com.elvavo.store.utils.googleplay;

import com.elvavo.store.dto.IabResult;

/**
 * The outcome of a Google Play billing operation: the billing response code (0 is success) or one
 * of GoogleIabHelper's own negative codes, with a message.
 */
public class GoogleIabResult implements IabResult {

	private final int mResponse;
	private final String mMessage;

	public GoogleIabResult(int response, String message) {
		mResponse = response;
		mMessage = (message == null || message.trim().length() == 0)
				? "response " + response
				: message + " (response: " + response + ")";
	}

	public int getResponse() {
		return mResponse;
	}

	public String getMessage() {
		return mMessage;
	}

	@Override
	public boolean isSuccess() {
		return mResponse == GoogleIabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	@Override
	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + getMessage();
	}
}
