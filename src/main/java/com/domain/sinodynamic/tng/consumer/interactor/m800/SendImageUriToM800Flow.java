/*
 * Turns an image Uri into an uploaded chat image in four chained steps. It decodes the Uri to a
 * bitmap, generates a thumbnail from it, writes the full bitmap to a file, then uploads the file
 * and thumbnail through SendImageToM800. Each step is a separate use case created once in the
 * constructor, sharing this flow's repository and executors, and each gets its arguments just
 * before its observable is built inside the chain. A missing bitmap or file path ends the stream
 * with a CriticalResIsNullException. The upload's FileTransferStatus items are re-emitted as this
 * flow's output.
 */
package com.domain.sinodynamic.tng.consumer.interactor.m800;

import com.domain.sinodynamic.tng.consumer.exception.CriticalResIsNullException;
import com.domain.sinodynamic.tng.consumer.executor.PostExecutionThread;
import com.domain.sinodynamic.tng.consumer.executor.ThreadExecutor;
import com.domain.sinodynamic.tng.consumer.interactor.GenerateThumbnailFromBitmapWrapper;
import com.domain.sinodynamic.tng.consumer.interactor.SharpUseCase;
import com.domain.sinodynamic.tng.consumer.interactor.js.common.BitmapToFilePath;
import com.domain.sinodynamic.tng.consumer.interactor.js.common.UriToBitmapWrapper;
import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;
import com.domain.sinodynamic.tng.consumer.model.BitmapWrapper;
import com.domain.sinodynamic.tng.consumer.model.im.IMMessage;
import com.domain.sinodynamic.tng.consumer.model.im.SharedMedia;
import com.domain.sinodynamic.tng.consumer.model.im.file.transfer.FileTransferStatus;
import com.domain.sinodynamic.tng.consumer.model.io.Pair;
import com.domain.sinodynamic.tng.consumer.net.http.block.Uri;
import com.domain.sinodynamic.tng.consumer.repository.M800Repo;
import com.domain.sinodynamic.tng.consumer.util.Log;

import java.io.File;

import rx.Observable;
import rx.functions.Func1;

public class SendImageUriToM800Flow extends SharpUseCase {
    
    private UriToBitmapWrapper uriToBitmap;
    private BitmapToFilePath bitmapToFile;
    private GenerateThumbnailFromBitmapWrapper thumbnailGenerator;
    
    /**
     * Package-private, unlike the helper fields; it is read only through the local copy taken in
     * createSourceObservable.
     */
    SendImageUriToM800Argument argument;
    SendImageToM800 sendImage;
    
    @Override
    protected Object convertOutput(Object result) {
        return transformInput((FileTransferStatus)result);
    }
    
    @Override
    protected Object processInput(Object input) {
        return transformResult((FileTransferStatus)input);
    }
    
    public SendImageUriToM800Flow(M800Repo repo, ThreadExecutor executor, PostExecutionThread postExecutionThread) {
        super(repo, executor, postExecutionThread);
        uriToBitmap = new UriToBitmapWrapper(repo, executor, postExecutionThread);
        bitmapToFile = new BitmapToFilePath(repo, executor, postExecutionThread);
        sendImage = new SendImageToM800(repo, executor, postExecutionThread);
        thumbnailGenerator = new GenerateThumbnailFromBitmapWrapper(repo, executor, postExecutionThread);
    }
    
    public SendImageUriToM800Flow setArgument(SendImageUriToM800Argument object) {
        argument = object;
        return this;
    }
    
    @Override
    protected Observable<? extends FileTransferStatus> createSourceObservable() {
        // Copies the field into a final local, so the anonymous functions below use the argument
        // present at build time even if setArgument is called again before they run.
        final SendImageUriToM800Argument argument = this.argument;
        // The Uri goes in as the first object argument, and the decoded bitmap comes back inside
        // an APIResultEntity's data object.
        return uriToBitmap.setObjArg1(argument.uri).
                buildUseCaseObservable().flatMap(new Func1<APIResultEntity, Observable<GenerateThumbnailFromBitmapWrapper.BitmapWrapperTwins>>() {
            @Override
            public Observable<GenerateThumbnailFromBitmapWrapper.BitmapWrapperTwins> call(APIResultEntity apiResultEntity) {
                BitmapWrapper bitmapWrapper = (BitmapWrapper)apiResultEntity.getDataObj();
                // A missing wrapper and a wrapper with no bitmap object both stop the chain here,
                // with the result entity attached to the exception.
                if(bitmapWrapper == null || bitmapWrapper.getBitmapObject() == null)
                    throw new CriticalResIsNullException("Bitmap is null", apiResultEntity);
                // The pair starts with only the parent bitmap and a null child slot. The map below
                // reads the child's size, so it relies on the generator filling that slot with the
                // thumbnail.
                return thumbnailGenerator.setArgument(new GenerateThumbnailFromBitmapWrapper.BitmapWrapperTwins(bitmapWrapper, null)).buildUseCaseObservable()
                        .map(new Func1<GenerateThumbnailFromBitmapWrapper.BitmapWrapperTwins, GenerateThumbnailFromBitmapWrapper.BitmapWrapperTwins>() {
                            @Override
                            public GenerateThumbnailFromBitmapWrapper.BitmapWrapperTwins call(GenerateThumbnailFromBitmapWrapper.BitmapWrapperTwins bitmapWrapperTwins) {
                                // Logs both sizes, such as "1920 x 1080" for the parent, to show
                                // how much smaller the thumbnail is.
                                Log.d(SendImageUriToM800Argument.class.getSimpleName(),
                                        String.format("First bitmap size: %s thumbnail size: %s",
                                                bitmapWrapperTwins.getParentBitmap().getWidth() +" x "+bitmapWrapperTwins.getParentBitmap().getHeight(),
                                                bitmapWrapperTwins.getChildBitmap().getWidth() +" x "+bitmapWrapperTwins.getChildBitmap().getHeight()));
                                return bitmapWrapperTwins;
                            }
                        });
            }
        })
                .flatMap(new Func1<GenerateThumbnailFromBitmapWrapper.BitmapWrapperTwins, Observable<Pair<File, BitmapWrapper>>>() {
                    @Override
                    public Observable<Pair<File, BitmapWrapper>> call(GenerateThumbnailFromBitmapWrapper.BitmapWrapperTwins bitmapWrapperTwins) {
                        // Only the full-size parent bitmap is written, to the caller's output
                        // path; the thumbnail stays in memory and travels on in the Pair.
                        return bitmapToFile.setObjArg1(bitmapWrapperTwins.getParentBitmap()).setArg1(argument.outputFilePath).buildUseCaseObservable()
                                .map(new Func1<APIResultEntity, Pair<File, BitmapWrapper>>() {
                                    @Override
                                    public Pair<File, BitmapWrapper> call(APIResultEntity apiResultEntity) {
                                        String path = apiResultEntity.getData();
                                        // A null path means no file was produced, so the upload
                                        // step is never reached.
                                        if(path == null) throw new CriticalResIsNullException("Cannot generate bitmap file path", null);
                                        return new Pair<>(new File(path), bitmapWrapperTwins.getChildBitmap());
                                    }
                                });
                    }
                }).flatMap(new Func1<Pair<File, BitmapWrapper>, Observable<FileTransferStatus>>() {
                    @Override
                    public Observable<FileTransferStatus> call(Pair<File, BitmapWrapper> fileBitmapWrapperPair) {
                        // The saved file becomes the image and the in-memory child bitmap becomes
                        // its thumbnail; the room id comes from the build-time argument copy.
                        return sendImage.setArgument(new SendImageToM800.ShareMediaWithId(argument.roomId, new SharedMedia(fileBitmapWrapperPair.first, IMMessage.ContentType.Image)
                                .setThumbnail(fileBitmapWrapperPair.second))).buildUseCaseObservable()
                                .map(status -> status);
                    }
                });
    }
    
    protected FileTransferStatus transformResult(FileTransferStatus result) {
        return result;
    }
    
    protected FileTransferStatus transformInput(FileTransferStatus input) {
        return input;
    }
    
    /**
     * Holds the room id, the source Uri and the file path where the decoded bitmap is written;
     * roomId is package-private and read directly by the flow.
     */
    public static class SendImageUriToM800Argument{
        String roomId;
        private Uri uri;
        private String outputFilePath;
        
        public SendImageUriToM800Argument(String roomId, Uri uri, String outputFilePath){
            this.roomId = roomId;
            this.uri  = uri;
            this.outputFilePath = outputFilePath;
        }
        
        public String getRoomId() {
            return roomId;
        }
        
        public Uri getUri() {
            return uri;
        }
        
        public String getOutputFilePath() {
            return outputFilePath;
        }
        
    }
}
