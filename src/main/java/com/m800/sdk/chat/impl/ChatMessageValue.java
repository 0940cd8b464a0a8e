package com.m800.sdk.chat.impl;

/**
 * Keys of the Bundle a chat message's updateData reads (the key is the constant's name).
 */
enum ChatMessageValue {
    Date, SenderJID, RecipientJID, Status, IsDisplayed, EphemeralTTL,
    MediaFileURL, MediaFileSize, MediaFileDuration, MediaFileLocalPath, MediaThumbnailPath,
    SMSCost, SMSCount, SMSSentCount, SMSErrorCode
}
