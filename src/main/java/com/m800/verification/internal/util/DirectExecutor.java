package com.m800.verification.internal.util;

import java.util.concurrent.Executor;

/**
 * Process request in calling thread.
 */
public class DirectExecutor implements Executor {
    @Override
    public void execute(Runnable r) {
        // Runs on the caller's thread; exceptions reach the caller.
        r.run();
    }
}
