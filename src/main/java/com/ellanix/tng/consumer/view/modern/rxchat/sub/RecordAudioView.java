/*
 * Defines the view contract the presenter drives: it exposes the controller's gesture events as an
 * Observable, plus setters for the stopwatch, the reminder text and the wing and button drawables
 * that render the idle, recording and cancel states.
 */
package com.ellanix.tng.consumer.view.modern.rxchat.sub;

import android.support.annotation.DrawableRes;

import com.ellanix.tng.base.view.BaseFragmentView;
import com.ellanix.tng.consumer.navigation.Navigator;

import rx.Observable;

public interface RecordAudioView extends BaseFragmentView<Navigator> {
    Observable<ControllerView.ControllerViewEvent> getControllerViewEvent();

    void setTextInStopWatch(CharSequence str);

    void setTextInReminder(CharSequence str);

    void setDrawableForLeftWing(@DrawableRes int resId);

    void setDrawableForRightWing(@DrawableRes int resId);

    void setDrawableForBaseButtonView(@DrawableRes int resId);

    void resetDrawableForBaseButtonView();

    void setDrawableForMiddleButtonView(@DrawableRes int resId);

    void setDrawableForIconButtonView(@DrawableRes int resId);
}
