/*
 * Fixes ItemUnit's item type to APIResultEntity; GoldenAPISessionSubscriber builds it with the
 * no-arg constructor and sets item and status afterwards.
 */
package com.data.ellanix.tng.consumer.subscriber.item;

import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;

/**
 * Store {@link com.domain.sinodynamic.tng.consumer.model.APIResultEntity}
 */
public class APIResultEntityItemUnit extends ItemUnit<APIResultEntity> {
    public APIResultEntityItemUnit(){
        super();
    }
    public APIResultEntityItemUnit(ItemStatus itemStatus, APIResultEntity item) {
        super(itemStatus, item);
    }
}
