/*
 * Callback handed an AnswerPullable from which an answer can be taken.
 */
package com.ellanix.tng.base.view.bridge;

public interface AnswerPullableReceiver {

  void receive (AnswerPullable pullable);
}
