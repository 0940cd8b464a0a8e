package com.m800.sdk.user.impl;

/**
 * Identifies one part of a phone number: country code, region code or national number.
 */
enum PhoneNumberValue {
    /**
     * The country code of a phone number
     */
    NationCode,
    /**
     * The region code of a phone number
     */
    RegionCode,
    /**
     * The national number of a phone number
     */
    NationalNumber
}
