package fr.welnomex.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "fr.welnomex.android";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "4.2.0";
    public static final int VERSION_CODE = 12;
}
