/*
 * Fetches the app menu-control settings by configuring its inherited API request with a fixed
 * endpoint and then post-processing the reply in saveSignature. A successful reply has its "menu"
 * content deserialized into MenuControl objects, which are indexed by menuKey and stored in the
 * cache under ObjKeys.KEY_MENU_CONTROL_MAP, while the raw reply text is cached separately. A
 * non-success status or unreadable JSON aborts with CriticalResIsNullException before either cache
 * entry is written.
 */
package com.domain.sinodynamic.tng.consumer.interactor.js.common;

import com.domain.sinodynamic.tng.consumer.exception.CriticalResIsNullException;
import com.domain.sinodynamic.tng.consumer.executor.PostExecutionThread;
import com.domain.sinodynamic.tng.consumer.executor.ThreadExecutor;
import com.domain.sinodynamic.tng.consumer.json.JSONException;
import com.domain.sinodynamic.tng.consumer.json.JSONObject;
import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;
import com.domain.sinodynamic.tng.consumer.model.rerevamp.menu.control.MenuControl;
import com.domain.sinodynamic.tng.consumer.other.AppBuildConfig;
import com.domain.sinodynamic.tng.consumer.repository.BaseRepo;
import com.domain.sinodynamic.tng.consumer.util.GsonUtil;
import com.domain.sinodynamic.tng.consumer.util.Log;
import com.domain.sinodynamic.tng.consumer.util.generic.ObjKeys;
import com.google.common.reflect.TypeToken;

import java.util.HashMap;
import java.util.List;

public class HandleJSCallAPIToGetMenuControl extends HandleJSCallAPIRequest
{
    private static final String LOG_TAG = "HandleJSCallAPIGetMenuControl";

    private static final String MENU_JSON = "{\"menu\":[{\"menuKey\":\"MY_ACC\",\"indexPath\":\"/views/my_profile/index.html \",\"versionDependent\":[\"MY_ACC\"],\"titleKey\":\"menu_my_acc\",\"parent\":null,\"enable\":true,\"visible\":true},{\"menuKey\":\"MY_WALLET\",\"indexPath\":\"\",\"versionDependent\":null,\"titleKey\":\"menu_my_wallet\",\"parent\":null,\"enable\":true,\"visible\":true},{\"menuKey\":\"TOP_UP\",\"indexPath\":\"views/topup/index.html\",\"versionDependent\":[\"TOP_UP\"],\"titleKey\":\"menu_top_up\",\"parent\":\"MY_WALLET\",\"enable\":true,\"visible\":true}]}";

    public HandleJSCallAPIToGetMenuControl(BaseRepo baseRepo, ThreadExecutor threadExecutor,
            PostExecutionThread postExecutionThread)
    {
        super(baseRepo, "COMMON_JS_GET_MENU_CONTROL", threadExecutor, postExecutionThread);

        // The request description is built once per instance: the API path, the HTTP method, and
        // the name under which the consumer token is sent. A JSONException here becomes an
        // IllegalStateException, so the object is never left without request data.
        JSONObject dataJsonObject = new JSONObject();
        try
        {
            dataJsonObject.put("api", "/settings/get-app-menu-control");
            dataJsonObject.put("method", "POST");
            dataJsonObject.put("consumerTokenKey", "token");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            throw new IllegalStateException(e);
        }
        setDataJsonObject(dataJsonObject);
        setTagDirectResultToCallback(false);
    }


    @Override
    protected APIResultEntity saveSignature(APIResultEntity apiResultEntity)
    {
        String apiResultString = apiResultEntity.getData();
        Log.d(LOG_TAG, String.format("MENU str: %s", apiResultString));
        try
        {
            JSONObject apiResultJSONObject = new JSONObject(apiResultString);
            // The status comparison ignores case, so "SUCCESS" passes; any other value, such as
            // "fail", stops processing before the cache is touched.
            if (!apiResultJSONObject.getString("status").equalsIgnoreCase("success"))
            {
                throw new CriticalResIsNullException("MenuControlItemMap is null", null);
            }
            // The anonymous TypeToken subclass keeps the generic List<MenuControl> type at
            // runtime, so Gson can build typed elements rather than plain maps.
            TypeToken<List<MenuControl>> listKey = new TypeToken<List<MenuControl>>()
            {
            };
            List<MenuControl> menuControlList = GsonUtil.fromJson(apiResultJSONObject.getString("menu"), listKey.getType());
            HashMap<String, MenuControl> menuControlHashMap = buildMenuControlMap(menuControlList);
            // Both the raw reply and the keyed map are cached; a null list still reaches this
            // point and stores a null map.
            cache.saveStr("KEY_MENU_CONTROL_RAW_JSON", apiResultString);
            if (AppBuildConfig.getInstance().isDEBUG())
            {
                Log.d(LOG_TAG, String.format("menuControlHashMap: %s", menuControlHashMap));
            }
            cache.saveObj(ObjKeys.KEY_MENU_CONTROL_MAP, menuControlHashMap);
            // The base class's saveSignature runs only after both cache writes, and its return
            // value is what the caller receives.
            return super.saveSignature(apiResultEntity);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            throw new CriticalResIsNullException("MenuControlItemMap is null", null);
        }
    }

    /**
     * Indexes menu items by menuKey, and a null list yields null instead of an empty map.
     * Duplicate keys keep the last item: two entries keyed "TOP_UP" leave only the second in the
     * map.
     */
    private HashMap<String, MenuControl> buildMenuControlMap(List<MenuControl> menuControlList)
    {

        HashMap<String, MenuControl> menuControlHashMap = null;
        if (menuControlList == null)
        {
            return null;
        }
        else
        {
            menuControlHashMap = new HashMap<String, MenuControl>();
            for (int i = 0; i < menuControlList.size(); i++)
            {
                MenuControl menuControl = menuControlList.get(i);
                menuControlHashMap.put(menuControl.getMenuKey(), menuControl);
            }
        }

        return menuControlHashMap;
    }
}
