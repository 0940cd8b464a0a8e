/*
 * Declares three callbacks for a screen reaching, checking and leaving the top.
 */
package com.ellanix.tng.base.view.fragment;

public interface CustomLifecycle {
    void onBeingTop();
    boolean isOnTop();
    void onUnderlying();
}
