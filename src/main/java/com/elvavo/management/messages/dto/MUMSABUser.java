/*
 * Adds to the address-book entity the carrier names it belongs to. Its toString prints only
 * carriers, so the inherited phone number and contacts do not appear in its log output.
 */
package com.elvavo.management.messages.dto;

import java.util.Collection;

import proguard.annotation.KeepPublicClassMembers;

/**
 * Represents a user entity in an address book.
 */
@KeepPublicClassMembers
public class MUMSABUser extends MUMSABEntity {

	private static final long serialVersionUID = -6978547761855236598L;

	/**
	 * The carrier names.
	 */
	private Collection<String> carriers;

	public Collection<String> getCarriers() {
		return carriers;
	}

	public void setCarriers(final Collection<String> carriers) {
		this.carriers = carriers;
	}

	@Override
	public String toString() {
		return "MUMSABUser{" +
				"carriers=" + carriers +
				'}';
	}
}
