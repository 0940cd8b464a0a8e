/*
 * Navigation entry points that each take one batch of navigation commands.
 */
package com.ellanix.tng.base.navigation;

public interface BaseNavigator {
  void navigate(NavigationCommands navigationCommands);

  void toVersatile(NavigationCommands navigationCommands);

  void toJam(NavigationCommands navigationCommands);
}
