/*
 * Receives client-level events: initialization, readiness and registration with their extras,
 * not-ready notices with a reason code, incoming calls with their headers, call reconciliation
 * between an incoming and an outgoing call, and onOodResponse timing reports.
 */
package com.m800.msme.api;

import android.os.Bundle;

import com.m800.msme.jni.StringMap;

public interface M800ClientDelegate {

    void onClientNotReady(M800Client client, int reason, Bundle extras);

    void onOodResponse(M800Client client, long startTime, long endTime, short statusCode, boolean isVideoCall);

    void onClientInitialized(M800Client client, Bundle extras);

    void onCallReconcile(M800Client client, M800IncomingCall incomingCall, M800OutgoingCall outgoingCall, boolean isCallReconcile, StringMap headers);

    void onIncomingCallReceived(M800Client client, M800IncomingCall incomingCall, StringMap headers);

    void onClientReady(M800Client client, Bundle extras);

    void onClientRegistered(M800Client client, Bundle extras);
}
