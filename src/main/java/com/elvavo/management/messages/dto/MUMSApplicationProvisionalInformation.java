/*
 * Groups provisioning data for an application: instance allocations, attributes, agreements, a
 * version upgrade, social networks, a device profile and a country code. setAttributes also
 * rebuilds a name-to-value lookup map, which getAttributeMap exposes and JSON skips. The map
 * therefore matches the attribute collection as it stood when setAttributes last ran.
 */
package com.elvavo.management.messages.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class MUMSApplicationProvisionalInformation {
	private Collection<MUMSInstanceAllocation> allocations;
	private Collection<MUMSAttribute> attributes;
	private Collection<Object> agreements;
	private MUMSVersionUpgrade versionUpgrade;
	private Collection<MUMSSocialNetwork> socialNetworks;
	private MUMSDeviceProfile deviceProfile;

	private String countryCode;

	@JsonIgnore
	private final Map<String, String> mAttributeMap = new HashMap<>();
	
	public Collection<MUMSInstanceAllocation> getAllocations() {
		return allocations;
	}
	
	public void setAllocations(Collection<MUMSInstanceAllocation> allocations) {
		this.allocations = allocations;
	}
	
	public Collection<MUMSAttribute> getAttributes() {
		return attributes;
	}
	
	public void setAttributes(Collection<MUMSAttribute> attributes) {
		this.attributes = attributes;

		// Clearing first removes entries left by an earlier call, and a null collection leaves the
		// map empty.
		mAttributeMap.clear();
		if (attributes != null) {
			for (MUMSAttribute attribute : attributes) {
				// When two attributes share a name, the later one wins: [a=1, a=2] maps a to 2.
				mAttributeMap.put(attribute.getName(), attribute.getValue());
			}
		}
	}
	
	public Collection<Object> getAgreements() {
		return agreements;
	}
	
	public void setAgreements(Collection<Object> agreements) {
		this.agreements = agreements;
	}
	
	public MUMSVersionUpgrade getVersionUpgrade() {
		return versionUpgrade;
	}
	
	public void setVersionUpgrade(MUMSVersionUpgrade versionUpgrade) {
		this.versionUpgrade = versionUpgrade;
	}
	
	public Collection<MUMSSocialNetwork> getSocialNetworks() {
		return socialNetworks;
	}
	
	public void setSocialNetworks(Collection<MUMSSocialNetwork> socialNetworks) {
		this.socialNetworks = socialNetworks;
	}
	
	public MUMSDeviceProfile getDeviceProfile() {
		return deviceProfile;
	}
	
	public void setDeviceProfile(MUMSDeviceProfile deviceProfile) {
		this.deviceProfile = deviceProfile;
	}
	
	public String getCountryCode() {
		return countryCode;
	}
	
	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	/**
	 * Returns the live map, so a caller's edits stay in it until the next setAttributes call
	 * clears it.
	 */
	public Map<String, String> getAttributeMap() {
		return mAttributeMap;
	}

	@Override
	public String toString() {
		return "MUMSApplicationProvisionalInformation{" +
				"allocations=" + allocations +
				", attributes=" + attributes +
				", agreements=" + agreements +
				", versionUpgrade=" + versionUpgrade +
				", socialNetworks=" + socialNetworks +
				", deviceProfile=" + deviceProfile +
				", countryCode='" + countryCode + '\'' +
				", mAttributeMap=" + mAttributeMap +
				'}';
	}
}
