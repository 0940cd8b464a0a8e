package com.domain.sinodynamic.tng.consumer.servant;

/**
 * Describes a servant. canBeShared and isSingleton are separate flags, so one does not imply the
 * other.
 */
public interface ServantMeta {
    /**
     * native path
     *
     * @return path which can be used to display in Web UI
     */
    String getUniqueId();

    /**
     * display name used in web ui
     *
     * @return display name
     */
    String getDisplayName();

    /**
     * Whether it can be shared in process scope
     *
     * @return whether can be shared in process scope
     */
    boolean canBeShared();

    /**
     * Whether it is a singleton
     *
     * @return whether it is a singleton
     */
    boolean isSingleton();
}
