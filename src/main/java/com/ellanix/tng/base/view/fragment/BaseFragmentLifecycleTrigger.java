/*
 * Exposes BaseFragment's package-private top and underlying transitions to callers in other
 * packages by forwarding to them.
 */
package com.ellanix.tng.base.view.fragment;

public class BaseFragmentLifecycleTrigger {

    public static void triggerBeingTop(BaseFragment baseFragment) {
        baseFragment.dispatchBeingTop();
    }

    public static void triggerIsUnderlying(BaseFragment baseFragment) {
        baseFragment.dispatchUnderlying();
    }
}
