/*
 * Handles a single error code: it reports the code, says whether it matches a given code, and
 * handles it using the response data.
 */
package com.domain.sinodynamic.tng.consumer.interfacee;

import com.domain.sinodynamic.tng.consumer.json.JSONObject;

public interface ErrorCodeItem
{
  boolean canHandleThisErrorCode(String errorCode);

  boolean handleErrorCode(JSONObject data, String errorCode);

  String getErrorCode();

}
