/*
 * Saves each entry of the JS-supplied "caches" array into the web string store, one entry at a
 * time. Each entry is stored under its "key" field as the whole entry object serialized to JSON
 * text. Entries flagged "isSensitiveData" go through securedPut and the rest through put. A
 * JSONException marks the result unsuccessful instead of failing the stream.
 */
package com.domain.sinodynamic.tng.consumer.interactor.js.common;

import com.domain.sinodynamic.tng.consumer.executor.PostExecutionThread;
import com.domain.sinodynamic.tng.consumer.executor.ThreadExecutor;
import com.domain.sinodynamic.tng.consumer.json.JSONArray;
import com.domain.sinodynamic.tng.consumer.json.JSONException;
import com.domain.sinodynamic.tng.consumer.json.JSONObject;
import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;
import com.domain.sinodynamic.tng.consumer.repository.BaseRepo;

import java.util.concurrent.Callable;

import rx.Observable;

public class HandleJSCallSaveCache extends HandleJSCallUseCase<BaseRepo> {
	public HandleJSCallSaveCache(BaseRepo repo,
                                 ThreadExecutor threadExecutor,
                                 PostExecutionThread postExecutionThread
	) {
		super(repo, "COMMON_JS_SAVE_CACHE", threadExecutor, postExecutionThread);
	}

	@Override protected Observable<? extends APIResultEntity> createSourceObservable() {
		return Observable.fromCallable(new Callable<APIResultEntity>() {
			@Override public APIResultEntity call() throws Exception {
				// The result stays in its generated state unless a JSONException flips its process
				// status to false.
				APIResultEntity result = generateNoNeedToHandleAPIResult();
				try {
					JSONObject dataJsonObject = getDataJsonObject();
					// Extract all keys
					// Save to cache
					JSONArray allCaches = dataJsonObject.getJSONArray("caches");
					JSONObject cache;
					// Entries are written in array order, so a repeated key ends up holding the
					// last entry that uses it.
					for (int i = 0; i < allCaches.length(); i++ ) {
						cache = allCaches.getJSONObject(i);
						String key = cache.optString("key");
						if (!cache.optBoolean("isSensitiveData")) {
							HandleJSCallSaveCache.this.cache.getWebStrStore().put(key, cache.toString());
						} else {
							HandleJSCallSaveCache.this.cache.getWebStrStore().securedPut(key, cache.toString());
						}
					}
				} catch (JSONException e) {
					// Entries stored before the failing one stay in the store, and the result is
					// still emitted rather than raised as an error.
					e.printStackTrace();
					result.setProcessStatus(false);
				}
				return result;
			}
		});
	}
}
