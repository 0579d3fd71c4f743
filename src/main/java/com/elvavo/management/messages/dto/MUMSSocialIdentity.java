/*
 * Social contact extended with a graph id, an authorization token and the token's expiration
 * timestamp.
 */
package com.elvavo.management.messages.dto;

public class MUMSSocialIdentity extends MUMSSocialContact {
	private static final long serialVersionUID = -2787405975366322424L;
	
	/**
	 * Boxed Long, so an unset id is null and not 0.
	 */
	private Long graphId;
	private String authorizationToken;
	/**
	 * Also boxed, so it may be null. Nothing in this class compares it to the clock or fixes its
	 * unit.
	 */
	private Long authorizationTokenExpirationTimestamp;
	
	public Long getGraphId() {
		return graphId;
	}
	
	public void setGraphId(Long graphId) {
		this.graphId = graphId;
	}
	
	public String getAuthorizationToken() {
		return authorizationToken;
	}
	
	public void setAuthorizationToken(String authorizationToken) {
		this.authorizationToken = authorizationToken;
	}
	
	public Long getAuthorizationTokenExpirationTimestamp() {
		return authorizationTokenExpirationTimestamp;
	}
	
	public void setAuthorizationTokenExpirationTimestamp(Long authorizationTokenExpirationTimestamp) {
		this.authorizationTokenExpirationTimestamp = authorizationTokenExpirationTimestamp;
	}

}
