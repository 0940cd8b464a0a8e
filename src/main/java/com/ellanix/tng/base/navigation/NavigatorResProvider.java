/*
 * Supplies the FragmentActivity and PausableHandler a navigator needs;
 * ZygoteNavigator.validateResProvider requires both to be non-null.
 */
package com.ellanix.tng.base.navigation;

import android.support.v4.app.FragmentActivity;

import com.ellanix.tng.base.handler.PausableHandler;

public interface NavigatorResProvider {
  FragmentActivity activity();

  PausableHandler getPausableHandler();
}
