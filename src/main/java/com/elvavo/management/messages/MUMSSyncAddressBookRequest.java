/*
 * Address book sync request under the Jackson type name SyncAddressBookRequest. It carries updated
 * entries as MUMSContactInAddressBook objects, deleted entries as Long values and a flag to clear
 * previous data, which is false until set. Each collection is stored by reference and stays null
 * until set.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.elvavo.management.messages.dto.MUMSContactInAddressBook;

import java.util.Collection;

@JsonTypeName("SyncAddressBookRequest")
public class MUMSSyncAddressBookRequest extends MUMSRequest {

	private static final long serialVersionUID = 7556039002769165128L;

	private Collection<MUMSContactInAddressBook> updatedEntries;
	/**
	 * Boxed Long elements, so the collection may hold null entries.
	 */
	private Collection<Long> deletedEntries;
	/**
	 * Has a setter and a getter; toString prints it.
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

	public void setClearPreviousData(boolean clearPreviousData) {
		this.clearPreviousData = clearPreviousData;
	}

	/**
	 * Uses the is prefix, where MUMSAdditionIdentitySignupRequest uses get; Jackson reads both as
	 * boolean properties.
	 */
	public boolean isClearPreviousData() {
		return clearPreviousData;
	}

	@Override
	public String toString() {
		// Prints deletedEntries before updatedEntries, the reverse of the field order.
		return "MUMSSyncAddressBookRequest{" +
				"deletedEntries=" + deletedEntries +
				", updatedEntries=" + updatedEntries +
				", clearPreviousData=" + clearPreviousData +
				'}';
	}
}
