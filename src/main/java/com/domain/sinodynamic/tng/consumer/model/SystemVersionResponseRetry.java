/*
 * Data holder for a system version response: platform, minimum and suggested versions, a
 * force-update URL and version status, endpoint settings, prompt and button texts and help links
 * in EN, TC and SC, top-up types, a root-check switch, system status, and the module zip location
 * and version. It has no logic besides toString.
 */
package com.domain.sinodynamic.tng.consumer.model;

import java.util.Arrays;

public class SystemVersionResponseRetry {
	public String platform;
	public String minimumVersion;
	public String forceUpdateURL;
	public String versionStatus;
	public String messageEN;
	public String messageTC;
	public String messageSC;
	public String buttonMessageEN;
	public String buttonMessageTC;
	public String buttonMessageSC;
	public String endPointDomain;
	public String endPointRoute;
	public String forgetPasswordLinkEN;
	public String forgetPasswordLinkTC;
	public String forgetPasswordLinkSC;
	public String forgetPinLinkEN;
	public String forgetPinLinkTC;
	public String forgetPinLinkSC;
	public String link;
	/**
	 * topupTypes is an array; toString prints it with Arrays.toString, which shows each element's
	 * own toString and prints null for a null array.
	 */
	public TopupType[] topupTypes;
    public String cancelButtonMessageEN;
    public String cancelButtonMessageTC;
    public String cancelButtonMessageSC;
    public String friendlistServerEndpoint;
    public String suggestVersion;
    /**
     * enableRootCheck is a primitive, so it reads false when it is never set.
     */
    public boolean enableRootCheck;
    public String systemStatus;
    public String moduleZipsURL;
    public String moduleZipsVersion;
    public String commonLanguageLink;

	/**
	 * Prints every field except systemStatus. The last three values are printed without quotes and
	 * in a different order from their declaration.
	 */
	@Override
	public String toString() {
		return "SystemVersionResponseRetry{" +
				"platform='" + platform + '\'' +
				", minimumVersion='" + minimumVersion + '\'' +
				", forceUpdateURL='" + forceUpdateURL + '\'' +
				", versionStatus='" + versionStatus + '\'' +
				", messageEN='" + messageEN + '\'' +
				", messageTC='" + messageTC + '\'' +
				", messageSC='" + messageSC + '\'' +
				", buttonMessageEN='" + buttonMessageEN + '\'' +
				", buttonMessageTC='" + buttonMessageTC + '\'' +
				", buttonMessageSC='" + buttonMessageSC + '\'' +
				", endPointDomain='" + endPointDomain + '\'' +
				", endPointRoute='" + endPointRoute + '\'' +
				", forgetPasswordLinkEN='" + forgetPasswordLinkEN + '\'' +
				", forgetPasswordLinkTC='" + forgetPasswordLinkTC + '\'' +
				", forgetPasswordLinkSC='" + forgetPasswordLinkSC + '\'' +
				", forgetPinLinkEN='" + forgetPinLinkEN + '\'' +
				", forgetPinLinkTC='" + forgetPinLinkTC + '\'' +
				", forgetPinLinkSC='" + forgetPinLinkSC + '\'' +
				", link='" + link + '\'' +
				", topupTypes=" + Arrays.toString(topupTypes) +
				", cancelButtonMessageEN='" + cancelButtonMessageEN + '\'' +
				", cancelButtonMessageTC='" + cancelButtonMessageTC + '\'' +
				", cancelButtonMessageSC='" + cancelButtonMessageSC + '\'' +
				", friendlistServerEndpoint='" + friendlistServerEndpoint + '\'' +
				", suggestVersion='" + suggestVersion + '\'' +
				", enableRootCheck=" + enableRootCheck +
				", moduleZipsURL=" + moduleZipsURL +
				", commonLanguageLink=" + commonLanguageLink +
				", moduleZipsVersion=" + moduleZipsVersion +
				'}';
	}
}
