/*
 * Holds one transaction QR code record: a unique code, an auth code, creation and expiry times
 * kept as plain strings, and an enabled flag. Each setter returns this, so a record can be filled
 * in one chained expression, and toString prints all five fields.
 */
package com.domain.sinodynamic.tng.consumer.model;

public class TxQRCode {
    private String uniqueCode;
    private String authCode;
    /**
     * Both times are stored unparsed, so any date format, any time-zone handling and any expiry
     * check against expiryDatetime are left to the caller.
     */
    private String createDatetime;
    private String expiryDatetime;
    private boolean enable;

    public String getUniqueCode() {
        return uniqueCode;
    }

    public TxQRCode setUniqueCode(String uniqueCode) {
        this.uniqueCode = uniqueCode;
        return this;
    }

    public String getAuthCode() {
        return authCode;
    }

    public TxQRCode setAuthCode(String authCode) {
        this.authCode = authCode;
        return this;
    }

    public String getCreateDatetime() {
        return createDatetime;
    }

    public TxQRCode setCreateDatetime(String createDatetime) {
        this.createDatetime = createDatetime;
        return this;
    }

    public String getExpiryDatetime() {
        return expiryDatetime;
    }

    public TxQRCode setExpiryDatetime(String expiryDatetime) {
        this.expiryDatetime = expiryDatetime;
        return this;
    }

    public boolean isEnable() {
        return enable;
    }

    public TxQRCode setEnable(boolean enable) {
        this.enable = enable;
        return this;
    }

    @Override
    public String toString() {
        return "TxQRCode{" +
                "uniqueCode='" + uniqueCode + '\'' +
                ", authCode='" + authCode + '\'' +
                ", createDatetime='" + createDatetime + '\'' +
                ", expiryDatetime='" + expiryDatetime + '\'' +
                ", enable=" + enable +
                '}';
    }
}
