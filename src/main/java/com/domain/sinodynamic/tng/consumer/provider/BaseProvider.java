/*
 * Hands out objects from a producer that is supplied through init, and generate forwards straight
 * to that producer's produce. The flag only records that init ran, so generate before init throws
 * NullPointerException. Subclasses say whether the produced object is meant to be a single shared
 * one.
 */
package com.domain.sinodynamic.tng.consumer.provider;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * <p/>
 * Generate object according to initialized producer<br/>
 *
 */
public abstract class BaseProvider<O, P extends ObjectProducer<O>> {
    private AtomicBoolean initialized = new AtomicBoolean(false);
    private P producer;

    public BaseProvider() {
    }

    public BaseProvider<O, P> init(P producer) {
        this.producer = producer;
        initialized.set(true);
        return this;
    }

    public boolean hasInited() {
        return initialized.get();
    }

    public abstract boolean isProducedASingleton();

    public O generate() {
        return producer.produce();
    }
}
