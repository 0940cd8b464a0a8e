/*
 * Sends an audio file to a chat room through the repository's sendAudio call and emits its
 * FileTransferStatus updates unchanged. The argument set with setArgument supplies the room id and
 * the media's file, location and duration.
 */
package com.domain.sinodynamic.tng.consumer.interactor.m800;

import com.domain.sinodynamic.tng.consumer.executor.PostExecutionThread;
import com.domain.sinodynamic.tng.consumer.executor.ThreadExecutor;
import com.domain.sinodynamic.tng.consumer.interactor.SharpUseCase;
import com.domain.sinodynamic.tng.consumer.model.im.file.transfer.FileTransferStatus;
import com.domain.sinodynamic.tng.consumer.repository.M800Repo;

import rx.Observable;

public class SendAudioToM800 extends SharpUseCase {

    private SendImageToM800.ShareMediaWithId argument;

    @Override
    protected Object convertOutput(Object result) {
        return transformInput((FileTransferStatus) result);
    }

    @Override
    protected Object processInput(Object input) {
        return transformResult((FileTransferStatus) input);
    }

    /**
     * Protected, so only this package or subclasses can build it; the audio flow creates one in
     * its own constructor.
     */
    protected SendAudioToM800(M800Repo repo, ThreadExecutor executor, PostExecutionThread postExecutionThread) {
        super(repo, executor, postExecutionThread);
    }

    public SendAudioToM800 setArgument(SendImageToM800.ShareMediaWithId argument) {
        this.argument = argument;
        return this;
    }

    public SendImageToM800.ShareMediaWithId getArgument(){
        return argument;
    }

    /**
     * Reads argument as soon as the observable is built, so setArgument must be called first or
     * the dereference throws a NullPointerException.
     */
    @Override
    protected Observable<? extends FileTransferStatus> createSourceObservable() {
        return ((M800Repo)repo).sendAudio(argument.getRoomId(),argument.getMsgSharedMedia().getFile(),
                argument.getMsgSharedMedia().getLocation(), argument.getMsgSharedMedia().getDuration());
    }

    protected FileTransferStatus transformResult(FileTransferStatus result) {
        return result;
    }

    protected FileTransferStatus transformInput(FileTransferStatus input) {
        return input;
    }


}
