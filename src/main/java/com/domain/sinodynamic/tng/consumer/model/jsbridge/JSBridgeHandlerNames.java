/*
 * Constants naming the JS bridge handlers for external API and file requests.
 */
package com.domain.sinodynamic.tng.consumer.model.jsbridge;

public interface JSBridgeHandlerNames {
    String EXTERNAL_API_REQUEST = "externalAPIRequest";
    String EXTERNAL_FILE_REQUEST = "externalFileRequest";
}
