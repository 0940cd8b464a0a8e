/*
 * Accepts a BridgeRequest to be answered later.
 */
package com.ellanix.tng.base.view.bridge;

public interface Requestable {

  void request(BridgeRequest bridgeRequest);

}
