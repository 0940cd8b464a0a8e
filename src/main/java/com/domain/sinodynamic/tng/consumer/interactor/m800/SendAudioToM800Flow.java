/*
 * Sends a recorded audio file, given by path, to a room. It checks that the file exists, asks the
 * repository for the file's duration and wraps it as audio SharedMedia. It then delegates the
 * upload to an inner SendAudioToM800 and re-emits that use case's transfer statuses. The inner use
 * case is made once in the constructor and reused, and each run resets its argument before
 * building it.
 */
package com.domain.sinodynamic.tng.consumer.interactor.m800;

import com.domain.sinodynamic.tng.consumer.exception.CriticalResIsNullException;
import com.domain.sinodynamic.tng.consumer.executor.PostExecutionThread;
import com.domain.sinodynamic.tng.consumer.executor.ThreadExecutor;
import com.domain.sinodynamic.tng.consumer.interactor.SharpUseCase;
import com.domain.sinodynamic.tng.consumer.model.im.IMMessage;
import com.domain.sinodynamic.tng.consumer.model.im.SharedMedia;
import com.domain.sinodynamic.tng.consumer.model.im.file.transfer.FileTransferStatus;
import com.domain.sinodynamic.tng.consumer.repository.M800Repo;

import java.io.File;

import rx.Observable;

public class SendAudioToM800Flow extends SharpUseCase {
    
    SendAudioToM800FlowArgument argument;
    SendAudioToM800 audioUseCase;
    
    @Override
    protected Object convertOutput(Object result) {
        return transformInput((FileTransferStatus)result);
    }
    
    @Override
    protected Object processInput(Object input) {
        return transformResult((FileTransferStatus)input);
    }
    
    public SendAudioToM800Flow(M800Repo repo, ThreadExecutor executor, PostExecutionThread postExecutionThread) {
        super(repo, executor, postExecutionThread);
        audioUseCase = new SendAudioToM800(repo, executor, postExecutionThread);
    }
    
    public SendAudioToM800FlowArgument getArgument() {
        return argument;
    }
    
    public SendAudioToM800Flow setArgument(SendAudioToM800FlowArgument argument) {
        this.argument = argument;
        return this;
    }
    
    @Override
    protected Observable<? extends FileTransferStatus> createSourceObservable() {
        // Room id and path are both read when the observable is built, so a later setArgument does
        // not affect a stream that is already built.
        final String roomId = argument.roomId;
        return Observable.just(argument.audioFilePath)
                .observeOn(executorScheduler)
                .map(path -> new File(path))
                .doOnNext(file -> {
                    // Throwing here ends the stream with an error, so no duration lookup or upload
                    // happens for a missing file.
                    if(!file.exists()) throw new CriticalResIsNullException("audio file not found", null);
                })
                .map(file -> {
                    return new SharedMedia(file, IMMessage.ContentType.Audio)
                            .setDuration(((M800Repo)repo).getMediaDuration(file));
                })
                .flatMap(media -> {
                    // SharedMedia is accepted where ShareMediaWithId expects MsgSharedMedia.
                    // setArgument returns the inner use case itself, so the chain builds it with
                    // the new argument in one expression.
                    return audioUseCase.setArgument(new SendImageToM800.ShareMediaWithId(roomId, media)).buildUseCaseObservable();
                });
    }
    
    protected FileTransferStatus transformResult(FileTransferStatus result) {
        return result;
    }
    
    protected FileTransferStatus transformInput(FileTransferStatus input) {
        return input;
    }
    
    /**
     * The outer class reads these private fields directly, which Java allows for nested classes,
     * so no getters are needed.
     */
    public static class SendAudioToM800FlowArgument{
        private String audioFilePath;
        private String roomId;
        
        public SendAudioToM800FlowArgument(String audioFilePath, String roomId){
            this.audioFilePath = audioFilePath;
            this.roomId = roomId;
        }
    }
}
