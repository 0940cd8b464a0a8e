/*
 * Runs the startup sequence as one RxJava chain: a version check, an optional module zip refresh,
 * prepackage setup, then downloads for language, splash, landing, native language and public key
 * content, and finally key and certificate loading. Each stage is a flatMap that passes every
 * incoming item through and, when the item's task key matches, merges in the next use case's
 * results. Stages therefore talk only through task keys ("GET_VERSION_JSON", "PREPACKAGE",
 * "DOWNLOAD_IMPORTANT_FILE", "GET_KEY_INFO", "GET_CERT_INFO") and through the repo's cache and
 * version manager. The subscriber receives every intermediate result as well as the final ones.
 */
package com.domain.sinodynamic.tng.consumer.interactor.rerevamp;

import com.domain.sinodynamic.tng.consumer.constants.CommonPaths;
import com.domain.sinodynamic.tng.consumer.constants.TNGPrepackageInfo;
import com.domain.sinodynamic.tng.consumer.executor.PostExecutionThread;
import com.domain.sinodynamic.tng.consumer.executor.ThreadExecutor;
import com.domain.sinodynamic.tng.consumer.interactor.CheckVersion;
import com.domain.sinodynamic.tng.consumer.interactor.DownloadAndUnzipUseCase;
import com.domain.sinodynamic.tng.consumer.interactor.DownloadFileUseCase;
import com.domain.sinodynamic.tng.consumer.interactor.DownloadImportantFileUseCase;
import com.domain.sinodynamic.tng.consumer.interactor.GetCertInfo;
import com.domain.sinodynamic.tng.consumer.interactor.GetKeyInfo;
import com.domain.sinodynamic.tng.consumer.interactor.GetVersion;
import com.domain.sinodynamic.tng.consumer.interactor.PrePackageUseCase;
import com.domain.sinodynamic.tng.consumer.interactor.UseCase;
import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;
import com.domain.sinodynamic.tng.consumer.model.JsonResultEntity;
import com.domain.sinodynamic.tng.consumer.model.SystemVersionResponseRetry;
import com.domain.sinodynamic.tng.consumer.model.rerevamp.versioning.VersionableWithDownloadContent;
import com.domain.sinodynamic.tng.consumer.other.AppBuildConfig;
import com.domain.sinodynamic.tng.consumer.repository.BaseRepo;
import com.domain.sinodynamic.tng.consumer.repository.TNGConsumerRepo;
import com.domain.sinodynamic.tng.consumer.repository.TNGSettingRepo;
import com.domain.sinodynamic.tng.consumer.util.generic.ObjKeys;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;

/**
 * The prepackage arguments must be set before subscribing, because both paths after the version
 * check reach buildPrePackageObservable, which reads them. Set the private key first as well, so
 * that it reaches the key info step.
 */
public class SplashFlow extends UseCase {

    /**
     * Fluent holder for the prepackage arguments; buildPrePackageObservable starts one
     * PrePackageUseCase for each entry in this list.
     */
    public static class PrePackageArguments {
        private List<TNGPrepackageInfo.PrePackageArgument> arguments = new ArrayList<>();

        public PrePackageArguments addPrePackageArgument(TNGPrepackageInfo.PrePackageArgument argument) {
            this.arguments.add(argument);
            return PrePackageArguments.this;
        }

        /**
         * Keeps the caller's list by reference instead of copying it, so changes the caller makes
         * to that list later are seen by the flow.
         */
        public PrePackageArguments setList(List<TNGPrepackageInfo.PrePackageArgument> list) {
            this.arguments = list;
            return PrePackageArguments.this;
        }
    }

    private static final String TAG = "SplashFlow";
    private static final boolean isGzDevRegression = AppBuildConfig.getInstance().getFlavorDomain().equals("gzdevregression");
    /**
     * Worked out once when the class loads. It is true for the "gzdevregression", "gzdev" and
     * "gzdevfast" flavor domains, and when true it forces the module zip download even if the
     * version manager reports no update.
     */
    private static final boolean isGzDevFlavor = AppBuildConfig.getInstance().getFlavorDomain().equals("gzdevregression")
            || AppBuildConfig.getInstance().getFlavorDomain().equals("gzdev")
            || AppBuildConfig.getInstance().getFlavorDomain().equals("gzdevfast");

    /**
     * Scheduler passed to the check, key, cert and download use cases this class creates; only
     * GetVersion gets the post-execution thread.
     */
    private PostExecutionThread backgroundThread;

    /**
     * Refers to the same settings repo as setConRepo, since the constructor assigns both from rep;
     * it supplies logging, the cache, the version manager and the native endpoint setters.
     */
    BaseRepo mainRepo;
    private TNGSettingRepo setConRepo;

    private GetVersion getVersion;
    private CheckVersion checkVersion;
    private GetKeyInfo getKeyInfo;
    private GetCertInfo getCertInfo;
    /**
     * Stays null until setPrePackageArguments is called; buildPrePackageObservable reads its list
     * directly.
     */
    private PrePackageArguments prePackageArguments;

    private String privateKey;

    /**
     * The sub use cases are built once here and reused on every subscription. Per-call downloads
     * are instead built fresh inside the chain.
     */
    public SplashFlow(TNGSettingRepo rep, TNGConsumerRepo consumerRepo, ThreadExecutor threadExecutor, PostExecutionThread backgroundThread, PostExecutionThread postExecutionThread) {
        super(threadExecutor, postExecutionThread);
        this.setConRepo = rep;
        this.backgroundThread = backgroundThread;
        this.mainRepo = rep;

        // GetVersion observes on postExecutionThread, while the other three observe on
        // backgroundThread.
        getVersion = new GetVersion(rep, threadExecutor, postExecutionThread);
        checkVersion = new CheckVersion(rep, threadExecutor, backgroundThread);
        getKeyInfo = new GetKeyInfo(rep, threadExecutor, backgroundThread);
        getCertInfo = new GetCertInfo(rep, threadExecutor, backgroundThread);
    }

    /**
     * Forwards the key to GetKeyInfo at once. Calling this after the flow is subscribed may be too
     * late for the key info step.
     */
    public SplashFlow setPrivateKey(String key) {
        this.privateKey = key;
        this.getKeyInfo.setPrivateKey(privateKey);
        return SplashFlow.this;
    }

    @Override
    protected Observable<? extends APIResultEntity> createSourceObservable() {
        AppBuildConfig appBuildConfig = AppBuildConfig.getInstance();
        // The check result seeds the whole chain: every later stage reacts either to it or to
        // items merged in by earlier stages.
        return checkVersion
                // setup check version arguments
                .setCheckVersionArg(new CheckVersion.CheckVersionArg().setVersionNumber(appBuildConfig.getVersionName()).setPlatform(appBuildConfig.getPlatform()))
                // build the observable and start
                .buildUseCaseObservable()
                // operate for the data got from last use case
                .flatMap(new Func1<JsonResultEntity, Observable<JsonResultEntity>>() {
                    @Override
                    public Observable<JsonResultEntity> call(JsonResultEntity jsonResultEntity) {
                        // Casts without checking, so CheckVersion's data object must be a
                        // SystemVersionResponseRetry.
                        SystemVersionResponseRetry systemVersionResponseRetry = (SystemVersionResponseRetry) jsonResultEntity.getDataObj();
                        // Under maintenance the check result is dropped and nothing is merged, so
                        // no later stage runs and the stream completes without emitting.
                        if (systemVersionResponseRetry.systemStatus.equalsIgnoreCase("maintenance")) {
                            return Observable.empty();
                        } else if (systemVersionResponseRetry.moduleZipsVersion != null
                                && !systemVersionResponseRetry.moduleZipsVersion.isEmpty()
                                && (mainRepo.getVersionMgr().needUpdate("MODULE_ZIP_VERSION", Integer.valueOf(systemVersionResponseRetry.moduleZipsVersion))
                                || isGzDevFlavor)) {
                            // Update branch, taken only when moduleZipsVersion is non-empty and
                            // either the version manager wants an update or isGzDevFlavor is true.
                            // Integer.valueOf throws on a non-numeric string, for example "1.2".
                            mainRepo.logd(TAG, "Check Version Need Update");
                            // GetVersion is a reused field, so its URL is set again on every pass
                            // before it is built.
                            getVersion.setVersionUrl(systemVersionResponseRetry.moduleZipsURL);
                            // The check result is emitted first and then GetVersion's output. Its
                            // GET_VERSION_JSON item causes the next stage to start prepackaging.
                            return Observable.just(jsonResultEntity)
                                    .mergeWith(getVersion.buildUseCaseObservable());
                        } else {
                            mainRepo.logd(TAG, "Check Version No Need Update");
                            // With no module zip update, prepackaging starts right away instead of
                            // waiting for GetVersion.
                            return Observable.just(jsonResultEntity)
                                    .mergeWith(buildPrePackageObservable());
                        }
                    }
                })
                .flatMap(new Func1<JsonResultEntity, Observable<? extends APIResultEntity>>() {
                    @Override
                    public Observable<? extends APIResultEntity> call(JsonResultEntity jsonResultEntity) {
                        // Only the GetVersion result moves the flow on from here; any other item,
                        // including the check result, passes through unchanged.
                        if ("GET_VERSION_JSON".equals(jsonResultEntity.getTaskKey())) {
                            mainRepo.logd(TAG, "GET_VERSION -> Prepackage: " + jsonResultEntity.getTaskKey());
                            //  get response for check version
                            SystemVersionResponseRetry systemVersionResponseRetry = mainRepo.getCache().getObj(ObjKeys.KEY_SYSTEM_VERSION_RESPONSE_RETRY);
                            // The module zip version is stored as soon as GetVersion emits, before
                            // prepackaging runs or finishes. The incoming entity holds the
                            // GetVersion result, so the version string comes from the cached check
                            // response.
                            mainRepo.getVersionMgr().updateVersion("MODULE_ZIP_VERSION", Integer.valueOf(systemVersionResponseRetry.moduleZipsVersion));

                            // In this path prepackaging waits for GetVersion, unlike the direct
                            // start in the no-update branch.
                            return Observable.just(jsonResultEntity)
                                    .mergeWith(buildPrePackageObservable());
                        } else {
                            return Observable.just(jsonResultEntity);
                        }
                    }
                })
                .flatMap(new Func1<APIResultEntity, Observable<APIResultEntity>>() {
                    @Override
                    public Observable<APIResultEntity> call(APIResultEntity apiResultEntity) {
                        // Each PREPACKAGE item passes on unchanged, and the later download stages
                        // key on it too. Here the language file download is added only when the
                        // LANGUAGE version is stale.
                        if ("PREPACKAGE".equals(apiResultEntity.getTaskKey())
                                && mainRepo.getVersionMgr().needUpdate("LANGUAGE")) {
                            mainRepo.logd(TAG, "Prepackage -> LANGUAGE " + apiResultEntity.getTaskKey());
                            //  get response for check version
                            SystemVersionResponseRetry systemVersionResponseRetry = mainRepo.getCache().getObj(ObjKeys.KEY_SYSTEM_VERSION_RESPONSE_RETRY);
                            // If commonLanguageLink is empty, url stays empty and the download is
                            // still requested with it.
                            String url = "";
                            if (!systemVersionResponseRetry.commonLanguageLink.isEmpty()) {
                                url = systemVersionResponseRetry.commonLanguageLink;
                            }
                            // Just emits the PREPACKAGE item before the merged download starts.
                            // Later stages therefore begin their own downloads while this one is
                            // still running.
                            return Observable.just(apiResultEntity)
                                    .mergeWith(
                                            new DownloadFileUseCase(mainRepo, threadExecutor, backgroundThread)
                                                    .setArg1(url)
                                                    .setArg2(getArg1())
                                                    .buildUseCaseObservable()
                                    )
                                    .doOnNext(new Action1<APIResultEntity>() {
                                        @Override
                                        public void call(APIResultEntity apiResultEntity) {
                                            // LANGUAGE is marked current only on a successful
                                            // DOWNLOAD_FILE, so a failed download leaves it stale
                                            // and it is fetched again on the next run.
                                            if ("DOWNLOAD_FILE".equals(apiResultEntity.getTaskKey())
                                                    && apiResultEntity.isProcessSuccess()) {
                                                mainRepo.getVersionMgr().updateVersion("LANGUAGE");
                                            }
                                        }
                                    });
                        } else {
                            return Observable.just(apiResultEntity);
                        }
                    }
                })
                .flatMap(new Func1<APIResultEntity, Observable<APIResultEntity>>() {
                    @Override
                    public Observable<APIResultEntity> call(APIResultEntity apiResultEntity) {
                        // Splash content is a zip. Its download and unzip paths come from the
                        // versionable map in the cache, and the unzip path is resolved under
                        // CommonPaths.getRoot().
                        if ("PREPACKAGE".equals(apiResultEntity.getTaskKey())) {
                            mainRepo.logd(TAG, "Prepackage -> SPLASH " + apiResultEntity.getTaskKey());
                            if (mainRepo.getVersionMgr().needUpdate("SPLASH")) {
                                VersionableWithDownloadContent versionable = null;
                                Map<String, VersionableWithDownloadContent> map = mainRepo.getCache().getObj(ObjKeys.KEY_ZIP_VERSIONABLE_MAP);
                                versionable = map.get("SPLASH");
                                return Observable.just(apiResultEntity)
                                        .mergeWith(
                                                DownloadAndUnzipUseCase.getInstance(mainRepo, threadExecutor, backgroundThread)
                                                        .setDownloadAndUnzipArgument(new DownloadAndUnzipUseCase.DownloadAndUnzipArgument(versionable.getDownloadPath(), CommonPaths.getRoot() + versionable.getUnzipPath()))
                                                        .buildUseCaseObservable()
                                                        .doOnNext(new Action1<APIResultEntity>() {
                                                            @Override
                                                            public void call(APIResultEntity apiResultEntity) {
                                                                // SPLASH is marked current only when
                                                                // DOWNLOAD_AND_UNZIP reports success.
                                                                if ("DOWNLOAD_AND_UNZIP".equals(apiResultEntity.getTaskKey())
                                                                        && apiResultEntity.isProcessSuccess()) {
                                                                    mainRepo.getVersionMgr().updateVersion("SPLASH");
                                                                }
                                                            }
                                                        })
                                        );
                            }
                        }
                        // Reached for non-PREPACKAGE items and when SPLASH is already current; the
                        // item passes through alone.
                        return Observable.just(apiResultEntity);
                    }
                })
                .flatMap(new Func1<APIResultEntity, Observable<APIResultEntity>>() {
                    @Override
                    public Observable<APIResultEntity> call(APIResultEntity apiResultEntity) {
                        // Same pattern as the splash stage, using the "LANDING" entry of the
                        // versionable map and its own version key.
                        if ("PREPACKAGE".equals(apiResultEntity.getTaskKey())) {
                            mainRepo.logd(TAG, "Prepackage -> LANDING " + apiResultEntity.getTaskKey());
                            if (mainRepo.getVersionMgr().needUpdate("LANDING")) {
                                VersionableWithDownloadContent versionable = null;
                                Map<String, VersionableWithDownloadContent> map = mainRepo.getCache().getObj(ObjKeys.KEY_ZIP_VERSIONABLE_MAP);
                                versionable = map.get("LANDING");
                                return Observable.just(apiResultEntity)
                                        .mergeWith(
                                                DownloadAndUnzipUseCase.getInstance(mainRepo, threadExecutor, backgroundThread)
                                                        .setDownloadAndUnzipArgument(new DownloadAndUnzipUseCase.DownloadAndUnzipArgument(versionable.getDownloadPath(), CommonPaths.getRoot() + versionable.getUnzipPath()))
                                                        .buildUseCaseObservable()
                                                        .doOnNext(new Action1<APIResultEntity>() {
                                                            @Override
                                                            public void call(APIResultEntity apiResultEntity) {
                                                                if ("DOWNLOAD_AND_UNZIP".equals(apiResultEntity.getTaskKey())
                                                                        && apiResultEntity.isProcessSuccess()) {
                                                                    mainRepo.getVersionMgr().updateVersion("LANDING");
                                                                }
                                                            }
                                                        })
                                        );
                            }
                        }
                        return Observable.just(apiResultEntity);
                    }
                })
                .flatMap(new Func1<APIResultEntity, Observable<APIResultEntity>>() {
                    @Override
                    public Observable<APIResultEntity> call(APIResultEntity apiResultEntity) {
                        // The native language content is a single file, not a zip. It is saved as
                        // native_language.json inside the versionable's unzip path, and
                        // NATIVE_LANG is marked current only after a successful DOWNLOAD_FILE.
                        if ("PREPACKAGE".equals(apiResultEntity.getTaskKey())) {
                            mainRepo.logd(TAG, "Prepackage -> NATIVE_LANG " + apiResultEntity.getTaskKey());
                            if (mainRepo.getVersionMgr().needUpdate("NATIVE_LANG")) {
                                VersionableWithDownloadContent versionable = null;
                                Map<String, VersionableWithDownloadContent> map = mainRepo.getCache().getObj(ObjKeys.KEY_ZIP_VERSIONABLE_MAP);
                                versionable = map.get("NATIVE_LANG");
                                return Observable.just(apiResultEntity)
                                        .mergeWith(
                                                new DownloadFileUseCase(mainRepo, threadExecutor, backgroundThread)
                                                        .setArg1(versionable.getDownloadPath())
                                                        .setArg2(CommonPaths.getRoot() + versionable.getUnzipPath() + "/native_language.json")
                                                        .buildUseCaseObservable()
                                        )
                                        .doOnNext(new Action1<APIResultEntity>() {
                                            @Override
                                            public void call(APIResultEntity apiResultEntity) {
                                                if ("DOWNLOAD_FILE".equals(apiResultEntity.getTaskKey())
                                                        && apiResultEntity.isProcessSuccess()) {
                                                    mainRepo.getVersionMgr().updateVersion("NATIVE_LANG");
                                                }
                                            }
                                        });
                            }
                        }
                        return Observable.just(apiResultEntity);
                    }
                })
                .flatMap(new Func1<APIResultEntity, Observable<APIResultEntity>>() {
                    @Override
                    public Observable<APIResultEntity> call(APIResultEntity apiResultEntity) {
                        // Both branches lead on to key loading. A stale PUB_KEY first downloads
                        // cert.pem, and the next stage then starts GetKeyInfo. A current PUB_KEY
                        // starts GetKeyInfo here directly.
                        if ("PREPACKAGE".equals(apiResultEntity.getTaskKey())) {
                            mainRepo.logd(TAG, "Prepackage -> PUB_KEY " + apiResultEntity.getTaskKey());
                            if (mainRepo.getVersionMgr().needUpdate("PUB_KEY")) {
                                VersionableWithDownloadContent versionable = null;
                                Map<String, VersionableWithDownloadContent> map = mainRepo.getCache().getObj(ObjKeys.KEY_ZIP_VERSIONABLE_MAP);
                                versionable = map.get("PUB_KEY");
                                // Uses setConRepo and DownloadImportantFileUseCase, unlike the
                                // other downloads, which use mainRepo.
                                return Observable.just(apiResultEntity)
                                        .mergeWith(
                                                new DownloadImportantFileUseCase(setConRepo, threadExecutor, backgroundThread)
                                                        .setArg1(versionable.getDownloadPath())
                                                        .setArg2(CommonPaths.getRoot() + versionable.getUnzipPath() + "/cert.pem")
                                                        .buildUseCaseObservable()
                                        )
                                        .doOnNext(new Action1<APIResultEntity>() {
                                            @Override
                                            public void call(APIResultEntity apiResultEntity) {
                                                // PUB_KEY is marked current only on success. The
                                                // next stage still starts GetKeyInfo for any
                                                // DOWNLOAD_IMPORTANT_FILE item, whether or not it
                                                // succeeded.
                                                if ("DOWNLOAD_IMPORTANT_FILE".equals(apiResultEntity.getTaskKey())
                                                        && apiResultEntity.isProcessSuccess()) {
                                                    mainRepo.getVersionMgr().updateVersion("PUB_KEY");
                                                }
                                            }
                                        });
                            } else  {
                                // The cert file is already current, so the key info step runs
                                // straight after prepackaging.
                                return Observable.just(apiResultEntity)
                                        .mergeWith(
                                                getKeyInfo
                                                        .buildUseCaseObservable()
                                        );
                            }
                        }
                        return Observable.just(apiResultEntity);
                    }
                })
                .flatMap(new Func1<APIResultEntity, Observable<APIResultEntity>>() {
                    @Override
                    public Observable<APIResultEntity> call(APIResultEntity apiResultEntity) {
                        // This stage joins the download branch of the public key stage to key
                        // loading; the other branch of that stage already started GetKeyInfo.
                        if ("DOWNLOAD_IMPORTANT_FILE".equals(apiResultEntity.getTaskKey())) {
                            mainRepo.logd(TAG, "DOWNLOAD_IMPORTANT_FILE -> GET_KEY_INFO " + apiResultEntity.getTaskKey());
                            return Observable.just(apiResultEntity)
                                    .mergeWith(
                                            getKeyInfo
                                                    .buildUseCaseObservable()
                                    );
                        }
                        return Observable.just(apiResultEntity);
                    }
                })
                .flatMap(new Func1<APIResultEntity, Observable<APIResultEntity>>() {
                    @Override
                    public Observable<APIResultEntity> call(APIResultEntity apiResultEntity) {
                        // Certificate info is loaded only after GetKeyInfo emits, so the key is
                        // always handled before the cert.
                        if ("GET_KEY_INFO".equals(apiResultEntity.getTaskKey())) {
                            mainRepo.logd(TAG, "GET_KEY_INFO -> GET_CERT_INFO " + apiResultEntity.getTaskKey());
                            return Observable.just(apiResultEntity)
                                    .mergeWith(
                                            getCertInfo
                                                    .buildUseCaseObservable()
                                    );
                        }
                        return Observable.just(apiResultEntity);
                    }
                })
                .flatMap(new Func1<APIResultEntity, Observable<APIResultEntity>>() {
                    @Override
                    public Observable<APIResultEntity> call(APIResultEntity apiResultEntity) {
                        // Last stage. Once GET_CERT_INFO arrives, the endpoint domain, route and
                        // friend list endpoint from the cached check response are handed to the
                        // repo's native setters.
                        if ("GET_CERT_INFO".equals(apiResultEntity.getTaskKey())) {
                            mainRepo.logd(TAG, "GET_CERT_INFO -> FINISH " + apiResultEntity.getTaskKey());
                            Observable.just(apiResultEntity);

                            SystemVersionResponseRetry systemVersionResponseRetry = mainRepo.getCache().getObj(ObjKeys.KEY_SYSTEM_VERSION_RESPONSE_RETRY);
                            String domain = systemVersionResponseRetry.endPointDomain;
                            String route = systemVersionResponseRetry.endPointRoute;
                            String friendDomain = systemVersionResponseRetry.friendlistServerEndpoint;

                            // The three setters run in the order domain, route, friend domain,
                            // before the GET_CERT_INFO item reaches the subscriber.
                            mainRepo.ndkSetDomain(domain);
                            mainRepo.ndkSetRoute(route);
                            mainRepo.ndkSetFriendDomain(friendDomain);
                        }
                        // Every item, including GET_CERT_INFO, reaches the subscriber unchanged.
                        return Observable.just(apiResultEntity);
                    }
                })
                ;
    }

    @Override
    protected Object convertOutput(Object o) {
        // Casts each output to APIResultEntity, so any other type throws ClassCastException; then
        // it defers to an overridable pass-through hook.
        return passThroughResult((APIResultEntity) o);
    }

    /**
     * Identity hook; subclasses can override it to reshape results on their way out.
     */
    protected APIResultEntity passThroughResult(APIResultEntity o) {
        return o;
    }

    @Override
    protected Object processInput(Object o) {
        // Same cast-and-delegate pattern as convertOutput, applied to input.
        return passThroughEntity((APIResultEntity) o);
    }

    protected APIResultEntity passThroughEntity(APIResultEntity o) {
        return o;
    }

    private boolean needsPrePackageUpdate(TNGPrepackageInfo.PrePackageArgument argument) {
        // Compares the stored version with the argument's target version. For example, stored 3
        // and target 5 gives true, while stored 5 and target 5 gives false.
        return mainRepo.getVersionMgr().getCurVersion(argument.versionKey).intValue() < argument.version.intValue();
    }

    /**
     * Replaces the whole argument holder; the flow reads its list only when the prepackage stage
     * runs.
     */
    public SplashFlow setPrePackageArguments(PrePackageArguments prePackageArguments) {
        this.prePackageArguments = prePackageArguments;
        return SplashFlow.this;
    }

    public PrePackageArguments getPrePackageArgument() {
        return prePackageArguments;
    }

    // Runs a prepackage use case for every argument and emits the first result once all of them are done.
    private Observable<JsonResultEntity> buildPrePackageObservable() {
        // A flatMap starts every PrePackageUseCase at once, so results arrive in completion order,
        // not list order. toList waits for all of them, and the emitted result wraps only the one
        // that finished first.
        return Observable.just(prePackageArguments.arguments)
                .flatMapIterable(new Func1<List<TNGPrepackageInfo.PrePackageArgument>, Iterable<TNGPrepackageInfo.PrePackageArgument>>() {
                    @Override
                    public Iterable<TNGPrepackageInfo.PrePackageArgument> call(List<TNGPrepackageInfo.PrePackageArgument> prePackageArguments) {
                        return prePackageArguments;
                    }
                })
                .flatMap(new Func1<TNGPrepackageInfo.PrePackageArgument, Observable<APIResultEntity>>() {
                    @Override
                    public Observable<APIResultEntity> call(TNGPrepackageInfo.PrePackageArgument argument) {
                        // A fresh use case for each argument, so concurrent prepackage runs share
                        // no instance.
                        PrePackageUseCase ppuc = new PrePackageUseCase(mainRepo, threadExecutor, backgroundThread);
                        ppuc.setPrePackageArgument(argument);
                        return ppuc.buildUseCaseObservable();
                    }
                })
                .toList()
                .flatMap(new Func1<List<APIResultEntity>, Observable<JsonResultEntity>>() {
                    @Override
                    public Observable<JsonResultEntity> call(List<APIResultEntity> apiResultEntities) {
                        // Wrapping the result as a JsonResultEntity lets it join the
                        // JsonResultEntity streams above, where the PREPACKAGE task key drives the
                        // later stages.
                        return Observable.just(new JsonResultEntity(apiResultEntities.get(0)));
                    }
                });
    }

}
