package com.data.ellanix.tng.consumer.model;

import android.graphics.Bitmap;

import com.domain.sinodynamic.tng.consumer.model.BitmapWrapper;

/**
 * Carries an Android Bitmap through the domain layer, which knows it only as an Object.
 */
public class BitmapWrapperImpl implements BitmapWrapper {
    private final Bitmap bitmap;

    public BitmapWrapperImpl(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public int getWidth() {
        return bitmap.getWidth();
    }

    @Override
    public int getHeight() {
        return bitmap.getHeight();
    }

    @Override
    public Object getBitmapObject() {
        return bitmap;
    }
}
