/*
 * Callback that receives the details of a failed API call, plus an optional source object that may
 * be null.
 */
package com.ellanix.tng.base.presentation.companion.error.code.listener;

import android.support.annotation.Nullable;

import com.ellanix.tng.base.presentation.companion.error.code.TNGErrorInfo;

public interface OnTNGAPIErrorOccurredListener {

    void onTNGAPIErrorOccurred(TNGErrorInfo tngErrorInfo, @Nullable Object dataFrom);
}
