/*
 * Reply to a privacy policy update that returns the affected friend contacts as a sequence of
 * contact groups.
 */
package com.elvavo.management.messages.social;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.elvavo.management.messages.dto.MUMSSocialContact;

import java.util.Collection;

@JsonTypeName(value="UpdateSocialPrivacyPolicyResponse")
public class MUMSUpdateSocialPrivacyPolicyResponse extends MUMSSocialResponse {
	private static final long serialVersionUID = -7063198887968023215L;
	/**
	 * Nested: iterating yields collections, each holding contacts. The field is null until the
	 * setter runs, and the setter keeps the caller's reference as given.
	 */
	private Iterable<Collection<MUMSSocialContact>> influencedFriendContact;

	/**
	 * @return the influencedFriendContact
	 */
	public Iterable<Collection<MUMSSocialContact>> getInfluencedFriendContact() {
		return influencedFriendContact;
	}

	/**
	 * @param influencedFriendContact the influencedFriendContact to set
	 */
	public void setInfluencedFriendContact(Iterable<Collection<MUMSSocialContact>> influencedFriendContact) {
		this.influencedFriendContact = influencedFriendContact;
	}
}
