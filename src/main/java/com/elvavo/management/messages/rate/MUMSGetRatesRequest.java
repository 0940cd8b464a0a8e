package com.elvavo.management.messages.rate;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.elvavo.management.messages.MUMSRequest;

/**
 * Asks for the call and SMS rate tables of the user's carrier.
 */
@JsonTypeName("GetRatesRequest")
public class MUMSGetRatesRequest extends MUMSRequest {

	private static final long serialVersionUID = 1L;

	private String homeCountryCode;
	private String originCountryCode;
	private String prevOriginCountryCode;
	private String fromCurrencyCountryCode;

	public String getHomeCountryCode() {
		return homeCountryCode;
	}

	public void setHomeCountryCode(String homeCountryCode) {
		this.homeCountryCode = homeCountryCode;
	}

	public String getOriginCountryCode() {
		return originCountryCode;
	}

	public void setOriginCountryCode(String originCountryCode) {
		this.originCountryCode = originCountryCode;
	}

	public String getPrevOriginCountryCode() {
		return prevOriginCountryCode;
	}

	public void setPrevOriginCountryCode(String prevOriginCountryCode) {
		this.prevOriginCountryCode = prevOriginCountryCode;
	}

	public String getFromCurrencyCountryCode() {
		return fromCurrencyCountryCode;
	}

	public void setFromCurrencyCountryCode(String fromCurrencyCountryCode) {
		this.fromCurrencyCountryCode = fromCurrencyCountryCode;
	}

	@Override
	public String toString() {
		return "MUMSGetRatesRequest{" + "homeCountryCode=" + homeCountryCode + ", originCountryCode=" + originCountryCode + ", prevOriginCountryCode=" + prevOriginCountryCode + ", fromCurrencyCountryCode=" + fromCurrencyCountryCode + '}';
	}
}
