/*
 * Declares the operations a chat-room presenter uses to drive its fragment. It covers toolbar
 * contents (navigation icon, title, description, logo, last-seen, membership text, call button
 * icon) and the input area's button text and placeholder. It also covers loading and refreshing
 * the message list, and reading the IDs at its two ends so that paging requests know where to
 * start.
 */
package com.ellanix.tng.consumer.view.modern.rxchat;

import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;

import com.domain.sinodynamic.tng.consumer.model.im.IMMessage;
import com.domain.sinodynamic.tng.consumer.model.m800.UserLastSeen;
import com.ellanix.tng.base.model.web.im.IMFragmentArgument;
import com.ellanix.tng.base.view.BaseFragmentView;
import com.ellanix.tng.consumer.navigation.Navigator;

import java.util.List;

import rx.Observable;

/**
 * An interface indicating the view of RxChatFragment
 */

public interface RxChatView extends BaseFragmentView<Navigator> {
    IMFragmentArgument getIMFragmentArgument();

    void setNavigationIcon(Drawable icon);

    void setNavigationIcon(@DrawableRes int icRes);

    void setTitle(CharSequence text);

    void setDescription(CharSequence text);


    void setSendButtonText(CharSequence val);

    void setMessagePlaceHolder(CharSequence placeholder);

    void setAdapter(List<IMMessage> data);

    /**
     * Takes an observable rather than a list, so the implementation decides when to subscribe to
     * the server results and on which thread.
     */
    void updateAdapterHead(Observable<List<IMMessage>> serverData);

    /**
     * Together with getLatestMessageIDInAdapter, gives the anchors for paging requests, such as
     * the previous-page query keyed by a message ID.
     */
    String getOldestMessageIDInAdapter();

    String getLatestMessageIDInAdapter();

    boolean isSingleUserChatRoom();

    void setLogo(String logoUrl);

    void setDefaultLogo();

    void setLastSeen(UserLastSeen model);

    void setPhoneCallButtonIcon(Drawable phoneCallIcon);

    void setPhoneCallButtonIcon(@DrawableRes int phoneCallIconRes);

    void setMembershipReprText(CharSequence reprText);
}
