package com.m800.verification.internal.util;

import java.util.concurrent.Executor;

/**
 * Executor that processes all request in the calling thread
 */
public class ImmediateExecutor implements Executor {
    @Override
    public void execute(Runnable command) {
        // Runs before execute returns; exceptions propagate to the caller.
        command.run();
    }
}
