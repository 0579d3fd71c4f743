/*
 * Implements the outgoing call interface with fixed data only. The values given at construction
 * come back from the getters, and the no-argument form supplies empty ids, outgoing direction and
 * Onnet type. Setters, delegate registration and call actions all return without effect, so no
 * delegate ever gets a callback and the reported state never leaves Idle.
 */
package com.m800.sdk.call.internal;

import android.view.SurfaceView;

import com.m800.msme.api.M800Call;
import com.m800.msme.api.M800CallDelegate;
import com.m800.msme.api.M800OutgoingCall;

import java.util.Date;
import java.util.Map;

/**
 * A no-op outgoing call: setters and actions do nothing, the state is always Idle and it never
 * reports a push call. Only values given at construction are returned.
 */
public class EmptyCall implements M800OutgoingCall {
    /**
     * Set once in the constructor and never changed.
     */
    private M800Call.M800CallDirection direction;
    private M800Call.M800CallType callType;
    private String remoteUserId, localUserId;

    public EmptyCall(String remoteUserId,
            String localUserId,
            M800Call.M800CallDirection direction,
            M800Call.M800CallType callType){
        this.direction = direction;
        this.callType = callType;
        this.remoteUserId = remoteUserId;
        this.localUserId = localUserId;
    }
    /**
     * Both ids are empty strings, so getCallId and getRemoteUsername return "".
     */
    public EmptyCall() {
       this("","", M800Call.M800CallDirection.Outgoing, M800Call.M800CallType.Onnet);
    }

    @Override
    public void setVideoSurface(SurfaceView surface, M800Call.M800VideoSurfaceType surfaceType,
                                long x, long y, long width, long height,
                                long zOrder, M800Call.M800VideoScalingMode scalingMode) {

    }

    @Override
    public void setMediaEnabled(M800Call.M800CallMediaType mediaType, boolean enabled) {

    }

    @Override
    public void addDelegate(M800CallDelegate delegate) {

    }

    @Override
    public void sendDtmf(String dialString) {

    }

    @Override
    public void setHeader(String headerName, String headerValue) {

    }

    @Override
    public void startFilePlayback(String filePath, boolean separateAudioDevice, int repeatCount, boolean mixWithMicrophone, long receiverHandle) {

    }

    @Override
    public void setHeaders(Map<String, String> keyValueExtras) {

    }

    @Override
    public void setIceEnabled(boolean enabled) {

    }

    @Override
    public M800Call.M800CallState getState() {
        return M800Call.M800CallState.Idle;
    }

    @Override
    public M800Call.M800CallDirection getDirection() {
        return direction;
    }

    @Override
    public M800Call.M800CallType getType() {
        return callType;
    }

    /**
     * The call id is the remote user id, so two instances for the same remote user report the same
     * call id.
     */
    @Override
    public String getCallId() {
        return remoteUserId;
    }

    @Override
    public String getRemoteUsername() {
        return remoteUserId;
    }

    @Override
    public String getRemoteCarrier() {
        return localUserId;
    }

    @Override
    public Date getStartTime() {
        return new Date();
    }

    @Override
    public String getPushCallId() {
        return "";
    }

    @Override
    public boolean isPushCall() {
        return false;
    }

    @Override
    public void hangup() {

    }

    @Override
    public void hold() {

    }

    @Override
    public void unhold() {

    }

    @Override
    public void hangup(String reason, boolean force) {

    }

    @Override
    public void rejectVideoOffer() {

    }

    @Override
    public void removeDelegate(M800CallDelegate delegate) {

    }

    @Override
    public void dial() {

    }
}
