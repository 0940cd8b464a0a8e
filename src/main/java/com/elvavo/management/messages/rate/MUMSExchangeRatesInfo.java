package com.elvavo.management.messages.rate;

import java.io.Serializable;

/**
 * The rate from one currency to another, and how to show amounts.
 */
public class MUMSExchangeRatesInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private int fromCurrency;
	private int toCurrency;
	private String rate;
	private int precision;
	private String displayFormatInDollar;
	private String displayFormatInCent;

	public int getFromCurrency() {
		return fromCurrency;
	}

	public void setFromCurrency(int fromCurrency) {
		this.fromCurrency = fromCurrency;
	}

	public int getToCurrency() {
		return toCurrency;
	}

	public void setToCurrency(int toCurrency) {
		this.toCurrency = toCurrency;
	}

	public String getRate() {
		return rate;
	}

	public void setRate(String rate) {
		this.rate = rate;
	}

	public int getPrecision() {
		return precision;
	}

	public void setPrecision(int precision) {
		this.precision = precision;
	}

	public String getDisplayFormatInDollar() {
		return displayFormatInDollar;
	}

	public void setDisplayFormatInDollar(String displayFormatInDollar) {
		this.displayFormatInDollar = displayFormatInDollar;
	}

	public String getDisplayFormatInCent() {
		return displayFormatInCent;
	}

	public void setDisplayFormatInCent(String displayFormatInCent) {
		this.displayFormatInCent = displayFormatInCent;
	}

	@Override
	public String toString() {
		return "MUMSExchangeRatesInfo{" + "fromCurrency=" + fromCurrency + ", toCurrency=" + toCurrency + ", rate=" + rate + ", precision=" + precision + ", displayFormatInDollar=" + displayFormatInDollar + ", displayFormatInCent=" + displayFormatInCent + '}';
	}
}
