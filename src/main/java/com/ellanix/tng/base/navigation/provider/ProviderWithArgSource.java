/*
 * Builds an instance of T from one argument of type A.
 */
package com.ellanix.tng.base.navigation.provider;

public interface ProviderWithArgSource<T, A> {

    public T demand(A arg);
}
