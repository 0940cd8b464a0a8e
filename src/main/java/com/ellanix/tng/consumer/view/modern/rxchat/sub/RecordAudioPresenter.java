/*
 * Drives a press-and-hold audio recorder screen: the presenter reads gesture events from the view,
 * moves a nested recording session through its states, updates the stopwatch and button drawables,
 * and hands finished audio files to an upload helper. AudioRecordingSession wraps
 * AudioRecordHelper and republishes only real state changes on the main-thread scheduler. The
 * presenter subscribes to those changes so it can react when the helper hits its maximum duration
 * (FORCE_STOPPING) or when the session returns to TO_BE_TRIGGERED. initView must be called before
 * any gestures arrive, because that is where the view's event stream is subscribed.
 */
package com.ellanix.tng.consumer.view.modern.rxchat.sub;

import com.data.ellanix.tng.consumer.cache.PermanentStorage;
import com.data.ellanix.tng.consumer.executor.MainThreadScheduler;
import com.data.ellanix.tng.consumer.source.BaseRepoFactory;
import com.data.ellanix.tng.consumer.util.AudioRecordHelper;
import com.domain.sinodynamic.tng.consumer.interactor.StubSubscriber;
import com.domain.sinodynamic.tng.consumer.repository.BaseRepo;
import com.domain.sinodynamic.tng.consumer.servant.ServantManager;
import com.domain.sinodynamic.tng.consumer.util.Md5Util;
import com.ellanix.tng.base.m800.MsgServants;
import com.ellanix.tng.base.m800.very.simple.VerySimpleMessenger;
import com.ellanix.tng.base.presentation.companion.error.code.ErrorCodeHandler;
import com.ellanix.tng.consumer.R;
import com.ellanix.tng.consumer.view.modern.rxchat.UploadHelper;
import com.ellanix.tng.consumer.zygote.presenter.fragment.ZygoteFragmentPresenter;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.functions.Func1;
import rx.subjects.PublishSubject;

import timber.log.Timber;

public class RecordAudioPresenter extends ZygoteFragmentPresenter<ErrorCodeHandler, RecordAudioView> {

    private Scheduler mainScheduler = MainThreadScheduler.getInstance().getScheduler();

    private String tngId;
    private String language;
    private VerySimpleMessenger messenger;
    private BaseRepo repo;
    private AudioRecordingSession recordingSession;

    /***
     * Forwards the events of {@link ControllerView} to this presenter.
     */
    private ControllerViewEventSubscriber controllerViewEventSubscriber;

    /**
     * Queues upload tasks; its results flow to scheduledTaskSubscriber through uploadSubscription,
     * which stays open for the presenter's lifetime.
     */
    private UploadHelper uploadHelper;
    private Subscription uploadSubscription;
    private ScheduledTaskSubscriber scheduledTaskSubscriber;
    /**
     * Replaced on every observeTimeElapsed call and stays null until the first recording starts.
     */
    private Subscription timeElapsedSubscription;

    public RecordAudioPresenter(RecordAudioView view, ErrorCodeHandler errorCodeHandler, String tngId, String language) {
        super(view, errorCodeHandler);

        messenger = ServantManager.getManager().getServant(MsgServants.VERY_SIMPLE_MESSENGER);
        repo = BaseRepoFactory.getFactory().generate(BaseRepoFactory.AppRepoMode.NORMAL);
        uploadHelper = new UploadHelper();
        scheduledTaskSubscriber = new ScheduledTaskSubscriber();

        this.tngId = tngId;
        this.language = language;

        // Each chat room gets its own folder: the MD5 hex of the room ID, plus "/audio", under the
        // IM audio directory.
        recordingSession = new AudioRecordingSession(
                new File(
                        PermanentStorage.getInstance().getIMAudioDir(),
                        Md5Util.md5Hex(messenger.getRoomID(tngId)) + "/audio"),
                view
        );

        controllerViewEventSubscriber = new ControllerViewEventSubscriber(this);

        // Subscribed before any task can be scheduled, so every upload result reaches the logging
        // subscriber.
        uploadSubscription = uploadHelper.subscribeScheduledTask(scheduledTaskSubscriber);

        // stateSubscriber is a field initializer, so it has already run and is non-null by the
        // time the constructor body reaches this line.
        recordingSession.getStateObs().subscribe(stateSubscriber);
    }

    //******************** FIELDS ********************
    private StubSubscriber<AudioRecordingSession.State> stateSubscriber = new StubSubscriber<AudioRecordingSession.State>() {
        @Override
        public void onNext(AudioRecordingSession.State state) {
            Timber.d("AudioRecordingSession :%s", state);
            // The session also reaches TO_BE_TRIGGERED after stop(), cancel() or a failed start().
            // By then its state is no longer RECORDING, so the handler only resets the view and
            // does not stop or upload a second time.
            if (state.equals(AudioRecordingSession.State.TO_BE_TRIGGERED)) {
                onControllerViewToBeTriggered();
            } else if (state.equals(AudioRecordingSession.State.FORCE_STOPPING)) {
                // The session's status subscriber sets FORCE_STOPPING when the helper reports
                // MAX_DURATION_REACHED during a recording.
                onControllerViewForceStopped();
            }
        }
    };
    //************************************************

    public void initView() {
        fragmentView.setTextInReminder(repo.getLanguageFromNativeJson(language, "im_record_press"));
        fragmentView.setTextInStopWatch("00:00");
        subscribeControllerViewEvents();
    }

    private void subscribeControllerViewEvents() {
        fragmentView.getControllerViewEvent()
                .subscribe(controllerViewEventSubscriber);
    }


    /*******************************************************
     * ControllerView Event Operations to RecordingSession *
     *******************************************************/
    public void onControllerViewTriggered() {
        Timber.d("onControllerViewTriggered: recording session: %s", recordingSession.getState());
        // Returns false unless the session was in TO_BE_TRIGGERED and the helper set up and
        // started without an IllegalStateException.
        boolean started = recordingSession.start();

        if (started) {
            // start stop watch and observe the current recording time
            showRecordingState();
            observeTimeElapsed();
        } else {
            Timber.d("cannot start audio recording");
        }
    }

    /**
     * Reached from two paths: the view's TO_BE_TRIGGERED event when the user releases, and the
     * session's own state stream.
     */
    public void onControllerViewToBeTriggered() {
        showIdleState();

        Timber.d("onControllerViewToBeTriggered recordingSession state: %s", recordingSession.getState());
        // stop the stop watch
        stopObservingTimeElapsed();

        // Only a live recording is stopped and uploaded, so a repeated release, or the echo from
        // the session's state stream, does nothing beyond resetting the view.
        if (recordingSession.getState().equals(AudioRecordingSession.State.RECORDING)) {
            String outputPath = recordingSession.stop();
            Timber.d("Audio file output path: %s", outputPath);

            if (outputPath != null) {
                uploadHelper.scheduleTask(new UploadHelper.SendAudioExpressTask(
                        tngId,
                        outputPath
                ));
            } else {
                Timber.e("Oh no cannot get the audio of this session");
            }
        }
    }

    /**
     * Stops the RecordingSession after it was forcibly stopped and schedules the upload of the recorded audio.
     */
    public void onControllerViewForceStopped() {
        showIdleState();

        Timber.d("onControllerViewForceStopped recordingSession state: %s", recordingSession.getState());

        // stop the stop watch
        stopObservingTimeElapsed();

        // No state check is needed here: stop() accepts FORCE_STOPPING and returns null when the
        // session has already left it, and that null is logged below.
        String outputPath = recordingSession.stop();
        Timber.d("Audio file output path: %s", outputPath);

        if (outputPath != null) {
            uploadHelper.scheduleTask(new UploadHelper.SendAudioExpressTask(
                    tngId,
                    outputPath
            ));
        } else {
            Timber.e("Oh no cannot get the audio of this session");
        }
    }

    public void onDragThresholdReached() {
        showCancelState();
    }

    /**
     * Sets the view to idle and asks the session to cancel; cancel() only acts while the state is
     * RECORDING, in which case it stops the recorder and deletes the partial file.
     */
    public void onDragToThresholdAndReleased() {
        // discard and delete the recorded content
        showIdleState();
        recordingSession.cancel();
    }

    /*******************
     * Stop Watch View *
     *******************/
    public void stopObservingTimeElapsed() {
        if (timeElapsedSubscription != null) {
            timeElapsedSubscription.unsubscribe();
        }
        fragmentView.setTextInStopWatch("00:00");
    }

    public void observeTimeElapsed() {

        // Each tick, about once a second, carries the elapsed milliseconds, which are formatted as
        // "mm:ss" for the stopwatch.
        timeElapsedSubscription = recordingSession.observeTimeElapsed()
                .map(new Func1<Long, String>() {
                    @Override
                    public String call(Long aLong) {
                        // A negative value means the session has no start time, so the ticker
                        // cancels itself; the "00:00" text is still pushed for that tick.
                        if (aLong < 0) {
                            timeElapsedSubscription.unsubscribe();
                        }
                        return formatElapsedTime(aLong);
                    }
                })
                .subscribe(new StubSubscriber<String>() {
                    @Override
                    public void onNext(String s) {
                        fragmentView.setTextInStopWatch(s);
                    }
                });
    }


    /*****************
     * View Controls *
     *****************/
    private void showIdleState() {
        fragmentView.setTextInReminder(repo.getLanguageFromNativeJson(language, "im_record_press"));
        fragmentView.setDrawableForLeftWing(R.drawable.pad_record_arrow_ready_l);
        fragmentView.setDrawableForRightWing(R.drawable.pad_record_arrow_ready_r);

        fragmentView.resetDrawableForBaseButtonView();
        fragmentView.setDrawableForMiddleButtonView(R.drawable.audio_button_base_circle);
        fragmentView.setDrawableForIconButtonView(R.drawable.pad_record_icon_gray);
    }

    private void showRecordingState() {
        fragmentView.setTextInReminder(repo.getLanguageFromNativeJson(language, "im_record_drag"));
        fragmentView.setDrawableForLeftWing(R.drawable.pad_record_arrow_recording_l);
        fragmentView.setDrawableForRightWing(R.drawable.pad_record_arrow_recording_r);

        fragmentView.setDrawableForBaseButtonView(R.drawable.plain_oval_translucent_green);
        fragmentView.setDrawableForMiddleButtonView(R.drawable.plain_oval_green);
        fragmentView.setDrawableForIconButtonView(R.drawable.pad_record_icon_white);
    }

    private void showCancelState() {
        fragmentView.setTextInReminder(repo.getLanguageFromNativeJson(language, "im_record_release"));
        fragmentView.setDrawableForLeftWing(R.drawable.pad_record_arrow_cancel_l);
        fragmentView.setDrawableForRightWing(R.drawable.pad_record_arrow_cancel_r);

        fragmentView.setDrawableForBaseButtonView(R.drawable.plain_oval_translucent_red);
        fragmentView.setDrawableForMiddleButtonView(R.drawable.plain_oval_red);
        fragmentView.setDrawableForIconButtonView(R.drawable.pad_record_icon_white);
    }

    /**
     * Example: 125400 ms gives minutes 125400/60000 = 2 and seconds 5400/1000 = 5, so the text is
     * "02:05". Past 99 minutes the field widens to three digits.
     */
    private String formatElapsedTime(long mills) {
        long seconds = (mills % 60000 / 1000);
        long minutes = (mills / 60000);

        return String.format(Locale.ENGLISH, "%02d:%02d", minutes, seconds);
    }

    /*****************************
     * Class of Helper Subscribe *
     *****************************/
    private static class ControllerViewEventSubscriber
            extends StubSubscriber<ControllerView.ControllerViewEvent> {

        /**
         * The class is static and holds an explicit presenter reference; it calls back into that
         * presenter for each gesture.
         */
        private RecordAudioPresenter presenter;

        public ControllerViewEventSubscriber(RecordAudioPresenter presenter) {
            this.presenter = presenter;
        }

        @Override
        public void onNext(ControllerView.ControllerViewEvent controllerViewEvent) {
            // Each gesture state maps to one presenter callback; any other state is ignored.
            if (controllerViewEvent.getState().equals(ControllerView.ControllerViewEvent.State.DRAGGED_TO_THRESHOLD)) {
                presenter.onDragThresholdReached();
            } else if (controllerViewEvent.getState().equals(ControllerView.ControllerViewEvent.State.TO_BE_TRIGGERED)) {
                presenter.onControllerViewToBeTriggered();
            } else if (controllerViewEvent.getState().equals(ControllerView.ControllerViewEvent.State.TRIGGERED)) {
                presenter.onControllerViewTriggered();
            } else if (controllerViewEvent.getState().equals(ControllerView.ControllerViewEvent.State.DRAGGED_TO_THRESHOLD_AND_RELEASED)) {
                presenter.onDragToThresholdAndReleased();
            }
        }
    }

    /**
     * Only logs upload results and errors; nothing is reported back to the view.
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




    /*****************************
     * Class of AudioRecording *
     *****************************/
    public static class AudioRecordingSession {
        private AudioRecordHelper recordHelper;
        private RecordAudioView view;
        /**
         * Sessions start idle, and start() accepts only this state.
         */
        private State state = State.TO_BE_TRIGGERED;
        private String outputPath;
        /**
         * -1 marks "never started" for the stopwatch helpers.
         */
        private long startTimeMillis = -1;
        private Subscription statusSubscription;
        /**
         * A PublishSubject does not replay, so a subscriber added later misses earlier states.
         */
        private PublishSubject<State> stateSubject = PublishSubject.create();

        public AudioRecordingSession(File fileSaveIn, RecordAudioView recordAudioView) {
            recordHelper = new AudioRecordHelper(fileSaveIn);
            this.view = recordAudioView;

            // Helper statuses are handled on the main thread, the same thread as the presenter's
            // gesture handling.
            statusSubscription = recordHelper.getStatusObs()
                    .observeOn(MainThreadScheduler.getInstance().getScheduler())
                    .subscribe(statusSubscriber);
        }

        public Observable<State> getStateObs() {
            // observeOn makes the presenter's state handlers run on the main thread, after the
            // setState call that emitted them has returned.
            return stateSubject
                    .observeOn(MainThreadScheduler.getInstance().getScheduler());
        }

        private void setState(State state) {
            // Setting the same state again emits nothing, so subscribers see only transitions.
            boolean changed = !this.state.equals(state);
            this.state = state;

            if (changed) {
                stateSubject.onNext(state);
            }
        }

        //******************** FIELDS ********************
        private Subscriber<AudioRecordHelper.AudioHelperStatus> statusSubscriber = new StubSubscriber<AudioRecordHelper.AudioHelperStatus>() {
            @Override
            public void onNext(AudioRecordHelper.AudioHelperStatus status) {
                super.onNext(status);
                Timber.d("AudioHelperStatus :%s", status);

                // On ERROR the session stops itself and discards the file path, so nothing is
                // uploaded. The STOPPING and TO_BE_TRIGGERED emissions still reset the presenter's
                // view.
                if (status.equals(AudioRecordHelper.AudioHelperStatus.ERROR) && state.equals(State.RECORDING)) {
                    // stop the recording
                    stop();
                } else if (status.equals(AudioRecordHelper.AudioHelperStatus.MAX_DURATION_REACHED) &&
                        state.equals(State.RECORDING)) {
                    // forcibly stop
                    setState(State.FORCE_STOPPING);
                }
            }
        };
        //************************************************

        public boolean start() {
            boolean started = false;

            // A start while recording or stopping returns false and leaves the state unchanged.
            if (State.TO_BE_TRIGGERED.equals(state)) {
                // RECORDING is published before setup. If setup throws, the state reverts to
                // TO_BE_TRIGGERED, which the presenter sees and answers by restoring the idle
                // view.
                setState(State.RECORDING);

                try {
                    recordHelper.setUpRecorder();
                    recordHelper.startRecording();

                    startTimeMillis = System.currentTimeMillis();
                    // The start time has just been set, so this shows "00:00".
                    view.setTextInStopWatch(getFormattedRecordingDuration());
                    outputPath = recordHelper.getOutputPath();
                    started = true;
                } catch (IllegalStateException e) {
                    outputPath = null;
                    setState(State.TO_BE_TRIGGERED);
                }
            }

            return started;
        }

        public String stop() {
            String out = null;

            // Any other state makes stop() a no-op that returns null.
            if (State.RECORDING.equals(state) || State.FORCE_STOPPING.equals(state)) {
                setState(State.STOPPING);

                Timber.d("stop fileSaveIn: %s", recordHelper.getOutputPath());
                try {
                    recordHelper.stopRecording();
                    // The path is consumed here, and the absolute path is returned only if the
                    // recorder actually produced the file.
                    File f = new File(outputPath);
                    outputPath = null;

                    if (f.exists()) {
                        out = f.getAbsolutePath();
                    }

                } catch (IllegalStateException e) {
                    outputPath = null;
                } finally {
                    // The finally block returns the session to idle whether or not stopRecording
                    // throws.
                    setState(State.TO_BE_TRIGGERED);
                }
            }

            return out;
        }

        public void cancel() {
            if (State.RECORDING.equals(state)) {
                // The file reference is taken before stopping so that the partial recording can be
                // deleted afterwards.
                File deadFile = new File(outputPath);

                // Both CANCELING and TO_BE_TRIGGERED are emitted before the recorder stops. When
                // the presenter receives TO_BE_TRIGGERED, the state is not RECORDING, so no upload
                // is scheduled.
                setState(State.CANCELING);

                try {
                    setState(State.TO_BE_TRIGGERED);
                    recordHelper.stopRecording();
                } catch (IllegalStateException ignored) {
                }

                if (deadFile.exists()) {
                    deadFile.delete();
                }
            }
        }

        /**
         * Same as cancel(), so it only acts while a recording is running.
         */
        public void reset() {
            cancel();
        }

        public State getState() {
            return state;
        }

        public enum State {
            TO_BE_TRIGGERED,
            RECORDING,
            CANCELING,
            STOPPING,
            FORCE_STOPPING
        }

        /**
         * Meaningful only after start(); before that, startTimeMillis is -1 and the result is
         * roughly the current epoch time.
         */
        public long timeElapsedInMillis() {
            return System.currentTimeMillis() - startTimeMillis;
        }

        public String getFormattedRecordingDuration() {
            String out;

            // Example: 61500 ms after start gives minutes 1 and seconds 1, so the text is "01:01".
            if (startTimeMillis < 0) {
                out = "00:00";
            } else {
                long mills = timeElapsedInMillis();
                long seconds = (mills % 60000 / 1000);
                long minutes = (mills / 60000);

                out = String.format(Locale.ENGLISH, "%02d:%02d", minutes, seconds);
            }

            return out;
        }

        public Observable<Long> observeTimeElapsed() {
            // The first tick comes one second after subscription, and ticks continue until
            // unsubscribed. Each tick is -1 while no start time exists.
            return Observable.interval(1, TimeUnit.SECONDS)
                    .map(new Func1<Long, Long>() {
                        @Override
                        public Long call(Long aLong) {
                            return startTimeMillis < 0 ? -1 : timeElapsedInMillis();
                        }
                    })
                    .observeOn(MainThreadScheduler.getInstance().getScheduler());
        }
    }
}
