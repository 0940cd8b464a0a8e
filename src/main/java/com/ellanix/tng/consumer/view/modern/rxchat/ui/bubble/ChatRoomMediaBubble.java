/*
 * Base for media bubbles that puts the messenger lookups for a message's download URI and local
 * file behind package-visible helpers, and formats durations as minutes and seconds.
 */
package com.ellanix.tng.consumer.view.modern.rxchat.ui.bubble;

import android.view.View;

import com.domain.sinodynamic.tng.consumer.model.im.IMMediaMessage;
import com.domain.sinodynamic.tng.consumer.model.im.IMMessage;
import com.domain.sinodynamic.tng.consumer.servant.ServantManager;
import com.ellanix.tng.base.m800.MsgServants;
import com.ellanix.tng.base.m800.very.simple.VerySimpleMessenger;

import java.util.Locale;

public class ChatRoomMediaBubble extends ChatRoomBubble<IMMediaMessage> {
    protected VerySimpleMessenger messenger;

    public ChatRoomMediaBubble(View itemView) {
        super(itemView);

        this.messenger = ServantManager.getManager()
                .getServant(MsgServants.VERY_SIMPLE_MESSENGER);
    }

    /**
     * Returns the messenger's fixed download URI for the message.
     */
    String getDownloadUri(IMMessage imMessage) {
        return this.messenger.getConstantDownloadUri(imMessage);
    }

    /**
     * isLocalFileExist and hasLocalFile both return the result of messenger.localFileExist.
     */
    boolean isLocalFileExist(IMMessage imMessage) {
        return this.messenger.localFileExist(imMessage);
    }

    boolean hasLocalFile(IMMessage imMessage) {
        return this.messenger.localFileExist(imMessage);
    }

    /**
     * Splits the argument by 60 into whole minutes and a two-digit remainder. For example, 125
     * gives 2:05 and 59 gives 0:59.
     */
    static String formatDuration(long millSeconds) {
        long seconds = millSeconds % 60L;
        long minutes = millSeconds / 60L;

        return String.format(Locale.ENGLISH, "%d:%02d", minutes, seconds);
    }
}
