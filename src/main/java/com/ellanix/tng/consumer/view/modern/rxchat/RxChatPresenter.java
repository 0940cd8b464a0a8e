/*
 * Presenter for a one-to-one chat screen. It loads and pages the conversation through the
 * messenger servant and queues outgoing text, image and video sends on an UploadHelper. It also
 * turns keystrokes into composing and stop-composing events and polls the participant's last-seen
 * time. Almost every messenger call uses participantTngId, which comes from the fragment argument,
 * so the constructor sets it before its first query. Attachments pass a permission check first,
 * then start a picker, camera or recorder fragment, and their results return through
 * activity-result listeners matched by request code. Menu keys open web pages, after outdated
 * version dependencies have been updated.
 */
package com.ellanix.tng.consumer.view.modern.rxchat;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;

import com.data.ellanix.tng.consumer.cache.PermanentStorage;
import com.data.ellanix.tng.consumer.executor.MainThreadScheduler;
import com.data.ellanix.tng.consumer.model.ActivityResultListener;
import com.data.ellanix.tng.consumer.source.BaseRepoFactory;
import com.data.ellanix.tng.consumer.subscriber.GoldenAPISessionSubscriber;
import com.data.ellanix.tng.consumer.util.TNGVersionMgr;
import com.data.ellanix.tng.consumer.util.Tools;
import com.data.ellanix.tng.consumer.util.permission.PermissionHandler;
import com.data.ellanix.tng.consumer.util.permission.PermissionResultListener;
import com.data.ellanix.tng.consumer.util.permission.TNGPermissionMgr;
import com.domain.sinodynamic.tng.consumer.interactor.StubSubscriber;
import com.domain.sinodynamic.tng.consumer.interactor.listener.APIResultGenericListener;
import com.domain.sinodynamic.tng.consumer.interactor.listener.DoNothingListener;
import com.domain.sinodynamic.tng.consumer.interactor.rerevamp.HandleMenuControlDependencies;
import com.domain.sinodynamic.tng.consumer.interfacee.BackPressHandler;
import com.domain.sinodynamic.tng.consumer.interfacee.VersionMgr;
import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;
import com.domain.sinodynamic.tng.consumer.model.im.IMMessage;
import com.domain.sinodynamic.tng.consumer.model.im.event.CallEvent;
import com.domain.sinodynamic.tng.consumer.model.m800.UserLastSeen;
import com.domain.sinodynamic.tng.consumer.model.rerevamp.menu.control.MenuControl;
import com.domain.sinodynamic.tng.consumer.model.rerevamp.menu.control.MenuControlHelper;
import com.domain.sinodynamic.tng.consumer.repository.BaseRepo;
import com.domain.sinodynamic.tng.consumer.servant.ServantManager;
import com.domain.sinodynamic.tng.consumer.util.DateUtils;
import com.domain.sinodynamic.tng.consumer.util.Md5Util;
import com.domain.sinodynamic.tng.consumer.util.TextUtils;
import com.domain.sinodynamic.tng.consumer.util.generic.ObjKeys;
import com.ellanix.tng.base.m800.MsgServants;
import com.ellanix.tng.base.m800.very.simple.VerySimpleMessenger;
import com.ellanix.tng.base.model.web.im.IMFragmentArgument;
import com.ellanix.tng.base.navigation.ConciseNavigator;
import com.ellanix.tng.base.navigation.NavigationCommands;
import com.ellanix.tng.base.navigation.NavigationControl;
import com.ellanix.tng.base.presentation.companion.error.code.ErrorCodeHandler;
import com.ellanix.tng.base.view.activity.BaseActivity;
import com.ellanix.tng.base.view.bridge.Answerable;
import com.ellanix.tng.base.view.bridge.BridgeAnswer;
import com.ellanix.tng.base.view.bridge.BridgeRequest;
import com.ellanix.tng.base.view.fragment.BaseFragment;
import com.ellanix.tng.consumer.R;
import com.ellanix.tng.consumer.view.modern.rxchat.sub.RecordAudioFragment;
import com.ellanix.tng.consumer.zygote.presenter.fragment.ZygoteFragmentPresenter;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.subjects.PublishSubject;

import timber.log.Timber;

/**
 * Besides presenting the chat, implements ChatRefresher so the view can ask for older or newer
 * pages of messages.
 */
public class RxChatPresenter extends ZygoteFragmentPresenter<ErrorCodeHandler, RxChatView> implements
        ChatRefresher {
    /**
     * The same name is used when the record fragment is pushed and when hideAudioRecording
     * searches the back stack, so both places must keep this value.
     */
    private static final String recordAudioBackStackName = "RecordAudioBackStackxxxxxx";
    private static final int defaultRetryCount = 3;
    /**
     * Request codes that the gallery and camera listeners match on; a listener returns false for
     * any other code, leaving that result to other listeners.
     */
    private static final int galleryRequestCode = 4;
    private static final int cameraRequestCode = 5;
    private static final int defaultLimit = 5;
    /**
     * Both getPreviousPage and getHeadPage ask the messenger for this many messages per page.
     */
    private static final int pageSize = 50;
    /**
     * One instance receives every upload result from setUpEventSubscription; it only logs them.
     */
    private ScheduledTaskSubscriber scheduledTaskSubscriber = new ScheduledTaskSubscriber();
    private Subscription eventSubscription;
    private Subscription scheduledTasksSubscription;
    private Subscription pendingSubscription;
    private IMFragmentArgument fragmentArgument;
    private VerySimpleMessenger messenger;
    private String participantTngId;
    private UploadHelper uploadHelper = new UploadHelper();
    private RxChatView view;
    /**
     * Filled asynchronously from the constructor's query, so it stays null until the messenger
     * emits, and isGenesisMessage returns false until then.
     */
    private IMMessage genesisMessage;
    /**
     * Receives one TypeEvent per keystroke from onTextIsTyped; the constructor merges it with a
     * debounced copy of itself.
     */
    private PublishSubject<TypeEvent> typeEventSubject = PublishSubject.create();


    /**
     * Makes sure only one composing event goes out per typing burst; getAndSet reads and flips the
     * flag in one atomic step.
     */
    private AtomicBoolean isComposing = new AtomicBoolean();
    /**
     * Receives both raw typing events and the debounced stop events. Example: keystrokes at 0 s, 1
     * s and 2 s send composing=true once at 0 s; at 5 s the debounced event has typing=false, the
     * flag flips back and composing=false is sent.
     */
    private Subscriber<TypeEvent> typeEventSubscriber = new StubSubscriber<TypeEvent>() {
        @Override
        public void onNext(TypeEvent typeEvent) {
            Timber.d("mTypeEvent: %s", typeEvent);
            if (typeEvent.typing) {
                if (!isComposing.getAndSet(true)) {
                    Timber.d("send composing event");

                    messenger.sendComposingEvent(participantTngId, true).subscribe();
                }
            } else {
                if (isComposing.getAndSet(false)) {
                    Timber.d("Send stop composing event");
                    messenger.sendComposingEvent(participantTngId, false).subscribe();


                }
            }
        }

        @Override
        public void onError(Throwable e) {
            e.printStackTrace();
        }
    };
    private PermissionHandler permissionHandler;
    /**
     * Main-looper handler that runs backUIThread after the chat history has been removed.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Supplies the localized labels and the dependency-update use case.
     */
    private BaseRepo baseRepo = BaseRepoFactory.getFactory().generate(BaseRepoFactory.AppRepoMode.NORMAL);
    private TypeEvent typeEvent;

    public RxChatPresenter(RxChatView baseFragmentView, ErrorCodeHandler errorCodeHandler,
                           IMFragmentArgument argument) {
        super(baseFragmentView, errorCodeHandler);
        this.view = baseFragmentView;
        // Must run before the genesis query below, because queryGenesisMessage reads
        // participantTngId.
        setIMFragmentArgument(argument);
        messenger = ServantManager.getManager().getServant(MsgServants.VERY_SIMPLE_MESSENGER);
        getGenesisMessageForThisConservation().subscribe(new StubSubscriber<IMMessage>() {
            @Override
            public void onNext(IMMessage imMessage) {
                genesisMessage = imMessage;
            }
        });

        // The presenter's activity must be a BaseActivity, or this cast throws ClassCastException.
        permissionHandler = ((BaseActivity) activity).getPermissionHandler();
        // Typing sends one composing event; 3 s without typing sends the stop event (an event
        // built from the last one's id, so typing is false).
        typeEventSubject.mergeWith(typeEventSubject.debounce(3, TimeUnit.SECONDS)
                .map(new Func1<TypeEvent, TypeEvent>() {
                    @Override
                    public TypeEvent call(TypeEvent event) {
                        return new TypeEvent(event.id);
                    }
                })).subscribe(typeEventSubscriber);
    }

    /**
     * A typing signal. The id is random unless one is passed in, and typing is false unless set.
     */
    public static class TypeEvent {
        /**
         * The field initializer runs before either constructor body, so TypeEvent(UUID) replaces
         * this random id.
         */
        UUID id = UUID.randomUUID();
        boolean typing;

        public TypeEvent(UUID uuid) {
            this.id = uuid;
        }

        public TypeEvent(boolean typing) {
            this.typing = typing;
        }

        @Override
        public String toString() {
            return "TypeEvent{" +
                    "uuid=" + id +
                    ", typing=" + typing +
                    '}';
        }
    }

    /**
     * Cancels any earlier subscription first so upload results are not delivered twice. init calls
     * it once the adapter is set, or after the history query fails.
     */
    public void setUpEventSubscription() {
        if (eventSubscription != null)
            eventSubscription.unsubscribe();
        eventSubscription = uploadHelper.subscribeScheduledTask(scheduledTaskSubscriber);
    }

    /**
     * Unsubscribing the previous poller keeps repeated calls from stacking timers.
     */
    public void setUpAndStartScheduledTasks() {
        if (scheduledTasksSubscription != null) scheduledTasksSubscription.unsubscribe();
        // Poll the participant's last seen time every 10 seconds
        scheduledTasksSubscription = Observable.interval(10, TimeUnit.SECONDS)
                .flatMap(new Func1<Long, Observable<UserLastSeen>>() {
                    @Override
                    public Observable<UserLastSeen> call(Long aLong) {
                        Timber.d("mSimpleMessenger.queryLastSeen(mTngId, true): %s", aLong);
                        return messenger.queryLastSeen(participantTngId, true);
                    }
                })
                .observeOn(mainThreadScheduler.getScheduler())
                .subscribe(new StubSubscriber<UserLastSeen>() {
                    @Override
                    public void onNext(UserLastSeen userLastSeen) {
                        view.setLastSeen(userLastSeen);
                    }
                });

    }

    /**
     * The field stays non-null after this; calling setUpAndStartScheduledTasks builds a new
     * poller.
     */
    public void stopScheduledTasks() {
        if (scheduledTasksSubscription != null) scheduledTasksSubscription.unsubscribe();
    }


    public String getParticipantTngId() {
        return fragmentArgument.getProfile().getTngNumber();
    }

    /**
     * Updates the argument and the cached id only; genesisMessage and any running subscriptions
     * are not refreshed here.
     */
    public void setIMFragmentArgument(IMFragmentArgument argument) {
        this.fragmentArgument = argument;
        participantTngId = argument.getProfile().getTngNumber();
        Timber.d("RxChatPresenter profile: %s", participantTngId);
    }


    public Observable<IMMessage> getGenesisMessageForThisConservation() {
        return messenger.queryGenesisMessage(participantTngId);
    }

    /**
     * Compares by ID, not by reference; returns false when either message is null.
     */
    public boolean isGenesisMessage(IMMessage message) {
        return message != null && genesisMessage != null && message.getID().equals(genesisMessage.
                getID());
    }


    @Override
    public Observable<IMMessage> getPreviousPage(String lastMessageId) {
        Timber.d("getPreviousPage lastMessageId: %s", lastMessageId);
        // Messages come back in the order the messenger emits them, at most pageSize of them.
        return messenger.queryMessageByLastMessageID(participantTngId, pageSize, true,
                lastMessageId);
    }

    @Override
    public Observable<IMMessage> getHeadPage(String headMessageId) {
        Timber.d("getHeadPage headMessageId: %s", headMessageId);
        // toList waits for the query to complete, Collections.reverse flips the list in place, and
        // flatMapIterable re-emits it item by item. Example: an emission of m3, m2, m1 reaches the
        // subscriber as m1, m2, m3.
        return messenger.queryMessageByLastMessageID(participantTngId, pageSize, false,
                headMessageId).toList()
                .flatMapIterable(new Func1<List<IMMessage>, Iterable<IMMessage>>() {
            @Override
            public Iterable<IMMessage> call(List<IMMessage> imMessages) {
                Collections.reverse(imMessages);
                return imMessages;
            }
        });
    }

    /**
     * Collects the whole conversation into one list and hands it to the adapter on the main
     * thread. doOnNext runs before the subscriber's onNext, and onError also starts the
     * upload-result subscription, so sending still works when the history query fails.
     */
    public void init() {
        messenger.queryMessages(participantTngId).map(new Func1<IMMessage, IMMessage>() {
            @Override
            public IMMessage call(IMMessage imMessage) {
                return imMessage;
            }
        }).toList()
                .observeOn(MainThreadScheduler.getInstance().getScheduler())
                .doOnNext(new Action1<List<IMMessage>>() {
                    @Override
                    public void call(List<IMMessage> imMessages) {
                        view.setAdapter(imMessages);
                        setUpEventSubscription();
                    }
                })
                .subscribe(new Subscriber<List<IMMessage>>() {
                    private List<IMMessage> oldMessages;

                    @Override
                    public void onCompleted() {
                        Timber.d("Queried Old Message");
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        setUpEventSubscription();

                    }

                    @Override
                    public void onNext(List<IMMessage> imMessages) {
                        Timber.d("tons of old message: %s", imMessages);


                        this.oldMessages = imMessages;
                    }
                });
    }

    /**
     * The result is only logged; a failure here leaves the messages unread without telling the
     * view.
     */
    public void markAllMessageAsRead() {
        messenger.markAllChatMessageAsRead(participantTngId).subscribe(new StubSubscriber<Boolean>() {
            @Override
            public void onNext(Boolean aBoolean) {
                Timber.d("MarkAll As read result: %s", aBoolean);
            }
        });
    }

    /**
     * Reads everything from the fragment argument. The title falls back to the participant's id
     * when the display name is empty, and the button and placeholder texts are looked up by key in
     * the argument's language.
     */
    public void fillAllDisplayInfo() {
        if (!TextUtils.isEmpty(fragmentArgument.getProfile().getProfilePic())) {
            view.setLogo(fragmentArgument.getProfile().getProfilePic());
        } else {
            view.setDefaultLogo();
        }
        view.setTitle(android.text.TextUtils.isEmpty(fragmentArgument.getDisplayName())? participantTngId : fragmentArgument.getDisplayName());


        view.setMembershipReprText(fragmentArgument.getProfile().getMembershipLevel());
        view.setNavigationIcon(R.drawable.nav_icon_back);
        view.setPhoneCallButtonIcon(R.drawable.nav_icon_call);
        view.setSendButtonText(baseRepo.getLanguageFromNativeJson(fragmentArgument.getLanguage(),
                "im_textfield_send"));
        view.setMessagePlaceHolder(baseRepo.getLanguageFromNativeJson(fragmentArgument.getLanguage(),
                "im_textfield_placeholder"));


    }

    /**
     * Each call restarts the 3 s debounce window set up in the constructor.
     */
    public void onTextIsTyped() {
        typeEventSubject.onNext(new TypeEvent(true));
    }

    /**
     * Only queues the send; UploadHelper performs it, and its result reaches
     * ScheduledTaskSubscriber.
     */
    public void sendMsg(String msg) {
        hideSoftKeyboard();
        uploadHelper.scheduleTask(new UploadHelper.SendTextMessageTaskForSingleUserTask(participantTngId, msg));
    }

    /**
     * The Android Uri is converted to the messenger's Uri type through its string form. The output
     * copy goes under the IM photo dir, in a folder named by the MD5 of the room id, then
     * "image/", then a tagged time-based .jpg name.
     */
    public void sendImage(Uri imageUri) {

        UploadHelper.SendImageTask SendImageTask = new UploadHelper.SendImageTask(participantTngId, com.domain.sinodynamic
                .tng.consumer.net.http.block.Uri.parse(imageUri.toString()),
                null);
        SendImageTask.setOutputFilePath(new File(PermanentStorage.getInstance().getIMPhotoDir(),
                Md5Util.md5Hex(messenger.getRoomID(participantTngId)) + "/image/" + SendImageTask.tagTheFileName(DateUtils.generateTimeFileName("jpg"))).getAbsolutePath());
        uploadHelper.scheduleTask(SendImageTask);
    }

    public void sendVideo(Uri videoUri) {

        // Same steps as sendImage, but the output goes under the IM video dir, in "video/" with an
        // .mp4 time-based name.
        UploadHelper.SendVideoTask videoTask = new UploadHelper.SendVideoTask(participantTngId,
                com.domain.sinodynamic.tng.consumer.net.http.block.Uri.parse(videoUri.toString()), null);

        videoTask.setOutputPath(new File(PermanentStorage.getInstance().getIMVideoDir(), Md5Util.md5Hex(messenger.getRoomID(participantTngId)) + "/video/" + videoTask.tagTheFileName(DateUtils.generateTimeFileName("mp4"))).getAbsolutePath());

        uploadHelper.scheduleTask(videoTask);
    }

    public void makeOnNetCall() {
        // Every outcome is only logged; the view gets no feedback from this call.
        messenger.makeOnNetCall(participantTngId).subscribe(new Subscriber<CallEvent>() {
            @Override
            public void onCompleted() {
                Timber.d("makeOnNetCall Completed");
            }

            @Override
            public void onError(Throwable e) {
                Timber.d("makeOnNetCall Error");
            }

            @Override
            public void onNext(CallEvent callEvent) {
                Timber.d("makeOnNetCall Success CallID:%s", callEvent.getIMCallSession().getCallID());
            }
        });
    }

    /**
     * Completion and error both post backUIThread, so the screen is left whether or not the
     * deletion succeeded.
     */
    public void removeAllHistory() {
        messenger.removeChatHistoryByTngId(participantTngId).subscribeOn(mainThreadScheduler.getScheduler())
                .subscribe(new Subscriber<Boolean>() {
                    @Override
                    public void onCompleted() {
                        mainHandler.post(new backUIThread());
                    }

                    @Override
                    public void onError(Throwable e) {
                        mainHandler.post(new backUIThread());
                    }

                    @Override
                    public void onNext(Boolean aBoolean) {

                    }
                });

    }

    /**
     * Opens the web page tied to a menu key, first updating any version dependencies the page
     * requires.
     */
    public void navigateToWeb(String menuKey, String params, String navigationAction,
                              int customTransitionAnimations,
                              int customTransitionAnimationsBack) {

        MenuControl menuControl = getMenuControl(menuKey);
        // Without a menu control for the key there is no page to open.
        if (menuControl == null) {
            return;
        }
        navigateWithDependencyCheck(menuKey, menuControl, params, navigationAction,
                customTransitionAnimations, customTransitionAnimationsBack);
    }

    /**
     * Returns null when the key is null, when the cached menu-control map has no entry for it, or
     * when the lookup throws.
     */
    private MenuControl getMenuControl(String menuKey) {
        MenuControl menuControl = null;
        try {
            menuControl = menuKey == null ?
                    null : cache.getObj(ObjKeys.KEY_MENU_CONTROL_MAP).get(menuKey);
        } catch (Exception e) {
            //ignore this exception

        }
        return menuControl;
    }

    private void navigateWithDependencyCheck(final String menuKey, final MenuControl menuControl,
                                             final String params, final String navigationAction,
                                             final int customTransitionAnimations,
                                             final int customTransitionAnimationsBack) {
        // When any version dependency is unmet, only the dependency keys eligible for a forced
        // update are sent to HandleMenuControlDependencies. The page opens from onCompleted, and
        // the status callbacks only log.
        boolean isAllDependencyMet = MenuControlHelper.isAllVersionDependenciesMet(menuControl, TNGVersionMgr
                .getMgr());
        if (!isAllDependencyMet) {
            Timber.d("!MenuControlHelper.isAllVersionDependenciesMet(menuControl, TNGVersionMgr" +
                    ".getMgr())");

            HandleMenuControlDependencies handleMenuControlDependencies = new
                    HandleMenuControlDependencies(baseRepo, jobExecutor, mainThreadScheduler);
            List<String> objArg1UseCase = MenuControlHelper.getListOfDependencyKeyEligiableForForceUpdate(menuControl,
                    TNGVersionMgr.getMgr());

            handleMenuControlDependencies.setObjArg1UseCase(objArg1UseCase)
                    .execute(new GoldenAPISessionSubscriber() {
                        @Override
                        public APIResultGenericListener<APIResultEntity> buildAPIGenericListener() {
                            return new DoNothingListener<APIResultEntity>() {
                                @Override
                                public void onStatusSuccess(APIResultEntity result) {
                                    super.onStatusSuccess(result);
                                    handleResult(result);
                                }

                                @Override
                                public void onStatusFail(APIResultEntity result) {
                                    super.onStatusFail(result);
                                    handleResult(result);
                                }

                                @Override
                                public void onConnectionFail(APIResultEntity result) {
                                    super.onConnectionFail(result);
                                    handleResult(result);
                                }

                                @Override
                                public void onException(Throwable t) {
                                    super.onException(t);
                                }

                                @Override
                                public void onCompleted() {
                                    startWebNavigation(menuControl.getIndexPath(), params,
                                            navigationAction, customTransitionAnimations,
                                            customTransitionAnimationsBack, menuKey);
                                }

                                // Logs version numbers only for the two download task keys, and
                                // only when the task reports success.
                                private void handleResult(APIResultEntity entity) {
                                    Timber.d("handleAPIResultEntity for HandleMenControlDependencies: %s", entity);

                                    if (entity != null) {
                                        if ("DOWNLOAD_FILE_UPDATE_VERSION".equals(entity.getTaskKey())
                                                || "DOWNLOAD_UNZIP_UPDATE_VERSION".equals(entity
                                                .getTaskKey())
                                                ) {
                                            if (entity.isProcessSuccess()) {
                                                VersionMgr mgr = TNGVersionMgr.getMgr();
                                                String tag = entity.getTag();
                                                Timber.d("VersionKey: %s current Version: %s " +
                                                                "latestVersion: %s minVersion: %s",
                                                        tag, mgr.getCurVersion(tag),
                                                        mgr.getLatestVersion(tag), mgr
                                                                .getMinVersion(tag));
                                            }
                                        }
                                    }


                                }
                            };
                        }
                    });
        } else {
            Timber.d("All Dependencies are satisfied for this menuControl: %s", menuControl);
            startWebNavigation(menuControl.getIndexPath(), params, navigationAction,
                    customTransitionAnimations, customTransitionAnimationsBack, menuKey);
        }
    }


    /**
     * Builds the page URL. An indexPath starting with "http" is used as it is; any other path is
     * resolved under the cache root. For example, "menu/index.html" becomes the cache root folder
     * + "/menu/index.html".
     */
    private void startWebNavigation(String indexPath, String params, String navigationAction,
                                    int customTransitionAnimations, int customTransitionAnimationsBack,
                                    String menuKey) {
        try {

            ConciseNavigator navigator = fragmentView.getNavigator();
            Bundle arg = new Bundle();
            String url;


            if (indexPath.startsWith("http")) {

                url = indexPath;
            } else {
                File localFile = new File(cache.getRootFolder(), indexPath);
                url = localFile.getAbsolutePath();
            }

            if (!TextUtils.isEmpty(params)) {
                Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
                // Parse the params as a query string to copy each parameter onto the url
                Uri paramsUri = Uri.parse("xx?" + params);
                Set<String> queryParameterNames = paramsUri.getQueryParameterNames();
                // The name set holds each name once and getQueryParameter returns the first value.
                // Example: params "a=1&b=2" appends a=1 and b=2, while "a=1&a=2" appends only a=1.
                for (String queryParName : queryParameterNames) {
                    uriBuilder.appendQueryParameter(queryParName, paramsUri.getQueryParameter
                            (queryParName));
                }
                url = uriBuilder.build().toString();
            }
            arg.putString("KEY_URL_TO_BE_LOADED", url);
            arg.putInt("KEY_CUSTOM_TRANSITION_ANIMATION", customTransitionAnimations);
            arg.putInt("KEY_CUSTOM_TRANSITION_ANIMATION_BACK", customTransitionAnimationsBack);
            arg.putString("KEY_CUSTOM_MENU_KEY", menuKey);
            // The bridge request code "1" set here is the one backUIThread checks when it answers
            // the page.
            navigator.toVersatile(new NavigationCommands(new NavigationControl()
                    .setAction(navigationAction)
                    .setFragmentArgument(arg).
                            setDoRequestForAnswer(true).setAnswerPullableReceiver(fragmentView).setBridgeRequest(new
                            BridgeRequest("1")))
            );
        } catch (Exception e) {
            // Any failure while building or navigating is only printed, so the page simply does
            // not open.
            e.printStackTrace();
        }
    }

    /**
     * Maps the selection to one runtime permission: both camera options need CAMERA, CALL and
     * RECORD need RECORD_AUDIO, and GALLERY needs READ_EXTERNAL_STORAGE.
     */
    public void onAttachmentClick(final AttachmentSelection selection) {
        String permissionName = "";
        switch (selection) {
            case CALL:
                permissionName = "android.permission.RECORD_AUDIO";
                break;
            case GALLERY:
                permissionName = "android.permission.READ_EXTERNAL_STORAGE";
                break;
            case TAKE_IMAGE:
                permissionName = "android.permission.CAMERA";
                break;
            case TAKE_VIDEO:
                permissionName = "android.permission.CAMERA";
                break;
            case RECORD:
                permissionName = "android.permission.RECORD_AUDIO";
                break;
            default:
                break;
        }

        // When the permission is already granted the action runs at once; otherwise it runs only
        // if every requested permission is granted, and a denial does nothing.
        if (TNGPermissionMgr.isPermissionGranted(permissionName)) {
            handleAttachment(selection);
        } else {


            permissionHandler.requestPermissions(new String[]{permissionName}, new
                    PermissionResultListener() {
                        @Override
                        public void onRequestPermissionsResult(@NonNull String[] permissions, @NonNull int[] grantResults) {
                            if (TNGPermissionMgr.isAllGranted(grantResults)) {
                                handleAttachment(selection);
                            }
                        }
                    });

        }
    }

    /**
     * Runs the action for a selection after its permission has been granted.
     */
    private void handleAttachment(AttachmentSelection selection) {
        switch (selection) {
            case CALL:
                makeOnNetCall();
                break;
            case GALLERY:
                onClickSelectImageFromGallery();
                break;
            case TAKE_IMAGE:
                onClickCamera(MediaStore.ACTION_IMAGE_CAPTURE, ".jpg");
                break;
            case TAKE_VIDEO:
                onClickCamera(MediaStore.ACTION_VIDEO_CAPTURE, ".mp4");
                break;
            case RECORD:
                showRecordAudioFragment();
                break;
            default:
                break;
        }
    }

    public void onClickSelectImageFromGallery() {

        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);


        photoPickerIntent.setType("image/*, video/*");


        // The listener is registered before the picker starts so it is in place for the result. It
        // claims galleryRequestCode even when the user cancels.
        fragmentView.registerActivityResultListener(new ActivityResultListener() {
            @Override
            public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                if (requestCode == galleryRequestCode) {
                    if (resultCode == Activity.RESULT_OK) {
                        Uri uri = data.getData();
                        Timber.d("dataUri: %s", uri);

                        if (uri != null) {
                            String mimeType = fragmentView.context().
                                    getContentResolver().getType(uri);
                            Timber.d("mimeType: %s", mimeType);
                            // The picked item is resolved to a file path and sent as a video or an
                            // image according to its content-resolver MIME type; any other type,
                            // or a null type, is ignored.
                            if (mimeType != null && mimeType.toLowerCase().contains("video")) {
                                File videoFile = new File(Tools.getRealPathFromUri(view
                                        .context(), uri));
                                sendVideo(Uri.fromFile(videoFile));
                            } else if (mimeType != null && mimeType.toLowerCase().contains("image")) {
                                File imageFile = new File(Tools.getRealPathFromUri(view
                                        .context(), uri));
                                sendImage(Uri.fromFile(imageFile));
                            }

                        }
                    }
                    return true;
                }
                return false;
            }

            @Override
            public boolean removeOnDoneSomething() {
                return true;
            }
        });

        fragmentView.startActivityForResult(photoPickerIntent, galleryRequestCode);
    }

    /**
     * Creates a temp file in the IM cache dir, named from the MD5 of the room id plus the
     * extension, for the camera app to write into. If the file cannot be created the camera never
     * starts.
     */
    public void onClickCamera(String captureType, String fileExtension) {
        final Intent intent = new Intent(captureType);
        File file = null;
        try {
            file = File.createTempFile(Md5Util.md5Hex(messenger.getRoomID(participantTngId)),
                    fileExtension, PermanentStorage.getInstance().getIMCacheDir());
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        final Uri fileUri = Uri.fromFile(file);


        // From API 24 on, file uris can't be shared with other apps, so a content uri is passed
        if (Build.VERSION.SDK_INT < 24) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        } else {
            // The authority must match a FileProvider declared as package name + ".fileprovider".
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity,
                    activity.getPackageName() + ".fileprovider", file));
        }
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        fragmentView.startActivityForResult(intent, cameraRequestCode);


        fragmentView.registerActivityResultListener(new ActivityResultListener() {
            @Override
            public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                Timber.d("onActivityResult: %s :%s", requestCode, resultCode, data);
                if (requestCode == cameraRequestCode) {
                    if (resultCode == Activity.RESULT_OK) {
                        // The capture app writes to the EXTRA_OUTPUT file, so the result is read
                        // from the captured fileUri rather than from the returned intent.
                        Uri uri = fileUri;
                        Timber.d("dataUri: %s", uri);
                        if (uri != null) {
                            // The type comes from the file extension chosen in handleAttachment.
                            // For example, ".jpg" maps to image/jpeg and goes to sendImage, and
                            // ".mp4" maps to video/mp4 and goes to sendVideo.
                            String mimeType = getMimeType(uri.getPath());
                            Timber.d("mimeType: %s", mimeType);
                            if (mimeType.toLowerCase().contains("video")) {
                                sendVideo(uri);
                            } else if (mimeType.toLowerCase().contains("image")) {
                                sendImage(uri);
                            }
                        }
                    }
                    return true;
                }
                return false;
            }

            @Override
            public boolean removeOnDoneSomething() {
                return true;
            }
        });
    }

    /**
     * Puts the record fragment into the container below the typing area and adds it to the back
     * stack under recordAudioBackStackName, so a back press removes it.
     */
    void showRecordAudioFragment() {

        hideSoftKeyboard();
        FragmentTransaction fragmentTransaction = fragmentView.getChildFragmentManager().
                beginTransaction();

        Fragment recordAudioFragment = RecordAudioFragment.newInstance(participantTngId, fragmentArgument.getLanguage());
        fragmentTransaction.replace(R.id.belowTypingAreaContainer, recordAudioFragment);
        fragmentTransaction.addToBackStack(recordAudioBackStackName);
        // commitAllowingStateLoss lets the commit happen even after state has been saved, but this
        // change can then be lost when the state is restored.
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Scans the child back stack from the bottom and stops at the first entry whose name matches.
     */
    private boolean hasBackStackEntry(String recordAudioBackStack) {
        boolean hasName = false;
        FragmentManager childFragmentManager = fragmentView.getChildFragmentManager();
        for (int i = 0; i < childFragmentManager.getBackStackEntryCount(); i++) {
            FragmentManager.BackStackEntry backStackEntryAt = childFragmentManager.getBackStackEntryAt(i);
            Timber.d("backStackName: %s", backStackEntryAt.getName());
            if (recordAudioBackStack.equals(backStackEntryAt.getName())) {
                hasName = true;
                break;
            }
        }
        return hasName;
    }

    public void hideSoftKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Without a focused view there is no window token to hide the keyboard from, so nothing is
        // done.
        if (activity.getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus
                    ().getWindowToken(), 0);
        }

    }

    /**
     * The fragment's own back handling is used to pop the record fragment, but only when its entry
     * is on the back stack.
     */
    public void hideAudioRecording() {
        if (hasBackStackEntry(recordAudioBackStackName)) {
            ((BaseFragment) fragmentView).onBackPressed();
        }
    }


    /**
     * Subscriber for upload results. Every callback only logs, so send failures do not reach the
     * view from here.
     */
    private class ScheduledTaskSubscriber extends Subscriber<UploadHelper.UploadResult> {


        @Override
        public void onCompleted() {

            Timber.e("WTF don't complete this freaking ScheduledTaskSubscriber");

        }

        @Override
        public void onError(Throwable e) {
            Timber.d("onError throwable: %s", e.toString());

        }

        @Override
        public void onNext(UploadHelper.UploadResult uploadResult) {
            Timber.d("UploadResult: %s", uploadResult);
        }
    }

    /**
     * This method returns the Mime type of the file depending on its extension.
     *
     * @param file
     * @return returns Mime type of the file as a string, or null if there is no extension.
     */
    public static String getMimeType(String file) {
        // Takes the extension from a URL-style string. Example: "/cache/abc.jpg" gives "jpg",
        // which maps to "image/jpeg"; an unknown extension maps to null.
        String extension = MimeTypeMap.getFileExtensionFromUrl(file);
        if (extension != null) {
            MimeTypeMap myMime = MimeTypeMap.getSingleton();
            return myMime.getMimeTypeFromExtension(extension);
        } else {
            return null;
        }
    }

    /**
     * Runs after the history has been removed. If the stored answerable came from the web request
     * "1", it answers RESULT_OK with "deleteFriend" as the back params, then leaves the screen
     * through the activity's own back press.
     */
    class backUIThread implements Runnable {
        @Override
        public void run() {
            Answerable answerable = fragmentView.
                    getStoredAnswerable();
            if (null != answerable) {
                if ("1".equals(answerable
                        .getRequest().getRequestCode())) {
                    Intent intent = new Intent();
                    intent.putExtra("KEY_NATIVE_ON_BACK_PARAMS", "deleteFriend");
                    answerable.answerRequest(new BridgeAnswer("RESULT_OK")
                            .setData(intent));
                }
            }
            ((BackPressHandler) activity).superOnBackPressed();

        }
    }

    /**
     * Each value maps to a permission in onAttachmentClick and to an action in handleAttachment.
     */
    public enum AttachmentSelection {
        CALL, GALLERY, TAKE_IMAGE, TAKE_VIDEO, RECORD
    }

}
