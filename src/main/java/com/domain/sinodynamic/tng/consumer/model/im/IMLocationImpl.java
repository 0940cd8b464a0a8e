package com.domain.sinodynamic.tng.consumer.model.im;

import com.domain.sinodynamic.tng.consumer.model.m800.IMLocation;

/**
 * A latitude/longitude pair attached to a chat message.
 */
public class IMLocationImpl implements IMLocation {
    private double latitude;
    private double longitude;

    @Override
    public double getLatitude() {
        return latitude;
    }

    @Override
    public IMLocationImpl setLatitude(double latitude) {
        this.latitude = latitude;
        return this;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    @Override
    public IMLocationImpl setLongitude(double longitude) {
        this.longitude = longitude;
        return this;
    }
}
