/*
 * Lets a handler say whether it can handle an error in a JSON API result, then handle it
 * specifically or generally.
 */
package com.domain.sinodynamic.tng.consumer.interfacee;

import com.domain.sinodynamic.tng.consumer.model.JsonResultEntity;

public interface APIErrorHandler
{
  boolean canHandleError(JsonResultEntity jsonEntity);
  
  boolean handleError(JsonResultEntity jsonEntity, boolean fromURLConnect) throws IllegalArgumentException;
  
  boolean handleErrorGenerally(JsonResultEntity jsonEntity) throws IllegalArgumentException;
}
