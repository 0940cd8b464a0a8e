/*
 * Use case that produces the friend list, either by chaining the local contact query with the
 * friend upload or by reading a cached list. The refresh flag in RequestFriendFlowArgument picks
 * the path, and its location type decides which friends pass filterByLocation. On both paths the
 * list is sorted with TNGFriend.tngFriendComparator before it is emitted. The two inner use cases
 * are created once and reused on every run.
 */
package com.ellanix.tng.lib.friendlist.domain.interactor;

import com.data.ellanix.tng.consumer.cache.HybridCache;
import com.domain.sinodynamic.tng.consumer.executor.PostExecutionThread;
import com.domain.sinodynamic.tng.consumer.executor.ThreadExecutor;
import com.domain.sinodynamic.tng.consumer.interactor.UseCase;
import com.domain.sinodynamic.tng.consumer.model.APIRequestEntity;
import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;
import com.domain.sinodynamic.tng.consumer.model.LocationType;
import com.domain.sinodynamic.tng.consumer.model.TNGFriend;
import com.domain.sinodynamic.tng.consumer.repository.TNGConsumerRepo;
import com.domain.sinodynamic.tng.consumer.util.Log;
import com.ellanix.tng.lib.friendlist.domain.keys.FriendLibObjKeys;
import com.ellanix.tng.lib.friendlist.domain.repository.FriendRepo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;

public class RequestFriendFlow extends UseCase {
	private static final String LOG_TAG = "RequestFriendFlow";
	private QueryFriendsFromLocal queryFriendsFromLocal;
	private UploadFriends uploadFriends;
	/**
	 * Defaults to refreshing and to keeping friends of every location until
	 * setRequestFriendFlowArgument replaces it.
	 */
	private RequestFriendFlowArgument argument = new RequestFriendFlowArgument(true, LocationType.ALL);

	public RequestFriendFlow( FriendRepo friendRepo, TNGConsumerRepo tngConsumerRepo, ThreadExecutor threadExecutor, PostExecutionThread
			intermediateThread,PostExecutionThread postExecutionThread ) {
		super(threadExecutor, postExecutionThread);
		// The inner use cases post their results on intermediateThread, while this use case uses
		// postExecutionThread.
		queryFriendsFromLocal = new  QueryFriendsFromLocal(friendRepo, threadExecutor, intermediateThread);
		uploadFriends = new UploadFriends(tngConsumerRepo, threadExecutor, intermediateThread);
	}

	/**
	 * processInput and convertOutput go through onErrorResult and onNextResult, which return their
	 * input unchanged here, so subclasses can override those hooks to alter the value.
	 */
	@Override
	protected Object processInput( Object originalInput ) {
		return onErrorResult((APIResultEntity) originalInput);
	}

	@Override
	protected Object convertOutput( Object innerInput ) {
		return onNextResult((APIResultEntity) innerInput);
	}

	public RequestFriendFlowArgument getRequestFriendFlowArgument() {
		return argument;
	}

	public RequestFriendFlow setRequestFriendFlowArgument( RequestFriendFlowArgument requestFriendFlowArgument ) {
		this.argument = requestFriendFlowArgument;
		return this;
	}

	@Override
	protected Observable<? extends APIResultEntity> createSourceObservable() {

		if ( argument.isRefresh() ) {
			return queryFriendsFromLocal.buildUseCaseObservable()
					.flatMap(new Func1<APIResultEntity, Observable<APIResultEntity>>() {
				         @Override
				         public Observable<APIResultEntity> call( APIResultEntity jsonResultEntity ) {
					         Log.d(LOG_TAG, "taskKey: " + jsonResultEntity.getTaskKey()) ;
					         Log.d(LOG_TAG, "dataObj: " + jsonResultEntity.getDataObj());
					         QueryFriendsFromLocal.QueryFriendsFromLocalResult queryFriendsFromLocalResult = (QueryFriendsFromLocal
							                                                                                          .QueryFriendsFromLocalResult) jsonResultEntity.getDataObj();


					         // The upload argument must be set from this query's two lists before
					         // uploadFriends.buildUseCaseObservable is called below, so that the
					         // upload works on these contacts.
					         uploadFriends.setUploadFriendsArgument(new UploadFriends.UploadFriendsArgument(queryFriendsFromLocalResult
							                                                                                        .getLocalContacts(),
							         queryFriendsFromLocalResult
									                        .getForeignContacts()));

					         // We export the event of step 1 to both outside subscribers and step two.
					         return Observable.just(jsonResultEntity)
							                .mergeWith(uploadFriends.buildUseCaseObservable())
							                .doOnNext(new Action1<APIResultEntity>() {
								                @Override
								                public void call( APIResultEntity jsonResultEntity ) {
									                // Every merged entity, the query result included,
									                // has its arbitrary object replaced by a filtered
									                // copy, and a null arbitrary object becomes an empty
									                // list.
									                jsonResultEntity.setArbitraryObj(filterByLocation((List<TNGFriend>) jsonResultEntity.getArbitraryObj()));
								                }
							                });
				         }
			         })
					         .filter(new Func1<APIResultEntity, Boolean>() {
						         @Override
						         public Boolean call( APIResultEntity apiResultEntity ) {
							         Log.d(LOG_TAG, String.format("filter call %s", apiResultEntity));
							         // Only the result of the phone list update passes downstream.
							         return "UPDATE_GLOBAL_LOCAL_PHONE_LIST".equals(
									         apiResultEntity.getTaskKey());
						         }
					         })
					         .doOnNext(new Action1<APIResultEntity>() {
						         @Override
						         public void call( APIResultEntity apiResultEntity ) {
							         // Sorts in place the filtered copy set above, and only for
							         // entities that passed the filter.
							         List<TNGFriend> tngFriends = (List<TNGFriend>) apiResultEntity.getArbitraryObj();
							         sortFriends(tngFriends);

						         }
					         });
		} else {
			return Observable.fromCallable(new Callable<APIResultEntity>() {
				@Override
				public APIResultEntity call() throws Exception {
						// A missing cache entry yields null, which filterByLocation turns into an
						// empty list, so the emitted list is never null.
						List<TNGFriend> friendList = HybridCache.getInstance().getObj(FriendLibObjKeys.KEY_TNG_FRIEND_LIST);
						List<TNGFriend> filteredTNGFriendList = filterByLocation(friendList);
						// filterByLocation copies into a new list, so this sort does not reorder
						// the list stored in the cache.
						sortFriends(filteredTNGFriendList);
						// The entity is marked SUCCESS and no-need-to-handle under the task
						// GET_FRIEND_LIST_CACHE, with the sorted list as its arbitrary object.
						return new APIResultEntity().setAPIRequestEntity(APIRequestEntity.getEmptyBuilder().setTask("GET_FRIEND_LIST_CACHE")
								.build()).setProcessStatus(APIResultEntity.ProcessStatus.SUCCESS).setNoNeedToHandle(true).setArbitraryObj
								(filteredTNGFriendList);

				}
			});
		}

	}

	/**
	 * Sorts in place and does nothing for a null list.
	 */
	private void sortFriends( List<TNGFriend> tngFriends ) {
		if ( tngFriends != null ) {
			Collections.sort(tngFriends, TNGFriend.tngFriendComparator);
		}
	}

	/**
	 * Always returns a new list. ALL copies every friend, LOCAL keeps friends whose isLocalUser is
	 * true, and FOREIGN keeps those where it is false. With A local and B foreign, LOCAL gives [A]
	 * and FOREIGN gives [B]. Any other location type gives an empty list, and locationType must
	 * not be null.
	 */
	private List<TNGFriend> filterByLocation(List<TNGFriend> tngFriendList) {
		List<TNGFriend> filteredTNGFriendList = new ArrayList<>();

		if ( tngFriendList != null ) {
			if ( argument.locationType.equals(LocationType.ALL) ) {
				filteredTNGFriendList.addAll(tngFriendList);
			} else {
				for ( int i = 0; i < tngFriendList.size(); ++i ) {
					TNGFriend tngFriend = tngFriendList.get(i);
					if ( tngFriend.isLocalUser() && LocationType.LOCAL.equals(argument.locationType) ) {
						filteredTNGFriendList.add(tngFriend);
					} else if ( (tngFriend.isLocalUser() == false) && LocationType.FOREIGN.equals(argument.locationType) ) {
						filteredTNGFriendList.add(tngFriend);
					}
				}
			}
		}

		return filteredTNGFriendList;
	}


	protected APIResultEntity onNextResult( APIResultEntity jsonResultEntity ) {
		return jsonResultEntity;
	}

	protected APIResultEntity onErrorResult( APIResultEntity interactorResultEntity ) {
		return interactorResultEntity;
	}

	/**
	 * The refresh flag can be changed after construction, but the location type is set only by the
	 * constructor.
	 */
	public static class RequestFriendFlowArgument {
		boolean refresh = true;
		LocationType locationType = LocationType.ALL;

		public RequestFriendFlowArgument(boolean refresh, LocationType locationType) {
			this.refresh = refresh;
			this.locationType = locationType;
		}

		public boolean isRefresh() {
			return refresh;
		}

		public RequestFriendFlowArgument setRefresh( boolean refresh ) {
			this.refresh = refresh;
			return this;
		}

	}

}
