/*
 * Carries one instruction to give a user credit: a reason, the target user and carrier, an amount,
 * and optional free-form string pairs. Callers fill it through setters. addCustomData builds the
 * extra pairs one at a time, without the map having to be set first.
 */
package com.elvavo.management.messages;

import com.google.common.base.MoreObjects;
import com.google.common.collect.Maps;
import com.elvavo.management.messages.dto.EarnCreditReason;

import java.util.Map;

public class GiveCreditDirective {
	private EarnCreditReason earnCreditReason;
	private String targetUsername;
	private String targetCarrierName;
	private double creditAmount;
	/**
	 * Stays null until setCustomEventData or the first addCustomData call. A map passed to the
	 * setter is kept as is, so later additions write into that same map.
	 */
	private Map<String, String> customEventData;

	public EarnCreditReason getEarnCreditReason() {
		return earnCreditReason;
	}

	public void setEarnCreditReason(EarnCreditReason earnCreditReason) {
		this.earnCreditReason = earnCreditReason;
	}

	public String getTargetUsername() {
		return targetUsername;
	}

	public void setTargetUsername(String targetUsername) {
		this.targetUsername = targetUsername;
	}

	public String getTargetCarrierName() {
		return targetCarrierName;
	}

	public void setTargetCarrierName(String targetCarrierName) {
		this.targetCarrierName = targetCarrierName;
	}

	public double getCreditAmount() {
		return creditAmount;
	}

	public void setCreditAmount(double creditAmount) {
		this.creditAmount = creditAmount;
	}

	public Map<String, String> getCustomEventData() {
		return customEventData;
	}

	public void setCustomEventData(Map<String, String> customEventData) {
		this.customEventData = customEventData;
	}

	/**
	 * Creates a HashMap on first use, then puts the pair. A repeated name replaces its earlier
	 * value, so adding ("a","1") then ("a","2") leaves one entry, a=2.
	 */
	public void addCustomData(String name, String value) {
		if (this.customEventData == null) {
			this.customEventData = Maps.newHashMap();
		}
		this.customEventData.put(name, value);
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this).add("earnCreditReason", earnCreditReason)
				.add("targetUsername", targetUsername).add("targetCarrierName", targetCarrierName)
				.add("creditAmount", creditAmount).add("customEventData", customEventData).toString();
	}
}
