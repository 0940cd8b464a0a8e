/*
 * Static helper that forwards a BridgeRequest to a Requestable.
 */
package com.ellanix.tng.base.view.bridge;

public class RequestResultBridgeHandler {

  public static void handleRequest(Requestable bridge, BridgeRequest request) {
    bridge.request(request);
  }
}
