/*
 * Fills a template by replacing each <%key%> placeholder with the payload's value for that key,
 * skipping empty values.
 */
package com.domain.sinodynamic.tng.consumer.util.m800;

import java.util.regex.Matcher;

import com.domain.sinodynamic.tng.consumer.json.JSONObject;
import com.domain.sinodynamic.tng.consumer.util.TextUtils;

public class NotificationModificationUtils {
	public static String transformTemplateByPayload(String result, JSONObject payload) {
		for (String key : payload.keySet()) {
			String valueFromPayload = payload.optString(key);
			if (!TextUtils.isEmpty(valueFromPayload)) {
				result = result.replaceAll(String.format("<\\u0025%s\\u0025>", key), Matcher.quoteReplacement(valueFromPayload));
			}
		}
		return result;
	}
}
