/*
 * Lets a component handle a back press and report the outcome as a boolean.
 */
package com.ellanix.tng.base.view.fragment;

public interface Backable {

  boolean onBackPressed();
}
