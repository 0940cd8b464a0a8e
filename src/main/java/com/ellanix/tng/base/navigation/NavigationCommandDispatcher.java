/*
 * Routes each NavigationControl in a command batch to the matching ZygoteNavigator operation,
 * chosen by the control's action string. dispatch(NavigationCommands) walks the controls in list
 * order. For each control it validates the navigator's resource provider, runs a per-action hook
 * (prepare or validate), then calls the navigator's perform method. A navigator must be set first,
 * which the ZygoteNavigator constructor does through setNavigator. Subclasses can override the
 * empty prepare hooks to check or adjust controls before they run.
 */
package com.ellanix.tng.base.navigation;

import com.ellanix.tng.base.view.fragment.BaseFragment;

import timber.log.Timber;

public class NavigationCommandDispatcher<N extends ZygoteNavigator> {
  N navigator;

  public NavigationCommandDispatcher<N> setNavigator(N navigator) {
    this.navigator = navigator;
    return this;
  }

  /**
   * Throws IllegalStateException when no navigator is set; an empty control list dispatches
   * nothing. Controls run in order, and one that throws stops the ones after it.
   */
  public void dispatch(NavigationCommands navigationCommands) throws IllegalArgumentException {
    if (navigator == null) {
      throw new IllegalStateException("mNavigator cannot be null");
    }
    for (int i = 0; i < navigationCommands.controls.size(); i++) {
      dispatch(navigationCommands.controls.get(i));
    }
  }

  protected void prepareRoot(NavigationControl navigationControl, BaseFragment baseFragment) throws IllegalArgumentException {

  }

  protected void preparePopTop(NavigationControl navigationControl, BaseFragment baseFragment) throws IllegalArgumentException {
  }

  protected void preparePopInclusive(NavigationControl navigationControl, BaseFragment baseFragment) throws IllegalArgumentException {

  }

  protected void preparePopExclusive(NavigationControl navigationControl, BaseFragment baseFragment) throws IllegalArgumentException {

  }

  protected void validatePopAndAdd(NavigationControl navigationControl, BaseFragment baseFragment) throws IllegalArgumentException {
    if (baseFragment == null) {
      throw new IllegalArgumentException("base fragment cannot be null for pop and add");
    }
  }

  protected void validateAdd(NavigationControl navigationControl, BaseFragment baseFragment) throws IllegalArgumentException {
    if (baseFragment == null) {
      throw new IllegalArgumentException("base fragment cannot be null for add fragment");
    }
  }

  /**
   * The control's fragment is cast to BaseFragment, so a fragment of another type fails here. An
   * action matching none of the six constants is logged and otherwise ignored. Pop actions hand
   * the navigator the control's actionAfterCommit instead of the fragment.
   */
  public void dispatch(NavigationControl control) throws IllegalArgumentException {
    navigator.validateResProvider();
    BaseFragment baseFragment = (BaseFragment) control.getFragment();
    String action = control.getAction();
    Timber.d("dispatch control.getAction: %s", action);
    if (NavigationActions.ADD_FRAGMENT.equals(action)) {
      validateAdd(control, baseFragment);
      navigator.performAdd(control, baseFragment);
    } else if (NavigationActions.POP_AND_ADD.equals(action)) {
      validatePopAndAdd(control, baseFragment);
      navigator.performPopAndAdd(control, baseFragment);
    } else if (NavigationActions.POP_BACK_STACK_EXCLUSIVE.equals(action)) {
      preparePopExclusive(control, baseFragment);
      navigator.performPopExclusive(control, control.getActionAfterCommit());
    } else if (NavigationActions.POP_BACK_STACK_INCLUSIVE.equals(action)) {
      preparePopInclusive(control, baseFragment);
      navigator.performPopInclusive(control, control.getActionAfterCommit());
    } else if (NavigationActions.POP_TOP.equals(action)) {
      preparePopTop(control, baseFragment);
      navigator.performPopTop(control, control.getActionAfterCommit());
    } else if (NavigationActions.TO_ROOT.equals(action)) {
      prepareRoot(control, baseFragment);
      navigator.performToRoot(control, baseFragment);
    }
  }
}
