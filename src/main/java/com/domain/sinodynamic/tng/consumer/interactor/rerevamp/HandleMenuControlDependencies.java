/*
 * Turns the list of version keys in `objArg1` into download results. For each key it looks up
 * backed data in the repo's version manager. It emits a failed result when nothing is found. It
 * starts a download-and-unzip use case when the download path contains ".zip". Otherwise it
 * downloads a single file into the unzip folder, named after the URL's last path segment. Per-key
 * streams are combined with `flatMap`, so results from different keys can interleave. Download
 * results are tagged with their version key so subscribers can match them.
 */
package com.domain.sinodynamic.tng.consumer.interactor.rerevamp;

import com.domain.sinodynamic.tng.consumer.executor.PostExecutionThread;
import com.domain.sinodynamic.tng.consumer.executor.ThreadExecutor;
import com.domain.sinodynamic.tng.consumer.interactor.DownloadFileUpdateVersionUseCase;
import com.domain.sinodynamic.tng.consumer.interactor.DownloadUnzipUpdateVersionUseCase;
import com.domain.sinodynamic.tng.consumer.interactor.UseCase;
import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;
import com.domain.sinodynamic.tng.consumer.model.rerevamp.versioning.VersionableWithDownloadContent;
import com.domain.sinodynamic.tng.consumer.net.http.block.Uri;
import com.domain.sinodynamic.tng.consumer.repository.BaseRepo;

import java.io.File;
import java.util.List;

import rx.Observable;
import rx.functions.Func1;

public class HandleMenuControlDependencies extends UseCase {
    BaseRepo repo;

    @Override
    protected Object processInput(Object o) {
        return postProcessError((APIResultEntity) o);
    }

    @Override
    protected Object convertOutput(Object o) {
        return postProcessResult((APIResultEntity) o);
    }

    public HandleMenuControlDependencies(BaseRepo repo, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
        super(threadExecutor, postExecutionThread);
        this.repo = repo;
    }

    @Override
    protected Observable<? extends APIResultEntity> createSourceObservable() {
        // Throws directly from this method rather than as an error item. An argument that is not a
        // list fails at the cast below.
        if (objArg1 == null) throw new IllegalArgumentException("mObjArg1 should be List<String>");
        List<String> versionKeys = (List<String>) objArg1;
        // An empty list emits nothing and completes at once.
        return Observable.from(versionKeys.toArray(new String[versionKeys.size()]))
                .flatMap(new Func1<String, Observable<? extends APIResultEntity>>() {
                    @Override
                    public Observable<? extends APIResultEntity> call(final String versionKey) {
                        VersionableWithDownloadContent backedData = null;
                        // With no backed data map at all, every key falls through to the failed
                        // result below.
                        if(repo.getVersionMgr().getBackedData()!= null){
                            backedData = repo.getVersionMgr().getBackedData().get(versionKey);
                        }
                        // The failure carries the version key as its task key with status false;
                        // unlike the download results, no tag is set.
                        if (backedData == null)
                            return Observable.just(new APIResultEntity()
                                    .setTaskKey(versionKey)
                                    .setProcessStatus(false));
                        String downloadPath = backedData.getDownloadPath();
                        String unzipPath = backedData.getUnzipPath();
                        // The stored unzip path is taken relative to the cache root, e.g. root
                        // "/cache" and "menu/a" give "/cache/menu/a".
                        unzipPath = new File(repo.getCache().getRootFolder(), unzipPath).getAbsolutePath();
                        // The check matches ".zip" anywhere in the path string, not only as its
                        // extension.
                        if (downloadPath.contains(".zip"))
                            return new DownloadUnzipUpdateVersionUseCase(repo, threadExecutor, postExecutionThread)
                                    .setDownloadUnzipUpdateVersionArgument(new DownloadUnzipUpdateVersionUseCase.DownloadUnzipUpdateVersionArgument(downloadPath, versionKey, unzipPath))
                                    .buildUseCaseObservable()
                                    .map(new Func1<APIResultEntity, APIResultEntity>() {
                                        @Override
                                        public APIResultEntity call(APIResultEntity apiResultEntity) {
                                            return apiResultEntity.setTag(versionKey);
                                        }
                                    });
                        String fileName = getFileNameFromUrl(downloadPath);
                        // Null means the URL has no path segments, so there is no name to save
                        // under.
                        if (fileName == null)
                            return Observable.just(new APIResultEntity().setProcessStatus(false)
                                    .setTaskKey("DOWNLOAD_FILE_UPDATE_VERSION")
                                    .setTaskKey(versionKey));
                        // Each key gets a new use case sharing this one's executor and post
                        // thread: arg1 is the source URL, arg2 the target file, arg3 the version
                        // key.
                        return new DownloadFileUpdateVersionUseCase(repo, threadExecutor, postExecutionThread)
                                .setArg1(downloadPath)
                                .setArg2(new File(unzipPath, fileName).getAbsolutePath())
                                .setArg3(versionKey).buildUseCaseObservable()
                                .map(new Func1<APIResultEntity, APIResultEntity>() {
                                    @Override
                                    public APIResultEntity call(APIResultEntity apiResultEntity) {
                                        return apiResultEntity.setTag(versionKey);
                                    }
                                });
                    }
                });
    }


    /**
     * Returns the last path segment of the parsed URL, or null when it has none.
     */
    public String getFileNameFromUrl(String url) {
        List<String> fPaths = Uri.parse(url).getPathSegments();
        if (fPaths.size() > 0) {
            return fPaths.get(fPaths.size() - 1);
        }
        return null;
    }

    /**
     * Hook for subclasses; it returns each result unchanged by default.
     */
    protected APIResultEntity postProcessResult(APIResultEntity result) {
        return result;
    }

    /**
     * Hook for subclasses; it returns each input item unchanged by default.
     */
    protected APIResultEntity postProcessError(APIResultEntity error) {
        return error;
    }
}
