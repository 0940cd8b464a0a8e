package com.ellanix.tng.base.navigation.provider;

/**
 * Interface for defining a generation source to get instance of type T.
 */
public interface ProviderSource<T> {

    /**
     * Provide the instance
     *
     * @return an instance
     */
    public T demand();
}
