/*
 * Lazily created singleton factory that returns one shared TNGSettingSource for NORMAL mode and
 * throws UnsupportedOperationException for every other mode, including MOCK.
 */
package com.data.ellanix.tng.consumer.source;

import com.data.ellanix.tng.consumer.source.factory.BaseFactory;

public class TNGSettingFactory extends BaseFactory<TNGSettingSource, TNGSettingFactory.TNGSettingMode> {
    public enum TNGSettingMode {
        NORMAL,
        MOCK
    }

    private static TNGSettingFactory instance;

    private TNGSettingFactory() {

    }

    public static TNGSettingFactory getInstance() {
        if (instance == null) {
            instance = new TNGSettingFactory();
        }
        return instance;
    }

    /**
     * Static, so the cached source is shared by every factory instance, and it is created on the
     * first NORMAL request.
     */
    private static TNGSettingSource source;

    @Override
    public TNGSettingSource generate(TNGSettingMode mode) {
        // Calling equals on the constant lets a null mode fall through to the exception rather
        // than a NullPointerException.
        if (TNGSettingMode.NORMAL.equals(mode)) {

            if (source == null) {
                source = new TNGSettingSource();
            }

            return source;
        }
        throw new UnsupportedOperationException();
    }
}
