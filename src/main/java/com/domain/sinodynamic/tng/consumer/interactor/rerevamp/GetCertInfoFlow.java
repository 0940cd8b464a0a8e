/*
 * Chains two use cases that share the settings repo and the background thread. The key-info result
 * is fetched first. When that result's task key is `GET_KEY_INFO`, it is emitted and the cert-info
 * use case's results are merged in after it. Any other result is passed on alone. `setPrivateKey`
 * must be called before building, because it forwards the key to the key-info step. `processInput`
 * and `convertOutput` cast to `APIResultEntity` and delegate to hooks that return their argument
 * unchanged unless a subclass overrides them.
 */
package com.domain.sinodynamic.tng.consumer.interactor.rerevamp;

import com.domain.sinodynamic.tng.consumer.executor.PostExecutionThread;
import com.domain.sinodynamic.tng.consumer.executor.ThreadExecutor;
import com.domain.sinodynamic.tng.consumer.interactor.GetCertInfo;
import com.domain.sinodynamic.tng.consumer.interactor.GetKeyInfo;
import com.domain.sinodynamic.tng.consumer.interactor.UseCase;
import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;
import com.domain.sinodynamic.tng.consumer.model.JsonResultEntity;
import com.domain.sinodynamic.tng.consumer.other.AppBuildConfig;
import com.domain.sinodynamic.tng.consumer.repository.BaseRepo;
import com.domain.sinodynamic.tng.consumer.repository.TNGConsumerRepo;
import com.domain.sinodynamic.tng.consumer.repository.TNGSettingRepo;

import rx.Observable;
import rx.functions.Func1;

public class GetCertInfoFlow extends UseCase {
    private static final String TAG = "GetCertInfoFlow";

    private GetKeyInfo keyInfoUseCase;
    private GetCertInfo certInfoUseCase;
    private String privateKey;
    private PostExecutionThread backgroundThread;
    /**
     * Set to the settings repo and used here only for debug logging.
     */
    BaseRepo repo;

    @Override
    protected Object processInput(Object o) {
        return postProcessError((APIResultEntity) o);
    }

    @Override
    protected Object convertOutput(Object o) {
        return postProcessResult((APIResultEntity) o);
    }

    public GetCertInfoFlow(TNGSettingRepo repo, TNGConsumerRepo repo2, ThreadExecutor threadExecutor, PostExecutionThread backgroundThread, PostExecutionThread postExecutionThread) {
        super(threadExecutor, postExecutionThread);
        this.backgroundThread = backgroundThread;
        this.repo = repo;

        keyInfoUseCase = new GetKeyInfo(repo, threadExecutor, backgroundThread);
        certInfoUseCase = new GetCertInfo(repo, threadExecutor, backgroundThread);
    }

    /**
     * The key goes only to `keyInfoUseCase`; `certInfoUseCase` is built without it.
     */
    public GetCertInfoFlow setPrivateKey(String privateKey) {
        this.privateKey = privateKey;
        keyInfoUseCase.setPrivateKey(privateKey);
        return this;
    }

    @Override
    protected Observable<? extends APIResultEntity> createSourceObservable() {
        AppBuildConfig.getInstance();
        return keyInfoUseCase.buildUseCaseObservable()
                .flatMap(new Func1<JsonResultEntity, Observable<JsonResultEntity>>() {
                    @Override
                    public Observable<JsonResultEntity> call(JsonResultEntity jsonResultEntity) {
                        // Passes each key-info item through unchanged.
                        return Observable.just(jsonResultEntity);
                    }
                })
                .flatMap(new Func1<JsonResultEntity, Observable<? extends APIResultEntity>>() {
                    @Override
                    public Observable<? extends APIResultEntity> call(JsonResultEntity jsonResultEntity) {
                        Observable resultObservable;
                        repo.logd(TAG, "GET KEY INFO: " + jsonResultEntity.getTaskKey());
                        // Comparing from the constant side means a null task key takes the else
                        // branch instead of throwing.
                        if ("GET_KEY_INFO".equals(jsonResultEntity.getTaskKey())) {
                            Observable keyInfoObservable = Observable.just(jsonResultEntity);
                            repo.logd(TAG, String.format("get info res data obj: %s", jsonResultEntity.getDataObj()));
                            // Merge subscribes to both at once, so the key-info item comes first
                            // only because `just` emits immediately. An error from the cert-info
                            // stream ends the merged stream.
                            resultObservable = keyInfoObservable.mergeWith(certInfoUseCase.buildUseCaseObservable());
                        } else {
                            resultObservable = Observable.just(jsonResultEntity);
                        }
                        return resultObservable;
                    }
                });
    }

    /**
     * Hook for subclasses to adjust each final result; it returns the input as is by default.
     */
    protected APIResultEntity postProcessResult(APIResultEntity result) {
        return result;
    }

    /**
     * Hook for subclasses to adjust each input item before processing; it returns the input as is
     * by default.
     */
    protected APIResultEntity postProcessError(APIResultEntity error) {
        return error;
    }
}
