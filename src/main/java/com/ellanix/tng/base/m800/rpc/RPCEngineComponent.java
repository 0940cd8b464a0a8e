/*
 * Contract for a handler that the RPC engine first asks, through canHandle, whether it takes a GCM
 * intent. It then runs the handler through handleIt, which reports completion to the listener.
 */
package com.ellanix.tng.base.m800.rpc;

import android.content.Intent;

import com.domain.sinodynamic.tng.consumer.interfacee.ResultListener;

public interface RPCEngineComponent {
    String PUSH_TYPE_SERVER_PUSH = "c.m.n.c";
    String PUSH_TYPE_IM_MSG = "c.m.n.i.m";
    String PUSH_TYPE_IM_IMG = "c.m.n.i.i.f";
    String PUSH_TYPE_IM_AUD = "c.m.n.i.a.f";
    String PUSH_TYPE_IM_VID = "c.m.n.i.v.f";

    boolean canHandle(Intent fromGCM, RPCMetaData metaData);

    void handleIt(Intent fromGCM, RPCMetaData metaData, ResultListener<Throwable> result);

    RPCComponentMetaData getMetaData();
}
