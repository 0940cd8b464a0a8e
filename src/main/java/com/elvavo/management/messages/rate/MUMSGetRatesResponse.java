package com.elvavo.management.messages.rate;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.elvavo.management.messages.MUMSResponse;
import java.util.Collection;

/**
 * The rate tables, with an etag for each; an unchanged etag means the local table stands.
 */
@JsonTypeName("GetRatesResponse")
public class MUMSGetRatesResponse extends MUMSResponse {

	private static final long serialVersionUID = 1L;

	private Collection<MUMSChargingRates> chargingRates;
	private Collection<MUMSExchangeRates> exchangeRates;
	private String chargingRateEtag;
	private String exchangeRateEtag;

	public Collection<MUMSChargingRates> getChargingRates() {
		return chargingRates;
	}

	public void setChargingRates(Collection<MUMSChargingRates> chargingRates) {
		this.chargingRates = chargingRates;
	}

	public Collection<MUMSExchangeRates> getExchangeRates() {
		return exchangeRates;
	}

	public void setExchangeRates(Collection<MUMSExchangeRates> exchangeRates) {
		this.exchangeRates = exchangeRates;
	}

	public String getChargingRateEtag() {
		return chargingRateEtag;
	}

	public void setChargingRateEtag(String chargingRateEtag) {
		this.chargingRateEtag = chargingRateEtag;
	}

	public String getExchangeRateEtag() {
		return exchangeRateEtag;
	}

	public void setExchangeRateEtag(String exchangeRateEtag) {
		this.exchangeRateEtag = exchangeRateEtag;
	}

	@Override
	public String toString() {
		return "MUMSGetRatesResponse{" + "chargingRates=" + chargingRates + ", exchangeRates=" + exchangeRates + ", chargingRateEtag=" + chargingRateEtag + ", exchangeRateEtag=" + exchangeRateEtag + '}';
	}
}
