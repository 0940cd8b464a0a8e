/*
 * Builds the SMS view of a stored chat message and keeps it current. The constructor turns the
 * recipient JID into a phone number, clears the JID, and copies cost, part counts and error from
 * the linked SMS record. updateData later applies string-valued bundle entries to the same fields
 * and to the inherited message fields. Error codes become SMSError constants through
 * findErrorByCode, which gives null for any code with no matching constant.
 */
package com.m800.sdk.chat.impl;

import android.os.Bundle;
import android.text.TextUtils;

import com.m800.sdk.chat.IM800SMSChatMessage;
import com.elvavo.Log;
import com.elvavo.chat.message.IM800Message;
import com.elvavo.database.DBChatMessageView;
import com.elvavo.database.DBSmsMessage;

import java.util.Date;

class M800SMSChatMessageImpl extends M800TextChatMessageImpl implements IM800SMSChatMessage {
    private static final String logTag = M800SMSChatMessageImpl.class.getSimpleName();

    private double cost;
    private int messageCount;
    private int sentCount;
    private String recipientPhoneNumber;
    private SMSError error;

    M800SMSChatMessageImpl(DBChatMessageView chatMessageView, M800ChatRoomUtils chatRoomUtils) {
        super(chatMessageView, chatRoomUtils);

        // The recipient address is moved into recipientPhoneNumber and the JID is cleared, so
        // after construction only the phone number is kept.
        String jid = getRecipientJID();
        if (jid != null) {
            // Keeps the part before the first "@": "+85212345678@host" gives "+85212345678", and a
            // value without "@" is kept whole.
            setRecipientPhoneNumber(jid.split("@")[0]);
            setRecipientJID(null);
        }

        // With no linked SMS record, cost and both counts stay at their defaults of 0 and error
        // stays null.
        DBSmsMessage smsMessage = chatMessageView.getSmsMessage();
        if (smsMessage != null) {
            setCost(smsMessage.getSmsCost());
            setMessageCount(smsMessage.getSmsCount());
            setSentCount(smsMessage.getSmsSuccessCount());
            // A stored code that no SMSError constant carries sets the error to null.
            setError(findErrorByCode(smsMessage.getErrorCode()));
        }
    }

    private void setCost(double cost) {
        this.cost = cost;
    }

    private void setMessageCount(int messageCount) {
        this.messageCount = messageCount;
    }

    private void setSentCount(int sentCount) {
        this.sentCount = sentCount;
    }

    /**
     * Unlike the other setters this one is not private, so other classes in the package can change
     * the error.
     */
    void setError(SMSError error) {
        this.error = error;
    }

    private void setRecipientPhoneNumber(String recipientPhoneNumber) {
        this.recipientPhoneNumber = recipientPhoneNumber;
    }

    @Override
    public double getCost() {
        return cost;
    }

    @Override
    public int getMessageCount() {
        return messageCount;
    }

    @Override
    public int getSentCount() {
        return sentCount;
    }

    @Override
    public SMSError getError() {
        return error;
    }

    @Override
    public String getRecipientPhoneNumber() {
        return recipientPhoneNumber;
    }

    @Override
    public void updateData(Bundle bundle) {
        // Each key is handled on its own; keys that are not names of ChatMessageValue constants
        // are logged and skipped, so unrelated bundle entries do no harm.
        for (String key : bundle.keySet()) {
            ChatMessageValue value = null;
            try {
                value = ChatMessageValue.valueOf(key);
            } catch (IllegalArgumentException e) {
                // Bundle contains key-value pairs that not relative to chat message
                Log.w(logTag, "IllegalArgumentException bundle key: " + key);
            }

            if (value != null) {
                // The try is per key, so a bad value such as "abc" for SMSCost throws
                // NumberFormatException, is logged, and the remaining keys are still applied.
                try {
                    // Every value is read as a String, so numbers and dates must arrive as decimal
                    // text; a missing or non-String value yields null and then fails in parsing.
                    String stringValue = bundle.getString(key);
                    switch (value) {
                        case Date:
                            // Expects milliseconds since the epoch, e.g. "1500000000000".
                            setDate(new Date(Long.parseLong(stringValue)));
                            break;
                        case SenderJID:
                            setSenderJID(stringValue);
                            break;
                        case RecipientJID:
                            // A null value leaves the earlier phone number in place but still
                            // clears the JID.
                            if (stringValue != null) {
                                setRecipientPhoneNumber(stringValue.split("@")[0]);
                            }
                            setRecipientJID(null);
                            break;
                        case Status:
                            // The string must be the exact name of an IM800Message.MessageStatus
                            // constant; chatRoomUtils then converts it to this SDK's status.
                            setStatus(getChatRoomUtils().toMessageStatus(IM800Message.MessageStatus.valueOf(stringValue)));
                            break;
                        case IsDisplayed:
                            // Only the exact string "1" marks the message displayed; "true", "0"
                            // or null all give false.
                            setDisplayed(TextUtils.equals(stringValue, "1"));
                            break;

                        // SMS related value
                        case SMSCost:
                            setCost(Double.valueOf(stringValue).doubleValue());
                            break;
                        case SMSCount:
                            setMessageCount(Integer.valueOf(stringValue).intValue());
                            break;
                        case SMSSentCount:
                            setSentCount(Integer.valueOf(stringValue).intValue());
                            break;
                        case SMSErrorCode:
                            // An unknown code sets the error to null, replacing any error set
                            // before.
                            SMSError smsError = findErrorByCode(Integer.valueOf(stringValue).intValue());
                            setError(smsError);
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    Log.e(logTag, "Failed to update data", e);
                }
            }
        }
    }

    /**
     * Linear scan of SMSError.values() comparing each constant's code field; the first match wins
     * and null is returned when none matches.
     */
    private SMSError findErrorByCode(int code) {
        SMSError smsError = null;
        for (SMSError error : SMSError.values()) {
            if (error.code == code) {
                smsError = error;
                break;
            }
        }

        return smsError;
    }
}
