/*
 * A plain serializable record describing one device: string fields for its id, application, OS
 * version, model, platform, IP, browser, country and city, plus a last-seen time. Each field has a
 * bare getter and setter.
 */
package com.elvavo.management.messages;

import java.io.Serializable;

public class MUMSDevice implements Serializable {
	/**
	 * Java serialization checks this value, so changing it makes earlier serialized forms
	 * unreadable, while adding a field with it unchanged does not.
	 */
	private static final long serialVersionUID = 1225855266689379703L;

	private String id;
	private String applicationIdentifier;
	/**
	 * The snake_case field names carry into the getter names, so bean-based mappers such as
	 * Jackson see properties like "os_version" rather than "osVersion".
	 */
	private String os_version;
	private String device_model;
	private String platform;
	private String ip;
	private String web_browser;
	private String country;
	private String city;
	/**
	 * A primitive, so an unset time reads as 0 rather than null.
	 */
	private long last_seen_timestamp;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getApplicationIdentifier() {
		return applicationIdentifier;
	}

	public void setApplicationIdentifier(String applicationIdentifier) {
		this.applicationIdentifier = applicationIdentifier;
	}

	public String getOs_version() {
		return os_version;
	}

	public void setOs_version(String os_version) {
		this.os_version = os_version;
	}

	public String getDevice_model() {
		return device_model;
	}

	public void setDevice_model(String device_model) {
		this.device_model = device_model;
	}

	public String getPlatform() {
		return platform;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getWeb_browser() {
		return web_browser;
	}

	public void setWeb_browser(String web_browser) {
		this.web_browser = web_browser;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public long getLast_seen_timestamp() {
		return last_seen_timestamp;
	}

	public void setLast_seen_timestamp(long last_seen_timestamp) {
		this.last_seen_timestamp = last_seen_timestamp;
	}

	/**
	 * Lists all ten fields in declaration order.
	 */
	@Override
	public String toString() {
		return "MUMSDevice{" +
				"id='" + id + '\'' +
				", applicationIdentifier='" + applicationIdentifier + '\'' +
				", os_version='" + os_version + '\'' +
				", device_model='" + device_model + '\'' +
				", platform='" + platform + '\'' +
				", ip='" + ip + '\'' +
				", web_browser='" + web_browser + '\'' +
				", country='" + country + '\'' +
				", city='" + city + '\'' +
				", last_seen_timestamp=" + last_seen_timestamp +
				'}';
	}
}
