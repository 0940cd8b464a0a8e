/*
 * Fetches key information and derives from it the content key and IV that GetCertInfo uses later.
 * The source step calls forceGetKeyInfo with no arguments. The handler splits the response's
 * "content" field using hex offsets carried in its first and last eight characters. It then
 * derives key and IV with HMAC-SHA256 under the secret given to setPrivateKey, and saves the key,
 * the IV and the remaining content in the in-memory cache. setPrivateKey must be called before the
 * response is handled, and parse failures are recorded on the result entity as fatal exceptions.
 */
package com.domain.sinodynamic.tng.consumer.interactor;

import com.domain.sinodynamic.tng.consumer.exception.GsonException;
import com.domain.sinodynamic.tng.consumer.executor.PostExecutionThread;
import com.domain.sinodynamic.tng.consumer.executor.ThreadExecutor;
import com.domain.sinodynamic.tng.consumer.json.JSONObject;
import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;
import com.domain.sinodynamic.tng.consumer.model.JsonResultEntity;
import com.domain.sinodynamic.tng.consumer.repository.TNGSettingRepo;
import com.domain.sinodynamic.tng.consumer.util.HashUtils;
import com.domain.sinodynamic.tng.consumer.util.Log;
import com.domain.sinodynamic.tng.consumer.util.generic.ObjKeys;
import com.google.gson.JsonSyntaxException;

import java.util.concurrent.Callable;

import rx.Observable;

public class GetKeyInfo extends TNGAPIUseCase {
    private static final String TAG = "GetKeyInfo";
    private TNGSettingRepo settingRepo;
    /**
     * HMAC secret for the key and IV derivation; set through setPrivateKey before handleItem runs.
     */
    private String privateKey;

    public GetKeyInfo(TNGSettingRepo repo, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
        super(repo, "GET_KEY_INFO", threadExecutor, postExecutionThread);
        this.settingRepo = repo;
    }

    public GetKeyInfo setPrivateKey(String privateKey) {
        this.privateKey = privateKey;
        return this;
    }



    @Override
    protected Observable<APIResultEntity> createSourceObservable() {
        return Observable.fromCallable(new Callable<APIResultEntity>() {
            @Override
            public APIResultEntity call() throws Exception {
                final APIResultEntity e = settingRepo.forceGetKeyInfo();
                Log.d(TAG, String.format("get info buildUseCaseObservableSync: %s", e.getProcessStatus()));
                Log.d(TAG, String.format("get info result: %s", e.getData()));
                return e;
            }
        });
    }

    @Override
    public Observable<JsonResultEntity> handleItem(JsonResultEntity resultEntity) {
        repo.logd(TAG, "handleItem");
        JSONObject jsonObject = resultEntity.getJsonObject();
        return handleItem(jsonObject, resultEntity);
    }

    public Observable<JsonResultEntity> handleItem(JSONObject jsonObject, JsonResultEntity apiResultEntity) {
        repo.logd(TAG, "handleOnSuccess");
        try {
            String content = jsonObject.optString("content");
            String key = privateKey;
            // The data sits between an 8-char header and an 8-char trailer; content shorter than
            // 16 chars makes substring throw, caught below.
            String info = content.substring(8, content.length() - 8);
            String pad =  content.substring(content.length()-8,content.length());
            // Trailer layout: 4 hex digits of offset, then 2 hex digits of length; the last 2
            // chars are not read. E.g. a trailer starting "000A10" gives index 10 and length 16,
            // so contentPairInfo is info chars 10 to 25.
            String contentPairInfoIndex = pad.substring(0, 4);
            String contentPairInfoLength = pad.substring(4,6);
            int index = Integer.parseInt(contentPairInfoIndex,16);
            int length = Integer.parseInt(contentPairInfoLength,16);
            String contentPairInfo = info.substring(index, index+length);
            // The header uses the same layout, but its offset and length point inside
            // contentPairInfo rather than inside info.
            String  keyIvInfoPair =  content.substring(0,8);
            String keyIndex = keyIvInfoPair.substring(0, 4);
            String keyLength = keyIvInfoPair.substring(4,6);
            int keyIndexInt = Integer.parseInt(keyIndex,16);
            int keyLengthInt = Integer.parseInt(keyLength,16);
            keyIvInfoPair = contentPairInfo.substring(keyIndexInt,keyIndexInt+keyLengthInt);
            // replace removes every occurrence of the pair, not only the one at keyIndexInt.
            String keyInfo = contentPairInfo.replace(keyIvInfoPair,"");
            // The key is the first 32 and the IV the first 16 characters of the HMAC-SHA256 string
            // over each piece, keyed by the private key.
            String contentKey = HashUtils.hmacSha256(keyInfo,key).substring(0,32);
            String contentIv = HashUtils.hmacSha256(keyIvInfoPair,key).substring(0,16);
            // What remains of info once the pair block is removed is the encrypted info that
            // GetCertInfo decrypts later.
            content = info.replace(contentPairInfo,"");
            repo.getCache().saveObjInMem(ObjKeys.KEY_CONTENT_KEY, contentKey);
            repo.getCache().saveObjInMem(ObjKeys.KEY_CONTENT_IV, contentIv);
            repo.getCache().saveObjInMem(ObjKeys.KEY_CONTENT_INFO, content);
        } catch (JsonSyntaxException e) {
            apiResultEntity.addFatalAPIException(new GsonException(apiResultEntity, e));
        } catch (Exception e) {
            // Any other failure, such as bad hex passed to parseInt or offsets past the string
            // end, is wrapped the same way as a fatal exception; the entity is returned in every
            // case.
            Log.d("CERT_PINNING","Get Cert Info Error" + e.toString());
            apiResultEntity.addFatalAPIException(new GsonException(apiResultEntity, e));
        }
        return Observable.just(apiResultEntity);
    }

    @Override
    public void handleInObserver(JsonResultEntity resultEntity) {

    }
}
