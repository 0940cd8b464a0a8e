/*
 * Routes call events raised by the native call layer to the Java listeners registered for each
 * call. Native callbacks arrive through the overridden MSMECallDelegate methods. Each one wraps
 * the native reference as a call object with CallImpl.fromNativeCall, looks up the listeners
 * stored under that call's ID, and invokes the matching M800CallDelegate method on each, catching
 * and logging any exception so one listener cannot stop the rest. Listeners are added and removed
 * per call through the shared singleton, and a call's listener table is dropped once it reports it
 * will be destroyed. Some events also switch the audio communication mode before listeners run.
 */
package com.m800.msme.client;

import android.view.SurfaceView;

import com.m800.msme.api.Log;
import com.m800.msme.api.M800Call;
import com.m800.msme.api.M800Call.M800CallMediaType;
import com.m800.msme.api.M800CallDelegate;
import com.m800.msme.api.M800Client.M800VideoCameraSelection;
import com.m800.msme.jni.EMsmeMediaType;
import com.m800.msme.jni.MSMECallDelegate;
import com.m800.msme.jni.MSMECallRef;
import com.m800.msme.jni.MSMEVideoCameraSelection;
import com.m800.msme.jni.StringMap;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Internal object used for propagate delegate callbacks from the cpp layer to 
 * user.
 *
 */
public class CallEventCenter extends MSMECallDelegate {
    
    /**
     * Created eagerly when the class loads, so getInstance never returns null and every caller
     * shares this one listener table.
     */
    private static CallEventCenter instance = new CallEventCenter();
    private static String logTag = "M800CallEventCenter";
    
    // Map callID -> (delegate hash code -> delegate)
    private Map<String, Map<String, M800CallDelegate>> delegatesByCallId = new ConcurrentHashMap<String, Map<String, M800CallDelegate>>();
    
    public static CallEventCenter getInstance() {
        return instance;
    }
    
    /**
     * Private so the static instance stays the only one.
     */
    private CallEventCenter() {
        
    }
        
    /**
     * Registers a listener for one call, keyed first by the call's ID and then by the decimal
     * string of the listener's hashCode. For example, a listener whose hashCode is 12345 is stored
     * under "12345". A null call or null listener is logged as an error and ignored. Two listeners
     * with equal hashCode values count as the same entry, so the second is refused with a warning
     * instead of replacing the first.
     */
    public void addCallDelegate(M800Call call, M800CallDelegate delegate) {
        Log.d(logTag, "addCallDelegate:"+delegate);
        if (null == call) {
        	Log.e(logTag, "Error: invalid parameter - call session is null.");
        	return;
        }
        else if (null == delegate) {
        	Log.e(logTag, "Error: cannot add null delegate.");
            return;
        }
        
        // The call ID is the outer key, and events later look listeners up by the ID of the call
        // object built from the native reference, so both must yield the same ID string.
        String callId = call.callID();
        
        Log.d(logTag, "addCallDelegate for call:"+callId);
        Map<String, M800CallDelegate> delegates = delegatesByCallId.get(callId);
        // The first listener for a call creates its inner table. A concurrent map lets event
        // dispatch iterate it while listeners are added or removed from other threads.
        if (null == delegates) {
            delegates = new ConcurrentHashMap<String, M800CallDelegate>();
            delegatesByCallId.put(callId, delegates);
        }
        
        String key = String.valueOf(delegate.hashCode());
        // Re-adding the same listener keeps the existing entry and returns early, skipping the
        // exit log, so registration can be repeated without duplicating callbacks.
        if (!delegates.containsKey(key)) {
            delegates.put(key, delegate);
        }
        else {
            Log.w(logTag, "Warning: already had this delegate:" + delegate);
            return;
        }
                
        Log.d(logTag, "addCallDelegate()-Exit");
    }
              
    /**
     * Drops one listener from a call's table, using the same hashCode string key that
     * addCallDelegate stored. Removing a listener that was never added, or removing from a call
     * with no table, changes nothing. The inner map stays in place even when it becomes empty;
     * only callWillDestroy removes it.
     */
    public void removeCallDelegate(M800Call call, M800CallDelegate delegate) {
        Log.d(logTag, "removeCallDelegate:"+delegate);
        if (null == call) {
        	Log.e(logTag, "Error: invalid parameter - call session is null.");
        	return;
        }
        else if (null == delegate) {
        	Log.w(logTag, "Warning: cannot remove null delegate");
            return;
        }
        
        String callId = call.callID();

        Log.d(logTag, "removeCallDelegate for call:"+callId);
        Map<String, M800CallDelegate> delegates = delegatesByCallId.get(callId);
        // No table means nothing was ever registered for this call ID, or the table was already
        // cleared by callWillDestroy.
        if (null == delegates) {
            Log.d(logTag, "Not contains this delegate.");
        }
        else {
         
	        String key = String.valueOf(delegate.hashCode());
	        // Because the key is the hash rather than the object, any stored listener whose
	        // hashCode equals this one's is the entry removed.
	        delegates.remove(key);
	        Log.d(logTag, "removeCallDelegate()-Exit");
        }
    }
    
    /**
     * Returns the live inner map for the call's ID, so dispatch sees additions and removals as
     * they happen. When no table exists it returns a new empty HashMap, so dispatch loops for
     * calls without listeners simply run zero times. For a null call it logs an error and returns
     * null.
     */
    private Map<String, M800CallDelegate> getDelegates(M800Call call) {
        Map<String, M800CallDelegate> delegates = null;
        
        if (null == call) {
        	Log.e(logTag, "Error: invalid parameter - call is null.");
        	return delegates;
        }
        
        String key = call.callID();
        delegates = delegatesByCallId.get(key);
        
        if (null == delegates) {
            // This empty map is not stored, so looking up an unknown call leaves the table
            // unchanged.
            delegates = new HashMap<String, M800CallDelegate>();
        }
        
        return delegates;
    }
    
    /**
     * Always answers false for this center.
     */
    @Override
    public boolean isNeedToRemove() {
        return false;
    }

    /**
     * Reports the object's string form as its key; with a single instance there is a single key.
     */
    @Override
    public String uniqueKey() {
        return toString();
    }
    
    /**
     * Every dispatch method here follows the same steps. It resolves the native reference with
     * lock() and wraps it as a CallImpl, then iterates the call's listeners, skipping null
     * entries. Each listener call sits in its own try block, so an exception is logged at debug
     * level and the next listener still runs. The inner ConcurrentHashMap has a weakly consistent
     * iterator, so a listener may add or remove listeners during its callback without a
     * ConcurrentModificationException. Iteration order over the listeners is not defined.
     */
    @Override
    public void callHoldByLocal(MSMECallRef callRef, long code) {
        Log.d(logTag, "callHoldByLocal");
        CallImpl call = CallImpl.fromNativeCall(callRef.lock());
        for (M800CallDelegate delegate : getDelegates(call).values()) {
            if (null != delegate) {
                try {
                    delegate.callHoldByLocal(call);
                }
                catch(Exception e) {
                    Log.d(logTag, "Executing delegate failed:", e);
                }
            }
        }
    }

    /**
     * Same dispatch as callHoldByLocal, reporting that the local side released the hold.
     */
    @Override
    public void callUnholdByLocal(MSMECallRef callRef, long code) {
        Log.d(logTag, "callUnholdByLocal");
        CallImpl call = CallImpl.fromNativeCall(callRef.lock());
        for (M800CallDelegate delegate : getDelegates(call).values()) {
            if (null != delegate) {
                try {
                    delegate.callUnholdByLocal(call);
                }
                catch(Exception e) {
                    Log.d(logTag, "Executing delegate failed:", e);
                }
            }
        }
    }

    /**
     * Same dispatch pattern, reporting a hold placed by the remote side.
     */
    @Override
    public void callHoldByRemote(MSMECallRef callRef, long arg1) {
        Log.d(logTag, "callHoldByRemote");
        CallImpl call = CallImpl.fromNativeCall(callRef.lock());
        for (M800CallDelegate delegate : getDelegates(call).values()) {
            if (null != delegate) {
                try {
                    delegate.callHoldByRemote(call);
                }
                catch(Exception e) {
                    Log.d(logTag, "Executing delegate failed:", e);
                }
            }
        }
    }

    /**
     * Same dispatch pattern, reporting that the remote side released its hold.
     */
    @Override
    public void callUnHoldByRemote(MSMECallRef callRef, long arg1) {
        Log.d(logTag, "callUnHoldByRemote");
        CallImpl call = CallImpl.fromNativeCall(callRef.lock());
        for (M800CallDelegate delegate : getDelegates(call).values()) {
            if (null != delegate) {
                try {
                    delegate.callUnHoldByRemote(call);
                }
                catch(Exception e) {
                    Log.d(logTag, "Executing delegate failed:", e);
                }
            }
        }
    }

    @Override
    public void callMuted(MSMECallRef callRef, long code) {
        Log.d(logTag, "callMuted");
        CallImpl call = CallImpl.fromNativeCall(callRef.lock());
        for (M800CallDelegate delegate : getDelegates(call).values()) {
            //TODO: not implemented 
        }
    }

    @Override
    public void callUnmuted(MSMECallRef callRef, long code) {
        Log.d(logTag, "callUnmuted");
        CallImpl call = CallImpl.fromNativeCall(callRef.lock());
        for (M800CallDelegate delegate : getDelegates(call).values()) {
            //TODO: not implemented
        }
    }

    /**
     * File playback events below share the standard dispatch and pass only the call to listeners.
     */
    @Override
    public void callStartPlayingFilePlayback(MSMECallRef callRef, long code) {
        Log.d(logTag, "callStartPlayingFilePlayback");
        CallImpl call = CallImpl.fromNativeCall(callRef.lock());
        for (M800CallDelegate delegate : getDelegates(call).values()) {
            if (null != delegate) {
                try {
                    delegate.callStartPlayingFilePlayback(call);
                }
                catch(Exception e) {
                    Log.d(logTag, "Executing delegate failed:", e);
                }
            }
        }
    }
        
    /**
     * Same dispatch pattern for a restarted file playback.
     */
    @Override
    public void callRestartPlayingFilePlayback(MSMECallRef callRef, long code) {
        Log.d(logTag, "callRestartPlayingFilePlayback");
        CallImpl call = CallImpl.fromNativeCall(callRef.lock());
        for (M800CallDelegate delegate : getDelegates(call).values()) {
            if (null != delegate) {
                try {
                    delegate.callRestartPlayingFilePlayback(call);
                }
                catch(Exception e) {
                    Log.d(logTag, "Executing delegate failed:", e);
                }
            }
        }
    }
    
    /**
     * Same dispatch pattern for a file playback that could not be played.
     */
    @Override
    public void callFailedToPlayFilePlayback(MSMECallRef callRef, long code) {
        Log.d(logTag, "callFailedToPlayFilePlayback");
        CallImpl call = CallImpl.fromNativeCall(callRef.lock());
        for (M800CallDelegate delegate : getDelegates(call).values()) {
            if (null != delegate) {
                try {
                    delegate.callFailedToPlayFilePlayback(call);
                }
                catch(Exception e) {
                    Log.d(logTag, "Executing delegate failed:", e);
                }
            }
        }
    }
    
    /**
     * Same dispatch pattern, passing only the call when talking begins.
     */
    @Override
    public void callBeginTalking(MSMECallRef callRef, long code) {
        Log.d(logTag, "callBeginTalking");
        CallImpl call = CallImpl.fromNativeCall(callRef.lock());
        for (M800CallDelegate delegate : getDelegates(call).values()) {
            if (null != delegate) {
                try {
                    delegate.callBeginTalking(call);
                }
                catch(Exception e) {
                    Log.d(logTag, "Executing delegate failed:", e);
                }
            }
        }
    }
    
    /**
     * Turns the audio communication mode off for this call before any listener runs, so the switch
     * happens whatever the listeners do. The native headers are converted once into a Java map,
     * and every listener receives that same map object.
     */
    @Override
    public void callTerminated(MSMECallRef callRef, long code, StringMap headers) {
        Log.d(logTag, "callTerminated with code:"+code);
        M800Call call = CallImpl.fromNativeCall(callRef.lock());

    	Log.d(logTag, "callTerminated - setCommuicationMode to false for call " + call.callID());
    	// The call's ID goes with the request, so the mode change is tied to this call rather than
    	// to the audio device as a whole.
    	ClientFactory.getAudio().setCommunicationMode(false, false, call.callID());

    	Map<String, String> headersMap = ConversionUtils.toJavaMap(headers);
        for (M800CallDelegate delegate : getDelegates(call).values()) {
            if (null != delegate) {
                try {
                    // The long code is narrowed with an int cast, which keeps only its low 32
                    // bits; a code such as 486 passes through unchanged.
                    delegate.callTerminated(call, (int)code, headersMap);
                }
                catch(Exception e) {
                    Log.d(logTag, "callTerminated", e);
                }
            }
        }
    }
    
    /**
     * Same dispatch pattern for the dial event.
     */
    @Override
    public void callDial(MSMECallRef callRef, long code) {
        Log.d(logTag, "callDial");
        CallImpl call = CallImpl.fromNativeCall(callRef.lock());
        for (M800CallDelegate delegate : getDelegates(call).values()) {
            if (null != delegate) {
                try {
                    delegate.callDial(call);
                }
                catch(Exception e) {
                    Log.d(logTag, "Executing delegate failed:", e);
                }
            }
        }
    }

    /**
     * Turns the communication mode on before listeners run, then forwards the code unchanged as a
     * long, unlike callTerminated and callProgress, which narrow it to int.
     */
    @Override
    public void callWillStartMedia(MSMECallRef callRef, long code) {
        Log.d(logTag, "callWillStartMedia: " + code);
        M800Call call = CallImpl.fromNativeCall(callRef.lock());
        
    	Log.d(logTag, "callEstablishing - setCommuicationMode to true for call " + call.callID());
    	ClientFactory.getAudio().setCommunicationMode(true, false, call.callID());

    	for (M800CallDelegate delegate : getDelegates(call).values()) {
            if (null != delegate) {
                try {
                    delegate.callWillStartMedia(call, code);
                }
                catch(Exception e) {
                    Log.d(logTag, "Executing delegate failed:", e);
                }
            }
        }
    }
    
    /**
     * Like callWillStartMedia and callMediaAccepted, this turns the communication mode on for the
     * call before dispatch. The audio layer may therefore receive the on request from more than
     * one of these events.
     */
    @Override
    public void callEstablishing(MSMECallRef callRef, long code) {
        Log.d(logTag, "callEstablishing");
        M800Call call = CallImpl.fromNativeCall(callRef.lock());
        
    	Log.d(logTag, "callEstablishing - setCommuicationMode to true for call " + call.callID());
    	ClientFactory.getAudio().setCommunicationMode(true, false, call.callID());

    	for (M800CallDelegate delegate : getDelegates(call).values()) {
            if (null != delegate) {
                try {
                    delegate.callEstablishing(call);
                }
                catch(Exception e) {
                    Log.d(logTag, "Executing delegate failed:", e);
                }
            }
        }
    }
    
    @Override
    public void callAnswering(MSMECallRef callRef, long code) {
        Log.d(logTag, "callAnswering");
        CallImpl call = CallImpl.fromNativeCall(callRef.lock());
        for (M800CallDelegate delegate : getDelegates(call).values()) {
            //TODO: not implemented
        }
    }
    
    @Override
    public void callAnswered(MSMECallRef callRef, long code) {
        Log.d(logTag, "callAnswered");
        CallImpl call = CallImpl.fromNativeCall(callRef.lock());
        for (M800CallDelegate delegate : getDelegates(call).values()) {
            //TODO: not implemented
        }
    }
    
    /**
     * Converts the native headers once and shares that map with every listener. The code is
     * narrowed to int the same way callTerminated narrows it.
     */
    @Override
    public void callProgress(MSMECallRef callRef, long code, StringMap headers) {
        Log.d(logTag, "callProgress");
        CallImpl call = CallImpl.fromNativeCall(callRef.lock());
        Map<String, String> headersMap = ConversionUtils.toJavaMap(headers); 
        for (M800CallDelegate delegate : getDelegates(call).values()) {
            if (null != delegate) {
                try {
                    delegate.callProgress(call, (int)code, headersMap);
                }
                catch(Exception e) {
                    Log.d(logTag, "Executing delegate failed:", e);
                }
            }
        }
    }
    
    /**
     * Notifies listeners first and only then removes the call's table, so every listener
     * registered at that moment receives this last event. Afterwards, events for the same call ID
     * find no table and reach no listener. A listener added later starts a fresh table.
     */
    @Override
    public void callWillDestroy(MSMECallRef callRef, long code) {
        Log.d(logTag, "callWillDestroy");
        CallImpl call = CallImpl.fromNativeCall(callRef.lock());
        for (M800CallDelegate delegate : getDelegates(call).values()) {
            if (null != delegate) {
                try {
                    delegate.callWillDestroy(call);
                }
                catch(Exception e) {
                    Log.d(logTag, "Executing delegate failed:", e);
                }
            }
        }
        if (null != call) {
            delegatesByCallId.remove(call.callID());
        }
    }
    
    /**
     * Passes both totals through unchanged as longs.
     */
    @Override
    public void networkQualityReport(MSMECallRef callRef, long totalJB, long totalAR) {
        Log.d(logTag, "networkQualityReport");
        CallImpl call = CallImpl.fromNativeCall(callRef.lock());
        for (M800CallDelegate delegate : getDelegates(call).values()) {
            if (null != delegate) {
                try {
                    delegate.networkQualityReport(call, totalJB, totalAR);
                }
                catch(Exception e) {
                    Log.d(logTag, "Executing delegate failed:", e);
                }
            }
        }
    }

    /**
     * Maps the native media type to the public one before the loop, so all listeners get the same
     * value. Only eMSME_MEDIA_VIDEO becomes video; every other native value falls through to the
     * audio default.
     */
    @Override
    public void callNewMediaOffer(MSMECallRef callRef, EMsmeMediaType mediaType) {
    	Log.d(logTag, "callNewMediaOffer: " + mediaType);
    	CallImpl call = CallImpl.fromNativeCall(callRef.lock());
        M800CallMediaType m800MediaType = M800CallMediaType.M800_CALL_MEDIA_TYPE_AUDIO;
        if(mediaType == EMsmeMediaType.eMSME_MEDIA_VIDEO){
        	m800MediaType = M800CallMediaType.M800_CALL_MEDIA_TYPE_VIDEO;
        }
    	for (M800CallDelegate delegate : getDelegates(call).values()) {
            if (null != delegate) {
                try {
                    delegate.callNewMediaOffer(call, m800MediaType);
                }
                catch(Exception e) {
                    Log.d(logTag, "Executing delegate failed:", e);
                }
            }
        }

    }

    /**
     * The native side supplies the view as Object. The cast to SurfaceView happens inside each try
     * block, so a value of another type throws ClassCastException, which is logged for each
     * listener, and no listener receives it. A null view passes the cast and reaches listeners as
     * null.
     */
    @Override
    public void callEvLocalSurfaceViewCreated(MSMECallRef callRef, Object surfaceView) {
        Log.d(logTag, "callEvLocalSurfaceViewCreated");
        CallImpl call = CallImpl.fromNativeCall(callRef.lock());
        for (M800CallDelegate delegate : getDelegates(call).values()) {
        	if (null != delegate) {
        		try {
        			delegate.callEvLocalSurfaceViewCreated(call, (SurfaceView)surfaceView);
        		}
        		catch(Exception e) {
        			Log.d(logTag, "Executing delegate failed:", e);
        		}
        	}
        }
    }

    /**
     * Same cast and dispatch as the local view event, for the remote party's view.
     */
    @Override
    public void callEvRemoteSurfaceViewCreated(MSMECallRef callRef, Object surfaceView) {
        Log.d(logTag, "callEvRemoteSurfaceViewCreated");
        CallImpl call = CallImpl.fromNativeCall(callRef.lock());
        for (M800CallDelegate delegate : getDelegates(call).values()) {
        	if (null != delegate) {
        		try {
        			delegate.callEvRemoteSurfaceViewCreated(call, (SurfaceView)surfaceView);
        		}
        		catch(Exception e) {
        			Log.d(logTag, "Executing delegate failed:", e);
        		}
        	}
        }
    }

    /**
     * Forwards the current attempt count and the peer-network flag exactly as received.
     */
    @Override
    public void callReconnecting(MSMECallRef callRef, int currAttemp, boolean isPeerNetWorkIssue) {
        Log.d(logTag, "callReconnecting - attempts: "+ currAttemp + "isPeer: "+ isPeerNetWorkIssue);
        CallImpl call = CallImpl.fromNativeCall(callRef.lock());
        for (M800CallDelegate delegate : getDelegates(call).values()) {
        	if (null != delegate) {
        		try {
        			delegate.callReconnecting(call, currAttemp, isPeerNetWorkIssue);
        		}
        		catch(Exception e) {
        			Log.d(logTag, "Executing delegate failed:", e);
        		}
        	}
        }
    }

	/**
	 * Forwards the total attempt count once reconnection has failed.
	 */
	@Override
	public void callFailedToReconnect(MSMECallRef callRef, int totalAttemp) {
		Log.d(logTag, "callFailedToReconnect");
        CallImpl call = CallImpl.fromNativeCall(callRef.lock());
        for (M800CallDelegate delegate : getDelegates(call).values()) {
        	if (null != delegate) {
        		try {
        			delegate.callFailedToReconnect(call, totalAttemp);
        		}
        		catch(Exception e) {
        			Log.d(logTag, "Executing delegate failed:", e);
        		}
        	}
        }		
	}

	/**
	 * Among the media events, only acceptance turns the communication mode on before dispatch. The
	 * media type mapping matches callNewMediaOffer, and the code is forwarded as a long.
	 */
	@Override
	public void callMediaAccepted(MSMECallRef callRef, EMsmeMediaType mediaType, long code) {
		Log.d(logTag, "callMediaAccepted: " + mediaType);
		M800Call call = CallImpl.fromNativeCall(callRef.lock());

    	Log.d(logTag, "callMediaAccepted - setCommuicationMode to true for call " + call.callID());
    	ClientFactory.getAudio().setCommunicationMode(true, false, call.callID());


    	M800CallMediaType m800MediaType = M800CallMediaType.M800_CALL_MEDIA_TYPE_AUDIO;
        if(mediaType == EMsmeMediaType.eMSME_MEDIA_VIDEO){
        	m800MediaType = M800CallMediaType.M800_CALL_MEDIA_TYPE_VIDEO;
        }
        for (M800CallDelegate delegate : getDelegates(call).values()) {
        	if (null != delegate) {
        		try {
        			delegate.callMediaAccepted(call, m800MediaType, code);
        		}
        		catch(Exception e) {
        			Log.d(logTag, "Executing delegate failed:", e);
        		}
        	}
        }
	}

	/**
	 * Same media type mapping as callNewMediaOffer; rejection leaves the communication mode
	 * untouched.
	 */
	@Override
	public void callMediaRejected(MSMECallRef callRef, EMsmeMediaType mediaType,long code) {
		Log.d(logTag, "callMediaRejected: " + mediaType);
		CallImpl call = CallImpl.fromNativeCall(callRef.lock());

		M800CallMediaType m800MediaType = M800CallMediaType.M800_CALL_MEDIA_TYPE_AUDIO;
        if(mediaType == EMsmeMediaType.eMSME_MEDIA_VIDEO){
        	m800MediaType = M800CallMediaType.M800_CALL_MEDIA_TYPE_VIDEO;
        }
        for (M800CallDelegate delegate : getDelegates(call).values()) {
        	if (null != delegate) {
        		try {
        			delegate.callMediaRejected(call, m800MediaType, code);
        		}
        		catch(Exception e) {
        			Log.d(logTag, "Executing delegate failed:", e);
        		}
        	}
        }
	}

	/**
	 * Same media type mapping and dispatch for removed media, with no audio mode change.
	 */
	@Override
	public void callMediaRemoved(MSMECallRef callRef, EMsmeMediaType mediaType,long code) {
		Log.d(logTag, "callMediaRemoved: " + mediaType);
		CallImpl call = CallImpl.fromNativeCall(callRef.lock());

		M800CallMediaType m800MediaType = M800CallMediaType.M800_CALL_MEDIA_TYPE_AUDIO;
        if(mediaType == EMsmeMediaType.eMSME_MEDIA_VIDEO){
        	m800MediaType = M800CallMediaType.M800_CALL_MEDIA_TYPE_VIDEO;
        }
        for (M800CallDelegate delegate : getDelegates(call).values()) {
        	if (null != delegate) {
        		try {
        			delegate.callMediaRemoved(call, m800MediaType, code);
        		}
        		catch(Exception e) {
        			Log.d(logTag, "Executing delegate failed:", e);
        		}
        	}
        }
	}

    /**
     * Same media type mapping, reporting a lost stream with its code.
     */
    @Override
    public void callMediaStreamLost(MSMECallRef callRef, EMsmeMediaType mediaType,long code) {
        Log.d(logTag, "callMediaStreamLost: " + mediaType);
        CallImpl call = CallImpl.fromNativeCall(callRef.lock());

        M800CallMediaType m800MediaType = M800CallMediaType.M800_CALL_MEDIA_TYPE_AUDIO;
        if(mediaType == EMsmeMediaType.eMSME_MEDIA_VIDEO){
            m800MediaType = M800CallMediaType.M800_CALL_MEDIA_TYPE_VIDEO;
        }
        for (M800CallDelegate delegate : getDelegates(call).values()) {
            if (null != delegate) {
                try {
                    delegate.callMediaStreamLost(call, m800MediaType, code);
                }
                catch(Exception e) {
                    Log.d(logTag, "Executing delegate failed:", e);
                }
            }
        }
    }

    /**
     * Same media type mapping, reporting a resumed stream with its code.
     */
    @Override
    public void callMediaStreamResumed(MSMECallRef callRef, EMsmeMediaType mediaType,long code) {
        Log.d(logTag, "callMediaStreamResumed: " + mediaType);
        CallImpl call = CallImpl.fromNativeCall(callRef.lock());

        M800CallMediaType m800MediaType = M800CallMediaType.M800_CALL_MEDIA_TYPE_AUDIO;
        if(mediaType == EMsmeMediaType.eMSME_MEDIA_VIDEO){
            m800MediaType = M800CallMediaType.M800_CALL_MEDIA_TYPE_VIDEO;
        }
        for (M800CallDelegate delegate : getDelegates(call).values()) {
            if (null != delegate) {
                try {
                    delegate.callMediaStreamResumed(call, m800MediaType, code);
                }
                catch(Exception e) {
                    Log.d(logTag, "Executing delegate failed:", e);
                }
            }
        }
    }

    /**
     * Maps the peer's camera to the public enum: eMSME_VC_BACK becomes BACK, eMSME_VC_UNSPECIFIED
     * becomes DESELECT, and any other value keeps the FRONT default. The mapped value is computed
     * once and given to every listener.
     */
    @Override
    public void callPeerCameraStatusChange(MSMECallRef callRef, MSMEVideoCameraSelection cameraSelection) {
        Log.d(logTag, "callPeerCameraStatusChange: " + cameraSelection.toString());
        CallImpl call = CallImpl.fromNativeCall(callRef.lock());

        M800VideoCameraSelection m800VideoCamera = M800VideoCameraSelection.M800_VIDEO_CAMERA_FRONT;
        if(cameraSelection == MSMEVideoCameraSelection.eMSME_VC_BACK) {
            m800VideoCamera = M800VideoCameraSelection.M800_VIDEO_CAMERA_BACK;
        } else if (cameraSelection == MSMEVideoCameraSelection.eMSME_VC_UNSPECIFIED) {
            m800VideoCamera = M800VideoCameraSelection.M800_VIDEO_CAMERA_DESELECT;
        }

        for (M800CallDelegate delegate : getDelegates(call).values()) {
            if (null != delegate) {
                try {
                    delegate.callPeerCameraStatusChange(call, m800VideoCamera);
                }
                catch(Exception e) {
                    Log.d(logTag, "Executing delegate failed:", e);
                }
            }
        }
    }
}
