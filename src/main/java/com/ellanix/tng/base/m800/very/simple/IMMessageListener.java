/*
 * Callback contract that is handed each IMMessage the listener is given.
 */
package com.ellanix.tng.base.m800.very.simple;

import com.domain.sinodynamic.tng.consumer.model.im.IMMessage;

public interface IMMessageListener{
    void onMessage(IMMessage message);
}
