/*
 * Address book sync reply carrying a collection of MUMSABEntity as applicationUsers, under the
 * Jackson type name SyncAddressBookResponse.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.elvavo.management.messages.dto.MUMSABEntity;

import java.util.Collection;

@JsonTypeName("SyncAddressBookResponse")
public class MUMSSyncAddressBookResponse extends MUMSResponse {
	private static final long serialVersionUID = -7765868548880986189L;

	/**
	 * Null until set, in which case toString prints applicationUsers=null.
	 */
	private Collection<MUMSABEntity> applicationUsers;

	public Collection<MUMSABEntity> getApplicationUsers() {
		return applicationUsers;
	}

	public void setApplicationUsers(Collection<MUMSABEntity> applicationUsers) {
		this.applicationUsers = applicationUsers;
	}

	@Override
	public String toString() {
		return "MUMSSyncAddressBookResponse{" +
				"applicationUsers=" + applicationUsers +
				'}';
	}
}
