package com.ellanix.tng.base.presentation.companion.error.code;

import android.content.Context;

import com.ellanix.tng.base.presentation.companion.DialogButtonItem;

/**
 * Must return a non-null Context or the handler's constructor throws.
 */
public interface ErrorCodeView {

    Context getContext();

    /**
     * 显示对话框
     *
     * @param title
     * @param message
     * @param positiveButtonItem
     * @param negativeButtonItem
     */
    void showDialog(String title, String message, DialogButtonItem positiveButtonItem, DialogButtonItem negativeButtonItem);
}
