/*
 * Fixes ItemUnit's item type to JsonResultEntity; GoldenJsonSessionSubscriber builds it with the
 * no-arg constructor and sets item and status afterwards.
 */
package com.data.ellanix.tng.consumer.subscriber.item;

import com.domain.sinodynamic.tng.consumer.model.JsonResultEntity;

public class JsonResultEntityItemUnit extends ItemUnit<JsonResultEntity> {
    public JsonResultEntityItemUnit(ItemStatus itemStatus,
                                    JsonResultEntity item) {
        super(itemStatus, item);
    }

    public JsonResultEntityItemUnit() {
        super();
    }

}
