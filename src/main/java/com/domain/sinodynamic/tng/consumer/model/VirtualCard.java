/*
 * Virtual card record, where cardTypeID is a boxed Integer and so may be null.
 */
package com.domain.sinodynamic.tng.consumer.model;

public class VirtualCard {
    public Integer cardTypeID;
    public String merchant;
    public String imageURL;
}
