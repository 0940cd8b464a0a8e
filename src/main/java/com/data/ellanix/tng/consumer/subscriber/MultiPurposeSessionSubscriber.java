/*
 * Records every API result callback in a session while still forwarding it to the base subscriber.
 * onStart creates the session from the subclass hook and allows one successful start per instance.
 * Each success, status-failure or connection-failure callback then wraps the entity in a fresh
 * item unit, tags it with the matching status and appends it. The notify callbacks need onStart to
 * have run first, since session stays null until then.
 */
package com.data.ellanix.tng.consumer.subscriber;

import com.data.ellanix.tng.consumer.subscriber.item.ItemUnit;
import com.data.ellanix.tng.consumer.subscriber.session.ProcessSession;
import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;
import com.domain.sinodynamic.tng.consumer.subscriber.APIGenericSubscriber;
import com.domain.sinodynamic.tng.consumer.uicontrol.UIConfig;

public abstract class MultiPurposeSessionSubscriber<A extends APIResultEntity, I extends ItemUnit<A>, S
        extends ProcessSession<A, I>>
        extends APIGenericSubscriber<A> {
    protected S session;
    private boolean started = false;

    public S getSession() {
        return session;
    }

    protected abstract S createSession();

    protected abstract I createItemUnit();

    @Override
    public void onStart(UIConfig uiConfig) {
        if (started) throw new IllegalStateException("don't reuse this subscriber");
        session = createSession();
        super.onStart(uiConfig);
        // started is set only after the base onStart returns, so a start that throws leaves the
        // instance startable again.
        started = true;
    }

    @Override
    protected void notifyStatusSuccess(A apiResultEntity) {
        I unit = createItemUnit();
        unit.setItem(apiResultEntity);
        unit.setItemStatus(ItemUnit.ItemStatus.ON_API_STATUS_SUCCESS);
        // The unit is already in the session before the base notify runs.
        session.addItem(unit);
        super.notifyStatusSuccess(apiResultEntity);
    }

    @Override
    protected void notifyStatusFail(A apiResultEntity) {
        I unit = createItemUnit();
        unit.setItem(apiResultEntity);
        unit.setItemStatus(ItemUnit.ItemStatus.ON_API_STATUS_FAIL);
        session.addItem(unit);
        super.notifyStatusFail(apiResultEntity);
    }

    @Override
    protected void notifyConnectionFail(A apiResultEntity) {
        I unit = createItemUnit();
        unit.setItem(apiResultEntity);
        unit.setItemStatus(ItemUnit.ItemStatus.ON_CONNECTION_FAIL);
        session.addItem(unit);
        super.notifyConnectionFail(apiResultEntity);
    }

    @Override
    public String toString() {
        return "MultiPurposeSessionSubscriber{" +
                "mSession=" + session +
                ", mHasStarted=" + started +
                '}';
    }
}
