package com.domain.sinodynamic.tng.consumer.interfacee.view;

/**
 * Something (an activity) that passes its results on to registered listeners.
 */
public interface AndroidResultListenerRegister {
    void registerAndroidResultListener(AndroidResultListener listener);

    void unregisterAndroidResultListener(AndroidResultListener listener);
}
