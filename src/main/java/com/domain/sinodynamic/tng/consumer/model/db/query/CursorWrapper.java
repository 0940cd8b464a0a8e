package com.domain.sinodynamic.tng.consumer.model.db.query;

import com.domain.sinodynamic.tng.consumer.interfacee.BundleInterface;

/**
 * A database cursor seen from the domain layer; getParasite gives the platform cursor.
 */
public interface CursorWrapper {
    Object getParasite();

    int getCount();

    int getPosition();

    boolean move(int offset);

    boolean moveToPosition(int position);

    boolean moveToFirst();

    boolean moveToLast();

    boolean moveToNext();

    boolean moveToPrevious();

    boolean isFirst();

    boolean isLast();

    boolean isBeforeFirst();

    boolean isAfterLast();

    int getColumnIndex(String columnName);

    int getColumnIndexOrThrow(String columnName) throws IllegalArgumentException;

    String getColumnName(int columnIndex);

    String[] getColumnNames();

    int getColumnCount();

    byte[] getBlob(int columnIndex);

    String getString(int columnIndex);

    short getShort(int columnIndex);

    int getInt(int columnIndex);

    long getLong(int columnIndex);

    float getFloat(int columnIndex);

    double getDouble(int columnIndex);

    int getType(int columnIndex);

    boolean isNull(int columnIndex);

    void deactivate();

    boolean requery();

    void close();

    boolean isClosed();

    boolean getWantsAllOnMoveCalls();

    void setExtras(BundleInterface extras);

    BundleInterface getExtras();

    BundleInterface respond(BundleInterface extras);
}
