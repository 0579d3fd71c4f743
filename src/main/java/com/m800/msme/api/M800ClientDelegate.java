package com.m800.msme.api;

import android.os.Bundle;

import com.m800.msme.jni.StringMap;

public interface M800ClientDelegate {

    void onClientEvent(M800Client client, int code, Bundle imageInfo);

    /**
     * status and code arrive as longs and platform as a short.
     */
    void onClientStatus(M800Client client, long status, long code, short platform, boolean param);

    void onClientMessage(M800Client client, Bundle imageInfo);

    /**
     * headers is the StringMap wrapper. Converters.toMap copies it into a Java Map.
     */
    void onCallRedirected(M800Client client, M800IncomingCall incomingCall, M800OutgoingCall outgoingCall, boolean redirected, StringMap headers);

    void onIncomingCallReceived(M800Client client, M800IncomingCall incomingCall, StringMap headers);

    void onClientNotification(M800Client client, Bundle imageInfo);

    void onClientPush(M800Client client, Bundle imageInfo);
}
