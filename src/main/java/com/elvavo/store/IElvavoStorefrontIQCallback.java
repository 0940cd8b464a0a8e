/*
 * Receives either the parsed store response or the error packet of a storefront request.
 */
package com.elvavo.store;

import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.channel.packet.store.StoreResponse;

interface IElvavoStorefrontIQCallback<T extends StoreResponse> {
    void onResult(T result);

    void onError(ElvavoIQ error);
}
