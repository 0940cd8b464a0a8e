package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.elvavo.management.messages.dto.MUMSABEntity;
import java.util.Collection;

/**
 * The address-book entries that belong to application users.
 */
@JsonTypeName("SyncAddressBookResponse")
public class MUMSSyncAddressBookResponse extends MUMSResponse {

	private static final long serialVersionUID = 1L;

	private Collection<MUMSABEntity> applicationUsers;

	public Collection<MUMSABEntity> getApplicationUsers() {
		return applicationUsers;
	}

	public void setApplicationUsers(Collection<MUMSABEntity> applicationUsers) {
		this.applicationUsers = applicationUsers;
	}

	@Override
	public String toString() {
		return "MUMSSyncAddressBookResponse{" + "applicationUsers=" + applicationUsers + '}';
	}
}
