/*
 * Request to synchronise an address book with deleted entry ids, updated contacts and a flag
 * asking that previous data be cleared.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.elvavo.management.messages.dto.MUMSContactInAddressBook;

import java.util.Collection;

@JsonTypeName("SyncAddressBookRequest")
public class MUMSSyncAddressBookRequest extends MUMSRequest {

	private static final long serialVersionUID = 7556039002769165128L;
	
	/**
	 * Deleted entries are given only as numeric ids, while updated ones carry full contact
	 * objects.
	 */
	private Collection<Long> deletedEntries;
	private Collection<MUMSContactInAddressBook> updatedEntries;
	/**
	 * Defaults to false when the message omits it.
	 */
	private boolean clearPreviousData;

	public Collection<Long> getDeletedEntries() {
		return deletedEntries;
	}

	public void setDeletedEntries(Collection<Long> deletedEntries) {
		this.deletedEntries = deletedEntries;
	}

	public Collection<MUMSContactInAddressBook> getUpdatedEntries() {
		return updatedEntries;
	}

	public void setUpdatedEntries(
			Collection<MUMSContactInAddressBook> updatedEntries) {
		this.updatedEntries = updatedEntries;
	}

	public boolean isClearPreviousData() {
		return clearPreviousData;
	}

	public void setClearPreviousData(boolean clearPreviousData) {
		this.clearPreviousData = clearPreviousData;
	}
	
	@Override
	public String toString() {
		return "MUMSSyncAddressBookRequest{" +
				"deletedEntries=" + deletedEntries +
				", updatedEntries=" + updatedEntries +
				", clearPreviousData=" + clearPreviousData+
				'}';
	}	
}
