/*
 * Connects the user to M800, signing them up first when the repository reports the user as kicked.
 * On that path SignUpM800 runs with Arg1, Arg2 and ObjArg1, then ConnectM800 follows. If sign-up
 * reports failure, the repository signs out before connecting. When the user is not kicked, it
 * connects directly. On every path the emitted result is the ConnectM800 result.
 */
package com.domain.sinodynamic.tng.consumer.interactor.m800;

import com.domain.sinodynamic.tng.consumer.executor.PostExecutionThread;
import com.domain.sinodynamic.tng.consumer.executor.ThreadExecutor;
import com.domain.sinodynamic.tng.consumer.interactor.SharpAPIUseCase;
import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;
import com.domain.sinodynamic.tng.consumer.repository.M800Repo;

import rx.Observable;
import rx.functions.Func1;

public class OptionalSignUpAndConnectForM800 extends SharpAPIUseCase<M800Repo> {

    public OptionalSignUpAndConnectForM800(M800Repo baseRepo, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
        super(baseRepo, "OPTIONAL_SIGN_UP_AND_CONNECT_FOR_M800", threadExecutor, postExecutionThread);
    }

    @Override
    protected Observable<? extends APIResultEntity> createSourceObservable() {
        if (typedRepo.isUserKicked()) {
            // Only the kicked path needs sign-up details; all three are required there, and each
            // missing one throws IllegalArgumentException.
            if (getArg1() == null)
                throw new IllegalArgumentException("User name is null");
            if (getArg2() == null)
                throw new IllegalArgumentException("Display name");
            if (getObjArg1() == null)
                throw new IllegalArgumentException("Boolean indicating that this sign up is Phone Number based or not ");

            // A fresh SignUpM800 and ConnectM800 are built on each call, using the same repository
            // and schedulers as this use case.
            return new SignUpM800(typedRepo, threadExecutor, postExecutionThread)
                    .setArg1(getArg1())
                    .setArg2(getArg2())
                    .setObjArg1(getObjArg1())
                    .buildUseCaseObservable()
                    .flatMap(new Func1<APIResultEntity, Observable<APIResultEntity>>() {
                        @Override
                        public Observable<APIResultEntity> call(APIResultEntity apiResultEntity) {
                            // Either branch replaces the sign-up result with the connect result,
                            // so callers only see the connect outcome.
                            if (apiResultEntity.isProcessSuccess()) {
                                return new ConnectM800(typedRepo, threadExecutor, postExecutionThread)
                                        .setObjArg1(getObjArg1())
                                        .buildUseCaseObservable();
                            } else {
                                // sign up failed: sign out first, then connect
                                return typedRepo.signOut()
                                        .flatMap(new Func1<Boolean, Observable<APIResultEntity>>() {
                                            // The signOut Boolean is ignored, so connect runs
                                            // whether it was true or false; an error from signOut
                                            // would still skip connecting.
                                            @Override
                                            public Observable<APIResultEntity> call(Boolean aBoolean) {
                                                return new ConnectM800(typedRepo, threadExecutor, postExecutionThread)
                                                        .setObjArg1(getObjArg1())
                                                        .buildUseCaseObservable();
                                            }
                                        })
                                        ;
                            }
                        }
                    }); // sign up
        } else {
            // On the path where the user is not kicked, only ObjArg1 is forwarded, and it is not
            // checked for null here.
            return new ConnectM800(typedRepo, threadExecutor, postExecutionThread)
                    .setObjArg1(getObjArg1())
                    .buildUseCaseObservable();

        }
    }

}
