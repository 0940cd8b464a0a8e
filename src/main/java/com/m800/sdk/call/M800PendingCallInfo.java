/*
 * Carries the direction, call type, media set and remote user id of a pending call as a read-only
 * value, filled once through the nested Builder. The builder writes into one private instance, and
 * build() returns that instance and clears the field. Each builder therefore yields one object,
 * and a second build() throws IllegalStateException.
 */
package com.m800.sdk.call;

import java.util.Set;

/**
 * Pending call info includes basic information about call.
 */
public class M800PendingCallInfo {

    private IM800CallSession.Direction direction;

    private IM800CallSession.CallType callType;

    private Set<IM800CallSession.Media> medias;

    private String remoteUserId;

    private M800PendingCallInfo() {

    }

    /**
     * Get call direction
     *
     * @return call direction
     *
     * @see IM800CallSession.Direction
     */
    public IM800CallSession.Direction getDirection() {
        return direction;
    }

    /**
     * Get call type
     *
     * @return call type
     */
    public IM800CallSession.CallType getCallType() {
        return callType;
    }

    /**
     * Get media set
     *
     * @return media set
     */
    public Set<IM800CallSession.Media> getMedias() {
        return medias;
    }

    /**
     * Get remote user Id
     *
     * @return remote user Id
     */
    public String getRemoteUserId() {
        return remoteUserId;
    }

    @Override
    public String toString() {
        return "RemoteUserId:" + remoteUserId + " Direction:" + direction + " CallType:" + callType + " MediaSet:" + medias;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        M800PendingCallInfo that = (M800PendingCallInfo) o;

        // Compares the enums by identity. It dereferences medias and remoteUserId, so both must be
        // set on this object or equals throws NullPointerException.
        return direction == that.direction && callType == that.callType &&
                medias.equals(that.medias) && remoteUserId.equals(that.remoteUserId);
    }

    @Override
    public int hashCode() {
        // All four fields are dereferenced, so hashCode throws NullPointerException if the builder
        // left any of them unset.
        int result = direction.hashCode();
        result = 31 * result + callType.hashCode();
        result = 31 * result + medias.hashCode();
        result = 31 * result + remoteUserId.hashCode();
        return result;
    }

    public static class Builder {

        private M800PendingCallInfo callInfo = new M800PendingCallInfo();

        public Builder setDirection(IM800CallSession.Direction direction) {
            this.callInfo.direction = direction;
            return this;
        }

        public Builder setCallType(IM800CallSession.CallType callType) {
            this.callInfo.callType = callType;
            return this;
        }

        /**
         * Stores the caller's set itself, not a copy. Later changes to that set show through
         * getMedias and alter equals and hashCode.
         */
        public Builder setMedias(Set<IM800CallSession.Media> medias) {
            this.callInfo.medias = medias;
            return this;
        }

        public Builder setRemoteUserId(String remoteUserId) {
            this.callInfo.remoteUserId = remoteUserId;
            return this;
        }

        /**
         * No field is required here, and any field left unset stays null.
         */
        public M800PendingCallInfo build() {
            if (callInfo == null) {
                throw new IllegalStateException("Already built");
            }

            M800PendingCallInfo instance = callInfo;
            callInfo = null;

            return instance;
        }
    }
}
