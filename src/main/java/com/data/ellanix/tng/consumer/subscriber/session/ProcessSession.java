/*
 * Collects item units in arrival order and answers questions over the whole list; subclasses
 * supply key lookup through hasItem.
 */
package com.data.ellanix.tng.consumer.subscriber.session;

import com.data.ellanix.tng.consumer.subscriber.item.ItemUnit;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public abstract class ProcessSession<G, T extends ItemUnit<?>> {
    protected List<T> items = new ArrayList<>();

    public void addItem(T item) {
        items.add(item);
    }

    public List<T> getReceivedItems() {
        // Returns the backing list itself, so changes a caller makes show up in the session.
        return items;
    }

    /**
     * An empty session counts as all-success; a unit whose status was never set throws
     * NullPointerException here.
     */
    public boolean isAllItemUnitSuccess() {
        for (T item : items) {
            if (!item.getItemStatus().equals(ItemUnit.ItemStatus.ON_API_STATUS_SUCCESS)) return false;
        }
        return true;
    }

    public boolean isBasketEmpty() {
        return items.size() == 0;
    }

    public T getFirst() {
        return items.size() > 0 ? items.get(0) : null;
    }

    public abstract boolean hasItem(String key);

    public void logAllItem() {
        // Numbering starts at 1 because i is pre-incremented before each log line.
        int i = 0;
        for (T item : items) {
            Timber.d("%s. %s", ++i, item);
        }
    }

    @Override
    public String toString() {
        String s = String.format("<%s ", getClass().getName());
        for (T item : items) {
            s += "\n" + item.toString();
        }
        s += "\n/>";
        return s;
    }
}
