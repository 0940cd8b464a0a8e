package com.elvavo.management.messages.rate;

import java.io.Serializable;
import java.util.Collection;

/**
 * The rate to one destination.
 */
public class MUMSChargingRatesInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String packageId;
	private String destinationCountryCode;
	private Collection<String> destinationPrefixes;
	private String originArea;
	private String homeArea;
	private String rate;
	private String rateUnit;
	private String connectionFee;
	private boolean blocked;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPackageId() {
		return packageId;
	}

	public void setPackageId(String packageId) {
		this.packageId = packageId;
	}

	public String getDestinationCountryCode() {
		return destinationCountryCode;
	}

	public void setDestinationCountryCode(String destinationCountryCode) {
		this.destinationCountryCode = destinationCountryCode;
	}

	public Collection<String> getDestinationPrefixes() {
		return destinationPrefixes;
	}

	public void setDestinationPrefixes(Collection<String> destinationPrefixes) {
		this.destinationPrefixes = destinationPrefixes;
	}

	public String getOriginArea() {
		return originArea;
	}

	public void setOriginArea(String originArea) {
		this.originArea = originArea;
	}

	public String getHomeArea() {
		return homeArea;
	}

	public void setHomeArea(String homeArea) {
		this.homeArea = homeArea;
	}

	public String getRate() {
		return rate;
	}

	public void setRate(String rate) {
		this.rate = rate;
	}

	public String getRateUnit() {
		return rateUnit;
	}

	public void setRateUnit(String rateUnit) {
		this.rateUnit = rateUnit;
	}

	public String getConnectionFee() {
		return connectionFee;
	}

	public void setConnectionFee(String connectionFee) {
		this.connectionFee = connectionFee;
	}

	public boolean isBlocked() {
		return blocked;
	}

	public void setBlocked(boolean blocked) {
		this.blocked = blocked;
	}

	@Override
	public String toString() {
		return "MUMSChargingRatesInfo{" + "name=" + name + ", packageId=" + packageId + ", destinationCountryCode=" + destinationCountryCode + ", destinationPrefixes=" + destinationPrefixes + ", originArea=" + originArea + ", homeArea=" + homeArea + ", rate=" + rate + ", rateUnit=" + rateUnit + ", connectionFee=" + connectionFee + ", blocked=" + blocked + '}';
	}
}
