/*
 * Serializable VIP package record with names, descriptions, terms and share messages in three
 * language variants, BigDecimal prices, Date timestamps, and nested locations, pass, options and
 * images.
 */
package com.domain.sinodynamic.tng.consumer.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;

public class VipPackage implements Serializable {
    public long id;
    public int merchantId;
    public String type;
    public String nameEN;
    public String nameZhHK;
    public String nameZhCN;
    public Date createDatetime;
    public Date updateDatetime;
    public String validDuration;
    public BigDecimal price;
    public BigDecimal origPrice;
    public String descEN;
    public String descZhHK;
    public String descZhCN;
    public String termsEN;
    public String termsZhHK;
    public String termsZhCN;
    public int total;
    public String shareMsgEN;
    public String shareMsgZhHK;
    public String shareMsgZhCN;
    /**
     * Java serialization of a package also writes vipPass and every object in these lists, and
     * fails with NotSerializableException if any of them is not serializable.
     */
    public ArrayList<SpecialOfferLocation> vipPackageLocations;
    public VipPass vipPass;
    public String visibility;
    public int maxPerPerson;
    public ArrayList<VipPackageOption> vipPackageOptions;
    public ArrayList<VipPackageImage> vipPackageImages;
}
