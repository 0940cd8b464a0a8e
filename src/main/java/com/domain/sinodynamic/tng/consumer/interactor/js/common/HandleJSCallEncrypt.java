/*
 * Hashes a string sent from JavaScript with DomainTools.sha256 and returns it as
 * {"data":{"encryptedData":...},"status":...}. A missing "data" field in the request does not
 * error the observable; instead the status becomes "fail" and the process status false.
 */
package com.domain.sinodynamic.tng.consumer.interactor.js.common;

import com.domain.sinodynamic.tng.consumer.executor.PostExecutionThread;
import com.domain.sinodynamic.tng.consumer.executor.ThreadExecutor;
import com.domain.sinodynamic.tng.consumer.json.JSONException;
import com.domain.sinodynamic.tng.consumer.json.JSONObject;
import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;
import com.domain.sinodynamic.tng.consumer.repository.BaseRepo;
import com.domain.sinodynamic.tng.consumer.util.DomainTools;

import java.util.concurrent.Callable;

import rx.Observable;

public class HandleJSCallEncrypt extends HandleJSCallUseCase<BaseRepo>
{
    public HandleJSCallEncrypt(BaseRepo repo, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread)
    {
        super(repo, "COMMON_JS_ENCRYPT", threadExecutor, postExecutionThread);
    }

    @Override
    protected Observable<? extends APIResultEntity> createSourceObservable()
    {
        return Observable.fromCallable(new Callable<APIResultEntity>()
        {
            @Override
            public APIResultEntity call() throws Exception
            {
                APIResultEntity generatedAPIResultEntity = generateNoNeedToHandleAPIResult();
                JSONObject rootJSONObject = new JSONObject();
                JSONObject dataJSONObject = new JSONObject();
                rootJSONObject.put("data", dataJSONObject);

                // Stays false unless reading the input and storing the digest both succeed. It
                // drives both the "status" text and setProcessStatus.
                boolean processSuccessFlag = false;
                try
                {
                    String origin = getDataJsonObject().getString("data");
                    dataJSONObject.put("encryptedData", DomainTools.sha256(origin));

                    processSuccessFlag = true;
                }
                catch (JSONException e2)
                {
                    e2.printStackTrace();
                }

                rootJSONObject.put("status", processSuccessFlag ? "success" : "fail");
                // The same result is supplied both as a JSON string and as the JSONObject, so
                // consumers can use either form.
                return generatedAPIResultEntity.setData(rootJSONObject.toString()).setDataObj(rootJSONObject)
                        .setProcessStatus(processSuccessFlag);

            }
        });
    }

    /**
     * Formats each byte as two lowercase hex digits. Java's formatter treats a Byte as unsigned
     * for %x, so {0x0A, -1} gives "0aff". A null array returns null, and an empty one returns an
     * empty string.
     */
    public String bytesToHex(byte[] b)
    {
        if (b == null)
        {
            return null;
        }
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < b.length; i++)
        {
            result.append(String.format("%02x", b[i]));
        }
        return result.toString();
    }

}
