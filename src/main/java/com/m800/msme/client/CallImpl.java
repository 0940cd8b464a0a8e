package com.m800.msme.client;

import android.view.SurfaceView;

import com.m800.msme.api.M800Call;
import com.m800.msme.api.M800CallDelegate;
import com.m800.msme.api.M800IncomingCall;
import com.m800.msme.api.M800OutgoingCall;
import com.m800.msme.jni.EMsmeMediaType;
import com.m800.msme.jni.MSMECall;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Java wrapper over a native call. One wrapper per native call; the native call reports its events
 * to CallEventCenter, which hands them to the delegates added here.
 */
public class CallImpl implements M800IncomingCall, M800OutgoingCall {
    private static final Map<MSMECall, WeakReference<CallImpl>> WRAPPERS =
            new WeakHashMap<MSMECall, WeakReference<CallImpl>>();

    private final MSMECall nativeCall;

    private CallImpl(MSMECall nativeCall) {
        this.nativeCall = nativeCall;
    }

    /**
     * Returns the wrapper of the native call, or null for a null call.
     */
    @Nullable
    static CallImpl wrap(@Nullable MSMECall nativeCall) {
        if (nativeCall == null) {
            return null;
        }
        synchronized (WRAPPERS) {
            WeakReference<CallImpl> ref = WRAPPERS.get(nativeCall);
            CallImpl call = ref != null ? ref.get() : null;
            if (call == null) {
                call = new CallImpl(nativeCall);
                if (ref == null) {
                    nativeCall.addDelegate(CallEventCenter.getInstance());
                }
                WRAPPERS.put(nativeCall, new WeakReference<CallImpl>(call));
            }
            return call;
        }
    }

    @Nullable
    static CallImpl fromNativeCall(@Nullable MSMECall nativeCall) {
        return wrap(nativeCall);
    }

    @Override
    @Nonnull
    public String callID() {
        return nativeCall.callID();
    }

    @Override
    @Nonnull
    public M800CallType callType() {
        return M800CallType.fromCode(nativeCall.callType());
    }

    @Override
    @Nonnull
    public M800CallDirection direction() {
        return M800CallDirection.fromCode(nativeCall.direction());
    }

    @Override
    @Nonnull
    public Date startTime() {
        return new Date(nativeCall.startTime());
    }

    @Override
    @Nonnull
    public Date endTime() {
        return new Date(nativeCall.endTime());
    }

    @Override
    @Nonnull
    public Date establishedTime() {
        return new Date(nativeCall.establishedTime());
    }

    @Override
    @Nonnull
    public String remotePhoneNumber() {
        return nativeCall.remotePhoneNumber();
    }

    @Override
    @Nonnull
    public M800CallState callState() {
        return M800CallState.valueOf(nativeCall.callState().name());
    }

    @Override
    public boolean hasOtherActiveCalls() {
        return nativeCall.hasOtherActiveCalls();
    }

    @Override
    public int statusCode() {
        return nativeCall.statusCode();
    }

    @Override
    @Nonnull
    public String myId() {
        return nativeCall.myId();
    }

    @Override
    @Nullable
    public String remoteCarrier() {
        return nativeCall.remoteCarrier();
    }

    @Override
    public void addCallDelegate(M800CallDelegate delegate) {
        CallEventCenter.getInstance().addCallDelegate(this, delegate);
    }

    @Override
    public void removeCallDelegate(M800CallDelegate delegate) {
        CallEventCenter.getInstance().removeCallDelegate(this, delegate);
    }

    @Override
    public void hold() {
        nativeCall.hold();
    }

    @Override
    public void unhold() {
        nativeCall.unhold();
    }

    @Override
    public void sendDTMF(String dtmf) {
        nativeCall.sendDTMF(dtmf);
    }

    @Override
    public void hangup() {
        nativeCall.hangup();
    }

    @Override
    public void hangup(String statusCode, boolean forkInvite) {
        nativeCall.hangup(statusCode, forkInvite);
    }

    @Override
    public void enableICE(boolean enable) {
        nativeCall.enableICE(enable);
    }

    @Override
    public boolean isEnableICE() {
        return nativeCall.isEnableICE();
    }

    @Override
    public void addCustomSIPHeader(@Nonnull String name, @Nonnull String value) {
        nativeCall.addCustomSIPHeader(name, value);
    }

    @Override
    public void removeCustomSIPHeader(@Nonnull String name) {
        nativeCall.removeCustomSIPHeader(name);
    }

    @Override
    public void rejectVideoRequest() {
        nativeCall.rejectVideoRequest();
    }

    @Override
    public void enableMedia(M800CallMediaType mediaType, boolean enable) {
        nativeCall.enableMedia(mediaType == M800CallMediaType.M800_CALL_MEDIA_TYPE_VIDEO
                ? EMsmeMediaType.eMSME_MEDIA_VIDEO : EMsmeMediaType.eMSME_MEDIA_AUDIO, enable);
    }

    @Override
    public void startFilePlayback(String filePath, boolean loop, int index, boolean enableEncryption,
                                  long encryptionKeyLength) {
        nativeCall.startFilePlayback(filePath, loop, index, enableEncryption, encryptionKeyLength);
    }

    @Override
    public void stopFilePlayback(long playbackId) {
        nativeCall.stopFilePlayback(playbackId);
    }

    @Override
    public String getPushCallId() {
        return nativeCall.getPushCallId();
    }

    @Override
    public boolean isPushCall() {
        return nativeCall.isPushCall();
    }

    @Override
    public void setVideoRenderSurfaces(SurfaceView view, M800VideoSurfaceType type, long leftCorner,
                                       long topCorner, long widthPercent, long heightPercent, long zOrder,
                                       M800VideoScalingMode scalingMode) {
        nativeCall.setVideoRenderSurfaces(view, type.ordinal(), leftCorner, topCorner, widthPercent,
                heightPercent, zOrder, scalingMode.ordinal());
    }

    @Override
    public void setVideoRotation(M800CallVideoRotation rotation) {
        nativeCall.setVideoRotation(rotation.ordinal());
    }

    @Override
    public void dial() {
        nativeCall.dial();
    }

    @Override
    public void cancel() {
        nativeCall.cancel();
    }

    @Override
    public void answer() {
        nativeCall.answer();
    }

    @Override
    public void reject(String reason) {
        nativeCall.reject(reason);
    }
}
