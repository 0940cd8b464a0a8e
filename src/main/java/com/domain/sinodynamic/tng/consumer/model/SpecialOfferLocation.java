/*
 * Serializable link between a package id and a merchant location, with an image URL and a
 * primary-location flag; it has no methods.
 */
package com.domain.sinodynamic.tng.consumer.model;

import java.io.Serializable;

public class SpecialOfferLocation implements Serializable{
    public int id;
    public int vipPackageId;
    public MerchantLocation merchantLocation;
    public String imageURL;
    public boolean primaryLoc;
}
