/*
 * Lets a holder take an answer once and ask whether it has.
 */
package com.ellanix.tng.base.view.bridge;

public interface AnswerPullable {

  BridgeAnswer pull();

  boolean hasPulled();
}
