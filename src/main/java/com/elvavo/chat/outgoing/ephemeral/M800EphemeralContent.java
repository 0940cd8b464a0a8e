/*
 * Holds the image source and time-to-live of an ephemeral message and writes them onto an outgoing
 * message. A Builder fills a private instance and validates it, requiring a non-null image source
 * and a ttl of zero or more. When applied, the content marks the message as ephemeral and points
 * its media path at the image. It attaches an embedded-data element whose cid, max age and MIME
 * type come from MessageConfigs, and adds an Ephemeral extension carrying the ttl.
 */
package com.elvavo.chat.outgoing.ephemeral;

import android.support.annotation.NonNull;

import com.google.common.base.Preconditions;
import com.elvavo.chat.message.IM800Message;
import com.elvavo.chat.message.ElvavoMessage;
import com.elvavo.chat.outgoing.M800MessageContent;
import com.elvavo.chat.outgoing.M800Source;
import com.elvavo.chat.outgoing.MessageConfigs;
import com.elvavo.chat.outgoing.OutgoingMessageModule;
import com.elvavo.chat.packet.element.EmbeddedData;
import com.elvavo.chat.packet.element.Ephemeral;

public class M800EphemeralContent extends M800MessageContent {

	private int ttl;
	private M800Source imageSource;

	private M800EphemeralContent() {
	}

	public int getTTL() {
		return ttl;
	}

	public M800Source getImageSource() {
		return imageSource;
	}

	@Override
	public void applyContentToMessage(ElvavoMessage elvavoMessage, OutgoingMessageModule messageModule) {
		super.applyContentToMessage(elvavoMessage, messageModule);
		MessageConfigs messageConfigs = messageModule.getMessageConfigs();
		elvavoMessage.setContentType(IM800Message.MessageContentType.ephemeral);
		elvavoMessage.setLocalPathForMedia(imageSource.getPath());
		// The element gets no data here, only its cid, max age and type.
		EmbeddedData embeddedData = new EmbeddedData();
		embeddedData.setCid(messageConfigs.getEmbeddedDataTempCid());
		embeddedData.setMaxAge(messageConfigs.getEmbeddedDataMaxAge());
		embeddedData.setType(messageConfigs.getDefaultImageMimeType());
		elvavoMessage.addMessageElement(embeddedData);
		elvavoMessage.addExtension(new Ephemeral(ttl));
	}

	@Override
	public boolean isTextOnly() {
		return false;
	}

	public static class Builder extends BaseBuilder<M800EphemeralContent, Builder> {

		public Builder() {
			super(new M800EphemeralContent());
		}

		public M800EphemeralContent.Builder setTTL(int TTL) {
			content.ttl = TTL;
			return this;
		}

		public Builder setImageSource(@NonNull M800Source source) {
			content.imageSource = source;
			return this;
		}

		@Override
		protected void validate() {
			super.validate();
			Preconditions.checkNotNull(content.imageSource);

			// A ttl of zero passes; only negative values are rejected.
			if(content.ttl < 0) {
				throw new IllegalArgumentException("TTL cannot be negative number.");
			}
		}
	}
}
