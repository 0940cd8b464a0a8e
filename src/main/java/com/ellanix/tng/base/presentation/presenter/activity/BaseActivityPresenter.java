/*
 * Base presenter for activities that takes executors, schedulers, a repository and HybridCache at
 * construction and listens to API results. Failures go to an error code handler first, and a
 * generic error dialog is the fallback. getAPISubscriber returns subscribers whose
 * getAPIResultListener points back at this presenter. The loading indicator is shown on a start
 * whose config asks for it and hidden on completion or exception. The constructor registers the
 * presenter for the handler's dialog button clicks, so a click on a dialog for code 0001 calls
 * logout, which does nothing in this class.
 */
package com.ellanix.tng.base.presentation.presenter.activity;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.Log;

import com.data.ellanix.tng.consumer.cache.HybridCache;
import com.data.ellanix.tng.consumer.executor.BackgroundThreadScheduler;
import com.data.ellanix.tng.consumer.executor.JobExecutorFactory;
import com.data.ellanix.tng.consumer.executor.MainThreadScheduler;
import com.data.ellanix.tng.consumer.source.TNGConsumerFactory;
import com.domain.sinodynamic.tng.consumer.executor.PostExecutionThread;
import com.domain.sinodynamic.tng.consumer.executor.ThreadExecutor;
import com.domain.sinodynamic.tng.consumer.interactor.APISubscriber;
import com.domain.sinodynamic.tng.consumer.interactor.listener.APIResultListener;
import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;
import com.domain.sinodynamic.tng.consumer.model.JsonResultEntity;
import com.domain.sinodynamic.tng.consumer.repository.TNGConsumerRepo;
import com.domain.sinodynamic.tng.consumer.uicontrol.UIConfig;
import com.ellanix.tng.base.navigation.BaseNavigator;
import com.ellanix.tng.base.presentation.companion.DialogButtonItem;
import com.ellanix.tng.base.presentation.companion.error.code.ErrorCodeHandler;
import com.ellanix.tng.base.presentation.companion.error.code.ErrorCodeView;
import com.ellanix.tng.base.presentation.companion.error.code.TNGErrorInfo;
import com.ellanix.tng.base.presentation.companion.error.code.listener.OnErrorDialogButtonClickedListener;
import com.ellanix.tng.base.presentation.companion.error.code.listener.OnTNGAPIErrorOccurredListener;
import com.ellanix.tng.base.subscriber.LogoutAPISubscriber;
import com.ellanix.tng.base.view.BaseActivityView;

import timber.log.Timber;

public abstract class BaseActivityPresenter<T extends ErrorCodeHandler> implements
        APIResultListener, ErrorCodeView, OnErrorDialogButtonClickedListener, OnTNGAPIErrorOccurredListener {
    private static final String TAG = "BaseActivityPresenter";
    /**
     * These three fields are set in the instance initializer below, which runs before the
     * constructor body, so the constructor never assigns them.
     */
    protected ThreadExecutor taskExecutor;
    protected PostExecutionThread backgroundThread;
    protected PostExecutionThread mainThread;
    protected BaseActivityView view;
    private TNGConsumerRepo tngConsumerRepo;
    protected HybridCache hybridCache;
    protected T errorCodeHandler;

    {

        // Instance initializer block, which runs for every constructor before its body.
        taskExecutor = JobExecutorFactory.getFactory()
                .generate(JobExecutorFactory.JobExecutorMode.NORMAL);

        backgroundThread = BackgroundThreadScheduler.getInstance();
        mainThread = MainThreadScheduler.getInstance();
    }

    public BaseActivityPresenter(BaseActivityView baseView, T errorCodeHandler) {
        this.view = baseView;
        // view must be assigned before this line, because the repository factory needs
        // view.context(); a null baseView fails here.
        tngConsumerRepo = TNGConsumerFactory.getFactory(view.context())
                .generate(TNGConsumerFactory.TNGConsumerMode.NORMAL);
        hybridCache = HybridCache.getInstance();

        this.errorCodeHandler = errorCodeHandler;
        // errorCodeHandler must be non-null at construction, since it is dereferenced to register
        // this presenter for dialog button clicks.
        errorCodeHandler.registerOnErrorDialogButtonClickedListener(this);
    }

    protected T getErrorCodeHandler() {
        return errorCodeHandler;
    }

    /**
     * Replaces the view used by later calls, but the repository stays built from the context of
     * the constructor's view.
     */
    public void setView(BaseActivityView baseView) {
        this.view = baseView;
    }

    public void showLoading() {
        view.showLoading();
    }

    public void hideLoading() {
        view.hideLoading();
    }


    /**
     * Does nothing in this class, so logoutUsingLogoutAPISubscriber has no effect unless a
     * subclass overrides this method.
     */
    public void logout(APISubscriber apiSubscriber) {

    }

    public final void logoutUsingLogoutAPISubscriber() {
        // The view's navigator is cast to BaseNavigator, so a navigator of any other type throws
        // ClassCastException.
        logout(new LogoutAPISubscriber(view.activity(), (BaseNavigator) view.getNavigator()));
    }

    /**
     * Both exception and completion hide the loading indicator that onAPIStart may have shown.
     */
    @Override
    public void onException(Throwable e) {
        Log.d(TAG, "onException");
        hideLoading();
    }

    @Override
    public void onCompleted() {
        Log.d(TAG, "onCompleted");
        hideLoading();
    }

    @Override
    public void onAPIStatusSuccess(APIResultEntity apiResultEntity) {
        Timber.d("onAPIStatusSuccess");
        if (apiResultEntity instanceof JsonResultEntity) {
            JsonResultEntity jsonResultEntity = (JsonResultEntity) apiResultEntity;
        }
    }

    @Override
    public void onAPIStatusFail(APIResultEntity apiResultEntity) {
        Log.d(TAG, "onAPIStatusFail");
        // Only JSON results go through error handling, and any other result type is ignored.
        if (apiResultEntity instanceof JsonResultEntity) {
            JsonResultEntity jsonResultEntity = (JsonResultEntity) apiResultEntity;
            // The short-circuit keeps a null handler from being called. A null handler or a false
            // result falls through to the generic dialog.
            boolean haveBeenHandled = errorCodeHandler != null && errorCodeHandler.handleError(jsonResultEntity);
            if (!haveBeenHandled) {
                showErrorDialog((JsonResultEntity) apiResultEntity);
            }
        }
    }

    @Override
    public void onConnectionFail(APIResultEntity apiResultEntity) {
        Timber.d("onConnectionFail taskKey: %s", apiResultEntity.getTaskKey());

    }

    @Override
    public void onAPIStart(UIConfig mUIConfig) {
        Timber.d("onAPIStart mUIConfig: %s", mUIConfig);
        // Loading is shown only when a config is supplied and asks for it, so a null config skips
        // it.
        if (null != mUIConfig && mUIConfig.isShowLoading()) {
            showLoading();
        }
    }

    @Override
    public void showDialog(String title, String message, DialogButtonItem positiveButtonItem, DialogButtonItem negativeButtonItem) {
        Log.d("getErrorCodeHandler", String.format("title: %s message: %s positiveButton: %s negativeButton: %s", title, message, positiveButtonItem, negativeButtonItem));
        showErrorMsgDialog(title, message, positiveButtonItem, negativeButtonItem);
    }

    @Override
    public Context getContext() {
        return view.context();
    }

    public APISubscriber getAPISubscriber() {
        // Each call makes a new subscriber. Its overrides only log, then defer to the superclass.
        return new APISubscriber() {
            @Override
            public APIResultListener getAPIResultListener() {
                return BaseActivityPresenter.this;
            }

            @Override
            public void onCompleted() {
                Log.d(TAG, "onCompleted");
                super.onCompleted();
            }

            @Override
            public void onError(Throwable e) {
                Log.d(TAG, "onError");
                super.onError(e);
            }

            @Override
            public void onNext(APIResultEntity apiResultEntity) {
                Log.d(TAG, "onNext");
                super.onNext(apiResultEntity);
            }
        };
    }

    protected void showErrorDialog(JsonResultEntity entity) {
        String title = hybridCache.getLang("");
        // The message comes from the entity in the language stored under KEY_LANGUAGE_PREF, and
        // both button items are passed as null.
        String message = entity.getErrorMsg(hybridCache.getStr("KEY_LANGUAGE_PREF"));
        showErrorMsgDialog(title, message, null, null);
    }

    protected void showErrorMsgDialog(String title, String message, DialogButtonItem positiveButtonItem, DialogButtonItem negativeButtonItem) {
        Timber.d("showErrorMsgDialog title: %s message: %s positive: %s negative: %s", title, message, positiveButtonItem, negativeButtonItem);
        view.showErrorMsgDialog(title, message, positiveButtonItem, negativeButtonItem);
    }

    @Override
    public boolean onErrorDialogButtonClicked(String buttonType, TNGErrorInfo errorInfo) {
        // Code 0001 logs out whichever button was pressed and returns true to report the click as
        // handled, while every other code returns false.
        boolean have001ErrorHandled = false;
        if ("0001".equals(errorInfo.getErrorCode())) {
            Timber.d("new 001 onErrorDialogButtonClicked");
            have001ErrorHandled = true;
            logoutUsingLogoutAPISubscriber();
        }

        return have001ErrorHandled;
    }

    @Override
    public void onTNGAPIErrorOccurred(TNGErrorInfo errorInfo, @Nullable Object from) {

    }
}
