/*
 * Browser view contract that adds shake handling and activity restart, implemented by
 * VersatileFragment.
 */
package com.ellanix.tng.consumer.view.modern.versatile;

import com.ellanix.tng.base.view.WVJBBrowserView;

public interface VersatileView extends WVJBBrowserView {

    void onShakeDetected();

    void restartThisActivity();
}
