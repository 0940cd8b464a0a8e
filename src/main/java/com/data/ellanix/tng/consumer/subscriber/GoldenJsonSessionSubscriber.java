/*
 * Binds the session subscriber to JsonResultEntity: onStart gets a JsonResultSession and each
 * result callback gets a JsonResultEntityItemUnit, both from overridable hooks.
 */
package com.data.ellanix.tng.consumer.subscriber;

import com.data.ellanix.tng.consumer.subscriber.item.JsonResultEntityItemUnit;
import com.data.ellanix.tng.consumer.subscriber.session.JsonResultSession;
import com.domain.sinodynamic.tng.consumer.model.JsonResultEntity;

public abstract class GoldenJsonSessionSubscriber extends MultiPurposeSessionSubscriber<JsonResultEntity,
        JsonResultEntityItemUnit, JsonResultSession> {
    @Override
    protected JsonResultSession createSession() {
        return createJsonSession();
    }

    @Override
    protected JsonResultEntityItemUnit createItemUnit() {
        return createJsonItemUnit();
    }

    /**
     * Return a new unit on every call, because each one is kept in the session as a separate
     * entry.
     */
    protected JsonResultEntityItemUnit createJsonItemUnit() {
        return new JsonResultEntityItemUnit();
    }

    protected JsonResultSession createJsonSession() {
        return new JsonResultSession();
    }
}
