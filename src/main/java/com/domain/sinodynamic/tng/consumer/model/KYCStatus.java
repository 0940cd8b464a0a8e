/*
 * Holds a consumer's KYC verification states as string codes plus per-feature permission flags,
 * and turns those codes into tri-state KYCPermission results. isSVIP reads cddStatus alone, isVIP
 * reads idDocStatus, and canUseBankin and canUseCreditCardTopUp combine isVIP with one further
 * status. Every status string starts as "NOT_VALID", so a freshly built object reports NOT_VALID
 * from all four checks. Fields are public and mutable.
 */
package com.domain.sinodynamic.tng.consumer.model;

public class KYCStatus {

    public final static String PERMISSION_TOP_UP = "TOP_UP";
    public final static String PERMISSION_TOP_UP_CCR = "TOP_UP_CCR";
    public final static String PERMISSION_TX = "TX";
    public final static String PERMISSION_BANK_IN = "BANK_IN";
    public final static String PERMISSION_CASH_OUT = "CASH_OUT";
    public final static String PERMISSION_MONEY_SQ = "MONEY_SQ";
    public final static String PERMISSION_FOREX = "FOREX";
    public final static String PERMISSION_GLOBAL_BILL_PAYMENT = "GLOBAL_BILL_PAYMENT";
    public final static String PERMISSION_GLOBAL_SIM_TOP_UP = "GLOBAL_SIM_TOP_UP";
    public final static String PERMISSION_GLOBAL_REMITTANCE = "GLOBAL_REMITTANCE";
    public final static String KYC_PENDING_FOR_REVIEW = "PENDING_FOR_REVIEW";
    /**
     * The value is "NOT_VALID"; the checks below compare against this string to detect an
     * unverified state.
     */
    public final static String KYC_NOT_VERIFIED = "NOT_VALID";
    public final static String KYC_VALID = "VALID";
    public final static String KYC_REJECTED = "REJECTED";
    public final static String KYC_UNDER_REVIEW = "UNDER_REVIEW";

    /**
     * Result type of the checks below; PENDING stands for any mixed or in-between state.
     */
    public enum KYCPermission {
        NOT_VALID, PENDING, VALID
    }

    public Long id;

    public String idDocStatus = KYC_NOT_VERIFIED;
    
    public String recoveryEmailStatus = KYC_NOT_VERIFIED;

    public String bankStatementStatus = KYC_NOT_VERIFIED;

    public String creditCardStatus = KYC_NOT_VERIFIED;

    public String cddStatus = KYC_NOT_VERIFIED;

    public Boolean topUp = false;
    public Boolean topUpCreditCard = false;
    public Boolean txs = false;

    public Boolean cwBankIn = false;
    public Boolean cwBankCashOut = false;
    public Boolean moneySq = false;
    public Boolean cwForeignExchange = false;
    /**
     * These three global-service flags start true, while the other feature flags start false.
     */
    public Boolean cwGlobalRemittence = true;
    public Boolean cwGlobalBillPayment = true;
    public Boolean cwGlobalSimTopUp = true;

    /**
     * Returns only two of the three states: any cddStatus other than "VALID", including
     * "PENDING_FOR_REVIEW", gives NOT_VALID. A null cddStatus throws NullPointerException because
     * equals is called on it.
     */
    public KYCPermission isSVIP() {
        return cddStatus.equals(KYC_VALID) ? KYCPermission.VALID : KYCPermission.NOT_VALID;
    }

    /**
     * "VALID" maps to VALID and "NOT_VALID" to NOT_VALID; any other code, such as "REJECTED" or
     * "UNDER_REVIEW", maps to PENDING.
     */
    public KYCPermission isVIP() {
        return idDocStatus.equals(KYC_VALID) ? KYCPermission.VALID
                : (idDocStatus.equals(KYC_NOT_VERIFIED) ? KYCPermission.NOT_VALID : KYCPermission.PENDING);
    }

    /**
     * VALID needs both isVIP and bankStatementStatus valid, and NOT_VALID needs both unverified;
     * every mix falls to PENDING. Example: isVIP VALID with bankStatementStatus "NOT_VALID" gives
     * PENDING.
     */
    public KYCPermission canUseBankin() {
        return (isVIP() == KYCPermission.VALID && bankStatementStatus.equals(KYC_VALID)) ? KYCPermission.VALID
                : ((isVIP() == KYCPermission.NOT_VALID && bankStatementStatus.equals(KYC_NOT_VERIFIED))
                        ? KYCPermission.NOT_VALID : KYCPermission.PENDING);
    }

    /**
     * Same three-way rule as canUseBankin, with creditCardStatus in place of bankStatementStatus.
     */
    public KYCPermission canUseCreditCardTopUp() {
        return (isVIP() == KYCPermission.VALID && creditCardStatus.equals(KYC_VALID)) ? KYCPermission.VALID
                : ((isVIP() == KYCPermission.NOT_VALID && creditCardStatus.equals(KYC_NOT_VERIFIED))
                        ? KYCPermission.NOT_VALID : KYCPermission.PENDING);
    }

    /**
     * Prints the status strings and the first five permission flags; moneySq, cwForeignExchange
     * and the three cwGlobal flags are not included.
     */
    @Override
    public String toString() {
        return "KYCStatus{" +
                "id=" + id +
                ", idDocStatus='" + idDocStatus + '\'' +
                ", creditCardStatus='" + creditCardStatus + '\'' +
                ", bankStatementStatus='" + bankStatementStatus + '\'' +
                ", recoveryEmailStatus='" + recoveryEmailStatus + '\'' +
                ", cddStatus='" + cddStatus + '\'' +
                ", topUp=" + topUp +
                ", topUpCreditCard=" + topUpCreditCard +
                ", txs=" + txs +
                ", cwBankIn=" + cwBankIn +
                ", cwBankCashOut=" + cwBankCashOut +
                '}';
    }
}
