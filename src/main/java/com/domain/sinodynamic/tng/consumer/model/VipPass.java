/*
 * Serializable pass record holding an id, a merchant id and an image URL.
 */
package com.domain.sinodynamic.tng.consumer.model;

import java.io.Serializable;

public class VipPass implements Serializable {
    public int id;
    public int merchantId;
    public String imageURL;
}
