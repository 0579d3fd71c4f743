/*
 * A value object holding the remote user id, direction, call type and media set of a pending call,
 * with equality and hash over all four fields. Only the nested Builder can create one: it writes
 * each setter's value straight into a single private instance and hands that instance out once
 * from build. Before equals or hashCode is used, remoteUserId and mediaSet must be non-null on the
 * receiving object, and hashCode also needs direction and callType non-null, since each is
 * dereferenced.
 */
package com.m800.sdk.call;

import java.util.Set;

/**
 * Information related to a pending call.
 */
public class M800PendingCallInfo {
    /**
     * Private so that instances come only from Builder.
     */
    private M800PendingCallInfo() {
    }

    private String remoteUserId;
    private IM800CallControl.Direction direction;
    private IM800CallControl.CallType callType;
    private Set<IM800CallSession.Media> mediaSet;

    public String toString() {
        return "RemoteUserId:" + remoteUserId
                + " Direction:" + direction
                + " CallType:" + callType
                + " MediaSet:" + mediaSet;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        M800PendingCallInfo info = (M800PendingCallInfo) obj;

        // Direction and call type are compared by reference with ==, so two nulls count as equal
        // here.
        if (!(direction == info.direction)) {
            return false;
        }

        if (!(callType == info.callType)) {
            return false;
        }

        // Set equality ignores order, so the same media in a different set type or order still
        // match.
        if (!(mediaSet.equals(info.mediaSet))) {
            return false;
        }

        if (!remoteUserId.equals(info.remoteUserId)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals with a multiplier of 31, so objects that are equal
        // get equal hashes.
        return ((direction.hashCode() * 31
                + callType.hashCode()) * 31
                + mediaSet.hashCode()) * 31
                + remoteUserId.hashCode();
    }

    public static class Builder {
        /**
         * Setters change this one instance in place.
         */
        private M800PendingCallInfo pendingCallInfo = new M800PendingCallInfo();

        public Builder setDirection(IM800CallControl.Direction direction) {
            pendingCallInfo.direction = direction;
            return this;
        }

        public Builder setCallType(IM800CallControl.CallType callType) {
            pendingCallInfo.callType = callType;
            return this;
        }

        public Builder setMediaSet(Set<IM800CallSession.Media> mediaSet) {
            pendingCallInfo.mediaSet = mediaSet;
            return this;
        }

        public Builder setRemoteUserId(String remoteUserId) {
            pendingCallInfo.remoteUserId = remoteUserId;
            return this;
        }

        public M800PendingCallInfo build() {
            // build is one-shot: the instance is cleared below, so a second build throws here, and
            // a setter called after build fails because the instance is gone.
            if (pendingCallInfo == null) {
                throw new IllegalStateException("Already built");
            }

            M800PendingCallInfo pendingCallInfo = this.pendingCallInfo;
            this.pendingCallInfo = null;

            return pendingCallInfo;
        }
    }
}
