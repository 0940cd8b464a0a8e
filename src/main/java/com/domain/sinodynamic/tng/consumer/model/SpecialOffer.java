/*
 * Serializable data holder for one merchant offer: names, descriptions, terms and share messages
 * in three languages, a visibility string, and create and update times as java.util.Date. It has
 * no methods.
 */
package com.domain.sinodynamic.tng.consumer.model;

import java.io.Serializable;
import java.util.Date;

public class SpecialOffer implements Serializable{
    public Long id;
    public Long merchantId;
    public String nameEN;
    public String nameZhHK;
    public String nameZhCN;
    public String descEN;
    public String descZhHK;
    public String descZhCN;
    public String termsEN;
    public String termsZhHK;
    public String termsZhCN;
    public String shareMsgEN;
    public String shareMsgZhHK;
    public String shareMsgZhCN;
    /**
     * visibility is a free-form string; this class checks no values.
     */
    public String visibility;
    public Date createDatetime;
    public Date updateDatetime;
}
