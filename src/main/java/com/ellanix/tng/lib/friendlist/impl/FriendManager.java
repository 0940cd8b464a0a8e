package com.ellanix.tng.lib.friendlist.impl;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import com.data.ellanix.tng.consumer.executor.JobExecutorFactory;
import com.data.ellanix.tng.consumer.executor.MainThreadScheduler;
import com.data.ellanix.tng.consumer.source.TNGConsumerFactory;
import com.data.ellanix.tng.consumer.util.RefSingleton;
import com.domain.sinodynamic.tng.consumer.exception.friend.impl.PermissionNotAvailableFriendLibException;
import com.domain.sinodynamic.tng.consumer.interactor.DefaultSubscriber;
import com.domain.sinodynamic.tng.consumer.interfacee.FriendServant;
import com.domain.sinodynamic.tng.consumer.interfacee.ResultListener;
import com.domain.sinodynamic.tng.consumer.interfacee.ResultListener2;
import com.domain.sinodynamic.tng.consumer.interfacee.friend.RequestFriendListListener;
import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;
import com.domain.sinodynamic.tng.consumer.model.AndroidContact;
import com.domain.sinodynamic.tng.consumer.model.LocationType;
import com.domain.sinodynamic.tng.consumer.model.TNGFriend;
import com.domain.sinodynamic.tng.consumer.provider.BaseProvider;
import com.domain.sinodynamic.tng.consumer.provider.ObjectProducer;
import com.domain.sinodynamic.tng.consumer.servant.ServantMeta;
import com.domain.sinodynamic.tng.consumer.uicontrol.UIConfig;
import com.ellanix.tng.lib.friendlist.data.source.FriendSourceFactory;
import com.ellanix.tng.lib.friendlist.domain.interactor.RequestFriendFlow;
import com.ellanix.tng.lib.friendlist.domain.repository.FriendRepo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.functions.Action1;

/**
 * The FriendServant: reads the device contacts and syncs them with the TNG server through
 * RequestFriendFlow. Every call needs READ_CONTACTS.
 */
public class FriendManager implements FriendServant {

    private static final String[] PERMISSIONS = {Manifest.permission.READ_CONTACTS};
    private static FriendManager instance;

    public static synchronized FriendManager getInstance() {
        if (instance == null) {
            instance = new FriendManager();
        }
        return instance;
    }

    public static BaseProvider<FriendServant, ObjectProducer<FriendServant>> getServantProvider() {
        return new BaseProvider<FriendServant, ObjectProducer<FriendServant>>() {
            @Override
            public boolean isProducedASingleton() {
                return true;
            }
        }.init(new ObjectProducer<FriendServant>() {
            @Override
            public FriendServant produce() {
                return FriendManager.getInstance();
            }
        });
    }

    private FriendRepo friendRepo() {
        return FriendSourceFactory.getFactory().generate(FriendSourceFactory.FriendSourceMode.NORMAL);
    }

    private void ensurePermission() throws PermissionNotAvailableFriendLibException {
        List<String> missing = queryPermissionThatWeDoNotHave();
        if (!missing.isEmpty()) {
            throw new PermissionNotAvailableFriendLibException("permission not granted: " + missing, missing);
        }
    }

    /** The result is each friend's device contact; retrieveAll re-reads and uploads the contacts, else the cached list is used. */
    @Override
    public void requestFriendList(boolean retrieveAll, LocationType siteType, final RequestFriendListListener listener)
            throws PermissionNotAvailableFriendLibException {
        ensurePermission();
        RequestFriendFlow flow = new RequestFriendFlow(friendRepo(),
                TNGConsumerFactory.getFactory(RefSingleton.getInstance().getContext()).generate(TNGConsumerFactory.TNGConsumerMode.NORMAL),
                JobExecutorFactory.getFactory().generate(JobExecutorFactory.JobExecutorMode.NORMAL),
                MainThreadScheduler.getInstance(), MainThreadScheduler.getInstance());
        flow.setRequestFriendFlowArgument(new RequestFriendFlow.RequestFriendFlowArgument(retrieveAll, siteType));
        flow.execute(new DefaultSubscriber<Object>() {
            @Override
            public void onStart(UIConfig uiConfig) {
            }

            @Override
            public void onNext(Object o) {
                List<AndroidContact> contacts = new ArrayList<>();
                List<TNGFriend> friends = (List<TNGFriend>) ((APIResultEntity) o).getArbitraryObj();
                if (friends != null) {
                    for (TNGFriend friend : friends) {
                        contacts.add(friend.getAndroidContact());
                    }
                }
                listener.onResult(true, contacts, null);
            }

            @Override
            public void onError(Throwable e) {
                listener.onResult(false, null, e);
            }
        });
    }

    @Override
    public void requestFriendListFromLocal(final ResultListener2<List<AndroidContact>, Throwable> listener)
            throws PermissionNotAvailableFriendLibException {
        ensurePermission();
        Observable.fromCallable(new Callable<List<AndroidContact>>() {
            @Override
            public List<AndroidContact> call() {
                return friendRepo().getContactsFromDB();
            }
        }).subscribeOn(JobExecutorFactory.getFactory().generate(JobExecutorFactory.JobExecutorMode.NORMAL).getScheduler())
                .observeOn(MainThreadScheduler.getInstance().getScheduler())
                .subscribe(new Action1<List<AndroidContact>>() {
                    @Override
                    public void call(List<AndroidContact> contacts) {
                        listener.onResult(contacts != null, contacts, null);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        listener.onResult(false, null, throwable);
                    }
                });
    }

    @Override
    public void findFriendFromLocal(final AndroidContact user, final ResultListener<AndroidContact> listener) {
        Observable.fromCallable(new Callable<AndroidContact>() {
            @Override
            public AndroidContact call() {
                return friendRepo().findAndroidContactFromDB(user.getLookupKey());
            }
        }).subscribeOn(JobExecutorFactory.getFactory().generate(JobExecutorFactory.JobExecutorMode.NORMAL).getScheduler())
                .observeOn(MainThreadScheduler.getInstance().getScheduler())
                .subscribe(new Action1<AndroidContact>() {
                    @Override
                    public void call(AndroidContact contact) {
                        listener.onResult(contact != null, contact);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        listener.onResult(false, null);
                    }
                });
    }

    @Override
    public boolean checkHasAllPermission() {
        return queryPermissionThatWeDoNotHave().isEmpty();
    }

    @Override
    public List<String> queryPermissionThatWeDoNotHave() {
        List<String> missing = new ArrayList<>();
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(RefSingleton.getInstance().getContext(), permission)
                    != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return Collections.unmodifiableList(missing);
    }

    @Override
    public ServantMeta getServantMeta() {
        return new ServantMeta() {
            @Override
            public String getUniqueId() {
                return FriendManager.class.getCanonicalName();
            }

            @Override
            public String getDisplayName() {
                return FriendManager.class.getSimpleName();
            }

            @Override
            public boolean isSingleton() {
                return true;
            }

            @Override
            public boolean canBeShared() {
                return true;
            }
        };
    }
}
