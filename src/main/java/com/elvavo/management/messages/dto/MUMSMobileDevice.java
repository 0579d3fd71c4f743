/*
 * Serializable record of a mobile device and its network context. It holds identifiers, current
 * and home MCC/MNC codes, MSISDN, IMSI, resolution, CPU clock, RAM size, language, timezone, the
 * application and a collection of attributes. Each field has a plain getter and setter with no
 * checks, so any value, null included, is stored as given.
 */
package com.elvavo.management.messages.dto;

import java.io.Serializable;
import java.util.Collection;

public class MUMSMobileDevice implements Serializable {
	private static final long serialVersionUID = 7252882292528561321L;

	private String hardwareIdentifier;
	private String osIdentifier;
	private String uniqueIdentifier;
	private String platformIdentifier;
	/**
	 * Current and home codes are kept as separate pairs, so the present network and the home
	 * network can differ. Because they are strings, a leading zero such as in MNC "01" is kept.
	 */
	private String currentMCC;
	private String currentMNC;
	private String homeMCC;
	private String homeMNC;
	private String msisdn;
	private String resolution;
	/**
	 * Primitive floats start at 0.0, so a value that was never set cannot be told apart from a
	 * real 0.
	 */
	private float cpuClock;
	private float ramSize;
	private String imsi;
	/**
	 * Nested application object; toString prints it through that object's own toString.
	 */
	private MUMSApplication application;
	/**
	 * A plain collection with no lookup map built from it, so finding an attribute by name means
	 * scanning the collection.
	 */
	private Collection<MUMSAttribute> attributes;
	private String language;
	private String timezone;
	
	public String getHardwareIdentifier() {
		return hardwareIdentifier;
	}
	
	public void setHardwareIdentifier(String hardwareIdentifier) {
		this.hardwareIdentifier = hardwareIdentifier;
	}
	
	public String getOsIdentifier() {
		return osIdentifier;
	}
	
	public void setOsIdentifier(String osIdentifier) {
		this.osIdentifier = osIdentifier;
	}
	
	public String getUniqueIdentifier() {
		return uniqueIdentifier;
	}
	
	public void setUniqueIdentifier(String uniqueIdentifier) {
		this.uniqueIdentifier = uniqueIdentifier;
	}
	
	public String getPlatformIdentifier() {
		return platformIdentifier;
	}
	
	public void setPlatformIdentifier(String platformIdentifier) {
		this.platformIdentifier = platformIdentifier;
	}
	
	public String getCurrentMCC() {
		return currentMCC;
	}
	
	public void setCurrentMCC(String currentMCC) {
		this.currentMCC = currentMCC;
	}
	
	public String getCurrentMNC() {
		return currentMNC;
	}
	
	public void setCurrentMNC(String currentMNC) {
		this.currentMNC = currentMNC;
	}
	
	public String getHomeMCC() {
		return homeMCC;
	}
	
	public void setHomeMCC(String homeMCC) {
		this.homeMCC = homeMCC;
	}
	
	public String getHomeMNC() {
		return homeMNC;
	}
	
	public void setHomeMNC(String homeMNC) {
		this.homeMNC = homeMNC;
	}

	public String getMsisdn() {
		return msisdn;
	}
	
	public void setMsisdn(String msisdn) {
		this.msisdn = msisdn;
	}

	public MUMSApplication getApplication() {
		return application;
	}

	public void setApplication(MUMSApplication application) {
		this.application = application;
	}

	/**
	 * Returns the stored collection itself, so changes made by a caller show up on this device.
	 */
	public Collection<MUMSAttribute> getAttributes() {
		return attributes;
	}

	public void setAttributes(Collection<MUMSAttribute> attributes) {
		this.attributes = attributes;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getResolution() {
		return resolution;
	}

	public void setResolution(String resolution) {
		this.resolution = resolution;
	}

	public float getCpuClock() {
		return cpuClock;
	}

	public void setCpuClock(float cpuClock) {
		this.cpuClock = cpuClock;
	}

	public float getRamSize() {
		return ramSize;
	}

	public void setRamSize(float ramSize) {
		this.ramSize = ramSize;
	}

	public void setImsi(String imsi) {
		this.imsi = imsi;
	}

	public String getImsi() {
		return imsi;
	}

	public String getTimezone() {
		return timezone;
	}

	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}

	@Override
	public String toString() {
		// Lists all seventeen fields, and a null field prints as "null".
		return "MUMSMobileDevice{" +
				"hardwareIdentifier='" + hardwareIdentifier + '\'' +
				", osIdentifier='" + osIdentifier + '\'' +
				", uniqueIdentifier='" + uniqueIdentifier + '\'' +
				", platformIdentifier='" + platformIdentifier + '\'' +
				", currentMCC='" + currentMCC + '\'' +
				", currentMNC='" + currentMNC + '\'' +
				", homeMCC='" + homeMCC + '\'' +
				", homeMNC='" + homeMNC + '\'' +
				", msisdn='" + msisdn + '\'' +
				", resolution='" + resolution + '\'' +
				", cpuClock=" + cpuClock +
				", ramSize=" + ramSize +
				", imsi='" + imsi + '\'' +
				", application=" + application +
				", attributes=" + attributes +
				", language='" + language + '\'' +
				", timezone='" + timezone + '\'' +
				'}';
	}
}
