/*
 * One-shot link between a requester and an answerer. request stores the BridgeRequest.
 * answerRequest stores a BridgeAnswer and may be called again, with the last call winning. pull
 * returns the answer stamped with the request's code.
 */
package com.ellanix.tng.base.view.bridge;

/**
 * U R response to request
 */
public class RequestResultBridge implements AnswerPullable, Answerable, Requestable {

  private BridgeRequest request;
  private BridgeAnswer answer;
  private boolean requested = false;
  private boolean pulled = false;

  /**
   * A second call throws even when it passes the same request.
   */
  @Override public void request(BridgeRequest bridgeRequest) throws UnsupportedOperationException {
    if (requested) {
      throw new UnsupportedOperationException("You cannot request twice");
    }
    requested = true;
    this.request = bridgeRequest;
  }

  @Override public BridgeRequest getRequest() {
    return request;
  }

  @Override public Answerable answerRequest(BridgeAnswer answer) {
    this.answer = answer;
    return this;
  }

  @Override public BridgeAnswer pull() throws UnsupportedOperationException {
    if (pulled) {
      throw new UnsupportedOperationException("You cannot pull twice");
    }
    // A null answer is returned unchanged. Otherwise this reads request, so request() is expected
    // to have run first.
    if (answer != null) {
      answer.setRequestCode(request.getRequestCode());
    }
    pulled = true;
    return answer;
  }

  @Override public boolean hasPulled() {
    return pulled;
  }
}
