/*
 * Copies every field between APIResult and the domain APIResultEntity in both directions. The
 * nested request is converted through APIRequestMapper, and the two enums are converted by
 * constant name.
 */
package com.data.ellanix.tng.consumer.entity.mapper;

import com.data.ellanix.tng.consumer.entity.APIResult;
import com.domain.sinodynamic.tng.consumer.model.APIResultEntity;

public class APIResultMapper {

    public static APIResultEntity turn(APIResult apiResult) {
        APIResultEntity apiResultEntity = new APIResultEntity();


        // Enums are matched by name through valueOf, so each ProcessStatus and Status constant
        // needs a same-named counterpart. A missing name throws IllegalArgumentException, and a
        // null status throws NullPointerException.
        apiResultEntity
                .setProcessStatus(APIResultEntity.ProcessStatus.valueOf(apiResult.getProcessStatus().name()))
                .setConnectionError(apiResult.isConnectionError())
                .setStrData(apiResult.getStrData())
                .setDataObj(apiResult.getDataObj())
                .setArbitraryObj(apiResult.getArbitraryObj())
                .setFatalExceptionOccurred(apiResult.isFatalExceptionOccurred())
                .setErrorBundle(apiResult.getErrorBundle())
                .setAPIRequestEntity(APIRequestMapper.turn(apiResult.getAPIRequest()))
                .setTaskStatus(APIResultEntity.Status.valueOf(apiResult.getStatus().name()))
                .setConnectionError(apiResultEntity.isConnectionError());

        return apiResultEntity;
    }

    public static APIResult turn(APIResultEntity apiResultEntity) {
        APIResult apiResult = new APIResult();


        // The fatal flag is copied first by setFatalExceptionOccurred. setErrorBundle then
        // receives false, and because that method only ORs the flag in, the copied value is left
        // as it is.
        apiResult
                .setProcessStatus(APIResult.ProcessStatus.valueOf(apiResultEntity.getProcessStatus().name()))
                .setConnectionError(apiResultEntity.isConnectionError())
                .setStrData(apiResultEntity.getStrData())
                .setDataObj(apiResultEntity.getDataObj())
                .setArbitraryObj(apiResultEntity.getArbitraryObj())
                .setFatalExceptionOccurred(apiResultEntity.isFatalExceptionOccurred())
                .setErrorBundle(apiResultEntity.getErrorBundle(), false)
                .setAPIRequest(APIRequestMapper.turn(apiResultEntity.getAPIRequestEntity()))
                .setStatus(APIResult.Status.valueOf(apiResultEntity.getTaskStatus().name()))
                .setConnectionError(apiResult.isConnectionError());

        return apiResult;
    }

}
