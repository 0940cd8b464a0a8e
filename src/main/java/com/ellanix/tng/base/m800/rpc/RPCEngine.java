package com.ellanix.tng.base.m800.rpc;

import android.content.Intent;

import com.domain.sinodynamic.tng.consumer.interfacee.ResultListener;
import com.domain.sinodynamic.tng.consumer.servant.Servant;

/**
 * When the GCM is reach, you could use this Engine to handle it.
 */
public interface RPCEngine extends Servant {

    /**
     * Dispatches one GCM intent. The outcome arrives through result, not as a return value.
     */
    void handle(Intent fromGCM, RPCMetaData metaData, ResultListener<Throwable> result);

    void addComponent(RPCEngineComponent component);


}
