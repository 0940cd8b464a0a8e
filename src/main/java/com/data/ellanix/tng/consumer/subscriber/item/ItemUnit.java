/*
 * Subscribers fill a unit through its setters and append it to a ProcessSession, whose all-success
 * check reads the status. The deprecated builder edits a shallow clone, so the source unit keeps
 * its values while both share the same item object.
 */
package com.data.ellanix.tng.consumer.subscriber.item;

/**
 * Holds an item together with the status of the call that produced it.
 *
 * @param <T>
 */
public class ItemUnit<T> implements Cloneable{
    private T item;

    /**
     * Stays null after the no-arg and item-only constructors until setItemStatus is called;
     * ProcessSession.isAllItemUnitSuccess throws on a null status.
     */
    private ItemStatus itemStatus;

    public ItemUnit() {
    }

    public ItemUnit(T item) {
        this.item = item;
    }

    public ItemUnit(ItemStatus itemStatus, T item) {
        this.item = item;
        this.itemStatus = itemStatus;
    }

    public ItemStatus getItemStatus() {
        return itemStatus;
    }

    public void setItemStatus(ItemStatus itemStatus) {
        this.itemStatus = itemStatus;
    }

    public T getItem() {
        return item;
    }

    public void setItem(T item) {
        this.item = item;
    }

    @Deprecated
    public ItemUnitBuilder<ItemUnit<T>> buildUpon() {
        return new ItemUnitBuilder<>(this);
    }

    @Override
    public String toString() {
        return String.format("%s itemStatus: %s item: %s", getClass().getSimpleName(),
                getItemStatus(), getItem());
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public enum ItemStatus {
        ON_API_STATUS_FAIL,
        ON_API_STATUS_SUCCESS,
        ON_CONNECTION_FAIL
    }

    /**
     * Builds a modified copy of an item unit; each instance may build only once.
     */
    @Deprecated
    public final class ItemUnitBuilder< I extends ItemUnit<T>> {
        private I unit;
        private boolean built = false;

        @SuppressWarnings("unchecked")
        private ItemUnitBuilder(I itemUnit) {
            try {
                unit = (I) itemUnit.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }

        public ItemUnitBuilder<I> setItemStatus(ItemStatus itemStatus) {
            unit.setItemStatus(itemStatus);
            return this;
        }

        public ItemUnitBuilder<I> setItem(T item) {
            unit.setItem(item);
            return this;
        }

        public I build() {
            // Building twice would hand out the same object the first caller already holds.
            if (built) throw new UnsupportedOperationException("Don't build twice");
            built = true;
            return unit;
        }
    }
}
