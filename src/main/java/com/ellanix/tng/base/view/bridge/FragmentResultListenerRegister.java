/*
 * Takes a FragmentResultListener, whose callback reports whether it handled a result.
 */
package com.ellanix.tng.base.view.bridge;

public interface FragmentResultListenerRegister {

  void registerFragmentResultListener(FragmentResultListener fragmentResultListener);
}
