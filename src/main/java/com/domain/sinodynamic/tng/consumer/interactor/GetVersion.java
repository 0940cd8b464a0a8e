/*
 * Downloads the version JSON from a caller-chosen URL and caches it as the zip versionable map.
 * setVersionUrl must be called before subscribing, because the callable reads versionUrl only when
 * it runs. The handler turns the whole JSON object back into text and parses it with Gson into the
 * map type declared by KEY_ZIP_VERSIONABLE_MAP. It saves that map, marks the entity successful and
 * then passes it to the base handler.
 */
package com.domain.sinodynamic.tng.consumer.interactor;

import com.domain.sinodynamic.tng.consumer.executor.PostExecutionThread;
import com.domain.sinodynamic.tng.consumer.executor.ThreadExecutor;
import com.domain.sinodynamic.tng.consumer.json.JSONObject;
import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;
import com.domain.sinodynamic.tng.consumer.model.JsonResultEntity;
import com.domain.sinodynamic.tng.consumer.other.AppBuildConfig;
import com.domain.sinodynamic.tng.consumer.repository.TNGSettingRepo;
import com.domain.sinodynamic.tng.consumer.util.GsonUtil;
import com.domain.sinodynamic.tng.consumer.util.Log;
import com.domain.sinodynamic.tng.consumer.util.generic.ObjKeys;

import java.util.HashMap;
import java.util.concurrent.Callable;

import rx.Observable;

public class GetVersion extends TNGAPIUseCase {
    private static final String TAG = "GetVersion";
    private TNGSettingRepo settingRepo;
    private String versionUrl;

    public GetVersion(TNGSettingRepo repo, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
        super(repo, "GET_VERSION_JSON", threadExecutor, postExecutionThread);
        this.settingRepo = repo;
    }


    /**
     * Returns this so the URL can be set in the same chain that builds the use case.
     */
    public GetVersion setVersionUrl(String versionUrl) {
        this.versionUrl = versionUrl;
        return this;
    }



    @Override
    public Observable<? extends JsonResultEntity> handleItem(JsonResultEntity jsonResultEntity) {
        repo.logd(TAG, String.format("handleItem: thread %s jsonResultEntity success: %s", Thread.currentThread(), jsonResultEntity));
        JSONObject jsonObject = jsonResultEntity.getJsonObject();
        String versionableMapStr = jsonObject.toString();
        Log.d(TAG, String.format("versionableMapStr: %s", versionableMapStr));
        // The target type comes from the cache key, so the stored value matches the type later
        // read back under that key; the raw HashMap leaves entries unchecked.
        HashMap versionableMap = GsonUtil.fromJson(versionableMapStr, ObjKeys.KEY_ZIP_VERSIONABLE_MAP.getType());

        cache.saveObj(ObjKeys.KEY_ZIP_VERSIONABLE_MAP, versionableMap);

        // Marked successful before the base handler sees the entity.
        jsonResultEntity.setProcessStatus(true);
        // Reading the cached map back is only logged in debug builds.
        if (AppBuildConfig.getInstance().isDEBUG())
            Log.d(TAG, String.format("mCache.getObj(ObjKeys.KEY_ZIP_VERSIONABLE_MAP): %s", cache.getObj(ObjKeys.KEY_ZIP_VERSIONABLE_MAP)));
        return super.handleItem(jsonResultEntity);
    }

    @Override
    protected Observable<APIResultEntity> createSourceObservable() {
        return Observable.fromCallable(new Callable<APIResultEntity>() {
            @Override
            public APIResultEntity call() throws Exception {
                return settingRepo.getVersionJson(versionUrl);
            }
        });
    }
}
