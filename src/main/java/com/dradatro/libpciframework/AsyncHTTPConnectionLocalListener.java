/*
 * Declares the callbacks an AsyncHttpTaskLocal uses to report its request starting, succeeding,
 * erroring, failing or being cancelled.
 */
package com.dradatro.libpciframework;

public interface AsyncHTTPConnectionLocalListener {
    public void onSuccess(AsyncHttpTaskLocal task, String response);
    public void onStartLoading(AsyncHttpTaskLocal task);
    public void onFail(AsyncHttpTaskLocal task);
    public void onError(AsyncHttpTaskLocal task, String response);
    public void onCancel(AsyncHttpTaskLocal task);
}
