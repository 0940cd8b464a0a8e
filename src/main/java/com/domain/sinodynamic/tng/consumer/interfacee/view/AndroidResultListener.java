package com.domain.sinodynamic.tng.consumer.interfacee.view;

import com.domain.sinodynamic.tng.consumer.interfacee.IntentWrapper;

/**
 * Receives an activity result; returns whether it handled it.
 */
public interface AndroidResultListener {
    boolean onAndroidResult(int requestCode, int resultCode, IntentWrapper intent);

    boolean removeOnDoneSomething();
}
