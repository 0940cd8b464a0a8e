/*
 * Singleton engine that dispatches each GCM intent to the first registered component whose
 * canHandle accepts it, and passes that component's result on to the caller's listener. Components
 * added through addComponent are checked in insertion order. When none claims the intent, the
 * listener gets false with an IllegalStateException. The instance is reached through getInstance,
 * and getServantProvider wraps the same instance for the servant manager, whose metadata marks it
 * as a shared singleton.
 */
package com.ellanix.tng.base.m800.rpc;

import android.content.Intent;

import com.domain.sinodynamic.tng.consumer.interfacee.ResultListener;
import com.domain.sinodynamic.tng.consumer.provider.BaseProvider;
import com.domain.sinodynamic.tng.consumer.provider.ObjectProducer;
import com.domain.sinodynamic.tng.consumer.servant.ServantMeta;

import java.util.concurrent.CopyOnWriteArrayList;

import timber.log.Timber;

/**
 * The default implementation to find the appropriate components
 */
public class RPCEngineImpl implements RPCEngine {

    /**
     * A Thread-Safe List to store the components
     */
    private CopyOnWriteArrayList<RPCEngineComponent> components;

    private RPCEngineImpl(){
        components = new CopyOnWriteArrayList<>();
    }

    private static final class RPCEngineImplHolder{
        private static final RPCEngineImpl instance = new RPCEngineImpl();
    }
    @Override
    public void handle(Intent fromGCM, RPCMetaData metaData, final ResultListener<Throwable> resultListener) {

        Timber.d("Components size: %s", components.size());
        // The loop walks a snapshot of the copy-on-write list, so components added during dispatch
        // are not seen by this call.
        for (RPCEngineComponent component : components) {
            if(component.canHandle(fromGCM, metaData)){

                component.handleIt(fromGCM, metaData, new ResultListener<Throwable>() {
                    @Override
                    public void onResult(boolean result, Throwable obj) {
                        resultListener.onResult(result, obj);
                    }
                });
                // Only the first matching component runs, so registration order sets priority when
                // several components would accept the same intent.
                return;
            }
        }
        try{
            // Reached only when no component accepted the intent. The exception is created so the
            // listener receives a Throwable describing the failure.
            throw new IllegalStateException("no one can handle this GCM");
        }catch (IllegalStateException e){
            resultListener.onResult(false, e);
        }

    }

    @Override
    public void addComponent(RPCEngineComponent component) {
        components.add(component);
    }


    public static RPCEngineImpl getInstance(){
        return RPCEngineImplHolder.instance;
    }

    @Override
    public ServantMeta getServantMeta() {
        return new ServantMeta() {
            @Override
            public String getUniqueId() {
                return "RPCEngineImpl";
            }

            @Override
            public String getDisplayName() {
                return "RPC Engine";
            }

            @Override
            public boolean isSingleton() {
                return true;
            }

            @Override
            public boolean canBeShared() {
                return true;
            }
        };
    }


    public static BaseProvider<RPCEngine, ObjectProducer<RPCEngine>> getServantProvider(){
        return new BaseProvider<RPCEngine, ObjectProducer<RPCEngine>>() {

            @Override
            public boolean isProducedASingleton() {
                return true;
            }
        }.init(new ObjectProducer<RPCEngine>() {
            @Override
            public RPCEngine produce() {
                return RPCEngineImpl.getInstance();
            }
        });
    }

}
