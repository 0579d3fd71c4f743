/*
 * Billing stores the storefront supports, each holding its own public key.
 */
package com.elvavo.store;

public enum StoreType {
	GooglePlay;

	private String mPublicKey = null;

	protected void setPublicKey(final String publicKey) {
		mPublicKey = publicKey;
	}

	public String getPublicKey() {
		return mPublicKey;
	}
}
