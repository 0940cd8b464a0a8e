/*
 * Decides whether the app can run offline from previously cached data. The source step emits one
 * empty result tagged with the task key. handleItem then checks and loads cached items, ORs each
 * failure into one flag, and sets the entity to FAIL or SUCCESS. It switches the cache into
 * offline mode only when nothing failed. applyCachedVersionResponse restores endpoint settings
 * from the stored version response and loads or parses the retry settings. A missing version
 * response, mobile resources, version map or wallets counts as fatal; the other lists are loaded
 * without affecting the result.
 */
package com.domain.sinodynamic.tng.consumer.interactor;

import com.domain.sinodynamic.tng.consumer.exception.JSONHandleException;
import com.domain.sinodynamic.tng.consumer.executor.PostExecutionThread;
import com.domain.sinodynamic.tng.consumer.executor.ThreadExecutor;
import com.domain.sinodynamic.tng.consumer.interfacee.Cache;
import com.domain.sinodynamic.tng.consumer.json.JSONException;
import com.domain.sinodynamic.tng.consumer.json.JSONObject;
import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;
import com.domain.sinodynamic.tng.consumer.model.SystemVersionResponseRetry;
import com.domain.sinodynamic.tng.consumer.repository.BaseRepo;
import com.domain.sinodynamic.tng.consumer.util.CacheKeys;
import com.domain.sinodynamic.tng.consumer.util.GsonUtil;
import com.domain.sinodynamic.tng.consumer.util.Log;
import com.domain.sinodynamic.tng.consumer.util.generic.ObjKeys;
import com.google.gson.JsonSyntaxException;

import java.util.HashMap;

import rx.Observable;
import rx.Subscriber;

public class InitOfflineCacheUseCase extends APIUseCase {
    private static final String TAG = "InitOfflineCacheUseCase";
    /**
     * 86,400,000 ms; 1000*60*60 fits in an int, and the long literal 24l makes the last multiply
     * long.
     */
    private static long ONE_DAY_MILLIS = 1000 * 60 * 60 * 24l;

    public InitOfflineCacheUseCase(BaseRepo repo, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
        super(repo, "INIT_OFFLINE_CACHE_FLOW", threadExecutor, postExecutionThread);

    }

    @Override
    protected Observable<? extends APIResultEntity> createSourceObservable() {
        Log.d(TAG, "buildUseCaseObservableSync");
        return Observable.create(new Observable.OnSubscribe<APIResultEntity>() {
            @Override
            public void call(Subscriber<? super APIResultEntity> subscriber) {
                // No network call: the only item is a fresh entity carrying taskKey, so all the
                // work happens in handleItem.
                subscriber.onNext(new APIResultEntity().setTaskKey(taskKey));
                subscriber.onCompleted();
            }
        });
    }

    @Override
    public Observable<? extends APIResultEntity> handleItem(APIResultEntity apiResultEntity) {
        Log.d(TAG, "handleItem");
        boolean fatalError = false;
        // The non-short-circuit | makes every check and load run even after an earlier one has
        // failed.
        fatalError = fatalError | checkTokenInvalid(cache);
        Log.d(TAG, "checkTokenInvalid fatal=" + fatalError);

        fatalError = fatalError | checkLangPrefAndMapAvailable(apiResultEntity);
        Log.d(TAG, "checkLangPrefAndMapAvailable fatal=" + fatalError);
        fatalError = fatalError | applyCachedVersionResponse(apiResultEntity);
        Log.d(TAG, "handleForCheckVersion fatal=" + fatalError);

        // == binds tighter than |, so this ORs in whether the load returned null.
        fatalError = fatalError | cache.loadObjToMem(ObjKeys.KEY_MOBILE_RESOURCES) == null;
        Log.d(TAG, "key mobile resources fatal=" + fatalError);

        // These loads only fill the memory cache; their results do not affect fatalError.
        cache.loadObjToMem(CacheKeys.KEY_AREA_LIST);
        cache.loadObjToMem(CacheKeys.KEY_HM_VIRTUAL_CARD_MAP);
        cache.loadObjToMem(CacheKeys.KEY_HM_MERCHANT_MAP);
        cache.loadObjToMem(CacheKeys.KEY_AL_PUSH_MSG_TYPE_LIST);
        cache.loadObjToMem(CacheKeys.KEY_AL_TX_HISTORY_TEMPLATE_TYPE_MAP);
        cache.loadObjToMem(CacheKeys.KEY_AL_MSG_TEMPLATE_TYPE_MAP);
        // The latest version map is read and handed to saveVersionMap; without it offline mode is
        // refused.
        HashMap versionMap = cache.getObj(CacheKeys.KEY_LATEST_VERSION_MAP);
        if (versionMap != null) {
            cache.saveVersionMap(versionMap);
        } else {
            fatalError = true;
        }

        Log.d(TAG, "versionMap fatal=" + fatalError);

        // wallets
        fatalError = fatalError | cache.loadObjToMem(CacheKeys.KEY_WALLETS) == null;
        Log.d(TAG, "KEY Wallets fatal=" + fatalError);

        apiResultEntity.setProcessStatus(fatalError ?
                APIResultEntity.ProcessStatus.FAIL : APIResultEntity.ProcessStatus.SUCCESS);
        // Offline mode is on exactly when every required item was available.
        cache.setIsOfflineMode(!fatalError);
        return Observable.just(apiResultEntity);
    }

    public static boolean checkTokenInvalid(Cache cache) {

        return false;
    }

    private boolean checkLangPrefAndMapAvailable(APIResultEntity apiResultEntity) {
        return false;
    }

    /**
     * Returns true when the stored version response is missing or cannot be parsed; parse errors
     * are also added to the entity with the flag false.
     */
    private boolean applyCachedVersionResponse(APIResultEntity apiResultEntity) {
        String checkVersionResp = repo.getCache().getStr("KEY_CHECK_VERSION_API_RESP");
        boolean fatalError = false;

        if (checkVersionResp == null) {
            fatalError = true;
        }
        try {
            JSONObject jsonObject = new JSONObject(checkVersionResp);
            // getString throws JSONException if any of the three endpoint fields is missing, so
            // the endpoints are set only when all three exist.
            JSONObject systemVersionResponseRetryJo = jsonObject.getJSONObject("systemVersionResponseRetry");
            String endPointDomain = systemVersionResponseRetryJo.getString("endPointDomain");
            String endPointRoute = systemVersionResponseRetryJo.getString("endPointRoute");
            String friendlistEndpoint = systemVersionResponseRetryJo.getString("friendlistServerEndpoint");
            // Endpoints are pushed to the native layer before the retry settings are checked, so
            // they stay set even if that check fails.
            repo.ndkSetDomain(endPointDomain);
            repo.ndkSetRoute(endPointRoute);
            repo.ndkSetFriendDomain(friendlistEndpoint);

            // A copy already in the cache wins; otherwise the same JSON is parsed, and a null from
            // either path marks the result fatal.
            SystemVersionResponseRetry responseRetry = cache.loadObjToMem(ObjKeys.KEY_SYSTEM_VERSION_RESPONSE_RETRY);
            if (responseRetry==null)
                responseRetry = GsonUtil.fromJson(jsonObject.getString("systemVersionResponseRetry"), SystemVersionResponseRetry.class);

            fatalError = fatalError || responseRetry == null;

        } catch (JSONException e) {
            e.printStackTrace();
            fatalError = true;
            JSONHandleException e1 = new JSONHandleException(apiResultEntity, e);
            apiResultEntity.addAPIHandleException(e1, false);
        } catch (JsonSyntaxException e) {
            fatalError = true;
            apiResultEntity.addAPIHandleException(e, false);
        }
        return fatalError;
    }
}
