package com.domain.sinodynamic.tng.consumer.model.db.query;

/**
 * Something that answers a query with a cursor (e.g. the content resolver).
 */
public interface Queryable {
    CursorWrapper query(QueryArgs args);
}
