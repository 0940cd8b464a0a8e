/*
 * Serializable holder for one merchant branch location: localized names, contact numbers, a
 * district id, a coordinate string, cash-out display names and business hours in three locales,
 * and a distance. It has no methods.
 */
package com.domain.sinodynamic.tng.consumer.model;

import java.io.Serializable;

public class MerchantLocation implements Serializable{
    public Long id;
    public Long merchantId;
    public Long branchId;
    public String nameEN;
    public String nameZhHK;
    public String nameZhCN;
    public String tel;
    public String fax;
    public Integer districtId;
    public boolean clinicDeploy;
    /**
     * enable starts false, and the primitive clinicDeploy also defaults to false.
     */
    public boolean enable = false;
    public String coordinate;
    public String updateDatetime;
    public String cashoutDisplayNameEN;
    public String cashoutDisplayNameZhHK;
    public String cashoutDisplayNameZhCN;
    public String cashoutBusinessHourEN;
    public String cashoutBusinessHourZhHK;
    public String cashoutBusinessHourZhCN;
    /**
     * dist is a boxed Float, so it stays null until it is assigned.
     */
    public Float dist;  // distance
}
