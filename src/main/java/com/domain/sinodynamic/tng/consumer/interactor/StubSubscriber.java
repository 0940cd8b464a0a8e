package com.domain.sinodynamic.tng.consumer.interactor;

import com.domain.sinodynamic.tng.consumer.uicontrol.UIConfig;

/**
 * StubSubscriber, a subscriber whose onStart(UIConfig) does nothing.
 *
 * @param <T> type of the observed items
 */
public class StubSubscriber<T> extends DefaultSubscriber<T> {

    /**
     * No-op in place of DefaultSubscriber's onStart(UIConfig).
     */
    @Override
    public void onStart(UIConfig param) {
        // intentionally empty
    }

}
