/*
 * Adapts an Android Cursor to the domain CursorWrapper interface so that code outside the data
 * layer can read query results without Android types. Navigation, column lookup, typed getters and
 * lifecycle calls all pass straight to the one held cursor and share its single position, so a
 * getter reads whichever row the last move call left it on. Bundle-based extras are bridged in
 * both directions: incoming BundleInterface values are unwrapped and cast to Bundle, and outgoing
 * Bundles are wrapped in BundleWrapper.
 */
package com.data.ellanix.tng.consumer.model.db.query;

import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;

import com.data.ellanix.tng.consumer.model.BundleWrapper;
import com.domain.sinodynamic.tng.consumer.interfacee.BundleInterface;
import com.domain.sinodynamic.tng.consumer.model.db.query.CursorWrapper;

public class CursorWrapperImpl implements CursorWrapper {
    private Cursor cursor;

    /**
     * Fails fast on null so that every later delegate call can dereference the cursor without a
     * check.
     */
    public CursorWrapperImpl(Cursor cursor) {
        if (cursor == null)
            throw new IllegalArgumentException("Cursor cannot be null");

        this.cursor = cursor;
    }

    /**
     * Exposes the raw Android Cursor for code that needs it directly; callers must cast the
     * returned Object.
     */
    public Object getParasite() {
        return this.cursor;
    }

    public int getCount() {
        return cursor.getCount();
    }

    public int getPosition() {
        return cursor.getPosition();
    }

    public boolean move(int offset) {
        return cursor.move(offset);
    }

    public boolean moveToPosition(int position) {
        return cursor.moveToPosition(position);
    }

    public boolean moveToFirst() {
        return cursor.moveToFirst();
    }

    public boolean moveToLast() {
        return cursor.moveToLast();
    }

    public boolean moveToNext() {
        return cursor.moveToNext();
    }

    public boolean moveToPrevious() {
        return cursor.moveToPrevious();
    }

    public boolean isFirst() {
        return cursor.isFirst();
    }

    public boolean isLast() {
        return cursor.isLast();
    }

    public boolean isBeforeFirst() {
        return cursor.isBeforeFirst();
    }

    public boolean isAfterLast() {
        return cursor.isAfterLast();
    }

    /**
     * Returns -1 when the column is absent, whereas getColumnIndexOrThrow below throws
     * IllegalArgumentException in that case.
     */
    public int getColumnIndex(String columnName) {
        return cursor.getColumnIndex(columnName);
    }

    public int getColumnIndexOrThrow(String columnName) throws IllegalArgumentException {
        return cursor.getColumnIndexOrThrow(columnName);
    }

    public String getColumnName(int columnIndex) {
        return cursor.getColumnName(columnIndex);
    }

    public String[] getColumnNames() {
        return cursor.getColumnNames();
    }

    public int getColumnCount() {
        return cursor.getColumnCount();
    }

    public byte[] getBlob(int columnIndex) {
        return cursor.getBlob(columnIndex);
    }

    public String getString(int columnIndex) {
        return cursor.getString(columnIndex);
    }

    public short getShort(int columnIndex) {
        return cursor.getShort(columnIndex);
    }

    public int getInt(int columnIndex) {
        return cursor.getInt(columnIndex);
    }

    public long getLong(int columnIndex) {
        return cursor.getLong(columnIndex);
    }

    public float getFloat(int columnIndex) {
        return cursor.getFloat(columnIndex);
    }

    public double getDouble(int columnIndex) {
        return cursor.getDouble(columnIndex);
    }

    public int getType(int columnIndex) {
        return cursor.getType(columnIndex);
    }

    public boolean isNull(int columnIndex) {
        return cursor.isNull(columnIndex);
    }

    public void deactivate() {
        cursor.deactivate();
    }

    public boolean requery() {
        return cursor.requery();
    }

    /**
     * Releases the underlying cursor; after this the wrapper cannot be used for reads, and
     * isClosed reports true.
     */
    public void close() {
        cursor.close();
    }

    public boolean isClosed() {
        return cursor.isClosed();
    }

    public boolean getWantsAllOnMoveCalls() {
        return cursor.getWantsAllOnMoveCalls();
    }

    /**
     * Cursor.setExtras exists only from API level 23, hence the annotation; getBundle() must
     * return an android.os.Bundle, or the cast throws ClassCastException.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void setExtras(BundleInterface extras) {
        this.cursor.setExtras((Bundle) extras.getBundle());
    }

    public BundleInterface getExtras() {
        return new BundleWrapper(cursor.getExtras());
    }

    /**
     * The argument follows the same unwrap-and-cast contract as setExtras; the cursor's reply
     * Bundle comes back wrapped in a new BundleWrapper.
     */
    public BundleInterface respond(BundleInterface extras) {
        return new BundleWrapper(cursor.respond((Bundle) extras.getBundle()));
    }
}
