/*
 * Carries one call notification: the caller ID, the raw push Bundle and the call notification
 * type, on top of the JSON payload and meta tags inherited from the base payload. Every setter
 * returns this, so HandleCallComponent builds the payload in one chained expression before handing
 * it to the notification message channel.
 */
package com.ellanix.tng.base.m800.payload;

import android.os.Bundle;

import com.domain.sinodynamic.tng.consumer.interfacee.m800.CallNotificationPayload;
import com.ellanix.tng.base.m800.rpc.BaseNotificationPayloadImpl;

public class CallPayloadForM800 extends BaseNotificationPayloadImpl implements CallNotificationPayload {

	private String callId;
	private String callFrom;
	private Bundle bundle;

	private CallNotificationType callNotificationType;

	public CallPayloadForM800 setCallID(String id){
		this.callId = id;
		return this;
	}

	@Override
	public String getCallID() {
		return callId;
	}

	@Override
	public String getCallFrom() {
		return callFrom;
	}

	public CallPayloadForM800 setCallFrom(String mCallFrom) {
		this.callFrom = mCallFrom;
		return this;
	}

	public Bundle getBundle() {
		return bundle;
	}

	public CallPayloadForM800 setBundle(Bundle bundle) {
		this.bundle = bundle;
		return this;
	}

	@Override
	public CallNotificationType getCallNotificationType() {
		return callNotificationType;
	}
	public CallPayloadForM800 setCallNotificationType(CallNotificationType callNotificationType){
		this.callNotificationType = callNotificationType;
		return this;
	}
}
