/*
 * Downloads a zip, extracts it, deletes the archive and updates a stored version in one repository
 * call, and emits a single no-need-to-handle result. The argument must be set through
 * setDownloadUnzipUpdateVersionArgument before subscription. createSourceObservable reads its
 * fields only inside the fromCallable body, so a null argument surfaces there as an error. The
 * result always carries the extract path as its data. Its status reflects the repository's
 * boolean.
 */
package com.domain.sinodynamic.tng.consumer.interactor;

import com.domain.sinodynamic.tng.consumer.executor.PostExecutionThread;
import com.domain.sinodynamic.tng.consumer.executor.ThreadExecutor;
import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;
import com.domain.sinodynamic.tng.consumer.repository.BaseRepo;

import java.util.concurrent.Callable;

import rx.Observable;

public class DownloadUnzipUpdateVersionUseCase extends APIUseCase {
    /**
     * Package-private and read directly by the callable; replacing it before subscription changes
     * what gets downloaded.
     */
    DownloadUnzipUpdateVersionArgument argument;


    public DownloadUnzipUpdateVersionUseCase(BaseRepo repo, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
        super(repo, "DOWNLOAD_UNZIP_UPDATE_VERSION", threadExecutor, postExecutionThread);
    }

    public DownloadUnzipUpdateVersionUseCase setDownloadUnzipUpdateVersionArgument(DownloadUnzipUpdateVersionArgument argument) {
        this.argument = argument;
        return this;
    }

    public DownloadUnzipUpdateVersionArgument getDownloadUnzipUpdateVersionArgument() {
        return this.argument;
    }

    @Override
    protected Observable<? extends APIResultEntity> createSourceObservable() {
        return Observable.fromCallable(new Callable<APIResultEntity>() {
            @Override
            public APIResultEntity call() throws Exception {
                APIResultEntity entity = generateNoNeedToHandleAPIResult();
                // The repository takes the URL, then the extract path, then the version key. The
                // argument's constructor takes the URL, then the version key, then the path.
                boolean success = repo.downloadUnzipDeleteZipUpdateVersion(argument.zipUrl, argument.extractPath, argument.versionKey);
                // Maps the boolean onto the enum form of the status.
                entity.setProcessStatus(success ? APIResultEntity.ProcessStatus.SUCCESS : APIResultEntity.ProcessStatus.FAIL);
                // The extract path is set as data even when the operation failed, so a subscriber
                // must check the status before using the folder.
                entity.setData(argument.extractPath);
                return entity;
            }
        });
    }


    /**
     * Mutable holder with chainable setters; changes made after it is handed to the use case are
     * seen at subscription time.
     */
    public static class DownloadUnzipUpdateVersionArgument {
        private String zipUrl;
        private String versionKey;
        private String extractPath;

        public DownloadUnzipUpdateVersionArgument(String zipUrl, String versionKey, String extractPath) {
            this.zipUrl = zipUrl;
            this.versionKey = versionKey;
            this.extractPath = extractPath;
        }

        public String getZipUrl() {
            return zipUrl;
        }

        public DownloadUnzipUpdateVersionArgument setZipUrl(String zipUrl) {
            this.zipUrl = zipUrl;
            return this;
        }

        public String getVersionKey() {
            return versionKey;
        }

        public DownloadUnzipUpdateVersionArgument setVersionKey(String versionKey) {
            this.versionKey = versionKey;
            return this;
        }

        public String getExtractPath() {
            return extractPath;
        }

        public DownloadUnzipUpdateVersionArgument setExtractPath(String extractPath) {
            this.extractPath = extractPath;
            return this;
        }
    }
}
