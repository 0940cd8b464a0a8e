package com.domain.sinodynamic.tng.consumer.interfacee.store;

/**
 * The web pages' string store: values may be kept encrypted, and user data can be cleared.
 */
public interface WebStrStore extends StrStore {
    WebStrStore securedPut(String key, String value) throws Exception;

    String securedGet(String key, String defaultValue);

    WebStrStore cleanUserData();

    boolean hasSetConsumerCache();
}
