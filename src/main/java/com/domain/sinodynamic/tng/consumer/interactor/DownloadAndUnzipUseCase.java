/*
 * Runs the repository's download, unzip and delete-zip step and reports it as one APIResultEntity.
 * createSourceObservable wraps downloadAndUnzip in Observable.fromCallable, so the repository call
 * runs only when a subscriber arrives. generateResult then turns the repository's boolean into the
 * process status, tags the result with the fixed task name and attaches the argument. The argument
 * must be set through setDownloadAndUnzipArgument before subscription, because downloadAndUnzip
 * reads its fields at call time. processInput and convertOutput cast to APIResultEntity and pass
 * through hooks that return the entity unchanged.
 */
package com.domain.sinodynamic.tng.consumer.interactor;

import com.domain.sinodynamic.tng.consumer.executor.PostExecutionThread;
import com.domain.sinodynamic.tng.consumer.executor.ThreadExecutor;
import com.domain.sinodynamic.tng.consumer.model.APIRequestEntity;
import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;
import com.domain.sinodynamic.tng.consumer.repository.BaseRepo;

import java.util.concurrent.Callable;

import rx.Observable;

public class DownloadAndUnzipUseCase extends UseCase {
    /**
     * Read only when the callable runs, so it can be set or replaced at any point before
     * subscription; if it is null then, the NullPointerException reaches the subscriber as an
     * error.
     */
    DownloadAndUnzipArgument argument;
    String taskName;
    BaseRepo repo;
    {
        // The instance initializer runs before the constructor body, so every instance carries
        // this task name into the request entity that generateResult builds.
        taskName = "DOWNLOAD_AND_UNZIP";
    }

    @Override
    protected Object convertOutput(Object result) {
        // Any result that is not an APIResultEntity fails here with a ClassCastException.
        return postProcessEntity((APIResultEntity) result);
    }

    @Override
    protected Object processInput(Object entity) {
        return processEntity((APIResultEntity) entity);
    }

    protected DownloadAndUnzipUseCase(BaseRepo repo, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
        super(threadExecutor, postExecutionThread);
        this.repo = repo;
    }

    public static DownloadAndUnzipUseCase getInstance(BaseRepo repo, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
        return new DownloadAndUnzipUseCase(repo, threadExecutor, postExecutionThread);
    }

    /**
     * Returns this so the call can be chained onto getInstance before subscribing.
     */
    public DownloadAndUnzipUseCase setDownloadAndUnzipArgument(DownloadAndUnzipArgument argument) {
        this.argument = argument;
        return this;
    }

    public DownloadAndUnzipArgument getDownloadAndUnzipArgument() {
        return this.argument;
    }

    @Override
    public Observable<APIResultEntity> buildUseCaseObservable() {
        return super.buildUseCaseObservable();
    }

    protected APIResultEntity processEntity(APIResultEntity entity) {
        return entity;
    }

    protected APIResultEntity postProcessEntity(APIResultEntity result) {
        return result;
    }

    @Override
    protected Observable<? extends APIResultEntity> createSourceObservable() {
        // fromCallable defers the work to subscription and delivers any exception thrown by
        // downloadAndUnzip to onError.
        return Observable.fromCallable(new Callable<APIResultEntity>() {
            @Override
            public APIResultEntity call() throws Exception {
                return downloadAndUnzip();
            }
        });
    }

    protected APIResultEntity downloadAndUnzip() {
        return generateResult(
                repo.downloadUnzipDeleteZip(argument.zipUrl, argument.extractPath)
        );
    }

    public APIResultEntity generateResult(boolean success) {
        // The result is flagged as needing no handling, and the original argument travels with it,
        // so a subscriber can tell which zip and path the status refers to.
        return new APIResultEntity()
                .setAPIRequestEntity(APIRequestEntity.getEmptyBuilder().setTask(taskName).build())
                .setNoNeedToHandle(true)
                .setProcessStatus(success)
                .setArbitraryObj(argument);
    }

    /**
     * Immutable pair of source URL and target directory; the outer class reads the private fields
     * directly.
     */
    public static class DownloadAndUnzipArgument {
        private String zipUrl;
        private String extractPath;

        public DownloadAndUnzipArgument(String zipUrl, String extractPath) {
            this.zipUrl = zipUrl;
            this.extractPath = extractPath;
        }

        public String getZipUrl() {
            return zipUrl;
        }

        public String getExtractPath() {
            return extractPath;
        }

        @Override
        public String toString() {
            return "DownloadAndUnzipArgument{" +
                    "zipUrl='" + zipUrl + '\'' +
                    ", extractPath='" + extractPath + '\'' +
                    '}';
        }
    }
}
