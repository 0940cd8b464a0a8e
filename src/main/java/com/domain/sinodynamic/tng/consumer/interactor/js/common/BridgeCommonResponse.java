/*
 * Supplies fixed JSON status strings for bridge replies, and builds a status/errorCode object
 * paired with a data object for callers to fill.
 */
package com.domain.sinodynamic.tng.consumer.interactor.js.common;

import com.domain.sinodynamic.tng.consumer.json.JSONException;
import com.domain.sinodynamic.tng.consumer.json.JSONObject;
import com.domain.sinodynamic.tng.consumer.model.io.Pair;

public class BridgeCommonResponse {
	public static final String COMMON_SUCCESS = "{\"status\": \"success\"}";
	public static final String COMMON_FAIL = "{\"status\": \"fail\"}";
	public static final String COMMON_CANCEL = "{\"status\": \"cancel\"}";
	/**
	 * Formatted once at class load, giving the fail status with error code E0001.
	 */
	public static final String API_REQUEST_FAIL = String.format("{\"status\": \"fail\", \"errorCode\": \"%s\"}", BridgeErrorCode.ERROR_CODE_0001);

	/**
	 * The second element is attached under data only when hasDataObject is true. Otherwise it is a
	 * detached empty object, and filling it leaves the first object unchanged.
	 */
	public static Pair<JSONObject, JSONObject> makeTNGDefaultBridgeResponse(boolean status, String errorCode, boolean hasDataObject) {
		JSONObject resultObject = new JSONObject();
		try {
			resultObject.put("status", status?"success":"fail");
			resultObject.put("errorCode", errorCode);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		JSONObject dataObject = new JSONObject();
		if (hasDataObject) {
			dataObject = new JSONObject();
			try {
				resultObject.put("data", dataObject);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return new Pair<>(resultObject, dataObject);
	}


}
