/*
 * Address-book user entity that adds a collection of carrier names to the inherited phone number
 * and contacts.
 */
package com.elvavo.management.messages.dto;

import java.util.Collection;

public class MUMSABUser extends MUMSABEntity {
	private static final long serialVersionUID = -6978547761855236598L;
	
	private Collection<String> carriers;
	
	public Collection<String> getCarriers() {
		return carriers;
	}
	
	public void setCarriers(Collection<String> carriers) {
		this.carriers = carriers;
	}
	
	@Override
	public String toString() {
		// Prints only carriers; the inherited phone number and contacts are left out.
		return "MUMSABUser{" +
				"carriers=" + carriers +
				'}';
	}
}
