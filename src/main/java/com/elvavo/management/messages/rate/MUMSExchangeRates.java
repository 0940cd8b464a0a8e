package com.elvavo.management.messages.rate;

import java.io.Serializable;
import java.util.Collection;

/**
 * An exchange rate table.
 */
public class MUMSExchangeRates implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String carrier;
	private Collection<MUMSExchangeRatesInfo> rates;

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

	public Collection<MUMSExchangeRatesInfo> getRates() {
		return rates;
	}

	public void setRates(Collection<MUMSExchangeRatesInfo> rates) {
		this.rates = rates;
	}

	@Override
	public String toString() {
		return "MUMSExchangeRates{" + "id=" + id + ", carrier=" + carrier + ", rates=" + rates + '}';
	}
}
