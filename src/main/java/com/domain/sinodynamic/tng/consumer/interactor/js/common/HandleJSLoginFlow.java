/*
 * Chains a login request with a menu-control fetch. The fetch runs only when the login response's
 * status is "success", and then both results are emitted. setDataJsonObject adds consumerTokenKey
 * "token" when that key is absent and the api path contains the refresh-token endpoint. A
 * menu-control result fails the whole stream only if it is unsuccessful and no menu control map is
 * already cached.
 */
package com.domain.sinodynamic.tng.consumer.interactor.js.common;

import com.domain.sinodynamic.tng.consumer.executor.PostExecutionThread;
import com.domain.sinodynamic.tng.consumer.executor.ThreadExecutor;
import com.domain.sinodynamic.tng.consumer.json.JSONException;
import com.domain.sinodynamic.tng.consumer.json.JSONObject;
import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;
import com.domain.sinodynamic.tng.consumer.repository.BaseRepo;
import com.domain.sinodynamic.tng.consumer.util.generic.ObjKeys;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;

public class HandleJSLoginFlow extends HandleJSCallUseCase<BaseRepo> {
	private HandleJSCallLoginRequest loginRequest;
	private HandleJSCallAPIToGetMenuControl getMenuControl;

	public HandleJSLoginFlow(BaseRepo repo,
                             ThreadExecutor threadExecutor,
							 PostExecutionThread postExecutionThread
	) {
		super(repo, "COMMON_JS_LOGIN_FLOW", threadExecutor, postExecutionThread);
		loginRequest = new HandleJSCallLoginRequest(repo, threadExecutor, postExecutionThread);
		getMenuControl = new HandleJSCallAPIToGetMenuControl(repo, threadExecutor, postExecutionThread);
	}

	@Override public HandleJSCallUseCase<BaseRepo> setDataJsonObject(JSONObject dataJsonObject) {
		// An existing consumerTokenKey is never overwritten. If reading "api" throws
		// JSONException, the data is stored unchanged.
		if (!dataJsonObject.has("consumerTokenKey")) {
			try {
				if (dataJsonObject.getString("api").contains("/consumer/v2/refresh-token"))
					dataJsonObject.put("consumerTokenKey", "token");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return super.setDataJsonObject(dataJsonObject);
	}

	@Override protected Observable<? extends APIResultEntity> createSourceObservable() {
		// The login sub-use-case receives the same data object, including any consumerTokenKey
		// added above.
		return loginRequest.setDataJsonObject(getDataJsonObject()).buildUseCaseObservable()
				.flatMap(new Func1<APIResultEntity, Observable<APIResultEntity>>() {
					@Override public Observable<APIResultEntity> call(APIResultEntity apiResultEntity) {
						try {
							// A response that is not JSON or has no "status" lands in the catch,
							// and the login result is emitted on its own.
							JSONObject response = new JSONObject(apiResultEntity.getArbitraryObj().toString());
							if (response.getString("status").equalsIgnoreCase("success")) {
								// Merging emits both the menu-control results and the login
								// result, in whatever order the merged observables produce them.
								return getMenuControl.buildUseCaseObservable().mergeWith(Observable.just(apiResultEntity));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						return Observable.just(apiResultEntity);
					}
				})
				.doOnNext(new Action1<APIResultEntity>() {
					@Override public void call(APIResultEntity apiResultEntity) {
						// Example: a failed menu fetch passes through when a menu control map is
						// already cached, but with no cached map it throws.
						if ("COMMON_JS_GET_MENU_CONTROL".equals(apiResultEntity.getTaskKey()) && apiResultEntity.isProcessNotSuccess()
								&& cache.getObj(ObjKeys.KEY_MENU_CONTROL_MAP) == null) {
							// Throwing inside doOnNext turns into onError, which
							// executeWithAutoJSBridgeCallback answers with the fail JSON.
							throw new IllegalStateException("Fail to get menu control");
						}
					}
				});
	}
}
