package com.m800.sdk.call;

public final class BuildConfig {

    public static final String BUILD_TYPE = "release";

    public static final String FLAVOR = "full";

    public static final boolean DEBUG = false;

    public static final String LIBRARY_PACKAGE_NAME = "com.m800.sdk.call";

    public static final int VERSION_CODE = 0;

    public static final String VERSION_NAME = "3.2.0-alpha.13";
}
