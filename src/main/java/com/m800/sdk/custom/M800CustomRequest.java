package com.m800.sdk.custom;

import java.util.Map;

/**
 * Used for sending custom request to particular server. Fields and format can differ depends on the server. Developers
 * are responsible to meet server's requirement.
 *
 * Mandatory fields: 'To' and 'Type'.
 *
 */
public abstract class M800CustomRequest {

    /**
     * Payload of the request; null by default.
     */
    public String getPayload() {
        // Null by default; override this method to send a payload.
        return null;
    }

    /**
     * Attributes of <iq></iq> to server. For example, <iq groupChat="5581">...</iq> is corresponding to
     * Map contains (groupChat=5581) when {@link #getAttributes} is called.
     */
    public abstract Map<String, String> getAttributes();

    /**
     * Request type; must be a valid IQ type.
     */
    public abstract String getType();

    /**
     * Target server Id which will receive this request.
     */
    public abstract String getTo();
}
