/*
 * Carries the outcome of a management callback: a success flag, an error wrapper and a bundle of
 * extra data. Each setter returns this, so fields can be changed in a chain after construction.
 */
package com.domain.sinodynamic.tng.consumer.model.m800;

import com.domain.sinodynamic.tng.consumer.interfacee.BundleInterface;
import com.domain.sinodynamic.tng.consumer.interfacee.m800.M800ErrorWrapper;

public class M800ManagementCallbackResponse {
    private boolean success;
    private M800ErrorWrapper m800Error;
    /**
     * Package-private, so code in this package can read or replace it directly as well as through
     * setBundle.
     */
    BundleInterface bundle;

    /**
     * Nothing ties success to error; a caller may pass true with a non-null error, or false with
     * null.
     */
    public M800ManagementCallbackResponse(boolean success, M800ErrorWrapper error, BundleInterface bundle) {
        this.success = success;
        this.m800Error = error;
        this.bundle = bundle;
    }

    public boolean isSuccess() {
        return success;
    }

    public M800ManagementCallbackResponse setSuccess(boolean success) {
        this.success = success;
        return this;
    }

    public M800ErrorWrapper getM800Error() {
        return m800Error;
    }

    public M800ManagementCallbackResponse setM800Error(M800ErrorWrapper error) {
        this.m800Error = error;
        return this;
    }

    public BundleInterface getBundle() {
        return bundle;
    }

    public M800ManagementCallbackResponse setBundle(BundleInterface bundle) {
        this.bundle = bundle;
        return this;
    }

    /**
     * Relies on the error's and bundle's own toString; a null field prints as "null".
     */
    @Override
    public String toString() {
        return "M800ManagementCallbackResponse{" +
                "success=" + success +
                ", m800Error=" + m800Error +
                ", bundle=" + bundle +
                '}';
    }
}
