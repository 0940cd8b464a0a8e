/*
 * Declares navigation entry points; all but one take a NavigationCommands batch, while
 * toCropImageActivity takes the calling BaseFragment, an int request and a Bundle.
 */
package com.ellanix.tng.base.navigation;

import android.os.Bundle;

import com.ellanix.tng.base.view.fragment.BaseFragment;

public interface ConciseNavigator {
  void toRxChat(NavigationCommands navigationCommands);

  void toVersatile(NavigationCommands navigationCommands);

  void toScanThingsFragment( NavigationCommands navigationCommands);

  void toExternalBrowser(NavigationCommands navigationCommands);

  void toInternalBrowser(NavigationCommands navigationCommands);

  void toCropImageActivity(BaseFragment baseFragment, int request, Bundle kvs);
}
