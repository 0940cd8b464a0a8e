/*
 * Uploads the local and the foreign contact lists to the consumer API in batches, turns each
 * response into TNGFriend objects matched against that batch's contacts, then caches the combined
 * list and emits it. Each batch request runs on the executor scheduler and is observed on the
 * post-execution scheduler. A connection or parse failure in any batch ends the whole stream with
 * an error, so nothing is cached. The argument must be set before the source observable is
 * created, because createSourceObservable reads it directly.
 */
package com.ellanix.tng.lib.friendlist.domain.interactor;

import com.domain.sinodynamic.tng.consumer.exception.APIRequestDomainException;
import com.domain.sinodynamic.tng.consumer.exception.JSONHandleException;
import com.domain.sinodynamic.tng.consumer.executor.PostExecutionThread;
import com.domain.sinodynamic.tng.consumer.executor.ThreadExecutor;
import com.domain.sinodynamic.tng.consumer.interactor.TNGAPIUseCase;
import com.domain.sinodynamic.tng.consumer.json.JSONArray;
import com.domain.sinodynamic.tng.consumer.json.JSONException;
import com.domain.sinodynamic.tng.consumer.json.JSONObject;
import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;
import com.domain.sinodynamic.tng.consumer.model.AndroidContact;
import com.domain.sinodynamic.tng.consumer.model.InternalFriend;
import com.domain.sinodynamic.tng.consumer.model.TNGFriend;
import com.domain.sinodynamic.tng.consumer.repository.TNGConsumerRepo;
import com.domain.sinodynamic.tng.consumer.util.GsonUtil;
import com.domain.sinodynamic.tng.consumer.util.Log;
import com.ellanix.tng.lib.friendlist.domain.keys.FriendLibObjKeys;
import com.ellanix.tng.lib.friendlist.domain.utils.TNGPhoneNumberUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;

public class UploadFriends extends TNGAPIUseCase{
    private static final String LOG_TAG = "UploadFriends";
    /**
     * Maximum number of contacts sent in one request.
     */
    private static int BATCH_SIZE = 100;
    private TNGConsumerRepo consumerRepo;

    public UploadFriends(TNGConsumerRepo baseRepo, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
        // Registers the use case under the same task string as
        // FriendLibTaskKeys.UPDATE_GLOBAL_LOCAL_PHONE_LIST.
        super(baseRepo, "UPDATE_GLOBAL_LOCAL_PHONE_LIST", threadExecutor, postExecutionThread);
        consumerRepo = baseRepo;
    }

    /**
     * Read directly when the observable is built, so it must be non-null and hold two non-null
     * lists by then.
     */
    private UploadFriendsArgument argument;

    public UploadFriendsArgument getUploadFriendsArgument() {
        return argument;
    }

    public UploadFriends setUploadFriendsArgument(UploadFriendsArgument argument) {
        this.argument = argument;
        return this;
    }

    /**
     * Splits the local and foreign contacts into batches, turns each batch into a list of TNGFriend,
     * then combines and caches all of them.
     */
    @Override
    protected Observable<? extends APIResultEntity> createSourceObservable() {
        // Emits the local list first and then the foreign list, and merges the batch streams that
        // flatMap builds for each one.
        return Observable.just(argument.localContacts, argument.getForeignContacts())
                .flatMap(new Func1<List<AndroidContact>, Observable<APIResultEntity>>() {
                    @Override
                    public Observable<APIResultEntity> call(List<AndroidContact> androidContacts) {
                        // An empty contact list never enters the loop, so it adds no batch and no
                        // result.
                        Observable mergedResult = Observable.empty();
                        for (int ii = 0; ii < androidContacts.size(); ii += BATCH_SIZE) {
                            // For 250 contacts the batches are [0,100), [100,200) and [200,250).
                            // At ii = 200, 300 <= 250 is false, so the end is clamped to 250.
                            int endOfTheBath = ii + BATCH_SIZE <= androidContacts.size() ? ii + BATCH_SIZE : androidContacts.size();

                            List<AndroidContact> subList = androidContacts.subList(ii, endOfTheBath);
                            Log.d(LOG_TAG, String.format("subList: %s", subList));
                            // Merging lets the batches run at the same time, so results arrive in
                            // the order they complete. The combined list need not follow the
                            // contact order.
                            mergedResult = mergedResult.mergeWith(
                                    Observable.just(subList)
                                    .map(new Func1<List<AndroidContact>, APIResultEntity>() {
                                        @Override
                                        public APIResultEntity call(List<AndroidContact> androidContacts) {
                                            // A null or empty batch yields null, which the filter
                                            // below drops instead of sending an empty request.
                                            if (androidContacts != null && androidContacts.size() != 0) {
                                                Log.d(LOG_TAG, "uploading local body: "+testToJsonArray(androidContacts).toString());
                                                // The same request as APIImpl.updateConsumerPhoneList(Foreign)(token, json).
                                                String task = androidContacts.get(0).isLocal() ? "UPDATE_CONSUMER_PHONELIST" : "UPDATE_CONSUMER_PHONELIST_FOREIGN";
                                                // The first contact's local flag picks the endpoint
                                                // for the whole batch. Attaching the batch as the
                                                // arbitrary object lets doOnNext match the response
                                                // back to the contacts it was built from.
                                                return consumerRepo.apiPost(task, new String[]{"token", cache.getTokenFromSecuredPlace()},
                                                        testToJsonArray(androidContacts).toString()).setArbitraryObj(androidContacts);
                                            }
                                            return null;
                                        }
                                    })
                                    .filter(new Func1<APIResultEntity, Boolean>() {
                                        @Override
                                        public Boolean call(APIResultEntity apiResultEntity) {
                                            return apiResultEntity != null;
                                        }
                                    })
                                    .doOnNext(new Action1<APIResultEntity>() {
                                        @Override
                                        public void call(APIResultEntity apiResultEntity) {
                                            // Throwing here turns into onError for the merged
                                            // stream, so toList never emits and the cache keeps
                                            // its previous value.
                                            if (apiResultEntity.isConnectionError()){
                                                throw new APIRequestDomainException("Connection exception when uploading friend list", apiResultEntity);

                                            }else {
                                                // This reads back the batch attached before the
                                                // request. Below it is swapped for the TNGFriend
                                                // list, which the final flatMap casts on.
                                                List<AndroidContact> androidContacts = (List<AndroidContact>)apiResultEntity.getArbitraryObj();
                                                try {
                                                    // The data must be a JSON object whose "consumers"
                                                    // entry is a string holding an InternalFriend array.
                                                    JSONObject jsonObject = new JSONObject(apiResultEntity.getData());
                                                    String consumersStr = jsonObject.getString("consumers");
                                                    InternalFriend[] friendArray = GsonUtil.fromJson(consumersStr, InternalFriend[].class);
                                                    // Yields one TNGFriend per contact in batch order,
                                                    // flagged as a TNG user only when a server consumer
                                                    // matches.
                                                    List<TNGFriend> tngFriendList = TNGPhoneNumberUtil.combineAndroidContactAndTNGFriend(androidContacts, friendArray);

                                                    Log.d(LOG_TAG, String.format("TNGFriendArray: %s", Arrays.toString(friendArray)));
                                                    Log.d(LOG_TAG, String.format("output List<TNGFriend>: %s", tngFriendList));
                                                    apiResultEntity.setArbitraryObj(tngFriendList);
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                    throw new JSONHandleException("unable to parse a update phone list response", apiResultEntity);
                                                }
                                            }
                                        }
                                    }).subscribeOn(executorScheduler).observeOn(postScheduler)
                            );
                        }
                        return mergedResult;
                    }
                })
                .toList()
                .flatMap(new Func1<List<APIResultEntity>, Observable<APIResultEntity>>() {
                    @Override
                    public Observable<APIResultEntity> call(List<APIResultEntity> apiResultEntities) {

                    // Concatenates every batch's TNGFriend list. If both input lists were empty,
                    // this stays empty and still replaces the cached list.
                    List<TNGFriend> combinedList = new ArrayList();
                    for (int ii = 0; ii < apiResultEntities.size(); ii++) {
                        combinedList.addAll((List<TNGFriend>) apiResultEntities.get(ii).getArbitraryObj());
                    }

                    // Overwrites any earlier friend list stored under this key.
                    cache.saveObj(FriendLibObjKeys.KEY_TNG_FRIEND_LIST, combinedList);
                    Log.d(LOG_TAG, String.format("combined list: %s", combinedList));
                        for (int ii = 0; ii < combinedList.size(); ii++) {
                            Log.d(LOG_TAG, String.format("name: %s%n", combinedList.get(ii).getName()));
                        }
                        // The single emitted result carries the combined list as its arbitrary
                        // object.
                        return Observable.just(generateNoNeedToCallAPIResult().setArbitraryObj(combinedList));
                    }
                });
    }

    public TNGFriend[] toTNGFriendArray(JSONArray jsonArray) {
        List<TNGFriend> list = new ArrayList<>();
        for (int ii = 0; ii < jsonArray.length(); ii++) {
            try{
                JSONObject obj = jsonArray.getJSONObject(ii);
                String id = obj.getString("id");
                String name = obj.getString("name");
            }catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }


    /**
     * Builds one JSON object per contact with "mobile_no" as digits only and "name" as the raw
     * display name. If a put fails, the partly filled object is still appended.
     */
    private static JSONArray testToJsonArray(List<AndroidContact> contacts) {
        JSONArray jsonArray = new JSONArray();
        for (int ii = 0; ii < contacts.size(); ii++){
            AndroidContact contact = contacts.get(ii);
            JSONObject object = new JSONObject();
            try {
                object.put("mobile_no", contact.getDigitOnlyPhoneNumber());
                object.put("name", contact.getRawDisplayName());
            }catch (JSONException e) {
                e.printStackTrace();
            }
            jsonArray.put(object);
        }
        return jsonArray;
    }


    /**
     * Its fields are package-private and read directly by the use case. Each setter returns this
     * so calls can be chained.
     */
    public static class UploadFriendsArgument {
        List<AndroidContact> localContacts, foreignContacts;

        public UploadFriendsArgument(List<AndroidContact> localContacts, List<AndroidContact> foreignContacts) {
            this.localContacts = localContacts;
            this.foreignContacts = foreignContacts;
        }

        public List<AndroidContact> getLocalContacts() {
            return localContacts;
        }

        public UploadFriendsArgument setLocalContacts(List<AndroidContact> localContacts) {
            this.localContacts = localContacts;
            return this;
        }

        public List<AndroidContact> getForeignContacts() {
            return foreignContacts;
        }

        public UploadFriendsArgument setForeignContacts(List<AndroidContact> foreignContacts) {
            this.foreignContacts = foreignContacts;
            return this;
        }
    }
}
