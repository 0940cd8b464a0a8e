/*
 * Callback contract through which each received instant message is delivered, one IMMessage per
 * call.
 */
package com.ellanix.tng.base.m800.listener;

import com.domain.sinodynamic.tng.consumer.model.im.IMMessage;

public interface IMListener {

    void onMessage(IMMessage message);

}
