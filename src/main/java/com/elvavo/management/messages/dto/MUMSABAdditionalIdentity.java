/*
 * Address-book entity that keeps the inherited phone number and contacts and adds a link to an
 * owning MUMSABUser.
 */
package com.elvavo.management.messages.dto;

public class MUMSABAdditionalIdentity extends MUMSABEntity {
	private static final long serialVersionUID = -306988602449459561L;
	
	private MUMSABUser owner;
	
	public MUMSABUser getOwner() {
		return owner;
	}
	
	public void setOwner(MUMSABUser owner) {
		this.owner = owner;
	}
	
	@Override
	public String toString() {
		// Prints only the owner and leaves out the inherited fields.
		return "MUMSABAdditionalIdentity{" +
				"owner=" + owner +
				'}';
	}
}
