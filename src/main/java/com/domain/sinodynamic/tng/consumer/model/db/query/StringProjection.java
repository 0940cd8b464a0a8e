package com.domain.sinodynamic.tng.consumer.model.db.query;

/**
 * A column read as a string.
 */
public class StringProjection extends BaseProjection {
}
