/*
 * Names of boolean extras read from the control intent to steer caching, sending and triggered
 * tagging.
 */
package com.ellanix.tng.base.m800.rpc;

public class RPCEngineControlKey {

    public static final String CACHE_IT = "CACHE_IT";
    public static final String DO_NOT_SEND = "DO_NOT_SEND";
    public static final String IS_TRIGGERED_ACTION = "IS_TRIGGERED_ACTION";


}
