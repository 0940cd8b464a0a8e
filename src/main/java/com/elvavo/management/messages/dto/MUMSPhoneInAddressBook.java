package com.elvavo.management.messages.dto;

import java.io.Serializable;
import proguard.annotation.KeepPublicClassMembers;

/**
 * A phone number of an address-book contact.
 */
@KeepPublicClassMembers
public class MUMSPhoneInAddressBook implements Serializable {

	private static final long serialVersionUID = 1L;

	private String phoneNumber;

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	@Override
	public String toString() {
		return "MUMSPhoneInAddressBook{" + "phoneNumber=" + phoneNumber + '}';
	}
}
