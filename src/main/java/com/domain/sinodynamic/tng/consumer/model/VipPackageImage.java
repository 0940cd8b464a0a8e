/*
 * Serializable SpecialOfferImage subtype that adds a package id and a consumer id, both held as
 * strings.
 */
package com.domain.sinodynamic.tng.consumer.model;

import java.io.Serializable;

public class VipPackageImage extends SpecialOfferImage implements Serializable {
    public String vipPackageId;
    public String consumerId;
}
