/*
 * Read-only payment configuration: a froze time, per-transaction and per-day limits,
 * per-transaction and per-day maximums, and an enable flag. The fields are private with getters
 * only, and nothing here assigns them, so a new instance reports null amounts and enable false.
 * The amounts are BigDecimal values, so they stay exact decimal numbers without floating-point
 * rounding.
 */
package com.domain.sinodynamic.tng.consumer.model;

import java.math.BigDecimal;

public class PaymentSetting {
    /**
     * frozeTime is a BigDecimal whose unit this class does not fix.
     */
    private BigDecimal frozeTime;
    private BigDecimal limitPerTx;
    private BigDecimal limitPerDay;
    private BigDecimal maximumPerTx;
    private BigDecimal maximumPerDay;
    private boolean enable;

    public BigDecimal getFrozeTime() {
        return frozeTime;
    }

    public BigDecimal getLimitPerTx() {
        return limitPerTx;
    }

    public BigDecimal getLimitPerDay() {
        return limitPerDay;
    }

    public BigDecimal getMaximumPerTx() {
        return maximumPerTx;
    }

    public BigDecimal getMaximumPerDay() {
        return maximumPerDay;
    }

    public boolean isEnable() {
        return enable;
    }

    @Override
    public String toString() {
        return "PaymentSetting{" +
                "frozeTime=" + frozeTime +
                ", limitPerTx=" + limitPerTx +
                ", limitPerDay=" + limitPerDay +
                ", maximumPerTx=" + maximumPerTx +
                ", maximumPerDay=" + maximumPerDay +
                ", enable=" + enable +
                '}';
    }
}
