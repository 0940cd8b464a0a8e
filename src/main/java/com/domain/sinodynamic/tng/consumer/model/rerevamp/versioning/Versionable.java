/*
 * Holds a version number and a minimum version number, with setters that return this so they can
 * be chained.
 */
package com.domain.sinodynamic.tng.consumer.model.rerevamp.versioning;

public class Versionable {

    /**
     * Both fields start at 0 until set.
     */
    protected int version;
    protected int minVersion;

    public int getVersion() {
        return version;
    }

    /**
     * The return type is Versionable, so in a chain any subclass setter has to come before this
     * call.
     */
    public Versionable setVersion(int version) {
        this.version = version;
        return this;
    }

    public int getMinVersion() {
        return minVersion;
    }

    public Versionable setMinVersion(int minVersion) {
        this.minVersion = minVersion;
        return this;
    }

    @Override
    public String toString() {
        return "Versionable{" +
                "version='" + version + '\'' +
                ", minVersion='" + minVersion + '\'' +
                '}';
    }
}
