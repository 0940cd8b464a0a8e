package com.elvavo.management.messages.dto;

import java.io.Serializable;
import java.util.List;
import com.elvavo.management.messages.rate.MUMSChargingRates;
import com.elvavo.management.messages.rate.MUMSExchangeRates;
import proguard.annotation.KeepPublicClassMembers;

/**
 * Charging and exchange rates sent with a login response.
 */
@KeepPublicClassMembers
public class RateTable implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<MUMSChargingRates> chargingRates;
	private List<MUMSExchangeRates> exchangeRates;

	public List<MUMSChargingRates> getChargingRates() {
		return chargingRates;
	}

	public void setChargingRates(List<MUMSChargingRates> chargingRates) {
		this.chargingRates = chargingRates;
	}

	public List<MUMSExchangeRates> getExchangeRates() {
		return exchangeRates;
	}

	public void setExchangeRates(List<MUMSExchangeRates> exchangeRates) {
		this.exchangeRates = exchangeRates;
	}

	@Override
	public String toString() {
		return "RateTable{" + "chargingRates=" + chargingRates + ", exchangeRates=" + exchangeRates + '}';
	}
}
