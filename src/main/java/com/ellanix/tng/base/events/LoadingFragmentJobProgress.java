/*
 * Progress event whose Mode says which stage or outcome it reports, plus an optional API result
 * and throwable. The setters return this so they chain off the constructor, as in new
 * LoadingFragmentJobProgress(1f, Mode.SUCCESS).setResult(r). The result and throwable stay null
 * unless set, and setMode can replace the mode given at construction.
 */
package com.ellanix.tng.base.events;

import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;

public class LoadingFragmentJobProgress extends JobProgress {

    private Mode mode;
    private APIResultEntity result;
    private Throwable throwable;

    public LoadingFragmentJobProgress(float percentage, Mode mode) {
        super(percentage);
        this.mode = mode;
    }

    public Mode getMode() {
        return mode;
    }

    public LoadingFragmentJobProgress setMode(Mode mode) {
        this.mode = mode;
        return this;
    }

    public APIResultEntity getResult() {
        return result;
    }

    public LoadingFragmentJobProgress setResult(APIResultEntity result) {
        this.result = result;
        return this;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public LoadingFragmentJobProgress setThrowable(Throwable throwable) {
        this.throwable = throwable;
        return this;
    }

    public enum Mode {SUCCESS, FAIL, ON_COMPLETED, ON_EXCEPTION, ON_START, ON_CONNECTION_FAIL, NO_NEED_TO_SHOW_PROGRESS_BAR}
}
