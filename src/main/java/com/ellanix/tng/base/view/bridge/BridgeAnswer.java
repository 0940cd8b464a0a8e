/*
 * Mutable result record sent back over the request/result bridge. It holds a result code, the code
 * of the request it answers, an optional Intent and an optional object. Each setter returns the
 * same instance, so calls can be chained.
 */
package com.ellanix.tng.base.view.bridge;

import android.content.Intent;

public class BridgeAnswer {

  /**
   * Suggested values for resultCode; the field itself accepts any string.
   */
  public static final String RESULT_OK = "RESULT_OK";
  public static final String RESULT_CANCEL = "RESULT_CANCEL";
  public static final String RESULT_FAIL = "RESULT_FAIL";

  /**
   * The constructor leaves this null; RequestResultBridge.pull copies the request's code here.
   */
  private String requestCode;
  private String resultCode;
  private Intent data;
  private Object object;

  public BridgeAnswer(String resultCode) {
    this.resultCode = resultCode;
  }

  public String getRequestCode() {
    return requestCode;
  }

  public BridgeAnswer setRequestCode(String requestCode) {
    this.requestCode = requestCode;
    return this;
  }

  public String getResultCode() {
    return resultCode;
  }

  public BridgeAnswer setResultCode(String resultCode) {
    this.resultCode = resultCode;
    return this;
  }

  public Intent getData() {
    return data;
  }

  public BridgeAnswer setData(Intent data) {
    this.data = data;
    return this;
  }

  public Object getObject() {
    return object;
  }

  public BridgeAnswer setObject(Object object) {
    this.object = object;
    return this;
  }

  @Override public String toString() {
    return "BridgeAnswer{" +
        "requestCode='" + requestCode + '\'' +
        ", resultCode='" + resultCode + '\'' +
        ", data=" + data +
        ", object=" + object +
        '}';
  }
}
