/*
 * Fetches certificate information in two decryption stages, using the content key, IV and
 * encrypted content info that GetKeyInfo's handler left in the in-memory cache. The source step
 * joins the cached key and IV, RSA-encrypts them with the public key read from a PEM certificate
 * and sends the result through forceGetCertInfo. The handler decrypts the response's "content"
 * with the same key and IV to get a second key and IV. It uses those to decrypt the cached content
 * info and stores the resulting string array in memory under KEY_CONTENT_REAL_INFO. Handler
 * failures are recorded on the result entity as fatal exceptions.
 */
package com.domain.sinodynamic.tng.consumer.interactor;

import com.domain.sinodynamic.tng.consumer.exception.GsonException;
import com.domain.sinodynamic.tng.consumer.executor.PostExecutionThread;
import com.domain.sinodynamic.tng.consumer.executor.ThreadExecutor;
import com.domain.sinodynamic.tng.consumer.json.JSONObject;
import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;
import com.domain.sinodynamic.tng.consumer.model.JsonResultEntity;
import com.domain.sinodynamic.tng.consumer.repository.TNGSettingRepo;
import com.domain.sinodynamic.tng.consumer.util.AES;
import com.domain.sinodynamic.tng.consumer.util.Log;
import com.domain.sinodynamic.tng.consumer.util.generic.ObjKeys;
import com.google.gson.JsonSyntaxException;

import java.security.PublicKey;
import java.util.concurrent.Callable;

import rx.Observable;

public class GetCertInfo extends TNGAPIUseCase {
    private static final String TAG = "GetCertInfo";
    /**
     * Same object as the inherited repo, kept with its TNGSettingRepo type so forceGetCertInfo can
     * be called.
     */
    private TNGSettingRepo settingRepo;

    public GetCertInfo(TNGSettingRepo repo, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
        super(repo, "GET_CERT_INFO", threadExecutor, postExecutionThread);
        this.settingRepo = repo;
    }



    @Override
    protected Observable<APIResultEntity> createSourceObservable() {
        return Observable.fromCallable(new Callable<APIResultEntity>() {
            @Override
            public APIResultEntity call() throws Exception {
                // Key and IV are read from the memory cache, so GetKeyInfo's handler must have
                // stored them before this runs.
                String contentKey = repo.getCache().getObjInMem(ObjKeys.KEY_CONTENT_KEY);
                String contentIv = repo.getCache().getObjInMem(ObjKeys.KEY_CONTENT_IV);
                final PublicKey publicKey = repo.readCertificateFromPem();
                // Key and IV are sent as one string, key first; with GetKeyInfo's 32-char key and
                // 16-char IV this is 48 chars before RSA encryption.
                String aesKey = contentKey + contentIv;
                AES aes = new AES(repo);
                String encryptedKey = aes.encryptRSAToString(aesKey, publicKey);
                final APIResultEntity e = settingRepo.forceGetCertInfo(encryptedKey);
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
            String contentInfo = repo.getCache().getObjInMem(ObjKeys.KEY_CONTENT_INFO);
            String contentKey = repo.getCache().getObjInMem(ObjKeys.KEY_CONTENT_KEY);
            String contentIv = repo.getCache().getObjInMem(ObjKeys.KEY_CONTENT_IV);
            AES aes = new AES(repo);
            // First stage: the response content is decrypted with the cached key, and getBytes
            // turns the IV into bytes with the platform default charset. The plaintext is expected
            // in the form key|iv.
            String keyInfo = aes.decode(contentKey, contentIv.getBytes(), content);
            // split takes a regex, so the bar is escaped; fewer than two parts makes the next
            // lines throw ArrayIndexOutOfBoundsException, which the generic catch records.
            String[] keyInfoArr = keyInfo.split("\\|");
            contentKey = keyInfoArr[0];
            contentIv = keyInfoArr[1];
            AES infoAes = new AES(repo);
            // Second stage: the newly decrypted key and IV open the content info that GetKeyInfo
            // cached.
            String realInfo = infoAes.decode(contentKey, contentIv.getBytes(), contentInfo);
            // Everything after the last bar is dropped before splitting, e.g. "a|b|c|z" gives [a,
            // b, c]; with no bar, lastIndexOf is -1 and substring throws, caught below.
            String[] realInfoArray = realInfo.substring(0,realInfo.lastIndexOf("|")).split("\\|");//before last | all is data;

            Log.d("CERT_PINNING","realCertInfoArray length: "+ realInfoArray.length);
            repo.getCache().saveObjInMem(ObjKeys.KEY_CONTENT_REAL_INFO, realInfoArray);
        } catch (JsonSyntaxException e) {
            apiResultEntity.addFatalAPIException(new GsonException(apiResultEntity, e));
        } catch (Exception e) {
            Log.d("CERT_PINNING","Get Cert Info Error" + e.toString());
            apiResultEntity.addFatalAPIException(new GsonException(apiResultEntity, e));
        }
        return Observable.just(apiResultEntity);
    }

    @Override
    public void handleInObserver(JsonResultEntity resultEntity) {
    }
}
