package com.domain.sinodynamic.tng.consumer.model.db.query;

/**
 * One column of a query: its name (value), the key it is reported under, and its index once the
 * cursor is open.
 */
public abstract class BaseProjection {
    private String value;
    private String outputKey;
    private int columnNum = -1;

    public String getValue() {
        return value;
    }

    public BaseProjection setValue(String value) {
        this.value = value;
        return this;
    }

    public BaseProjection setOutputKey(String outputKey) {
        this.outputKey = outputKey;
        return this;
    }

    /** The output key, or the column name when no output key is set. */
    public String getOuputKeyOrValue() {
        return outputKey != null ? outputKey : value;
    }

    public int getColumnNum() {
        return columnNum;
    }

    public BaseProjection setColumnNum(int columnNum) {
        this.columnNum = columnNum;
        return this;
    }
}
