/*
 * Holds the text and optional location of an outgoing chat message, and copies whichever parts are
 * set onto the outgoing message when a sender asks. Instances are made only through the nested
 * Builder. Its build step validates the content. For a location with no text, it also fills in a
 * default text and a location tag before handing the object over.
 */
package com.elvavo.chat.outgoing;

import android.support.annotation.Nullable;

import com.m800.sdk.chat.M800MessageLocation;
import com.elvavo.chat.message.ElvavoMessage;
import com.elvavo.chat.packet.element.Tags;

public class M800MessageContent implements MessageSender.MessageAdapter {

    protected String text;
    protected M800MessageLocation location;
    protected Tags messageElement;

    /**
     * Protected so that content is created through a builder or a subclass; all three fields start
     * null and are filled by the builder setters or by validate().
     */
    protected M800MessageContent() {
    }

    public String getText() {
        return text;
    }

    public M800MessageLocation getLocation() {
        return location;
    }

    @Override
    public void applyContentToMessage(ElvavoMessage elvavoMessage, OutgoingMessageModule module) {
        if (text != null) {
            elvavoMessage.setBody(text);
        }

        if (location != null) {
            elvavoMessage.setLocation(location.getLatitude(), location.getLongitude());
        }

        if (messageElement != null) {
            elvavoMessage.addMessageElement(messageElement);
        }
    }

    @Override
    public boolean isTextOnly() {
        // Any location makes the content count as not text-only, even when text is also set: text
        // plus location returns false.
        return location == null;
    }

    public static class Builder extends BaseBuilder<M800MessageContent, Builder> {

        public Builder() {
            super(new M800MessageContent());
        }

        @Override
        protected void validate() {
            super.validate();
            // Text wins whenever present, so text together with a location keeps the caller's text
            // and gets no location tag.
            if (content.text == null) {
                if (content.location == null) {
                    throw new NullPointerException("Either text or location must be defined.");
                } else {
                    // A location-only message gets a default text and a location tag.
                    content.text = "Shared a location";
                    content.messageElement = Tags.newLocationMessageTag();
                }
            }
        }
    }

    /**
     * The Builder type parameter lets the setters return the concrete builder so calls chain;
     * subclasses pass their own content instance to the constructor.
     */
    public static abstract class BaseBuilder<Content extends M800MessageContent, Builder extends BaseBuilder> {

        protected Content content;

        public BaseBuilder(Content content) {
            this.content = content;
        }

        public Builder setText(@Nullable String text) {
            this.content.text = text;
            return (Builder) this;
        }

        public Builder setLocation(@Nullable M800MessageLocation location) {
            this.content.location = location;
            return (Builder) this;
        }

        /**
         * Hook for subclasses; it runs inside build() before the content is released and may throw
         * to reject it.
         */
        protected void validate() {
        }

        public Content build() {
            if (content == null) throw new IllegalStateException();

            validate();
            Content result = content;
            // Clearing the field makes each builder single-use: a second build() throws
            // IllegalStateException, and the returned object can no longer be changed through this
            // builder.
            content = null;
            return result;
        }
    }
}
