/*
 * Supplies fixed defaults for outgoing messages: an image MIME type and two values for embedded
 * data, all as strings. Every getter returns the same constant on every instance.
 */
package com.elvavo.chat.outgoing;

public class MessageConfigs {

    private static final String default_embeddedDataTempCid = "tempId";
    private static final String default_embeddedDataMaxAge = "86400"; // 24hrs
    private static final String default_defaultImageMimeType = "image/jpeg";

    public String getDefaultImageMimeType() {
        return default_defaultImageMimeType;
    }

    public String getEmbeddedDataMaxAge() {
        return default_embeddedDataMaxAge;
    }

    public String getEmbeddedDataTempCid() {
        return default_embeddedDataTempCid;
    }
}
