/*
 * String keys for a custom web cache; both full keys begin with PREFIX.
 */
package com.domain.sinodynamic.tng.consumer.util;

public class CustomWebCacheKeys {

    public static final String USER_NAME = "OOOOPPPPPIIIIUSER_NAME";

    public static final String TNG_NUMBER = "OOOOPPPPPIIIITNG_NUMBER";

    public static final String PREFIX = "OOOOPPPPPIIII";
}
