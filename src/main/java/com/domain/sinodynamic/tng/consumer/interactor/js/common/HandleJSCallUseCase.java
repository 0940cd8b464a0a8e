/*
 * Base for use cases that answer calls coming from a JS bridge; subclasses supply the source
 * observable. buildUseCaseObservable tags each emitted result for direct forwarding unless
 * tagDirectResultToCallback is switched off. executeWithAutoJSBridgeCallback publishes one shared
 * stream to two subscribers. The first is the caller's subscriber. The second sends tagged
 * results' data to the stored bridge callback, or sends a fail JSON on error. The data JSON and
 * the callback are instance state read while results flow, so set both before executing.
 */
package com.domain.sinodynamic.tng.consumer.interactor.js.common;

import com.domain.sinodynamic.tng.consumer.executor.PostExecutionThread;
import com.domain.sinodynamic.tng.consumer.executor.ThreadExecutor;
import com.domain.sinodynamic.tng.consumer.interactor.APIUseCase;
import com.domain.sinodynamic.tng.consumer.interactor.DefaultSubscriber;
import com.domain.sinodynamic.tng.consumer.interactor.subscriber.PrintSubscriber;
import com.domain.sinodynamic.tng.consumer.json.JSONException;
import com.domain.sinodynamic.tng.consumer.json.JSONObject;
import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;
import com.domain.sinodynamic.tng.consumer.model.jsbridge.WVJBResponseCallbackWrapper;
import com.domain.sinodynamic.tng.consumer.repository.BaseRepo;
import com.domain.sinodynamic.tng.consumer.util.Log;

import rx.Notification;
import rx.Observable;
import rx.functions.Action1;
import rx.observables.ConnectableObservable;

public abstract class HandleJSCallUseCase<U extends BaseRepo> extends APIUseCase {
	private static final String LOG_TAG = "handleJSCallUseCase";

	protected boolean tagDirectResultToCallback = true;
	/**
	 * The flag is read when each result passes, not when the action is built, so changing it
	 * before execution still takes effect.
	 */
	protected Action1<APIResultEntity> directResultToCallbackAction = new Action1<APIResultEntity>() {
		@Override public void call(APIResultEntity apiResultEntity) {
			if (tagDirectResultToCallback)
				apiResultEntity.setTag(CONTROL_DIRECT_RESULT_TO_CALLBACK, Boolean.TRUE.toString());
		}
	};
	private WVJBResponseCallbackWrapper wvjbResponseCallback;
	private JSONObject dataJsonObject;

	/**
	 * Tag marking a result whose data is passed directly to the JS bridge callback
	 * @see #buildUseCaseObservable()
	 */
	public static final String CONTROL_DIRECT_RESULT_TO_CALLBACK = "CONTROL_DIRECT_RESULT_TO_CALLBACK";

	public HandleJSCallUseCase(U repo,
                               String tagkey,
							   ThreadExecutor threadExecutor,
							   PostExecutionThread postExecutionThread
	) {
		super(repo, tagkey, threadExecutor, postExecutionThread);
		// Holds the repository under its subclass type U, so subclasses can call its methods
		// without casting.
		typedRepo = repo;
	}


	protected U typedRepo;

	@Override
	public Observable<APIResultEntity> buildUseCaseObservable() {
		// Every result from the parent pipeline passes through the tagging action before any
		// subscriber sees it.
		return super.buildUseCaseObservable().doOnNext(this.directResultToCallbackAction);
	}

	public boolean isTagDirectResultToCallback() {
		return this.tagDirectResultToCallback;
	}

	public HandleJSCallUseCase setTagDirectResultToCallback(boolean tagDirectResultToCallback) {
		this.tagDirectResultToCallback = tagDirectResultToCallback;
		return this;
	}

	public HandleJSCallUseCase<U> setDataJsonObject(JSONObject dataJsonObject) {
		this.dataJsonObject = dataJsonObject;
		return this;
	}

	public JSONObject getDataJsonObject() {
		return this.dataJsonObject;
	}

	public HandleJSCallUseCase<U> setWVJBResponseCallback(WVJBResponseCallbackWrapper wvjbResponseCallback) {
		this.wvjbResponseCallback = wvjbResponseCallback;
		return this;
	}

	/**
	 * Execute with auto callback the result via JSBridge
	 */
	public void executeWithAutoJSBridgeCallback(DefaultSubscriber<APIResultEntity> androidSubscriber) {
		// publish makes the source run once and be shared by both subscribers below; it emits
		// nothing until connect is called.
		ConnectableObservable<APIResultEntity> connectableObservable = buildUseCaseObservable().subscribeOn(this.postScheduler).publish();
		Observable<APIResultEntity> observable = connectableObservable.observeOn(this.postScheduler);
		observable.subscribe(androidSubscriber);
		// doOnEach also receives completion and error notifications, which carry no value, so the
		// instanceof check only lets onNext results through.
		observable.doOnEach(new Action1<Notification<? super APIResultEntity>>() {
			@Override
			public void call(Notification<? super APIResultEntity> notification) {
				Object value = notification.getValue();
				if (value instanceof APIResultEntity) {
					APIResultEntity entity = (APIResultEntity) value;
					if (entity.tagValueIsTrue(CONTROL_DIRECT_RESULT_TO_CALLBACK)) {
						// A tagged result with null data, or a missing callback, sends nothing to
						// the JS side.
						if (entity.getData() != null && wvjbResponseCallback != null) {
							wvjbResponseCallback.callback(toJsonResult(entity.getData()));
						}
					}
				}
			}
		}).subscribe(new PrintSubscriber<APIResultEntity>() {
			// On error the JS callback receives the fail JSON from makeFailResponseForJSBridge
			// instead of result data.
			@Override public void onError(Throwable e) {
				super.onError(e);
				Log.d(LOG_TAG, "onError callFailResponse");
				if (wvjbResponseCallback != null)
					sendFailResponse(wvjbResponseCallback);
			}
		});
		// Connecting only after both subscriptions exist ensures neither subscriber misses early
		// emissions.
		connectableObservable.connect();
	}

	/**
	 * The text sent to the JS callback for a result's data; subclasses may wrap it.
	 */
	protected String toJsonResult(String data) {
		return data;
	}

	public String makeFailResponseForJSBridge() {
		String responseData;
		try {
			// Produces {"status":"fail"}, and the literal below gives the same text if building it
			// throws.
			responseData = (new JSONObject()).put("status", "fail").toString();
		} catch (JSONException e) {
			e.printStackTrace();
			responseData = "{\"status\": \"fail\"}";
		}
		return responseData;
	}

	private void sendFailResponse(WVJBResponseCallbackWrapper wvjbResponseCallback) {
		wvjbResponseCallback.callback(makeFailResponseForJSBridge());
	}
}
