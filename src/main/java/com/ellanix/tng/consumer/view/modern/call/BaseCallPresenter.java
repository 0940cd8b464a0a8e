/*
 * Contract shared by the call presenters, together with the view callbacks each call screen
 * implements: a presenter pushes status text, peer details and images into a CallViewBase and asks
 * it to exit.
 */
package com.ellanix.tng.consumer.view.modern.call;

import android.support.annotation.DrawableRes;

interface BaseCallPresenter {

    interface CallViewBase {
        void exit();

        void setPeerDetails(CallPeerDetails details);

        void setStatus(String status);

        void setIncoming(boolean isIncoming);

        void setVideoCallIconVisible(boolean visible);

        void loadPeerCoverImage(String url);

        void showDefaultImage(@DrawableRes int resId);
    }

    void synchronizeState();

    void setActivated(boolean activated);

    void release();

    void loadPeerProfile();
}
