/*
 * Supplies the RxJava scheduler that use case results are observed on, through getScheduler.
 */
package com.domain.sinodynamic.tng.consumer.executor;

import rx.Scheduler;

public interface PostExecutionThread {
  Scheduler getScheduler();
}
