/*
 * Chains four use cases so each starts only after the previous one emits. Setup comes first, then
 * optional sign-up or connect, then GCM registration, then the push-token update. A failed step
 * throws IllegalStateException inside flatMap, which RxJava delivers as onError, so later steps
 * never run. The flow's Arg1, Arg2 and ObjArg1 feed the sign-up step, Arg3 feeds GCM registration,
 * and the registration ID that step returns becomes the push token.
 */
package com.domain.sinodynamic.tng.consumer.interactor.m800;

import com.domain.sinodynamic.tng.consumer.executor.PostExecutionThread;
import com.domain.sinodynamic.tng.consumer.executor.ThreadExecutor;
import com.domain.sinodynamic.tng.consumer.interactor.SharpAPIUseCase;
import com.domain.sinodynamic.tng.consumer.interactor.gcm.GoogleCloudMessagingRegister;
import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;
import com.domain.sinodynamic.tng.consumer.repository.DeprecatedGCMRepo;
import com.domain.sinodynamic.tng.consumer.repository.M800Repo;
import com.domain.sinodynamic.tng.consumer.util.TextUtils;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.functions.Func1;

/**
 * Sets up M800, signs up or connects, registers for GCM and then updates the M800 push token
 */
public class M800ConnectUpdatePushTokenFlow extends SharpAPIUseCase<M800Repo> {

    private DeprecatedGCMRepo gcmRepo;
    /**
     * The sub-use-cases are created once in the constructor and reconfigured through setArg calls
     * on every run of the chain.
     */
    private SetupM800 setupFlow;
    private OptionalSignUpAndConnectForM800 signUpFlow;
    private GoogleCloudMessagingRegister gcmRegistration;
    private UpdatePushTokenForM800 pushTokenUpdate;

    public M800ConnectUpdatePushTokenFlow(M800Repo M800Repo, DeprecatedGCMRepo gcmRepo, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
        super(M800Repo, "M800_CONNECT_UPDATE_PUSH_TOKEN_FLOW", threadExecutor, postExecutionThread);
        this.gcmRepo = gcmRepo;

        // typedRepo comes from the parent class, so the three M800 steps share the repository
        // passed to this flow.
        setupFlow = new SetupM800(typedRepo, threadExecutor, postExecutionThread);
        signUpFlow = new OptionalSignUpAndConnectForM800(typedRepo, threadExecutor, postExecutionThread);
        gcmRegistration = new GoogleCloudMessagingRegister(gcmRepo, threadExecutor, postExecutionThread);
        pushTokenUpdate = new UpdatePushTokenForM800(typedRepo, gcmRepo, threadExecutor, postExecutionThread);
    }

    @Override
    protected Observable<? extends APIResultEntity> createSourceObservable() {
        // Setup has no arguments; each flatMap below subscribes to the next step only after the
        // current one emits its result.
        return setupFlow.buildUseCaseObservable()
                .flatMap(new Func1<APIResultEntity, Observable<APIResultEntity>>() {
                    @Override
                    public Observable<APIResultEntity> call(APIResultEntity apiResultEntity) {
                        // A setup result that is not a success ends the chain as an error instead
                        // of being emitted as a failure result.
                        if (!apiResultEntity.isProcessSuccess()) throw new IllegalStateException("Cannot init M800"); // Throw error for terminating the chain

                        // The sign-up step reads these as user name, display name and the
                        // phone-number flag when it must sign the user up.
                        return signUpFlow.setArg1(getArg1())
                                .setArg2(getArg2())
                                .setObjArg1(getObjArg1())
                                .buildUseCaseObservable();
                    }
                })
                .flatMap(new Func1<APIResultEntity, Observable<APIResultEntity>>() {
                    @Override
                    public Observable<APIResultEntity> call(APIResultEntity apiResultEntity) {
                        // A failed sign-up or connect likewise ends the chain before GCM
                        // registration starts.
                        if (apiResultEntity.isProcessNotSuccess())
                            throw new IllegalStateException("Unable to signup or connect M800");

                        // GCM registration receives this flow's Arg3; its result data is expected
                        // to carry the registration ID.
                        return gcmRegistration
                                .setArg1(getArg3())
                                .buildUseCaseObservable()
                                ;
                    }
                })
                .flatMap(new Func1<APIResultEntity, Observable<APIResultEntity>>() {
                    @Override
                    public Observable<APIResultEntity> call(final APIResultEntity apiResultEntity) {
                        // Empty data counts as failure too, since there would be no token to send
                        // to M800.
                        if (apiResultEntity.isProcessNotSuccess() || TextUtils.isEmpty(apiResultEntity.getData()))
                            throw new IllegalStateException("Cannot get GCM Registration ID from Google or local storage");

                        // Wait before updating the push token
                        return Observable.just("")
                                .delay(4000, TimeUnit.MILLISECONDS)
                                .flatMap(new Func1<String, Observable<APIResultEntity>>() {
                                    @Override
                                    public Observable<APIResultEntity> call(String s) {
                                        // apiResultEntity is final so this inner class can capture
                                        // it; its data, the registration ID, becomes Arg1 of the
                                        // update.
                                        return pushTokenUpdate
                                                .setArg1(apiResultEntity.getData())
                                                .buildUseCaseObservable();
                                    }
                                });

                    }
                })
                ;

    }

}
