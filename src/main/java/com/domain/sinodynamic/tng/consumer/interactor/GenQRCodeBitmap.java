/*
 * Generates a bar/QR code image through the repository and emits it in a no-need-to-handle result.
 * The argument must be set before createSourceObservable is called. It is checked eagerly, outside
 * the deferred callable, so a missing argument throws to the caller that builds the stream. The
 * repository is reached only on subscription. The image's presence decides success: a non-null
 * object means SUCCESS, and null means FAIL with no data.
 */
package com.domain.sinodynamic.tng.consumer.interactor;

import com.domain.sinodynamic.tng.consumer.executor.PostExecutionThread;
import com.domain.sinodynamic.tng.consumer.executor.ThreadExecutor;
import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;
import com.domain.sinodynamic.tng.consumer.repository.BaseRepo;

import java.util.concurrent.Callable;

import rx.Observable;

public class GenQRCodeBitmap extends APIUseCase {
    private static String TAG = GenQRCodeBitmap.class.getSimpleName();
    private GenQRCodeBitmapArgument argument;

    public GenQRCodeBitmap(BaseRepo repo, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
        super(repo, "GEN_BAR_QR_CODE", threadExecutor, postExecutionThread);
    }

    public GenQRCodeBitmapArgument getGenBarQRCodeArgument() {
        return this.argument;
    }

    public GenQRCodeBitmap setGenBarQRCodeArgument(GenQRCodeBitmapArgument argument) {
        this.argument = argument;
        return this;
    }

    @Override
    protected Observable<? extends APIResultEntity> createSourceObservable() throws IllegalArgumentException {
        // Throwing here, outside the callable, means the error is never delivered through onError.
        if (argument == null) {
            throw new IllegalArgumentException("Plz provide argument for GenQRCodeBitmap");
        }

        return Observable.fromCallable(new Callable<APIResultEntity>() {
            @Override
            public APIResultEntity call() throws Exception {
                APIResultEntity result = generateNoNeedToHandleAPIResult();
                // The repository returns an untyped object, which is stored as-is in dataObj.
                Object b = repo.genBarQRCode(argument.qrCode, argument.width, argument.height);
                result.setDataObj(b);
                result.setProcessStatus(b != null ? APIResultEntity.ProcessStatus.SUCCESS : APIResultEntity.ProcessStatus.FAIL);
                return result;
            }
        });
    }

    /**
     * Holds the code text and the output size; width and height default to 170 each when the
     * one-argument constructor is used.
     */
    public static class GenQRCodeBitmapArgument {
        private String qrCode;
        private int width = 170;
        private int height = 170;

        public GenQRCodeBitmapArgument(String qrCode) {
            this.qrCode = qrCode;
        }

        /**
         * The parameter names mark the values as dp, but they are stored and passed on unchanged,
         * with no conversion here.
         */
        public GenQRCodeBitmapArgument(String qrCode, int widthInDp, int heightInDp) {
            this.qrCode = qrCode;
            this.width = widthInDp;
            this.height = heightInDp;
        }

        public String getQrCode() {
            return qrCode;
        }

        public GenQRCodeBitmapArgument setQrCode(String qrCode) {
            this.qrCode = qrCode;
            return this;
        }

        public int getWidth() {
            return width;
        }

        public GenQRCodeBitmapArgument setWidth(int width) {
            this.width = width;
            return this;
        }

        public int getHeight() {
            return height;
        }

        public GenQRCodeBitmapArgument setHeight(int height) {
            this.height = height;
            return this;
        }
    }
}
