package com.ellanix.tng.base.view.bridge;

/**
 * Gets the Answerable so it can read the request and answer it.
 */
public interface AnswerableReceiver {

  /**
   * will callback followed by BridgeRequest
   */
  void accept(Answerable answerable);
}
