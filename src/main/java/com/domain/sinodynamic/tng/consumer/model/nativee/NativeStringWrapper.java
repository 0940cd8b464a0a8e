/*
 * Holds a native pointer given at construction and stops its use once it is released: getPtr
 * passes through guard, and freeRes marks the wrapper invalid and hands the pointer to
 * BaseRepo.freePtr.
 */
package com.domain.sinodynamic.tng.consumer.model.nativee;

import com.domain.sinodynamic.tng.consumer.repository.BaseRepo;

public class NativeStringWrapper {

    private long ptr;
    private boolean invalid = false;

    public NativeStringWrapper(long ptr) {
        this.ptr = ptr;
    }

    private void guard() {
        if (invalid) {
            throw new IllegalStateException("Native String Wrapper is invalid");
        }
    }

    public long getPtr() {
        guard();
        return ptr;
    }

    public boolean isInvalid() {
        return invalid;
    }

    public void freeRes(BaseRepo baseRepo) {
        // The wrapper is marked invalid before freePtr runs, so it stays unusable even if freePtr
        // throws.
        invalid = true;
        baseRepo.freePtr(ptr);
    }
}
