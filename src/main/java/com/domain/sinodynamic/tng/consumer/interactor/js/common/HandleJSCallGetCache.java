/*
 * Reads values from the web string store for keys requested by JavaScript. Each stored string is
 * parsed as JSON and its "value" field returned, giving
 * {"data":{"caches":[{"key":...,"value":...}]},"status":...}. Normally the reply holds one entry
 * per requested key, in request order, duplicates included.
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

public class HandleJSCallGetCache extends HandleJSCallUseCase<BaseRepo>
{

    public HandleJSCallGetCache(BaseRepo baseRepo, ThreadExecutor threadExecutor,
            PostExecutionThread postExecutionThread)
    {
        super(baseRepo, "COMMON_JS_GET_CACHE", threadExecutor, postExecutionThread);
    }

    @Override
    protected Observable<? extends APIResultEntity> createSourceObservable()
    {
        return Observable.fromCallable(new Callable<APIResultEntity>()
        {
            @Override
            public APIResultEntity call() throws Exception
            {
                JSONObject rootJsonObject = new JSONObject();
                JSONObject dataJsonObject = new JSONObject();
                JSONArray cachesJsonArray = new JSONArray();
                dataJsonObject.put("caches", cachesJsonArray);
                rootJsonObject.put("data", dataJsonObject);

                // Set to true only after the whole key array has been walked. A missing "caches"
                // array, or an element that cannot be read as a string, leaves it false.
                boolean status = false;
                // A JSONException from the request itself ends the loop early. Entries already
                // added stay in the reply, so a "fail" status can come with a partial array.
                try
                {
                    JSONObject actualJsonObj = getDataJsonObject();
                    JSONArray cachesRequiredJsonArray = actualJsonObj.getJSONArray("caches");

                    for (int i = 0; i < cachesRequiredJsonArray.length(); i++)
                    {
                        String cacheKey = cachesRequiredJsonArray.getString(i);

                        // Per-key failures are absorbed. Text that cannot be parsed as a JSON
                        // object, or any other exception while handling a key, yields that key
                        // with an empty value, and the loop goes on.
                        try
                        {
                            String cacheString = cache.getWebStrStore().getStr(cacheKey, null);
                            JSONObject jsonObject = new JSONObject(cacheString);
                            String value = jsonObject.optString("value");
                            JSONObject outputCacheObj = new JSONObject();
                            outputCacheObj.put("key", cacheKey);
                            // Turns a null value into an empty string so every entry carries a
                            // string value.
                            value = value == null ? "" : value;
                            outputCacheObj.put("value", value);
                            cachesJsonArray.put(outputCacheObj);
                        }
                        catch (Exception e)
                        {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("key", cacheKey);
                            jsonObject.put("value", "");
                            cachesJsonArray.put(jsonObject);
                        }
                    }
                    status = true;
                }
                catch (JSONException e2)
                {
                }

                rootJsonObject.put("status", status ? "success" : "fail");
                // The process status is not set here, so success or failure is reported only
                // through the "status" field.
                return generateNoNeedToHandleAPIResult().setData(rootJsonObject.toString()).setDataObj(rootJsonObject);
            }
        });
    }
}
