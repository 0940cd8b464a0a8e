/*
 * Adds a coupon ID to SpecialOfferImage and marks the type Serializable.
 */
package com.domain.sinodynamic.tng.consumer.model;

import java.io.Serializable;

public class CouponImage extends SpecialOfferImage implements Serializable {

	public Long couponId;
}
