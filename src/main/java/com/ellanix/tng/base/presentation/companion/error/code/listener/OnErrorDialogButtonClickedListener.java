/*
 * Callback for a button press on an error dialog, where the button is named by one of three tag
 * strings.
 */
package com.ellanix.tng.base.presentation.companion.error.code.listener;

import com.ellanix.tng.base.presentation.companion.error.code.TNGErrorInfo;

public interface OnErrorDialogButtonClickedListener {

    String TAG_POSITIVE_BUTTON = "POSITIVE_BUTTON";

    String TAG_NEGATIVE_BUTTON = "NEGATIVE_BUTTON";

    String TAG_NEUTRAL_BUTTON = "NEUTRAL_BUTTON";

    boolean onErrorDialogButtonClicked(String buttonType, TNGErrorInfo errorInfo);

}
