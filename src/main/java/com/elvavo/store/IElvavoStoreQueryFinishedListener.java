package com.elvavo.store;

import com.elvavo.channel.packet.ElvavoIQ;

/**
 * Listener interface to receive callback from asynchronous query to Elvavo Connect
 * Storefront service. See: {@link ElvavoStorefrontManager}.
 *
 */
public interface IElvavoStoreQueryFinishedListener<T> {
    /**
     * Called with the query result; onError receives the failing IQ instead.
     */
    void onResult(T result);

    void onError(ElvavoIQ error);
}
