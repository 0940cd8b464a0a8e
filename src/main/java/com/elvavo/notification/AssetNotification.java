/*
 * Classifies an asset push once, in the constructor, from its resourceType and resourceNetwork
 * attributes, and caches the message content type, embedded resource type and network. The
 * resource type is tested first and wins; only when it matches none of animation, sticker or
 * voice_sticker is the network consulted, which marks the resource as remote. Later attribute
 * writes leave the cached classification unchanged, while the resource id is read live from the
 * map on each call.
 */
package com.elvavo.notification;

import com.elvavo.chat.message.IM800Message;
import com.elvavo.chat.packet.element.EmbeddedResource;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class AssetNotification extends IMNotification {

	private static final String KEY_RESOURCE_ID = "resourceId";
	private static final String KEY_RESOURCE_TYPE = "resourceType";
	private static final String KEY_RESOURCE_NETWORK = "resourceNetwork";

	/**
	 * Stays null, as do the two fields below, when no branch of the constructor matches.
	 */
	private IM800Message.MessageContentType contentType;
	private EmbeddedResource.ResourceType embeddedResourceType;
	private EmbeddedResource.ResourceNetwork embeddedResourceNetwork;

	public AssetNotification(@Nonnull DefaultElvavoNotification notification) {
		super(notification);

		String resourceType = notification.getAttribute(KEY_RESOURCE_TYPE, null);
		String resourceNetwork = notification.getAttribute(KEY_RESOURCE_NETWORK, null);

		// Matching ignores case and tolerates a null attribute, since equalsIgnoreCase on the
		// constant returns false for null; "STICKER" with network "youtube" still gives sticker
		// and leaves the network null.
		if (EmbeddedResource.ResourceType.animation.name().equalsIgnoreCase(resourceType)) {
			this.contentType = IM800Message.MessageContentType.animation;
			embeddedResourceType = EmbeddedResource.ResourceType.animation;
		} else if (EmbeddedResource.ResourceType.sticker.name().equalsIgnoreCase(resourceType)) {
			this.contentType = IM800Message.MessageContentType.sticker;
			embeddedResourceType = EmbeddedResource.ResourceType.sticker;
		} else if (EmbeddedResource.ResourceType.voice_sticker.name().equalsIgnoreCase(resourceType)) {
			this.contentType = IM800Message.MessageContentType.voice_sticker;
			embeddedResourceType = EmbeddedResource.ResourceType.voice_sticker;
		} else if (EmbeddedResource.ResourceNetwork.youku.name().equalsIgnoreCase(resourceNetwork)) {
			this.contentType = IM800Message.MessageContentType.youku;
			embeddedResourceType = EmbeddedResource.ResourceType.remote;
			embeddedResourceNetwork = EmbeddedResource.ResourceNetwork.youku;
		} else if (EmbeddedResource.ResourceNetwork.youtube.name().equalsIgnoreCase(resourceNetwork)) {
			this.contentType = IM800Message.MessageContentType.youtube;
			embeddedResourceType = EmbeddedResource.ResourceType.remote;
			embeddedResourceNetwork = EmbeddedResource.ResourceNetwork.youtube;
		} else if (EmbeddedResource.ResourceNetwork.itunes.name().equalsIgnoreCase(resourceNetwork)) {
			this.contentType = IM800Message.MessageContentType.itunes;
			embeddedResourceType = EmbeddedResource.ResourceType.remote;
			embeddedResourceNetwork = EmbeddedResource.ResourceNetwork.itunes;
		}
	}

	public String getResourceId() {
		return notification.getAttribute(KEY_RESOURCE_ID, null);
	}

	public EmbeddedResource.ResourceType getResourceType() {
		return embeddedResourceType;
	}

	public EmbeddedResource.ResourceNetwork getResourceNetwork() {
		return embeddedResourceNetwork;
	}

	@Override
	public @Nullable String genMessageBody() {
		return null;
	}

	@Override
	public @Nonnull IM800Message.MessageContentType getMessageType() {
		return contentType;
	}
}
