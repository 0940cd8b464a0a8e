/*
 * Loads the mobile resources definition and keeps it in the cache. The source step emits the
 * single entity returned by getMobileResources and completes. The handler reads the
 * "mobileResourcesResponseEntry" string from the JSON and parses it with Gson into
 * MobileResources. It then saves the result under KEY_MOBILE_RESOURCES and attaches it to the
 * entity as its data object. InitOfflineCacheUseCase treats a missing cached copy under that key
 * as fatal.
 */
package com.domain.sinodynamic.tng.consumer.interactor;

import com.domain.sinodynamic.tng.consumer.exception.APIResultHandleException;
import com.domain.sinodynamic.tng.consumer.exception.BaseDomainRuntimeException;
import com.domain.sinodynamic.tng.consumer.exception.CriticalResIsNullException;
import com.domain.sinodynamic.tng.consumer.executor.PostExecutionThread;
import com.domain.sinodynamic.tng.consumer.executor.ThreadExecutor;
import com.domain.sinodynamic.tng.consumer.json.JSONException;
import com.domain.sinodynamic.tng.consumer.json.JSONObject;
import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;
import com.domain.sinodynamic.tng.consumer.model.JsonResultEntity;
import com.domain.sinodynamic.tng.consumer.model.tng.MobileResources;
import com.domain.sinodynamic.tng.consumer.repository.TNGSettingRepo;
import com.domain.sinodynamic.tng.consumer.util.GsonUtil;
import com.domain.sinodynamic.tng.consumer.util.generic.ObjKeys;

import rx.Observable;
import rx.Subscriber;

public class GetMobileResource extends TNGAPIUseCase {
    private static final String TAG = "GetMobileResource";
    private TNGSettingRepo settingRepo;

    public GetMobileResource(TNGSettingRepo repo, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
        super(repo, "GET_MOBILE_RESOURCES", threadExecutor, postExecutionThread);
        this.settingRepo = repo;
    }


    @Override
    protected Observable<APIResultEntity> createSourceObservable() {
        // Emits exactly one item and then completes; getMobileResources runs again on each
        // subscription.
        return Observable.create(new Observable.OnSubscribe<APIResultEntity>() {
            @Override
            public void call(Subscriber<? super APIResultEntity> subscriber) {
                APIResultEntity apiResultEntity = settingRepo.getMobileResources();
                repo.logd(TAG, String.format("apiresultentity: %s", apiResultEntity.getData()));
                subscriber.onNext(apiResultEntity);
                subscriber.onCompleted();
            }
        });
    }


    @Override
    public Observable<JsonResultEntity> handleItem(JsonResultEntity mResultEntity) {
        repo.logd(TAG, "handleItem");
        JSONObject jsonObj = mResultEntity.getJsonObject();
        try {
            // getString throws JSONException when the key is missing, and a null JSON object gives
            // NullPointerException; both end in the first catch.
            String mobileResponseEntryStr = jsonObj.getString("mobileResourcesResponseEntry");
            MobileResources mobileResources = GsonUtil.fromJson(mobileResponseEntryStr, MobileResources.class);
            cache.saveObj(ObjKeys.KEY_MOBILE_RESOURCES, mobileResources);
            // A null parse result is raised as CriticalResIsNullException so the entity carries a
            // critical failure instead of a null data object.
            if (mobileResources == null) {
                throw new CriticalResIsNullException("mobileResources == null", mResultEntity, null);
            }
            mResultEntity.setDataObj(mobileResources);

            repo.logd(TAG, String.format("mobileResources: %s", mobileResources));
        } catch (JSONException | NullPointerException e) {
            // The wrapper is thrown and caught at once; what matters is that it is added to the
            // entity with the flag true.
            try {
                throw new APIResultHandleException(mResultEntity, e);
            } catch (APIResultHandleException e1) {
                mResultEntity.addAPIHandleException(e1, true);
            }
        } catch (BaseDomainRuntimeException e) {
            mResultEntity.addAPIHandleException(e, true);
        }

        // The entity is emitted on success and on failure alike; failures travel inside it, not as
        // onError.
        return Observable.just(mResultEntity);
    }

}
