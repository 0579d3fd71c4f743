/*
 * Signals a failure while retrieving carrier settings and may carry the server's parsed error
 * body, so callers can read its numeric code.
 */
package com.elvavo.connect.carriersettings;

import com.elvavo.connect.ElvavoConnectInteractor;
import com.elvavo.management.messages.http.MUMSHttpErrorResponse;

public class RetrieveCarrierSettingsException extends ElvavoConnectInteractor.InteractorException {

	private static final long serialVersionUID = -822922148644635437L;
	
	private MUMSHttpErrorResponse mErrorResponse;

	public RetrieveCarrierSettingsException(String detailMessage, MUMSHttpErrorResponse errorResponse) {
		super(detailMessage, null);
		mErrorResponse = errorResponse;
	}

	public MUMSHttpErrorResponse getErrorResponse() {
		return mErrorResponse;
	}

	/**
	 * Returns -1 when there is no error body or the body has no error entry, as happens with local
	 * failures.
	 */
	public long getHttpErrorCode() {
		if (mErrorResponse != null && mErrorResponse.getError() != null) {
			return mErrorResponse.getError().getCode();
		}
		return -1;
	}
}
