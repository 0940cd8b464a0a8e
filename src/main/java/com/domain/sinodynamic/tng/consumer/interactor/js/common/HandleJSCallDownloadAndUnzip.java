/*
 * Downloads a zip archive and extracts it under the cache root folder when JavaScript requests it.
 * The request data is parsed into ParsedForDownloadAndUnzip. The URL and target folder are then
 * resolved from a cached versionable entry, explicit fields, or both, and the target is checked to
 * lie inside the root folder before DownloadAndUnzipUseCase does the work. When a version key is
 * given, the version manager decides whether to download at all, and the new version is recorded
 * after a successful extraction. The parsed request is kept in a field so callers can read it back
 * after the chain runs.
 */
package com.domain.sinodynamic.tng.consumer.interactor.js.common;

import com.domain.sinodynamic.tng.consumer.exception.NoSuchKeyException;
import com.domain.sinodynamic.tng.consumer.executor.PostExecutionThread;
import com.domain.sinodynamic.tng.consumer.executor.ThreadExecutor;
import com.domain.sinodynamic.tng.consumer.interactor.DownloadAndUnzipUseCase;
import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;
import com.domain.sinodynamic.tng.consumer.model.rerevamp.versioning.VersionableWithDownloadContent;
import com.domain.sinodynamic.tng.consumer.repository.BaseRepo;
import com.domain.sinodynamic.tng.consumer.util.GsonUtil;
import com.domain.sinodynamic.tng.consumer.util.Log;
import com.domain.sinodynamic.tng.consumer.util.TextUtils;
import com.domain.sinodynamic.tng.consumer.util.generic.ObjKeys;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;

public class HandleJSCallDownloadAndUnzip extends HandleJSCallUseCase<BaseRepo>
{
    private static final String LOG_TAG = "HandleJSCallDwonloadAndUnzip";

    /**
     * Obtained from DownloadAndUnzipUseCase.getInstance. Its argument is overwritten on every run,
     * right before its observable is built.
     */
    private DownloadAndUnzipUseCase unzipUseCase;

    public HandleJSCallDownloadAndUnzip(BaseRepo baseRepo, ThreadExecutor threadExecutor,
            PostExecutionThread postExecutionThread)
    {
        super(baseRepo, "COMMON_JS_DOWNLOAD_AND_UNZIP", threadExecutor, postExecutionThread);
        unzipUseCase = DownloadAndUnzipUseCase.getInstance(baseRepo, threadExecutor, postExecutionThread);
    }

    @Override
    protected Observable<? extends APIResultEntity> createSourceObservable()
    {
        return Observable.fromCallable(new Callable<ParsedForDownloadAndUnzip>()
        {
            @Override
            public ParsedForDownloadAndUnzip call() throws Exception
            {
                String jsonStr = getDataJsonObject().toString();
                return GsonUtil.fromJson(jsonStr, ParsedForDownloadAndUnzip.class);
            }
        }).flatMap(new Func1<ParsedForDownloadAndUnzip, Observable<? extends APIResultEntity>>()
        {
            @Override
            public Observable<? extends APIResultEntity> call(final ParsedForDownloadAndUnzip parsedForDownloadAndUnzip)
            {

                // Stored so getParsedForDownloadAndUnzip can report the last request. It stays
                // null until the chain has been subscribed and parsing has succeeded.
                parsedRequest = parsedForDownloadAndUnzip;

                // At least one of versionKey or downloadLink is required, because with neither
                // there is no source for a URL.
                if (parsedForDownloadAndUnzip.versionKey == null && parsedForDownloadAndUnzip.downloadLink == null)
                {
                    throw new IllegalStateException("parsedForDownloadAndUnzip.versionKey == null && parsedForDownloadAndUnzip.downloadLink == null");
                }

                String zipDownloadKey = parsedForDownloadAndUnzip.versionKey;
                Log.d(LOG_TAG, "zipDownloadKey: " + zipDownloadKey);
                String downloadUrl = null;
                String unzipRelativePath = null;

                // Values from the versionable entry act as defaults, and the explicit downloadLink
                // and unzipPath below override them. Example: versionKey "A" maps to download path
                // P and unzip path U, and the request also carries downloadLink L; the result is
                // URL L and folder U.
                if (zipDownloadKey != null)
                {
                    VersionableWithDownloadContent versionObj = findVersionable(zipDownloadKey);
                    if (versionObj == null)
                    {
                        throw new NoSuchKeyException("Cannot find this version key: " + zipDownloadKey);
                    }
                    downloadUrl = versionObj.getDownloadPath();
                    unzipRelativePath = versionObj.getUnzipPath();

                }

                if (parsedForDownloadAndUnzip.downloadLink != null)
                {
                    downloadUrl = parsedForDownloadAndUnzip.downloadLink;
                }

                if (parsedForDownloadAndUnzip.unzipPath != null)
                {
                    unzipRelativePath = parsedForDownloadAndUnzip.getUnzipPath();
                }

                // The URL must be non-empty, while the unzip path is rejected only when null.
                if (TextUtils.isEmpty(downloadUrl))
                {
                    throw new NoSuchKeyException("Cannot find zip download url by version key");
                }
                if (unzipRelativePath == null)
                {
                    throw new NoSuchKeyException("unzipRelativePath is null");
                }

                boolean shouldUpdate = shouldUpdateVersion(parsedForDownloadAndUnzip.versionKey);
                // Both paths are resolved against the cache root, and the "." form stands for the
                // root itself as the comparison base. A relative path such as "../other" resolves
                // outside the root and is rejected before anything is downloaded.
                File unzipDir = new File(cache.getRootFolder(), unzipRelativePath);
                File rootDir = new File(cache.getRootFolder(), ".");
                if (!isWithinFolder(rootDir, unzipDir))
                {
                    throw new IllegalArgumentException("unzipRelativePath is outside the root folder: " + unzipRelativePath);
                }
                String fullPath = unzipDir.getAbsolutePath();
                // The argument is set on the use case immediately before its observable is built.
                unzipUseCase.setDownloadAndUnzipArgument(new DownloadAndUnzipUseCase.DownloadAndUnzipArgument(downloadUrl, fullPath));
                // When no update is needed, a success result is emitted without downloading, and
                // the stored version is left as it is. After a real run, the version is recorded
                // only if the process succeeded and a versionKey was supplied, so link-only
                // requests never touch version data.
                Observable<APIResultEntity> unzipObservable = shouldUpdate ? unzipUseCase.buildUseCaseObservable()
                        .doOnNext(new Action1<APIResultEntity>()
                        {
                            @Override
                            public void call(APIResultEntity apiResultEntity)
                            {
                                if (apiResultEntity.isProcessSuccess() && parsedForDownloadAndUnzip.versionKey != null)
                                {
                                    versionMgr.updateVersion(parsedForDownloadAndUnzip.versionKey);
                                }
                            }
                        }) : Observable.just(unzipUseCase.generateResult(true));

                return unzipObservable;
            }
        });
    }

    /**
     * Compares canonical paths, which resolve "..", "." and symbolic links, so containment is
     * judged on the real location. A separator is appended to the base before the prefix test.
     * With base /data/app, the target /data/app2 fails because it does not start with /data/app/.
     * Any IOException during canonicalization counts as outside.
     */
    private static boolean isWithinFolder(File base, File target)
    {
        try
        {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return targetPath.equals(basePath) || targetPath.startsWith(basePrefix);
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /**
     * A null key means the request carries only an explicit link, so it always downloads;
     * otherwise the version manager's needUpdateThrowOnKeyNotFound decides.
     */
    private boolean shouldUpdateVersion(String versionKey)
    {
        return versionKey == null ? true : versionMgr.needUpdateThrowOnKeyNotFound(versionKey);
    }

    @Override
    public Observable<APIResultEntity> buildUseCaseObservable()
    {
        return super.buildUseCaseObservable();
    }

    /**
     * Target for Gson parsing of the request JSON. Fields are matched by name, and any absent
     * field stays null. Gson can still use the private constructor through reflection.
     */
    public static class ParsedForDownloadAndUnzip
    {
        public String versionKey;
        public String downloadLink;
        public String unzipPath;

        private ParsedForDownloadAndUnzip()
        {
        }

        /**
         * Returns versionKey, the key used to look up the zip's versionable entry.
         */
        public String getZipFile()
        {
            return versionKey;
        }

        public String getUnzipPath()
        {
            return unzipPath;
        }

        public String getDownloadLink()
        {
            return downloadLink;
        }
    }

    private ParsedForDownloadAndUnzip parsedRequest;

    public ParsedForDownloadAndUnzip getParsedForDownloadAndUnzip()
    {
        return parsedRequest;
    }

    /**
     * Looks the key up in the map cached under ObjKeys.KEY_ZIP_VERSIONABLE_MAP. A missing map or
     * missing key returns null, which the caller turns into NoSuchKeyException.
     */
    private VersionableWithDownloadContent findVersionable(String zipDownloadKey)
    {
        HashMap<String, VersionableWithDownloadContent> zipVersionableMap = cache.getObj(ObjKeys.KEY_ZIP_VERSIONABLE_MAP);
        VersionableWithDownloadContent versionObj = null;
        if (zipVersionableMap != null)
        {
            versionObj = zipVersionableMap.get(zipDownloadKey);
        }

        return versionObj;
    }
}
