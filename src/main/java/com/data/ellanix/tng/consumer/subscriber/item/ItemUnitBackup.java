/*
 * Holds an item and a status like ItemUnit, but its setters are protected. Code outside this
 * package and its subclasses therefore changes a unit only through buildUpon, which edits a
 * shallow clone and leaves the source intact. It uses its own ItemStatus enum, a separate type
 * from ItemUnit.ItemStatus.
 */
package com.data.ellanix.tng.consumer.subscriber.item;

public class ItemUnitBackup<T> implements Cloneable {
    private T item;

    private ItemStatus itemStatus;

    public ItemUnitBackup(T item) {
        this.item = item;
    }

    public ItemUnitBackup(ItemStatus itemStatus, T item) {
        this.item = item;
        this.itemStatus = itemStatus;
    }

    public ItemStatus getItemStatus() {
        return itemStatus;
    }

    protected void setItemStatus(ItemStatus itemStatus) {
        this.itemStatus = itemStatus;
    }

    public T getItem() {
        return item;
    }

    protected void setItem(T item) {
        this.item = item;
    }

    public ItemUnitBuilder<ItemUnitBackup<T>> buildUpon() {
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

    /**
     * Same constant names as ItemUnit.ItemStatus, but a distinct type; values of one cannot be
     * passed where the other is expected.
     */
    public enum ItemStatus {
        ON_API_STATUS_FAIL,
        ON_API_STATUS_SUCCESS,
        ON_CONNECTION_FAIL
    }

    /**
     * Builds a modified copy of an item unit; each instance may build only once.
     */
    public final class ItemUnitBuilder<I extends ItemUnitBackup<T>> {
        private I unit;
        private boolean built = false;

        @SuppressWarnings("unchecked")
        private ItemUnitBuilder(I itemUnit) {
            try {
                // The copy is made once, here; every builder setter changes it, never the unit
                // that buildUpon was called on.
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
            // Building twice would return the same mutable copy to two callers.
            if (built) throw new UnsupportedOperationException("Don't build twice");
            built = true;
            return unit;
        }
    }
}
