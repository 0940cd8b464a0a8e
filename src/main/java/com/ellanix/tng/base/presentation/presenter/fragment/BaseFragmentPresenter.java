/*
 * Base presenter for fragments: it receives the stages of each API call (start, success, failure,
 * connection failure, exception, completion) and turns them into view actions, mainly showing and
 * hiding loading and showing error dialogs. The constructor registers the presenter with the
 * error-code handler as its API error adapter and dialog-button listener, so the handler gets the
 * first chance at a failed JSON response before a generic dialog appears. The subscriber factory
 * methods return subscribers whose listener is this presenter, which routes API results back into
 * these callbacks. Lifecycle hooks and error-adapter callbacks are empty or default
 * implementations that subclasses override.
 */
package com.ellanix.tng.base.presentation.presenter.fragment;

import android.app.Activity;
import android.support.annotation.Nullable;
import android.util.Log;

import com.data.ellanix.tng.consumer.cache.HybridCache;
import com.data.ellanix.tng.consumer.executor.BackgroundThreadScheduler;
import com.data.ellanix.tng.consumer.executor.DownloadTaskExecutor;
import com.data.ellanix.tng.consumer.executor.DownloadTaskExecutorFactory;
import com.data.ellanix.tng.consumer.executor.JobExecutor;
import com.data.ellanix.tng.consumer.executor.JobExecutorFactory;
import com.data.ellanix.tng.consumer.executor.MainThreadScheduler;
import com.domain.sinodynamic.tng.consumer.interactor.APISubscriber;
import com.domain.sinodynamic.tng.consumer.interactor.JsonEntitySubscriber;
import com.domain.sinodynamic.tng.consumer.interactor.listener.APIResultListener;
import com.domain.sinodynamic.tng.consumer.interfacee.Cache;
import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;
import com.domain.sinodynamic.tng.consumer.model.JsonResultEntity;
import com.domain.sinodynamic.tng.consumer.uicontrol.UIConfig;
import com.ellanix.tng.base.navigation.BaseNavigator;
import com.ellanix.tng.base.presentation.companion.DialogButtonItem;
import com.ellanix.tng.base.presentation.companion.error.code.ErrorCodeHandler;
import com.ellanix.tng.base.presentation.companion.error.code.TNGErrorInfo;
import com.ellanix.tng.base.presentation.companion.error.code.adapter.APIErrorAdapter;
import com.ellanix.tng.base.presentation.companion.error.code.listener.OnErrorDialogButtonClickedListener;
import com.ellanix.tng.base.presentation.companion.error.code.listener.OnTNGAPIErrorOccurredListener;
import com.ellanix.tng.base.subscriber.LogoutAPISubscriber;
import com.ellanix.tng.base.view.BaseFragmentView;

import timber.log.Timber;

public abstract class BaseFragmentPresenter<T extends ErrorCodeHandler, F extends BaseFragmentView>
        implements APIResultListener, APIErrorAdapter, OnErrorDialogButtonClickedListener, OnTNGAPIErrorOccurredListener {
    private static final String TAG = "BaseFragmentPresenter";
    protected Activity activity;
    protected F fragmentView;
    // Same view under the name subclasses use.
    protected F mFragmentView;
    protected Cache cache;
    protected DownloadTaskExecutor downloadTaskExecutor = DownloadTaskExecutorFactory.getFactory().generate("");
    /**
     * Field initializers run inside the super() call, before the constructor body, so subclass
     * constructors can already pass these executors and schedulers to use cases.
     */
    protected JobExecutor jobExecutor = JobExecutorFactory.getFactory().generate(JobExecutorFactory.JobExecutorMode.NORMAL);
    protected MainThreadScheduler mainThreadScheduler = MainThreadScheduler.getInstance();
    protected BackgroundThreadScheduler backgroundThreadScheduler = BackgroundThreadScheduler.getInstance();

    protected T errorCodeHandler;

    /**
     * Both arguments must be non-null, because the view's activity() and the handler's setters are
     * called here.
     */
    public BaseFragmentPresenter(F baseFragmentView, T errorCodeHandler) {
        this.fragmentView = baseFragmentView;
        this.mFragmentView = baseFragmentView;
        this.activity = baseFragmentView.activity();
        cache = HybridCache.getInstance();
        this.errorCodeHandler = errorCodeHandler;
        // Lets the handler call back into this presenter's APIErrorAdapter and dialog-button
        // methods.
        this.errorCodeHandler.setAPIErrorAdapter(this);
        errorCodeHandler.registerOnErrorDialogButtonClickedListener(this);
    }

    public void onStart(){}

    public void onStop(){}

    public void onDestroyView() {}

    public T getErrorCodeHandler() {
        return errorCodeHandler;
    }

    @Deprecated
    public JsonEntitySubscriber getJsonEntitySubscriber() {
        // Each event is logged and then passed to the superclass implementation; the subscriber
        // gets this presenter as its listener.
        return new JsonEntitySubscriber() {
            final static String TAG = "JsonEntitySubscriber";
            @Override
            public APIResultListener getListener() {
                return BaseFragmentPresenter.this;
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
            public void onNext(JsonResultEntity result) {
                Log.d(TAG, "onNext JsonEntitySubscriber");
                super.onNext(result);
            }
        };
    }

    public APISubscriber getAPISubscriber() {
        // A new subscriber is made on each call, and this presenter is its result listener.
        return new APISubscriber() {
            @Override
            public APIResultListener getAPIResultListener() {
                return BaseFragmentPresenter.this;
            }
        };
    }

    public void showLoading() {
        fragmentView.showLoading();
    }

    public void hideLoading() {
        fragmentView.hideLoading();
    }

    /**
     * This does nothing unless a subclass overrides it, so logoutUsingLogoutAPISubscriber has no
     * effect in the base class.
     */
    public void logout(APISubscriber apiSubscriber) {

    }

    public final void logoutUsingLogoutAPISubscriber() {
        // The cast needs the view's navigator to be a BaseNavigator; any other type throws
        // ClassCastException here.
        logout(new LogoutAPISubscriber(activity, (BaseNavigator) fragmentView.getNavigator()));
    }

    @Override
    public void onAPIStart(UIConfig config) {
        timber.log.Timber.d("onAPIStart uiconfig: %s", config);
        // Loading is shown only when a config is given and asks for it; onException and
        // onCompleted hide it again.
        if(config != null && config.isShowLoading()) {
            showLoading();
        }
    }

    @Override
    public void onAPIStatusSuccess(APIResultEntity entity) {
        Log.d(TAG, "onAPIStatusSuccess");
    }

    @Override
    public void onAPIStatusFail(APIResultEntity _entity) {
        Log.d(TAG, "onAPIStatusFail");
        // Non-JSON failures are ignored. A dialog appears when there is no handler or when
        // handleError returns false; a true result means the handler took care of it.
        if (_entity instanceof  JsonResultEntity) {
            JsonResultEntity entity = (JsonResultEntity) _entity;
            if (this.errorCodeHandler == null) {
                showErrorMsgDialog(entity);
            } else {
                if (!this.errorCodeHandler.handleError(entity)) {
                    showErrorMsgDialog(entity);
                }
            }
        }
    }

    @Override
    public void onConnectionFail(APIResultEntity entity) {
        Timber.v("onConnectionFail APIResultEntity: %s", entity);
        Log.d(TAG, String.format("onConnectionFail APIResultEntity: %s", entity));
    }

    @Override
    public void onException(Throwable throwable) {
        Log.d(TAG, "onException");
        // Hides loading just as onCompleted does, so either way of ending clears the indicator.
        hideLoading();
    }

    @Override
    public void onCompleted() {
        Log.d(TAG, "onCompleted");
        hideLoading();
    }

    public void showErrorMsgDialog(JsonResultEntity jsonResultEntity) {
        // The dialog text is the entity's error message in the language stored under
        // KEY_LANGUAGE_PREF, and no buttons are passed.
        showErrorMsgDialog(cache.getLang(""), jsonResultEntity.getErrorMsg(cache.getStr("KEY_LANGUAGE_PREF")), null, null);
    }

    public void showErrorMsgDialog(String dialogTitle, String dialogContent, DialogButtonItem okBtnItem, DialogButtonItem cancelBtnItem) {
        fragmentView.showErrorMsgDialog(dialogTitle, dialogContent, okBtnItem, cancelBtnItem);
    }

    public boolean onErrorDialogButtonClicked(String dialogTag, TNGErrorInfo tngErrorInfo) {
        boolean isDealt = false;
        // error code 0001 makes the user log out
        if ("0001".equals(tngErrorInfo.getErrorCode())) {
            Timber.d("new 001 onErrorDialogButtonClicked");
            logoutUsingLogoutAPISubscriber();
            isDealt = true;
        }
        // True only for code "0001"; any other code returns false, so the caller can deal with it.
        return isDealt;
    }

    @Override
    public void onTNGAPIErrorOccurred(TNGErrorInfo tngErrorInfo, @Nullable Object argument) {

    }

    @Override
    public boolean onHandleAPIError(JsonResultEntity jsonResultEntity) {
        // Logs the entity and always returns false; subclasses override this to return another
        // result.
        Timber.d("onHandleAPIError JsonResultEntity: %s", jsonResultEntity);
        return false;
    }

    @Override
    public boolean onNoOneHandleThisAPIError(JsonResultEntity jsonResultEntity) {
        // Same default as onHandleAPIError: logs the entity and returns false.
        Timber.d("onNoOneHandleThisAPIError JsonResultEntity: %s", jsonResultEntity);
        return false;
    }
}
