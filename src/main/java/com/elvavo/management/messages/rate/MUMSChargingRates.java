package com.elvavo.management.messages.rate;

import java.io.Serializable;
import java.util.Collection;

/**
 * A charging rate table (type is a RateTableManager.ChargingRateType name).
 */
public class MUMSChargingRates implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String carrier;
	private int currency;
	private String type;
	private String startDate;
	private String endDate;
	private Collection<MUMSChargingRatesInfo> rates;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCarrier() {
		return carrier;
	}

	public void setCarrier(String carrier) {
		this.carrier = carrier;
	}

	public int getCurrency() {
		return currency;
	}

	public void setCurrency(int currency) {
		this.currency = currency;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public Collection<MUMSChargingRatesInfo> getRates() {
		return rates;
	}

	public void setRates(Collection<MUMSChargingRatesInfo> rates) {
		this.rates = rates;
	}

	@Override
	public String toString() {
		return "MUMSChargingRates{" + "id=" + id + ", carrier=" + carrier + ", currency=" + currency + ", type=" + type + ", startDate=" + startDate + ", endDate=" + endDate + ", rates=" + rates + '}';
	}
}
