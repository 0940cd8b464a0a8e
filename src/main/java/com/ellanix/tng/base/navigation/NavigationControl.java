/*
 * Describes one navigation step as a mutable set of fields. These are the action name, a target
 * fragment and its arguments, transition flags, back-stack use, string and object arguments, a
 * callback for a pop's boolean result, and an optional answer request. NavigationCommandDispatcher
 * reads the action to pick an operation, and ZygoteNavigator reads the other fields while
 * performing it. Most setters return this, so a control can be built in one chained expression.
 */
package com.ellanix.tng.base.navigation;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import com.domain.sinodynamic.tng.consumer.function.Action01;
import com.ellanix.tng.base.view.bridge.AnswerPullableReceiver;
import com.ellanix.tng.base.view.bridge.BridgeRequest;

public class NavigationControl {

  /**
   * When true, ZygoteNavigator.handleAnswerRequest requires both bridgeRequest and
   * answerPullableReceiver to be non-null and throws IllegalArgumentException otherwise.
   */
  private boolean doRequestForAnswer = false;

  private BridgeRequest bridgeRequest;
  private AnswerPullableReceiver answerPullableReceiver;

  //above applies to add and pop and add only
  private String action;
  /**
   * For the inclusive and exclusive pop actions, this holds the name passed to the pop, and a null
   * value makes the navigator throw.
   */
  private String arg1;
  private String arg2;
  private Object object1;
  /**
   * Called with the boolean returned by a pop; used by pop and to-root actions, and skipped when
   * null.
   */
  private Action01<Boolean> actionAfterCommit;
  private Fragment fragment;
  private Bundle fragmentArgument;
  /**
   * Defaults are enter flag 0, back flag 1 and back stack on; generateTypicalAdd overrides the
   * back flag to 0, while generateTypicalPopAndAdd keeps 1.
   */
  private int transitionFlag = 0;
  private int transitionFlagBack = 1;
  private boolean withBackStack = true;

  public static NavigationControl generateTypicalAdd(Bundle fragmentArgument) {
    return new NavigationControl().setAction(NavigationActions.ADD_FRAGMENT)
            .setFragmentArgument(fragmentArgument)
            .setTransitionFlag(0)
            .setTransitionFlagBack(0);
  }

  public static NavigationControl generateTypicalPopAndAdd(Bundle fragmentArgument) {
    return new NavigationControl().setAction(NavigationActions.POP_AND_ADD)
            .setFragmentArgument(fragmentArgument);
  }


  /**
   * Sets the answer flag together with both values handleAnswerRequest needs, so one call makes
   * the control valid for an answer request.
   */
  public NavigationControl requestAnswer(@NonNull BridgeRequest bridgeRequest,
                                         @NonNull AnswerPullableReceiver dest) {
    this.doRequestForAnswer = true;
    this.bridgeRequest = bridgeRequest;
    this.answerPullableReceiver = dest;
    return this;
  }

  public Fragment getFragment() {
    return fragment;
  }

  public NavigationControl setFragment(Fragment fragment) {
    this.fragment = fragment;
    return this;
  }

  public Bundle getFragmentArgument() {
    return fragmentArgument;
  }

  public NavigationControl setFragmentArgument(Bundle fragmentArgument) {
    this.fragmentArgument = fragmentArgument;
    return this;
  }

  public boolean isDoRequestForAnswer() {
    return doRequestForAnswer;
  }

  public NavigationControl setDoRequestForAnswer(boolean doRequestForAnswer) {
    this.doRequestForAnswer = doRequestForAnswer;
    return this;
  }

  public BridgeRequest getBridgeRequest() {
    return bridgeRequest;
  }

  public NavigationControl setBridgeRequest(BridgeRequest bridgeRequest) {
    this.bridgeRequest = bridgeRequest;
    return this;
  }

  public AnswerPullableReceiver getAnswerPullableReceiver() {
    return answerPullableReceiver;
  }

  public NavigationControl setAnswerPullableReceiver(AnswerPullableReceiver answerPullableReceiver) {
    this.answerPullableReceiver = answerPullableReceiver;
    return this;
  }

  public Action01<Boolean> getActionAfterCommit() {
    return actionAfterCommit;
  }

  public NavigationControl setActionAfterCommit(Action01<Boolean> actionAfterCommit) {
    this.actionAfterCommit = actionAfterCommit;
    return this;
  }

  public int getTransitionFlag() {
    return transitionFlag;
  }

  public NavigationControl setTransitionFlag(int transitionFlag) {
    this.transitionFlag = transitionFlag;
    return this;
  }

  public int getTransitionFlagBack() {
    return transitionFlagBack;
  }

  public NavigationControl setTransitionFlagBack(int transitionFlagBack) {
    this.transitionFlagBack = transitionFlagBack;
    return this;
  }

  public boolean isWithBackStack() {
    return withBackStack;
  }

  public NavigationControl setWithBackStack(boolean withBackStack) {
    this.withBackStack = withBackStack;
    return this;
  }

  public String getArg1() {
    return arg1;
  }

  public NavigationControl setArg1(String arg1) {
    this.arg1 = arg1;
    return this;
  }

  public String getArg2() {
    return arg2;
  }

  public NavigationControl setArg2(String arg2) {
    this.arg2 = arg2;
    return this;
  }

  public String getAction() {
    return action;
  }

  public NavigationControl setAction(String action) {
    this.action = action;
    return this;
  }

  /**
   * Unlike the other setters this returns void, so it cannot be chained.
   */
  public void setObject1(Object object1) {
    this.object1 = object1;
  }

  public Object getObject1() {
    return object1;
  }
}
