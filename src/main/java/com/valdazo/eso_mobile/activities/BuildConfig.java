package com.valdazo.eso_mobile.activities;

/**
 * Automatically generated file. Do not modify!
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.valdazo.eso_mobile";
    public static final String BUILD_TYPE = "debug";
    public static final String VERSION_NAME = "0.1";
    public static final int VERSION_CODE = 1;
}
