/*
 * Wraps M800 SDK chat messages as the app's IMMessage type and unwraps them again. The forward
 * direction picks a wrapper by the message's runtime type. The reverse direction only recovers the
 * SDK object from an M800IMMessageWrapper.
 */
package com.data.ellanix.tng.consumer.entity.mapper;

import com.data.ellanix.tng.consumer.model.m800.M800IMCallMessageWrapper;
import com.data.ellanix.tng.consumer.model.m800.M800IMMediaMessageWrapper;
import com.data.ellanix.tng.consumer.model.m800.M800IMMessageWrapper;
import com.data.ellanix.tng.consumer.model.m800.M800IMTextMessageWrapper;
import com.domain.sinodynamic.tng.consumer.model.im.IMMessage;
import com.m800.sdk.chat.IM800CallMessage;
import com.m800.sdk.chat.IM800ChatMessage;
import com.m800.sdk.chat.IM800MediaChatMessage;
import com.m800.sdk.chat.IM800TextChatMessage;

import timber.log.Timber;

public class M800MessageMapper {

    public static IMMessage turn(IM800ChatMessage message) {
        IMMessage imMessage;

        // The checks run text, then call, then media, so a message matching more than one of these
        // types gets the first matching wrapper.
        if (message instanceof IM800TextChatMessage) {
            imMessage = new M800IMTextMessageWrapper((IM800TextChatMessage) message);
        } else if (message instanceof IM800CallMessage) {
            imMessage = new M800IMCallMessageWrapper((IM800CallMessage) message);
        } else if (message instanceof IM800MediaChatMessage) {
            imMessage = new M800IMMediaMessageWrapper((IM800MediaChatMessage) message);
        } else {
            // Any other type still gets a generic wrapper, with a warning that names its concrete
            // class.
            Timber.w("Return base IMMessage in Mapper true form should be: %s", message.getClass().getName());
            imMessage = new M800IMMessageWrapper(message);
        }

        return imMessage;
    }

    public static IM800ChatMessage turn(IMMessage message) {

        // Any IMMessage that is not an M800IMMessageWrapper, including null, maps to null.
        IM800ChatMessage imMessage = null;

        if (message instanceof M800IMMessageWrapper) {
            imMessage = ((M800IMMessageWrapper) message).getDelegate();
        }

        return imMessage;
    }
}
