package com.domain.sinodynamic.tng.consumer.net.http.block;

/**
 * Same four verbs as HttpMethod but in a different order, so their ordinals differ.
 */
public enum RequestMethod {

    POST, GET, DELETE, PUT
}
