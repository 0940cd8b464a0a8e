/*
 * Describes one address-book entry keyed by a phone number, together with the contacts in address
 * books that hold it. Its @JsonTypeInfo makes Jackson write an "@type" name property for it and
 * for subclasses such as MUMSABUser, and read that name back to choose the class. The ProGuard
 * annotation keeps the public members from being renamed or stripped, so the bean accessors
 * Jackson relies on remain.
 */
package com.elvavo.management.messages.dto;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;
import java.util.Collection;

import proguard.annotation.KeepPublicClassMembers;

/**
 * Represents an entity in an address book.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "@type")
@KeepPublicClassMembers
public class MUMSABEntity implements Serializable {

	/**
	 * Fixed version for Java serialization, inherited in effect by MUMSABUser's own separate
	 * value.
	 */
	private static final long serialVersionUID = -3215719593824890440L;

	/**
	 * The phone number of the entity.
	 */
	protected String phoneNumber;

	/**
	 * The contacts associated with the entity.
	 */
	private Collection<MUMSABContactInAddressBook> contactsInAddressBook;

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(final String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public Collection<MUMSABContactInAddressBook> getContactsInAddressBook() {
		return contactsInAddressBook;
	}

	/**
	 * Stores the caller's collection by reference; later changes to it show up in this entity.
	 */
	public void setContactsInAddressBook(final Collection<MUMSABContactInAddressBook>
			                                     contactsInAddressBook) {
		this.contactsInAddressBook = contactsInAddressBook;
	}

	@Override
	public String toString() {
		return "MUMSABEntity{" +
				"phoneNumber='" + phoneNumber + '\'' +
				", contactsInAddressBook=" + contactsInAddressBook +
				'}';
	}
}
