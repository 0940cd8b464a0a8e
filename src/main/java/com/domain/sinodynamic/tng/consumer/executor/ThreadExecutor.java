/*
 * An Executor that also exposes an RxJava Scheduler for running use case work.
 */
package com.domain.sinodynamic.tng.consumer.executor;

import java.util.concurrent.Executor;

import rx.Scheduler;

public interface ThreadExecutor extends Executor {
  Scheduler getScheduler();
}
