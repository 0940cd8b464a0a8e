/*
 * Implements M800OutgoingCall as an inert call object. It keeps only the ID, carrier, direction
 * and type given at construction and reports them back. Every action method does nothing, and the
 * other queries return fixed values such as Idle, 0, false or an empty string, or the current
 * time. No field changes after construction, so an instance can be handed to code that expects a
 * call without any engine work taking place.
 */
package com.m800.sdk.call.internal;

import android.view.SurfaceView;

import com.m800.msme.api.M800Call;
import com.m800.msme.api.M800CallDelegate;
import com.m800.msme.api.M800OutgoingCall;

import java.util.Date;

public class EmptyCall implements M800OutgoingCall {

    private M800Call.M800CallDirection direction;
    private M800Call.M800CallType callType;
    private String callId;
    private String carrier;

    public EmptyCall(String id, String carrier, M800Call.M800CallDirection direction, M800Call.M800CallType callType){
        this.direction = direction;
        this.callType = callType;
        this.callId = id;
        this.carrier = carrier;
    }
    /**
     * Defaults to an empty ID and carrier, with an outgoing ONNET type.
     */
    public EmptyCall(){
        this("","", M800Call.M800CallDirection.Outgoing, M800Call.M800CallType.Onnet);
    }

    @Override
    public void addCallDelegate(M800CallDelegate delegate) {

    }

    @Override
    public void removeCallDelegate(M800CallDelegate delegate) {

    }

    /**
     * Always reports Idle, because none of the action methods changes any state.
     */
    @Override
    public M800Call.M800CallState callState() {
        return M800Call.M800CallState.Idle;
    }

    @Override
    public M800Call.M800CallDirection direction() {
        return direction;
    }

    @Override
    public M800Call.M800CallType callType() {
        return callType;
    }

    @Override
    public String callID() {
        return callId;
    }

    @Override
    public String myId() {
        return "";
    }

    /**
     * Reports the call ID as the remote number, so with the default constructor both are empty
     * strings.
     */
    @Override
    public String remotePhoneNumber() {
        return callId;
    }

    @Override
    public String remoteCarrier() {
        return carrier;
    }

    @Override
    public int statusCode() {
        return 0;
    }

    /**
     * Each time query builds a new Date, so the start, established and end times are all the
     * moment of the query and differ from one call to the next.
     */
    @Override
    public Date startTime() {
        return new Date();
    }

    @Override
    public Date establishedTime() {
        return new Date();
    }

    @Override
    public Date endTime() {
        return new Date();
    }

    @Override
    public boolean isPushCall() {
        return false;
    }

    @Override
    public String getPushCallId() {
        return "";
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
    public void enableICE(boolean enable) {

    }

    @Override
    public boolean isEnableICE() {
        return false;
    }

    @Override
    public void addCustomSIPHeader(String key, String value) {

    }

    @Override
    public void removeCustomSIPHeader(String key) {

    }

    @Override
    public void sendDTMF(String key) {

    }

    @Override
    public void startFilePlayback(String filePath, boolean transmitToRemote, int numberOfRepetitions, boolean notifyOnEachLoop, long controlBlockReference) {

    }

    @Override
    public void stopFilePlayback(long controlBlockReference) {

    }

    @Override
    public boolean hasOtherActiveCalls() {
        return false;
    }

    @Override
    public void setVideoRotation(M800Call.M800CallVideoRotation m800CallVideoRotation) {

    }

    @Override
    public void setVideoRenderSurfaces(SurfaceView surfaceView, M800Call.M800VideoSurfaceType m800VideoSurfaceType, long leftCorner, long topCorner, long widthPercent, long heightPercent, long zOrder, M800Call.M800VideoScalingMode m800VideoScalingMode) {

    }

    @Override
    public void enableMedia(M800Call.M800CallMediaType m800CallMediaType, boolean enable) {

    }

    @Override
    public void rejectVideoRequest() {

    }

    @Override
    public void hangup(String statusCode, boolean forkInvite) {

    }

    /**
     * Dialing, cancelling and hanging up do nothing, so no delegate is ever notified;
     * addCallDelegate does not keep the delegate at all.
     */
    @Override
    public void dial() {

    }

    @Override
    public void cancel() {

    }
}
