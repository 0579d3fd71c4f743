/*
 * Read-only accessors describing a call: timing values, result and terminate code, server address,
 * the calling and called number or JID, and whether it was outgoing.
 */
package com.elvavo.elvavo.call;

import com.elvavo.elvavo.calllog.CallResult;

public interface CallReport {

	public long getTotalCallTimeInMs();

	public long getCallUtilRingingDuration();

	public long getCallCreateTime();

	public long getCallEndTime();

	public CallResult getCallResult();

	public int getCallTerminateCode();

	public String getServerAddress();

	public String getCallingNumberOrJid();

	public String getCalledNumberOrJid();

	public boolean isOutgoingCall();
}
