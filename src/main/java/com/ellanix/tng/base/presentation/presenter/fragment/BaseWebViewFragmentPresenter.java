/*
 * Extends the fragment presenter with a browser view and with the work of downloading a zipped web
 * package and showing its localized index page. One path runs a flow that fetches the download URL
 * using the cached token, then downloads, unzips and updates the version, and shows the index page
 * once the last result reports success. The other path downloads a given URL through a single
 * shared use case, showing loading while it runs, and reports the outcome to an
 * OnZipDownloadedListener. Showing the index page means reading index_<lang>.html on the job
 * executor, passing it through a caller-supplied modifier, saving the result as a _temp copy and
 * loading that copy on the main thread.
 */
package com.ellanix.tng.base.presentation.presenter.fragment;

import android.support.annotation.NonNull;

import com.data.ellanix.tng.consumer.cache.FileManager;
import com.data.ellanix.tng.consumer.cache.PermanentStorage;
import com.data.ellanix.tng.consumer.source.TNGConsumerFactory;
import com.data.ellanix.tng.consumer.source.TNGConsumerSource;
import com.domain.sinodynamic.tng.consumer.function.Function01;
import com.domain.sinodynamic.tng.consumer.interactor.DefaultSubscriber;
import com.domain.sinodynamic.tng.consumer.interactor.DownloadUnzipUpdateVersionUseCase;
import com.domain.sinodynamic.tng.consumer.interactor.web.RetrieveDownloadUrlDownloadZipUnzipUpdateVersionFlow;
import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;
import android.net.Uri;
import com.domain.sinodynamic.tng.consumer.uicontrol.UIConfig;
import com.ellanix.tng.base.presentation.companion.error.code.ErrorCodeHandler;
import com.ellanix.tng.base.view.BaseFragmentView;
import com.ellanix.tng.base.view.BrowserView;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class BaseWebViewFragmentPresenter<T extends ErrorCodeHandler, F extends BaseFragmentView, G extends BrowserView> extends BaseFragmentPresenter<T, F>{
    protected G browserView;
    // Same view under the name the bridge-call methods and subclasses use.
    protected G mBrowserView;
    protected PermanentStorage permanentStorage = PermanentStorage.getInstance();
    private TNGConsumerSource consumerSource;
    private DownloadUnzipUpdateVersionUseCase downloadUnzipUpdateVersionUseCase;

    public interface OnZipDownloadedListener{
        public void onZipDownloaded(boolean isSuccess, String extractPath);
    }

    public BaseWebViewFragmentPresenter(G browserView, F fragmentView, T errorCodeHandler) {
        super(fragmentView, errorCodeHandler);
        this.browserView = browserView;
        this.mBrowserView = browserView;
        // The consumer source comes from the fragment view's activity. The use case is built once
        // and reused by every downloadUnzipUpdateVersion call.
        consumerSource = TNGConsumerFactory.getFactory(fragmentView.activity()).generate(TNGConsumerFactory.TNGConsumerMode.NORMAL);
        downloadUnzipUpdateVersionUseCase = new DownloadUnzipUpdateVersionUseCase(consumerSource, jobExecutor, mainThreadScheduler);
    }



    protected void loadFile(File file) {
        // Uri.fromFile produces a file: URI string that the browser view can load.
        browserView.loadUrl(Uri.fromFile(file).toString());
    }

    private RetrieveDownloadUrlDownloadZipUnzipUpdateVersionFlow createDownloadFlow(){
        // A new flow is built on each call, so arguments from separate calls are never shared.
        return new RetrieveDownloadUrlDownloadZipUnzipUpdateVersionFlow(consumerSource, jobExecutor, backgroundThreadScheduler, mainThreadScheduler);
    }

    public void retrieveDownloadUrlDownloadZipUnzipUpdateVersionDisplayIndexPage(String downloadTag, final String versionKey,
                                                                                  final String extractParentFolder, final Function01<String,String> htmlModifingFunction){
        RetrieveDownloadUrlDownloadZipUnzipUpdateVersionFlow flow = createDownloadFlow();
        // The request parameters are a name/value pair array; the token is read from the consumer
        // source at call time.
        flow.setArgument(new RetrieveDownloadUrlDownloadZipUnzipUpdateVersionFlow.RDUDZUUVFArgument(downloadTag, new String[]{"token", consumerSource.getTokenCache()},
                versionKey, extractParentFolder));
        Timber.d("retrieveDownloadUrlDownloadZipUnzipUpdateVersionDisplayIndexPage");
        flow.execute(new DefaultSubscriber<APIResultEntity>() {
            private APIResultEntity lastResult;
            private boolean processSuccess = false;

            @Override
            public void onStart(UIConfig config) {

            }

            @Override
            public void onCompleted() {
                Timber.d("jjjj onCompleted");
                // Only the last emission counts. For example, if a success result is followed by a
                // failure, processSuccess ends up false and no page is shown. On success, the
                // result's data is used as the extract path.
                if(processSuccess) {
                    showIndexPage(lastResult.getData(), htmlModifingFunction);
                }
            }

            @Override
            public void onError(Throwable e) {
                Timber.d("jjjj onError");
                // Errors are only printed; no page is loaded and loading is not changed.
                e.printStackTrace();
            }

            @Override
            public void onNext(APIResultEntity apiResultEntity) {
                Timber.d("jjjj onNext %s", apiResultEntity.getData());
                processSuccess = apiResultEntity.isProcessSuccess();
                lastResult = apiResultEntity;
            }
        });
    }

    public void downloadUnzipUpdateVersion(@NonNull String absoluteDownloadZipUrlPath, @NonNull final String extractRootPath, @NonNull String newVersion,
                                                                                    @NonNull final OnZipDownloadedListener onZipDownloadedListener) {
        // The argument sits on the shared use case, so it must be set right before execute, and
        // each call overwrites the previous one.
        downloadUnzipUpdateVersionUseCase.setDownloadUnzipUpdateVersionArgument(new DownloadUnzipUpdateVersionUseCase.DownloadUnzipUpdateVersionArgument(
                absoluteDownloadZipUrlPath, newVersion, extractRootPath
        ));
        downloadUnzipUpdateVersionUseCase.execute(new DefaultSubscriber<APIResultEntity>() {
            private boolean processSuccess = false;
            @Override
            public void onStart(UIConfig config) { showLoading(); }

            @Override
            public void onNext(APIResultEntity apiResultEntity) {
                processSuccess = apiResultEntity.isProcessSuccess();
            }

            @Override
            public void onCompleted() {
                hideLoading();
                // Reports the last processSuccess value; if onNext never ran, it reports false.
                onZipDownloadedListener.onZipDownloaded(processSuccess, extractRootPath);
            }

            @Override
            public void onError(Throwable e) {
                hideLoading();
                // An error always reports false, together with the extract root that was passed
                // in.
                onZipDownloadedListener.onZipDownloaded(false, extractRootPath);
            }
        });
    }

    public void showIndexPage(String extractPath, final Function01<String, String> modifyfunction) {
        showIndexPage(extractPath, "", modifyfunction);
    }

    public void showIndexPage(String extractPath, String innerFolderPath, final Function01<String, String> modifyFunction) {
        final FileManager fileManager = new FileManager();
        final File folderFile = new File(extractPath, innerFolderPath);
        // The language comes from shared preferences (default "en") and is lowercased; for
        // example, "EN" gives index_en.html.
        final File indexFile = new File(new File(extractPath, innerFolderPath), String.format("index_%s.html", cache.getSharedPreferences("KEY_LANGUAGE_PREF", "en").toLowerCase()));

        Timber.d("extract path: %s\nfile uri: %s", extractPath, indexFile);
        // subscribeOn runs the read, modify and save steps on the job executor; observeOn delivers
        // the file on the main thread, where loadUrl runs.
        Observable.fromCallable(new Callable<String>(){
            @Override
            public String call() throws Exception {
                return fileManager.readFileContent(indexFile);
            }
        }).map(new Func1<String, String>() {
            @Override
            public String call(String s) {
                return modifyFunction.call(s);
            }
        }).map(new Func1<String, File>() {
            @Override
            public File call(String newContent) {
                // The name keeps everything before ".html" and adds "_temp.html", so index_en.html
                // becomes index_en_temp.html in the same folder.
                File newFile = new File(folderFile, String.format("%s%s.html", indexFile.getName().substring(0, indexFile.getName().indexOf(".html")), "_temp"));
                Timber.d("newFile: %s", newFile);
                File cachedFile = null;
                try {
                    // If saving fails, the stack trace is printed and null is returned, and onNext
                    // then skips loading.
                    cachedFile = cache.saveFile(newFile, newContent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return cachedFile;
            }
        }).subscribeOn(Schedulers.from(jobExecutor)).observeOn(mainThreadScheduler.getScheduler()).subscribe(new DefaultSubscriber<File>() {
            @Override
            public void onStart(UIConfig config) {

            }

            @Override
            public void onNext(File file) {
                // Loads the page only when a saved file exists on disk.
                if(file != null && file.exists()) {
                    browserView.loadUrl(Uri.fromFile(file).toString());
                }
            }
        });
    }
}
