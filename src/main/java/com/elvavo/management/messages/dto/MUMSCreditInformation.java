package com.elvavo.management.messages.dto;

import java.io.Serializable;
import proguard.annotation.KeepPublicClassMembers;

/**
 * Credit balance of the user (1 = active for both statuses).
 */
@KeepPublicClassMembers
public class MUMSCreditInformation implements Serializable {

	private static final long serialVersionUID = 1L;

	private int accountStatus;
	private int creditStatus;
	private int currencyCode;
	private double currentBalance;
	private long creditExpirationTimestamp;

	public int getAccountStatus() {
		return accountStatus;
	}

	public void setAccountStatus(int accountStatus) {
		this.accountStatus = accountStatus;
	}

	public int getCreditStatus() {
		return creditStatus;
	}

	public void setCreditStatus(int creditStatus) {
		this.creditStatus = creditStatus;
	}

	public int getCurrencyCode() {
		return currencyCode;
	}

	public void setCurrencyCode(int currencyCode) {
		this.currencyCode = currencyCode;
	}

	public double getCurrentBalance() {
		return currentBalance;
	}

	public void setCurrentBalance(double currentBalance) {
		this.currentBalance = currentBalance;
	}

	public long getCreditExpirationTimestamp() {
		return creditExpirationTimestamp;
	}

	public void setCreditExpirationTimestamp(long creditExpirationTimestamp) {
		this.creditExpirationTimestamp = creditExpirationTimestamp;
	}

	@Override
	public String toString() {
		return "MUMSCreditInformation{" + "accountStatus=" + accountStatus + ", creditStatus=" + creditStatus + ", currencyCode=" + currencyCode + ", currentBalance=" + currentBalance + ", creditExpirationTimestamp=" + creditExpirationTimestamp + '}';
	}
}
