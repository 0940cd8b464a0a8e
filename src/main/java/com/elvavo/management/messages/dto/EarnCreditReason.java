package com.elvavo.management.messages.dto;

/**
 * Reason for earning credit, sent by its name in an EarnCreditRequest.
 */
public enum EarnCreditReason {
	INVITE,
	SHARE,
	RATE_APP
}
