/*
 * Use case that asks the M800 repository to connect and maps its single callback response into an
 * APIResultEntity. The response is kept as the result's data object, and its success flag picks
 * the SUCCESS or FAIL process status, so a refused connection still arrives as a normal emitted
 * result.
 */
package com.domain.sinodynamic.tng.consumer.interactor.m800;

import com.domain.sinodynamic.tng.consumer.executor.PostExecutionThread;
import com.domain.sinodynamic.tng.consumer.executor.ThreadExecutor;
import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;
import com.domain.sinodynamic.tng.consumer.model.m800.M800ManagementCallbackResponse;
import com.domain.sinodynamic.tng.consumer.repository.M800Repo;
import com.domain.sinodynamic.tng.consumer.util.Log;

import rx.Observable;
import rx.functions.Func1;

public class ConnectM800 extends M800CallbackResponseUseCase<M800Repo> {

    public ConnectM800(M800Repo baseRepo, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
        // CONNECT_M800 is passed to the parent as the task key that identifies this use case.
        super(baseRepo, "CONNECT_M800", threadExecutor, postExecutionThread);
    }

    @Override
    protected Observable<? extends APIResultEntity> createSourceObservable() {
        Log.d("ConnectM800", "buildUseCaseObservableSync");
        return repo.connectM800()
                .map(new Func1<M800ManagementCallbackResponse, APIResultEntity>() {
                    @Override
                    public APIResultEntity call(M800ManagementCallbackResponse m800ManagementCallbackResponse) {
                        // generateNoNeedToHandleAPIResult comes from the parent; for example a
                        // response whose isSuccess() is false yields a FAIL result that still
                        // carries that response for inspection.
                        return generateNoNeedToHandleAPIResult()
                                .setDataObj(m800ManagementCallbackResponse)
                                .setProcessStatus(
                                        m800ManagementCallbackResponse.isSuccess() ?
                                                APIResultEntity.ProcessStatus.SUCCESS :
                                                APIResultEntity.ProcessStatus.FAIL
                                )
                                ;
                    }
                })
                ;
    }
}
