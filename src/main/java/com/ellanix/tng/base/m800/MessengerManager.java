/*
 * Contract for a servant that manages an M800 messaging session. It covers initialization and
 * status checks, push-token refresh, app background and foreground hooks, deactivating or kicking
 * the user, log level and disconnecting. Asynchronous operations report back through
 * ResultListener callbacks, and extending Servant lets an implementation be registered under a
 * servant key.
 */
package com.ellanix.tng.base.m800;

import com.domain.sinodynamic.tng.consumer.interfacee.ResultListener;
import com.domain.sinodynamic.tng.consumer.interfacee.m800.M800ErrorWrapper;
import com.domain.sinodynamic.tng.consumer.model.m800.M800ManagementCallbackResponse;
import com.domain.sinodynamic.tng.consumer.servant.Servant;
import com.m800.sdk.IM800Management;

public interface MessengerManager extends Servant {
    void logM800Info();

    void updatePushToken();

    boolean shouldUpdatePushToken();

    void applicationDidEnterBackground();

    void applicationWillEnterForeground();

    @Deprecated
    boolean init(ResultListener<Void> initListener, String userName, String password);

    boolean hasInited();

    boolean hasConnected();

    boolean hasSignUp();

    void addM800ConnectionDelegate(IM800Management.M800ManagementConnectionListener connection);

    void deactivateUser(ResultListener<M800ManagementCallbackResponse> listener);

    void kickUser(M800ErrorWrapper error);

    void setM800LogLevel(int m800LogLevel);

    void disconnectForM800Observable(ResultListener<Void> listener);
}
