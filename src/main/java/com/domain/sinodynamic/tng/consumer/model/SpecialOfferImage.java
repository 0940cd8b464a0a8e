/*
 * Serializable media entry for an offer. The class defines constants for the type values (IMAGE,
 * VIDEO) and the display types (slide show, gallery, article), but the fields accept any string.
 * displayOrder and cover are primitives that default to 0 and false.
 */
package com.domain.sinodynamic.tng.consumer.model;

import java.io.Serializable;

public class SpecialOfferImage implements Serializable{
    public static final String IMAGE = "IMAGE";
    public static final String VIDEO = "VIDEO";
    public static final String DISPLAY_TYPE_SLIDE_SHOW = "SLIDE_SHOW";
    public static final String DISPLAY_TYPE_GALLERY= "GALLERY";
    public static final String DISPLAY_TYPE_ARTICLE= "ARTICLE";
    public Long id;
    public String type;
    public String imageURL;
    public int displayOrder;
    public String displayType;
    public boolean cover;
    public String descEN;
    public String descZhHK;
    public String descZhCN;
}
