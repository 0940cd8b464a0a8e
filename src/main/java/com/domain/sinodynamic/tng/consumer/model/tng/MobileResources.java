/*
 * Holds remote configuration for the client: a version JSON URL, a language link, app keys,
 * per-language URLs, and links to various web features. Setters return this so they can be
 * chained. The fields from merchantDollarURL onward have getters only, and no method in this class
 * writes them. toString prints every field.
 */
package com.domain.sinodynamic.tng.consumer.model.tng;

public class MobileResources {

    /**
     * Every field starts as null, and each getter returns null until a value is assigned.
     */
    private String versionJSONURL;
    private String languageLink;
    private String funMoneyRedirectLink;
    /**
     * The two app key fields sit beside their related URLs. They are plain strings, and nothing
     * here checks their format.
     */
    private String moneySQAppKey;
    /**
     * Three parallel URL fields with different suffixes. Picking one is left to the caller, since
     * this class maps no language to a field.
     */
    private String moneySQENURL;
    private String moneySQTCURL;
    private String moneySQSCURL;
    private String globalSimTopupURL;
    private String funMoneyAppKey;
    /**
     * No setter exists from this field down, so these values stay null unless something outside
     * this class's own methods assigns them.
     */
    private String merchantDollarURL;
    private String myWalletURL;
    private String webLibraryURL;
    private String globalRemittanceURL;
    private String globalBillPaymentURL;

    /**
     * Plain strings like the rest. The promotion and V2 remittance links are stored separately
     * from globalRemittanceURL, and none is derived from another.
     */
    private String globalRemittancePromotionURL;
    private String globalRemittanceV2URL;

    public String getWebLibraryURL() {
        return webLibraryURL;
    }

    /**
     * Returns this, so configuration can be built in one expression, for example new
     * MobileResources().setVersionJSONURL(a).setLanguageLink(b).
     */
    public MobileResources setWebLibraryURL(String webLibraryURL) {
        this.webLibraryURL = webLibraryURL;
        return this;
    }

    public String getVersionJSONURL() {
        return versionJSONURL;
    }

    /**
     * Any string or null is accepted as it is, with no URL check.
     */
    public MobileResources setVersionJSONURL(String versionJSONURL) {
        this.versionJSONURL = versionJSONURL;
        return this;
    }

    public String getLanguageLink() {
        return languageLink;
    }

    public MobileResources setLanguageLink(String languageLink) {
        this.languageLink = languageLink;
        return this;
    }

    public String getFunMoneyRedirectLink() {
        return funMoneyRedirectLink;
    }

    public MobileResources setFunMoneyRedirectLink(String funMoneyRedirectLink) {
        this.funMoneyRedirectLink = funMoneyRedirectLink;
        return this;
    }

    public String getMoneySQAppKey() {
        return moneySQAppKey;
    }

    /**
     * The key is stored as given, with no trimming or validation.
     */
    public MobileResources setMoneySQAppKey(String moneySQAppKey) {
        this.moneySQAppKey = moneySQAppKey;
        return this;
    }

    public String getMoneySQENURL() {
        return moneySQENURL;
    }

    public MobileResources setMoneySQENURL(String moneySQENURL) {
        this.moneySQENURL = moneySQENURL;
        return this;
    }

    public String getMoneySQTCURL() {
        return moneySQTCURL;
    }

    public MobileResources setMoneySQTCURL(String moneySQTCURL) {
        this.moneySQTCURL = moneySQTCURL;
        return this;
    }

    public String getMoneySQSCURL() {
        return moneySQSCURL;
    }

    public MobileResources setMoneySQSCURL(String moneySQSCURL) {
        this.moneySQSCURL = moneySQSCURL;
        return this;
    }

    public String getGlobalSimTopupURL() {
        return globalSimTopupURL;
    }

    public MobileResources setGlobalSimTopupURL(String globalSimTopupURL) {
        this.globalSimTopupURL = globalSimTopupURL;
        return this;
    }

    public String getFunMoneyAppKey() {
        return funMoneyAppKey;
    }

    public MobileResources setFunMoneyAppKey(String funMoneyAppKey) {
        this.funMoneyAppKey = funMoneyAppKey;
        return this;
    }

    /**
     * A getter-only field: it returns null unless a value was placed in the field by means other
     * than this class's methods.
     */
    public String getMerchantDollarURL() {
        return merchantDollarURL;
    }

    public String getMyWalletURL() {
        return myWalletURL;
    }

    public String getGlobalRemittanceURL() {
        return globalRemittanceURL;
    }

    public String getGlobalBillPaymentURL() {
        return globalBillPaymentURL;
    }

    public String getGlobalRemittancePromotionURL() {
        return globalRemittancePromotionURL;
    }

    public String getGlobalRemittanceV2URL() {
        return globalRemittanceV2URL;
    }

    /**
     * Prints every field, including both app key values, so logging this object writes those keys
     * out as well.
     */
    @Override
    public String toString() {
        return "MobileResources{" +
                "versionJSONURL='" + versionJSONURL + '\'' +
                ", languageLink='" + languageLink + '\'' +
                ", funMoneyRedirectLink='" + funMoneyRedirectLink + '\'' +
                ", moneySQAppKey='" + moneySQAppKey + '\'' +
                ", moneySQENURL='" + moneySQENURL + '\'' +
                ", moneySQTCURL='" + moneySQTCURL + '\'' +
                ", moneySQSCURL='" + moneySQSCURL + '\'' +
                ", globalSimTopupURL='" + globalSimTopupURL + '\'' +
                ", funMoneyAppKey='" + funMoneyAppKey + '\'' +
                ", merchantDollarURL='" + merchantDollarURL + '\'' +
                ", myWalletURL='" + myWalletURL + '\'' +
                ", webLibraryURL='" + webLibraryURL + '\'' +
                ", globalRemittanceURL='" + globalRemittanceURL + '\'' +
                ", globalBillPaymentURL='" + globalBillPaymentURL + '\'' +
                ", globalRemittancePromotionURL='" + globalRemittancePromotionURL + '\'' +
                ", globalRemittanceV2URL='" + globalRemittanceV2URL + '\'' +
                '}';
    }

}
