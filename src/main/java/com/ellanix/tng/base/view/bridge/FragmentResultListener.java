package com.ellanix.tng.base.view.bridge;

/**
 * Callback for a BridgeAnswer sent back by an earlier fragment.
 */
public interface FragmentResultListener {

  /**
   * On Fragment Result is called when Former Sibling/Offspring Fragment send back result.
   *
   * @param result Result
   * @return true if this result has been handled
   */
  boolean onFragmentResult(BridgeAnswer result);
}
