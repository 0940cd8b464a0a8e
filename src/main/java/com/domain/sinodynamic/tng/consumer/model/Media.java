/*
 * Mutable value object for a media record tied to a consumer, holding ten fields: numeric ids, a
 * media code, a register time, a status, a primary flag and barcode, QR code and linked member
 * strings. Each field has a getter and a setter, and every setter returns this so that calls can
 * chain, for example new Media().setId(1).setPrimary(true). No setter validates its input, so
 * nulls and any numeric values are stored exactly as given.
 */
package com.domain.sinodynamic.tng.consumer.model;

public class Media {
    private long id;
    private String mediaCode;
    /**
     * registerDate is a plain long with no unit enforced here; it stays 0 until it is set.
     */
    private long registerDate;
    private String consumerId;
    private String status;
    /**
     * primary defaults to false until setPrimary is called.
     */
    private boolean primary;
    private long tngCardTypeId;
    private String barCode;
    private String qrCode;
    private String linkMemberNo;

    public long getId() {
        return id;
    }

    /**
     * Fluent setter: it returns this instead of void, so a caller can set several fields in one
     * expression.
     */
    public Media setId(long id) {
        this.id = id;
        return this;
    }

    public String getMediaCode() {
        return mediaCode;
    }

    public Media setMediaCode(String mediaCode) {
        this.mediaCode = mediaCode;
        return this;
    }

    public long getRegisterDate() {
        return registerDate;
    }

    public Media setRegisterDate(long registerDate) {
        this.registerDate = registerDate;
        return this;
    }

    public String getConsumerId() {
        return consumerId;
    }

    public Media setConsumerId(String consumerId) {
        this.consumerId = consumerId;
        return this;
    }

    public String getStatus() {
        return status;
    }

    public Media setStatus(String status) {
        this.status = status;
        return this;
    }

    public boolean isPrimary() {
        return primary;
    }

    public Media setPrimary(boolean primary) {
        this.primary = primary;
        return this;
    }

    public long getTngCardTypeId() {
        return tngCardTypeId;
    }

    public Media setTngCardTypeId(long tngCardTypeId) {
        this.tngCardTypeId = tngCardTypeId;
        return this;
    }

    public String getBarCode() {
        return barCode;
    }

    public Media setBarCode(String barCode) {
        this.barCode = barCode;
        return this;
    }

    public String getQrCode() {
        return qrCode;
    }

    public Media setQrCode(String qrCode) {
        this.qrCode = qrCode;
        return this;
    }

    public String getLinkMemberNo() {
        return linkMemberNo;
    }

    public Media setLinkMemberNo(String linkMemberNo) {
        this.linkMemberNo = linkMemberNo;
        return this;
    }

    /**
     * Prints all ten fields and quotes the string ones; unset strings print as null.
     */
    @Override
    public String toString() {
        return "Media{" +
                "id=" + id +
                ", mediaCode='" + mediaCode + '\'' +
                ", registerDate=" + registerDate +
                ", consumerId='" + consumerId + '\'' +
                ", status='" + status + '\'' +
                ", primary=" + primary +
                ", tngCardTypeId=" + tngCardTypeId +
                ", barCode='" + barCode + '\'' +
                ", qrCode='" + qrCode + '\'' +
                ", linkMemberNo='" + linkMemberNo + '\'' +
                '}';
    }
}
