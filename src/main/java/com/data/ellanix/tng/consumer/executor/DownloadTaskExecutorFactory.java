/*
 * Returns one shared DownloadTaskExecutor regardless of mode, using holder classes so the factory
 * and the executor are each created once, on first use.
 */
package com.data.ellanix.tng.consumer.executor;

import com.data.ellanix.tng.consumer.source.factory.BaseFactory;

public class DownloadTaskExecutorFactory extends BaseFactory<DownloadTaskExecutor, String> {
    private DownloadTaskExecutorFactory() {

    }

    public static DownloadTaskExecutorFactory getFactory() {
        return DownloadTaskExecutorFactoryHolder.instance;
    }

    @Override
    public DownloadTaskExecutor generate(String mode) {
        return DownloadTaskExecutorHolder.instance;
    }

    /**
     * The JVM initializes this holder once, when generate first touches it, which creates the
     * executor lazily and exactly once without explicit locking.
     */
    private static final class DownloadTaskExecutorHolder {
        private static final DownloadTaskExecutor instance = new DownloadTaskExecutor();
    }

    private static final class DownloadTaskExecutorFactoryHolder {
        private static final DownloadTaskExecutorFactory instance = new DownloadTaskExecutorFactory();
    }
}
