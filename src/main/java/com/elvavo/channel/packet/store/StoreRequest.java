/*
 * Abstract base of store requests sent as JSON bodies. Jackson writes the concrete class's name
 * into an "@type" property and maps it back through the subtype table when reading.
 * StoreFrontRequest fills requestId, applicationKey and language through the protected setters.
 * The remaining fields have public setters and are transient, so Java serialization drops them.
 */
package com.elvavo.channel.packet.store;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "@type")
@JsonSubTypes({
        @JsonSubTypes.Type(value = GetCategoriesRequest.class, name = "GetCategoriesRequest"),
        @JsonSubTypes.Type(value = GetItemsRequest.class, name = "GetItemsRequest"),
        @JsonSubTypes.Type(value = GetItemDetailsRequest.class, name = "GetItemDetailsRequest"),
        @JsonSubTypes.Type(value = CheckoutRequest.class, name = "CheckoutRequest"),
        @JsonSubTypes.Type(value = ClaimRequest.class, name = "ClaimRequest"),
        @JsonSubTypes.Type(value = ClaimRequest.class, name = "CancelRequest"),
        @JsonSubTypes.Type(value = ClaimRequest.class, name = "FailRequest"),
        @JsonSubTypes.Type(value = GetMyApplyingsRequest.class, name = "GetMyApplyingsRequest"),
        @JsonSubTypes.Type(value = ApplyRequest.class, name = "ApplyRequest"),
        @JsonSubTypes.Type(value = BulkApplyRequest.class, name = "BulkApplyRequest")
})
public abstract class StoreRequest implements Serializable {

    private static final long serialVersionUID = -8823571860865591932L;
    // requestId is set to the ID of the enclosing packet when StoreFrontRequest wraps this object.
    protected String requestId;
    protected String applicationKey;
    protected String language;
    // These fields are transient, so they are kept only in memory and are lost when the object is
    // Java-serialized.
    private transient boolean genericOrigins;
    private transient String genericRequestId;
    // username and carrierName are also transient but protected, so subclasses can read them
    // directly, as the toString of GetCategoriesRequest does.
    protected transient String username;
    protected transient String carrierName;

    public String getRequestId() {
        return requestId;
    }

    // Protected access also covers the whole package, which is how StoreFrontRequest sets these
    // three fields.
    protected void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getApplicationKey() {
        return applicationKey;
    }

    protected void setApplicationKey(String applicationKey) {
        this.applicationKey = applicationKey;
    }

    public String getLanguage() {
        return language;
    }

    protected void setLanguage(String language) {
        this.language = language;
    }

    public boolean isGenericOrigins() {
        return genericOrigins;
    }

    public void setGenericOrigins(boolean genericOrigins) {
        this.genericOrigins = genericOrigins;
    }

    public String getGenericRequestId() {
        return genericRequestId;
    }

    public void setGenericRequestId(String genericRequestId) {
        this.genericRequestId = genericRequestId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getCarrierName() {
        return carrierName;
    }

    public void setCarrierName(String carrierName) {
        this.carrierName = carrierName;
    }
}
