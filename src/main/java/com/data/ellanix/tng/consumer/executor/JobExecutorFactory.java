/*
 * Returns one shared JobExecutor through holder classes, each created once on first use.
 */
package com.data.ellanix.tng.consumer.executor;

import com.data.ellanix.tng.consumer.source.factory.BaseFactory;

public class JobExecutorFactory extends BaseFactory<JobExecutor, JobExecutorFactory.JobExecutorMode> {
    private JobExecutorFactory() {

    }

    public static JobExecutorFactory getFactory(){
        return JobExecutorFactoryHolder.instance;
    }

    @Override
    public JobExecutor generate(JobExecutorMode mode) {
        return JobExecutorHolder.instance;
    }

    public enum JobExecutorMode {
        NORMAL, MOCK, UAT
    }

    private static final class JobExecutorHolder {
        /**
         * The JVM initializes this once, when generate first reads it.
         */
        private static final JobExecutor instance = new JobExecutor();
    }

    private static final class JobExecutorFactoryHolder {
        private static final JobExecutorFactory instance = new JobExecutorFactory();
    }
}
