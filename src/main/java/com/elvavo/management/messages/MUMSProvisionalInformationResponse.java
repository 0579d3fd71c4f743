/*
 * Reply holding a MUMSApplicationProvisionalInformation and a success flag; unlike the other
 * responses here, it has no Jackson type name.
 */
package com.elvavo.management.messages;

import com.elvavo.management.messages.dto.MUMSApplicationProvisionalInformation;

public class MUMSProvisionalInformationResponse extends MUMSResponse {

	private static final long serialVersionUID = 6005155207079093042L;
	
	private MUMSApplicationProvisionalInformation provisionalInformation;
	/**
	 * False until set; it appears in toString before the information object.
	 */
	private boolean successfulExecution;

	public void setSuccessfulExecution(boolean successfulExecution) {
		this.successfulExecution = successfulExecution;
	}
	
	public MUMSApplicationProvisionalInformation getProvisionalInformation() {
		return provisionalInformation;
	}

	public void setProvisionalInformation(
			MUMSApplicationProvisionalInformation provisionalInformation) {
		this.provisionalInformation = provisionalInformation;
	}

	@Override
	public String toString() {
		return "MUMSProvisionalInformationResponse{" +
				"successfulExecution=" + successfulExecution +
				", provisionalInformation=" + provisionalInformation +
				'}';
	}
}
