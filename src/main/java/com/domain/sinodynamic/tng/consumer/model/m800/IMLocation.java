package com.domain.sinodynamic.tng.consumer.model.m800;

import com.domain.sinodynamic.tng.consumer.model.im.IMLocationImpl;

/**
 * Representation of a point in space represented by latitude and longitude expresed in decimal notation.
 */
public interface IMLocation {

    public double getLatitude();

    /**
     * Setters return IMLocationImpl rather than IMLocation, tying this interface to that class for
     * chaining.
     */
    public IMLocationImpl setLatitude(double latitude) ;

    public double getLongitude();

    public IMLocationImpl setLongitude(double longitude) ;
}
