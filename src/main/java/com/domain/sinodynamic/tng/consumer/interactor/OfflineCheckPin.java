/*
 * Stores a PIN string for a use case whose task key is always OFFLINE_CHECK_PIN. setPinInput keeps
 * the value and returns the same instance so it can be chained, and getPinInput reads it back.
 */
package com.domain.sinodynamic.tng.consumer.interactor;

import com.domain.sinodynamic.tng.consumer.executor.PostExecutionThread;
import com.domain.sinodynamic.tng.consumer.executor.ThreadExecutor;
import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;
import com.domain.sinodynamic.tng.consumer.repository.BaseRepo;

import rx.Observable;

/**
 * Use case that holds a PIN input under the task key "OFFLINE_CHECK_PIN".
 */
public class OfflineCheckPin extends APIUseCase {
    public static final String TAG = "OfflineCheckPin";
    /**
     * Stays null until setPinInput is called. Nothing in this class checks or clears it.
     */
    private String pinInput;

    public OfflineCheckPin(BaseRepo repository,
            ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
        // The task key is not a constructor parameter, so every instance gets OFFLINE_CHECK_PIN.
        super(repository, "OFFLINE_CHECK_PIN", threadExecutor, postExecutionThread);
    }

    @Override
    protected Observable<? extends APIResultEntity> createSourceObservable() {
        return null;
    }

    public String getPinInput() {
        return pinInput;
    }

    /**
     * Returns this so calls can be chained.
     */
    public OfflineCheckPin setPinInput(String mPinInput) {
        // Overwrites any earlier value. Null is stored as given.
        this.pinInput = mPinInput;
        return this;
    }
}
