/*
 * Base view holder for every chat bubble, with a static factory that turns a message into a
 * BubbleType and a BubbleType into an inflated layout plus the matching subclass. It keeps the
 * vertical padding, the click and long-click listeners and an optional time label. setCurrentItem
 * applies the padding and listeners each time a message is bound, and reset clears them again.
 * Subclasses such as ChatRoomAudioBubble call super in both methods and add their own rendering.
 */
package com.ellanix.tng.consumer.view.modern.rxchat.ui.bubble;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.data.ellanix.tng.consumer.util.Tools;
import com.domain.sinodynamic.tng.consumer.model.im.IMMediaMessage;
import com.domain.sinodynamic.tng.consumer.model.im.IMMessage;
import com.domain.sinodynamic.tng.consumer.model.im.IMTextMessage;
import com.domain.sinodynamic.tng.consumer.model.im.message.type.call.IMCallMessage;
import com.domain.sinodynamic.tng.consumer.util.DateUtils;
import com.ellanix.tng.base.view.recycler.ReactiveRecyclerAdapter;
import com.ellanix.tng.consumer.R;

public abstract class ChatRoomBubble<T extends IMMessage> extends ReactiveRecyclerAdapter.ReactiveViewHolder<T> {

    /**
     * Stored for subclasses; nothing in this class reads it.
     */
    protected ChatRoomBubbleOnClickListener bubbleClickListener;

    /**
     * Listeners are only stored here; they reach the view when setCurrentItem or a bind method
     * runs.
     */
    protected View.OnClickListener clickListener;
    protected View.OnLongClickListener longClickListener;

    private View clickableContainer;
    private TextView timeText;

    /**
     * Values are in pixels; the constructor sets each to 5 dp converted by Tools.dpToPx.
     */
    private int paddingTop;
    private int paddingBottom;
    private T currentMessage;

    public ChatRoomBubble(View itemView) {
        super(itemView);

        clickableContainer = itemView.findViewById(R.id.clickableContainer);
        timeText = (TextView) itemView.findViewById(R.id.textViewTime);
        paddingTop = dpToPixels(5);
        paddingBottom = dpToPixels(5);

    }

    /**
     * Returns this so calls can be chained; the new value takes effect on the next setCurrentItem.
     */
    public ChatRoomBubble<T> setPaddingTop(int paddingTop) {
        this.paddingTop = paddingTop;
        return this;
    }

    public ChatRoomBubble<T> setPaddingBottom(int paddingBottom) {
        this.paddingBottom = paddingBottom;
        return this;
    }

    public int getPaddingTop() {
        return paddingTop;
    }

    public int getPaddingBottom() {
        return paddingBottom;
    }

    /**
     * Left marks messages from others and Right marks the user's own, following sendFromMyself.
     * getBubbleTypeByImMessage never returns GroupEvent.
     */
    public enum BubbleType {
        TextLeft,
        TextRight,
        ImageLeft,
        ImageRight,
        EphemeralLeft,
        EphemeralRight,
        VideoLeft,
        VideoRight,
        CallLeft,
        CallRight,
        AudioLeft,
        AudioRight,
        GroupEvent
    }

    public void setChatRoomBubbleOnClickListener(ChatRoomBubbleOnClickListener bubbleClickListener) {
        this.bubbleClickListener = bubbleClickListener;
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setOnLongClickListener(View.OnLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    public void removeClickListener() {
        this.clickListener = null;
    }

    public void removeLongClickListener() {
        this.longClickListener = null;
    }

    /**
     * Both bind methods attach only when the container and the listener both exist; they never
     * detach a listener, which is left to reset.
     */
    public void bindClickListenerToContainer() {
        if (clickableContainer != null && clickListener != null) {
            clickableContainer.setOnClickListener(clickListener);
        }
    }

    public void bindLongClickListenerToContainer() {
        if (clickableContainer != null && longClickListener != null) {
            clickableContainer.setOnLongClickListener(longClickListener);
        }
    }

    private int dpToPixels(int dp) {
        return Tools.dpToPx(dp);
    }

    /**
     * Text and call messages are matched by class; media messages are matched by content type.
     * Anything else falls back to a text bubble. Example: an IMMediaMessage with Audio content
     * sent by the user gives AudioRight.
     */
    public static BubbleType getBubbleTypeByImMessage(IMMessage imMessage) {
        if (imMessage instanceof IMTextMessage) {
            return imMessage.sendFromMyself() ? BubbleType.TextRight : BubbleType.TextLeft;
        } else if (imMessage instanceof IMCallMessage) {
            return imMessage.sendFromMyself() ? BubbleType.CallRight : BubbleType.CallLeft;
        } else if (imMessage instanceof IMMediaMessage && IMMessage.ContentType.Image.equals(imMessage.getContentType())) {
            return imMessage.sendFromMyself() ? BubbleType.ImageRight : BubbleType.ImageLeft;
        } else if (imMessage instanceof IMMediaMessage && IMMessage.ContentType.Video.equals(imMessage.getContentType())) {
            return imMessage.sendFromMyself() ? BubbleType.VideoRight : BubbleType.VideoLeft;
        } else if (imMessage instanceof IMMediaMessage && IMMessage.ContentType.Audio.equals(imMessage.getContentType())) {
            return imMessage.sendFromMyself() ? BubbleType.AudioRight : BubbleType.AudioLeft;
        } else {
            return imMessage.sendFromMyself() ? BubbleType.TextRight : BubbleType.TextLeft;
        }
    }

    /**
     * Each type maps to a layout and a bubble class. Video, Ephemeral and Image all use
     * ChatRoomImageBubble, and Call uses ChatRoomTextBubble. The raw ChatRoomBubble type lets one
     * variable hold every subclass.
     */
    public static ChatRoomBubble<? extends IMMessage> createChatRoomBubble(LayoutInflater inflater, ViewGroup parent, BubbleType viewType) {
        View view = null;

        ChatRoomBubble bubble;

        switch (viewType) {
            case VideoLeft: {
                view = inflater.inflate(R.layout.chat_message_image_left, parent, false);

                bubble = new ChatRoomImageBubble(view);

                break;
            }
            case VideoRight: {
                view = inflater.inflate(R.layout.chat_message_image_right, parent, false);

                bubble = new ChatRoomImageBubble(view);

                break;
            }
            // Both ephemeral directions inflate the left image layout.
            case EphemeralLeft:
            case EphemeralRight: {
                view = inflater.inflate(R.layout.chat_message_image_left, parent, false);

                bubble = new ChatRoomImageBubble(view);
                break;
            }
            case ImageLeft: {
                view = inflater.inflate(R.layout.chat_message_image_left, parent, false);

                bubble = new ChatRoomImageBubble(view);

                break;
            }
            case ImageRight: {
                view = inflater.inflate(R.layout.chat_message_image_right, parent, false);

                bubble = new ChatRoomImageBubble(view);

                break;
            }
            // Call bubbles share the text layouts and the text bubble class.
            case CallLeft:
            case TextLeft: {
                view = inflater.inflate(R.layout.chat_message_text_left, parent, false);
                bubble = new ChatRoomTextBubble(view);

                break;
            }
            case CallRight:
            case TextRight: {
                view = inflater.inflate(R.layout.chat_message_text_right, parent, false);
                bubble = new ChatRoomTextBubble(view);

                break;
            }
            case AudioLeft:
                view = inflater.inflate(R.layout.chat_message_audio_left, parent, false);
                bubble = new ChatRoomAudioBubble(view);
                break;
            case AudioRight:
                view = inflater.inflate(R.layout.chat_message_audio_right, parent, false);
                bubble = new ChatRoomAudioBubble(view);
                break;
            // Reached only for GroupEvent, which is rendered as a right-side text bubble.
            default:
                view = inflater.inflate(R.layout.chat_message_text_right, parent, false);
                bubble = new ChatRoomTextBubble(view);
        }

        return bubble;
    }

    @Override
    public void setCurrentItem(T imMessage) {
        // Padding is reapplied on every bind, because a recycled view keeps whatever padding it
        // had last.
        itemView.setPadding(itemView.getPaddingLeft(), paddingTop, itemView.getPaddingRight(), paddingBottom);
        currentMessage = imMessage;

        // A null listener leaves the container's existing listener untouched; reset is what clears
        // it.
        if (clickListener != null) {
            clickableContainer.setOnClickListener(clickListener);
        }

        if (longClickListener != null) {
            clickableContainer.setOnLongClickListener(longClickListener);
        }

        if (timeText != null) {
            // The time label is optional in the layouts; when present it shows the creation time
            // formatted with DateUtils.DATE_SERVER_IN.
            timeText.setText(DateUtils.DATE_SERVER_IN.format(currentMessage.getCreateTime()));
        }
    }

    @Override
    public T getCurrentItem() {
        return currentMessage;
    }

    /**
     * Callback for taps on a media bubble; it receives the tapped message.
     */
    public interface ChatRoomBubbleOnClickListener {
        void onChatRoomImageBubbleClick(IMMediaMessage message);
    }

    /**
     * Listeners and the time label are cleared only when the layout has a clickable container.
     */
    @Override
    public void reset() {
        if (clickableContainer != null) {
            clickableContainer.setOnClickListener(null);

            clickableContainer.setOnLongClickListener(null);

            if (timeText != null) {
                timeText.setText("");
            }

            clickListener = null;
            longClickListener = null;
        }
    }
}
