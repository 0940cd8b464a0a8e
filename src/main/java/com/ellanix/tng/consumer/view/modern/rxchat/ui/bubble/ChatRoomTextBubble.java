/*
 * Shows a chat message as a line of text with a delivery status icon. The text shown depends on
 * the message's runtime type: a text message shows its own text, and a call message shows its call
 * result in a fixed sentence. Any other type shows a notice that includes its toString. reset
 * clears both the text and the status so the bubble can be bound again.
 */
package com.ellanix.tng.consumer.view.modern.rxchat.ui.bubble;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.domain.sinodynamic.tng.consumer.model.im.IMMessage;
import com.domain.sinodynamic.tng.consumer.model.im.IMTextMessage;
import com.domain.sinodynamic.tng.consumer.model.im.message.type.call.IMCallMessage;
import com.ellanix.tng.consumer.R;

public class ChatRoomTextBubble extends ChatRoomBubble<IMMessage> {
    TextView messageText;

    ImageView statusView;

    private ChatRoomBubbleStatusDelegate<IMMessage, ImageView> statusDelegate;

    public ChatRoomTextBubble(View itemView) {
        super(itemView);

        this.statusDelegate = new ChatRoomBubbleStatusDelegate<>();

        this.messageText = (TextView) this.itemView.findViewById(R.id.textViewMsg);
        this.statusView = (ImageView) this.itemView.findViewById(R.id.imageViewMsgStatus);
    }

    @Override
    public void setCurrentItem(IMMessage imMessage) {
        super.setCurrentItem(imMessage);
        // The instanceof checks run in order, so a message that is not a text or call message
        // falls through to the unsupported notice and is not rejected.
        if (imMessage instanceof IMTextMessage) {
            this.messageText.setText(((IMTextMessage) imMessage).getStrMessage());
        } else if (imMessage instanceof IMCallMessage) {
            this.messageText.setText(String.format("Call Message from: %s",
                    ((IMCallMessage) imMessage).getCallResult()));
        } else {
            this.messageText.setText(String.format("Not Supported type: %s", imMessage.toString()));
        }

        // The status icon is updated after the text for every message type.
        this.statusDelegate.call(imMessage, this.statusView, false);
    }

    @Override
    public void reset() {
        // Empties the text and passes a null message with the flag set to clear the status icon.
        super.reset();
        this.messageText.setText("");

        this.statusDelegate.call(null, this.statusView, true);
    }
}
