/*
 * Runs the check-version task. The source observable calls the settings repo's forceCheckVersion
 * with the current CheckVersionArg and emits that single result. On API success, the raw response
 * data is stored in shared preferences, and its systemVersionResponseRetry part is parsed and
 * saved to the object cache. On failure, the last stored response is read back, and its endpoint
 * domain, route and friend-list endpoint are pushed to the repo. The source reads checkVersionArg
 * when a subscriber arrives, so setCheckVersionArg must be called before subscribing.
 */
package com.domain.sinodynamic.tng.consumer.interactor;

import com.domain.sinodynamic.tng.consumer.exception.GsonException;
import com.domain.sinodynamic.tng.consumer.exception.JSONHandleException;
import com.domain.sinodynamic.tng.consumer.executor.PostExecutionThread;
import com.domain.sinodynamic.tng.consumer.executor.ThreadExecutor;
import com.domain.sinodynamic.tng.consumer.json.JSONException;
import com.domain.sinodynamic.tng.consumer.json.JSONObject;
import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;
import com.domain.sinodynamic.tng.consumer.model.JsonResultEntity;
import com.domain.sinodynamic.tng.consumer.model.SystemVersionResponseRetry;
import com.domain.sinodynamic.tng.consumer.repository.TNGSettingRepo;
import com.domain.sinodynamic.tng.consumer.util.GsonUtil;
import com.domain.sinodynamic.tng.consumer.util.Log;
import com.domain.sinodynamic.tng.consumer.util.generic.ObjKeys;
import com.google.gson.JsonSyntaxException;

import rx.Observable;
import rx.Subscriber;

public class CheckVersion extends TNGAPIUseCase {
    private static final String logTag = "CheckVersion";

    private int maxRetries = 3;

    /**
     * Same object as the base repo, kept with its concrete type so forceCheckVersion can be
     * called.
     */
    TNGSettingRepo tngSettingRepo;

    CheckVersionArg checkVersionArg;

    public CheckVersion(TNGSettingRepo tngSettingRepo, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
        super(tngSettingRepo, "CHECK_VERSION", threadExecutor, postExecutionThread);
        this.tngSettingRepo = tngSettingRepo;
    }

    public CheckVersionArg getCheckVersionArg() {
        return checkVersionArg;
    }

    public CheckVersion setCheckVersionArg(CheckVersionArg checkVersionArg) {
        this.checkVersionArg = checkVersionArg;
        return this;
    }

    @Override
    protected Observable<APIResultEntity> createSourceObservable() {
        Log.d(logTag, "buildUseCaseObservableSync");
        return Observable.create(new Observable.OnSubscribe<APIResultEntity>() {
            @Override
            public void call(Subscriber<? super APIResultEntity> subscriber) {
                // Runs synchronously on the subscribing thread, which the base pipeline's
                // subscribeOn puts on the executor.
                APIResultEntity apiResultEntity = tngSettingRepo.forceCheckVersion(checkVersionArg);
                Log.d(
                  logTag,
                  String.format("check version buildUseCaseObservableSync: %s", apiResultEntity.getProcessStatus())
                );
                Log.d(
                  logTag,
                  String.format("check version result: %s", apiResultEntity.getData())
                );
                // If the subscriber left during the repo call, no item is emitted, but onCompleted
                // is still sent.
                if (!subscriber.isUnsubscribed()) {
                    subscriber.onNext(apiResultEntity);
                }
                subscriber.onCompleted();
            }
        });
    }

    @Override
    public Observable<JsonResultEntity> handleItem(JsonResultEntity result) {
        repo.logd(logTag, "handleItem");
        JSONObject jsonObject = result.getJsonObject();
        // Branches on the API status, not the process status. Either branch emits exactly one
        // item.
        return result.isApiStatusSuccess()
          ? handleOnSuccess(jsonObject, result)
          : handleOnFail(result);
    }

    public Observable<JsonResultEntity> handleOnSuccess(JSONObject jsonObject, JsonResultEntity apiResultEntity) {
        repo.logd(logTag, "handleOnSuccess");
        // Stored before parsing, so the raw response is cached even if parsing below fails.
        // handleOnFail reads back this same key.
        repo.getCache().setSharedPreferences("KEY_CHECK_VERSION_API_RESP", apiResultEntity.getData());
        try {
            SystemVersionResponseRetry systemVersionResponseRetry = GsonUtil.fromJson(jsonObject.getString("systemVersionResponseRetry"), SystemVersionResponseRetry.class);
            apiResultEntity.setDataObj(systemVersionResponseRetry);
            cache.saveObj(ObjKeys.KEY_SYSTEM_VERSION_RESPONSE_RETRY, systemVersionResponseRetry);
        } catch (JSONException e) {
            apiResultEntity.addAPIHandleException(new JSONHandleException(apiResultEntity, e), true);
        } catch (JsonSyntaxException e) {
            apiResultEntity.addFatalAPIException(new GsonException(apiResultEntity, e));
        }
        return Observable.just(apiResultEntity);
    }

    public Observable<JsonResultEntity> handleOnFail(JsonResultEntity apiResultEntity) {
        repo.logd(logTag, "handleOnFail");
        // fall back to the endpoints from the last cached check-version response
        String apiResp = this.repo.getCache().getStr("KEY_CHECK_VERSION_API_RESP");
        try {
            // All three keys are read before any setter runs. If a key is missing, the exception
            // skips all three setters.
            JSONObject systemVersionResponseRetry = new JSONObject(apiResp).getJSONObject("systemVersionResponseRetry");
            String endPointDomain = systemVersionResponseRetry.getString("endPointDomain");
            String endPointRoute = systemVersionResponseRetry.getString("endPointRoute");
            String friendlistServerEndPoint = systemVersionResponseRetry.getString("friendlistServerEndpoint");
            this.repo.ndkSetDomain(endPointDomain);
            this.repo.ndkSetRoute(endPointRoute);
            this.repo.ndkSetFriendDomain(friendlistServerEndPoint);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (JsonSyntaxException e) {
        }
        // The failed result is emitted unchanged, whether or not the fallback succeeded.
        return Observable.just(apiResultEntity);
    }

    /**
     * Overridden to do nothing for this task.
     */
    @Override
    public void handleInObserver(JsonResultEntity jsonResultEntity) {
    }

    /**
     * Request argument for forceCheckVersion. platform starts as ANDROID unless a caller overrides
     * it.
     */
    public static class CheckVersionArg {
        private String versionNumber;
        private String platform = "ANDROID";

        public String getVersionNumber() {
            return versionNumber;
        }

        public CheckVersionArg setVersionNumber(String versionNumber) {
            this.versionNumber = versionNumber;
            return this;
        }

        public String getPlatform() {
            return platform;
        }

        public CheckVersionArg setPlatform(String platform) {
            this.platform = platform;
            return this;
        }
    }


}
