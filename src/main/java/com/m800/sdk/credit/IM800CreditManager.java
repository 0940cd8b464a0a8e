/*
 * Read-only view of the user's credit balance, expiry, currency and account state, with listeners
 * told when the credit changes; each account state maps to an integer code.
 */
package com.m800.sdk.credit;

public interface IM800CreditManager {

    enum AccountState {
        ACTIVE(1),
        SUSPENDED(2),
        DEACTIVATED(3);

        int code;
        private AccountState(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Scans the three states in order, so any code other than 1, 2 or 3 yields null: get(2) is
         * SUSPENDED and get(0) is null.
         */
        public static AccountState get(int code) {
            for (AccountState state : AccountState.values()) {
                if (code == state.code) {
                    return state;
                }
            }
            return null;
        }
    }

    double getBalance();
    long getExpiryTimestamp();
    boolean isCreditActive();
    AccountState getAccountStatus();
    int getCurrencyCode();
    boolean addCreditListener(IM800CreditListener listener);
    boolean removeCreditListener(IM800CreditListener listener);

    interface IM800CreditListener {
        void onCreditUpdated(IM800CreditManager creditManager);
    }
}
