/*
 * Holds the fields shared by API responses: a status, an error code, error text in three language
 * variants and an action string. The self-referencing type parameter lets a subclass declared as X
 * extends APIResp<X> chain the inherited setters and get X back.
 */
package com.domain.sinodynamic.tng.consumer.model.api;

@SuppressWarnings("unchecked")
public class APIResp<T extends APIResp<?>> {
    private String status;
    private String errorCode;
    private String errorEN;
    private String errorZhHK;
    private String errorZhCN;
    private String action;

    public APIResp() {
    }

    public String getStatus() {
        return status;
    }

    /**
     * Each setter stores its value and returns this through an unchecked cast to T. Nothing checks
     * that cast here, so if a subclass names some other class as T, ClassCastException appears
     * only where the result is used as T. On a raw APIResp the setters return APIResp.
     */
    public T setStatus(String status) {
        this.status = status;
        return (T) this;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public T setErrorCode(String errorCode) {
        this.errorCode = errorCode;
        return (T) this;
    }

    public String getErrorEN() {
        return errorEN;
    }

    public T setErrorEN(String errorEN) {
        this.errorEN = errorEN;
        return (T) this;
    }

    public String getErrorZhHK() {
        return errorZhHK;
    }

    public T setErrorZhHK(String errorZhHK) {
        this.errorZhHK = errorZhHK;
        return (T) this;
    }

    public String getErrorZhCN() {
        return errorZhCN;
    }

    public T setErrorZhCN(String errorZhCN) {
        this.errorZhCN = errorZhCN;
        return (T) this;
    }

    public String getAction() {
        return action;
    }

    public T setAction(String action) {
        this.action = action;
        return (T) this;
    }

    @Override
    public String toString() {
        return "APIResp{" +
                "status='" + status + '\'' +
                ", errorCode='" + errorCode + '\'' +
                ", errorEN='" + errorEN + '\'' +
                ", errorZhHK='" + errorZhHK + '\'' +
                ", errorZhCN='" + errorZhCN + '\'' +
                ", action='" + action + '\'' +
                '}';
    }
}
