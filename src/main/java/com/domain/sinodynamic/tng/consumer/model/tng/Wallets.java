/*
 * Holds one wallet record as mutable fields: identity strings for the wallet, consumer, currency
 * and merchant, three BigDecimal balances plus a string current balance, two boxed Long
 * transaction values, and daily, weekly, monthly and yearly amount and count strings. Callers fill
 * it by chaining setters in any order and read it back through getters, and no call depends on
 * another having run first. Unset fields stay null until a setter runs. The class overrides
 * neither equals nor hashCode, so two instances holding the same values are still unequal, and
 * each hashes by identity.
 */
package com.domain.sinodynamic.tng.consumer.model.tng;

import java.math.BigDecimal;

/**
 * Plain holder for one wallet record. Every setter returns this so calls can be chained, and no
 * field is checked or derived from another.
 */
public class Wallets {

    /**
     * Returns the stored reference. BigDecimal is immutable, so a caller can't change the balance
     * through it and must call the setter instead.
     */
    public BigDecimal getPrevBalance() {
        return prevBalance;
    }

    /**
     * BigDecimal equals counts scale, so 12.5 and 12.50 are not equal. Use compareTo for amount
     * checks.
     */
    public Wallets setPrevBalance(BigDecimal prevBalance) {
        // Null is accepted and stored, so any arithmetic on this getter's result needs a null
        // check first.
        this.prevBalance = prevBalance;
        return this;
    }

    /**
     * Nothing links this value to the other balances. With prevBalance 10.00 and changeBalance
     * 2.50, actualBalance is still whatever was last set, not 12.50, unless the caller computes
     * and sets it.
     */
    public BigDecimal getChangeBalance() {
        return changeBalance;
    }

    public Wallets setChangeBalance(BigDecimal changeBalance) {
        this.changeBalance = changeBalance;
        return this;
    }

    public BigDecimal getActualBalance() {
        return actualBalance;
    }

    /**
     * Stored as given, whatever its scale or sign. A negative value is not rejected.
     */
    public Wallets setActualBalance(BigDecimal actualBalance) {
        this.actualBalance = actualBalance;
        return this;
    }

    /**
     * Boxed Long, so it may be null. Unboxing a null value into a long throws.
     */
    public Long getLastTx() {
        return lastTx;
    }

    /**
     * Null is stored as is, so a later getLastTx().longValue() or an assignment to a long throws
     * NullPointerException.
     */
    public Wallets setLastTx(Long lastTx) {
        this.lastTx = lastTx;
        return this;
    }

    /**
     * Boxed like lastTx, so the same null rule applies. No conversion to a date type happens here.
     */
    public Long getTxDate() {
        return txDate;
    }

    public Wallets setTxDate(Long txDate) {
        this.txDate = txDate;
        return this;
    }

    /**
     * The daily, weekly, monthly and yearly amounts and counts are kept as unparsed strings.
     * Compared as text, "10" sorts before "9".
     */
    public String getDailyPaymentAmount() {
        return dailyPaymentAmount;
    }

    /**
     * The text is kept exactly. A value such as " 5.00" keeps its leading space, and new
     * BigDecimal(" 5.00") then throws NumberFormatException, so trim before parsing.
     */
    public Wallets setDailyPaymentAmount(String dailyPaymentAmount) {
        this.dailyPaymentAmount = dailyPaymentAmount;
        return this;
    }

    public String getDailyP2pAmount() {
        return dailyP2pAmount;
    }

    public Wallets setDailyP2pAmount(String dailyP2pAmount) {
        this.dailyP2pAmount = dailyP2pAmount;
        return this;
    }

    public String getDailyTopupAmount() {
        return dailyTopupAmount;
    }

    public Wallets setDailyTopupAmount(String dailyTopupAmount) {
        this.dailyTopupAmount = dailyTopupAmount;
        return this;
    }

    /**
     * Counts are strings too. "03" and "3" are unequal as strings though both parse to 3, so
     * compare after Integer.parseInt. That call throws on "3.0".
     */
    public String getDailyNoOfPayment() {
        return dailyNoOfPayment;
    }

    public Wallets setDailyNoOfPayment(String dailyNoOfPayment) {
        this.dailyNoOfPayment = dailyNoOfPayment;
        return this;
    }

    public String getDailyNoOfP2p() {
        return dailyNoOfP2p;
    }

    public Wallets setDailyNoOfP2p(String dailyNoOfP2p) {
        this.dailyNoOfP2p = dailyNoOfP2p;
        return this;
    }

    public String getDailyNoOfTopup() {
        return dailyNoOfTopup;
    }

    public Wallets setDailyNoOfTopup(String dailyNoOfTopup) {
        this.dailyNoOfTopup = dailyNoOfTopup;
        return this;
    }

    /**
     * The weekly group mirrors the daily one: payment, P2P and top-up amounts, then the three
     * counts, all unparsed strings.
     */
    public String getWeeklyPaymentAmount() {
        return weeklyPaymentAmount;
    }

    public Wallets setWeeklyPaymentAmount(String weeklyPaymentAmount) {
        this.weeklyPaymentAmount = weeklyPaymentAmount;
        return this;
    }

    public String getWeeklyP2pAmount() {
        return weeklyP2pAmount;
    }

    public Wallets setWeeklyP2pAmount(String weeklyP2pAmount) {
        this.weeklyP2pAmount = weeklyP2pAmount;
        return this;
    }

    public String getWeeklyTopupAmount() {
        return weeklyTopupAmount;
    }

    public Wallets setWeeklyTopupAmount(String weeklyTopupAmount) {
        this.weeklyTopupAmount = weeklyTopupAmount;
        return this;
    }

    public String getWeeklyNoOfPayment() {
        return weeklyNoOfPayment;
    }

    public Wallets setWeeklyNoOfPayment(String weeklyNoOfPayment) {
        this.weeklyNoOfPayment = weeklyNoOfPayment;
        return this;
    }

    public String getWeeklyNoOfP2p() {
        return weeklyNoOfP2p;
    }

    public Wallets setWeeklyNoOfP2p(String weeklyNoOfP2p) {
        this.weeklyNoOfP2p = weeklyNoOfP2p;
        return this;
    }

    public String getWeeklyNoOfTopup() {
        return weeklyNoOfTopup;
    }

    public Wallets setWeeklyNoOfTopup(String weeklyNoOfTopup) {
        this.weeklyNoOfTopup = weeklyNoOfTopup;
        return this;
    }

    /**
     * Previous-year totals sit among the monthly fields. The monthly group itself holds only the
     * P2P amount and the three counts.
     */
    public String getPrevYearlyPaymentAmount() {
        return prevYearlyPaymentAmount;
    }

    /**
     * Stored without any check against the yearly fields, so a previous-year total can be set
     * without a current-year one, or the reverse.
     */
    public Wallets setPrevYearlyPaymentAmount(String prevYearlyPaymentAmount) {
        this.prevYearlyPaymentAmount = prevYearlyPaymentAmount;
        return this;
    }

    /**
     * Unlike daily, weekly and yearly, no monthly payment or top-up amount field exists, so those
     * two can't be read from this record.
     */
    public String getMonthlyP2pAmount() {
        return monthlyP2pAmount;
    }

    public Wallets setMonthlyP2pAmount(String monthlyP2pAmount) {
        this.monthlyP2pAmount = monthlyP2pAmount;
        return this;
    }

    public String getPrevYearlyTopupAmount() {
        return prevYearlyTopupAmount;
    }

    public Wallets setPrevYearlyTopupAmount(String prevYearlyTopupAmount) {
        this.prevYearlyTopupAmount = prevYearlyTopupAmount;
        return this;
    }

    public String getMonthlyNoOfPayment() {
        return monthlyNoOfPayment;
    }

    public Wallets setMonthlyNoOfPayment(String monthlyNoOfPayment) {
        this.monthlyNoOfPayment = monthlyNoOfPayment;
        return this;
    }

    public String getMonthlyNoOfP2p() {
        return monthlyNoOfP2p;
    }

    public Wallets setMonthlyNoOfP2p(String monthlyNoOfP2p) {
        this.monthlyNoOfP2p = monthlyNoOfP2p;
        return this;
    }

    public String getMonthlyNoOfTopup() {
        return monthlyNoOfTopup;
    }

    public Wallets setMonthlyNoOfTopup(String monthlyNoOfTopup) {
        this.monthlyNoOfTopup = monthlyNoOfTopup;
        return this;
    }

    /**
     * The yearly group is complete, with all three amounts and all three counts, all strings with
     * the same parsing rules as the daily fields.
     */
    public String getYearlyPaymentAmount() {
        return yearlyPaymentAmount;
    }

    public Wallets setYearlyPaymentAmount(String yearlyPaymentAmount) {
        this.yearlyPaymentAmount = yearlyPaymentAmount;
        return this;
    }

    public String getYearlyP2pAmount() {
        return yearlyP2pAmount;
    }

    public Wallets setYearlyP2pAmount(String yearlyP2pAmount) {
        this.yearlyP2pAmount = yearlyP2pAmount;
        return this;
    }

    public String getYearlyTopupAmount() {
        return yearlyTopupAmount;
    }

    public Wallets setYearlyTopupAmount(String yearlyTopupAmount) {
        this.yearlyTopupAmount = yearlyTopupAmount;
        return this;
    }

    public String getYearlyNoOfPayment() {
        return yearlyNoOfPayment;
    }

    public Wallets setYearlyNoOfPayment(String yearlyNoOfPayment) {
        this.yearlyNoOfPayment = yearlyNoOfPayment;
        return this;
    }

    public String getYearlyNoOfP2p() {
        return yearlyNoOfP2p;
    }

    public Wallets setYearlyNoOfP2p(String yearlyNoOfP2p) {
        this.yearlyNoOfP2p = yearlyNoOfP2p;
        return this;
    }

    public String getYearlyNoOfTopup() {
        return yearlyNoOfTopup;
    }

    public Wallets setYearlyNoOfTopup(String yearlyNoOfTopup) {
        this.yearlyNoOfTopup = yearlyNoOfTopup;
        return this;
    }

    /**
     * Stored as given. An empty string and null are both possible and stay distinct.
     */
    public String getMerchantId() {
        return merchantId;
    }

    public Wallets setMerchantId(String merchantId) {
        this.merchantId = merchantId;
        return this;
    }

    /**
     * Kept as a string and never parsed here, so its format is whatever the caller supplies.
     */
    public String getMdExpiryDateTime() {
        return mdExpiryDateTime;
    }

    public Wallets setMdExpiryDateTime(String mdExpiryDateTime) {
        this.mdExpiryDateTime = mdExpiryDateTime;
        return this;
    }

    /**
     * No format or uniqueness is enforced, and it plays no part in equality because equals is not
     * overridden.
     */
    public String getId() {
        return id;
    }

    public Wallets setId(String id) {
        this.id = id;
        return this;
    }

    /**
     * Stored independently of id, so nothing ties a wallet to its consumer except what the caller
     * sets.
     */
    public String getConsumerId() {
        return consumerId;
    }

    public Wallets setConsumerId(String consumerId) {
        this.consumerId = consumerId;
        return this;
    }

    /**
     * The only currency field. The balances and amounts carry no currency of their own, so two
     * wallets' amounts can be compared only after checking that their currencyId values match.
     */
    public String getCurrencyId() {
        return currencyId;
    }

    public Wallets setCurrencyId(String currencyId) {
        this.currencyId = currencyId;
        return this;
    }

    /**
     * Field order here differs from the accessor order above. toString prints in this field order,
     * with currBalance after changeBalance.
     */
    private String id;
    private String consumerId;
    private String currencyId;
    /**
     * Three of the four balances are BigDecimal and keep the scale they were created with, so 12.5
     * and 12.50 print differently in toString.
     */
    private BigDecimal prevBalance;
    private BigDecimal changeBalance;
    /**
     * Unlike the other balances this one is a string, so it must be parsed before any arithmetic
     * with them.
     */
    private String currBalance;
    private BigDecimal actualBalance;
    /**
     * Both transaction fields are boxed Long, so each defaults to null rather than 0 when never
     * set.
     */
    private Long lastTx;
    private Long txDate;
    /**
     * The daily fields come first here, in the same order as their accessors, and stay null until
     * set.
     */
    private String dailyPaymentAmount;
    private String dailyP2pAmount;
    private String dailyTopupAmount;
    private String dailyNoOfPayment;
    private String dailyNoOfP2p;
    private String dailyNoOfTopup;
    private String weeklyPaymentAmount;
    private String weeklyP2pAmount;
    private String weeklyTopupAmount;
    private String weeklyNoOfPayment;
    private String weeklyNoOfP2p;
    private String weeklyNoOfTopup;
    /**
     * The two previous-year fields sit between the monthly fields in this list as well, matching
     * the accessor order.
     */
    private String prevYearlyPaymentAmount;
    private String monthlyP2pAmount;
    private String prevYearlyTopupAmount;
    private String monthlyNoOfPayment;
    private String monthlyNoOfP2p;
    private String monthlyNoOfTopup;
    private String yearlyPaymentAmount;
    private String yearlyP2pAmount;
    private String yearlyTopupAmount;
    private String yearlyNoOfPayment;
    private String yearlyNoOfP2p;
    private String yearlyNoOfTopup;
    private String merchantId;
    private String mdExpiryDateTime;

    /**
     * Returns the raw string. new BigDecimal(getCurrBalance()) throws NullPointerException when
     * unset and NumberFormatException on text that isn't a number.
     */
    public String getCurrBalance() {
        return currBalance;
    }

    /**
     * Stored without parsing. "12.50" and "12.5" are different strings, so parse both and use
     * compareTo when matching this against actualBalance.
     */
    public Wallets setCurrBalance(String currBalance) {
        this.currBalance = currBalance;
        return this;
    }

    /**
     * Builds the string by concatenation, so a null field prints as null rather than throwing, and
     * the output grows with every field.
     */
    @Override
    public String toString() {
        // Prints every field, including nulls. String fields are quoted and numbers are not, e.g.
        // currBalance='12.50', prevBalance=12.5, id='null'.
        return "Wallets{" +
                "id='" + id + '\'' +
                ", consumerId='" + consumerId + '\'' +
                ", currencyId='" + currencyId + '\'' +
                ", prevBalance=" + prevBalance +
                ", changeBalance=" + changeBalance +
                ", currBalance='" + currBalance + '\'' +
                ", actualBalance=" + actualBalance +
                ", lastTx=" + lastTx +
                ", txDate=" + txDate +
                ", dailyPaymentAmount='" + dailyPaymentAmount + '\'' +
                ", dailyP2pAmount='" + dailyP2pAmount + '\'' +
                ", dailyTopupAmount='" + dailyTopupAmount + '\'' +
                ", dailyNoOfPayment='" + dailyNoOfPayment + '\'' +
                ", dailyNoOfP2p='" + dailyNoOfP2p + '\'' +
                ", dailyNoOfTopup='" + dailyNoOfTopup + '\'' +
                ", weeklyPaymentAmount='" + weeklyPaymentAmount + '\'' +
                ", weeklyP2pAmount='" + weeklyP2pAmount + '\'' +
                ", weeklyTopupAmount='" + weeklyTopupAmount + '\'' +
                ", weeklyNoOfPayment='" + weeklyNoOfPayment + '\'' +
                ", weeklyNoOfP2p='" + weeklyNoOfP2p + '\'' +
                ", weeklyNoOfTopup='" + weeklyNoOfTopup + '\'' +
                ", prevYearlyPaymentAmount='" + prevYearlyPaymentAmount + '\'' +
                ", monthlyP2pAmount='" + monthlyP2pAmount + '\'' +
                ", prevYearlyTopupAmount='" + prevYearlyTopupAmount + '\'' +
                ", monthlyNoOfPayment='" + monthlyNoOfPayment + '\'' +
                ", monthlyNoOfP2p='" + monthlyNoOfP2p + '\'' +
                ", monthlyNoOfTopup='" + monthlyNoOfTopup + '\'' +
                ", yearlyPaymentAmount='" + yearlyPaymentAmount + '\'' +
                ", yearlyP2pAmount='" + yearlyP2pAmount + '\'' +
                ", yearlyTopupAmount='" + yearlyTopupAmount + '\'' +
                ", yearlyNoOfPayment='" + yearlyNoOfPayment + '\'' +
                ", yearlyNoOfP2p='" + yearlyNoOfP2p + '\'' +
                ", yearlyNoOfTopup='" + yearlyNoOfTopup + '\'' +
                ", merchantId='" + merchantId + '\'' +
                ", mdExpiryDateTime='" + mdExpiryDateTime + '\'' +
                '}';
    }
}
