/*
 * Holds one mock data file name, a JSON file.
 */
package com.domain.sinodynamic.tng.consumer.util;

public interface MockFileNames {
    public static final String MOCK_GCM_CALL_DATA = "MockGCMCallData.json";
}
