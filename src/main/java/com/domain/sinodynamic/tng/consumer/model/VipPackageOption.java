/*
 * Serializable option of a VIP package, linked by vipPackageId, with names and descriptions in
 * three languages, limits and its list of items.
 */
package com.domain.sinodynamic.tng.consumer.model;

import java.io.Serializable;
import java.util.ArrayList;

public class VipPackageOption implements Serializable {
    public int id;
    public int vipPackageId;
    public String nameEN;
    public String nameZhHK;
    public String nameZhCN;
    public String descEN;
    public String descZhHK;
    public String descZhCN;
    /**
     * Price and total are double here, while VipPackage holds its prices as BigDecimal.
     */
    public double price;
    public int quantity;
    public int maxPerPerson;
    public double total;
    public ArrayList<VipPackageItem> vipPackageItems;
}
