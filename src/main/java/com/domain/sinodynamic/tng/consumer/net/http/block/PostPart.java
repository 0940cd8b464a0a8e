/*
 * Base for multipart body parts; subclasses share the form field name and its fluent setter.
 */
package com.domain.sinodynamic.tng.consumer.net.http.block;

public abstract class PostPart {
    protected String fieldName;

    public String getFieldName() {
        return fieldName;
    }

    public PostPart setFieldName(String fieldName) {
        this.fieldName = fieldName;
        return this;
    }
}
