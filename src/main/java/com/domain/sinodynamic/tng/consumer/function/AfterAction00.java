/*
 * Combines several no-argument callbacks into one that runs them in constructor order; with no
 * arguments, call does nothing.
 */
package com.domain.sinodynamic.tng.consumer.function;

public class AfterAction00 implements Action00 {
    private Action00[] actions;

    public AfterAction00(Action00... actions) {
        this.actions = actions;
    }

    @Override
    public void call() {
        for (Action00 action00 : actions) {
            action00.call();
        }
    }
}
