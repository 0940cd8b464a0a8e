/*
 * Serializable data holder for merchant profile details: names, three address lines, mobile, phone
 * and fax numbers, email, callback settings, status, logo and display names in three locales. All
 * fields are public and mutable, and toString prints every one of them.
 */
package com.domain.sinodynamic.tng.consumer.model;

import java.io.Serializable;

/**
 * There is no explicit serialVersionUID, so Java derives one from the class structure, and adding
 * or removing fields changes it.
 */
public class Merchant implements Serializable{
    public Long id;
    public String type;
    public String displayName;
    public String firstName;
    public String lastName;
    public String address1;
    public String address2;
    public String address3;
    public String mobile;
    public String mobileWOCC;   // mobile without country code
    public String email;
    /**
     * Callbacks are off by default; callbackURL is a separate field, and no code here links the
     * two.
     */
    public boolean enableCallback = false;
    public String callbackURL;
    public String status;
    public String phone;
    public String fax;
    /**
     * updateDatetime is kept as a raw string; this class does no date parsing.
     */
    public String updateDatetime;
    public String logo;
    public String displayNameEN;
    public String displayNameZhHK;
    public String displayNameZhCN;

    @Override
    public String toString() {
        return "Merchant{" +
                "id=" + id +
                ", type='" + type + '\'' +
                ", displayName='" + displayName + '\'' +
                ", firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", address1='" + address1 + '\'' +
                ", address2='" + address2 + '\'' +
                ", address3='" + address3 + '\'' +
                ", mobile='" + mobile + '\'' +
                ", mobileWOCC='" + mobileWOCC + '\'' +
                ", email='" + email + '\'' +
                ", enableCallback=" + enableCallback +
                ", callbackURL='" + callbackURL + '\'' +
                ", status='" + status + '\'' +
                ", phone='" + phone + '\'' +
                ", fax='" + fax + '\'' +
                ", updateDatetime='" + updateDatetime + '\'' +
                ", logo='" + logo + '\'' +
                ", displayNameEN='" + displayNameEN + '\'' +
                ", displayNameZhHK='" + displayNameZhHK + '\'' +
                ", displayNameZhCN='" + displayNameZhCN + '\'' +
                '}';
    }
}
