/*
 * Outgoing content that shares a remote item from YouTube, Youku or iTunes, described by a map of
 * string attributes. The Builder copies the caller's map, and its validate requires a share type
 * and attributes. applyContentToMessage picks the content type and resource network from the share
 * type. It turns each attribute entry into an AttributeExtension inside one
 * EmbeddedResourceMetadata. It then attaches a remote-type EmbeddedResource naming that network.
 */
package com.elvavo.chat.outgoing.simple;

import android.support.annotation.NonNull;

import com.google.common.base.Preconditions;
import com.elvavo.channel.packet.extension.AttributeExtension;
import com.elvavo.chat.message.IM800Message;
import com.elvavo.chat.message.ElvavoMessage;
import com.elvavo.chat.outgoing.M800MessageContent;
import com.elvavo.chat.outgoing.OutgoingMessageModule;
import com.elvavo.chat.packet.element.EmbeddedResource;
import com.elvavo.chat.packet.element.EmbeddedResourceMetadata;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class M800ShareContent extends M800MessageContent {
    public enum ShareType {
        YOUTUBE, YOUKU, ITUNES
    }

    private ShareType shareType;
    private Map<String, String> attributes;

    private M800ShareContent() {
    }

    public ShareType getShareType() {
        return shareType;
    }

    public Map<String, String> getAttributes() {
        // Read-only view over the builder's private copy, so neither the original caller's map nor
        // this getter can change the stored attributes.
        return Collections.unmodifiableMap(attributes);
    }

    @Override
    public void applyContentToMessage(ElvavoMessage message, OutgoingMessageModule module) {
        super.applyContentToMessage(message, module);

        EmbeddedResource.ResourceNetwork resourceNetwork = null;
        IM800Message.MessageContentType messageType = null;

        // Each ShareType maps to a network and a content type of the same name, e.g. ITUNES gives
        // itunes for both.
        switch (shareType) {
            case YOUTUBE:
                resourceNetwork = EmbeddedResource.ResourceNetwork.youtube;
                messageType = IM800Message.MessageContentType.youtube;
                break;
            case YOUKU:
                resourceNetwork = EmbeddedResource.ResourceNetwork.youku;
                messageType = IM800Message.MessageContentType.youku;
                break;
            case ITUNES:
                resourceNetwork = EmbeddedResource.ResourceNetwork.itunes;
                messageType = IM800Message.MessageContentType.itunes;
                break;
        }

        message.setContentType(messageType);
        // Set metadata
        EmbeddedResourceMetadata metadata = new EmbeddedResourceMetadata();
        // Entries come in HashMap iteration order, not the order the caller inserted them; an
        // empty map yields metadata with no attributes.
        for (Map.Entry<String, String> entry : attributes.entrySet()) {
            metadata.addAttribute(new AttributeExtension(entry.getKey(), entry.getValue()));
        }
        // Set resource
        EmbeddedResource resource = new EmbeddedResource(EmbeddedResource.ResourceType.remote, resourceNetwork);
        // The metadata carries the attributes, and the resource itself names only the remote
        // network.
        resource.setMetadata(metadata);
        message.setEmbeddedResources(resource);
    }

    @Override
    public boolean isTextOnly() {
        return false;
    }

    public static class Builder extends M800MessageContent.BaseBuilder<M800ShareContent, M800ShareContent.Builder> {
        public Builder() {
            super(new M800ShareContent());
        }

        public M800ShareContent.Builder setShareType(@NonNull ShareType shareType) {
            content.shareType = shareType;
            return this;
        }

        /**
         * Each call replaces the whole stored map with a fresh copy, so later edits to the
         * argument do not reach the content.
         */
        public M800ShareContent.Builder setAttributes(@NonNull Map<String, String> attributes) {
            // Copy the attributes
            content.attributes = new HashMap<>(attributes);
            return this;
        }

        @Override
        protected void validate() {
            super.validate();
            Preconditions.checkNotNull(content.shareType);
            Preconditions.checkNotNull(content.attributes);
        }
    }
}
