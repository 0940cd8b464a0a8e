/*
 * Describes an RPC engine component by exposing its unique name.
 */
package com.ellanix.tng.base.m800.rpc;

public interface RPCComponentMetaData {

    String getUniqueName();
}
