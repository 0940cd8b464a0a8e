/*
 * Holds one rate entry: its title, message lines, charging type, rate, connection fee and blocked
 * flag. All of these are set once through the single constructor and exposed read-only through the
 * interface getters. The messages array is returned as stored.
 */
package com.m800.sdk.rate.impl;

import com.m800.sdk.rate.IM800RateInfoItem;
import com.m800.sdk.rate.IM800RateManager;

public class M800RateInfoItem implements IM800RateInfoItem {
    private String title;
    private String[] messages;
    /**
     * These zero and false initializers are always overwritten by the only constructor.
     */
    private float rate = 0;
    private float connectionFee = 0;
    private boolean blocked = false;
    private IM800RateManager.ChargingRateType type;

    /**
     * The argument order puts type before the two floats, unlike the field order; swapping rate
     * and connectionFee would still compile.
     */
    public M800RateInfoItem(String title, String[] messages, IM800RateManager.ChargingRateType type, float rate, float connectionFee, boolean blocked) {
        this.title = title;
        this.messages = messages;

        this.type = type;

        this.rate = rate;
        this.connectionFee = connectionFee;
        this.blocked = blocked;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String[] getMessages() {
        return messages;
    }

    @Override
    public float getRate() {
        return rate;
    }

    @Override
    public float getConnectionFee() {
        return connectionFee;
    }

    @Override
    public IM800RateManager.ChargingRateType getType() {
        return type;
    }

    @Override
    public boolean isBlocked() {
        return this.blocked;
    }
}
