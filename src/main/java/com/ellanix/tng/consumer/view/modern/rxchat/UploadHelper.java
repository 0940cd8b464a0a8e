/*
 * Queues chat uploads (text, audio, image, video) and reports each as an UploadResult. Callers
 * first attach a subscriber with subscribeScheduledTask and then push tasks with scheduleTask. A
 * PublishSubject does not replay, so tasks pushed before any subscriber exists are lost. Each
 * task's execute() increments its try count, calls its call() to obtain the messenger's
 * observable, and stamps every result with the task's UUID. Failures are turned into results with
 * UNKNOWN_ERROR instead of ending the stream. Media tasks reduce the messenger's transfer-status
 * stream to one result per terminal status, then delete the local source file once the stream
 * completes.
 */
package com.ellanix.tng.consumer.view.modern.rxchat;

import com.domain.sinodynamic.tng.consumer.function.Function01;
import com.domain.sinodynamic.tng.consumer.model.im.error.ChatRoomError;
import com.domain.sinodynamic.tng.consumer.model.im.file.transfer.FileTransferFailedStatus;
import com.domain.sinodynamic.tng.consumer.model.im.file.transfer.FileTransferFinishedStatus;
import com.domain.sinodynamic.tng.consumer.model.im.file.transfer.FileTransferStatus;
import com.domain.sinodynamic.tng.consumer.net.http.block.Uri;
import com.domain.sinodynamic.tng.consumer.servant.ServantManager;
import com.ellanix.tng.base.m800.MsgServants;
import com.ellanix.tng.base.m800.very.simple.VerySimpleMessenger;

import java.io.File;
import java.util.UUID;

import rx.Observable;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.functions.Action0;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

public class UploadHelper {
    private Scheduler scheduler = Schedulers.newThread();
    private PublishSubject<UploadTask> taskSubject;
    /**
     * Looked up once, when the class is initialised, and shared by every task instance.
     */
    private static VerySimpleMessenger messenger = ServantManager.getManager().getServant(MsgServants.VERY_SIMPLE_MESSENGER);

    public UploadHelper() {
        initSubject();
    }


    private void initSubject() {
        this.taskSubject = PublishSubject.create();
    }

    /**
     * Up to 999 tasks are buffered when the subscriber falls behind, and they are handed on via a
     * new-thread scheduler. flatMap subscribes to each task's observable as soon as it arrives,
     * without waiting for earlier tasks, so results can arrive out of order; match them to tasks
     * by UUID.
     */
    public Subscription subscribeScheduledTask(Subscriber<UploadResult> subscriber) {
        return taskSubject.onBackpressureBuffer(999L)
                .observeOn(scheduler)
                .flatMap(new Func1<UploadTask, Observable<UploadResult>>() {

                    @Override
                    public Observable<UploadResult> call(final UploadTask uploadTask) {
                        Observable<UploadResult> obs;
                        // There are two error paths. onErrorReturn covers errors emitted by the
                        // task's observable. The catch covers exceptions thrown while building it,
                        // for example inside a subclass's call(). Either way one failing task
                        // yields an error result and does not end the subscriber's stream.
                        try {
                            obs = uploadTask
                                    .execute(null)
                                    .onErrorReturn(new Func1<Throwable, UploadResult>() {
                                        @Override
                                        public UploadResult call(Throwable throwable) {
                                            throwable.printStackTrace();
                                            return new UploadResult(uploadTask).setChatRoomError(ChatRoomError.UNKNOWN_ERROR);
                                        }


                                    });
                        } catch (Exception e) {
                            e.printStackTrace();
                            obs = Observable.just(new UploadResult(uploadTask).setChatRoomError(ChatRoomError.UNKNOWN_ERROR));
                        }

                        return obs;
                    }
                }).subscribe(subscriber);

    }

    /**
     * Every subscriber attached through subscribeScheduledTask receives this task, and with no
     * subscriber it is dropped.
     */
    public void scheduleTask(UploadTask task
    ) {
        taskSubject.onNext(task);
    }

    public static class SendTextMessageTaskForSingleUserTask extends UploadTask {


        private String targetId;
        private String messageText;

        public SendTextMessageTaskForSingleUserTask(String targetID, String strMsg) {
            targetId = targetID;
            messageText = strMsg;
        }

        @Override
        public Observable<UploadResult> call(Void o) {

            // The messenger's Boolean becomes the result's error code: true gives NO_ERROR and
            // false gives UNKNOWN_ERROR.
            return messenger.sendMessageSimply(targetId, messageText).map(new Func1<Boolean, UploadResult>() {
                @Override
                public UploadResult call(Boolean aBoolean) {
                    UploadResult result = new UploadResult(SendTextMessageTaskForSingleUserTask.this);
                    return aBoolean ? result.setChatRoomError(ChatRoomError.NO_ERROR) : result.setChatRoomError(ChatRoomError.UNKNOWN_ERROR);
                }
            });

        }
    }

    /**
     * Reports one task's outcome. The error code defaults to NO_ERROR, so a result built without a
     * setter call means success, and the UUID identifies which task it belongs to.
     */
    public static class UploadResult {

        private UploadTask task;
        private ChatRoomError chatRoomError = ChatRoomError.NO_ERROR;
        private Object tagObject;
        private UUID taskUUID;

        public UploadResult(UploadTask uploadTask) {
            this.task = uploadTask;
            taskUUID = uploadTask.getTaskUUID();
        }

        public UploadResult setTagObject(Object tagObject) {
            this.tagObject = tagObject;
            return this;
        }

        public Object getTagObject(Object o) {
            return this.tagObject;
        }

        public UUID getTaskUUID() {
            return taskUUID;
        }

        public UploadResult setTaskUUID(UUID taskUUID) {
            this.taskUUID = taskUUID;
            return this;
        }

        public ChatRoomError getChatRoomError() {
            return chatRoomError;
        }

        /**
         * Setters return this so a result can be built and flagged in one expression.
         */
        public UploadResult setChatRoomError(ChatRoomError mChatRoomError) {
            this.chatRoomError = mChatRoomError;
            return this;
        }
    }


    /**
     * Base of every queued upload. Subclasses implement call() to start the transfer, but the
     * queue always goes through execute(), which adds the try count and UUID stamping.
     */
    public static abstract class UploadTask implements Function01<Void, Observable<UploadResult>> {


        private UUID taskUUID;

        private int tryCount = 0;

        public UploadTask() {
            // A fresh random UUID per task instance. Results, the messenger calls and tagged file
            // names all carry it, which links them back to this task.
            taskUUID = UUID.randomUUID();
        }

        final Observable<UploadResult> execute(Void aVoid) {
            // Incremented before call() runs, so the count includes attempts whose call() throws.
            tryCount++;
            return this
                    .call(aVoid)
                    .map(new Func1<UploadResult, UploadResult>() {
                        @Override
                        public UploadResult call(UploadResult uploadResult) {
                            return uploadResult.setTaskUUID(taskUUID);
                        }
                    });
        }

        public int getTryCount() {
            return tryCount;
        }

        public UUID getTaskUUID() {
            return taskUUID;
        }
    }

    public static abstract class MediaTask extends UploadTask {

        private static String fileNameSeparator = "__chj__";

        /**
         * Prefixes the file name with the task UUID and the separator. For "a.jpg" this gives the
         * UUID string followed by "__chj__a.jpg".
         */
        public String tagTheFileName(String fileName) {
            return String.format("%s%s%s", getTaskUUID().toString(), fileNameSeparator, fileName);
        }

    }

    public static class SendAudioExpressTask extends MediaTask {
        private String audioFilePath;
        private String targetId;

        public SendAudioExpressTask(String targetId, String audioFilePath) {
            this.targetId = targetId;
            this.audioFilePath = audioFilePath;
        }

        @Override
        public Observable<UploadResult> call(Void o) {

            // The messenger streams transfer statuses. Only finished and failed statuses pass the
            // filter, so progress updates produce no result.
            return messenger.sendAudio(targetId, audioFilePath, getTaskUUID().toString())
                    .filter(new Func1<FileTransferStatus, Boolean>() {
                        @Override
                        public Boolean call(FileTransferStatus fileTransferStatus) {
                            return fileTransferStatus instanceof FileTransferFinishedStatus
                                    || fileTransferStatus instanceof FileTransferFailedStatus;
                        }
                    }).flatMap(new Func1<FileTransferStatus, Observable<UploadResult>>() {
                        @Override
                        public Observable<UploadResult> call(FileTransferStatus fileTransferStatus) {
                            return fileTransferStatus instanceof FileTransferFinishedStatus
                                    ? Observable.just(new UploadResult(SendAudioExpressTask.this))
                                    : fileTransferStatus instanceof FileTransferFailedStatus
                                    ? Observable.just(new UploadResult(SendAudioExpressTask.this)
                                    .setChatRoomError(ChatRoomError.UNKNOWN_ERROR))
                                    : Observable.<UploadResult>empty();
                        }
                    })
                    .doOnCompleted(new Action0() {
                        // Runs only when the transfer stream completes normally, not on error, and
                        // removes the local recording at audioFilePath.
                        @Override
                        public void call() {
                            File file = new File(audioFilePath);
                            if (file.exists()) {
                                file.delete();
                            }
                        }
                    });
        }
    }

    public static class SendImageTask extends MediaTask {
        private String outputFilePath;
        private Uri imageUri;
        private String targetId;

        public SendImageTask(String targetID, Uri imageUri, String outputFilePath) {
            this.targetId = targetID;
            this.imageUri = imageUri;
            this.outputFilePath = outputFilePath;
        }


        /**
         * Unlike SendVideoTask.setOutputPath this setter does not return the task, so calls cannot
         * be chained.
         */
        public void setOutputFilePath(String outputFilePath) {
            this.outputFilePath = outputFilePath;
        }

        @Override
        public Observable<UploadResult> call(Void aVoid) {
            return messenger.sendImage(targetId, imageUri, outputFilePath, getTaskUUID().toString())
                    .filter(new Func1<FileTransferStatus, Boolean>() {
                        @Override
                        public Boolean call(FileTransferStatus fileTransferStatus) {
                            return fileTransferStatus instanceof FileTransferFinishedStatus
                                    || fileTransferStatus instanceof FileTransferFailedStatus;
                        }
                    }).flatMap(new Func1<FileTransferStatus, Observable<UploadResult>>() {
                        @Override
                        public Observable<UploadResult> call(FileTransferStatus fileTransferStatus) {
                            return fileTransferStatus instanceof FileTransferFinishedStatus
                                    ? Observable.just(new UploadResult(SendImageTask.this))
                                    : fileTransferStatus instanceof FileTransferFailedStatus
                                    ? Observable.just(new UploadResult(SendImageTask.this)
                                    .setChatRoomError(ChatRoomError.UNKNOWN_ERROR))
                                    : Observable.<UploadResult>empty();
                        }
                    })
                    .doOnCompleted(new Action0() {
                        @Override
                        public void call() {
                            // Deletes the file at the source image URI's path, not outputFilePath,
                            // and only after normal completion.
                            File file = new File(imageUri.getPath());
                            if (file.exists()) {
                                file.delete();
                            }
                        }
                    });
        }
    }

    public static class SendVideoTask extends MediaTask {
        private String outputPath;
        private Uri videoUri;
        private String targetId;


        public SendVideoTask(String targetId, Uri videoUri, String outputPath) {
            this.targetId = targetId;
            this.videoUri = videoUri;
            this.outputPath = outputPath;

        }

        /**
         * Returns this, so the output path can be changed while building the task.
         */
        public SendVideoTask setOutputPath(String outputPath) {
            this.outputPath = outputPath;
            return this;
        }

        @Override
        public Observable<UploadResult> call(Void aVoid) {
            return messenger.sendVideo(targetId, videoUri, outputPath, getTaskUUID().toString())
                    .filter(new Func1<FileTransferStatus, Boolean>() {
                        @Override
                        public Boolean call(FileTransferStatus fileTransferStatus) {
                            return fileTransferStatus instanceof FileTransferFinishedStatus
                                    || fileTransferStatus instanceof FileTransferFailedStatus;
                        }
                    }).flatMap(new Func1<FileTransferStatus, Observable<UploadResult>>() {
                        @Override
                        public Observable<UploadResult> call(FileTransferStatus fileTransferStatus) {
                            return fileTransferStatus instanceof FileTransferFinishedStatus
                                    ? Observable.just(new UploadResult(SendVideoTask.this))
                                    : fileTransferStatus instanceof FileTransferFailedStatus
                                    ? Observable.just(new UploadResult(SendVideoTask.this)
                                    .setChatRoomError(ChatRoomError.UNKNOWN_ERROR))
                                    : Observable.<UploadResult>empty();
                        }
                    })
                    .doOnCompleted(new Action0() {
                        @Override
                        public void call() {
                            // Deletes the file at the source video URI's path once the transfer
                            // stream completes normally; outputPath is left alone.
                            File file = new File(videoUri.getPath());
                            if (file.exists()) {
                                file.delete();
                            }
                        }
                    });
        }
    }

}
