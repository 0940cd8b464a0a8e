/*
 * Sends outgoing messages for one chat room. It creates or reuses an ElvavoMessage, marks it
 * delivering, inserts it into the database, adds receipt requests and hands it to the message
 * service. If any of those steps throws, it marks the stored message OUTGOING_DELIVERY_FAILED.
 * resendMessage and forwardMessage check status and type on the caller's thread and throw there.
 * The sending itself, for all three entry points, runs on the scheduler's background thread, where
 * exceptions are only logged. All collaborators are taken from the OutgoingMessageModule at
 * construction. Subclasses adjust the pipeline through the protected hooks, such as
 * createMessageForSending, getDeliveringStatus, prepareForDelivery, applyContentToMessage and
 * markDeliveryFailed.
 */
package com.elvavo.chat.outgoing.simple;

import android.support.annotation.NonNull;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.elvavo.chat.message.CommonMessageContentTypeMatcher;
import com.elvavo.chat.message.IM800Message;
import com.elvavo.chat.message.ElvavoMessage;
import com.elvavo.chat.message.ElvavoMessageBuilder;
import com.elvavo.chat.outgoing.MessageSender;
import com.elvavo.chat.outgoing.MessageSenderChatRoom;
import com.elvavo.chat.outgoing.OutgoingMessageModule;
import com.elvavo.chat.outgoing.exception.M800DeliverMessageException;
import com.elvavo.chat.outgoing.exception.M800ForwardMessageException;
import com.elvavo.chat.outgoing.exception.M800IllegalMessageStateException;
import com.elvavo.chat.outgoing.exception.M800ResendInvalidMessageException;
import com.elvavo.chat.outgoing.exception.M800ResendMessageException;
import com.elvavo.chat.outgoing.exception.M800SendUnsupportedMessageException;
import com.elvavo.chat.outgoing.util.DbObjectProvider;
import com.elvavo.chat.outgoing.util.OutgoingMessageServiceManager;
import com.elvavo.chat.outgoing.util.SendMessageDbManager;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.utils.Logger;
import com.elvavo.utils.ElvavoScheduler;

public class SimpleMessageSender implements MessageSender {
	private static final String TAG = SimpleMessageSender.class.getSimpleName();

	protected MessageSenderChatRoom chatRoom;
	protected ElvavoMessageBuilder messageBuilder;
	protected SendMessageDbManager dbManager;
	private OutgoingMessageServiceManager serviceManager;
	protected ElvavoScheduler scheduler;
	private OutgoingMessageServiceManager.OnDeliverErrorListener deliverErrorListener;
	protected Logger logger;
	protected OutgoingMessageModule module;
	protected CommonMessageContentTypeMatcher contentTypeMatcher;
	protected DbObjectProvider dbObjectProvider;
	protected ManagedObjectContext context;
	protected ObjectMapper objectMapper;

	public SimpleMessageSender(MessageSenderChatRoom chatRoom, OutgoingMessageModule module) {
		this.messageBuilder = module.getMessageBuilder();
		this.chatRoom = chatRoom;
		this.dbManager = module.getDbManager();
		this.serviceManager = module.getMessageServiceManager();
		this.scheduler = module.getScheduler();
		this.deliverErrorListener = module.getDeliverErrorListener();
		this.logger = module.getLogger();
		this.module = module;
		this.contentTypeMatcher = module.getCommonMessageContentTypeMatcher();
		this.dbObjectProvider = module.getDbObjectProvider();
		this.context = module.getContext();
		this.objectMapper = module.getObjectMapper();

	}

	@Override
	public boolean accept(MessageAdapter messageAdapter) {
		return true;
	}

	@Override
	public boolean accept(ElvavoMessage message) {
		return true;
	}

	@Override
	public final void sendMessage(final MessageAdapter content) {

		// Returns at once; failures show up only in the log and in the stored message status,
		// never as an exception to the caller.
		scheduler.submitToBackgroundThread(new Runnable() {
			@Override
			public void run() {
				try {
					sendContent(content, null);
				} catch (Exception e) {
					logErrorWithMessage(TAG, "failed to send message.", e);
				}
			}
		});

	}

	@Override
	public final void resendMessage(@NonNull final ElvavoMessage message) throws M800ResendMessageException {
		IM800Message.MessageStatus status = message.getStatus();
		// Only a failed message whose data is not removed may be resent; a removed failed message
		// falls through to default and is rejected, as is every other status.
		switch (status) {
			case OUTGOING_DELIVERY_FAILED:
			case OUTGOING_PROCESSING_FAILED:
				if (!message.getData().isRemoved()) {
					break;
				}
			default:
				throw new M800ResendInvalidMessageException(getRoomId(), message.getMessageId());
		}

		scheduler.submitToBackgroundThread(new Runnable() {
			@Override
			public void run() {
				try {
					// A null adapter makes sendContent reuse this message and keep its prior
					// status for prepareForDelivery.
					sendContent(null, message);
				} catch (Exception e) {
					logException(TAG, e);
				}
			}
		});

	}

	@Override
	public void forwardMessage(@NonNull final ElvavoMessage oldMessage) throws M800ForwardMessageException {
		IM800Message.MessageContentType contentType = oldMessage.getContentType();
		boolean acceptedContentType;
		// Types outside this list are rejected before the status is examined.
		switch (contentType) {
			case normal:
			case sticker:
			case animation:
			case image:
			case audio:
			case video:
			case youtube:
			case youku:
			case itunes:
			case voice_sticker:
			case sms:
			case location:
			case file:
				acceptedContentType = true;
				break;
			default:
				acceptedContentType = false;
		}
		if (!acceptedContentType) {
			throw new M800SendUnsupportedMessageException("Cannot forward this type of message: " + contentType);
		}

		IM800Message.MessageStatus status = oldMessage.getStatus();
		// Messages that are invalid, or outgoing and still pending or failed, cannot be forwarded;
		// every other status, such as a delivered one, passes.
		switch (status) {
			case INVALID:
			case OUTGOING_PROCESSING:
			case OUTGOING_PROCESSING_FAILED:
			case OUTGOING_DELIVERING:
			case OUTGOING_DELIVERY_FAILED:
				throw new M800IllegalMessageStateException("Cannot forward message in this state:" + status, null);
		}

		scheduler.submitToBackgroundThread(new Runnable() {
			@Override
			public void run() {
				try {
					sendForwardedMessage(oldMessage);
				} catch (Exception e) {
					logger.e(TAG, e);
				}
			}
		});

	}

	void sendForwardedMessage(@NonNull ElvavoMessage oldMessage) {
		// The new message takes its id and room settings from this room; copyMessage then fills in
		// the old message's content.
		ElvavoMessage forwardedMessage = createMessageForSending();
		messageBuilder.copyMessage(oldMessage, forwardedMessage);

		// This sets OUTGOING_DELIVERING directly, and addReceiptRequests is called directly below.
		// Overrides of getDeliveringStatus and prepareForDelivery therefore do not apply to
		// forwards.
		forwardedMessage.getData().setStatus(IM800Message.MessageStatus.OUTGOING_DELIVERING);

		try {
			// A failed insert skips both receipts and delivery and goes straight to
			// markDeliveryFailed.
			insertMessage(forwardedMessage);
			addReceiptRequests(forwardedMessage);
			deliverMessage(forwardedMessage);

		} catch (SendMessageDbManager.InsertMessageException | M800DeliverMessageException e) {
			logErrorWithMessage(TAG, e.getMessage(), e);
			markDeliveryFailed(forwardedMessage);
		}
	}

	/*
	 * Step 1, create a new ElvavoMessage for sending, default to text type
	 */
	protected ElvavoMessage createMessageForSending() {
		ElvavoMessage message = newOutgoingMessage();
		message.getData().setRoomType(chatRoom.getType());
		message.setContentType(IM800Message.MessageContentType.normal);
		message.setTo(chatRoom.getRecipientId());
		message.setRecipientRead(false);
		// Gives the room a last chance to adjust the message before it is stored.
		chatRoom.onPrepareInsertMessage(message);
		return message;
	}

	/**
	 * Hook used by applyDeliveringStatus in sendContent, letting subclasses store a different
	 * in-flight status.
	 */
	protected IM800Message.MessageStatus getDeliveringStatus() {
		return IM800Message.MessageStatus.OUTGOING_DELIVERING;
	}

	/**
	 * Step 3, insert the updated ElvavoMessage to database, a hyper-link call to 
	 * dbManager.insertElvavoMessage(message, chatRoom.getData()).
	 * If this step fails, we won't do any further actions.
	 */
	void insertMessage(ElvavoMessage message) throws SendMessageDbManager.InsertMessageException {
		dbManager.insertElvavoMessage(message, chatRoom.getData());
	}

	/**
	 * Step 4, prepare for delivering the message. 
	 * This includes add receipt request extension to the messages
	 */
	void prepareDelivery(ElvavoMessage message, IM800Message.MessageStatus currentStatus) throws PrepareDeliverMessageException {
		// Delegates to the overridable prepareForDelivery, so subclasses can add steps or abort by
		// throwing.
		prepareForDelivery(message, currentStatus);
	}

	/**
	 * Step 5, delivering the message. 
	 */
	void deliverMessage(ElvavoMessage message) throws M800DeliverMessageException {
		// Use the message service to send the message
		serviceManager.deliverMessage(message, deliverErrorListener);
	}

	void applyDeliveringStatus(ElvavoMessage message) {
		message.getData().setStatus(getDeliveringStatus());
	}

	/**
	 * We support two types of input for sending data:
	 * 1. messageAdapter content 
	 * 2. elvavoMessage
	 */
	void sendContent(MessageAdapter content, ElvavoMessage elvavoMessage) {
		// Stays null for new content; for a resend it keeps the pre-send status, e.g.
		// OUTGOING_DELIVERY_FAILED, so prepareForDelivery can tell resends apart.
		IM800Message.MessageStatus currentStatus = null;
		ElvavoMessage messageToSend;
		if (elvavoMessage == null) {
			// create message for sending
			messageToSend = createMessageForSending();

			// apply message adapter content to the elvavoMessage
			applyContentToMessage(content, messageToSend);
		} else {
			messageToSend = elvavoMessage;
			// This must be read before applyDeliveringStatus below overwrites the status.
			currentStatus = elvavoMessage.getStatus();
		}

		// update the status of the message to the delivering status
		applyDeliveringStatus(messageToSend);

		// Insertion comes before preparation and delivery, so that markDeliveryFailed can reload
		// the stored record by id when a later step throws.
		try {
			// insert updated message to database
			insertMessage(messageToSend);

			// prepare for delivery, this includes add receipt request extension
			prepareDelivery(messageToSend, currentStatus);

			// deliver the message
			deliverMessage(messageToSend);

		} catch (SendMessageDbManager.InsertMessageException | PrepareDeliverMessageException | M800DeliverMessageException e) {
			logErrorWithMessage(TAG, e.getMessage(), e);
			markDeliveryFailed(messageToSend);
		}
	}    

	protected void prepareForDelivery(ElvavoMessage message, IM800Message.MessageStatus currentStatus) throws PrepareDeliverMessageException {
		// The default preparation only adds receipt requests and never throws.
		addReceiptRequests(message);
	}

	/**
	 * A server receipt is always requested; a client receipt is requested only when the room asks
	 * for one.
	 */
	private void addReceiptRequests(ElvavoMessage message) {
		// Determine if we should add receipt request for client-to-client delivery
		if (chatRoom.shouldAddClientReceiptRequest()) {
			// Indicate that we want client-to-client receipts
			message.addClientReceiptRequest();
		}
		// We always request server-to-client receipts
		message.addServerReceiptRequest();
	}

	/**
	 * Utility method to set the status of a message to OUTGOING_DELIVERY_FAILED
	 * and save it to the database.
	 */
	protected void markDeliveryFailed(ElvavoMessage elvavoMessage) {
		// The message is reloaded by id and the failure saved on that copy, so it lands on the
		// stored record.
		ElvavoMessage refreshedMessage = messageBuilder.fromMessageId(elvavoMessage.getMessageId());
		refreshedMessage.setStatus(IM800Message.MessageStatus.OUTGOING_DELIVERY_FAILED);
		dbManager.saveMessageData(refreshedMessage);
	}

	protected ElvavoMessage newOutgoingMessage() {
		// The room decides whether the outgoing message may carry a nickname.
		return messageBuilder.newOutgoingMessage(chatRoom.getRoomId(), chatRoom.canUseNickName());
	}

	/**
	 * Step 2, apply the MessageAdapter content to the ElvavoMessage
	 * and also set the content type of the message by performing match.
	 */
	protected void applyContentToMessage(MessageAdapter content, ElvavoMessage message) {
		// The adapter fills the message first; the matcher then replaces the type with one derived
		// from the filled message and the room type.
		content.applyContentToMessage(message, module);

		//Match the content type
		message.setContentType(contentTypeMatcher.match(message, chatRoom.getType()));
	}

	protected void logDebug(String tag, String message) {
		logger.d(tag, message);
	}

	protected void logErrorWithMessage(String tag, String message, Exception e) {
		logger.e(tag, message, e);
	}

	protected void logException(String tag, Exception e) {
		logger.e(tag, e);
	}

	@Override
	public String getRoomId() {
		return chatRoom.getRoomId();
	}

	/**
	 * Checked failure that prepareForDelivery may throw; sendContent catches it, logs it and marks
	 * the message delivery-failed.
	 */
	public static class PrepareDeliverMessageException extends Exception {
		private static final long serialVersionUID = 9096217765504144687L;

		public PrepareDeliverMessageException() {
			super();
		}

		public PrepareDeliverMessageException(String message) {
			super(message);
		}

		public PrepareDeliverMessageException(String message, Throwable cause) {
			super(message, cause);
		}

		public PrepareDeliverMessageException(Throwable cause) {
			super(cause);
		}
	}
}
