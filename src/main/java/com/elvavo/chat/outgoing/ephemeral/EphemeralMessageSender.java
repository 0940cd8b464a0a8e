/*
 * Sends ephemeral image messages on top of the simple sender's delivery path. The two accept
 * overloads claim new ephemeral content adapters and stored messages whose content type is
 * ephemeral. Before delivery, the base preparation runs first. Then the message's local image file
 * is re-encoded into a string within the ephemeral size and dimension limits and stored as the
 * message's embedded data.
 */
package com.elvavo.chat.outgoing.ephemeral;

import com.elvavo.chat.message.IM800Message;
import com.elvavo.chat.message.ElvavoMessage;
import com.elvavo.chat.outgoing.MessageSender;
import com.elvavo.chat.outgoing.MessageSenderChatRoom;
import com.elvavo.chat.outgoing.OutgoingMessageModule;
import com.elvavo.chat.outgoing.file.FileConfigs;
import com.elvavo.chat.outgoing.file.M800FileSource;
import com.elvavo.chat.outgoing.simple.SimpleMessageSender;
import com.elvavo.utils.M800BitmapHelper;

public class EphemeralMessageSender extends SimpleMessageSender {

	private M800BitmapHelper bitmapHelper;
	private FileConfigs fileConfigs;

	public EphemeralMessageSender(MessageSenderChatRoom chatRoom, OutgoingMessageModule messageModule) {
		super(chatRoom, messageModule);
		bitmapHelper = messageModule.getBitmapHelper();
		fileConfigs = messageModule.getFileConfigs();
	}

	@Override
	public boolean accept(MessageSender.MessageAdapter content) {
		return content instanceof M800EphemeralContent;
	}

	@Override
	public boolean accept(ElvavoMessage elvavoMessage) {
		return elvavoMessage.getContentType() == IM800Message.MessageContentType.ephemeral;
	}

	@Override
	protected void prepareForDelivery(ElvavoMessage message, IM800Message.MessageStatus intermediateStatus)
			throws PrepareDeliverMessageException {
		// The base preparation runs first. If it throws, the image is never encoded.
		super.prepareForDelivery(message, intermediateStatus);

		int minWidthAndHeight = fileConfigs.getMinEphemeralDimension();
		int maxLongEdge = fileConfigs.getMaxEphemeralDimension();
		long maxSizeInBytes = fileConfigs.getMaxEphemeralFileSize();
		M800FileSource source = new M800FileSource(message.getFileLocalPath());
		// With the current FileConfigs this passes 432 as the minimum side, 768 as the maximum
		// long edge and 100000 as the byte cap.
		String dataAsString = bitmapHelper.encodeBitmapToString(source, minWidthAndHeight, maxLongEdge, maxSizeInBytes);
		message.getEmbeddedData().setData(dataAsString);
	}

}
