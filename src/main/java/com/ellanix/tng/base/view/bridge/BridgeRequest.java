/*
 * Mutable request record holding a string code and an optional payload object; setters return this
 * for chaining.
 */
package com.ellanix.tng.base.view.bridge;

public class BridgeRequest {

  /**
   * The no-argument constructor leaves the code as "0".
   */
  private String requestCode = "0";
  private Object object;

  public final static String REQUEST_CODE_EVERY_NAVIGATE = "1";

  public BridgeRequest() {
  }

  public BridgeRequest(
      String requestCode) {
    this.requestCode = requestCode;
  }

  public String getRequestCode() {
    return requestCode;
  }

  public BridgeRequest setRequestCode(String requestCode) {
    this.requestCode = requestCode;
    return this;
  }

  public Object getObject() {
    return object;
  }

  public BridgeRequest setObject(Object object) {
    this.object = object;
    return this;
  }

  @Override public String toString() {
    return "BridgeRequest{" +
        "requestCode=" + requestCode +
        ", object=" + object +
        '}';
  }
}
