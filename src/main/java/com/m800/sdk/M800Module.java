package com.m800.sdk;

/**
 * Marker for an add-on module registered with {@link M800SDK#addModule(M800Module)}.
 */
public interface M800Module {
}
