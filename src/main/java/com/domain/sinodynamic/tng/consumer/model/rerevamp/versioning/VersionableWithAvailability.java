/*
 * Adds an availability flag, true by default, to the version pair inherited from Versionable.
 */
package com.domain.sinodynamic.tng.consumer.model.rerevamp.versioning;

public class VersionableWithAvailability extends Versionable {

    private boolean available = true;

    public boolean isAvailable() {
        return available;
    }

    public VersionableWithAvailability setAvailable(boolean available) {
        this.available = available;
        return this;
    }

    /**
     * Prints only the flag, not the inherited version fields.
     */
    @Override
    public String toString() {
        return "VersionableWithAvailability{" +
                "available=" + available +
                '}';
    }
}
