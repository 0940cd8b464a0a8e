/*
 * Reads the pending request and records an answer for it.
 */
package com.ellanix.tng.base.view.bridge;

public interface Answerable {

  Answerable answerRequest(BridgeAnswer answer);

  BridgeRequest getRequest();
}
