/*
 * Binds the session subscriber to APIResultEntity: onStart gets an APIResultSession and each
 * result callback gets an APIResultEntityItemUnit, both from overridable hooks.
 */
package com.data.ellanix.tng.consumer.subscriber;

import com.data.ellanix.tng.consumer.subscriber.item.APIResultEntityItemUnit;
import com.data.ellanix.tng.consumer.subscriber.session.APIResultSession;
import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;

public abstract class GoldenAPISessionSubscriber extends MultiPurposeSessionSubscriber<APIResultEntity,
        APIResultEntityItemUnit, APIResultSession> {
    @Override
    protected APIResultSession createSession() {
        return createApiSession();
    }

    @Override
    protected APIResultEntityItemUnit createItemUnit() {
        return createApiItemUnit();
    }

    /**
     * Return a new unit on every call, because each one is kept in the session as a separate
     * entry.
     */
    protected APIResultEntityItemUnit createApiItemUnit() {
        return new APIResultEntityItemUnit();
    }

    protected APIResultSession createApiSession() {
        return new APIResultSession();
    }
}
