/*
 * Forwards app background and foreground transitions to the M800 SDK's life-cycle manager through
 * MyM800LifeCycle.
 */
package com.data.ellanix.tng.consumer.model;

import com.domain.sinodynamic.tng.consumer.model.m800.MyM800LifeCycle;
import com.m800.sdk.IM800LifeCycle;
import com.m800.sdk.M800SDK;

public class MyM800LifeCycleImpl implements MyM800LifeCycle {

    private IM800LifeCycle lifeCycle;

    public MyM800LifeCycleImpl(IM800LifeCycle m800LifeCycle) {
        this.lifeCycle = m800LifeCycle;
    }

    public MyM800LifeCycleImpl(M800SDK m800SDK) {
        // Fetches the manager once here; later calls reuse this instance rather than asking the
        // SDK again.
        this.lifeCycle = m800SDK.getLifeCycleManager();
    }

    @Override
    public void applicationDidEnterBackground() {
        lifeCycle.applicationDidEnterBackground();
    }

    @Override
    public void applicationWillEnterForeground() {
        lifeCycle.applicationWillEnterForeground();
    }
}
