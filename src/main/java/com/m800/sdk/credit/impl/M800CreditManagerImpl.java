/*
 * Answers each credit query by reading the matching ElvavoDatabase.UserCredit value at call time,
 * keeping no copy of its own. Listeners live in a set guarded by its own monitor.
 * notifyCreditListeners posts one pass over them to the main thread and passes this manager, so
 * each listener can query the fresh values.
 */
package com.m800.sdk.credit.impl;

import com.m800.sdk.credit.IM800CreditManager;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.utils.ElvavoServiceExecutor;

import java.util.HashSet;
import java.util.Set;

public class M800CreditManagerImpl implements IM800CreditManager {

    /**
     * A HashSet, so a listener registered twice is held once; every access synchronizes on this
     * set.
     */
    private final Set<IM800CreditListener> listeners = new HashSet<>();

    @Override
    public double getBalance() {
        return ElvavoDatabase.UserCredit.Balance.doubleValue();
    }

    @Override
    public long getExpiryTimestamp() {
        return ElvavoDatabase.UserCredit.Expiration.longValue(0L);
    }

    @Override
    public boolean isCreditActive() {
        return ElvavoDatabase.UserCredit.isCreditActive();
    }

    @Override
    public int getCurrencyCode() {
        return ElvavoDatabase.UserCredit.CurrencyCode.intValue();
    }

    @Override
    public AccountState getAccountStatus() {
        // Null when the stored status is not 1, 2 or 3.
        return AccountState.get(ElvavoDatabase.UserCredit.AccountStatus.intValue());
    }

    @Override
    public boolean addCreditListener(IM800CreditListener listener) {
        // A null listener is rejected with false; add and remove also return false for a duplicate
        // or absent listener.
        if (listener == null) return false;

        synchronized (listeners) {
            return listeners.add(listener);
        }
    }

    @Override
    public boolean removeCreditListener(IM800CreditListener listener) {
        if (listener == null) return false;

        synchronized (listeners) {
            return listeners.remove(listener);
        }
    }

    public void notifyCreditListeners() {
        ElvavoServiceExecutor.postOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (listeners) {
                    // Iterates a copy, so a listener that adds or removes listeners inside
                    // onCreditUpdated, re-entering the same lock on this thread, does not change
                    // the set mid-loop.
                    for (IM800CreditListener listener : new HashSet<>(listeners)) {
                        listener.onCreditUpdated(M800CreditManagerImpl.this);
                    }
                }
            }
        });
    }
}
