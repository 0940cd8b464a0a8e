/*
 * Deprecated variant of the session subscriber base. Its success callback asks the subclass for an
 * item unit and then forwards the result, while the failure and connection-failure callbacks
 * forward unchanged. The session field is left for subclasses to assign.
 */
package com.data.ellanix.tng.consumer.subscriber;

import com.data.ellanix.tng.consumer.subscriber.item.ItemUnit;
import com.data.ellanix.tng.consumer.subscriber.session.ProcessSession;
import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;
import com.domain.sinodynamic.tng.consumer.subscriber.APIGenericSubscriber;

@Deprecated
public abstract class TestMultiplePurposeSessionSubscriber<A extends APIResultEntity, T extends ItemUnit<A>, S
        extends ProcessSession<A, T>> extends APIGenericSubscriber<A> {
    protected S session;

    @Override
    protected void notifyStatusSuccess(A apiResultEntity) {
        createItemUnit();
        super.notifyStatusSuccess(apiResultEntity);
    }

    @Override
    protected void notifyStatusFail(A apiResultEntity) {
        super.notifyStatusFail(apiResultEntity);
    }

    @Override
    protected void notifyConnectionFail(A apiResultEntity) {
        super.notifyConnectionFail(apiResultEntity);
    }

    /**
     * Called once for each success callback.
     */
    protected abstract T createItemUnit();
}
