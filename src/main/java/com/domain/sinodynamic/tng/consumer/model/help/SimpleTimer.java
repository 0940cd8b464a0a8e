package com.domain.sinodynamic.tng.consumer.model.help;

/**
 * Measures the time between start() and end().
 */
public class SimpleTimer {
    private long startNanos;
    private long elapsedMillis;

    public SimpleTimer start() {
        startNanos = System.nanoTime();
        return this;
    }

    /** Stops the timer and returns the milliseconds since start(). */
    public long end() {
        elapsedMillis = (System.nanoTime() - startNanos) / 1000000L;
        return elapsedMillis;
    }
}
