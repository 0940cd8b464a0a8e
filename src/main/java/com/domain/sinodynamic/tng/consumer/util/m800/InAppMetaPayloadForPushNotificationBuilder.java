/*
 * Builds a JSON string from selected fields of a received payload plus an optional push string.
 * Callers get an instance from empty(), set the payload and push through the chained setters, then
 * call build(). build reads the payload, so the payload must be set before build runs. Each copied
 * value goes through putIfNotNull, and a JSONException is printed rather than thrown, so a failed
 * key is simply left out of the result.
 */
package com.domain.sinodynamic.tng.consumer.util.m800;

import com.domain.sinodynamic.tng.consumer.json.JSONException;
import com.domain.sinodynamic.tng.consumer.json.JSONObject;

public class InAppMetaPayloadForPushNotificationBuilder {

	private JSONObject payLoadFromPush;
	private String push;

	private InAppMetaPayloadForPushNotificationBuilder() {

	}

	public static InAppMetaPayloadForPushNotificationBuilder empty() {
		return new InAppMetaPayloadForPushNotificationBuilder();
	}


	public JSONObject getPayLoadFromPush() {
		return payLoadFromPush;
	}

	public InAppMetaPayloadForPushNotificationBuilder setPayLoadFromPush(JSONObject payLoadFromPush) {
		this.payLoadFromPush = payLoadFromPush;
		return this;
	}

	public String getPush() {
		return push;
	}

	public InAppMetaPayloadForPushNotificationBuilder setPush(String push) {
		this.push = push;
		return this;
	}

	/**
	 * Copies app, redirect and callBack from the payload in that order, then adds push only when
	 * it is non-null.
	 */
	public String build() {
		JSONObject metaPayload = new JSONObject();
		copyFromPayload(metaPayload, "app");
		copyFromPayload(metaPayload, "redirect");
		copyFromPayload(metaPayload, "callBack");
		putIfNotNull(metaPayload, "push", push);
		return metaPayload.toString();
	}

	protected JSONObject copyFromPayload(JSONObject metaPayload, String key) {
		try {
			// A JSONException thrown by getString is caught below, so that key is skipped and the
			// others are still copied.
			metaPayload = putIfNotNull(metaPayload, key, payLoadFromPush.getString(key));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return metaPayload;

	}

	/**
	 * Skips the put when either the name or the value is null, so the output never holds a null
	 * entry. It returns the same object it was given.
	 */
	protected JSONObject putIfNotNull(JSONObject metaPayload, String name, String value) {
		if (name == null || value == null) {
			return metaPayload;
		}
		try {
			metaPayload.put(name, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return metaPayload;

	}
}
