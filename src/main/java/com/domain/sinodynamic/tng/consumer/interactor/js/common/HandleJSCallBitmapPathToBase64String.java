/*
 * Turns an image file path received from JavaScript into a Base64 string. The repository loads the
 * bitmap from arg1 and encodes it, and toJsonResult wraps the result as
 * {"status":"success","data":<base64>}. An empty path makes the callable throw, which surfaces as
 * an error from the observable.
 */
package com.domain.sinodynamic.tng.consumer.interactor.js.common;

import com.domain.sinodynamic.tng.consumer.executor.PostExecutionThread;
import com.domain.sinodynamic.tng.consumer.executor.ThreadExecutor;
import com.domain.sinodynamic.tng.consumer.json.JSONException;
import com.domain.sinodynamic.tng.consumer.json.JSONObject;
import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;
import com.domain.sinodynamic.tng.consumer.model.BitmapWrapper;
import com.domain.sinodynamic.tng.consumer.repository.BaseRepo;
import com.domain.sinodynamic.tng.consumer.util.TextUtils;

import java.util.concurrent.Callable;

import rx.Observable;

public class HandleJSCallBitmapPathToBase64String extends HandleJSCallUseCase<BaseRepo>
{
    public HandleJSCallBitmapPathToBase64String(BaseRepo repo, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread)
    {
        super(repo, "COMMON_JS_BITMAP_PATH_TO_BASE64_STRING", threadExecutor, postExecutionThread);
    }

    @Override
    protected Observable<? extends APIResultEntity> createSourceObservable()
    {
        return Observable.fromCallable(new Callable<APIResultEntity>()
        {
            @Override
            public APIResultEntity call() throws Exception
            {
                // arg1 carries the file path; an empty or null value is rejected before any file
                // access.
                if (TextUtils.isEmpty(arg1))
                {
                    throw new IllegalArgumentException("Bitmap cannot be null");
                }

                // The repository performs both the file read and the Base64 encoding; this class
                // only chains the two calls and stores the string as the result data.
                BitmapWrapper bitmapWrapper = typedRepo.fromPathToBitmap(arg1);

                String base64Bitmap = typedRepo.encodeBitmapToBase64(bitmapWrapper);

                return generateNoNeedToHandleAPIResult().setData(base64Bitmap);
            }
        });

    }

    @Override
    protected String toJsonResult(String data) {
        // If building the JSON fails, a fixed fail object is returned instead of throwing, so the
        // caller always gets a JSON string.
        JSONObject root = new JSONObject();
        String status;
        try {
            root.put("status", "success");
            root.put("data", data);
            status = root.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            status = "{\"status\": \"fail\"}";
        }

        return status;
    }
}
