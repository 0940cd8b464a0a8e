/*
 * Carries the error code, message and task key of one error. ErrorCodeHandler.buildDialog creates
 * one on each OK click and passes it to dialog-button listeners. Setters return this for chaining.
 */
package com.ellanix.tng.base.presentation.companion.error.code;

public class TNGErrorInfo {
    /**
     * The fields are package-visible, so code in the same package can change them without the
     * setters.
     */
    String errorCode;
    String errorMessage;
    String taskKey;

    public TNGErrorInfo(String errorCode, String errorMessage, String taskKey) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.taskKey = taskKey;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public TNGErrorInfo setErrorCode(String errorCode) {
        this.errorCode = errorCode;
        return this;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public TNGErrorInfo setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
        return this;
    }

    public String getTaskKey() {
        return taskKey;
    }

    public TNGErrorInfo setTaskKey(String taskKey) {
        this.taskKey = taskKey;
        return this;
    }
}
