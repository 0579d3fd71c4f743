/*
 * Immutable pair holding an SBC server string and whether TLS is used to reach it.
 */
package com.qualador.service;

public class SbcInfo {

	private String mServer;
	private boolean mUseTls;

	public SbcInfo(String sbc, boolean tls) {
		mServer = sbc;
		mUseTls = tls;
	}

	public String getServer() {
		return mServer;
	}

	public boolean getUseTls() {
		return mUseTls;
	}

}
