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
	 * Call setPayLoadFromPush first, because copyFromPayload reads the payload without a null
	 * check. The output holds only app, redirect, callBack and push.
	 */
	public String build() {
		JSONObject l = new JSONObject();
		copyFromPayload(l, "app");
		copyFromPayload(l, "redirect");
		copyFromPayload(l, "callBack");
		putIfNotNull(l, "push", push);
		return l.toString();
	}

	/**
	 * If getString throws JSONException, the key is left out and only the stack trace is printed.
	 */
	protected JSONObject copyFromPayload(JSONObject l, String key) {
		try {
			l = putIfNotNull(l, key, payLoadFromPush.getString(key));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return l;

	}

	/**
	 * A null name or value adds nothing, so absent fields never appear in the output as nulls.
	 */
	protected JSONObject putIfNotNull(JSONObject l, String name, String value) {
		if (name == null || value == null) {
			return l;
		}
		try {
			l.put(name, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return l;

	}
}
