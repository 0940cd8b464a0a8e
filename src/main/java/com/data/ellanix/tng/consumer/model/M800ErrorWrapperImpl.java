/*
 * Adapts an M800 SDK error to M800ErrorWrapper. The code, domain and message are read straight
 * from the wrapped M800Error on each call.
 */
package com.data.ellanix.tng.consumer.model;

import com.domain.sinodynamic.tng.consumer.interfacee.m800.M800ErrorWrapper;
import com.domain.sinodynamic.tng.consumer.model.m800.MyM800ErrorDomain;
import com.m800.sdk.M800Error;

public class M800ErrorWrapperImpl implements M800ErrorWrapper {

    private static final long serialVersionUID = 376601141325858020L;

    private M800Error m800Error;

    public M800ErrorWrapperImpl(M800Error m800Error) {
        this.m800Error = m800Error;
    }

    @Override
    public int getCode() {
        return m800Error.getCode();
    }

    @Override
    public String getDomain() {
        return m800Error.getDomain();
    }

    @Override
    public MyM800ErrorDomain getErrorDomain() {
        // Converts the raw domain string through MyM800ErrorDomain.valueOf, so the string returned
        // by getDomain must match what that lookup accepts.
        return MyM800ErrorDomain.valueOf(m800Error.getDomain());
    }

    @Override
    public String getLocalizedMessage() {
        // Returns the SDK error's getMessage; no localization is applied here.
        return m800Error.getMessage();
    }

    @Override
    public String toString() {
        return "M800ErrorWrapperImpl{" +
                "m800Error=" + m800Error +
                '}';
    }
}
