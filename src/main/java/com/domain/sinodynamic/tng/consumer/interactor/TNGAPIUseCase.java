/*
 * Wraps the raw results of one API task as JsonResultEntity and runs them through the result
 * handling and error handling inherited from UseCase. Subclasses supply raw results through
 * createSourceObservable. Each is wrapped by toJsonResult and filtered by filterHandlingItem under
 * handleOnError, then passed to filterHandlingItemAfterErrorHandle and passThrough. The observer
 * path through processInput, convertOutput and getHandleObserver calls the same toJsonResult and
 * passThrough hooks, so overriding them changes both paths.
 */
package com.domain.sinodynamic.tng.consumer.interactor;

import com.domain.sinodynamic.tng.consumer.exception.APIFailException;
import com.domain.sinodynamic.tng.consumer.executor.PostExecutionThread;
import com.domain.sinodynamic.tng.consumer.executor.ThreadExecutor;
import com.domain.sinodynamic.tng.consumer.interfacee.Cache;
import com.domain.sinodynamic.tng.consumer.interfacee.VersionMgr;
import com.domain.sinodynamic.tng.consumer.model.APIRequestEntity;
import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;
import com.domain.sinodynamic.tng.consumer.model.JsonResultEntity;
import com.domain.sinodynamic.tng.consumer.repository.BaseRepo;
import com.domain.sinodynamic.tng.consumer.uicontrol.UIConfig;

import rx.Observable;
import rx.Observer;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * One concrete subclass instance for one specific TNG api,
 * with VersionMgr support.
 */
public class TNGAPIUseCase extends UseCase<APIResultEntity, JsonResultEntity,JsonResultEntity> {
    private static final String TAG = "TNGAPIUseCase";
    protected BaseRepo repo;
    protected String taskKey;
    protected VersionMgr versionMgr;
    protected Cache cache;

    public TNGAPIUseCase(BaseRepo repository
            , String taskKey
            , ThreadExecutor threadExecutor
            , PostExecutionThread postExecutionThread) {
        super(threadExecutor, postExecutionThread);
        this.repo = repository;
        this.taskKey = taskKey;
        // The version manager and cache are taken from the repository once, here, and kept for the
        // lifetime of this instance.
        this.versionMgr = repository.getVersionMgr();
        cache = repo.getCache();
    }

    @Override
    public Observable<JsonResultEntity> buildUseCaseObservable() {

        // observeOn makes the wrapping and filtering run on the post-execution scheduler, and
        // subscribeOn at the end runs the source on the thread executor. Steps after handleOnError
        // are outside its error handling.
        return handleOnError(createSourceObservable()
                .observeOn(postExecutionThread.getScheduler())
                .map(new Func1<APIResultEntity, JsonResultEntity>() {
                    @Override
                    public JsonResultEntity call(APIResultEntity apiResultEntity) {
                        return toJsonResult(apiResultEntity);
                    }
                })
                .flatMap(new Func1<JsonResultEntity, Observable<? extends JsonResultEntity>>() {
                    @Override
                    public Observable<? extends JsonResultEntity> call(JsonResultEntity data) {
                        return filterHandlingItem(data);
                    }
                })
        //after filter handling.
        ).flatMap(new Func1<JsonResultEntity, Observable<? extends JsonResultEntity>>() {
            @Override
            public Observable<? extends JsonResultEntity> call(JsonResultEntity data) {
                return filterHandlingItemAfterErrorHandle(data);
            }
        })
                .map(new Func1<JsonResultEntity, JsonResultEntity>() {
                    @Override
                    public JsonResultEntity call(JsonResultEntity data) {
                        return passThrough(data);
                    }
                }).subscribeOn(Schedulers.from(threadExecutor));
    }

    /**
     * Maps the source observable to JsonResultEntity without scheduling or result handling.
     */
    public Observable<JsonResultEntity> buildUseCaseObservableSyncTest() {
        // Unlike buildUseCaseObservable, there is no scheduler switch, filtering or error
        // handling, so the source runs on the subscribing thread and its errors reach the
        // subscriber as thrown.
        return createSourceObservable().map(new Func1<APIResultEntity, JsonResultEntity>() {
            @Override
            public JsonResultEntity call(APIResultEntity apiResultEntity) {
                return toJsonResult(apiResultEntity);
            }
        });
    }

    /**
     * used for modifying the data before it called the handleInObserver(JsonResultEntity data).
     */
    @Override
    protected JsonResultEntity processInput(APIResultEntity apiResultEntity) {
        return toJsonResult(apiResultEntity);
    }

    @Override
    protected JsonResultEntity convertOutput(JsonResultEntity data) {
        return passThrough(data);
    }

    /**
     * Identity hook shared by the reactive chain and convertOutput; overriding it changes the
     * final result on both paths.
     */
    protected JsonResultEntity passThrough(JsonResultEntity data) {
        return data;
    }

    /**
     * Wraps the raw entity in a new JsonResultEntity; buildUseCaseObservable,
     * buildUseCaseObservableSyncTest and processInput all go through here.
     */
    protected JsonResultEntity toJsonResult(APIResultEntity apiResultEntity) {
        return new JsonResultEntity(apiResultEntity);
    }

    public Observable<? extends JsonResultEntity> filterHandlingItem(JsonResultEntity result) {
        // A result whose task key differs from this use case's passes through untouched, and a
        // null task key throws NullPointerException here. Example: a matching result flagged
        // no-need-to-handle goes to handlePretending and is emitted as is, while a matching result
        // without the flag goes to handleItem.
        if (result.getTaskKey().equals(taskKey)) {
            return (!result.isNoNeedToHandle()) ? handleItem(result) : handlePretending(result);
        } else {
            return Observable.just(result);
        }
    }

    /**
     * Takes the place of handleItem for results that need no handling and emits the result
     * unchanged; subclasses can override it.
     */
    public Observable<? extends JsonResultEntity> handlePretending(JsonResultEntity result) {
        return Observable.just(result);
    }

    /**
     * return a Observer<JsonResultEntity> which calls handleInObserver(data) on API success
     * and handleOnFailInObserver(data) otherwise; for the run-time subscribe.
     */
    @Override
    public Observer<JsonResultEntity> getHandleObserver() {
        // onStart is left empty, so no UI start event is raised when this observer is used.
        return new DefaultSubscriber<JsonResultEntity>() {
            @Override
            public void onStart(UIConfig uiConfig) {

            }

            @Override
            public void onNext(JsonResultEntity result) {
                // Results with a successful API status go to handleInObserver; every other result
                // goes to handleOnFailInObserver, which by default throws.
                if (result.isApiStatusSuccess())
                    TNGAPIUseCase.this.handleInObserver(result);
                else TNGAPIUseCase.this.handleOnFailInObserver(result);
            }
        };
    }

    public void handleInObserver(JsonResultEntity data) {
        super.handleInObserver(data);
    }

    public void handleOnFailInObserver(JsonResultEntity result) {
        // Throws APIFailException carrying the failed result from inside onNext; subclasses
        // override this to deal with a failed status instead of raising it.
        throw new APIFailException(result, null);
    }

    @Override
    public Observable handleOnError(Observable mapResult) {
        return super.handleOnError(mapResult);
    }

    /**
     * Builds a SUCCESS result flagged no-need-to-handle, whose request entity carries only this
     * task key, for subclasses that can answer without calling the API. When its task key matches,
     * filterHandlingItem sends it to handlePretending instead of handleItem.
     */
    public APIResultEntity generateNoNeedToCallAPIResult() {
        return new APIResultEntity().setAPIRequestEntity(APIRequestEntity.getEmptyBuilder()
                .setTask(taskKey).build())
                .setProcessStatus(APIResultEntity.ProcessStatus.SUCCESS)
                .setNoNeedToHandle(true);
    }

    /**
     * use to implement the builder pattern of the TNGAPIUseCase family.
     */
    @Override
    public TNGAPIUseCase setArg1(String mArg1) {
        // Each setter stores into the field from UseCase and returns this typed as TNGAPIUseCase,
        // so chained calls keep access to the methods declared here.
        arg1 = mArg1;
        return this;
    }

    @Override
    public TNGAPIUseCase setArg2(String mArg2) {
        arg2 = mArg2;
        return this;
    }

    @Override
    public TNGAPIUseCase setArg3(String mArg3) {
        arg3 = mArg3;
        return this;
    }

    @Override
    public TNGAPIUseCase setArg4(String mArg4) {
        arg4 = mArg4;
        return this;
    }

    @Override
    public TNGAPIUseCase setArg5(String mArg5) {
        arg5 = mArg5;
        return this;
    }

    @Override
    public TNGAPIUseCase setArg6(String mArg6) {
        arg6 = mArg6;
        return this;
    }

    @Override
    public TNGAPIUseCase setObjArg1(Object mObjArg1) {
        objArg1 = mObjArg1;
        return this;
    }

    @Override
    public TNGAPIUseCase setObjArg2(Object mObjArg2) {
        objArg2 = mObjArg2;
        return this;
    }

    @Override
    public TNGAPIUseCase setObjArg3(Object mObjArg3) {
        objArg3 = mObjArg3;
        return this;
    }

    @Override
    public TNGAPIUseCase setObjArg4(Object mObjArg4) {
        objArg4 = mObjArg4;
        return this;
    }

    @Override
    public TNGAPIUseCase setObjArg5(Object mObjArg5) {
        objArg5 = mObjArg5;
        return this;
    }

    @Override
    public TNGAPIUseCase setObjArg6(Object mObjArg6) {
        objArg6 = mObjArg6;
        return this;
    }
}
