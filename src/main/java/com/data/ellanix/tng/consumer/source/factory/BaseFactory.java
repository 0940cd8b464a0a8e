/*
 * Abstract factory contract: generate builds an F from a model M.
 */
package com.data.ellanix.tng.consumer.source.factory;

public abstract class BaseFactory<F, M> {
    public abstract F generate(M model);
}
