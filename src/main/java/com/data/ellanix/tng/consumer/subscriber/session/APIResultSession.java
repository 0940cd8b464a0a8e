/*
 * Adds task-key lookups over the APIResultEntity units a session has collected, each a linear scan
 * in insertion order.
 */
package com.data.ellanix.tng.consumer.subscriber.session;

import android.support.annotation.Nullable;

import com.data.ellanix.tng.consumer.subscriber.item.APIResultEntityItemUnit;
import com.data.ellanix.tng.consumer.subscriber.item.ItemUnit;
import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;

public class APIResultSession extends ProcessSession<APIResultEntity, APIResultEntityItemUnit> {
    @Override
    public boolean hasItem(String taskKey) {
        for (ItemUnit<APIResultEntity> item : items) {
            if (taskKey.equals(item.getItem().getTaskKey())) return true;
        }
        return false;
    }

    @Nullable
    public ItemUnit<APIResultEntity> getItemByTaskKey(String taskKey) {
        for (ItemUnit<APIResultEntity> item : items) {
            if (taskKey.equals(item.getItem().getTaskKey())) return item;
        }
        return null;
    }

    public String[] getAllTaskKey() {
        String[] strings = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            strings[i] = items.get(i).getItem().getTaskKey();
        }
        return strings;
    }
}
