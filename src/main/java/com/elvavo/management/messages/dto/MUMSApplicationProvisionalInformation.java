/*
 * Bundles the provisioning data given to an application: service instance allocations, name/value
 * attributes, user agreements, version upgrade details, social networks, a device profile and a
 * country code. Besides the raw attribute collection it keeps a name-to-value map, rebuilt by
 * setAttributes, so getAttributeMap can look attributes up by name. The map is excluded from JSON,
 * so after reading it is filled only because Jackson calls setAttributes for an "attributes"
 * property.
 */
package com.elvavo.management.messages.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import proguard.annotation.KeepName;
import proguard.annotation.KeepPublicClassMembers;

/**
 * Application provisional information.
 */
@KeepName
@KeepPublicClassMembers
public class MUMSApplicationProvisionalInformation {

	private Collection<MUMSInstanceAllocation> allocations;
	private Collection<MUMSAttribute> attributes;
	private Collection<MUMSUserAgreement> agreements;
	private MUMSVersionUpgrade versionUpgrade;
	private Collection<MUMSSocialNetwork> socialNetworks;
	private MUMSDeviceProfile deviceProfile;
	private String countryCode;
	
	/**
	 * A view derived from attributes. It is final and never replaced, so a reference from
	 * getAttributeMap stays live and sees every later rebuild.
	 */
	@JsonIgnore
	private final Map<String, String> attributeMap = new HashMap<String, String>();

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
		
		// Clearing first drops entries from any earlier collection, so setAttributes(null) leaves
		// the map empty rather than stale.
		attributeMap.clear(); 
		if(null != attributes) {
			// When names repeat, the later attribute wins, so [a=1, a=2] maps a to 2. Later
			// changes to the collection itself are not mirrored in the map.
			for(MUMSAttribute attr: attributes) 
				attributeMap.put(attr.getName(), attr.getValue());
		}
	}

	public Collection<MUMSUserAgreement> getAgreements() {
		return agreements;
	}

	public void setAgreements(Collection<MUMSUserAgreement> agreements) {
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
	 * Returns the internal map itself, not a copy, and writes made through it are not reflected in
	 * getAttributes.
	 */
	public Map<String, String> getAttributeMap(){
		return attributeMap;
	}

	@Override
	public String toString() {
		// Prints the derived map under the label "mAttributeMap", after the fields it is built
		// from.
		return "MUMSApplicationProvisionalInformation{" +
			"allocations=" + allocations +
			", attributes=" + attributes +
			", agreements=" + agreements +
			", versionUpgrade=" + versionUpgrade +
			", socialNetworks=" + socialNetworks +
			", deviceProfile=" + deviceProfile +
			", countryCode='" + countryCode + '\'' +
			", mAttributeMap=" + attributeMap +
			'}';
	}
}
