package com.m800.verification.internal.service;

import com.m800.verification.M800VerificationConfiguration;
import com.m800.verification.internal.HostSelector;
import com.m800.verification.internal.service.response.DeviceCodeGenerateResponse;
import com.m800.verification.internal.service.response.DeviceCodeValidateResponse;
import com.m800.verification.internal.service.response.DeviceCodeValidationStatusResponse;

/**
 * The verification server's multi-device (QR code) API.
 */
public interface MultiDeviceVerificationService {
    DeviceCodeGenerateResponse generateDeviceCode();

    /**
     * @return null while the code has not been confirmed yet.
     */
    DeviceCodeValidationStatusResponse getValidationStatus(String code);

    DeviceCodeValidateResponse validateCode(String code, String countryCode, String phoneNumber);

    void setConfiguration(M800VerificationConfiguration configuration);

    void setEndpointProvider(HostSelector endpointProvider);
}
