/*
 * Performs the login API call through the inherited request flow and post-processes the reply in
 * saveSignature. The raw reply is kept as the arbitrary object, and an "appMenuControl" object
 * read from an asset file is merged in. On success, the token is moved out of the reply into
 * secured storage before the reply text is replaced.
 */
package com.domain.sinodynamic.tng.consumer.interactor.js.common;

import com.domain.sinodynamic.tng.consumer.exception.JSONHandleException;
import com.domain.sinodynamic.tng.consumer.executor.PostExecutionThread;
import com.domain.sinodynamic.tng.consumer.executor.ThreadExecutor;
import com.domain.sinodynamic.tng.consumer.json.JSONException;
import com.domain.sinodynamic.tng.consumer.json.JSONObject;
import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;
import com.domain.sinodynamic.tng.consumer.repository.BaseRepo;
import com.domain.sinodynamic.tng.consumer.util.Log;

public class HandleJSCallLoginRequest extends HandleJSCallAPIRequest
{

    private final static String LOG_TAG = "HandleJSCallLoginRequest";

    public HandleJSCallLoginRequest(BaseRepo baseRepo, ThreadExecutor threadExecutor,
            PostExecutionThread postExecutionThread)
    {
        super(baseRepo, "COMMON_JS_LOGIN", threadExecutor, postExecutionThread);
    }

    /**
     * Reads MockMenuControlItems.json from assets and attaches it under "appMenuControl". A
     * JSONException is only printed, so the login continues without that field.
     */
    private void addAppMenuControl(JSONObject jsonObject)
    {        
        try
        {
            String jsonObjectStr = typedRepo.readStringFromAssetFile("MockMenuControlItems.json");
            JSONObject appMenuControlJsonObject = new JSONObject(jsonObjectStr);
            jsonObject.put("appMenuControl", appMenuControlJsonObject);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        
    }

    @Override
    protected APIResultEntity saveSignature(APIResultEntity apiResultEntity)
    {
        Log.d(LOG_TAG, "manipulateAPIResultInMiddle: " + apiResultEntity);

        try
        {
            JSONObject jsonObject = new JSONObject(apiResultEntity.getData());
            // The unmodified reply is saved before any changes, so the original text, token
            // included, stays available on the entity.
            apiResultEntity.setArbitraryObj(apiResultEntity.getData());

            addAppMenuControl(jsonObject);
            // Only a "success" status rewrites the data. For any other status, the entity keeps
            // its original text, without the token removed or the menu field added.
            if ("success".equals(jsonObject.getString("status")))
            {
                String tokenStr = jsonObject.getString("token");
                if (tokenStr != null)
                {
                    cache.saveInSecuredPlace(tokenStr);
                }
                // The token is removed so the text passed on no longer carries it. Removal happens
                // even when the token value was null and nothing was stored.
                jsonObject.remove("token");
                apiResultEntity.setData(jsonObject.toString());
                Log.d(LOG_TAG, String.format("Login Response: %s", apiResultEntity.getData()));
            }
            return apiResultEntity;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            // Parsing errors are rethrown as JSONHandleException carrying the entity, so the
            // failure reaches the caller rather than an unparsed reply.
            throw new JSONHandleException(apiResultEntity, e);
        }
    }
}
