/*
 * Generates a thumbnail from a parent bitmap and emits the parent and the thumbnail together as a
 * BitmapWrapperTwins. The argument is set through setArgument, and only its parent bitmap is read.
 * The repository call runs inside fromCallable on subscription. If no usable thumbnail comes back,
 * the callable throws, so subscribers get an error instead of an incomplete pair. processInput and
 * convertOutput cast to BitmapWrapperTwins and pass through hooks that return the pair unchanged.
 */
package com.domain.sinodynamic.tng.consumer.interactor;

import com.domain.sinodynamic.tng.consumer.exception.CriticalResIsNullException;
import com.domain.sinodynamic.tng.consumer.executor.PostExecutionThread;
import com.domain.sinodynamic.tng.consumer.executor.ThreadExecutor;
import com.domain.sinodynamic.tng.consumer.model.BitmapWrapper;
import com.domain.sinodynamic.tng.consumer.repository.BaseRepo;

import java.util.concurrent.Callable;

import rx.Observable;

public class GenerateThumbnailFromBitmapWrapper extends SharpUseCase {
    /**
     * Must be set before subscription; a null here causes a NullPointerException inside the
     * callable, which reaches the subscriber as an error.
     */
    private BitmapWrapperTwins argument;

    @Override
    protected Object convertOutput(Object result) {
        // Anything other than a BitmapWrapperTwins fails with a ClassCastException.
        return postProcessTwins((BitmapWrapperTwins) result);
    }

    @Override
    protected Object processInput(Object twinsObject) {
        return processTwins((BitmapWrapperTwins) twinsObject);
    }

    public GenerateThumbnailFromBitmapWrapper(BaseRepo repo, ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
        super(repo, threadExecutor, postExecutionThread);
    }

    public GenerateThumbnailFromBitmapWrapper setArgument(BitmapWrapperTwins argument) {
        this.argument = argument;
        return this;
    }

    @Override
    protected Observable<? extends BitmapWrapperTwins> createSourceObservable() {
        return Observable.fromCallable(new Callable<BitmapWrapperTwins>() {
            @Override
            public BitmapWrapperTwins call() throws Exception {
                BitmapWrapper child = repo.generateThumbnail(argument.getParentBitmap());
                // Both a null wrapper and a wrapper with no underlying bitmap object count as
                // failure.
                if (child == null || child.getBitmapObject() == null) {
                    // The thrown exception reaches onError through fromCallable.
                    throw new CriticalResIsNullException("Cannot generate thumbnail from bitmap", null);
                }
                // The output reuses the same parent reference, so any change to the parent is
                // shared with the argument.
                return new BitmapWrapperTwins(argument.parentBitmap, child);
            }
        });
    }

    protected BitmapWrapperTwins processTwins(BitmapWrapperTwins twins) {
        return twins;
    }

    protected BitmapWrapperTwins postProcessTwins(BitmapWrapperTwins twins) {
        return twins;
    }

    /**
     * Holds the source bitmap and the thumbnail generated from it; both are fixed at construction.
     */
    public static class BitmapWrapperTwins {
        private BitmapWrapper parentBitmap;
        private BitmapWrapper childBitmap;

        public BitmapWrapperTwins(BitmapWrapper parent, BitmapWrapper child) {
            this.parentBitmap = parent;
            this.childBitmap = child;
        }

        public BitmapWrapper getParentBitmap() {
            return parentBitmap;
        }

        public BitmapWrapper getChildBitmap() {
            return childBitmap;
        }
    }
}
