/*
 * Compresses a video file and sends it to an M800 room as one RxJava pipeline. The file path comes
 * from the argument's Uri, and the compressed copy goes to the argument's output path. The repo
 * then reads the compressed file's duration and builds a thumbnail before sending. If either the
 * source file or the compressed file does not exist, a CriticalResIsNullException ends the stream
 * with an error. Status items pass through processStatus and prepareStatus, which return them
 * unchanged here.
 */
package com.domain.sinodynamic.tng.consumer.interactor.m800;

import com.domain.sinodynamic.tng.consumer.exception.CriticalResIsNullException;
import com.domain.sinodynamic.tng.consumer.executor.PostExecutionThread;
import com.domain.sinodynamic.tng.consumer.executor.ThreadExecutor;
import com.domain.sinodynamic.tng.consumer.interactor.SharpUseCase;
import com.domain.sinodynamic.tng.consumer.model.im.IMMessage;
import com.domain.sinodynamic.tng.consumer.model.im.SharedMedia;
import com.domain.sinodynamic.tng.consumer.model.im.file.transfer.FileTransferStatus;
import com.domain.sinodynamic.tng.consumer.net.http.block.Uri;
import com.domain.sinodynamic.tng.consumer.repository.M800Repo;

import java.io.File;

import rx.Observable;

public class SendVideoUriToM800Flow extends SharpUseCase {
	/**
	 * Read only when createSourceObservable runs; if it is still null then, the callable fails
	 * with a NullPointerException on subscription.
	 */
	SendVideoUriToM800Argument argument;

	@Override
	protected Object convertOutput(Object input) {
		// Inputs must be FileTransferStatus; anything else throws ClassCastException.
		return prepareStatus((FileTransferStatus) input);
	}

	@Override
	protected Object processInput(Object input) {
		return processStatus((FileTransferStatus) input);
	}

	public SendVideoUriToM800Flow(M800Repo repo, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
		super(repo, threadExecutor, postExecutionThread);
	}

	/**
	 * Returns this so the argument can be set while chaining the use case.
	 */
	public SendVideoUriToM800Flow setArgument(SendVideoUriToM800Argument argument) {
		this.argument = argument;
		return this;
	}

	public SendVideoUriToM800Argument getArgument() {
		return argument;
	}

	@Override
	protected Observable<? extends FileTransferStatus> createSourceObservable() {

		// The argument is captured here, so a later setArgument does not change this send.
		final SendVideoUriToM800Argument argument = this.argument;
		// fromCallable defers building the File until subscription, so path errors surface as
		// onError.
		return Observable.fromCallable(() -> new File(argument.getUri().getPath()))
		                 .doOnNext((file) -> {
			                 // Checked before compressing, so a missing source never reaches the
			                 // repo.
			                 if(!file.exists())
				                 throw new CriticalResIsNullException("Video file is not available", null);
		                 })
		                 .map(file -> ((M800Repo)repo).compressedVideo(file, new File(argument.getOutputFilePath())))
		                 .doOnNext((file) -> {
			                 // The compressed output is checked too, because the duration,
			                 // thumbnail and send steps all read this file.
			                 if(!file.exists())
				                 throw new CriticalResIsNullException("Video file is not available", null);
		                 })
		                 .map(file -> new SharedMedia(file, IMMessage.ContentType.Video))
		                 .map(media -> media.setDuration(((M800Repo)repo).getVideoDuration(media.getFile())))
		                 .map(media -> media.setThumbnail(((M800Repo)repo).createVideoThumbnail(media.getFile().getAbsolutePath())))
		                 .flatMap(media -> ((M800Repo)repo).sendVideo(argument.getRoomId(), media.getFile(),
		                                                              media.getThumbnail(), null, media.getDuration()))
				;
	}


	/**
	 * Hook for subclasses; the default passes the status through as is.
	 */
	protected FileTransferStatus processStatus(FileTransferStatus status) { return status; }
	protected FileTransferStatus prepareStatus(FileTransferStatus status) { return status; }

	/**
	 * Holds roomId, uri and outputFilePath through the image flow's argument type.
	 */
	public static final class SendVideoUriToM800Argument extends SendImageUriToM800Flow.SendImageUriToM800Argument {
		public SendVideoUriToM800Argument(String roomId, Uri uri, String outputFilePath) { super(roomId, uri, outputFilePath); }
	}
}
