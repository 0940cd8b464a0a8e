/*
 * Contract for handling a failed JSON API result, with a fallback hook for when no handler claims
 * it.
 */
package com.ellanix.tng.base.presentation.companion.error.code.adapter;

import com.domain.sinodynamic.tng.consumer.model.JsonResultEntity;

public interface APIErrorAdapter {

    boolean onHandleAPIError(JsonResultEntity apiResultEntity);

    boolean onNoOneHandleThisAPIError(JsonResultEntity apiResultEntity);
}
