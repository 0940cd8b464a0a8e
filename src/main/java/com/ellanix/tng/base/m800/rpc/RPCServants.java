/*
 * Holds the servant key under which the RPC engine is registered and looked up.
 */
package com.ellanix.tng.base.m800.rpc;

import com.domain.sinodynamic.tng.consumer.servant.ServantKey;

public class RPCServants {
    public static ServantKey<RPCEngine> RPC_ENGINE
            = new ServantKey<>("RPC_ENGINE", RPCEngine.class);
}
