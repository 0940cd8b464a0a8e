/*
 * Store request with no fields beyond those it inherits, named "GetMyApplyingsRequest" for
 * Jackson; its toString lists the three serialized fields plus the transient username and
 * carrierName.
 */
package com.elvavo.channel.packet.store;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.base.MoreObjects;

@JsonTypeName("GetMyApplyingsRequest")
public class GetMyApplyingsRequest extends StoreRequest {

    private static final long serialVersionUID = 1267645325699516929L;

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("requestId", requestId)
                .add("applicationKey", applicationKey)
                .add("language", language)
                .add("username", username)
                .add("carrierName", carrierName)
                .toString();
    }
}
