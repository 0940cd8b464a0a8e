/*
 * Serializable item inside a package option, linked back by vipPackageOptionId, with class, code,
 * type, names in three languages and an image URL.
 */
package com.domain.sinodynamic.tng.consumer.model;

import java.io.Serializable;

public class VipPackageItem implements Serializable {
    public int id;
    public int vipPackageOptionId;
    public String itemClass;
    public String itemCode;
    public String itemType;
    public String nameEN;
    public String nameZhHK;
    public String nameZhCN;
    public String imageURL;
}
