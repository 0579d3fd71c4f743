package com.elvavo.management.messages.social;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.elvavo.management.messages.enums.DeviceType;

/**
 * Request to connect a social network account, carrying the device type and the URL given as
 * doneUrl.
 */
@JsonTypeName(value="AskSocialNetworkConnectionRequest")
public class MUMSAskSocialNetworkConnectionRequest extends MUMSSocialRequest {

	private static final long serialVersionUID = -7399349629881887383L;
	private String doneUrl;
	private DeviceType deviceType;
	/**
	 * False unless set.
	 */
	private boolean option = false;
	private String code;
	/**
	 * Defaults to 0 when unset.
	 */
	private long expireTimeStamp;

	/**
	 * @return the expireTimeStamp
	 */
	public long getExpireTimeStamp() {
		return expireTimeStamp;
	}

	/**
	 * @param expireTimeStamp
	 *            the expireTimeStamp to set
	 */
	public void setExpireTimeStamp(long expireTimeStamp) {
		this.expireTimeStamp = expireTimeStamp;
	}

	/**
	 * @return the option
	 */
	public boolean isOption() {
		return option;
	}

	/**
	 * @param option
	 *            the option to set
	 */
	public void setOption(boolean option) {
		this.option = option;
	}

	/**
	 * @return the code
	 */
	public String getCode() {
		return code;
	}

	/**
	 * @param code
	 *            the code to set
	 */
	public void setCode(String code) {
		this.code = code;
	}

	/**
	 * @return the doneUrl
	 */
	public String getDoneUrl() {
		return doneUrl;
	}

	/**
	 * @param doneUrl
	 *            the doneUrl to set
	 */
	public void setDoneUrl(String doneUrl) {
		this.doneUrl = doneUrl;
	}

	/**
	 * @return deviceType
	 */
	public DeviceType getDeviceType() {
		return deviceType;
	}

	/**
	 * @param deviceType
	 *            DeviceType enum
	 */
	public void setDeviceType(DeviceType deviceType) {
		this.deviceType = deviceType;
	}

	/**
	 * Lists only this class's own fields, including code in full. Fields of MUMSSocialRequest are
	 * left out.
	 */
	@Override
	public String toString() {
		return "MUMSAskSocialNetworkConnectionRequest{" +
				"doneUrl='" + doneUrl + '\'' +
				", deviceType=" + deviceType +
				", option=" + option +
				", code='" + code + '\'' +
				", expireTimeStamp=" + expireTimeStamp +
				'}';
	}
}
