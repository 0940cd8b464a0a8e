package com.elvavo.management.messages.dto;

import java.io.Serializable;
import java.util.List;
import proguard.annotation.KeepPublicClassMembers;

/**
 * A native address-book contact sent for matching; uid is the decimal contact id.
 */
@KeepPublicClassMembers
public class MUMSContactInAddressBook implements Serializable {

	private static final long serialVersionUID = 1L;

	private String uid;
	private String firstName;
	private List<MUMSPhoneInAddressBook> phoneNumbers;
	private List<String> emailAddresses;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public List<MUMSPhoneInAddressBook> getPhoneNumbers() {
		return phoneNumbers;
	}

	public void setPhoneNumbers(List<MUMSPhoneInAddressBook> phoneNumbers) {
		this.phoneNumbers = phoneNumbers;
	}

	public List<String> getEmailAddresses() {
		return emailAddresses;
	}

	public void setEmailAddresses(List<String> emailAddresses) {
		this.emailAddresses = emailAddresses;
	}

	@Override
	public String toString() {
		return "MUMSContactInAddressBook{" + "uid=" + uid + ", firstName=" + firstName + ", phoneNumbers=" + phoneNumbers + ", emailAddresses=" + emailAddresses + '}';
	}
}
