/*
 * Serializable coupon data extending SpecialOffer, kept in public fields with no accessors. Prices
 * come as three numbered pairs of a currency id and a BigDecimal price, and locations, images and
 * district ids are held in ArrayLists.
 */
package com.domain.sinodynamic.tng.consumer.model.tng;

import com.domain.sinodynamic.tng.consumer.model.CouponImage;
import com.domain.sinodynamic.tng.consumer.model.SpecialOffer;
import com.domain.sinodynamic.tng.consumer.model.SpecialOfferLocation;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;

public class Coupon extends SpecialOffer implements Serializable {


    public String type;

    public String expiryDate;

    public String validDuration;
    public boolean exclusive;
    public boolean giftable;
    public BigDecimal amount;
    /**
     * Price N belongs with currencyNId. Money values are BigDecimal, so sums keep exact decimal
     * digits.
     */
    public String currency1Id;
    public BigDecimal price1;
    public String currency2Id;
    public BigDecimal price2;
    public String currency3Id;
    public BigDecimal price3;
    public ArrayList<SpecialOfferLocation> couponLocations;
    public ArrayList<CouponImage> couponImages;
    public ArrayList<Integer> districtIds;
}
