/*
 * Callback that receives a result and a throwable, and returns a G.
 */
package com.data.ellanix.tng.consumer.net.http.client;

public interface HttpCallback<T, G> {
    G onFinished(T t, Throwable throwable);
}
