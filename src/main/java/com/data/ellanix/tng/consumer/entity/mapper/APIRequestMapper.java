/*
 * Converts between the data-layer APIRequest and the domain APIRequestEntity by copying the task
 * key and passing the HttpRequest object to the other side's builder. A null input gives null.
 */
package com.data.ellanix.tng.consumer.entity.mapper;

import com.data.ellanix.tng.consumer.entity.APIRequest;
import com.domain.sinodynamic.tng.consumer.model.APIRequestEntity;

public class APIRequestMapper {

    public static APIRequest turn(APIRequestEntity requestEntity) {
        return requestEntity == null ? null :
                APIRequest.getEmptyBuilder()
                        .setHttpRequest(requestEntity.getHttpRequest())
                        .setTask(requestEntity.getTaskKey())
                        .build();
    }

    public static APIRequestEntity turn(APIRequest apiRequest) {
        return apiRequest == null ? null :
                APIRequestEntity.getEmptyBuilder()
                        .setHttpRequest(apiRequest.getHttpRequest())
                        .setTask(apiRequest.getTaskKey())
                        .build();
    }

}
