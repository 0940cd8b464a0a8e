package com.m800.sdk.chat;

/**
 * An SMS sent from an SMS chat room, with its cost, part count, sent count and error.
 */
public interface IM800SMSChatMessage extends IM800TextChatMessage {
    enum SMSError {
        GeneralError(1), NotEnoughCredit(2), InvalidNumber(3), DestinationBlocked(4), DeliveryFailed(5);

        public final int code;

        SMSError(int code) {
            this.code = code;
        }
    }

    double getCost();

    int getMessageCount();

    int getSentCount();

    SMSError getError();

    String getRecipientPhoneNumber();
}
