/*
 * Exposes an image's size and the underlying bitmap, typed as Object for callers to cast.
 */
package com.domain.sinodynamic.tng.consumer.model;

public interface BitmapWrapper {

    public int getWidth();
    
    public int getHeight();
    
    public Object getBitmapObject();
}
