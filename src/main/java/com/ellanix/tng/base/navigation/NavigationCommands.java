/*
 * Holds an ordered batch of NavigationControl entries that a navigator dispatches in list order.
 * Static factories build single-control batches for each action, and the two pop-to-name factories
 * carry the stack name in arg1. Before dispatch, callers can fill the fragment of every add-type
 * control from a ProviderSource, which is asked for one fragment per control.
 */
package com.ellanix.tng.base.navigation;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.ellanix.tng.base.navigation.provider.ProviderSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NavigationCommands {

  List<NavigationControl> controls = new ArrayList<>();

  /**
   * With exactly one argument, Java picks this overload over the varargs one.
   */
  public NavigationCommands(NavigationControl navigationControl) {
    controls.add(navigationControl);
  }

  public NavigationCommands(NavigationControl... navigationControls) {
    controls.addAll(Arrays.asList(navigationControls));
  }

  public static NavigationCommands generateAdd(Bundle bundle) {
    return new NavigationCommands(NavigationControl.generateTypicalAdd(bundle));
  }

  public static NavigationCommands generatePopAndAdd(Bundle bundle) {
    return new NavigationCommands(NavigationControl.generateTypicalPopAndAdd(bundle));
  }

  public static NavigationCommands generatePopTop() {
    return new NavigationCommands(new NavigationControl()
            .setAction(NavigationActions.POP_TOP));
  }

  /**
   * arg1 must be non-null here, since ZygoteNavigator.performPopInclusive throws on a null arg1.
   */
  public static NavigationCommands generatePopInclusive(String stackName) {
    return new NavigationCommands(new NavigationControl()
            .setAction(NavigationActions.POP_BACK_STACK_INCLUSIVE)
            .setArg1(stackName));
  }

  public static NavigationCommands generatePopExclusive(String stackName) {
    return new NavigationCommands(new NavigationControl()
            .setAction(NavigationActions.POP_BACK_STACK_EXCLUSIVE)
            .setArg1(stackName));
  }

  public static NavigationCommands generateToRoot() {
    return new NavigationCommands(new NavigationControl()
            .setAction(NavigationActions.TO_ROOT));
  }

  public void addNavigationControl(NavigationControl navigationControl) {
    controls.add(navigationControl);
  }

  /**
   * Returns the live list, so changes made through it alter this batch.
   */
  public List<NavigationControl> getNavigationControls() {
    return controls;
  }

  /**
   * Keeps only ADD_FRAGMENT and POP_AND_ADD controls, in their original order; for example, a
   * batch of POP_TOP then ADD_FRAGMENT yields a one-element list holding the add.
   */
  public List<NavigationControl> findListOfControlInvolvingAddNavigation() {
    ArrayList<NavigationControl> list = new ArrayList<>();
    for (NavigationControl nc : getNavigationControls()) {
      String action = nc.getAction();
      if (NavigationActions.POP_AND_ADD.equals(action)) {
        list.add(nc);
      } else if (NavigationActions.ADD_FRAGMENT.equals(action)) {
        list.add(nc);
      }
    }
    return list;
  }

  public NavigationCommands addFragmentToControlsInvolvingAddNavigation(ProviderSource<Fragment> providerSource) {
    List<NavigationControl> list = findListOfControlInvolvingAddNavigation();
    addFragmentToNavigationControls(list, providerSource);
    return this;
  }

  /**
   * Calls demand once per control, so a list of two controls asks the provider for two fragments,
   * and an empty list asks for none.
   */
  public static void addFragmentToNavigationControls(List<NavigationControl> list,
                                                     ProviderSource<Fragment> providerSource) {
    for (NavigationControl nc : list) {
      nc.setFragment(providerSource.demand());
    }
  }
}
