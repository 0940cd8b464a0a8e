/*
 * Adds task-key lookups over the JsonResultEntity units a session has collected, each a linear
 * scan in insertion order.
 */
package com.data.ellanix.tng.consumer.subscriber.session;

import android.support.annotation.Nullable;

import com.data.ellanix.tng.consumer.subscriber.item.ItemUnit;
import com.data.ellanix.tng.consumer.subscriber.item.JsonResultEntityItemUnit;
import com.domain.sinodynamic.tng.consumer.model.JsonResultEntity;

public class JsonResultSession extends ProcessSession<JsonResultEntity, JsonResultEntityItemUnit> {
    @Override
    public boolean hasItem(String key) {
        for (JsonResultEntityItemUnit itemUnit : items) {
            if (key.equals(itemUnit.getItem().getTaskKey())) return true;
        }
        return false;
    }

    @Nullable
    public ItemUnit<JsonResultEntity> getItemByTaskKey(String taskKey) {
        for (ItemUnit<JsonResultEntity> itemUnit : items) {
            if (taskKey.equals(itemUnit.getItem().getTaskKey())) return itemUnit;
        }
        return null;
    }

    public String[] getAllTaskKey() {
        String[] keys = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            keys[i] = items.get(i).getItem().getTaskKey();
        }
        return keys;
    }
}
