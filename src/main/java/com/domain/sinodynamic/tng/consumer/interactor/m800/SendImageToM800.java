/*
 * Uploads an image file and its thumbnail to a room through the repository's sendImage call and
 * emits its FileTransferStatus updates unchanged. ShareMediaWithId pairs a room id with the media,
 * and the audio use case uses it too. The image flow in this package creates this use case and
 * sets its argument before building it.
 */
package com.domain.sinodynamic.tng.consumer.interactor.m800;

import com.domain.sinodynamic.tng.consumer.executor.PostExecutionThread;
import com.domain.sinodynamic.tng.consumer.executor.ThreadExecutor;
import com.domain.sinodynamic.tng.consumer.interactor.SharpUseCase;
import com.domain.sinodynamic.tng.consumer.model.im.MsgSharedMedia;
import com.domain.sinodynamic.tng.consumer.model.im.file.transfer.FileTransferStatus;
import com.domain.sinodynamic.tng.consumer.repository.M800Repo;

import rx.Observable;

public class SendImageToM800 extends SharpUseCase {

    private ShareMediaWithId argument;

    @Override
    protected Object convertOutput(Object result) {
        return transformInput((FileTransferStatus)result);
    }

    @Override
    protected Object processInput(Object input) {
        return transformResult((FileTransferStatus)input);
    }

    protected SendImageToM800(M800Repo repo, ThreadExecutor executor, PostExecutionThread postExecutionThread) {
        super(repo, executor, postExecutionThread);
    }

    /**
     * Returns this, so callers can chain straight into buildUseCaseObservable.
     */
    public SendImageToM800 setArgument(ShareMediaWithId object){
        argument = object;
        return this;
    }

    @Override
    protected Observable<? extends FileTransferStatus> createSourceObservable(){
        return ((M800Repo)repo).sendImage(argument.roomId, argument.msgSharedMedia.getFile(), argument.msgSharedMedia.getThumbnail(), argument.msgSharedMedia.getLocation());
    }

    protected FileTransferStatus transformResult(FileTransferStatus result) {
        return result;
    }

    protected FileTransferStatus transformInput(FileTransferStatus input) {
        return input;
    }

    /**
     * Immutable holder: both fields are set once in the constructor and are only read afterwards.
     */
    public static class ShareMediaWithId{
        private MsgSharedMedia msgSharedMedia;
        private String roomId;

        public ShareMediaWithId(String roomId, MsgSharedMedia msgSharedMedia){
            this.msgSharedMedia = msgSharedMedia;
            this.roomId = roomId;
        }

        public MsgSharedMedia getMsgSharedMedia(){
            return msgSharedMedia;
        }

        public String getRoomId(){
            return roomId;
        }
    }
}
