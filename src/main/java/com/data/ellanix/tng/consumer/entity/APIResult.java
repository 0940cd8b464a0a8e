/*
 * Carries the outcome of one API call: whether it succeeded, any connection or fatal error with
 * its ErrorBundle, the payload in several forms, the originating APIRequest, and its stage in the
 * processing chain. Every setter returns this so calls can be chained. A new result starts
 * UNDETERMINED and PENDING, with both error flags false.
 */
package com.data.ellanix.tng.consumer.entity;

import com.domain.sinodynamic.tng.consumer.exception.ErrorBundle;
import com.domain.sinodynamic.tng.consumer.model.Data;

public class APIResult {

    public enum ProcessStatus {
        SUCCESS, FAIL, UNDETERMINED
    }


    public enum Status {
        PENDING, STARTED, FATAL_ERROR, RECOVERING, FINISHED
    }

    // Decides whether this request was successfully processed or not
    private ProcessStatus processStatus;

    // Indicates that error occurs during request i/o
    private boolean connectionError = false;

    private ErrorBundle errorBundle;

    /**
     * Payload held as a Data wrapper; getData and setData are older String shortcuts over this
     * same field.
     */
    private Data<String> strData;
    private Object dataObj;
    private Object arbitraryObj;

    /**
     * Becomes true through setErrorBundle with isFatal true or through setFatalExceptionOccurred,
     * and only the latter can clear it.
     */
    private boolean fatalExceptionOccurred;

    // Request previously made for this result
    private APIRequest apiRequest;

    // Identify status for processing the event chain
    private Status status = Status.PENDING;


    public APIResult() {
        processStatus = ProcessStatus.UNDETERMINED;
        fatalExceptionOccurred = false;
    }

    public APIResult setDataObj(Object dataObj) {
        this.dataObj = dataObj;
        return this;
    }

    public Object getDataObj() {
        return dataObj;
    }


    public Object getArbitraryObj() {
        return arbitraryObj;
    }

    public APIResult setArbitraryObj(Object arbitraryObj) {
        this.arbitraryObj = arbitraryObj;
        return this;
    }

    public ProcessStatus getProcessStatus() {
        return processStatus;
    }

    public APIResult setProcessStatus(ProcessStatus processStatus) {
        this.processStatus = processStatus;
        return this;
    }

    public APIRequest getAPIRequest() {
        return apiRequest;
    }

    public APIResult setAPIRequest(APIRequest APIRequest) {
        this.apiRequest = APIRequest;
        return this;
    }

    @Deprecated
    public String getData() {
        return strData != null ? strData.getValue() : null;
    }

    public Data<String> getStrData() {
        return strData;
    }

    @Deprecated
    public APIResult setData(String data) {
        strData = new Data<>(data);
        return this;
    }

    public APIResult setStrData(Data<String> data) {
        strData = data;
        return this;
    }

    /**
     * Returns null when no request is attached, rather than throwing.
     */
    public String getTaskKey() {
        return apiRequest == null ? null : apiRequest.getTaskKey();
    }

    public boolean isConnectionError() {
        return connectionError;
    }

    public APIResult setConnectionError(boolean connectionError) {
        this.connectionError = connectionError;
        return this;
    }


    public ErrorBundle getErrorBundle() {
        return errorBundle;
    }

    /**
     * The fatal flag is OR-ed in, so once a fatal error is recorded, a later call with isFatal
     * false keeps it true even though the bundle is replaced. For example, setErrorBundle(a, true)
     * followed by setErrorBundle(b, false) leaves bundle b with the flag still true.
     */
    public APIResult setErrorBundle(ErrorBundle errorBundle, boolean isFatal) {
        fatalExceptionOccurred |= isFatal;

        this.errorBundle = errorBundle;
        return this;
    }

    public APIResult setFatalExceptionOccurred(boolean fatalExceptionOccurred) {
        this.fatalExceptionOccurred = fatalExceptionOccurred;
        return this;
    }

    public boolean isFatalExceptionOccurred() {
        return fatalExceptionOccurred;
    }

    public Status getStatus() {
        return status;
    }

    public APIResult setStatus(Status status) {
        this.status = status;
        return this;
    }
}
