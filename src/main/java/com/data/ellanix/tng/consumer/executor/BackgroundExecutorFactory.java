/*
 * Hands out one shared BackgroundExecutor. getInstance lazily creates the single factory, and
 * generate creates the executor on its first call and returns that same executor afterwards,
 * ignoring mode.
 */
package com.data.ellanix.tng.consumer.executor;

import com.data.ellanix.tng.consumer.source.factory.BaseFactory;

public class BackgroundExecutorFactory extends BaseFactory<BackgroundExecutor, String> {
    private static BackgroundExecutorFactory instance = null;
    private BackgroundExecutor executor;

    public static BackgroundExecutorFactory getInstance() {
        if (instance == null) {
            instance = new BackgroundExecutorFactory();
        }
        return instance;
    }

    private BackgroundExecutorFactory() {
    }

    @Override
    public BackgroundExecutor generate(String mode) {
        if (executor == null) {
            executor = new BackgroundExecutor();
        }
        return executor;
    }
}
