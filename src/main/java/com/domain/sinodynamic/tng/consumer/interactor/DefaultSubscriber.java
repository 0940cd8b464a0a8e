/*
 * Base Rx subscriber whose callbacks do nothing by default, with an added onStart(UIConfig)
 * variant. Rx's no-argument onStart forwards to that variant. It passes the attached use case's
 * UIConfig, or null when no use case was set.
 */
package com.domain.sinodynamic.tng.consumer.interactor;

import com.domain.sinodynamic.tng.consumer.uicontrol.UIConfig;

import rx.Subscriber;

public abstract class DefaultSubscriber<T> extends Subscriber<T> {
    /**
     * Must be set through setUseCase before subscribing, because onStart runs at subscription and
     * reads the UIConfig from it.
     */
    private UseCase useCase;
    /**
     * always check null
     */
    public abstract void onStart(UIConfig uiConfig);

    @Override
    public void onStart() {
        // Without a use case this passes null, so every onStart(UIConfig) implementation must
        // handle null.
        onStart(useCase != null ? useCase.getUIConfig() : null);
    }

    @Override
    public void onCompleted() {
    // no op by default
    }

    @Override
    public void onError(Throwable e) {

    }

    @Override
    public void onNext(T t) {
        // no op by default
    }

    public void setUseCase(UseCase useCase) {
        this.useCase = useCase;
    }

    protected UseCase getUseCase() {
        return useCase;
    }
}
