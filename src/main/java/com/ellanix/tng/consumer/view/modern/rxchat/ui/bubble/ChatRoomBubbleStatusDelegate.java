/*
 * Sets a bubble's delivery status icon. Messages from others hide it, and the user's own messages
 * get an icon chosen by status.
 */
package com.ellanix.tng.consumer.view.modern.rxchat.ui.bubble;

import android.view.View;
import android.widget.ImageView;

import com.domain.sinodynamic.tng.consumer.function.Action03;
import com.domain.sinodynamic.tng.consumer.model.im.IMMessage;
import com.ellanix.tng.consumer.R;

public class ChatRoomBubbleStatusDelegate<I extends IMMessage, T extends ImageView> implements Action03<I, T, Boolean> {

    @Override
    public void call(I imMessage, T statusImageView, Boolean reset) {
        if (statusImageView != null) {
            if (reset) {
                statusImageView.setImageDrawable(null);
            } else {
                if (imMessage.sendFromMyself()) {
                    statusImageView.setVisibility(View.VISIBLE);

                    IMMessage.IMMessageStatus status = imMessage.getMessageStatus();

                    if (IMMessage.IMMessageStatus.OutgoingClientReceived.equals(status)) {
                        statusImageView.setImageDrawable(statusImageView.getResources().getDrawable(R.drawable.status_received));
                    } else if (IMMessage.IMMessageStatus.OutgoingServerReceived.equals(status)) {
                        statusImageView.setImageDrawable(statusImageView.getResources().getDrawable(R.drawable.status_sent));
                    } else if (IMMessage.IMMessageStatus.Invalid.equals(status) || IMMessage.IMMessageStatus.OutgoingDeliveryFailed.equals(status)) {
                        statusImageView.setImageDrawable(statusImageView.getResources().getDrawable(R.drawable.status_fail));
                    } else if (IMMessage.IMMessageStatus.OutgoingDelivering.equals(status) || IMMessage.IMMessageStatus.OutgoingProcessing.equals(status)) {
                        statusImageView.setImageDrawable(statusImageView.getResources().getDrawable(R.drawable.status_sending));
                    } else {
                        statusImageView.setImageDrawable(null);
                    }
                } else {
                    // INVISIBLE rather than GONE keeps the icon's space, so received and sent
                    // bubbles keep the same layout.
                    statusImageView.setVisibility(View.INVISIBLE);
                }
            }
        }
    }
}
