/*
 * Declares the call screen's view contract: a fragment view with a Navigator that displays the
 * call's status and duration text.
 */
package com.ellanix.tng.consumer.view.modern.call;

import com.ellanix.tng.base.view.BaseFragmentView;
import com.ellanix.tng.consumer.navigation.Navigator;

public interface CallScreenView extends BaseFragmentView<Navigator> {
    void setStatusTextView(CharSequence text);
    void setDurationTextView(CharSequence text);
}
