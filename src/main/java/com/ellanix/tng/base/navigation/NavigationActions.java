/*
 * String action names that NavigationCommandDispatcher compares with equals to choose which
 * navigator operation a control runs.
 */
package com.ellanix.tng.base.navigation;

public interface NavigationActions {
  String ADD_FRAGMENT = "ADD_FRAGMENT";
  String POP_BACK_STACK_INCLUSIVE = "POP_BACK_STACK_INCLUSIVE";
  String POP_BACK_STACK_EXCLUSIVE = "POP_BACK_STACK_EXCLUSIVE";
  String POP_TOP = "POP_TOP";
  String POP_AND_ADD = "POP_AND_ADD";

  String TO_ROOT = "TO_ROOT";
}
