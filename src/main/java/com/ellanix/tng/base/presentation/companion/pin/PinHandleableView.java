/*
 * View contract that PinHandler uses to show a titled dialog with positive and negative button
 * items.
 */
package com.ellanix.tng.base.presentation.companion.pin;

import com.ellanix.tng.base.presentation.companion.DialogButtonItem;

public interface PinHandleableView {

    void showDialog(String title, String message, DialogButtonItem positiveButtonItem,
                    DialogButtonItem negativeButtonItem);

}
