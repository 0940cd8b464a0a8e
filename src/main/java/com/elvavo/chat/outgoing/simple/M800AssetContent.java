/*
 * Outgoing message content for a packaged asset: an animation, sticker or voice sticker, named by
 * a package id and an asset id. Instances come only from the Builder, whose validate requires all
 * three fields to be non-null. applyContentToMessage first lets the base class apply its content.
 * It then maps the asset type to both a message content type and an embedded resource type, and
 * attaches one EmbeddedResource built from the two ids.
 */
package com.elvavo.chat.outgoing.simple;

import android.support.annotation.NonNull;

import com.google.common.base.Preconditions;
import com.elvavo.chat.message.IM800Message;
import com.elvavo.chat.message.ElvavoMessage;
import com.elvavo.chat.outgoing.M800MessageContent;
import com.elvavo.chat.outgoing.OutgoingMessageModule;
import com.elvavo.chat.packet.element.EmbeddedResource;

public class M800AssetContent extends M800MessageContent {
	public enum AssetType {
		ANIMATION, STICKER, VOICE_STICKER
	}

	private AssetType assetType;
	private String packageId;
	private String assetId;

	private M800AssetContent() {
	}

	public AssetType getAssetType() {
		return assetType;
	}

	public String getPackageId() {
		return packageId;
	}

	public String getAssetId() {
		return assetId;
	}

	@Override
	public void applyContentToMessage(final ElvavoMessage message, OutgoingMessageModule module) {
		super.applyContentToMessage(message, module);

		EmbeddedResource.ResourceType resourceType = null;
		IM800Message.MessageContentType messageType = null;

		// Each AssetType value maps one to one, e.g. VOICE_STICKER gives voice_sticker for both
		// the content type and the resource type; a null assetType would throw
		// NullPointerException here.
		switch (assetType) {
			case ANIMATION:
				resourceType = EmbeddedResource.ResourceType.animation;
				messageType = IM800Message.MessageContentType.animation;
				break;
			case STICKER:
				resourceType = EmbeddedResource.ResourceType.sticker;
				messageType = IM800Message.MessageContentType.sticker;
				break;
			case VOICE_STICKER:
				resourceType = EmbeddedResource.ResourceType.voice_sticker;
				messageType = IM800Message.MessageContentType.voice_sticker;
				break;
		}

		message.setContentType(messageType);
		// The asset id is passed before the package id.
		message.setEmbeddedResources(new EmbeddedResource(assetId, packageId, resourceType));
	}

	@Override
	public boolean isTextOnly() {
		return false;
	}

	public static class Builder extends M800MessageContent.BaseBuilder<M800AssetContent, M800AssetContent.Builder> {
		public Builder() {
			// The private constructor is reachable only here; the setters below write straight
			// into this wrapped instance.
			super(new M800AssetContent());
		}

		public M800AssetContent.Builder setAssetType(@NonNull AssetType assetType) {
			content.assetType = assetType;
			return this;
		}

		public M800AssetContent.Builder setPackageId(@NonNull String packageId) {
			content.packageId = packageId;
			return this;
		}

		public M800AssetContent.Builder setAssetId(@NonNull String assetId) {
			content.assetId = assetId;
			return this;
		}

		@Override
		protected void validate() {
			super.validate();
			// All three fields must be set, on top of whatever the base validation requires.
			Preconditions.checkNotNull(content.assetType);
			Preconditions.checkNotNull(content.packageId);
			Preconditions.checkNotNull(content.assetId);
		}
	}
}
