/*
 * Reply to a login, holding provisional application information, an sso token, credit information,
 * a capabilities string with its capsig, an expiry value, a rate table and two etag strings. Each
 * field is filled and read through plain setters and getters, with no checks and no links between
 * them. Jackson uses the type name to pick this class.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.elvavo.management.messages.dto.MUMSApplicationProvisionalInformation;
import com.elvavo.management.messages.dto.MUMSCreditInformation;
import com.elvavo.management.messages.dto.RateTable;

@JsonTypeName("UserLoginResponse")
public class MUMSUserLoginResponse extends MUMSResponse {

	private static final long serialVersionUID = 5418264827453453940L;

	private MUMSApplicationProvisionalInformation provisionalInformation;
	private String ssoToken;
	private MUMSCreditInformation creditInfo;
	private String capabilities;
	private String capsig;
	/**
	 * Primitive, so an unset expiry reads as 0 rather than null.
	 */
	private long expires;
    private RateTable rateTable;
    /**
     * Both etag strings are stored beside the rate table and passed through unchanged.
     */
    private String chargingRateEtag;
    private String exchangeRateEtag;

	public MUMSApplicationProvisionalInformation getProvisionalInformation() {
		return provisionalInformation;
	}

	public void setProvisionalInformation(MUMSApplicationProvisionalInformation provisionalInformation) {
		this.provisionalInformation = provisionalInformation;
	}

	public String getSsoToken() {
		return ssoToken;
	}

	public void setSsoToken(String ssoToken) {
		this.ssoToken = ssoToken;
	}

	/**
	 * The accessors are spelled capabilites, so bean-style mappers expose the property under that
	 * spelling, while the field and toString use capabilities.
	 */
	public String getCapabilites() {
		return capabilities;
	}

	public void setCapabilites(String capabilites) {
		this.capabilities = capabilites;
	}

    public String getCapsig() {
        return capsig;
    }

    public void setCapsig(String capsig) {
        this.capsig = capsig;
    }

    public long getExpires() {
        return expires;
    }

    public void setExpires(long expires) {
        this.expires = expires;
    }

	public MUMSCreditInformation getCreditInfo() {
		return creditInfo;
	}

	public void setCreditInfo(MUMSCreditInformation creditInfo) {
		this.creditInfo = creditInfo;
	}

    public RateTable getRateTable() {
        return rateTable;
    }

    public void setRateTable(RateTable rateTable) {
        this.rateTable = rateTable;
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

	/**
	 * Prints all nine fields on one line, including the sso token and capsig.
	 */
	@Override
	public String toString() {
		return "MUMSUserLoginResponse{" + "provisionalInformation=" + provisionalInformation + ", ssoToken='"
				+ ssoToken + '\'' + ", creditInfo=" + creditInfo + ", capabilities='" + capabilities + '\'' + ", capsig='" + capsig
				+ '\'' + ", expires=" + expires + ", rateTable=" + rateTable + ", chargingRateEtag='" + chargingRateEtag
				+ '\'' + ", exchangeRateEtag='" + exchangeRateEtag + '\'' + '}';
	}
}
