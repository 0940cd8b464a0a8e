/*
 * Runs one API task as an RxJava pipeline. The source observable is observed on the post-execution
 * scheduler and passed through prepareResult. It then goes through filterHandlingItem, which sends
 * a result to handleItem only when its task key matches this use case. After handleOnError, each
 * item passes through filterHandlingItemAfterErrorHandle and then applyResult. The whole chain is
 * subscribed on a scheduler built from the thread executor. The repo, its version manager and its
 * cache are captured at construction and shared with subclasses.
 */
package com.domain.sinodynamic.tng.consumer.interactor;

import com.domain.sinodynamic.tng.consumer.exception.APIFailException;
import com.domain.sinodynamic.tng.consumer.executor.PostExecutionThread;
import com.domain.sinodynamic.tng.consumer.executor.ThreadExecutor;
import com.domain.sinodynamic.tng.consumer.interfacee.Cache;
import com.domain.sinodynamic.tng.consumer.interfacee.VersionMgr;
import com.domain.sinodynamic.tng.consumer.model.APIRequestEntity;
import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;
import com.domain.sinodynamic.tng.consumer.repository.BaseRepo;
import com.domain.sinodynamic.tng.consumer.uicontrol.UIConfig;

import rx.Observable;
import rx.Observer;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class APIUseCase extends UseCase<APIResultEntity, APIResultEntity, APIResultEntity> {
    private static final String logTag = "TNGAPIUseCase";

    /**
     * Compared with each result's task key in filterHandlingItem. It must be non-null, because
     * equals is called on it.
     */
    public String taskKey;
    protected BaseRepo repo;
    protected VersionMgr versionMgr;
    protected Cache cache;

    /**
     * Covariant overrides store into the inherited arg fields and return this, so chained calls
     * keep the APIUseCase type.
     */
    @Override
    public APIUseCase setArg1(String arg1) {
        this.arg1 = arg1;
        return this;
    }

    @Override
    public APIUseCase setArg2(String arg2) {
        this.arg2 = arg2;
        return this;
    }

    @Override
    public APIUseCase setArg3(String arg3) {
        this.arg3 = arg3;
        return this;
    }

    @Override
    public APIUseCase setArg4(String arg4) {
        this.arg4 = arg4;
        return this;
    }

    @Override
    public APIUseCase setArg5(String arg5) {
        this.arg5 = arg5;
        return this;
    }

    @Override
    public APIUseCase setArg6(String arg6) {
        this.arg6 = arg6;
        return this;
    }

    /**
     * Object-valued counterparts of the string setters above; they are chained the same way.
     */
    @Override
    public APIUseCase setObjArg1(Object arg1) {
        this.objArg1 = arg1;
        return this;
    }

    @Override
    public APIUseCase setObjArg2(Object objArg2) {
        this.objArg2 = objArg2;
        return this;
    }

    @Override
    public APIUseCase setObjArg3(Object objArg3) {
        this.objArg3 = objArg3;
        return this;
    }

    @Override
    public APIUseCase setObjArg4(Object objArg4) {
        this.objArg4 = objArg4;
        return this;
    }

    @Override
    public APIUseCase setObjArg5(Object objArg5) {
        this.objArg5 = objArg5;
        return this;
    }

    @Override
    public APIUseCase setObjArg6(Object objArg6) {
        this.objArg6 = objArg6;
        return this;
    }

    /**
     * Both delegate to the same hooks the pipeline below uses, so a subclass overrides
     * prepareResult and applyResult just once.
     */
    @Override
    protected APIResultEntity processInput(APIResultEntity input) {
        return prepareResult(input);
    }

    @Override
    protected APIResultEntity convertOutput(APIResultEntity o) {
        return applyResult(o);
    }

    /**
     * The repo must be non-null. Its version manager and cache are fetched once here and kept in
     * fields.
     */
    public APIUseCase(BaseRepo repo, String task, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
        super(threadExecutor, postExecutionThread);
        this.repo = repo;
        this.taskKey = task;
        this.versionMgr = repo.getVersionMgr();
        this.cache = repo.getCache();
    }

    @Override
    public Observable<APIResultEntity> buildUseCaseObservable() {
        // handleOnError wraps only the source, prepareResult and filterHandlingItem steps. The
        // after-error filter and applyResult run on what it returns. subscribeOn runs the source
        // on the executor, and observeOn moves the later steps to the post thread; a repo call
        // therefore runs on an executor thread, and prepareResult runs afterwards on the post
        // thread.
        return handleOnError(createSourceObservable()
          .observeOn(postExecutionThread.getScheduler())
          .map(new Func1<APIResultEntity, APIResultEntity>() {
              @Override
              public APIResultEntity call(APIResultEntity apiResultEntity) {
                  return prepareResult(apiResultEntity);
              }
          })
          .flatMap(new Func1<APIResultEntity, Observable<? extends APIResultEntity>>() {
              @Override
              public Observable<? extends APIResultEntity> call(APIResultEntity item) {
                  return filterHandlingItem(item);
              }
          }))
          .flatMap(new Func1<APIResultEntity, Observable<? extends APIResultEntity>>() {
              @Override
              public Observable<? extends APIResultEntity> call(APIResultEntity jsonResultEntity) {
                  return filterHandlingItemAfterErrorHandle(jsonResultEntity);
              }
          })
          .map(new Func1<APIResultEntity, APIResultEntity>() {
              @Override
              public APIResultEntity call(APIResultEntity jsonResultEntity) {
                  return applyResult(jsonResultEntity);
              }
          })
          .subscribeOn(Schedulers.from(this.threadExecutor));
    }

    /**
     * Identity by default; subclasses override to transform the final result.
     */
    protected APIResultEntity applyResult(APIResultEntity jsonResultEntity) {
        return jsonResultEntity;
    }

    /**
     * Identity by default; subclasses override to adjust a result before task filtering.
     */
    protected APIResultEntity prepareResult(APIResultEntity apiResultEntity) {
        return apiResultEntity;
    }

    /**
     * Results for other tasks pass through untouched. For example, with taskKey CHECK_VERSION, a
     * result keyed DO_AFTER_LOGOUT skips handleItem.
     */
    public Observable<? extends APIResultEntity> filterHandlingItem(final APIResultEntity jsonResultEntity) {
        return taskKey.equals(jsonResultEntity.getTaskKey())
          ? handleItem(jsonResultEntity)
          : Observable.just(jsonResultEntity);
    }

    /**
     * Returns a subscriber whose start and next callbacks do nothing.
     */
    @Override
    public Observer<? extends APIResultEntity> getHandleObserver() {
        return new DefaultSubscriber<APIResultEntity>() {
            @Override
            public void onStart(UIConfig uiConfig) {

            }

            @Override
            public void onNext(APIResultEntity jsonResultEntity) {

            }
        };
    }

    public void handleInObserver(APIResultEntity jsonResultEntity) {
        super.handleInObserver(jsonResultEntity);
    }

    /**
     * Always throws, wrapping the result, so callers never get control back from it normally.
     */
    public void handleOnFailInObserver(APIResultEntity jsonResultEntity) {
        throw new APIFailException(jsonResultEntity, null);
    }

    @Override
    public Observable handleOnError(Observable tObservable) {
        return super.handleOnError(tObservable);
    }

    /**
     * Builds a placeholder result tagged with this taskKey, marked SUCCESS and flagged
     * no-need-to-handle. DoAfterLogout starts from it and overwrites the status.
     */
    public APIResultEntity generateNoNeedToHandleAPIResult() {
        return new APIResultEntity()
          .setAPIRequestEntity(APIRequestEntity.getEmptyBuilder()
            .setTask(this.taskKey)
            .build())
          .setProcessStatus(APIResultEntity.ProcessStatus.SUCCESS)
          .setNoNeedToHandle(true);
    }

}
