/*
 * Wraps the M800 messaging SDK as one app-wide messenger that turns app user IDs into chat JIDs
 * and turns SDK calls into RxJava observables. `init()` must run first: it runs `SetupM800`,
 * stores the returned `M800SDK` in `m800SDK`, and registers this object as a connection listener.
 * It also starts the shared message and call event streams. Most other methods read `m800SDK`
 * directly and depend on that order. User-facing calls build a JID with `getIDByTngID`, find or
 * create a single-user room through `getOrCreateChatRoom`, then pass the room ID to `M800Repo` or
 * a use case. Downloads are shared per message ID in `downloadSubjects`, and send progress is
 * republished on `fileTransferSubject` under a caller-given tag.
 */
package com.ellanix.tng.base.m800;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.data.ellanix.tng.consumer.cache.PermanentStorage;
import com.data.ellanix.tng.consumer.executor.BackgroundThreadScheduler;
import com.data.ellanix.tng.consumer.executor.JobExecutorFactory;
import com.data.ellanix.tng.consumer.executor.MainThreadScheduler;
import com.data.ellanix.tng.consumer.listener.PrintAPIResultGenericListener;
import com.data.ellanix.tng.consumer.source.DeprecatedGCMSource;
import com.data.ellanix.tng.consumer.source.M800Factory;
import com.data.ellanix.tng.consumer.source.M800Source;
import com.data.ellanix.tng.consumer.subscriber.GoldenAPISessionSubscriber;
import com.data.ellanix.tng.consumer.util.RefSingleton;
import com.domain.sinodynamic.tng.consumer.exception.NotFoundException;
import com.domain.sinodynamic.tng.consumer.executor.PostExecutionThread;
import com.domain.sinodynamic.tng.consumer.executor.ThreadExecutor;
import com.domain.sinodynamic.tng.consumer.function.Action03;
import com.domain.sinodynamic.tng.consumer.function.Function02;
import com.domain.sinodynamic.tng.consumer.interactor.EasyInteractor02;
import com.domain.sinodynamic.tng.consumer.interactor.StubSubscriber;
import com.domain.sinodynamic.tng.consumer.interactor.listener.APIResultGenericListener;
import com.domain.sinodynamic.tng.consumer.interactor.m800.ConnectM800;
import com.domain.sinodynamic.tng.consumer.interactor.m800.DeactivateUser;
import com.domain.sinodynamic.tng.consumer.interactor.m800.DisconnectM800;
import com.domain.sinodynamic.tng.consumer.interactor.m800.ListenM800Call;
import com.domain.sinodynamic.tng.consumer.interactor.m800.ListenM800Message;
import com.domain.sinodynamic.tng.consumer.interactor.m800.M800ConnectUpdatePushTokenFlow;
import com.domain.sinodynamic.tng.consumer.interactor.m800.QueryIMMessage;
import com.domain.sinodynamic.tng.consumer.interactor.m800.SendAudioToM800Flow;
import com.domain.sinodynamic.tng.consumer.interactor.m800.SendImageUriToM800Flow;
import com.domain.sinodynamic.tng.consumer.interactor.m800.SendVideoUriToM800Flow;
import com.domain.sinodynamic.tng.consumer.interactor.m800.SetupM800;
import com.domain.sinodynamic.tng.consumer.interactor.m800.SignUpM800;
import com.domain.sinodynamic.tng.consumer.interfacee.ResultListener;
import com.domain.sinodynamic.tng.consumer.interfacee.m800.IBaseNotificationPayload;
import com.domain.sinodynamic.tng.consumer.interfacee.m800.M800ErrorWrapper;
import com.domain.sinodynamic.tng.consumer.interfacee.m800.NotificationPayloadStore;
import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;
import com.domain.sinodynamic.tng.consumer.model.im.IMMediaMessage;
import com.domain.sinodynamic.tng.consumer.model.im.IMMessage;
import com.domain.sinodynamic.tng.consumer.model.im.chatroom.IMChatRoom;
import com.domain.sinodynamic.tng.consumer.model.im.chatroom.IMSingleUserChatRoomParticipant;
import com.domain.sinodynamic.tng.consumer.model.im.event.CallEvent;
import com.domain.sinodynamic.tng.consumer.model.im.event.ChatMessageEvent;
import com.domain.sinodynamic.tng.consumer.model.im.file.transfer.FileTransferStatus;
import com.domain.sinodynamic.tng.consumer.model.m800.ChatStateChangeEvent;
import com.domain.sinodynamic.tng.consumer.model.m800.M800ManagementCallbackResponse;
import com.domain.sinodynamic.tng.consumer.model.m800.MessengerConfigurations;
import com.domain.sinodynamic.tng.consumer.model.m800.UserLastSeen;
import com.domain.sinodynamic.tng.consumer.net.http.block.DownloadProgress;
import com.domain.sinodynamic.tng.consumer.provider.BaseProvider;
import com.domain.sinodynamic.tng.consumer.provider.ObjectProducer;
import com.domain.sinodynamic.tng.consumer.repository.M800Repo;
import com.domain.sinodynamic.tng.consumer.servant.Servant;
import com.domain.sinodynamic.tng.consumer.servant.ServantMeta;
import com.domain.sinodynamic.tng.consumer.util.Md5Util;
import com.m800.msme.api.M800CallNotification;
import com.m800.sdk.IM800Management;
import com.m800.sdk.M800Error;
import com.m800.sdk.M800SDK;
import com.m800.sdk.chat.M800ChatRoomError;
import com.m800.sdk.chat.suc.IM800SingleUserChatRoom;
import com.m800.sdk.chat.suc.IM800SingleUserChatRoomManager;
import com.elvavo.chat.message.IM800Message;
import com.elvavo.filetransfer.M800MessageFileManager;
import com.elvavo.filetransfer.M800MessageFileTransferFilter;
import com.elvavo.filetransfer.M800MessageFileTransferListener;
import com.ellanix.tng.base.m800.very.simple.VerySimpleMessenger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rx.Emitter;
import rx.Observable;
import rx.Scheduler;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.observables.ConnectableObservable;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

import timber.log.Timber;

/**
 * Implements the connection listener itself, so `init` can register `this` and receive
 * `onConnectedToM800` and `onDisconnectedFromM800` callbacks.
 */
public class MessengerManagerImpl implements
		NotificationPayloadStore, Servant, IM800Management.M800ManagementConnectionListener, MessengerManager, VerySimpleMessenger
{
	/**
	 * Stays null until `startMessageListening` builds and connects it; after that, every
	 * subscriber shares this one upstream instead of opening its own listener.
	 */
	private ConnectableObservable< ? extends ChatMessageEvent> chatMessageEvents;
	/**
	 * Built lazily by `startCallListening`, the same way as `chatMessageEvents`, and then shared
	 * by every call-event subscriber.
	 */
	private ConnectableObservable< ? extends CallEvent> callEvents;

	private PermanentStorage permanentStorage = PermanentStorage.getInstance();

	/**
	 * Worker pool that use cases run on; `getOrCreateChatRoom` also wraps it in an Rx scheduler
	 * with `Schedulers.from`.
	 */
	private ThreadExecutor jobExecutor = JobExecutorFactory.getFactory().generate(JobExecutorFactory.JobExecutorMode.NORMAL);

	private PostExecutionThread backgroundThread = BackgroundThreadScheduler.getInstance();

	private PostExecutionThread mainThread = MainThreadScheduler.getInstance();

    /**
     * The three schedulers are read once, when the singleton is constructed, and reused by
     * operators such as `sendComposingEvent`.
     */
    private Scheduler jobScheduler = jobExecutor.getScheduler();
    private Scheduler backgroundScheduler = backgroundThread.getScheduler();
    private Scheduler mainScheduler = mainThread.getScheduler();

    /**
     * Repository passed to nearly every use case built here, and also queried directly for message
     * counts, history and chat state.
     */
    private M800Repo m800Repo = M800Factory.getFactory().generate("");

	/**
	 * Captures the text between the first `_c` and the following `@`. For example, `+P_c60123@K`
	 * yields `60123`, which undoes what `getIDByTngID` builds for the ID `60123`.
	 */
	private Pattern jidPattern = Pattern.compile(".*?_c(.*?)@.*?");

	/**
	 * Hot stream of upload statuses from `sendImage`, `sendVideo` and `sendAudio`, each tagged
	 * with the caller's tag. Subscribers only see statuses emitted after they subscribe.
	 */
	private PublishSubject<FileTransferStatus> fileTransferSubject = PublishSubject.create();
	/**
	 * Maps a message ID to its in-flight download subject, so repeated download requests for one
	 * message share a single transfer. An entry is removed when its transfer finishes or fails.
	 */
	private ConcurrentHashMap<String, PublishSubject<DownloadProgress>> downloadSubjects = new ConcurrentHashMap<>();

	private static final boolean enabled = true;

	/**
	 * 需要缓存的通知消息,一般用于返回当前message 页面刷新时使用
	 * 注意用完置 null;
	 */
	private volatile IBaseNotificationPayload notificationPayloadForReference;

	/**
	 * 系统手机状态栏通知触发的通知,一般用于系统状态栏通知触发后跳转到消息页面使用
	 * 注意用完置 null;
	 */
	private volatile IBaseNotificationPayload notificationPayloadTriggered;

	/**
	 * Holds the application context rather than an activity context, because this object lives as
	 * long as the process.
	 */
	private Context context = RefSingleton.getInstance().getContext().getApplicationContext();

	/**
	 * Matches every character except ASCII digits; the phone-number helpers use it to strip them.
	 */
	private static final String nonDigitRegex = "[^0-9]";

	/**
	 * Null until `init` succeeds. `hasConnected` and `hasSignUp` check for null, but most other
	 * methods dereference it directly and need `init` to have completed.
	 */
	private M800SDK m800SDK;

	/**
	 * Private, so the only instance is the one created in `MessengerManagerImplHolder`.
	 */
	private MessengerManagerImpl()
	{
	}

	/**
	 * The null check makes repeated calls start listening only once. `connect()` starts the
	 * upstream at once rather than waiting for the first subscriber.
	 */
	private void startMessageListening()
	{
		if (chatMessageEvents == null)
		{
			chatMessageEvents = new ListenM800Message(m800Repo, jobExecutor, mainThread).buildConnectableUseCaseObservable();
			chatMessageEvents.connect();
		}
	}

	/**
	 * Same lazy, once-only pattern as `startMessageListening`, applied to call events.
	 */
	private void startCallListening()
	{
		if (callEvents == null)
		{
			callEvents = new ListenM800Call(m800Repo, jobExecutor, mainThread).buildConnectableUseCaseObservable();
			callEvents.connect();
		}
	}

	@Override
	public Observable<DownloadProgress> downloadIMMedia(final IMMediaMessage msg)
	{
		// Narrows the media size from long to int and downloads into the per-container directory
		// from `getConstantDownloadPath`.
		return downloadMedia(msg.getID(), msg.getMediaFileURL(), getConstantDownloadPath(msg), (int) msg.getMediaFileSize());
	}

	@Override
	public String getConstantDownloadPath(IMMessage msg)
	{
		File imCatchallDir = permanentStorage.getIMCatchallDir();
		if (msg.getContentType().equals(IMMessage.ContentType.Image))
		{
			imCatchallDir = permanentStorage.getIMPhotoDir();
		}
		else if (msg.getContentType().equals(IMMessage.ContentType.Video))
		{
			imCatchallDir = permanentStorage.getIMVideoDir();
		}
		else if (msg.getContentType().equals(IMMessage.ContentType.Audio))
		{
			imCatchallDir = permanentStorage.getIMAudioDir();
		}
		return new File(imCatchallDir, Md5Util.md5Hex(msg.getContainerID())).getAbsolutePath();
	}

	@Override
	public boolean localFileExist(IMMessage msg)
	{
		// Asks the SDK's file manager for the message's local file; a null result counts as not
		// existing.
		File file = M800MessageFileManager.getInstance().getLocalFile(msg.getID());
		return file != null ? file.exists() : false;
	}

	@Override
	public String getConstantDownloadUri(IMMessage msg)
	{

		File file = M800MessageFileManager.getInstance().getLocalFile(msg.getID());

		// Returns null when there is no local file. Audio gets a bare filesystem path, while other
		// types get the full `file:` URI string.
		return file != null ? (msg.getContentType().equals(IMMessage.ContentType.Audio) ? Uri.fromFile(file).getPath() : Uri.fromFile(file).toString()) : null;
	}

	public static String generateFileNameByMsg(IMMessage msg)
	{
		// Joins the message ID and the string form of its content type with an underscore, for
		// example `m1` and `Image` give `m1_Image`.
		return msg.getID() + "_" + msg.getContentType();
	}

	/**
	 * A second request for a message already downloading returns the existing subject without
	 * starting a new transfer. Otherwise the output path is created as a directory, set as the SDK
	 * download directory, and a listener filtered to this message ID ends the subject. The
	 * progress callbacks emit nothing, so subscribers see only completion or an error.
	 */
	private Observable<DownloadProgress> downloadMedia(final String messageId, final String url, final String outputPath, int size)
	{
		Timber.d("---------------downloadIMMedia outputPath: %s", outputPath);
		PublishSubject<DownloadProgress> subject = downloadSubjects.get(messageId);
		if (subject == null)
		{
			subject = PublishSubject.create();
			downloadSubjects.put(messageId, subject);
			M800MessageFileManager fileManager = M800MessageFileManager.getInstance();
			File file = new File(outputPath);
			if (!file.exists())
			{
				// The output path is treated as a directory: it must exist before it is handed to
				// `setDownloadDirectory`.
				file.mkdirs();
			}
			fileManager.setDownloadDirectory(file);
			fileManager.downloadFile(messageId);

			// Only the message ID is set in the filter, so this listener receives events for this
			// one message and any room.
			M800MessageFileTransferFilter filter = new M800MessageFileTransferFilter(null, messageId, null);
			final PublishSubject<DownloadProgress> subjectRef = subject;
			fileManager.addFileTransferListener(new M800MessageFileTransferListener()
			{
				@Override
				public void transferStarted(String roomId, String messageId, String fileName, long fileSize, IM800Message.MessageDirection direction)
				{
				}

				@Override
				public void transferred(String roomId, String messageId, long progress, long totalSize, IM800Message.MessageDirection direction)
				{
				}

				@Override
				public void transferFinished(String roomId, String messageId, int resultCode, String filePath, String downloadUrl, IM800Message.MessageDirection direction)
				{
					// The two-argument `remove` deletes the map entry only if it still points at
					// this subject, so it cannot drop a newer subject stored under the same ID.
					downloadSubjects.remove(messageId, subjectRef);
					// `PublishSubject` replays its terminal event, so a caller who subscribes
					// after the transfer has already ended still gets `onCompleted`.
					subjectRef.onCompleted();
					Timber.d("---------------downloadIMMedia outputPath finish: %s", fileManager.getLocalFile(messageId).getPath());
				}

				@Override
				public void transferFailed(String roomId, String messageId, int resultCode, String filePath, IM800Message.MessageDirection direction)
				{
					downloadSubjects.remove(messageId, subjectRef);
					// Failure removes the map entry first, so a later request for the same message
					// starts a fresh download instead of reusing the failed subject.
					subjectRef.onError(new Exception("Media download failed, resultCode: " + resultCode));
				}
			}, filter);
		}
		return subject;
	}

	@Override
	public IBaseNotificationPayload getNotificationPayloadForReference()
	{
		return notificationPayloadForReference;
	}

	/**
	 * The payload fields are volatile so a payload set on one thread is visible to readers on
	 * another. The setters return `this` so calls can be chained.
	 */
	@Override
	public MessengerManagerImpl setNotificationPayloadForReference(IBaseNotificationPayload baseNotificationPayloadForReference)
	{
		notificationPayloadForReference = baseNotificationPayloadForReference;
		return this;
	}

	@Override
	public IBaseNotificationPayload getNotificationPayloadTriggered()
	{
		return notificationPayloadTriggered;
	}

	@Override
	public MessengerManagerImpl setNotificationPayloadTriggered(IBaseNotificationPayload notificationPayloadTriggeredBySystem)
	{
		notificationPayloadTriggered = notificationPayloadTriggeredBySystem;
		return this;
	}

	@Override
	public NotificationPayloadStore removeAllPayloadTriggered()
	{
		// Clears the stored triggered payload so it is not handled a second time; the field
		// comment asks callers to clear it after use.
		notificationPayloadTriggered = null;
		return this;
	}

	@Override
	public NotificationPayloadStore removeAllPayloadForReference()
	{
		notificationPayloadForReference = null;
		return this;
	}

	//	### Messenger

	@Override
	@Deprecated
	public boolean init(ResultListener<Void> listener, String defaultUserName, String defaultDisplayName)
	{
		// Always throws; the observable `init()` further down is the working setup path.
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean hasInited()
	{
		// Reads the repository's setup flag, not `m800SDK`. It can therefore be true while
		// `m800SDK` is still null in this instance.
		return m800Repo.hasSetUpM800().booleanValue();
	}

	public boolean hasInitiated()
	{
		return m800Repo.hasSetUpM800().booleanValue();
	}

	@Override
	public boolean hasConnected()
	{
		// Null-safe: returns false before `init` has stored the SDK.
		return m800SDK != null && m800SDK.getManagement().isConnected();
	}

	@Override
	public void addM800ConnectionDelegate(IM800Management.M800ManagementConnectionListener delegate)
	{
		// Dereferences `m800SDK`, so it only works after `init` has stored the SDK; `init` calls
		// it right after assigning the field.
		m800SDK.getManagement().addConnectionListener(delegate);
	}

	private void logNotInitiated()
	{
		Timber.w("M800 has not initiated");
	}

	private void logNotConnected()
	{
		Timber.w("M800 not connected");
	}

	private Observable<IM800SingleUserChatRoom> getOrCreateChatRoom(final String jid)
	{
			// The lookup is lazy and runs again on every subscription. An existing room is emitted
			// at once. Otherwise the room is created asynchronously and then fetched by the
			// returned room ID. A creation error becomes a `NotFoundException`. `BUFFER` keeps the
			// single room if the subscriber is not ready for it yet.
			return Observable.fromEmitter(new Action1<Emitter<IM800SingleUserChatRoom>>()
			{
				@Override
				public void call(Emitter<IM800SingleUserChatRoom> im800SingleUserChatRoomEmitter)
				{
					final IM800SingleUserChatRoomManager roomManager = m800SDK.getSingleUserChatRoomManager();

					final IM800SingleUserChatRoom chatRoomByJID = roomManager.getChatRoomByJID(jid);
					if (chatRoomByJID != null)
					{
						im800SingleUserChatRoomEmitter.onNext(chatRoomByJID);
						im800SingleUserChatRoomEmitter.onCompleted();
					}
					else
					{
						roomManager.createChatRoom(jid, new IM800SingleUserChatRoomManager.CreateSingleUserChatRoomCallback()
						{
							@Override
							public void complete(String roomID, String jid)
							{
								im800SingleUserChatRoomEmitter.onNext(roomManager.getChatRoomById(roomID));
								im800SingleUserChatRoomEmitter.onCompleted();
							}

							@Override
							public void error(String jid, M800ChatRoomError m800ChatRoomError, String message)
							{
								im800SingleUserChatRoomEmitter.onError(new NotFoundException(String.format("Cannot create chat room as: %s", m800ChatRoomError.getDescription())));
							}
						});
					}
				}
			}, Emitter.BackpressureMode.BUFFER).subscribeOn(Schedulers.from(jobExecutor));
	}

	@Override
	public String getRoomID(String tngID)
	{
		// Only looks the room up and never creates one; returns an empty string when no room
		// exists for the ID.
		IM800SingleUserChatRoom chatRoomByJID = m800SDK.getSingleUserChatRoomManager().getChatRoomByJID(getIDByTngID(tngID));
		return chatRoomByJID != null ? chatRoomByJID.getRoomID() : "";
	}

	public Observable<Boolean> sendMessageThroughIM(String jid, final String strMessage)
	{
		// A missing setup or connection is reported as a single `false` value rather than an
		// error, so callers only need to handle one kind of result.
		if (!hasInitiated())
		{
			logNotInitiated();
			return Observable.just(Boolean.FALSE);
		}

		if (!hasConnected())
		{
			logNotConnected();
			return Observable.just(Boolean.FALSE);
		}

		// Finds or creates the room on the job executor and sends the text on the background
		// scheduler. The result is true only when the SDK returns `NO_ERROR`, and it is delivered
		// on the main thread.
		return getOrCreateChatRoom(jid).subscribeOn(Schedulers.from(jobExecutor)).observeOn(backgroundThread.getScheduler()).map(new Func1<IM800SingleUserChatRoom, Boolean>()
		{
			@Override
			public Boolean call(IM800SingleUserChatRoom im800SingleUserChatRoom)
			{
				return m800SDK.getChatMessageManager().sendTextMessage(im800SingleUserChatRoom.getRoomID(), strMessage, null) == M800ChatRoomError.NO_ERROR;
			}
		}).observeOn(mainThread.getScheduler());
	}

	@Override
	public String getSingleUserRoomIDByRecipient(String jid)
	{
		IM800SingleUserChatRoom chatRoomByJID = m800SDK.getSingleUserChatRoomManager().getChatRoomByJID(jid);
		return chatRoomByJID == null ? "" : chatRoomByJID.getRoomID();
	}

	private String buildJid(String userId)
	{
		// Formats `+prefix_user@carrier`, for example prefix P, user `c60123` and carrier K give
		// `+P_c60123@K`. Returns an empty string while disconnected, so every ID-based lookup gets
		// an empty JID then.
		return hasConnected() ? String.format("+%s_%s@%s", m800SDK.getPrefixOfJid(), userId, m800SDK.getCarrier()) : "";
	}

	@Override
	public void setM800LogLevel(int level)
	{
		M800SDK.setLogLevel(level);
	}

	@Override
	public void updatePushToken()
	{
		// Throws `IllegalStateException` if setup has not run, and `IllegalArgumentException` if
		// the SDK is not connected, before asking the push source to update the token.
		checkInitiated();
		checkConnected();
		DeprecatedGCMSource.getInstance().updatePushToken();
	}

	@Override
	public boolean shouldUpdatePushToken()
	{
		return DeprecatedGCMSource.getInstance().shouldUpdatePushToken();
	}

	private SignUpM800 createSignUpUseCase(String userName,String countryCode,boolean isPhone)
	{
		// Argument 1 is the user name, argument 2 the country code, and object argument 1 the
		// phone-number flag.
		return (SignUpM800) new SignUpM800(m800Repo, jobExecutor, mainThread)
                .setArg1(userName)
                .setArg2(countryCode).setObjArg1(isPhone);
	}

	@Override
	public void disconnectForM800Observable(final ResultListener<Void> resultListener)
	{
		// Reduces the disconnect result to a boolean: `true` on completion, `false` on an
		// exception. The listener always receives null data.
		new DisconnectM800(m800Repo,jobExecutor,mainThread)
				.execute(new GoldenAPISessionSubscriber(){
					@Override public APIResultGenericListener<APIResultEntity> buildAPIGenericListener(){
						return new PrintAPIResultGenericListener<APIResultEntity>(){
							@Override public void onException(Throwable throwable){
								super.onException(throwable);
                                resultListener.onResult(false, null);
							}
							@Override public void onCompleted(){
								super.onCompleted();
                                resultListener.onResult(true, null);
							}
						};
					}
				});
	}

	@Override
	public void logM800Info()
	{
		// Collects the connection state, the identity fields and the owner ID of each single-user
		// room into one debug log line. It requires `m800SDK` to be set.
		final boolean connected = m800SDK.getManagement().isConnected();
		final String username = m800SDK.getUsername();
		final String displayName = m800SDK.getDisplayName();
		final String carrier = m800SDK.getCarrier();
		final boolean hasSignUp = hasSignUp();
		final List<IM800SingleUserChatRoom> chatRooms = m800SDK.getSingleUserChatRoomManager().getChatRooms();
		List<String> list = new ArrayList<>();

		for (IM800SingleUserChatRoom room : chatRooms)
		{
			list.add(room.getOwnerID());
		}
		Timber.d("connected: %s userName: %s displayName: %s hasSignUp %s carrier: %s List<IM800SingleUserChatRoom>: %s", connected, username, displayName, hasSignUp, carrier, list);
	}

	@Override
	public void applicationDidEnterBackground()
	{
		// Any exception from the SDK's background hook ends the process through `System.exit(0)`.
		try
		{
			m800SDK.getLifeCycleManager().applicationDidEnterBackground();
		}
		catch (Exception e)
		{
			System.exit(0);
		}
	}

	@Override
	public void applicationWillEnterForeground()
	{
		m800SDK.getLifeCycleManager().applicationWillEnterForeground();
	}

	@Override
	public void kickUser(final M800ErrorWrapper error)
	{
		// Compares the wrapper's integer code with the ordinal of `NotAuthorized` and its domain
		// string with the name of `Connect`. Only that exact pair deactivates the account, and it
		// passes no callback, so the result is only logged inside `deactivateAccount`.
		if (error.getCode() == M800Error.M800ErrorCode.NotAuthorized.ordinal() && error.getDomain().equals(M800Error.M800ErrorDomain.Connect.name()))
		{
			Timber.d("Kick user out for error:" + error.getLocalizedMessage());
			deactivateAccount(null);
		}
		else
		{
			Timber.d("Cannot kick user as the Error does not match %s", error);
		}
	}


	@Override
	public void deactivateUser(ResultListener<M800ManagementCallbackResponse> listener)
	{
		// Signs out through the SDK's management object directly, without going through the
		// `DeactivateUser` use case.
		m800SDK.getManagement().signout();
	}

	/**
	 * Keeps the last value from `onNext` and reports it on completion, or `false` if nothing was
	 * emitted. Errors report `false`. A null callback is allowed; the result is then dropped.
	 */
	private void deactivateAccount(final Action03<Boolean, M800Error, Bundle> callback)
	{
		deactivateACSimply().subscribe(new StubSubscriber<Boolean>()
		{
			boolean result = false;

			@Override
			public void onStart()
			{
				super.onStart();
			}

			@Override
			public void onCompleted()
			{
				if (callback != null)
				{
					callback.call(result, null, null);
				}
			}

			@Override
			public void onError(Throwable e)
			{
				e.printStackTrace();
				if (callback != null)
				{
					callback.call(false, null, null);
				}
			}

			@Override
			public void onNext(Boolean aBoolean)
			{
				result = aBoolean;
			}


		});
	}

	@Override
	public boolean hasSignUp()
	{
		// Null-safe, like `hasConnected`: returns false until `init` has stored the SDK.
		return m800SDK != null && m800SDK.hasUserSignedUp();
	}

	private void checkInitiated()
	{
		// Guard for calls that need setup done; it checks the repository flag through
		// `hasInitiated`.
		if (!hasInitiated())
		{
			throw new IllegalStateException("MessengerManagerImpl is not inited");
		}
	}

	private void checkConnected()
	{
		// Guard for calls that need a live SDK connection, checked through `hasConnected`.
		if (!hasConnected())
		{
			throw new IllegalArgumentException("Has not connected to M800");
		}
	}

    private void printError(Throwable e){
        if(e!=null){
            e.printStackTrace();
        }
    }

	@Override
	public void onConnectedToM800()
	{
		Timber.d("onConnectedToM800");
	}

	@Override
	public void onDisconnectedFromM800(final M800Error m800Error)
	{
		Timber.d("onDisconnectedFromM800 m800Error: %s", m800Error);
		// This listener is only registered in `init`, after `m800SDK` is assigned, so
		// `needKickUser` can read the field. The sign-out itself goes through the SDK's static
		// instance.
		if (needKickUser(m800Error))
		{
			Timber.d("Kick user in onDisconnectedFromM800");
			boolean signout = M800SDK.getInstance().getManagement().signout();
			Timber.d("signout M800 Success: %s", signout);
		}
	}

	public String generateUserNameByPhoneNumber(String phoneNumber)
	{
		// Prefixes a `c` to the digits of the number, for example `+60 12-345` gives `c6012345`.
		return String.format("c%s", phoneNumber.replaceAll(nonDigitRegex, ""));
	}

	public String generateDisplayNameByPhoneNumber(String phoneNumber)
	{
		// Same digit stripping, with `c+` in front, for example `+60 12-345` gives `c+6012345`.
		return String.format("c+%s", phoneNumber.replaceAll(nonDigitRegex, ""));
	}

	private boolean needKickUser(final M800Error e)
	{
		return m800SDK.getManagement().needKickUserForError(e);
	}

	@Override
	public Observable<Boolean> init()
	{
		Timber.d("init Messenger");


		// Runs setup when the repository is not set up or this instance has no SDK yet; otherwise
		// it emits `true` without any work. On success the SDK must be stored before
		// `addM800ConnectionDelegate`, because that call dereferences `m800SDK`. The listeners are
		// then started so events begin flowing right after setup.
		return !m800Repo.hasSetUpM800() || m800SDK == null ? new SetupM800(
				m800Repo,
				jobExecutor,
				mainThread)
				.setObjArg1(this)
				.buildUseCaseObservable().map(new Func1<APIResultEntity, Boolean>()
				{
					@Override
					public Boolean call(APIResultEntity apiResultEntity)
					{
						Timber.d("initSuccessfully: %s", apiResultEntity.isProcessSuccess());
						if (apiResultEntity.isProcessSuccess())
						{
							m800SDK = (M800SDK) apiResultEntity.getDataObj();

							addM800ConnectionDelegate(MessengerManagerImpl.this);
							startMessageListening();
							startCallListening();
							Timber.d("m800SDK: %s", m800SDK);
							setM800LogLevel(1794);
						}
						return apiResultEntity.isProcessSuccess();
					}
				}) : Observable.just(Boolean.TRUE);
	}

	@Override public MessengerStatus getStatus(){
		// Checks from the most advanced state down: connected, then signed up, then initiated.
		// `ZYGOTE` is the state when none of these holds.
		return hasConnected()?MessengerStatus.CONNECTED:
				hasSignUp()? MessengerStatus.SIGNED_UP
						:hasInitiated()?MessengerStatus.INITIATED
						: MessengerStatus.ZYGOTE;
	}

	@Override public Observable<Boolean> refreshPushService(){
			// Builds the connect-and-update-token flow from the shared M800 and push sources. The
			// sender ID comes from the static messenger configuration. The API result is reduced
			// to its success flag.
			return new M800ConnectUpdatePushTokenFlow(M800Source.getInstance(),
					DeprecatedGCMSource.getInstance(),
					jobExecutor,
					mainThread)
					.setArg3(MessengerConfigurations.mGCMConfig.getSenderID())
					.buildUseCaseObservable()
					.map(new Func1<APIResultEntity, Boolean>(){
						@Override public Boolean call(APIResultEntity apiResultEntity){
							return apiResultEntity.isProcessSuccess();
						}
					});
	}

	@Override public Observable<Boolean> signUpSimply(String userNameOrPhoneNumber,String countryCodeWithPlusOrNull,boolean isPhoneNumber){
		// Phone numbers pass through unchanged, while plain user names get the `c` prefix, for
		// example `alice` becomes `calice`. The result is the success flag of the SDK's management
		// callback response.
		return createSignUpUseCase(isPhoneNumber?userNameOrPhoneNumber:prefixUserName(userNameOrPhoneNumber),countryCodeWithPlusOrNull,isPhoneNumber)
				.buildUseCaseObservable()
				.map(new Func1<APIResultEntity, M800ManagementCallbackResponse>()
				{
					@Override
					public M800ManagementCallbackResponse call(APIResultEntity apiResultEntity)
					{
						return (M800ManagementCallbackResponse) apiResultEntity.getDataObj();
					}
				})
				.map(new Func1<M800ManagementCallbackResponse, Boolean>()
				{
					@Override
					public Boolean call(M800ManagementCallbackResponse m800ManagementCallbackResponse)
					{
						return m800ManagementCallbackResponse.isSuccess();
					}
				});
	}

	@Override public Observable<Boolean> connectSimply(){
		// Passes the current `m800SDK` to the use case; the value is null if `init` has not
		// succeeded yet.
		return new ConnectM800(m800Repo,jobExecutor,mainThread)
				.setObjArg1(m800SDK)
				.buildUseCaseObservable()
				.map(new Func1<APIResultEntity, M800ManagementCallbackResponse>(){
					@Override public M800ManagementCallbackResponse call(APIResultEntity apiResultEntity){
						return (M800ManagementCallbackResponse)apiResultEntity.getDataObj();
					}
				})
                .map(new Func1<M800ManagementCallbackResponse, Boolean>()
                {
                    @Override
                    public Boolean call(M800ManagementCallbackResponse m800ManagementCallbackResponse)
                    {
                        return m800ManagementCallbackResponse.isSuccess();
                    }
                });
	}

	@Override public Observable<Boolean> deactivateACSimply(){
		// Deactivates through the use case, again using the stored `m800SDK`. `deactivateAccount`
		// subscribes to this stream.
		return new DeactivateUser(m800Repo,jobExecutor,mainThread)
				.setObjArg1(m800SDK)
				.buildUseCaseObservable()
				.map(new Func1<APIResultEntity, Boolean>(){
					@Override public Boolean call(APIResultEntity apiResultEntity){
                        return apiResultEntity.isProcessSuccess();
					}
				});
	}

	@Override
	public Observable<ChatMessageEvent> getNewIMMessageEventObs()
	{
		// Ensures the shared stream exists before it is used. The identity `map` turns the `?
		// extends ChatMessageEvent` stream into a plain `Observable<ChatMessageEvent>`.
		startMessageListening();

		return chatMessageEvents.observeOn(mainThread.getScheduler()).map(new Func1<ChatMessageEvent, ChatMessageEvent>()
		{
			@Override
			public ChatMessageEvent call(ChatMessageEvent chatMessageEvent)
			{
				return chatMessageEvent;
			}
		});
	}

	@Override
	public Observable<CallEvent> getNewIMCallEventObs()
	{
		// Same pattern as the message stream: start the shared call listener if needed, then
		// re-type the stream with an identity map.
		startCallListening();

		return callEvents.observeOn(mainThread.getScheduler()).map(new Func1<CallEvent, CallEvent>()
		{
			@Override
			public CallEvent call(CallEvent callEvent)
			{
				return callEvent;
			}
		});
	}

	@Override
	public Observable<ChatStateChangeEvent> listenChatStateChangeEvent(String tngId)
	{
		// Creates the room if it is missing, then switches to the repository's chat-state stream
		// for that room ID.
		return getOrCreateChatRoom(getIDByTngID(tngId))
                .flatMap(new Func1<IM800SingleUserChatRoom, Observable<ChatStateChangeEvent>>(){
			@Override public Observable<ChatStateChangeEvent> call(IM800SingleUserChatRoom im800SingleUserChatRoom)
			{
				return m800Repo.listenChatStateChangeEvent(im800SingleUserChatRoom.getRoomID());
			}
		});

	}

	@Override
	public Observable<Boolean> sendMessageSimply(String targetTngID, String message)
	{
		return sendMessageThroughIM(getIDByTngID(targetTngID),message);
	}

    /**
     * Each status is tagged with `tagPublish`, pushed onto `fileTransferSubject` for
     * `observeFileTransferStatus`, and also returned to this caller. The use case argument gets
     * the room ID looked up again from the recipient JID.
     */
    @Override
    public Observable<FileTransferStatus> sendImage(final String targetTngId, final com.domain.sinodynamic.tng.consumer.net.http.block.Uri imageUri, final String outputFilePath, final String tagPublish)
    {
        Timber.d("sendImage imageUri: %s outputFilePath: %s tagPublish: %s", imageUri.toString(), outputFilePath, tagPublish);
        return getOrCreateChatRoom(getIDByTngID(targetTngId))
				.map(new Func1<IM800SingleUserChatRoom, String>()
				{
					@Override
					public String call(IM800SingleUserChatRoom im800SingleUserChatRoom)
					{
						return im800SingleUserChatRoom.getRoomID();
					}
				}).flatMap(new Func1<String, Observable<FileTransferStatus>>()
				{
					@Override
					public Observable<FileTransferStatus> call(String roomId)
					{
						return new SendImageUriToM800Flow(m800Repo, jobExecutor, mainThread).setArgument(new SendImageUriToM800Flow.SendImageUriToM800Argument(getSingleUserRoomIDByRecipient(getIDByTngID(targetTngId)), imageUri, outputFilePath)).buildUseCaseObservable()
                                .map(new Func1<FileTransferStatus, FileTransferStatus>(){
                                    @Override public FileTransferStatus call(FileTransferStatus fileTransferStatus){
                                        return fileTransferStatus;
                                    }
                                })
                                .doOnNext(new Action1<FileTransferStatus>(){
                                    @Override public void call(FileTransferStatus fileTransferStatus){
                                        fileTransferSubject.onNext(fileTransferStatus.setTaskUUIDStr(tagPublish));
                                    }
                                });
					}
				});
    }

	@Override
	public Observable<FileTransferStatus> sendVideo(String targetTngId,final com.domain.sinodynamic.tng.consumer.net.http.block.Uri videoUri,final String outputPath,final String tagPublish)
	{
		Timber.d("send video videoUri: %s outputPath: %s tagPublish: %s", videoUri.toString(), outputPath, tagPublish);
		return getOrCreateChatRoom(getIDByTngID(targetTngId))
				.map(new Func1<IM800SingleUserChatRoom, String>()
				{
					@Override
					public String call(IM800SingleUserChatRoom im800SingleUserChatRoom)
					{
						return im800SingleUserChatRoom.getRoomID();
					}
				}).flatMap(new Func1<String, Observable<FileTransferStatus>>()
				{
					@Override
					public Observable<FileTransferStatus> call(String roomId)
					{
						// Unlike `sendImage`, this passes the room ID produced by the preceding
						// `map` step straight into the use case argument.
						return new SendVideoUriToM800Flow(m800Repo, jobExecutor, mainThread).setArgument(new SendVideoUriToM800Flow.SendVideoUriToM800Argument(roomId, videoUri, outputPath)).buildUseCaseObservable()
                                .doOnNext(new Action1<FileTransferStatus>(){
                                    @Override public void call(FileTransferStatus fileTransferStatus){
                                        fileTransferSubject.onNext(fileTransferStatus.setTaskUUIDStr(tagPublish));
                                    }
                                }).map(new Func1<FileTransferStatus, FileTransferStatus>(){
                                    @Override public FileTransferStatus call(FileTransferStatus fileTransferStatus){
                                        return fileTransferStatus;
                                    }
                                });
					}
				});
	}


    @Override
    public Observable<FileTransferStatus> sendAudio(String targetTngId, final String audioFile, final String tagPublish)
    {
        Timber.d("send audioFile: %s tagPublish: %s", audioFile, tagPublish);
        return getOrCreateChatRoom(getIDByTngID(targetTngId))
				.map(new Func1<IM800SingleUserChatRoom, String>()
				{
					@Override
					public String call(IM800SingleUserChatRoom im800SingleUserChatRoom)
					{
						return im800SingleUserChatRoom.getRoomID();
					}
				}).flatMap(new Func1<String, Observable<FileTransferStatus>>()
				{
					@Override
					public Observable<FileTransferStatus> call(String roomId)
					{
						// The audio argument takes the file path first and the room ID second.
						// Statuses are tagged and republished exactly as for images and video.
						return new SendAudioToM800Flow(m800Repo, jobExecutor, mainThread).setArgument(new SendAudioToM800Flow.SendAudioToM800FlowArgument(audioFile, roomId)).buildUseCaseObservable()
                                .doOnNext(new Action1<FileTransferStatus>(){
                                    @Override public void call(FileTransferStatus fileTransferStatus){
                                        fileTransferSubject.onNext(fileTransferStatus.setTaskUUIDStr(tagPublish));
                                    }
                                }).map(new Func1<FileTransferStatus, FileTransferStatus>(){
                                    @Override public FileTransferStatus call(FileTransferStatus fileTransferStatus){
                                        return fileTransferStatus;
                                    }
                                });
					}
				});
    }

    @Override
    public String getUsrID()
    {
        // Returns the signed-in user's full JID from the SDK; `getTngIDSignedUp` parses it back to
        // the bare ID.
        return m800SDK.getUserJID();
    }

    @Override
    public String getIDByTngID(String userName)
    {
        // Adds the `c` prefix and builds the JID, for example `60123` becomes `c60123` and then
        // `+P_c60123@K`. The result is an empty string while disconnected.
        return buildJid(prefixUserName(userName));
    }

    @Override
    public String getTngIDSignedUp()
    {
        // Inverse of `getIDByTngID`: `+P_c60123@K` gives back `60123`, and a JID without the
        // pattern gives null.
        return extractIDFromJid(getUsrID());
    }

    private String prefixUserName(String userName)
    {
        return "c" + userName;
    }

    private String buildTngJid()
    {
        // Builds the JID for the fixed user name `TnG`, without the `c` prefix.
        return buildJid("TnG");
    }

	@Override public Observable<Integer> getTotalMessageCount(String tngID){
		return getOrCreateChatRoom(getIDByTngID(tngID))
				.map(new Func1<IM800SingleUserChatRoom, Integer>(){
					@Override public Integer call(IM800SingleUserChatRoom im800SingleUserChatRoom){
						// Counts messages in the room's local history through the repository,
						// after finding or creating the room.
						return m800Repo.getTotalMessageCount(im800SingleUserChatRoom.getRoomID());
					}
				});
	}

	@Override
	public Observable<IMMessage> queryMessages(String tngID)
	{
		final String targetJID = getIDByTngID(tngID);

		Timber.d("queryMessage targetJID: %s", targetJID);
		return getOrCreateChatRoom(targetJID).flatMap(new Func1<IM800SingleUserChatRoom, Observable<IMMessage>>()
		{
			@Override
			public Observable<IMMessage> call(IM800SingleUserChatRoom im800SingleUserChatRoom)
			{
				// Object argument 1 is the number of messages to fetch, as
				// `queryMessageByLastMessageID` shows. `Integer.MAX_VALUE` therefore asks for the
				// whole history, with no anchor message.
				return ((QueryIMMessage) new QueryIMMessage(m800Repo, jobExecutor, mainThread).setArg1(im800SingleUserChatRoom.getRoomID()).setObjArg1(Integer.MAX_VALUE)).buildUseCaseObservable().map(new Func1<IMMessage, IMMessage>()
				{
					@Override
					public IMMessage call(IMMessage imMessage)
					{
						return imMessage;
					}
				});
			}
		});
	}

    @Override
    public Observable<IMMessage> queryMessageByLastMessageID(String tngID,final int amount,final boolean newestFirst,final String lastMessageID)
    {
        return getOrCreateChatRoom(getIDByTngID(tngID)).flatMap(new Func1<IM800SingleUserChatRoom, Observable<IMMessage>>()
        {
            @Override
            public Observable<IMMessage> call(IM800SingleUserChatRoom im800SingleUserChatRoom)
            {
                // Argument 2 anchors the page on a message ID, object argument 1 is the page size,
                // and object argument 2 chooses newest-first order.
                return ((QueryIMMessage) new QueryIMMessage(m800Repo,jobExecutor,mainThread).
                        setArg1(im800SingleUserChatRoom.getRoomID()).
                        setArg2(lastMessageID).
                        setObjArg1(amount).
                        setObjArg2(newestFirst)).buildUseCaseObservable().map(new Func1<IMMessage, IMMessage>()
                {
                    @Override
                    public IMMessage call(IMMessage imMessage)
                    {
                        return imMessage;
                    }

                });
            }
        });
    }

	@Override
	public Observable<IMMessage> queryGenesisMessage(String tngID)
	{
		return getOrCreateChatRoom(getIDByTngID(tngID)).flatMap(new Func1<IM800SingleUserChatRoom, Observable<IMMessage>>()
		{
			@Override
			public Observable<IMMessage> call(IM800SingleUserChatRoom im800SingleUserChatRoom)
			{
				// Asks for one message in oldest-first order, which gives the first message of the
				// conversation.
				return ((QueryIMMessage) new QueryIMMessage(m800Repo,jobExecutor,mainThread).
						setArg1(im800SingleUserChatRoom.getRoomID()).
						setObjArg1(1).
						setObjArg2(false)).buildUseCaseObservable().map(new Func1<IMMessage, IMMessage>()
				{
					@Override
					public IMMessage call(IMMessage imMessage)
					{
						return imMessage;
					}

				});
			}
		});
	}

    @Override
    public Observable<IMMessage> queryMessageRoomBased(String roomNumber,int amount,boolean newestFirst,String lastMessageID)
    {
				// Takes the room ID directly, so no JID is built and no room is created.
				return ((QueryIMMessage)new QueryIMMessage(m800Repo,jobExecutor,mainThread).
				setArg1(roomNumber).
				setArg2(lastMessageID).
				setObjArg1(amount).
				setObjArg2(newestFirst)).buildUseCaseObservable().map(new Func1<IMMessage, IMMessage>(){
            @Override public IMMessage call(IMMessage imMessage){
                return imMessage;
            }
        });

    }

	@Override
	public List<IMMessage> queryAllMessages(String tngID)
	{
		String targetJID = getIDByTngID(tngID);
		// Looks the room up by recipient only and never creates it. The total count later bounds
		// the paging loop.
		Integer totalMessageCount = m800Repo.getTotalMessageCount(getSingleUserRoomIDByRecipient(targetJID));
		List<IMMessage> imMessages = new ArrayList<>();

		imMessages.addAll(m800Repo.queryIMMessageByRoomId(getSingleUserRoomIDByRecipient(targetJID)));

		// Keeps requesting pages of 50, anchored on the last collected message, until the
		// collected count reaches the room's total or a page comes back empty.
		while (!imMessages.isEmpty() && totalMessageCount > imMessages.size()) {
			Timber.d("totalMessageCount :%s imMessages size:%s",totalMessageCount, imMessages.size());
			Timber.d("Message id :%s",imMessages.get(imMessages.size() - 1).getID());
			// Page of 50, newest first, anchored on the ID of the last collected message. For
			// example, with a total of 120 and a first page of 50, two more pages of 50 and 20
			// reach 120 and stop the loop.
			List<IMMessage> msgRemind = m800Repo.queryIMMessageByRoomId(getSingleUserRoomIDByRecipient(targetJID),50,true, imMessages.get(imMessages.size() - 1).getID());
			if (msgRemind.isEmpty()) {
				break;
			}
			imMessages.addAll(msgRemind);
		}
		// Flips the collected order before returning.
		Collections.reverse(imMessages);
		return imMessages;
	}

	@Override public IMMessage queryMessagesByMessageID(String messageID){
		return m800Repo.queryMessagesByMessageID(messageID);
	}

	@Override
	public boolean isIncomingCallNotification(Bundle bundle)
	{
		// Delegates to the SDK's static helper, which inspects only the bundle; no instance state
		// is needed.
		return M800CallNotification.isIncomingCallNotification(bundle);
	}

	@Override
	public void handlePushNotification(Bundle bundle)
	{
		// Hands the push bundle to the management of the SDK's static instance, not to the stored
		// `m800SDK` field.
		M800SDK.getInstance().getManagement().handlePushNotification(bundle);
	}

	@Override
	public String getCallIDFromNotification(Bundle bundle)
	{
		return M800CallNotification.getCallID(bundle);
	}

	@Override
    public String extractIDFromJid(String jid)
    {
        // `find` searches anywhere in the JID. Only the first `_c…@` section is captured, and null
        // is returned when there is no match.
        Matcher m = jidPattern.matcher(jid);

        String number = null;

        if (m.find())
        {
            number = m.group(1);
        }

        return number;
    }

    @Override
    public Observable<Boolean> markAllChatMessageAsRead(String tngID)
    {
        // The repository's integer result is discarded: each emission becomes `TRUE`, and failures
        // arrive as errors.
        return getOrCreateChatRoom(getIDByTngID(tngID)).map(new Func1<IM800SingleUserChatRoom, String>()
        {
            @Override
            public String call(IM800SingleUserChatRoom im800SingleUserChatRoom)
            {
                return im800SingleUserChatRoom.getRoomID();
            }
        }).flatMap(new Func1<String, Observable<Integer>>()
        {
            @Override
            public Observable<Integer> call(String roomId)
            {
                return m800Repo.markAllChatMessageAsRead(roomId);
            }
        }).map(new Func1<Integer, Boolean>()
        {
            @Override
            public Boolean call(Integer integer)
            {
                return Boolean.TRUE;
            }
        });
    }

    @Override
    public Observable<Boolean> sendDisplayReceipts(String tngId)
    {
        // Finds or creates the room, then lets the repository send display receipts for it.
        return getOrCreateChatRoom(getIDByTngID(tngId)).map(new Func1<IM800SingleUserChatRoom, String>()
        {
            @Override
            public String call(IM800SingleUserChatRoom im800SingleUserChatRoom)
            {
                return im800SingleUserChatRoom.getRoomID();
            }
        }).flatMap(new Func1<String, Observable<Boolean>>()
        {
            @Override
            public Observable<Boolean> call(String roomID)
            {
                return m800Repo.sendDisplayReceipts(roomID);
            }
        });
    }

    @Override public Observable<Boolean> sendComposingEvent(String tngId,final boolean composing){
				// The room lookup runs on the job scheduler, the composing state is sent through
				// the repository, and the result arrives on the main scheduler.
				return getOrCreateChatRoom(getIDByTngID(tngId)).subscribeOn(jobScheduler).map(new Func1<IM800SingleUserChatRoom, String>(){
						@Override public String call(IM800SingleUserChatRoom im800SingleUserChatRoom){
								return im800SingleUserChatRoom.getRoomID();
						}
				}).flatMap(new Func1<String, Observable<Boolean>>(){
						@Override public Observable<Boolean> call(String roomID){
								return m800Repo.sendComposingEvent(roomID,composing);
						}
				}).observeOn(mainScheduler);
	}

	@Override public Observable<List<IMChatRoom>> getChatRooms(){
		return m800Repo.getAllTypeOfChatRooms();
	}

	@Override public Observable<List<IMSingleUserChatRoomParticipant>> getSingleUserChatRoomParticipants(final String containerId){
		return m800Repo.getSingleUserCharRoomParticipant(containerId);
	}

    @Override public Observable<FileTransferStatus> observeFileTransferStatus(final String tagToBeObserved){
        // Filters the shared upload stream down to statuses carrying the caller's tag. Because the
        // source is a `PublishSubject`, statuses emitted before subscription are not seen.
        return fileTransferSubject.filter(new Func1<FileTransferStatus, Boolean>(){
            @Override public Boolean call(FileTransferStatus fileTransferStatus){
                return tagToBeObserved.equals(fileTransferStatus.getTaskUUIDStr());
            }
        });
    }
		@Override public Observable<CallEvent> makeOnNetCall(String tngId){
				Timber.d("makeOnNetCall tngId:%s",tngId);
				// Starts an on-net call to the JID built from the ID. The returned stream carries
				// the repository's call events.
				return m800Repo.makeOnNetCall(getIDByTngID(tngId));
		}

		@Override
		public Observable<Boolean> removeChatHistoryByTngId(String tngId){
				Timber.d("removeChatHistoryByTngId tngId:%s",tngId);
				// Creates the room if it is missing, then clears its history, so it can also run
				// for a user with no room yet.
				return getOrCreateChatRoom(getIDByTngID(tngId)).map(new Func1<IM800SingleUserChatRoom, String>(){
						@Override public String call(IM800SingleUserChatRoom im800SingleUserChatRoom){
								return im800SingleUserChatRoom.getRoomID();
						}
				}).flatMap(new Func1<String, Observable<Boolean>>(){
						@Override
						public Observable<Boolean> call(String roomID){
								return m800Repo.removeAllHistory(roomID);
						}
				});
		}
		@Override public Observable<Boolean> removeChatHistoryByRoomId(String roomId){
				// Room-based variant: clears history for a known room ID without any JID or room
				// lookup.
				return m800Repo.removeAllHistory(roomId);
		}

		@Override
    public void userGoOnline()
    {
        // The guard checks only the repository setup flag, and the next line dereferences
        // `m800SDK`, which is assigned by `init`.
        checkInitiated();
		m800SDK.getManagement().goOnline();
    }

    @Override
    public void userGoOffline()
    {
        checkInitiated();
		// Same guard and dependency on `m800SDK` as `userGoOnline`.
		m800SDK.getManagement().goOffline();
    }

    @Override
    public Observable<UserLastSeen> queryLastSeen(String id, boolean useCache)
    {
        final String finalJid = getIDByTngID(id);
        // Wraps a repository read in a generic two-argument interactor. Object argument 1 carries
        // the JID and object argument 2 the cache flag, which the function receives to run
        // `queryUserLastSeen` on the executor threads.
        return ((EasyInteractor02) new EasyInteractor02<>(new Function02<String, Boolean, Observable<UserLastSeen>>()
                {
                    @Override
                    public Observable<UserLastSeen> call(String jid, Boolean cache)
                    {
                        return m800Repo.queryUserLastSeen(jid, cache);
                    }
                },jobExecutor,mainThread)
                .setObjArg1(finalJid)
                .setObjArg2(useCache))
                .buildUseCaseObservable()
                .map(lastSeen-> lastSeen);
    }

	//	### Servant

	private static MessengerManagerImpl getInstance()
	{
		// Holder idiom: the single instance is created when the holder class is first loaded. The
		// JVM initializes that class only once.
		return MessengerManagerImplHolder.instance;
	}

	public static BaseProvider<MessengerManagerImpl, ObjectProducer<MessengerManagerImpl>> getServantProvider()
	{
		// The provider is likewise created lazily by its own holder class and hands out the same
		// singleton.
		return MessengerImplProviderHolder.providerInstance;
	}

	@Override public ServantMeta getServantMeta(){
		// Tells the servant framework that this messenger is a singleton that can be shared, under
		// a fixed unique ID and display name.
		return new ServantMeta(){
			@Override public String getUniqueId(){
				return "ThisIsAMessengerServant";
			}
			@Override public String getDisplayName(){
				return "MessengerServant";
			}
			@Override public boolean isSingleton(){
					return true;
			}
			@Override public boolean canBeShared(){
				return true;
			}
		};
	}


	@Override public void setUsername(String name){
		// Passes the user name straight to the repository.
		m800Repo.setUsername(name);
	}

	private static final class MessengerManagerImplHolder
	{
		/**
		 * Suppresses the lint warning for a static field holding an object that keeps a `Context`.
		 * That object stores the application context, not an activity.
		 */
		@SuppressLint("StaticFieldLeak")
		private static final MessengerManagerImpl instance = new MessengerManagerImpl();
	}

	private static class MessengerImplProviderHolder
	{
		/**
		 * Reports itself as producing a singleton. Its producer returns `getInstance()`, so every
		 * `produce` call yields the same object.
		 */
		private static BaseProvider<MessengerManagerImpl, ObjectProducer<MessengerManagerImpl>> providerInstance = new BaseProvider<MessengerManagerImpl, ObjectProducer<MessengerManagerImpl>>()
		{
			@Override
			public boolean isProducedASingleton()
			{
				return true;
			}
		}.init(new ObjectProducer<MessengerManagerImpl>()
		{
			@Override
			public MessengerManagerImpl produce()
			{
				return MessengerManagerImpl.getInstance();
			}
		});
	}
}
